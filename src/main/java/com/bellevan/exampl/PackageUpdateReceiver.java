/*
 * On any broadcast it receives, flags in the local Store that GCM registration must be redone and
 * resets the notified flag to false.
 */
package com.bellevan.exampl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellevan.exampl.model.Store;

public class PackageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Store local_store=new Store(context);
        local_store.setGCMRegistrationRequired(true);
        local_store.setNotified(false);
    }
}
