/*
 * Drives device identification, user-agent capture, FCM token checks and the account requests
 * (create, login, password change, update) for the main web view, talking to the rest of the app
 * through the event bus. Startup runs setAuthenticationKey, then a null message to uaHandler,
 * which polls the page for its user agent and then fetches the FCM token. A token that differs
 * from the stored one leads to an account update first. A matching token leads straight to the
 * default page, a saved URL or an automatic login. Request handlers keep the submitted id and
 * password in lastUserID/lastUserPASS; the matching success event persists them to UInfoSingleton
 * and preferences.
 */
package jp.ne.d2c.venusr.activity;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.brisarex.android.libs.StringUtils;
import jp.co.brisarex.android.libs.SystemUtils;
import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.Util;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.AccountEvents;
import jp.ne.d2c.venusr.event.DialogEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.GooglePushUnregisterEvent;
import jp.ne.d2c.venusr.event.LinkEvents;
import jp.ne.d2c.venusr.event.MongooseSettingEvent;
import jp.ne.d2c.venusr.event.UserAgentUpdatedEvent;
import jp.ne.d2c.venusr.http.ApiConnection;
import jp.ne.d2c.venusr.http.RequestDispatcher;
import jp.ne.d2c.venusr.libs.CommonDefine;
import jp.ne.d2c.venusr.libs.CommonUtil;
import jp.ne.d2c.venusr.libs.EncryptUtil;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;

/**
 * アプリ登録・認証・UAの取得を管理する。
 */
public class AccountManager {

	/**
	 * Log tag prefix; several calls append the method name to it.
	 */
	private static String TAG = "AccountManager.";
	private MainWebviewActivity activity = null;
	private SharedPreferencesWrapper preferences = null;
	private Resources resources = null;
	/**
	 * Credentials from the latest create, login or password-change request, kept until the
	 * matching success event copies them into UInfoSingleton and preferences.
	 */
	private String lastUserID = null;
	private String lastUserPASS = null;
	/**
	 * Static, so it is shared by every instance and readable from the static uaHandler; it is used
	 * once after a successful token check and then cleared.
	 */
	private static String overrideStartingUrl;

    /**
     * Sets an override URL so we can skip login.
     *
     * @param url the first URL we are supposed to load
     */
    public void setStartingUrl(String url) {
	    overrideStartingUrl = url;
    }

	/**
	 * コンストラクタ
	 * @param activity メインアクティビティ
	 */
	public AccountManager(MainWebviewActivity activity, SharedPreferencesWrapper preferences, Resources resources) {
		this.activity = activity;
		this.preferences = preferences;
		this.resources = resources;
	}

	// UAの取得と、その後のトークン確認・自動ログインを制御するハンドラ
	private static Handler uaHandler = new Handler() {
		EventBus bus = EventBus.getInstance();
		public void handleMessage(final Message msg) {
			String callCode = (String) msg.obj;
			UtilsLog.printdLog(TAG+"uaHandler", "handleMessage " + callCode);
			if (callCode == null) {
				new GetUATask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (callCode.equals("callUserAgent")) {
				// A javascript: URL loaded into the web view runs in the page and passes
				// navigator.userAgent and devicePixelRatio to android.setUserAgent; GetUATask
				// keeps resending this until the stored user agent is non-empty.
				String javascriptCommand =
						"javascript:"
					+	"var ua = navigator.userAgent; "
					+	"var dpr = window.devicePixelRatio; "
					+	"android.setUserAgent(ua, dpr);";
				bus.post(new LinkEvents.ForceLoadURL(javascriptCommand));
			} else if (callCode.equals("endUserAgent")) {
				// Runs after GetUATask finishes, so the user agent is already set when it is
				// broadcast.
				bus.post(new UserAgentUpdatedEvent(UInfoSingleton.getInstance().getUseragent()));

				Task<InstanceIdResult> instanceId = FirebaseInstanceId.getInstance().getInstanceId();

				instanceId.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(final InstanceIdResult instanceIdResult) {
						String token = instanceIdResult.getToken();
						Log.d(TAG, String.format("Successful acquisition of token (token = %s).", token));

						UInfoSingleton.getInstance().setFcmToken(token);

						// The token saved by the last finished update (see finishUpdate). On a
						// first launch or after a token rotation it differs, and the account
						// update is requested instead of logging in; that update's finishUpdate
						// handler then performs the login itself.
						String currentToken = EncryptUtil.getInstance().getFcmToken();
						if (!token.equals(currentToken)) {
							bus.post(new AccountEvents.RequestUpdate());
							return;
						}

						// The token is equal here, so this save leaves the stored value as it was.
						EncryptUtil.getInstance().setFcmToken(token);

						String id = UInfoSingleton.getInstance().getUserid();
						String pass = UInfoSingleton.getInstance().getUserpass();
						Log.i("Account", String.format("id = %s, pass = ***", id));

						// With no saved credentials the app just loads its default page; nothing
						// is sent to the server.
						if (StringUtils.isEmpty(id) || StringUtils.isEmpty(pass)) {
							// アカウントが作成されていないため、通常の起動処理を実行する
                            bus.post(new LinkEvents.LoadDefaultURL());
                        } else {
                            // A pending starting URL takes priority over automatic login and is
                            // cleared after one use, so later runs of this path log in normally.
                            if (overrideStartingUrl != null) {
	                            UtilsLog.printdLog(TAG, "Skipping login and moving to saved URL: " + overrideStartingUrl);
	                            bus.post(new LinkEvents.Click(overrideStartingUrl, "GET", null));
	                            overrideStartingUrl = null;
                            } else {
	                            // Marks the login as automatic so onLoginSuccess picks the
	                            // auto-login landing URL when no next URL is set.
	                            UInfoSingleton.getInstance().setIsAutoLogin(true);
	                            // 前回の起動の時にログインが成功していれば、そのアカウントを用いて自動的にログインを試みる
	                            bus.postOnMainThread(new AccountEvents.RequestLogin(id, pass));
	                        }
                        }
                    }
                });


				instanceId.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e(TAG, String.format("Failed to acquire the token."), e);
						// Without a token the app still opens, but without automatic login or an
						// account update.
						bus.post(new LinkEvents.LoadDefaultURL());
					}
				});

			} else if (callCode.equals("errorRegist")) {
				bus.postOnMainThread(new DialogEvents.RegistrationError());
			}
		}
	};

	/**
	 * Callers start the startup sequence by sending a message with a null obj to this handler.
	 */
	public Handler getUAHandler() {
		return uaHandler;
	}

	/**
	 * URL-encodes one form value as UTF-8; null becomes the text "null", for example "a b&c"
	 * becomes "a+b%26c". The catch returns the raw value and cannot trigger in practice because
	 * UTF-8 is always supported.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * Background poller: posts "callUserAgent" to the handler once per second until UInfoSingleton
	 * holds a non-empty user agent, then posts "endUserAgent" from onPostExecute on the UI thread.
	 * The body runs at least once even if a user agent is already stored.
	 */
	public static class GetUATask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			do {
				Message msg = Message.obtain();
				msg.obj = "callUserAgent";
				uaHandler.sendMessage(msg);
				try {
					// Gives the page a second to answer before checking again; an interrupt only
					// logs and the loop continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while(UInfoSingleton.getInstance().getUseragent().equals(""));

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			Message msg = Message.obtain();
			msg.obj = "endUserAgent";
			uaHandler.sendMessage(msg);
		}
	}

	/**
	 * proc://googlepushunreg: 登録した FCM トークンをサーバーから外す
	 */
	@Subscribe
	public void onGooglePushUnregister(GooglePushUnregisterEvent event) {
		// Sends the token currently held in UInfoSingleton, not the one saved by EncryptUtil.
		new GooglePushUnregisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, UInfoSingleton.getInstance().getFcmToken());
	}

	/**
	 * Sends the unregister call synchronously on a pool thread and only logs the response body; an
	 * IOException is printed and otherwise ignored.
	 */
	public static class GooglePushUnregisterTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... regId) {
			try {
				Log.v(TAG, "result :" + ApiConnection.getServices().googlePushUnregister(regId[0]).execute().body());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public void listenForEvents() {
		EventBus.getInstance().register(this);
	}

	public void ignoreEvents() {
		EventBus.getInstance().unregister(this);
	}

	/**
	 * Follows makeAccount: event.userId is the server-side id saved as the pid, while the login id
	 * and password come from lastUserID/lastUserPASS kept when the request was sent.
	 */
	@Subscribe
	public void onAccountCreated(AccountEvents.Created event) {
		// 属性保存
		UInfoSingleton.getInstance().setIsRequesting(false);
		UInfoSingleton.getInstance().setPId(event.userId);
		preferences.setString(resources.getString(R.string.save_key_pid), event.userId);
		UInfoSingleton.getInstance().setIsNeedLogin(false);
		// Persisting the credentials here is what lets the next launch log in automatically
		// through uaHandler.
		UInfoSingleton.getInstance().setUserid(lastUserID);
		UInfoSingleton.getInstance().setUserpass(lastUserPASS);
		preferences.setString(resources.getString(R.string.save_key_login_id), lastUserID);
		preferences.setString(resources.getString(R.string.save_key_password), lastUserPASS);
		// アカウント作成完了画面へ遷移
		EventBus.getInstance().post(new LinkEvents.Click(Util.getUrl(resources, R.string.url_create_account_end),
                "GET", null));
	}

	/**
	 * Saves the credentials from the last login request and the returned pid, applies any pending
	 * mongoose range, then opens the next URL. With no next URL it picks the auto-login or
	 * login-end page from the auto-login flag, then clears the flag.
	 */
	@Subscribe
	public void onLoginSuccess(AccountEvents.LoginSuccess event) {
		Log.i(TAG, String.format("onLoginSuccess(userId: %s)", event.userId));

		UInfoSingleton.getInstance().setIsRequesting(false);
		UInfoSingleton.getInstance().setUserid(lastUserID);
		UInfoSingleton.getInstance().setUserpass(lastUserPASS);
		preferences.setString(resources.getString(R.string.save_key_login_id), lastUserID);
		preferences.setString(resources.getString(R.string.save_key_password), lastUserPASS);
		String fcmToken = UInfoSingleton.getInstance().getFcmToken();
		Log.d(TAG, String.format("Register the user id and token in Repro (user id: %s, token: %s).", event.userId, fcmToken));
		UInfoSingleton.getInstance().setPId(event.userId);
		preferences.setString(resources.getString(R.string.save_key_pid), event.userId);
        if (UInfoSingleton.getInstance().getMongooseRange() != null) {
            // The stored range is a string; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            Integer mongooseRange = Integer.valueOf(UInfoSingleton.getInstance().getMongooseRange());
            EventBus.getInstance().post(new MongooseSettingEvent(mongooseRange));
        }
		UInfoSingleton.getInstance().setIsNeedLogin(false);

		String url = UInfoSingleton.getInstance().getNextUrl();
        if(StringUtils.isEmpty(url)) {

            if(UInfoSingleton.getInstance().getIsAutoLogin()) {
                url = Util.getUrl(resources, R.string.url_auto_login);
            } else {
                url = Util.getUrl(resources, R.string.url_login_end);
            }

            // The flag is cleared only when it chose the landing page; with an explicit next URL
            // it stays as it was.
            UInfoSingleton.getInstance().setIsAutoLogin(false);
        }

		EventBus.getInstance().post(new LinkEvents.Click(url, "GET", null));
	}

	/**
	 * Only the password changes here; the new value comes from lastUserPASS, set in
	 * onChangePassword.
	 */
	@Subscribe
	public void onPasswordChanged(AccountEvents.PasswordChanged event) {
		// 属性保存
		UInfoSingleton.getInstance().setIsRequesting(false);
		UInfoSingleton.getInstance().setUserpass(lastUserPASS);
		preferences.setString(resources.getString(R.string.save_key_password), lastUserPASS);
		// パスワード変更完了画面へ遷移
		EventBus.getInstance().post(new LinkEvents.Click(Util.getUrl(resources, R.string.url_change_password_finish),
                "GET", null));
	}

	/**
	 * Completes the account update: saving the current FCM token to EncryptUtil makes the next
	 * launch's token check match, so the update is not repeated. Then it logs in with the saved
	 * credentials, or opens the boot page when there are none.
	 */
	@Subscribe
	public void finishUpdate(AccountEvents.Updated event) {
		Log.d(TAG, "finishUpdate");

		UInfoSingleton.getInstance().setIsRequesting(false);
		String fcmToken = UInfoSingleton.getInstance().getFcmToken();
		EncryptUtil.getInstance().setFcmToken(fcmToken);
		Log.i(TAG, String.format("Saved the FCM token (%s).", fcmToken));
		EncryptUtil.getInstance().setUpdate();
		// 自動ログイン
		String id = UInfoSingleton.getInstance().getUserid();
		String pass = UInfoSingleton.getInstance().getUserpass();
		if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(pass)) {
			UInfoSingleton.getInstance().setIsAutoLogin(true);
			// Calls login directly rather than posting RequestLogin, so isRequesting is only reset
			// by the assignment above.
			login(id, pass);
		} else {
			EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(resources, R.string.url_boot),
                    "GET", null));
		}
	}

	/**
	 * 認証に必要なキーをセットする
	 * 認証に必要なキーを共通クラスにセットする。
	 * アプリ登録・アカウント認証時に利用する。
	 * ・ＵＩＩＤ
	 * ・ＵＧＤＩ
	 * ・暗号ＩＤ
	 * ・インデックス
	 * ・ログインＩＤ
	 * ・ログインパスワード
	 */
	public void setAuthenticationKey(MainWebviewActivity act) {
		// Must run before makeAccount, login or onUpdateAccount, because those read the ids,
		// indexes and credentials placed in UInfoSingleton here. Each identifier is generated only
		// when its preference is empty and is saved right away, so it stays the same across
		// launches.
		UtilsLog.printdLog(TAG+"setAuthenticationKey", "start");

		// アプリのversion情報を保持
		UInfoSingleton.getInstance().setAppVersion(
                SystemUtils.getMyVer(act));

		//API version情報を保持
		UInfoSingleton.getInstance().setKitkatVersion(resources.getInteger(R.integer.apilevel_kitkat));

		// 永続化ＩＤ
		String uiid = preferences
				.getString("uiid", "");
		// ＵＧＤＩ
		String ugdi = preferences
				.getString("ugdi", "");
		// 暗号化ＩＤ
		String encryptId = preferences.getString(
                "encryptId", "");
		// 暗号化ＩＤの文字列
		String index = preferences.getString(
                "index", "");
		// 暗号化ＩＤ
		String uniqueEncryptId = preferences.getString(
                "uniqueEncryptId", "");
		// 暗号化ＩＤの文字列
		String uniqueEncryptIdIndex = preferences.getString(
                "uniqueEncryptIdIndex", "");

		// Only the uiid and ugdi generation is guarded: if it throws, the value stays empty and
		// unsaved, so it is tried again on the next call. The generators below are outside the
		// try, so their exceptions reach the caller.
		try {
			// 永続化ＩＤを生成する（初回のアクセス時）
			if ("".equals(uiid)) {
				uiid = CommonUtil.makeUuid(act);
				preferences.setString("uiid",
                        uiid);
			}
			// ＵＧＤＩを生成する（初回のアクセス時）
			if ("".equals(ugdi)) {
				ugdi = CommonUtil.makeUgdi(act);
				preferences.setString("ugdi",
                        ugdi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 暗号化ＩＤを生成する（初回のアクセス時）
		if ("".equals(encryptId)) {
			encryptId = CommonUtil.makeEncryptId(act);
			preferences.setString("encryptId",
                    encryptId);
		}
		// 暗号化ＩＤの文字列を生成する（初回のアクセス時）
		if ("".equals(index)) {
			index = CommonUtil.makeEncryptIndex(act);
			preferences.setString(
                    "index", index);
		}

		// 暗号化ＩＤを生成する（初回のアクセス時）
		if ("".equals(uniqueEncryptId)) {
			uniqueEncryptId = CommonUtil.makeUniqueId(act);
			preferences.setString("uniqueEncryptId",
                    uniqueEncryptId);
		}
		// 暗号化ＩＤの文字列を生成する（初回のアクセス時）
		if ("".equals(uniqueEncryptIdIndex)) {
			uniqueEncryptIdIndex = CommonUtil
					.makeEncryptUniqueIdIndex(act);
			preferences.setString("uniqueEncryptIdIndex",
                    uniqueEncryptIdIndex);
		}

		// 情報を保持
		UInfoSingleton.getInstance().setUiid(uiid);
		UInfoSingleton.getInstance().setUgdi(ugdi);
		UInfoSingleton.getInstance().setEncryptId(encryptId);
		UInfoSingleton.getInstance().setIndex(index);
		UInfoSingleton.getInstance().setUniqueEncryptId(uniqueEncryptId);
		UInfoSingleton.getInstance().setUniqueIndex(uniqueEncryptIdIndex);

		// Empty strings mean no account yet; uaHandler then loads the default page instead of
		// logging in.
		String save_key_login_id = preferences.getString(
                resources.getString(R.string.save_key_login_id), "");
		String save_key_password = preferences.getString(
                resources.getString(R.string.save_key_password), "");
		UInfoSingleton.getInstance().setUserid(save_key_login_id);
		UInfoSingleton.getInstance().setUserpass(save_key_password);
		UtilsLog.printdLog(TAG+"setAuthenticationKey", "save_key_login_id - "+save_key_login_id);
		UtilsLog.printdLog(TAG+"setAuthenticationKey", "save_key_password - ***");
		String save_key_pid = preferences.getString(
                resources.getString(R.string.save_key_pid), "");
		UInfoSingleton.getInstance().setPId(save_key_pid);
		// Reset to empty on every call.
		UInfoSingleton.getInstance().setAuthenticationKey("");
		UInfoSingleton.getInstance().setGcmId(EncryptUtil.getInstance().getGcmId());

		// crosswalk
		boolean crosswalk = !(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
		// True only below API 21 (Lollipop).
		UInfoSingleton.getInstance().setCrosswalk(crosswalk);

		UtilsLog.printdLog(TAG+"setAuthenticationKey", "end");
	}

	/**
	 * アカウント生成
	 * アカウントを作成する。
	 * UIIDなどの認証に必要なキーを取得し、ＨＴＴＰ通信にて
	 * アカウントを作成する。
	 *
	 * @param event アカウント作成要求イベント
	 */
	@Subscribe
	public void makeAccount(AccountEvents.RequestCreateAccount event) {

		// Creates an account with the form fields shared with login plus an optional invite id.
		// The id and password are kept so onAccountCreated can save them once the server confirms.
		String userId = event.userId;
		String password = event.password;
		String invite = event.invite;

		lastUserID = userId;
		lastUserPASS = password;

		String param = null;
		// アカウント生成に必要な値をパラメータに追加
		param = resources.getString(R.string.key_login_id) + "="
				+ encodeParam(userId);
		param += "&";
		param += resources.getString(R.string.key_login_password)
				+ "=" + encodeParam(password);
		param += "&";
		// The device identifiers and FCM token are appended as stored, without encodeParam; only
		// the id, password and invite are encoded.
		param += resources.getString(R.string.key_login_uiid) + "="
				+ UInfoSingleton.getInstance().getUiid();
		param += "&";
		param += resources.getString(R.string.key_login_ugdi) + "="
				+ UInfoSingleton.getInstance().getUgdi();
		param += "&";
		param += resources.getString(R.string.device_auth_value)
				+ "=" + resources.getString(R.string.device_auth_param);
		param += "&";
		param += resources.getString(R.string.key_create_encryptdata)
				+ "=" + UInfoSingleton.getInstance().getEncryptId();
		param += "&";
		param += resources.getString(R.string.key_create_index) + "="
				+ UInfoSingleton.getInstance().getIndex();
		param += "&";
		param += resources.getString(R.string.key_update_unique_id)
				+ "=" + UInfoSingleton.getInstance().getUniqueEncryptId();
		param += "&";
		param += resources.getString(R.string.key_update_unique_id_index)
				+ "=" + UInfoSingleton.getInstance().getUniqueIndex();
		// A null or empty invite adds no inviteId field at all.
		if (invite!=null){
			if (invite.length() > 0){
				param += "&";
				param += "inviteId=" + encodeParam(invite);
			}
		}

		param += "&";
		param += "fcmToken=" + UInfoSingleton.getInstance().getFcmToken();

		param += "&";
		param += "version=2";

		// アカウント生成を行う。
		Log.v(TAG, "makeAccount2 HttpConntion.connect");
		Log.v(TAG, String.format("fcmToken: %s", UInfoSingleton.getInstance().getFcmToken()));
		// The reply comes back through the event bus, for example AccountEvents.Created, which
		// onAccountCreated handles.
		RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_create_account), "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_CREATE_ACCOUNT);

	}

	/**
	 * ログイン処理開始
	 * ログイン処理を開始する。
	 * ログイン実行イベントから、ログインＩＤとパスワードを取得し、
	 * HTTP通信にてログインを行う。
	 * @return void 値の返却なし
	 */
	@Subscribe
	public void onBeginLoginEvent(AccountEvents.RequestLogin event) {
		// Clears the in-flight flag before sending, so this login is not held back by an earlier
		// request.
		UInfoSingleton.getInstance().setIsRequesting(false);
		login(event.userId, event.password);
	}

	/**
	 * Builds the same device fields as makeAccount, without the invite, and posts them to the
	 * login URL. The id and password are kept in lastUserID/lastUserPASS for onLoginSuccess.
	 */
	private void login(String id, String pass) {
		lastUserID = id;
		lastUserPASS = pass;
		String param = null;
		// ログインに必要な値をパラメータに追加
		param = resources.getString(R.string.key_login_id) + "="
				+ encodeParam(id);
		param += "&";
		param += resources.getString(R.string.key_login_password)
				+ "=" + encodeParam(pass);
		param += "&";
		param += resources.getString(R.string.key_login_uiid) + "="
				+ UInfoSingleton.getInstance().getUiid();
		param += "&";
		param += resources.getString(R.string.key_login_ugdi) + "="
				+ UInfoSingleton.getInstance().getUgdi();
		param += "&";
		param += resources.getString(R.string.device_auth_value)
				+ "=" + resources.getString(R.string.device_auth_param);
		param += "&";
		param += resources.getString(R.string.key_create_encryptdata)
				+ "=" + UInfoSingleton.getInstance().getEncryptId();
		param += "&";
		param += resources.getString(R.string.key_create_index) + "="
				+ UInfoSingleton.getInstance().getIndex();
		param += "&";
		param += resources.getString(R.string.key_update_unique_id)
				+ "=" + UInfoSingleton.getInstance().getUniqueEncryptId();
		param += "&";
		param += resources.getString(R.string.key_update_unique_id_index)
				+ "=" + UInfoSingleton.getInstance().getUniqueIndex();
		param += "&";
		param += "fcmToken=" + UInfoSingleton.getInstance().getFcmToken();
		param += "&";
		param += "version=2";

		// ログインを行う。
		RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_login), "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_LOGIN);
	}

	/** ログインのパスワード変更を行う
	 */
	@Subscribe
	public void onChangePassword(AccountEvents.RequestChangePassword event) {

		// The new password is kept in lastUserPASS, but the stored password in UInfoSingleton is
		// sent as the current one and stays unchanged until onPasswordChanged.
		String password = event.password;
		String confirm = event.confirm;

		lastUserPASS = password;

		String param = null;
		// パスワード変更に必要な値をパラメータに追加
		param = resources.getString(R.string.key_login_id) + "="
				+ encodeParam(UInfoSingleton.getInstance().getUserid());
		param += "&";
		param += resources.getString(R.string.key_login_password)
				+ "=" + encodeParam(UInfoSingleton.getInstance().getUserpass());
		param += "&";
		param += resources.getString(R.string.key_login_password_new)
				+ "=" + encodeParam(password);
		param += "&";
		param += resources.getString(R.string.key_login_password_confirm)
				+ "=" + encodeParam(confirm);

		// 変更処理を行う。
		UtilsLog.printdLog("# HttpConnection", "changePassword HttpConntion.connect");
		RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_change_password), "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_CHANGE_PASSWORD);
	}

	/**
	 * Reports the token change to the server. When a stored FCM token exists, old and new are the
	 * stored and current FCM tokens (direction FCM2FCM); otherwise the old value is the stored GCM
	 * id (direction GCM2FCM). finishUpdate handles the reply.
	 */
	@Subscribe
	public void onUpdateAccount(AccountEvents.RequestUpdate event) {
		String prevFcmToken = EncryptUtil.getInstance().getFcmToken();
		String newFcmToken;
		String direction;
		// The right-hand check compares references with the empty literal, not contents.
		if (prevFcmToken != null && prevFcmToken != "") {
			newFcmToken = UInfoSingleton.getInstance().getFcmToken();
			// newFcmToken comes from UInfoSingleton, which uaHandler sets before posting
			// RequestUpdate; the two log lines only record whether it changed.
			if (!newFcmToken.equals(prevFcmToken)) {
				Log.i(TAG, String.format("The FCM token has been changed (%s => %s).", prevFcmToken, newFcmToken));
			} else {
				Log.i(TAG, String.format("There is no change in FCM token (%s => %s).", newFcmToken, newFcmToken));
				prevFcmToken = newFcmToken;
			}

			direction = "FCM2FCM";
		} else {
			// Falls back to the older GCM id so the server can link the new FCM token to the
			// device's earlier registration.
			prevFcmToken = EncryptUtil.getInstance().getGcmId();
			newFcmToken = UInfoSingleton.getInstance().getFcmToken();
			Log.i(TAG, String.format("Move from GCM ID to FCM token (%s => %s).", prevFcmToken, newFcmToken));

			direction = "GCM2FCM";
		}

		String param = null;
		// 更新に必要な値をパラメータに追加
		param = resources.getString(R.string.key_update_gcmid_new)
				+ "=" + newFcmToken;
		param += "&";
		param += resources.getString(R.string.key_update_gcmid_old)
				+ "=" + prevFcmToken;
		param += "&";
		param += resources.getString(R.string.key_update_encryptdata)
				+ "=" + UInfoSingleton.getInstance().getEncryptId();
		param += "&";
		param += resources.getString(R.string.key_update_index) + "="
				+ UInfoSingleton.getInstance().getIndex();
		param += "&";
		param += resources.getString(R.string.key_update_unique_id)
				+ "=" + UInfoSingleton.getInstance().getUniqueEncryptId();
		param += "&";
		param += resources.getString(R.string.key_update_unique_id_index)
				+ "=" + UInfoSingleton.getInstance().getUniqueIndex();
		param += "&";
		param += resources.getString(R.string.key_update_appver)
				+ "=" + UInfoSingleton.getInstance().getAppVersion();
		param += "&";
		param += "version=2";

		param += "&";
		param += "direction=" + direction;

		// 更新処理を行う
		UtilsLog.printdLog("# HttpConnection", "makeAccount2 HttpConntion.connect");
		UtilsLog.printdLog("TEST", param);
		RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_update_account), "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_UPDATE_ACCOUNT);
	}
}
