/*
 * Broadcast receiver for C2DM intents. Registration results update the stored ID and state through
 * C2DMController, and received messages appear as a status bar notification. The setters for the
 * app name, key, icon, package and class names and title must be called before broadcasts arrive,
 * because onReceive and the notification code read those fields directly. The NotificationManager
 * is kept in a static field that is set on every receive, so the static cancelNotification can
 * clear notifications later. saveRegisterId is an empty hook, called after a successful
 * registration, that a subclass can override to keep the ID elsewhere.
 */
package jp.co.brisarex.android.libs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * プッシュ通知レシーバーの共通クラス。
 */
public class C2DMReceiver extends BroadcastReceiver {

    protected int notificationIcon;
    /**
     * Static so that cancelNotification can reach it; it stays null until onReceive has run in
     * this process.
     */
    private static NotificationManager mNm;
    private String TAG = "#C2DMReceiver";
    /**
     * The key that handleRegistration passes to C2DMController.writeRegistId to encrypt the
     * registration ID.
     */
    protected String seqletKey2;
    protected String pkName;
    protected String clsName;
	protected String notificationTitle;
	protected String appName;
	protected Uri  urlMyPage;

	/**
	 * @param appName アプリ名
	 */
	public void setAppName(String appName) {
	    this.appName = appName;
	}

	/**
	 * @param seqletKey2 キー
	 */
	public void setSeqletKey2( final String seqletKey2 ) {
	    this.seqletKey2 = seqletKey2;
	}

	/**
	 * @param notificationIcon 通知アイコン
	 */
	public void setNotificationIcon( final int notificationIcon ) {
	    this.notificationIcon = notificationIcon;
	}

	/**
	 * @param urlMyPage URL
	 */
	public void setUrlMyPage(Uri urlMyPage) {
		this.urlMyPage = urlMyPage;
	}

	/**
	 * @param pkName パッケージ名
	 */
	public void setPkName(String pkName) {
		this.pkName = pkName;
	}

	/**
	 * @param clsName クラス名
	 */
	public void setClsName(String clsName) {
		this.clsName = clsName;
	}

	/**
	 * @param notificationTitle 通知タイトル
	 */
	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	/**
     * {@inheritDoc}
     * @param context コンテキスト
     * @param intent インテント
     */
    @Override
	public void onReceive( final Context context, final Intent intent ) {
		// The tag is rebuilt from appName on every receive, so appName needs to be set before a
		// broadcast arrives.
		TAG = appName + ".C2DMReceiver";
		Log.i( TAG,"onReceive()" );
		mNm = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		// Only the REGISTRATION and RECEIVE actions are handled; any other action only refreshes
		// mNm.
		if( intent.getAction().equals( "com.google.android.c2dm.intent.REGISTRATION" ) ) {
			handleRegistration( context, intent );
		} else if ( intent.getAction().equals( "com.google.android.c2dm.intent.RECEIVE" ) ) {
			handlePushNotification( context, intent );
		}
	}

	/**
	 * @param context コンテキスト
	 * @param intent インテント
	 */
	public void handleRegistration( final Context context, final Intent intent ) {
		Log.i( TAG,"handleRegistration!!" );
		final String strRegistId = intent.getStringExtra( "registration_id" );
		final String strUnRegist = intent.getStringExtra( "unregistered" );
		final String strErrMsg = intent.getStringExtra( "error" );

		// The extras are checked in a fixed order: an error takes precedence over an
		// unregistration, which takes precedence over a new ID.
		if ( strErrMsg != null ) {
			Log.i( TAG,"Registration error!! " + strErrMsg );
			final int nRegistState = C2DMController.getRegistState( context, appName );
			// Only SERVICE_NOT_AVAILABLE is retried, by resending the request the stored state
			// records: 1 registers again and 2 unregisters again. Other errors, or state 0, leave
			// everything unchanged.
			if ( "SERVICE_NOT_AVAILABLE".equals( strErrMsg ) ) {
				if ( nRegistState == 1 ) {
					C2DMController.registPushNotification( context, appName );
				} else if(nRegistState == 2 ) {
					C2DMController.unRegistPushNotification( context, appName );
				}
			}

		} else if ( strUnRegist != null ) {
			Log.i( TAG,"unregistered　Success!!" );
			// Writing an empty ID clears the stored one, and state 0 records that no request is
			// pending.
			C2DMController.writeRegistId( context, "", appName, seqletKey2 );
			C2DMController.writeRegistState( context, 0, appName );

		} else if( strRegistId != null ) {
			Log.i( TAG,"Registration Success!!" );
			// The new ID is stored encrypted with seqletKey2, the state goes back to 0, and then
			// the subclass hook runs.
			C2DMController.writeRegistId( context, strRegistId, appName, seqletKey2 );
			C2DMController.writeRegistState( context, 0, appName );
			saveRegisterId( strRegistId );
		}
	}

	private void handlePushNotification( final Context context, final Intent intent ) {
		Log.i( TAG,"handlePushNotification!!" );
		final String strMessage = intent.getExtras().getString( "message" );
		Log.d( TAG, "mesage: " + strMessage );
		// The ticker is appName joined to the msg_receive_message_from string resource; the title
		// is the configured notificationTitle.
		showNotification(
    			context,
    			appName + context.getString(R.string.msg_receive_message_from),
    			notificationTitle, 
    			strMessage
    		);
	}

	/**
	 * @param context コンテキスト
	 * @param strTickerText 通知ティッカー
	 * @param strTitle 通知タイトル
	 * @param strMsgText 通知メッセージ
	 */
	public void showNotification(
			final Context context,
			final String strTickerText,
			final String strTitle,
			final String strMsgText) {
		Intent intent = new Intent();
		// A launch intent is built only for a non-empty message. Otherwise the content intent is
		// built from an empty intent, so tapping the notification opens nothing.
		if(strMsgText != null && !"".equals(strMsgText)){
			intent = new Intent(Intent.ACTION_VIEW);
			// The class name is pkName joined directly to clsName with nothing in between, so
			// clsName must include its own separator: "a.b" and ".Main" give "a.b.Main".
			String strClassName = pkName + "" + clsName;
			intent.setClassName(pkName, strClassName);
			// FLAG_ACTIVITY_CLEAR_TOP brings an already running instance of that activity forward
			// by closing the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "normal")
				.setSmallIcon(notificationIcon)
				.setTicker(strTickerText)
				.setContentTitle(strTitle)
				.setContentText(strMsgText)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis());

		final Notification notification = builder.build();

		// すでに出ている場合は消す
		mNm.cancelAll();
		// Displays
		mNm.notify(android.os.Process.myUid(), notification);
	}

	/**
	 * Notificationを解除する
	 */
	public static void cancelNotification(){
		// Before onReceive has run in this process there is no manager to cancel with.
		if (mNm != null) {
			mNm.cancelAll();
		}
	}

	/**
	 * @param strRegistId レジストID
	 */
	public void saveRegisterId( final String strRegistId ){
		//各アプリケーションでこのメソッドを上書きする事によってRegistIdを
		//各プロジェクト内で処理する事が出来る。（ＤＢに保存等）
	}

}
