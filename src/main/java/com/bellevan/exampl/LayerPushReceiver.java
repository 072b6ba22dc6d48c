/*
 * Turns each incoming push broadcast into one system notification. Tapping it opens either the
 * tutoring panel or the pushed conversation's chat. The message text and conversation URI come
 * from the layer-push-message and layer-conversation-id extras. The URI is passed on as the
 * conversation_identifier extra that LoadQuestionAndLiveChat looks up.
 */
package com.bellevan.exampl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LayerPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A boot-completed broadcast reaching this receiver is ignored; any other action is
        // handled as a push.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(".Exampl", "LAYER PUSH = ");
            Bundle extras = intent.getExtras();
            // Stays empty when the push carries no message. The notification then has no text, and
            // its tap opens LoadQuestionAndLiveChat.
            String message = "";
            if (extras.containsKey("layer-push-message")) {
                message = extras.getString("layer-push-message");
                Log.d(".Exampl", "message = " + message);
            }
            Uri conversationId = null;
            if (extras.containsKey("layer-conversation-id")) {
                conversationId = (Uri) extras.getParcelable("layer-conversation-id");
                Log.d(".Exampl", "conversationId = " + conversationId);
            }
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_gcm)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setColor(context.getResources().getColor(R.color.button_bg_green))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            // Only this exact text, trimmed and compared without case, opens
            // TutoringPanelActivity. Any other message opens the pushed conversation's chat through
            // LoadQuestionAndLiveChat.
            Intent resultIntent = new Intent(context, message.trim().equalsIgnoreCase("Request for live chat help")?TutoringPanelActivity.class:LoadQuestionAndLiveChat.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.putExtra("does_chat_exist", true);
            if (conversationId != null) resultIntent.putExtra("conversation_identifier", conversationId.toString());

            // FLAG_CANCEL_CURRENT with the fixed request code 0 replaces any earlier pending
            // intent, so the tap carries this push's extras rather than an older one's.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each push replace the previous notification rather than add a
            // new one.
            mNotifyMgr.notify(1, mBuilder.build());
        }
    }
}
