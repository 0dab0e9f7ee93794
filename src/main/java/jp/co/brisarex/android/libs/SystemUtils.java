/*
 * Reads this app's version name, builds an ID string from ANDROID_ID and that version, and shows
 * or clears notifications. showNotification clears every notification of this app before posting
 * one under the process UID, so repeated calls leave only the latest one. getMyVer is also used by
 * other classes when they build identifiers.
 */
package jp.co.brisarex.android.libs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import jp.co.brisarex.android.activity.AppConstant;

/**
 * 端末制御に関する処理を担うクラスです。
 */
public class SystemUtils {

    /**
     * 自身のアプリのバージョン名を取得します。
     * 取得に失敗した場合は"0"を返します。
     * @return 自身のアプリのバージョン名
     */
    public static String getMyVer(Context context) {

        PackageManager pm = context.getPackageManager();
        // "0" is returned when the package lookup throws NameNotFoundException.
        String app_ver = "0";

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            app_ver = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // 発生するはずない。
        }

        return app_ver;
    }

    /**
     * ANDROID_IDとアプリのバージョン名をカンマ区切りで連結したIDを生成します。
     *
     * @return
     */
    public static String createUniqueId(Context context) {

        // The result has the form "<ANDROID_ID>,<versionName>". A null part is appended as the
        // text "null".
        String uniqueId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String myAppVer = getMyVer(context);

        StringBuffer buf = new StringBuffer();

        buf.append(uniqueId);
        buf.append(",");
        buf.append(myAppVer);

        String result = buf.toString();

        return result;
    }

	/**
	 * 通知を表示します.
	 *
	 * @param ticker 通知のティッカー
	 * @param title 通知欄のタイトル
	 * @param message 通知のマッセージ
	 */
	public static void showNotification(String ticker, String title, String message,
			Context context, AppConstant appConstant,
			NotificationManager notificationManager) {

		Log.d("SUPER", "SystemUtils showNotification START");

		Intent cancelIntent = new Intent();

		// Tapping the notification targets an Intent with no action or component, using request
		// code 0 and no flags.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				cancelIntent, 0);

		// On Android 8.0 and later, a channel with ID "normal" must exist for this notification to
		// be shown.
		Notification notification = new NotificationCompat.Builder(context, "normal")
				.setTicker(ticker).setWhen(System.currentTimeMillis())
				.setSmallIcon(appConstant.getAppIcon()).setContentTitle(title)
				.setContentText(message).setContentIntent(contentIntent).build();

		// Clearing first means only the notification posted next stays visible.
		notificationManager.cancelAll();

		// The process UID is the same for every call, so each call replaces the previous
		// notification rather than adding another one.
		notificationManager.notify(android.os.Process.myUid(), notification);
	}

	/**
	 * 通知をキャンセルします.
	 *
	 * @param notificationManager
	 */
	public static void cancelNotification(NotificationManager notificationManager) {

		Log.d("SUPER", "SystemUtils cancelNotification START");

		notificationManager.cancelAll();

	}
}
