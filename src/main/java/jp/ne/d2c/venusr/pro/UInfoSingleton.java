/*
 * Holds session-wide user, device and request state in static fields, reached through one eagerly
 * created instance that getInstance returns. Other code writes values through the setters.
 * Util.getHeader, for example, later turns the user agent, version, identifiers, pixel ratio and
 * session id into request headers. init resets most fields to empty strings or default flags and
 * then registers the instance on the event bus, so onLoadFinished can only be delivered after init
 * has run. Every field is static, so any handle reaches the same state, and nothing here
 * synchronizes access across threads.
 */
package jp.ne.d2c.venusr.pro;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.LoadFinishedEvent;

public class UInfoSingleton {
	/**
	 * Created when the class is first loaded, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final UInfoSingleton uInfoSingleton= new UInfoSingleton();
	
	private static String userid = "";				//ユーザーID
	private static String userpass = "";			//ユーザーパス
	private static String useragent = "";			//ユーザーエージェント
	private static String appVersion = "";			//APPバージョン
	/**
	 * Zero means "not yet set": getKitkatVersion throws while it is 0, and init does not reset it.
	 */
	private static int kitkatVersion = 0;			//KitKatバージョン(初期値0)
	private static String imei = "";				//IMEI
	private static String uiid = "";				//UUID(プレインストールの場合は値が入る)
	private static String ugdi = "";				//プレインストールしたゲームのID
	private static String pid = "";					//プロダクトID
	private static String sessionid = "";			//セッションID
	private static String authenticationKey = "";	//認証キー(VenusR)
	private static String encryptId = "" ;		//暗号化ID(VenusR)
	private static String index = "" ;			//インデックス(VenusR)
	private static String uniqueEncryptId = "" ;	//暗号化ID(VenusR)
	private static String uniqueIndex = "" ;		//インデックス(VenusR)
	private static String gcmId = "" ;		//GCM ID
	private static boolean isNeedLogin = true ;		//ログインの必要性(True:ログイン・False:未ログイン)
	private static boolean isNeedMsg = true ;			//Msgの必要性(True:未対応・False:対応済み)
	private static String nextUrl = "";
	/**
	 * Cleared to false by onLoadFinished and by init; nothing in this class sets it to true.
	 */
	private static boolean isRequesting = false;	//リクエスト中(非同期リクエスト用の制御フラグ true:リクエスト中 false:リクエストなし)
	private static String devicePixelRatio = "";
	private static boolean isAutoLogin = false;     //ノワールオートログイン判定（TRUE:実行中 FALSE:非実行中)
	private static boolean onHardwareAcceleration = false; //ハードウェアアクセラレーションを使うかどうか
	private static String customCachePath = "";     //カスタムキャッシュディレクトリ
	/**
	 * Kept as private copies: the setters copy the given list and the getters return a new array,
	 * so callers cannot change the stored lists from either side.
	 */
	private static List<String> bgDlImgUrlList = new ArrayList<String>();
	private static List<String> bgDlCssUrlList = new ArrayList<String>();
	private static String serverDomain = "";
	private static boolean mongooseEnable = false;		//モンセラ検証中か否か
	/**
	 * Unlike the URL lists, this map is stored and returned as the same object, so a caller that
	 * edits the map from getBgDeleteList changes the shared state directly.
	 */
	private static TreeMap<String, String> bgDeleteList = new TreeMap<String, String>();
	/**
	 * Starts as null rather than an empty string, and init does not reset it, so readers must
	 * handle null.
	 */
	private static String mongooseRange = null;
	
	
	private UInfoSingleton(){}
	
	public static UInfoSingleton getInstance(){
        return uInfoSingleton;
	}
	
	/**
	 * Resets come first, then event bus registration. kitkatVersion, customCachePath, the two URL
	 * lists, bgDeleteList and mongooseRange keep whatever values they already had.
	 */
	public void init(){
		setUserid("");				//ユーザーID
		setUserpass("");			//ユーザーパス
		setUseragent("");			//ユーザーエージェント
		setAppVersion("");			//APPバージョン
		setImei("");				//IMEI
		setUiid("");				//UUID(プレインストールの場合は値が入る)
		setUgdi("");				//プレインストールしたゲームのID
		setPId("");					//プロダクトID
		setSessionId("");			//セッションID
		setAuthenticationKey("");	//認証キー(VenusR)
		setEncryptId("");			//暗号化ID(VenusR)
		setIndex("");				//インデックス(VenusR)
		setUniqueEncryptId("");		//暗号化ID(VenusR)
		setUniqueIndex("");			//インデックス(VenusR)
		setGcmId("");				//GCM ID
		setIsNeedLogin(true);		//ログインの必要性(True:ログイン・False:未ログイン)
		setIsNeedMsg(true);			//Msgの必要性(True:未対応・False:対応済み)
		setNextUrl("");			//次のURL
		setIsRequesting(false);		//リクエスト中(非同期リクエスト用の制御フラグ true:リクエスト中 false:リクエストなし)
		setDevicePixelRatio("");
		setIsAutoLogin(false);
		setOnHardwareAcceleration(false);
		setServerDomain("");
		setMongooseEnable(false);
		
		// Registration is what lets the bus deliver LoadFinishedEvent to onLoadFinished on this
		// instance.
		EventBus.getInstance().register(this);
	}
	
////////////////////////////////////////////////////////////////////////////////
// ゲッター・セッター
////////////////////////////////////////////////////////////////////////////////
	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		UInfoSingleton.userid = userid;
	}

	public String getUserpass() {
		return userpass;
	}

	public void setUserpass(String userpass) {
		UInfoSingleton.userpass = userpass;
	}

	public String getUseragent() {
		return useragent;
	}

	public void setUseragent(String useragent) {
		UInfoSingleton.useragent = useragent;
	}
	
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		UInfoSingleton.appVersion = appVersion;
	}
	
	/**
	 * Throws instead of returning 0, so a caller that asks before setKitkatVersion has stored a
	 * nonzero value fails at once. Storing 0 through the setter returns to that state.
	 */
	public int getKitkatVersion() {
		if (kitkatVersion == 0) {
			throw new RuntimeException("Calling getKitkatVersion too early");
		}
		return kitkatVersion;
	}

	public void setKitkatVersion(int kitkatVersion) {
		UInfoSingleton.kitkatVersion = kitkatVersion;
	}
	
	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		UInfoSingleton.imei = imei;
	}

	public String getUiid() {
		return uiid;
	}
	
	public void setUiid(String uniqueId) {
		UInfoSingleton.uiid = uniqueId;
	}
	
	public String getUgdi() {
		return ugdi;
	}
	
	public void setUgdi(String uniqueId) {
		UInfoSingleton.ugdi = uniqueId;
	}

	public String getPId() {
		return pid;
	}

	public void setPId(String pId) {
		UInfoSingleton.pid = pId;
	}

	public String getSessionId() {
		return sessionid;
	}

	public void setSessionId(String sessionid) {
		UInfoSingleton.sessionid = sessionid;
	}
	
	public String getAuthenticationKey() {
		return authenticationKey;
	}

	public void setAuthenticationKey(String authenticationKey) {
		UInfoSingleton.authenticationKey = authenticationKey;
	}
	
	public String getEncryptId() {
		return encryptId;
	}

	public void setEncryptId(String encryptId) {
		UInfoSingleton.encryptId  = encryptId;
	}
	
	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		UInfoSingleton.index  = index;
	}
	
	public String getUniqueEncryptId() {
		return uniqueEncryptId;
	}

	public void setUniqueEncryptId(String uniqueEncryptId) {
		UInfoSingleton.uniqueEncryptId  = uniqueEncryptId;
	}
	
	public String getUniqueIndex() {
		return uniqueIndex;
	}

	public void setUniqueIndex(String uniqueIndex) {
		UInfoSingleton.uniqueIndex  = uniqueIndex;
	}
	
	public String getGcmId() {
		return gcmId;
	}

	public void setGcmId(String gcmId) {
		UInfoSingleton.gcmId  = gcmId;
	}
	
	public boolean getIsNeedLogin() {
		return isNeedLogin;
	}

	public void setIsNeedLogin(boolean _isNeedLogin) {
		isNeedLogin  = _isNeedLogin;
	}
	
	public boolean getIsNeedMsg() {
		return isNeedMsg;
	}

	public void setIsNeedMsg(boolean _isNeedMsg) {
		isNeedMsg  = _isNeedMsg;
	}
	
	public String getNextUrl() {
		return nextUrl;
	}
	
	public void setNextUrl(String url) {
		nextUrl = url;
	}
	
	public boolean getIsRequesting(){
		return isRequesting;
	}
	public void setIsRequesting(boolean _isRequesting){
		isRequesting = _isRequesting;
	}
	
	public String getDevicePixelRatio(){
		return devicePixelRatio;
	}
	public void setDevicePixelRatio(String _devicePixelRatio){
		devicePixelRatio = _devicePixelRatio;
	}
	
	public boolean getIsAutoLogin() {
		return isAutoLogin;
	}
	public void setIsAutoLogin(boolean _isAutoLogin){
		isAutoLogin = _isAutoLogin;
	}
	
	public boolean getOnHardwareAcceleration(){
		return onHardwareAcceleration;
	}
	public void setOnHardwareAcceleration(boolean _onHardwareAcceleration){
		onHardwareAcceleration = _onHardwareAcceleration;
	}
	
	
	//読み込み完了後に実行中フラグをFalseにする
	@Subscribe
	public void onLoadFinished(LoadFinishedEvent event){
		// The check only skips a redundant write. After any finished load, both isNeedMsg and
		// isRequesting read false until a setter changes them.
		if(isNeedMsg){
			isNeedMsg = false;
		}
		isRequesting = false;
	}
	
	
	public String getCustomCachePath() {
		return customCachePath;
	}
	
	public void setCustomCachePath(String _customCachePath) {
		customCachePath = _customCachePath;
	}
	
	/**
	 * Returns a fresh array on each call; an empty list gives a zero-length array, not null.
	 */
	public String[] getBgDlImgUrlList() {
		return bgDlImgUrlList.toArray(new String[bgDlImgUrlList.size()]);
	}
	
	/**
	 * Copies the given list, so later changes to the caller's list do not show up here; a null
	 * list throws from the ArrayList constructor.
	 */
	public void setBgDlImgUrlList(List<String> list) {
		bgDlImgUrlList = new ArrayList<String>(list);
	}
	
	public String[] getBgDlCssUrlList() {
		return bgDlCssUrlList.toArray(new String[bgDlCssUrlList.size()]);
	}
	
	public void setBgDlCssUrlList(List<String> list) {
		bgDlCssUrlList = new ArrayList<String>(list);
	}
	
	public String getServerDomain() {
		return serverDomain;
	}
	
	public void setServerDomain(String _serverDomain) {
		serverDomain = _serverDomain;
	}
	
	public boolean getMongooseEnable() {
		return mongooseEnable;
	}
	
	public void setMongooseEnable(boolean _mongooseEnable) {
		mongooseEnable = _mongooseEnable;
	}
	
	public TreeMap<String, String> getBgDeleteList() {
		return bgDeleteList;
	}
	
	/**
	 * Stores the given map itself, not a copy, and accepts null, in which case getBgDeleteList
	 * returns null.
	 */
	public void setBgDeleteList(TreeMap<String, String> bgDeleteList) {
		UInfoSingleton.bgDeleteList = bgDeleteList;
	}
	
	public String getMongooseRange() {
		return mongooseRange;
	}
	
	public void setMongooseRange(String mongooseRange) {
		UInfoSingleton.mongooseRange = mongooseRange;
	}
}
