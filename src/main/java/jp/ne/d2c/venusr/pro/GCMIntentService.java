/*
 * Receives GCM callbacks and passes each one on. A registration id goes to GCMUtil.regist for
 * server registration, and an unregistration goes to GCMUtil.unregist. An error goes to
 * GCMUtil.registError, which messages the UI handler. An incoming message's "message" extra is
 * shown as a status bar notification that opens MainWebviewActivity.
 */
package jp.ne.d2c.venusr.pro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.ne.d2c.venusr.pro.activity.MainWebviewActivity;

public class GCMIntentService extends GCMBaseIntentService {
	String TAG = "#GCMIntentService";
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorMessage) {
		UtilsLog.printdLog(TAG + " onError", errorMessage);
		if (context != null) {
			GCMUtil.registError(context);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String msg = intent.getStringExtra("message");
		UtilsLog.printdLog(TAG + " onMessage", msg);
		if (context != null) {
			generateNotification(context, msg);
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// regIdは認証キーとして使われるためログには出さない
		UtilsLog.printdLog(TAG + " onRegistered", "registered");
		if (context != null) {
			GCMUtil.regist(context, regId);
		}
	}
	  
	@Override
	protected void onUnregistered(Context context, String regId) {
		UtilsLog.printdLog(TAG + " onUnregistered", "unregistered");
		// The server is told only if an earlier regist call recorded success through
		// setRegisteredOnServer(true).
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			if (context != null) {
				GCMUtil.unregist(context, regId);
			}
	      
		}
	}
	
	/**
	 * Builds the notification with the app name as title and the pushed text as ticker and body.
	 */
	private void generateNotification(Context context, String message) {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager 
			= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
	 
		String title = context.getString(R.string.app_name);
	 
		Intent notificationIntent = new Intent(context, MainWebviewActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
			Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and flags 0 mean every notification shares one PendingIntent for the same
		// activity.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, title, message, intent);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Fixed id 0, so each new message replaces the notification already shown.
		notificationManager.notify(0, notification);      
	}

}
