package com.bellevan.exampl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the push the push service broadcasts to the app and hands it, with its extras, to
 * GcmIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, GcmIntentService.class).putExtras(intent));
    }
}
