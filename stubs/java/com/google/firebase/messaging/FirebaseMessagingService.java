// Stand-in for Firebase's FirebaseMessagingService: an Android Service whose onMessageReceived
// and onNewToken the app overrides. No push service delivers messages to it on this machine; the
// FirebaseInstanceId stand-in starts it with a token it has just made, as the push service does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    /** A start with a "token" extra hands the token to onNewToken off the main thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra("token");
        if (token != null) {
            new Thread(() -> onNewToken(token)).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
