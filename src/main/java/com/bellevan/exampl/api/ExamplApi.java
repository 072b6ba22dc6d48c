/*
 * Base client for the app's own API that sets host, port, SSL, the versioned base URL and cache
 * policy 3. When someone is signed in, it attaches the user token and installation identifier. It
 * installs a success callback that only logs and an error callback that logs each failure. An
 * error containing "Access denied" signs the user out and returns to the home screen.
 */
package com.bellevan.exampl.api;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.bellevan.exampl.BaseActivity;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestApi;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.Util;

public class ExamplApi extends RestApi {

    String installationIdentifier;
    private Activity mActivity;

    public ExamplApi(Activity activity) {
        super(activity);

        mActivity = activity;
        BASE_URL = ExamplConstants.BASE_URL + ExamplConstants.API_VERSION;
        rest.setHost(ExamplConstants.BASE_URL_HOST);
        rest.setPort(ExamplConstants.BASE_URL_PORT);
        rest.setSsl(ExamplConstants.IS_SSL);
        setCachePolicy(3);
        installationIdentifier = Util.getInstallationIdentifier(activity);
        // Without a current user, no authorization is set.
        if (User.getCurrent(activity) != null) {
            authorize("Authorization", User.getCurrent(activity).getUserToken(), installationIdentifier);
        }
        setCallback(new RestCallback() {
            @Override
            public void success(Object res) {
                Log.d("Exampl", "Got response: " + res);
            }
        });

        setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String response) {
                if (mActivity != null) {
                    Log.e("" + mActivity.getClass().getName(), "API error from " + endpoint + " : " + response);
                    // Treated as an expired session: tokens are cleared and every activity in the
                    // task is finished before the home screen opens, and the activity must be a
                    // BaseActivity for these casts.
                    if (response != null && response.contains("Access denied")) {
                        Toast.makeText(mActivity, "Session Expired! Please Login.", Toast.LENGTH_LONG).show();
                        ((BaseActivity) mActivity).clearUserTokens();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mActivity.finishAffinity();
                        } else {
                            ActivityCompat.finishAffinity(mActivity);
                        }
                        ((BaseActivity) mActivity).showHomeScreen();
                    }
                }
            }
        });
    }


    /**
     * Forwards the header key, token and installation identifier to the rest client and returns
     * this for chaining.
     */
    public ExamplApi authorize(String key, String token, String installationIdentifier) {
        rest.authorize(key, token, installationIdentifier);
        return this;
    }
}
