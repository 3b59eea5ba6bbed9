/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * ignores messages without a notification part. For the rest it builds a notification whose title
 * and body come from that part, and whose tap opens MainActivity with the data payload's "url"
 * value as an extra.
 */
package org.torlera;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data-only message has no notification part, so there is nothing to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent mNotifyIntent = new Intent(this, MainActivity.class);
        mNotifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Map lookup gives null when the data payload has no "url" key, so the extra is then null.
        mNotifyIntent.putExtra("url",  remoteMessage.getData().get("url"));
        // FLAG_ONE_SHOT: the intent can be sent only once; FLAG_UPDATE_CURRENT: it carries this message's url.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, mNotifyIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0, like the fixed request code 0 above, makes each new message replace the
        // previous notification instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

}
