/*
 * Receives Firebase Cloud Messaging events. For each incoming message, onMessageReceived posts a
 * notification on the default channel using the data payload's "message" text, or empty text if
 * there is none. Tapping it opens MainWebviewActivity through getIntent. onNewToken stores the new
 * token in UInfoSingleton, then registers it with the server through a blocking ApiConnection
 * call.
 */
package jp.ne.d2c.venusr;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.http.ApiConnection;

/**
 * FCM receiving service
 */
public class MessagingService extends FirebaseMessagingService {

    private static final String TAG = "MessagingService";

    // Random ID for the NotificationID
    private final Random random = new Random();

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainWebviewActivity in the task: activities
     * above it are closed, and it receives the intent instead of a new instance being created.
     */
    public Intent getIntent() {
        Intent intent = new Intent(getApplicationContext(), MainWebviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.v(TAG, "onMessageReceived");

        //Obtain NotificationManagerCompat reference
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        //Create random id value
        int notificationId = random.nextInt();

        Map<String, String> data = remoteMessage.getData();

        String message;
        // Only the data payload's "message" key is read. Apart from the text, both branches build
        // the same notification.
        if (data.containsKey("message")) {
            message = data.get("message");
            Log.i(TAG, "Received a normal notification.");

            // Every notification uses request code 0 and an equal Intent, so they all resolve to
            // the same PendingIntent.
            Notification notification = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(PendingIntent.getActivity(MessagingService.this, 0, getIntent(), 0))
                    .build();
            // The ID comes from random.nextInt, so each message normally gets its own
            // notification; an equal ID would replace the earlier one.
            notificationManagerCompat.notify(notificationId, notification);
        } else {
            // With no "message" key, a notification is still posted, showing only the app name as
            // its title.
            message = "";
            Log.i(TAG, "Received a normal notification.");

            Notification notification = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(PendingIntent.getActivity(MessagingService.this, 0, getIntent(), 0))
                    .build();
            notificationManagerCompat.notify(notificationId, notification);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.v(TAG, "onNewToken");

        Log.i(TAG, "Register the token in Repro.");
        //Register the token in Repro
        UInfoSingleton uInfoSingleton = UInfoSingleton.getInstance();
        // The token is stored before the server call, so it is kept even if registration fails.
        uInfoSingleton.setFcmToken(s);

        // Register the token on the server
        try {
            Log.i(TAG, "Register the token on the server.");
            // execute() blocks until the response arrives, and the response body is only logged.
            Log.v(TAG, "result :" + ApiConnection.getServices().googlePushRegister(s, 2).execute().body());
        } catch (IOException e) {
            // An IOException is only printed; registration is not retried here.
            e.printStackTrace();
        }
    }
}
