/*
 * Application subclass that runs before any activity. attachBaseContext installs MultiDex first.
 * onCreate then registers two notification channels on Android 8.0 and later, initializes
 * Firebase, and finally stores the application context in MyContext.
 */
package jp.ne.d2c.venusr;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;

public class LostCrusage extends Application {



    private static final String TAG = "LostCrusage";

    @Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");

        // NotificationChannel exists only from API 26, so older devices skip channel setup. Both
        // channels show the app name and have an empty description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initChannel(getString(R.string.default_notification_channel_id), getString(R.string.app_name), "");
            initChannel(getString(R.string.repro_notification_channel_id), getString(R.string.app_name), "");
        }

		// MyContext is set last, so MyContext.getInstance throws if it is reached before this
		// point during startup.
		FirebaseApp.initializeApp(getApplicationContext());
		//Venusr用のContextの準備
		MyContext.onCreateApplication(getApplicationContext());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can load
		// before any other app code runs.
		MultiDex.install(this);
	}

    /**
     * Creating a channel whose ID already exists does not add a second one, so calling this on
     * every launch leaves one channel per ID.
     */
    private void initChannel(String id, String name, String description) {
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        channel.setShowBadge(true);
        NotificationManager manager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
