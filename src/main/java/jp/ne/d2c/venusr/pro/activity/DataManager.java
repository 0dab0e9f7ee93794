/*
 * Keeps app-wide state that outlives one screen: whether a web session can be restored, the
 * restart path, crash-reporting sampling, a tutorial conversion send and loading of a font bundled
 * as a zip. Event handlers receive posts from the shared bus between listenForEvents and
 * ignoreEvents. The session handlers write the URL, session ID and expiry time to preferences, and
 * readSessionFromPreferences reads them back at startup. restartApplicationAtUrl calls the save
 * handler directly before it kills the process, so the next launch can pick up the stored URL. The
 * enableSessionSaving flag is static, so every instance shares it.
 */
package jp.ne.d2c.venusr.pro.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.smrtbeat.SmartBeat;
import com.squareup.otto.Subscribe;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.LtvManager;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.ConnectionEvents;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.RestartApplicationAtUrlEvent;
import jp.ne.d2c.venusr.pro.event.SaveSessionSettingEvent;
import jp.ne.d2c.venusr.pro.event.SaveSessionToPrefsEvent;
import jp.ne.d2c.venusr.pro.event.SendTutorialConversionEvent;
import jp.ne.d2c.venusr.pro.event.SmartBeatSettingEvent;
import jp.ne.d2c.venusr.pro.event.SoundEvents;
import jp.ne.d2c.venusr.pro.http.RequestDispatcher;
import jp.ne.d2c.venusr.pro.libs.EncryptUtil;
import jp.ne.d2c.venusr.pro.libs.SharedPreferencesWrapper;

/**
 * 汎用的なDataを管理する、またそれらの処理
 *
 */
@SuppressLint("SimpleDateFormat")
public class DataManager {
	/** Tag 表示用 */
	private static String TAG = "DataManager.";
	/**セッションを保存するかどうかのフラグ*/
	private static boolean enableSessionSaving = false;
	/** @link MainWebviewActivity のメンバ変数 */
	private MainWebviewActivity activity = null;
	/**SharedPreferencesのラッパオブジェクト*/
	private SharedPreferencesWrapper preferences = null;
	/** リソース */
	private Resources resources = null;
	/** 保存したセッションの状態を保持しておく時間(ミリ秒) */
	private static final int savedSessionTTL = 60000;

	/**
	 * コンストラクタ
	 */
	public DataManager(MainWebviewActivity activity, SharedPreferencesWrapper preferences, Resources resources) {
		this.activity = activity;
		this.preferences = preferences;
		this.resources = resources;
	}

	/**
	 * イベントの受け取りの登録
	 */
	public void listenForEvents() {
		// Subscribed methods only receive bus posts after this call, so it must come before any
		// event this class handles is posted; ignoreEvents undoes it.
		EventBus.getInstance().register(this);
	}

	public void ignoreEvents() {
		EventBus.getInstance().unregister(this);
	}

	/**
	 * サーバー通信が始まった時
	 *
	 * @param event 接続開始イベント
	 */
	@Subscribe public void onConnectionOpened(ConnectionEvents.Opened event) {
		// 接続開始
		UtilsLog.printdLog(TAG, "通信開始");
		// ボイスの停止
		EventBus.getInstance().post(new SoundEvents.VoiceStop());
	}

	/**
	 * SmartBeat制御用
	 *
	 * @param event range = 割合(%)を格納
	 */
	@Subscribe public void onSmartBeatSetting(SmartBeatSettingEvent event) {
		int range = event.range;
		UtilsLog.printeLog("SmartBeat", "range = " + range);
		String id = EncryptUtil.getInstance().getId();
		// Needs at least two characters, because the sampling key is the last two characters of
		// the ID; a null or shorter ID leaves SmartBeat untouched.
		if (id != null && id.length() >= 2) {
			String key;
			int bucket;
			try {
				key = id.substring(id.length() - 2);
				// The two characters are read as hex, giving 0..255, then reduced mod 100 to a
				// bucket of 0..99. For example, a key of "a7" gives 167 % 100 = 67. A non-hex key
				// throws and the handler returns without logging.
				bucket = Integer.parseInt((key), 16) % 100;
			} catch (Exception e) {
				return;
			}
			// Enables only when the bucket is below the percentage, so range 68 enables the "a7"
			// example and range 67 does not. Nothing here ever disables it, so a later lower range
			// has no effect once it is on.
			if (bucket < range) {
				SmartBeat.enable();
				//SMARTBEAT(有効)
				UtilsLog.printeLog("SmartBeat", "SmartBeat有効");
			} else {
				UtilsLog.printeLog("SmartBeat", "SmartBeat無効");
			}
		}
	}

	/*  @link SendTutorialConversionEvent用 */
	@Subscribe public void onSendTutorialConversion(SendTutorialConversionEvent event) {
		//チュートリアル終了のLTV送信
		UtilsLog.printeLog("fox", "FOX!:tutoEnd");
		AdManager adManager = new AdManager(activity);
		LtvManager ltvManager = new LtvManager(adManager);
		// Builds a fresh AdManager around the activity on each tutorial-end event and sends the
		// fixed conversion value.
		ltvManager.sendLtvConversion(1536);
	}

	/**
	 * アプリ再起動処理
	 */
	@Subscribe public void restartApplicationAtUrl(RestartApplicationAtUrlEvent event) {
		String url = event.url;
		UtilsLog.printdLog(TAG, "Application restart triggered. Saving next url: " + url);
		// Forces the save even when session saving is switched off. This has to happen before the
		// process is killed below, because nothing after killProcess runs.
		saveSessionToPreferences(new SaveSessionToPrefsEvent(url, true));

		Context context = activity;

		int intentId = 123987;
		Intent startActivity = new Intent(context, MainWebviewActivity.class);
		startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity.putExtra(resources.getString(R.string.latest_url), url);
		startActivity.putExtra(resources.getString(R.string.saved_session), UInfoSingleton.getInstance().getSessionId());
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so only
		// the newest URL and session are delivered. The extras use the same resource keys as the
		// preference entries.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, intentId, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Schedules the relaunch 100 ms after now, wall-clock based. The alarm is held by the
		// system, so it fires after this process has died.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
		activity.finish();
		// Ends the current process right after finishing the activity; System.exit is a second way
		// to stop it.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * セッション保存処理
	 *
	 * @param event トグル値
	 */
	@Subscribe public void onSaveSessionSetting(SaveSessionSettingEvent event) {
		// Static, so the setting applies to every DataManager and stays for the life of the
		// process.
		enableSessionSaving = event.enabled;
	}

	/**
	 *@link SaveSessionToPrefsEvent用
	 * @param event 最新URLを格納
	 */
	@Subscribe public void saveSessionToPreferences(SaveSessionToPrefsEvent event) {
		String latestUrl = event.url;
		boolean forceSave = event.force;
		String sessionId = UInfoSingleton.getInstance().getSessionId();

		// Checks three skip cases in order: the URL does not start with "http", the session ID is
		// empty, or saving is off without force. Each one resets the expiry to "0", which makes
		// readSessionFromPreferences treat any older stored pair as expired.
		if (!latestUrl.startsWith("http")) {
			UtilsLog.printdLog(TAG, "Invalid url, skipping save");
			preferences.setString(resources.getString(R.string.session_expire_time), "0");
		} else if ("".equals(sessionId)) {
			UtilsLog.printdLog(TAG, "No session ID. Skipping session save.");
			preferences.setString(resources.getString(R.string.session_expire_time), "0");
		} else if (!enableSessionSaving && !forceSave) {
			UtilsLog.printdLog(TAG, "Skipping session save due to setting.");
			preferences.setString(resources.getString(R.string.session_expire_time), "0");
		} else {
			UtilsLog.printdLog(TAG, "Saving session.");
			// URL（最新のurlと）と、そのときのセッションIDをペアで保存。
			// これを利用すれば、アプリ起動時に保存したURLを読み込んで、webviewを開くことができる
			preferences.setString(resources.getString(R.string.latest_url), latestUrl);
			// セッションIDを保存
			preferences.setString(resources.getString(R.string.saved_session), UInfoSingleton.getInstance().getSessionId());

			// セッションの有効期限を設定
			String saveUntil = String.valueOf(System.currentTimeMillis() + savedSessionTTL);
			// The expiry is an absolute epoch-millisecond time. For example, saving at 1,000,000
			// ms stores "1060000", so a restore attempted 60 s or more later is ignored.
			preferences.setString(resources.getString(R.string.session_expire_time), saveUntil);
		}
	}

	/**
	 * 読み込んだセッションからログイン情報を割り当てる
	 *
	 * @return String 保存されていたURL、無ければnull
	 */
	public String readSessionFromPreferences() {
		String savedUrl = preferences.getString(resources.getString(R.string.latest_url), "");
		String savedSessionId = preferences.getString(resources.getString(R.string.saved_session), "");
		String session_expire_time = preferences.getString(resources.getString(R.string.session_expire_time), "0");
		// Parsed as base-10 epoch millis. Every write of this key in this class stores either "0"
		// or a number from currentTimeMillis.
		long expireTime = Long.parseLong(session_expire_time, 10);

		// The session needs to expire no matter what
		preferences.setString(resources.getString(R.string.session_expire_time), "0");

		// Restores only when both the URL and session ID are non-empty and now is still before the
		// expiry. The expiry was already reset to "0" above, so a saved session can be restored at
		// most once.
		if ("".equals(savedUrl) || "".equals(savedSessionId) || System.currentTimeMillis() >= expireTime) {
			UtilsLog.printdLog(TAG + "Initialize", "No session saved.");
			savedUrl = null;
		} else {
			UtilsLog.printdLog(TAG + "Initialize", "Session was saved at url: " + savedUrl);

			// セッションをHTTP層に登録。これで、セッションIDが共有できるようになる。
			RequestDispatcher.saveSession(savedUrl, savedSessionId);
			// Loads the stored credentials into the shared user info and marks login as not
			// needed, so the restored session is used as-is.
			UInfoSingleton.getInstance().setUserid(preferences.getString(resources.getString(R.string.save_key_login_id), null));
			UInfoSingleton.getInstance().setUserpass(preferences.getString(resources.getString(R.string.save_key_password), null));
			UInfoSingleton.getInstance().setPId(preferences.getString(resources.getString(R.string.save_key_pid), null));
			UInfoSingleton.getInstance().setIsNeedLogin(false);
		}
		return savedUrl;
	}

	/**
	 * アセットのzipからフォントを展開して読み込む
	 * @return 展開したフォント、展開できなければnull
	 */
	public Typeface InitializeFont() {
		String createFilename = null;
		FileOutputStream fosout = null;
		ZipEntry zipEntry = null;
		ZipInputStream zipInputStream = null;
		InputStream assets = null;
		try {
			// Streams the zip from assets instead of reading it whole into memory.
			assets = resources.getAssets().open("font/udtypos510.zip", AssetManager.ACCESS_STREAMING);
			zipInputStream = new ZipInputStream(assets);

			// 最初のエントリだけを展開する
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// Writes into the app's private files directory under the entry's own name,
				// replacing any file from an earlier run (append is false).
				createFilename = activity.getFilesDir().toString() + "/" + zipEntry.getName();
				fosout = new FileOutputStream(createFilename, false);
				byte[] buf = new byte[1024];
				int size;
				// read returns -1 at the end of the current entry, so this copies exactly one
				// entry in 1024-byte chunks.
				while ((size = zipInputStream.read(buf, 0, buf.length)) > -1) {
					fosout.write(buf, 0, size);
				}
				zipInputStream.closeEntry();
				// Stops after the first entry, so any later entries in the zip are never written.
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			UtilsLog.printvLog(TAG, "Initialize Font error:" + e.getMessage());
		} finally {
			try {
				if (assets != null) {
					assets.close();
				}
				if (fosout != null) {
					fosout.close();
				}
				if (zipInputStream != null) {
					zipInputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The font is loaded from the extracted file path. Null means no entry was reached, for
		// example when the asset is missing or the zip is empty.
		return (createFilename != null) ? Typeface.createFromFile(createFilename) : null;
	}
}
