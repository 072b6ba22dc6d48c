package com.bellevan.exampl;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;

/**
 * Handles a received push. Its data (category, question_id, message) is shown as notification
 * NOTIFY_ID, when the user has push notifications turned on, and is passed on to the open screens
 * with an in-app broadcast that GcmInternalBroadcastReceiver picks up.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";
    private static final String CHANNEL_ID = "exampl_push";
    // A push within this time of the last notification replaces it without sound or vibration.
    private static final long QUIET_WINDOW_MS = 3000;

    public static final int NOTIFY_ID = 1000;

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Pushes that arrive after logout are dropped: the screens' receivers need a current user.
        if (extras == null || extras.isEmpty() || User.getCurrent(this) == null) {
            return;
        }
        Log.d(".Exampl", "GCM push, category = " + extras.getString("category"));
        if (User.getCurrent(this).isPushNotificationsEnabled()) {
            postNotification(extras);
        }
        Intent broadcast = new Intent(GcmInternalBroadcastReceiver.getAction(this));
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(GcmInternalBroadcastReceiver.EXTRA_BUNDLE, extras);
        sendBroadcast(broadcast);
    }

    private void postNotification(Bundle extras) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String message = extras.getString("message", "");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_gcm)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(getResources().getColor(R.color.button_bg_green))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Store store = new Store(this);
        long now = System.currentTimeMillis();
        if (!(store.isNotified() && now - store.getLastNotifiedAt() < QUIET_WINDOW_MS)) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        store.setNotified(true);
        store.setLastNotifiedAt(now);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getTarget(extras),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        manager.notify(NOTIFY_ID, builder.build());
    }

    /**
     * An accepted live chat request opens its chat; any other push opens the profile, whose first
     * tab lists the notifications.
     */
    private Intent getTarget(Bundle extras) {
        Intent target = new Intent(this, ProfileActivity.class);
        if ("request_accepted".equalsIgnoreCase(extras.getString("category"))) {
            try {
                int questionId = Integer.parseInt(extras.getString("question_id"));
                target = new Intent(this, LoadQuestionAndLiveChat.class).putExtra("question_id", questionId);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid question_id in push");
            }
        }
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return target;
    }
}
