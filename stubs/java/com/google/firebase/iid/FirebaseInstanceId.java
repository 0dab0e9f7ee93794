// Stand-in for Firebase's FirebaseInstanceId: the push service is not on this machine, so the
// token is made on this device once (a random UUID) and kept in the app's SharedPreferences; a new
// token is handed to the app's messaging service (MESSAGING_EVENT, "token" extra).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** A completed task: its listeners run on the main looper. */
    public Task<InstanceIdResult> getInstanceId() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
            context.startService(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .setPackage(context.getPackageName()).putExtra("token", token));
        }
        final String kept = token;
        return Tasks.forResult((InstanceIdResult) () -> kept);
    }
}
