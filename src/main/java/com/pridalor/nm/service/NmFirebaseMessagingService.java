package com.pridalor.nm.service;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.view.StartupActivity;

import java.util.Map;

/**
 * Receives pushes. While an activity is visible the push is broadcast locally as MSG_FCM_RECEIVE
 * (StartupActivity shows it); otherwise it becomes a notification that opens StartupActivity, whose
 * handleIntent reads the same extras.
 */
public class NmFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        if (NmApplication.isActivityVisible()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(putExtras(new Intent("MSG_FCM_RECEIVE"), data));
            return;
        }

        Intent intent = putExtras(new Intent(this, StartupActivity.class), data);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each push gets its own request code and id, so earlier notifications keep their extras.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.custom_notification_channel_id))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data.get("MESSAGE"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("MESSAGE")))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(this).notify(id, builder.build());
    }

    /**
     * Copies the payload as extras with the types StartupActivity reads: UNREAD_COUNT as an int,
     * IS_REMINDER_NOTIFICATION as a boolean, everything else (MESSAGE, ALERT_ID, ACTIONS,
     * ACTION_INFO, ACTION) as strings. Absent keys stay absent.
     */
    private static Intent putExtras(Intent intent, Map<String, String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().equals("UNREAD_COUNT")) {
                intent.putExtra(entry.getKey(), Integer.parseInt(entry.getValue()));
            } else if (entry.getKey().equals("IS_REMINDER_NOTIFICATION")) {
                intent.putExtra(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
            } else {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        return intent;
    }
}
