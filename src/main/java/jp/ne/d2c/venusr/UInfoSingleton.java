/*
 * Holds the app's session, device and request state in static fields behind one eagerly created
 * instance, so every getter and setter reads or writes the same values whichever reference is
 * used. init puts most fields back to empty strings or their starting flags, but leaves
 * kitkatVersion, customCachePath, both background-download URL lists, bgDeleteList and
 * mongooseRange untouched. Once registerEventBus has run, each LoadFinishedEvent posted on the
 * EventBus reaches onLoadFinished, which clears the message and requesting flags.
 */
package jp.ne.d2c.venusr;

import android.util.Log;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.LoadFinishedEvent;

public class UInfoSingleton {

	/**
	 * Created during class initialization, so getInstance never returns null and needs no locking.
	 */
	private final static UInfoSingleton uInfoSingleton = new UInfoSingleton();

	private static String userid = "";
	private static String userpass = "";
	private static String useragent = "";
	private static String appVersion = "";
	private static int kitkatVersion = 0;
	private static String imei = "";
	private static String uiid = "", ugdi = "";
	private static String pid = "";
	private static String authenticationKey = "";
	private static String encryptId = "";
	private static String index = "";
	private static String uniqueEncryptId = "";
	private static String uniqueIndex = "";
	private static String gcmId = "";
	private static String fcmToken = "";
	/**
	 * Both the login and message flags start true, and init sets them back to true.
	 */
	private static boolean isNeedLogin = true;
	private static boolean isNeedMsg = true;
	private static String nextUrl = "";
	private static boolean isRequesting = false;
	private static String devicePixelRatio = "";
	private static boolean isAutoLogin = false;
	private static boolean onHardwareAcceleration = false;
	private static String sessionid="";

	// キャッシュファイル保存場所
	private static String customCachePath = "";

	/**
	 * The setters below replace these lists with copies of the caller's list rather than changing
	 * them in place.
	 */
	private static List<String> bgDlImgUrlList = new ArrayList<String>();
	private static List<String> bgDlCssUrlList = new ArrayList<String>();

	// ドメイン保持
	private static String serverDomain = "";

	// Mongoose対応
	private static boolean mongooseEnable = false;

	/**
	 * Unlike the URL lists, this map is stored and returned by reference, so changes a caller
	 * makes through getBgDeleteList are seen by every later reader.
	 */
	private static TreeMap<String, String> bgDeleteList = new TreeMap<String, String>();

	/**
	 * Starts as null rather than an empty string and init does not reset it, so readers must
	 * handle null.
	 */
	private static String mongooseRange = null;

	private static boolean isCrosswalk = false;

	// インスタンス化の抑制
	private UInfoSingleton() {
	}

	/**
	 * インスタンスの取得
	 *
	 * @return インスタンス
	 */
	public static UInfoSingleton getInstance() {
		return uInfoSingleton;
	}

	/**
	 * Resets values through the setters; fields not listed here keep what was set before, so a
	 * kitkatVersion set at startup still satisfies getKitkatVersion after a later init.
	 */
	public void init() {
		setUserid("");
		setUserpass("");
		setUseragent("");
		setAppVersion("");
		setImei("");
		setUiid("");
		setUgdi("");
		setPId("");
		setSessionId("");
		setAuthenticationKey("");
		setEncryptId("");
		setIndex("");
		setUniqueEncryptId("");
		setUniqueIndex("");
		setGcmId("");
		setIsNeedLogin(true);
		setIsNeedMsg(true);
		setNextUrl("");
		setIsRequesting(false);
		setDevicePixelRatio("");
		setIsAutoLogin(false);
		setOnHardwareAcceleration(false);
		setServerDomain("");
		setMongooseEnable(false);
		setCrosswalk(false);
		setFcmToken("");
	}

	/**
	 * Must run before onLoadFinished can receive events; any exception from register is logged
	 * with Log.e and swallowed, so after a failed registration load events leave the flags as they
	 * are.
	 */
	public void registerEventBus() {
		try {
			EventBus.getInstance().register(this);
			UtilsLog.printeLog("EventBus UInfo register", "this = " + this);
		} catch (Exception e) {
			Log.e("UInfo", "e = " + e);
		}
	}

	/**
	 * After this, load events no longer clear the flags; errors are logged and ignored as in
	 * registration.
	 */
	public void unregisterEventBus() {
		try {
			EventBus.getInstance().unregister(this);
			UtilsLog.printeLog("EventBus UInfo unregister", "this = " + this);
		} catch (Exception e) {
			Log.e("UInfo", "e = " + e);
		}
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String Userid) {
		userid = Userid;
	}

	public String getUserpass() {
		return userpass;
	}

	public void setUserpass(String password) {
		userpass = password;
	}

	public String getUseragent() {
		return useragent;
	}

	public void setUseragent(String userAgent) {
		useragent = userAgent;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String AppVersion) {
		appVersion = AppVersion;
	}

	/**
	 * OSのバージョン。設定前に呼び出すと例外となる
	 */
	public int getKitkatVersion() {
		// Zero marks the value as unset, so a call before setKitkatVersion, or after
		// setKitkatVersion(0), throws a RuntimeException instead of returning.
		if (kitkatVersion == 0) {
			throw new RuntimeException("Calling getKitkatVersion too early");
		}
		return kitkatVersion;
	}

	public void setKitkatVersion(int KitkatVersion) {
		// Passing 0 puts the value back to unset, after which getKitkatVersion throws.
		kitkatVersion = KitkatVersion;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String strImei) {
		imei = strImei;
	}

	public String getUiid() {
		return uiid;
	}

	public void setUiid(String uniqueId) {
		uiid = uniqueId;
	}

	public String getUgdi() {
		return ugdi;
	}

	public void setUgdi(String uniqueId) {
		ugdi = uniqueId;
	}

	public String getPId() {
		return pid;
	}

	public void setPId(String pId) {
		pid = pId;
	}

	public String getSessionId() {
		return sessionid;
	}

	public void setSessionId(String SessionId) {
		sessionid = SessionId;
	}

	public String getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(String AuthenticationKey) {
		authenticationKey = AuthenticationKey;
	}

	public String getEncryptId() {
		return encryptId;
	}

	public void setEncryptId(String EncryptId) {
		encryptId = EncryptId;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String Index) {
		index = Index;
	}

	public String getUniqueEncryptId() {
		return uniqueEncryptId;
	}

	public void setUniqueEncryptId(String UniqueEncryptId) {
		uniqueEncryptId = UniqueEncryptId;
	}

	public String getUniqueIndex() {
		return uniqueIndex;
	}

	public void setUniqueIndex(String UniqueIndex) {
		uniqueIndex = UniqueIndex;
	}

	public String getGcmId() {
		return gcmId;
	}

	public void setGcmId(String gcmid) {
		gcmId = gcmid;
	}

	public boolean getIsNeedLogin() {
		return isNeedLogin;
	}

	public void setIsNeedLogin(boolean _isNeedLogin) {
		isNeedLogin = _isNeedLogin;
	}

	public boolean getIsNeedMsg() {
		return isNeedMsg;
	}

	public void setIsNeedMsg(boolean _isNeedMsg) {
		isNeedMsg = _isNeedMsg;
	}

	public String getNextUrl() {
		return nextUrl;
	}

	public void setNextUrl(String url) {
		nextUrl = url;
	}

	public boolean getIsRequesting() {
		return isRequesting;
	}

	public void setIsRequesting(boolean _isRequesting) {
		isRequesting = _isRequesting;
	}

	public String getDevicePixelRatio() {
		return devicePixelRatio;
	}

	public void setDevicePixelRatio(String _devicePixelRatio) {
		devicePixelRatio = _devicePixelRatio;
	}

	public boolean getIsAutoLogin() {
		return isAutoLogin;
	}

	public void setIsAutoLogin(boolean _isAutoLogin) {
		isAutoLogin = _isAutoLogin;
	}

	public boolean getOnHardwareAcceleration() {
		return onHardwareAcceleration;
	}

	public void setOnHardwareAcceleration(boolean _onHardwareAcceleration) {
		onHardwareAcceleration = _onHardwareAcceleration;
	}

	/**
	 * Venusの読み込みが完了した時のイベント
	 */
	@Subscribe
	public void onLoadFinished(LoadFinishedEvent event) {
		// Leaves both flags false whatever they were before; isNeedMsg stays false until init or
		// setIsNeedMsg(true) restores it.
		if (isNeedMsg)
			isNeedMsg = false;
		isRequesting = false;
	}

	// キャッシュファイルのパスを保存
	public String getCustomCachePath() {
		return customCachePath;
	}

	public void setCustomCachePath(String _customCachePath) {
		customCachePath = _customCachePath;
	}

	public String[] getBgDlImgUrlList() {
		// Returns a fresh array sized to the list, so callers cannot change the stored list; an
		// empty list gives an empty array.
		return bgDlImgUrlList.toArray(new String[bgDlImgUrlList.size()]);
	}

	public void setBgDlImgUrlList(List<String> list) {
		// Copies the given list, so later edits by the caller have no effect here; a null list
		// makes the ArrayList copy constructor throw.
		bgDlImgUrlList = new ArrayList<String>(list);
	}

	public String[] getBgDlCssUrlList() {
		return bgDlCssUrlList.toArray(new String[bgDlCssUrlList.size()]);
	}

	public void setBgDlCssUrlList(List<String> list) {
		bgDlCssUrlList = new ArrayList<String>(list);
	}

	/**
	 * ドメイン保持
	 */
	public String getServerDomain() {
		return serverDomain;
	}

	public void setServerDomain(String _serverDomain) {
		serverDomain = _serverDomain;
	}

	/**
	 * Mongoose対応
	 */
	public boolean getMongooseEnable() {

		return mongooseEnable;
	}

	public void setMongooseEnable(boolean _mongooseEnable) {
		mongooseEnable = _mongooseEnable;
	}

	/**
	 * @return bgDeleteList
	 */
	public TreeMap<String, String> getBgDeleteList() {
		return bgDeleteList;
	}

	/**
	 * @param bgDeleteList
	 *            セットする bgDeleteList
	 */
	public void setBgDeleteList(TreeMap<String, String> bgDeleteList) {
		// Keeps the caller's map itself rather than a copy.
		UInfoSingleton.bgDeleteList = bgDeleteList;
	}

	public String getMongooseRange() {
		return mongooseRange;
	}

	public void setMongooseRange(String mongooseRange) {
		UInfoSingleton.mongooseRange = mongooseRange;
	}

	public boolean isCrosswalk() {
		return isCrosswalk;
	}

	public void setCrosswalk(boolean isCrosswalk) {
		UInfoSingleton.isCrosswalk = isCrosswalk;
	}

	public String getFcmToken() {
		return fcmToken;
	}

	public void setFcmToken(String fcmToken) {
		UInfoSingleton.fcmToken = fcmToken;
	}
}
