/*
 * Sets up app-wide services when the process starts: crash reporting through Fabric and
 * Crashlytics, the image loader, and a static application context that getAppContext returns. That
 * getter returns null until onCreate has run.
 */
package com.bellevan.exampl;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.bellevan.exampl.util.ImageLoaderUtil;

import io.fabric.sdk.android.Fabric;

public class ExamplApplication extends MultiDexApplication {
    private ExamplApplication examplApplication;
	private static Context mContext;
    // Application instance
    private static Application sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
        this.examplApplication = this;
		Fabric.with(this, new Crashlytics());

        // Configure ImageLoader
		ImageLoaderUtil.ConfigureImageLoader(this);

		mContext = getApplicationContext();
        sInstance = this;
	}

    public static Context getAppContext() {
        return mContext;
    }
}
