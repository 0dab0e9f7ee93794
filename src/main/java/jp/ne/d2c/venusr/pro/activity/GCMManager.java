/*
 * Coordinates GCM push registration for MainWebviewActivity. register reads the authentication
 * key, hands the activity and handler to GCMUtil, and then either starts a fresh GCM registration
 * or, when a key exists but the server is not marked as registered, sends the key to the server in
 * the background. onUnregister only receives GooglePushUnregisterEvent between listenForEvents and
 * ignoreEvents, and unregisters in the background when the server is marked as registered. Both
 * background paths share registerTask, which onDestroy cancels before releasing GCMRegistrar.
 */
package jp.ne.d2c.venusr.pro.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;
import com.squareup.otto.Subscribe;

import jp.ne.d2c.venusr.pro.GCMUtil;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.GooglePushUnregisterEvent;
import jp.ne.d2c.venusr.pro.libs.SharedPreferencesWrapper;

/**
 * <pre>
 * GCM をハンドリングするためのクラス
 * 
 * 責任:
 * GCM の機能を統括すること
 * </pre>
 */
public class GCMManager {


	// GCM
	private AsyncTask<Void, Void, Void> registerTask;

	//Log
	private static String TAG = "GCMManager.";

	
	private MainWebviewActivity activity = null;
	private SharedPreferencesWrapper preferences = null;

	/**
	 * Filled by register from UInfoSingleton; null or empty means the device has no key yet, and
	 * the background task reads it.
	 */
	private String gcmId = "";

	public GCMManager(MainWebviewActivity a, SharedPreferencesWrapper preferences)
	{
		this.activity = a;
		this.preferences = preferences;
	}
	
	/**
	 * Call this before expecting onUnregister to run, and pair it with ignoreEvents.
	 */
	public void listenForEvents() {
		EventBus.getInstance().register(this);
	}

	public void ignoreEvents() {
		EventBus.getInstance().unregister(this);
	}

	/**
	 * Execute registration in background.
	 */
	public void register(Handler uaHandler) {
		// 端末認証キーセット
		gcmId=UInfoSingleton.getInstance().getAuthenticationKey();

		// GCMにhandlerをセット
		GCMUtil.SetContext(activity);
		GCMUtil.SetHandler(uaHandler);
		// GCM ID 登録
		if (!preferences.getBoolean("launch", false) || gcmId == null || gcmId.equals("")) {
			try {
				if(gcmId == null || gcmId.equals(""))
				{
					UtilsLog.printdLog(TAG, "regist start");
					GCMUtil.GCMRegister();
				}
				else if (GCMRegistrar.isRegisteredOnServer(activity)) {
					UtilsLog.printdLog(TAG, "Already registered");
				} else {
					UtilsLog.printdLog(TAG, "Already registered but not entry");
					registerTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// If the app server rejects the key, the device is unregistered from
							// GCM as well.
							boolean registered = GCMUtil.regist(activity, gcmId);
							// Registration with the app server failed, so
							// unregister the device from GCM.
							if (!registered) {
								GCMRegistrar.unregister(activity);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// Cleared on completion so that onDestroy only cancels a task that may
							// still be running.
							registerTask = null;
						}

					};
					registerTask.execute(null, null, null);
				}
			} catch(Exception e)
			{
				e.printStackTrace();
			}

			// Set even after a caught exception, so later launches with a key skip this whole
			// block.
			preferences.setBoolean("launch", true);
		}

	}

	/**
	 * GCM イベントが来たら呼ばれる
	 */
	@Subscribe
	public void onUnregister(GooglePushUnregisterEvent e) {
		try {
			final Context context = activity;
			// These throw on an unsupported device or manifest; the catch below only logs it.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
	
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				UtilsLog.printdLog(TAG, "unregister started");
				registerTask = new AsyncTask<Void, Void, Void>() {
	
					@Override
					protected Void doInBackground(Void... params) {
						GCMRegistrar.unregister(context);
						return null;
					}
	
					@Override
					protected void onPostExecute(Void result) {
						registerTask = null;
					}
	
				};
				registerTask.execute(null, null, null);
	
			  } else {
				UtilsLog.printdLog(TAG, "Already unregistered");
			  }
		} catch (Exception e2) {
			UtilsLog.printdLog(TAG, "Error Occured");
		}
	}

	public void onDestroy()
	{
		if (registerTask != null) {
			registerTask.cancel(true);
		}
		if (GCMRegistrar.isRegistered(activity)) 
		{
			try {
				GCMRegistrar.onDestroy(activity);
			}
			catch(IllegalArgumentException exception)
			{
				exception.printStackTrace();
			}
		}
	}
	
}
