/*
 * Base activity for a WebView screen: it reads saved login data from a database, starts a login
 * activity with that data, clears cookies and notifications on logout, and offers to save images
 * the user long-presses in the page. getLoginInfo fills the login, password, address and unique-id
 * fields that startViewActivity then sends as extras. Long presses go from OnLongClick to
 * showImgDLDialog and then doGetImage, which downloads on a worker thread and reports through a
 * Handler toast. AppVerCheck fetches the latest version string at most once per day and offers a
 * store link when it is newer. This class never assigns mWv, mNm, dbHelper, mContext or mAppCon,
 * so subclasses must set them before these methods run.
 */
package jp.co.brisarex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.DBHelper;
import jp.co.brisarex.android.libs.FileUtils;
import jp.co.brisarex.android.libs.ImageUtils;
import jp.co.brisarex.android.libs.ProtocolUtils;
import jp.co.brisarex.android.libs.R;
import jp.co.brisarex.android.libs.StringUtils;
import jp.co.brisarex.android.libs.SystemUtils;

import org.apache.http.HttpResponse;

public abstract class SuperCustomWebView extends Activity {

	/**
	 * Static, so the WebView, database, helper and flags below are shared by every instance of
	 * every subclass in the process.
	 */
	protected static WebView mWv;
	protected static NotificationManager mNm;
	protected static DBHelper dbHelper;
	protected static SQLiteDatabase db;
	/**
	 * This class only reads these flags: startViewActivity returns early on either one,
	 * setUrl2WebView only on mIsDestroyed.
	 */
	protected static boolean mIsEnding;
	protected static boolean mIsDestroyed;
	protected Dialog mDialog = null; //!< Dialogインスタンス
	protected static Context mContext; //!< コンテキスト
	protected Timer mTimer = null; //!< タイマー
	protected static String mStrLogin_id = "";
	protected String mStrLogin_pw = "";
	protected String mStrUnique_id = "";
	protected String mStrAddr = "";
	/**
	 * Passed to showImgDLDialog by OnLongClick.
	 */
	protected AppConstant mAppCon;
	protected LinearLayout mSplash;
	/**
	 * Reset to REQUEST_DEFAULT each time startViewActivity launches a login screen.
	 */
	protected int mRequestCode = AppConstant.REQUEST_DEFAULT;

	/** DBからユーザIDとPASSを読み出す */
	public void getLoginInfo() {
		// Any failure below, including a database error, is printed and swallowed, leaving fields
		// not yet assigned as they were.
		try {
			//DBを準備
			if (null == db || !db.isOpen()) {
				// Reopens the shared database only when it is missing or closed, so repeated calls
				// reuse one connection.
				db = dbHelper.getWritableDatabase();
			}

			//DBからIDとPassを取得
			String[] ary;
			ary = dbHelper.readDB(db);
			// The row layout used here is index 0 login id, 1 password, 2 unique id with version,
			// 3 mail address; with no row the three login fields are cleared but the unique id is
			// still built below.
			if (ary == null) {
				mStrLogin_id = "";
				mStrLogin_pw = "";
				mStrAddr = "";
			} else {
				// A null column keeps whatever value the field already held instead of becoming
				// empty.
				if (ary[0] != null) {
					mStrLogin_id = ary[0];
				}
				if (ary[1] != null) {
					mStrLogin_pw = ary[1];
				}
				if (ary[3] != null) {
					mStrAddr = ary[3];
				}
			}

			final String USERNAME_VERSION_SEPARATER = ",";
			StringBuilder sb = new StringBuilder(64); //アンドロイドID,バージョン
			String version = SystemUtils.getMyVer(this); //現在のバージョン
			String beforeuniid = "";
			// The stored unique id has the form device id, comma, app version; an empty or absent
			// value takes the else branch and creates a new one.
			if (ary != null && !StringUtils.isEmpty(ary[2])) {
				beforeuniid = ary[2]; //旧アンドロIDを取得
				String[] uniid_ver = beforeuniid.split(USERNAME_VERSION_SEPARATER);
				// Same version: the stored id is kept as is. Otherwise only the device part is
				// kept and the version replaced, e.g. stored "abc,1.0" with current version "1.1"
				// gives "abc,1.1".
				if (SystemUtils.getMyVer(this).equals(uniid_ver[1])) {
					sb.append(ary[2]); //旧アンドロIDを設定
				} else {
					sb.append(uniid_ver[0]); //旧アンドロIDを取得（セパレータで分割）
					sb.append(USERNAME_VERSION_SEPARATER);
					sb.append(version); //バージョンセット
				}
			} else {
				// First run: the id is built from the platform's ANDROID_ID setting plus the
				// current version.
				sb.append(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
				sb.append(USERNAME_VERSION_SEPARATER);
				sb.append(version);
				// Saves the new id with empty login, password and address, so a later readDB
				// returns it at index 2.
				dbHelper.writeDB(db, "", "", sb.toString(), "");
			}
			mStrUnique_id = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** ログイン画面の起動 */
	public void startViewActivity(int intKey, Context con,
			SuperLoginScreen sLs, int intReqCode) {
		// Returns early while the activity is ending or destroyed so no login activity is started
		// then.
		if (mIsDestroyed || mIsEnding) {
			// 終了処理中は何もしない
			return;
		}

		mRequestCode = AppConstant.REQUEST_DEFAULT;

		Intent intent = new Intent(con, sLs.getClass());
		// CLEAR_TOP closes activities above an already running instance of the login class and
		// delivers the intent to it instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Extras carry the values loaded by getLoginInfo; intKey is sent under the key "err".
		intent.putExtra("login_id", mStrLogin_id);
		intent.putExtra("login_pw", mStrLogin_pw);
		intent.putExtra("unique_id", mStrUnique_id);
		intent.putExtra("err", intKey);
		intent.putExtra("mail_addr", mStrAddr);
		// Only the runtime class of sLs is used; the result comes back to onActivityResult with
		// intReqCode as the request code.
		SuperCustomWebView.this.startActivityForResult(intent, intReqCode);
	}

	/** WebViewへurlの読込を依頼 */
	public static void setUrl2WebView(String url) {
		// Only the destroyed flag is checked here; mWv must already be assigned.
		if (mIsDestroyed) {
			// 破棄済みの場合は何もしない
			return;
		}
		mWv.loadUrl(url);
	}

	/** ダイアログを閉じる */
	public void dialog_closeview() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/** ログアウト処理（通知解除とCookie消去） */
	public void doLogout() {
		// Also closes any dialog this class opened.
		SystemUtils.cancelNotification(mNm);
		dialog_closeview();
		// Cookie消去
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		// Only expired and session cookies are removed; persistent cookies that have not expired
		// remain.
		CookieManager.getInstance().removeSessionCookie();
	}

	/** 画像ダウンロードダイアログの表示 */
	public void showImgDLDialog(final String strImgUrl, final AppConstant appCon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SuperCustomWebView.this);
		String segment = Uri.parse(strImgUrl).getLastPathSegment();//URLからファイル名を取得
		// The choice rests only on the last path segment: a missing or empty name, a name ending
		// in .jpz or containing _sel_, and a non-image name each get an OK-only notice; only an
		// image name gets the Yes/No save prompt.
		if ((segment == null) || ("".equals(segment))) {
			//ファイル名が取得できない場合ダウンロードしない
			builder.setIcon(android.R.drawable.ic_menu_info_details);
			builder.setTitle(getString(R.string.msg_unknown_image));
			builder.setPositiveButton(getString(R.string.btn_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
				}
			});
		} else if (segment.endsWith(".jpz") || segment.contains("_sel_")) {
			//保護画像はダウンロードしない
			builder.setIcon(android.R.drawable.ic_menu_info_details);
			builder.setTitle(getString(R.string.msg_protection_image));
			builder.setPositiveButton(getString(R.string.btn_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
				}
			});
		} else if (FileUtils.isImageFile(segment)) {
			//画像ファイルの場合ダウンロード処理
			builder.setIcon(android.R.drawable.ic_menu_info_details);
			builder.setTitle(getString(R.string.msg_query_save_image));
			builder.setMessage("URL : " + strImgUrl);
			builder.setPositiveButton(getString(R.string.btn_Yes),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					doGetImage(strImgUrl, appCon);
					setResult(RESULT_OK);
				}
			});
			builder.setNegativeButton(getString(R.string.btn_No),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_CANCELED);
				}
			});
		} else {
			//それ以外の場合ダウンロードしない
			builder.setIcon(android.R.drawable.ic_menu_info_details);
			builder.setTitle(getString(R.string.msg_unknown_image));
			builder.setPositiveButton(getString(R.string.btn_OK),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
				}
			});
		}
		builder.setCancelable(true);

		// Any dialog already showing is dismissed first, so mDialog refers to the one now shown.
		dialog_closeview();
		mDialog = builder.create();
		mDialog.show();
	}

	//URLのバイナリを取得しファイル保存する
	public void doGetImage(final String strImgUrl, final AppConstant appCon) {
		// The no-argument Handler binds to the calling thread's looper, which is the UI thread
		// when reached from the dialog button, so the toast is shown there.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//メッセージ表示（メインスレッド）
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
			}
		};

		//通信はメインスレッドでは行えないため別スレッドで実行する
		new Thread(new Runnable(){
			@Override
			public void run() {
				String strMsg;
				try{
					//通信ライブラリより画像取得
					AccessUtils util = new AccessUtils();

					// Download and save run on this worker thread; any exception becomes a failure
					// message carrying the exception text.
					byte[] buff = util.getData(strImgUrl, SuperCustomWebView.this, appCon);
					//画像保存
					String StorageName = ImageUtils.saveDownloadFile(mContext, strImgUrl, buff, mContext.getString(appCon.getAppName()));
					// Success message: completion text, a line break, then the value returned by
					// saveDownloadFile.
					strMsg = getString(R.string.msg_complete_save_image) + System.getProperty("line.separator") + StorageName;
				}catch(Exception ce){
					strMsg = getString(R.string.msg_failure_save_image) + System.getProperty("line.separator") + ce.getMessage();
				}
				//ハンドラへ完了通知
				handler.obtainMessage(0, strMsg).sendToTarget();
			}
		}).start();
	}

	// アプリのバージョンチェック
	public class AppVerCheck extends AsyncTask<Void, Void, String> {

		private NotificationManager mNotiMana;
		private AppConstant mAppCon;
		private Activity mActivity;
		private ProgressDialog mProgressDialog;
		protected String mStrUniqueId = "";

		// 初期化
		public AppVerCheck(Activity activity, AppConstant appCon,
				NotificationManager notiMana, String strUniqueId) {
			mActivity = activity;
			mAppCon = appCon;
			mNotiMana = notiMana;
			mStrUniqueId = strUniqueId;

			// The constructor runs on the calling thread and decides whether a check is due today;
			// the progress dialog is shown only when it is.
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.msg_versioncheck));

			// 本日をyyyyMMddの形式で取得
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String strToday = sdf.format(date);

			// 前回保存の日付(prefix+アプリ名)を取得(なければデフォルト)
			String strPrefday = mActivity.getString(mAppCon.getAppName());
			SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
					"Pref" + strPrefday,
					Context.MODE_PRIVATE);
			// Dates are kept as yyyyMMdd strings in preferences named "Pref" plus the app name;
			// the fixed width makes string order match date order, and the all-zero default sorts
			// before any real date, so a first run always checks.
			strPrefday = sharedPreferences.getString("prefday",
					"00000000");

			// 前回保存の日付を更新する
			SharedPreferences.Editor prefEditor = sharedPreferences.edit();
			// Today's date is saved before the check runs, so a failed or abandoned check is not
			// retried until the next day.
			prefEditor.putString("prefday", strToday);
			prefEditor.commit();

			// 本日チェック済みの場合はチェック完了とする
			if (strPrefday.compareTo(strToday) >= 0) {
				// A stored date equal to or later than today marks the check done, so
				// doInBackground returns null at once.
				checkFlag = true;
			} else {
				// バージョンチェック処理開始通知表示
				mProgressDialog.show();
			}

		}
		/**
		 * Its false initializer runs before the constructor body, so the true set above is not
		 * overwritten even though this declaration comes later.
		 */
		private boolean checkFlag = false;

		@Override
		protected String doInBackground(Void... params) {
			if (checkFlag) {
				return null;
			}
			String strLatestVersion = null;

			try {
				// Any failure here, including a missing response body, yields null, which
				// onPostExecute treats as no update.
				String strUrl = ProtocolUtils.makeUrl(mActivity, mAppCon.getUrlGetVer(), mAppCon);

				// httpでアクセス
				HttpResponse httpResponse = AccessUtils.doPost(strUrl, null,
						mActivity, mAppCon, mNotiMana, mStrUniqueId);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()),
						64);

				// バージョン文字列を取得（空行は読み飛ばす）
				String strData = reader.readLine();
				// Skips leading blank lines and takes the first non-empty line as the version; an
				// all-blank body gives null.
				while (strData != null) {
					if (strData.equals("")) {
						strData = reader.readLine();
					} else {
						break;
					}
				}
				strLatestVersion = strData;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return strLatestVersion;
		}
		@Override
		protected void onPostExecute(String strLatestVersion) {
			// Dismissed in every case, which is harmless when the constructor never showed it.
			mProgressDialog.dismiss();

			if (strLatestVersion == null) {
				return;
			}
			// 現在のバージョンより取得したバージョン文字が大きければ
			if ((SystemUtils.getMyVer(mActivity)).compareTo(strLatestVersion) < 0) {
				// Reached when the current version sorts before the fetched string by
				// String.compareTo, e.g. "1.2" against "1.3"; equal or lower strings show nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(getString(R.string.title_versionup));
				builder.setMessage(getString(R.string.msg_versionup_notify) + "\n"
						+ getString(R.string.msg_versionup_next_market));
				final String packName = mActivity.getPackageName();
				builder.setPositiveButton(getString(R.string.btn_market),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=" + packName);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// Opens the store listing for this package; if no app handles the URI the
						// exception is ignored and the result is still set.
						try {
							mActivity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
						mActivity.setResult(RESULT_OK);
					}
				});
				builder.setNegativeButton(getString(R.string.btn_Cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.setResult(RESULT_CANCELED);
					}
				});
				builder.create().show();
			}
		}
	}

	// 画像リンク長押しの処理の表示
	public class OnLongClick implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View view) {
			WebView.HitTestResult hitTestResult = ((android.webkit.WebView) view)
					.getHitTestResult();

			// Only image hits continue; for these types getExtra holds the image URL.
			int type = hitTestResult.getType();
			if (type == WebView.HitTestResult.IMAGE_TYPE ||
					type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE ||
					type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

				String strPath = hitTestResult.getExtra();
				if (strPath != null && !"".equals(strPath)) {
					showImgDLDialog(strPath, mAppCon);
				}
			} else {
				// Non-image hits return true, consuming the long press; image hits fall through to
				// false, leaving the event unconsumed.
				return true;
			}
			return false;
		}
	}
}
