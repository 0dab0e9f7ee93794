/*
 * Saves and restores a short-lived session (latest URL, session id and expiry time) through
 * SharedPreferencesWrapper, restarts the app at a given URL, and builds a Typeface from a font
 * archive in the assets. The @Subscribe handlers receive bus events only between listenForEvents
 * and ignoreEvents. The static enableSessionSaving flag, set by SaveSessionSettingEvent, decides
 * whether saveSessionToPreferences stores anything unless the save is forced.
 * readSessionFromPreferences resets the stored expiry to "0" on every call, so a saved session is
 * restored at most once.
 */
package jp.ne.d2c.venusr.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.squareup.otto.Subscribe;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.ConnectionEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.RestartApplicationAtUrlEvent;
import jp.ne.d2c.venusr.event.SaveSessionSettingEvent;
import jp.ne.d2c.venusr.event.SaveSessionToPrefsEvent;
import jp.ne.d2c.venusr.event.SendTutorialConversionEvent;
import jp.ne.d2c.venusr.event.SmartBeatSettingEvent;
import jp.ne.d2c.venusr.event.SoundEvents;
import jp.ne.d2c.venusr.http.RequestDispatcher;
import jp.ne.d2c.venusr.libs.EncryptUtil;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;

/**
 * アプリの終了及び復帰時の保存データ、Typefaceの生成を担当するクラスです。<br>
 * <br>
 * 基底ファイル： activity.MainWebviewActivity.java
 */
public class DataManager {

    /**
     * The trailing "." lets readSessionFromPreferences append "Initialize" to form a sub-tag.
     */
    private static String TAG = DataManager.class.getSimpleName() + ".";
    /**
     * A saved session stays restorable for this many milliseconds after the save; for example, a
     * save at T can be restored only by a read before T + 60000.
     */
    private static final int savedSessionTTL = 60000; // ミリ秒
    /**
     * Static, so one value is shared by every DataManager; while it is false, only forced saves
     * are written.
     */
    private static boolean enableSessionSaving = false;

    private MainWebviewActivity activity = null;
    private SharedPreferencesWrapper preferences = null;
    private Resources resources = null;

    /**
     * デフォルトコンストラクタです。
     *
     * @param activity    コンテキストとしてのアクティビティ
     * @param preferences プリファレンスマネージャ
     * @param resources   リソース情報
     */
    public DataManager(MainWebviewActivity activity, SharedPreferencesWrapper preferences, Resources resources) {
        this.activity = activity;
        this.preferences = preferences;
        this.resources = resources;
    }

    public void listenForEvents() {
        EventBus.getInstance().register(this);
    }

    public void ignoreEvents() {
        EventBus.getInstance().unregister(this);
    }

    /**
     * HTTP通信開始処理時に、<br>
     * その旨のメッセージを「LogCat」に出力します。
     *
     * @param event URLと通信開始オプションなどの情報群
     */
    @Subscribe
    public void onConnectionOpened(ConnectionEvents.Opened event) {
        UtilsLog.printdLog(TAG, String.format("通信開始 (url=%s)", event.url));
        // A VoiceStop is posted each time a connection opens, so voice playback stops whenever a
        // request starts.
        EventBus.getInstance().post(new SoundEvents.VoiceStop());
    }

    @Subscribe
    public void onSmartBeatSetting(SmartBeatSettingEvent event) {
        final int range = event.range;

        UtilsLog.printeLog("SmartBeat","range = " + range);

        String id = EncryptUtil.getInstance().getId();
        if (id == null) return;
        // Fewer than two characters leaves no suffix to parse, so nothing is logged.
        final int length = id.length();
        if (length < 2) return;
        int value;
        // The last two hex digits give 0..255 and % 100 maps that to 0..99; for example, an id
        // ending in "ff" gives 255 % 100 = 55. A non-hex suffix throws, and the method returns
        // without logging.
        try {
            // IDの末尾2桁(16進数)を0～99の値にする
            value = (Integer.parseInt(id.substring(length-2), 16) % 100);
        } catch (Exception e) {
            return;
        }
        // range works as a percentage threshold: with range 60, a value of 55 takes the enabled
        // branch. For hex suffixes, range 0 never enables and range 100 always does. Either branch
        // only writes a log line.
        if (value < range) {
            UtilsLog.printeLog("SmartBeat","SmartBeat有効");
        } else {
            UtilsLog.printeLog("SmartBeat","SmartBeat無効");
        }
    }

    @Subscribe
    public void onSendTutorialConversion(SendTutorialConversionEvent event) {
        // Only writes a log line; the event's fields are not read.
        UtilsLog.printeLog("fox","FOX!:tutoEnd");
    }

    @Subscribe
    public void restartApplicationAtUrl(RestartApplicationAtUrlEvent event) {
        String url = event.url;

        UtilsLog.printdLog(TAG, "Application restart triggered. Saving next url: " + url);
        // force is true, so the URL and session are stored even while enableSessionSaving is
        // false. The URL and session-id guards in saveSessionToPreferences still apply.
        saveSessionToPreferences(new SaveSessionToPrefsEvent(url, true));

        Context context = activity;
        Intent mStartActivity = new Intent(context, MainWebviewActivity.class);
        // Request code of the PendingIntent; with FLAG_CANCEL_CURRENT, a pending intent with the
        // same code is cancelled and replaced, so repeated restarts schedule only the latest one.
        int mPendingIntentId = 123987;
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mStartActivity.putExtra(resources.getString(R.string.latest_url), url);

        // The URL and session id also travel as intent extras, under the same resource keys used
        // for the preferences.
        mStartActivity.putExtra(resources.getString(R.string.saved_session), UInfoSingleton.getInstance().getSessionId());

        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is registered before the process is killed, so the system launches
        // MainWebviewActivity in a new process about 100 ms of wall-clock time later.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // 既存のActivity破棄
        activity.finish();

        /**
         *		プロセスを完全に終了する
         *		これでLauncherから見れば新規のプロセス
         */
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Subscribe
    public void onSaveSessionSetting(SaveSessionSettingEvent event) {
        // Changes apply to later saves only; a forced save ignores this flag.
        enableSessionSaving = event.enabled;
    }

    /**
     * セッション情報を「プリファレンス」に記録します。
     *
     * @param event {@link SaveSessionToPrefsEvent} The event to fire.
     */
    @Subscribe
    public void saveSessionToPreferences(SaveSessionToPrefsEvent event) {
        // url must be non-null, because startsWith is called on it.
        String url = event.url;
        boolean force = event.force;

        String sessionID = UInfoSingleton.getInstance().getSessionId();

        // Each rejected case writes "0" as the expiry, which is always in the past, so
        // readSessionFromPreferences treats any earlier saved session as gone.
        if (!url.startsWith("http")) {
            UtilsLog.printdLog(TAG, "Invalid url, skipping save");
            preferences.setString(resources.getString(R.string.session_expire_time), "0");
            return;
        }
        if ("".equals(sessionID)) {
            UtilsLog.printdLog(TAG, "No session ID. Skipping session save.");
            preferences.setString(resources.getString(R.string.session_expire_time), "0");
            return;
        }
        if (!enableSessionSaving && !force) {
            UtilsLog.printdLog(TAG, "Skipping session save due to setting.");
            preferences.setString(resources.getString(R.string.session_expire_time), "0");
            return;
        }
        UtilsLog.printdLog(TAG, "Saving session.");
        // The session id is read from the singleton again instead of reusing sessionID. The expiry
        // is written as a decimal string: a save at 1,000,000 ms stores "1060000".
        preferences.setString(resources.getString(R.string.latest_url), url);
        preferences.setString(resources.getString(R.string.saved_session), UInfoSingleton.getInstance().getSessionId());
        // 有効期限+60秒で保存し、次回起動時にidをセットする
        preferences.setString(resources.getString(R.string.session_expire_time), String.valueOf(System.currentTimeMillis() + savedSessionTTL));
    }

    /**
     * これまでに保存されたセッション情報を「プリファレンス」から読み出します。
     *
     * @return 読み出されたURLを表す文字列
     */
    public String readSessionFromPreferences() {
        String latestUrl = preferences.getString(resources.getString(R.string.latest_url), "");
        String savedSession = preferences.getString(resources.getString(R.string.saved_session), "");

        // "0" is the default when nothing was saved. A non-numeric stored value makes parseLong
        // throw, and it is not caught here.
        String savedSessionExpireTmp = preferences.getString(resources.getString(R.string.session_expire_time), "0");
        long expire = Long.parseLong(savedSessionExpireTmp, 10);

        // 初回起動とみなされるように制御するのは、一度呼び出された後にする
        preferences.setString(resources.getString(R.string.session_expire_time), "0");

        // Both strings must be non-empty and the current time must be before the expiry. With
        // expire 1,060,000, a read at 1,030,000 restores the session and a read at 1,070,000 does
        // not.
        if ("".equals(latestUrl) || "".equals(savedSession) || System.currentTimeMillis() >= expire) {
            UtilsLog.printdLog(TAG + "Initialize", "No session saved.");
            latestUrl = null;
        } else {
            UtilsLog.printdLog(TAG + "Initialize", "Session was saved at url: " + latestUrl);
            // Restoring hands the URL and session to RequestDispatcher, reloads the login id,
            // password and PId from their own preference keys, and marks login as not needed.
            RequestDispatcher.saveSession(latestUrl, savedSession);
            UInfoSingleton.getInstance().setUserid(preferences.getString(resources.getString(R.string.save_key_login_id), null));
            UInfoSingleton.getInstance().setUserpass(preferences.getString(resources.getString(R.string.save_key_password), null));
            UInfoSingleton.getInstance().setPId(preferences.getString(resources.getString(R.string.save_key_pid), null));
            UInfoSingleton.getInstance().setIsNeedLogin(false);
        }

        // null means no session was restored, so the caller should start fresh.
        return latestUrl;
    }

    /**
     * Copies the first entry of the bundled font archive into the app's files directory,
     * overwriting any earlier copy, then loads a Typeface from that file. Returns null if the
     * archive has no entries or an exception occurs before the output path is set.
     */
    public Typeface InitializeFont() {

        AssetManager assetManager = resources.getAssets();
        InputStream input = null;
        FileOutputStream output = null;
        ZipInputStream zipin = null;
        String fontpath = null;

        try {
            input = assetManager.open("font/udtypos510.zip", AssetManager.ACCESS_STREAMING);
            zipin = new ZipInputStream(input);
            ZipEntry entry = zipin.getNextEntry();

            if (entry != null) {
                String ent = entry.getName();
                fontpath = activity.getFilesDir().toString() + "/" + ent;

                output = new FileOutputStream(fontpath, false);
                int read;
                byte[] buff = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
                while ((read = zipin.read(buff, 0, buff.length)) > -1) {
                    output.write(buff, 0, read);
                }
                zipin.closeEntry();
            }

        } catch (Exception e) {
            e.printStackTrace();
            UtilsLog.printvLog(TAG, "Initialize Font error:" + e.getMessage());

        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
                if (zipin != null) zipin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Typeface myCustomFont = null;
        // fontpath is set only once an entry exists. If the copy failed partway, createFromFile
        // still runs on whatever was written.
        if (fontpath != null)
            myCustomFont = Typeface.createFromFile(fontpath);
        return myCustomFont;
    }
}
