package com.bellevan.exampl;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Receives, inside the app, the pushes GcmIntentService passes on. Each BaseActivity registers one
 * for the action built by getAction and reads the push's data from the EXTRA_BUNDLE extra.
 */
public abstract class GcmInternalBroadcastReceiver extends BroadcastReceiver {

    static final String EXTRA_BUNDLE = "gcm_bundle_extras";

    /**
     * The package name plus ".BaseActivity", the same string BaseActivity registers for.
     */
    static String getAction(Context context) {
        return context.getPackageName() + "." + "BaseActivity";
    }
}
