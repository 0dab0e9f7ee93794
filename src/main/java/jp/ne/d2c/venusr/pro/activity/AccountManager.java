package jp.ne.d2c.venusr.pro.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.squareup.otto.Subscribe;

import jp.co.brisarex.android.libs.StringUtils;
import jp.co.brisarex.android.libs.SystemUtils;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.Util;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.AccountEvents;
import jp.ne.d2c.venusr.pro.event.DialogEvents;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.LinkEvents;
import jp.ne.d2c.venusr.pro.event.MongooseSettingEvent;
import jp.ne.d2c.venusr.pro.event.UserAgentUpdatedEvent;
import jp.ne.d2c.venusr.pro.http.RequestDispatcher;
import jp.ne.d2c.venusr.pro.libs.CommonDefine;
import jp.ne.d2c.venusr.pro.libs.CommonUtil;
import jp.ne.d2c.venusr.pro.libs.EncryptUtil;
import jp.ne.d2c.venusr.pro.libs.SharedPreferencesWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("SimpleDateFormat")
public class AccountManager {
    private static String TAG = "AccountManager.";

    private MainWebviewActivity activity = null;
    private SharedPreferencesWrapper preferences = null;
    private Resources resources = null;
    private String lastUserID = null;
    private String lastUserPASS = null;

    private static String overrideStartingUrl = null;

    /**
     * Create a new AccountManager
     * @param a the main activity in which the account is managed
     * @param p the preferences service managing saved preferences
     * @param r the application resources
     */
    public AccountManager(MainWebviewActivity a, SharedPreferencesWrapper p,
                          Resources r) {
        activity = a;
        preferences = p;
        resources = r;
    }

    /**
     * Sets a starting Url that is loaded instead of the automatic login
     * once the user agent has been retrieved
     */
    public void setStartingUrl(String s) {
        overrideStartingUrl = s;
    }

    /**
     * User agent handling
     */
    private static Handler uaHandler = new Handler() {
        EventBus bus = EventBus.getInstance();

        @Override
        public void handleMessage(Message msg) {
            String callCode = (msg.obj == null) ? null : msg.obj.toString();
            UtilsLog.printdLog(TAG + "uaHandler", "handleMessage " + callCode);

            if(null == callCode) {
                new GetUATask().execute();

            } else if (callCode.equals("callUserAgent")) {
                // get user agent
                String func = "javascript:var ua = navigator.userAgent; "
                        + "var dpr = window.devicePixelRatio; android.setUserAgent(ua, dpr);";

                bus.post((new LinkEvents.ForceLoadURL(func)));

            } else if (callCode.equals("endUserAgent")) {

                bus.post(new UserAgentUpdatedEvent(UInfoSingleton.getInstance().getUseragent()));
                String userId = UInfoSingleton.getInstance().getUserid();
                String password = UInfoSingleton.getInstance().getUserpass();

                if (EncryptUtil.getInstance().isUpdate()) {
                    // Send update request
                    bus.post(new AccountEvents.RequestUpdate());

                } else if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(password)) {
                    // no saved credentials yet
                    bus.post(new LinkEvents.LoadDefaultURL());
                } else {
                    // Someone has logged in already
                    if (overrideStartingUrl != null) {
                        // If we need to change the start-up Url to something other
                        // than the Top Page, then do that.
                        UtilsLog.printdLog(TAG, "Skipping login and moving " +
                                "to saved URL: " + overrideStartingUrl);
                        bus.post(new LinkEvents.Click(overrideStartingUrl, "GET", null));
                        // then clear our startup Url
                        overrideStartingUrl = null;
                    } else {
                        // automatic login
                        UInfoSingleton.getInstance().setIsAutoLogin(true);
                        bus.postOnMainThread(new AccountEvents.RequestLogin(userId, password));
                    }
                }

            } else if(callCode.equals("errorRegist")) {
                // registration error
                bus.postOnMainThread(new DialogEvents.RegistrationError());
            }
        }
    };

    /**
     * AsyncTask for getting user agent
     */
    public static class GetUATask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            while (true) {
                // Send message to uaHandler to start retrieval of useragent
                Message msg = Message.obtain();
                msg.obj = "callUserAgent";
                uaHandler.sendMessage(msg);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stop while loop if User Agent is retrieved
                if (!UInfoSingleton.getInstance().getUseragent().equals("")) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Send message to uaHandler to end retrieving of User Agent
            Message msg = Message.obtain();
            msg.obj = "endUserAgent";
            uaHandler.sendMessage(msg);
        }
    }

    public Handler getUAHandler() {
        return uaHandler;
    }

    /**
     * Activate listening for system events
     */
    public void listenForEvents() {
        EventBus.getInstance().register(this);
    }

    /**
     * Stop listening for system events
     */
    public void ignoreEvents() {
        EventBus.getInstance().unregister(this);
    }

    /**
     * After a create account request, we store the data and
     * go to the end handler.
     *
     * @param event the event containing account creation data
     */
    @Subscribe
    public void onAccountCreated(AccountEvents.Created event) {
        // end sending
        UInfoSingleton.getInstance().setIsRequesting(false);
        // set a value from user information
        UInfoSingleton.getInstance().setPId(event.userId);
        // save the user id in preferences
        preferences.setString(resources.getString(R.string.save_key_pid), event.userId);
        UInfoSingleton.getInstance().setIsNeedLogin(false);
        // save user ID and password
        UInfoSingleton.getInstance().setUserid(lastUserID);
        UInfoSingleton.getInstance().setUserpass(lastUserPASS);
        preferences.setString(resources.getString(R.string.save_key_login_id), lastUserID);
        preferences.setString(resources.getString(R.string.save_key_password), lastUserPASS);

        // send event to load page
        EventBus.getInstance().post(
                new LinkEvents.Click(Util.getUrl(resources,
                        R.string.url_create_account_end), "GET", null));
    }

    /**
     * Continue to the next valid URL endpoint after a successful login
     *
     * @param event the event representing successful login
     */
    @Subscribe
    public void onLoginSuccess(AccountEvents.LoginSuccess event) {
        UInfoSingleton.getInstance().setIsRequesting(false);
        UInfoSingleton.getInstance().setUserid(lastUserID);
        UInfoSingleton.getInstance().setUserpass(lastUserPASS);
        preferences.setString(resources.getString(R.string.save_key_login_id), lastUserID);
        preferences.setString(resources.getString(R.string.save_key_password), lastUserPASS);
        // Add pid of logged in user
        UInfoSingleton.getInstance().setPId(event.userId);
        preferences.setString(resources.getString(R.string.save_key_pid), event.userId);
        // Setting mongoose distance, if entered
        if (UInfoSingleton.getInstance().getMongooseRange() != null) {
            Integer range = Integer.valueOf(UInfoSingleton
                    .getInstance().getMongooseRange());
            EventBus.getInstance().post(new MongooseSettingEvent(range));
        }
        // Reset need login flag
        UInfoSingleton.getInstance().setIsNeedLogin(false);
        // Route to next Url
        String nexturl = UInfoSingleton.getInstance().getNextUrl();
        if (StringUtils.isEmpty(nexturl)) {
            if (UInfoSingleton.getInstance().getIsAutoLogin()) {
                // auto-login end page
                nexturl = Util.getUrl(resources, R.string.url_auto_login);
            } else {
                // manual login end page
                nexturl = Util.getUrl(resources, R.string.url_login_end);
            }
            UInfoSingleton.getInstance().setIsAutoLogin(false);
        }
        // Continue to the next Url
        EventBus.getInstance().post(new LinkEvents.Click(nexturl, "GET", null));
    }

    /**
     * Save the new password and go to the finish page after a successful password change
     *
     * @param event the event representing a password change
     */
    @Subscribe
    public void onPasswordChanged(AccountEvents.PasswordChanged event) {
        UInfoSingleton.getInstance().setIsRequesting(false);
        UInfoSingleton.getInstance().setUserpass(lastUserPASS);
        preferences.setString(resources.getString(R.string.save_key_password), lastUserPASS);
        EventBus.getInstance().post(new LinkEvents.Click(
                Util.getUrl(resources, R.string.url_change_password_finish), "GET", null));
    }

    /**
     * Log in again, or route to the boot view, after finishing the update process
     *
     * @param event the event representing the finished update
     */
    @Subscribe
    public void finishUpdate(AccountEvents.Updated event) {
        UInfoSingleton.getInstance().setIsRequesting(false);
        EncryptUtil.getInstance().setGcmId(GCMRegistrar.getRegistrationId(activity));
        UInfoSingleton.getInstance().setGcmId(GCMRegistrar.getRegistrationId(activity));
        EncryptUtil.getInstance().setUpdate();

        String userId = UInfoSingleton.getInstance().getUserid();
        String password = UInfoSingleton.getInstance().getUserpass();
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(password)) {
            // If we have no saved credentials, go back to boot page
            EventBus.getInstance().postOnMainThread(new LinkEvents.Click(
                    Util.getUrl(resources, R.string.url_boot), "GET", null));

        } else {
            // automatic login with the saved credentials
            UInfoSingleton.getInstance().setIsAutoLogin(true);
            login(userId, password);
        }
    }

    /**
     * Called when starting. Loads the terminal information from the
     * preferences, creating and saving any value that is not stored yet,
     * and sets it on the user information.
     */
    public void setAuthenticationKey(MainWebviewActivity act) {
        UtilsLog.printdLog(TAG + "setAuthenticationKey", "start");

        UInfoSingleton.getInstance().setAppVersion(SystemUtils.getMyVer(act));
        UInfoSingleton.getInstance().setKitkatVersion(resources.getInteger(R.integer.apilevel_kitkat));

        String uiid = preferences.getString("uiid", "");
        String ugdi = preferences.getString("ugdi", "");
        String eid = preferences.getString("encryptId", "");
        String indexSec = preferences.getString("index", "");
        String euid = preferences.getString("uniqueEncryptId", "");
        String euidI = preferences.getString("uniqueEncryptIdIndex", "");

        try {
            if ("".equals(uiid)) {
                uiid = CommonUtil.makeUuid(act);
                preferences.setString("uiid", uiid);
            }
            if ("".equals(ugdi)) {
                ugdi = CommonUtil.makeUgdi(act);
                preferences.setString("ugdi", ugdi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("".equals(eid)) {
            eid = CommonUtil.makeEncryptId(act);
            preferences.setString("encryptId", eid);
        }
        if ("".equals(indexSec)) {
            indexSec = CommonUtil.makeEncryptIndex(act);
            preferences.setString("index", indexSec);
        }

        if ("".equals(euid)) {
            euid = CommonUtil.makeUniqueId(act);
            preferences.setString("uniqueEncryptId", euid);
        }
        if ("".equals(euidI)) {
            euidI = CommonUtil.makeEncryptUniqueIdIndex(act);
            preferences.setString("uniqueEncryptIdIndex", euidI);
        }

        UInfoSingleton.getInstance().setUiid(uiid);
        UInfoSingleton.getInstance().setUgdi(ugdi);
        UInfoSingleton.getInstance().setEncryptId(eid);
        UInfoSingleton.getInstance().setIndex(indexSec);
        UInfoSingleton.getInstance().setUniqueEncryptId(euid);
        UInfoSingleton.getInstance().setUniqueIndex(euidI);

        String savedId = preferences.getString(resources.getString(R.string.save_key_login_id), "");
        String savedPass = preferences.getString(resources.getString(R.string.save_key_password), "");
        UInfoSingleton.getInstance().setUserid(savedId);
        UInfoSingleton.getInstance().setUserpass(savedPass);
        UtilsLog.printdLog(TAG + "setAuthenticationKey", "save_key_login_id - " + savedId);
        UtilsLog.printdLog(TAG + "setAuthenticationKey", "save_key_password - "
                + (StringUtils.isEmpty(savedPass) ? "(empty)" : "(set)"));

        String pid = preferences.getString(resources.getString(R.string.save_key_pid), "");
        UInfoSingleton.getInstance().setPId(pid);

        try {
            // GCM setting
            GCMRegistrar.checkDevice(act);
            GCMRegistrar.checkManifest(act);

            UInfoSingleton.getInstance().setAuthenticationKey(GCMRegistrar.getRegistrationId(act));
        } catch (Exception e) {
            e.printStackTrace();
        }

        UInfoSingleton.getInstance().setGcmId(EncryptUtil.getInstance().getGcmId());

        UtilsLog.printdLog(TAG + "setAuthenticationKey", "end");
    }

    /**
     * Method to request creation of an account.
     *
     * @param event event containing account creation data
     */
    @Subscribe
    public void makeAccount(AccountEvents.RequestCreateAccount event) {
        // get input value
        String userid = event.userId;
        String userpass = event.password;
        String inviteid = event.invite;

        // Set values on this class as they might be needed to confirm
        // a successful completion.
        lastUserID = userid;
        lastUserPASS = userpass;

        String param = "";
        param += resources.getString(R.string.key_login_id) + "=" + encodeParam(userid);
        param += "&";
        param += resources.getString(R.string.key_login_password) + "=" + encodeParam(userpass);
        param += "&";
        param += resources.getString(R.string.key_login_uiid) + "="
                + UInfoSingleton.getInstance().getUiid();
        param += "&";
        param += resources.getString(R.string.key_login_ugdi) + "="
                + UInfoSingleton.getInstance().getUgdi();
        param += "&";
        param += resources.getString(R.string.device_auth_value) + "="
                + resources.getString(R.string.device_auth_param);
        param += "&";
        param += resources.getString(R.string.gcmId) + "=" + UInfoSingleton.getInstance().getGcmId();
        param += "&";
        param += resources.getString(R.string.key_create_encryptdata) + "="
                + UInfoSingleton.getInstance().getEncryptId();
        param += "&";
        param += resources.getString(R.string.key_create_index) + "="
                + UInfoSingleton.getInstance().getIndex();
        param += "&";
        param += resources.getString(R.string.key_update_unique_id) + "="
                + UInfoSingleton.getInstance().getUniqueEncryptId();
        param += "&";
        param += resources.getString(R.string.key_update_unique_id_index) + "="
                + UInfoSingleton.getInstance().getUniqueIndex();
        // if invite ID is inputted write the invite ID
        if (inviteid != null && inviteid.length() > 0) {
            param += "&";
            param += "inviteId=" + encodeParam(inviteid);
        }
        UtilsLog.printdLog("# HttpConnection", "makeAccount2 HttpConntion.connect");
        // account creation
        RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_create_account),
                "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_CREATE_ACCOUNT);
    }

    /**
     * Log in with the credentials of the request.
     * @param event the event containing parameters for the account to log in with
     */
    @Subscribe
    public void onBeginLoginEvent(AccountEvents.RequestLogin event) {
        // end of loading screen
        UInfoSingleton.getInstance().setIsRequesting(false);
        login(event.userId, event.password);
    }

    /**
     * Login a known user.
     * @param userid user's login name
     * @param userpass user's login password
     */
    private void login(String userid, String userpass) {
        // keep the login information to save it on success
        lastUserID = userid;
        lastUserPASS = userpass;

        // make request parameters
        String param = "";
        param += resources.getString(R.string.key_login_id) + "=" + encodeParam(userid);
        param += "&";
        param += resources.getString(R.string.key_login_password) + "=" + encodeParam(userpass);
        param += "&";
        param += resources.getString(R.string.key_login_uiid) + "="
                + UInfoSingleton.getInstance().getUiid();
        param += "&";
        param += resources.getString(R.string.key_login_ugdi) + "="
                + UInfoSingleton.getInstance().getUgdi();
        param += "&";
        param += resources.getString(R.string.device_auth_value) + "="
                + resources.getString(R.string.device_auth_param);
        param += "&";
        param += resources.getString(R.string.gcmId) + "=" + UInfoSingleton.getInstance().getGcmId();
        param += "&";
        param += resources.getString(R.string.key_create_encryptdata) + "="
                + UInfoSingleton.getInstance().getEncryptId();
        param += "&";
        param += resources.getString(R.string.key_create_index) + "="
                + UInfoSingleton.getInstance().getIndex();
        param += "&";
        param += resources.getString(R.string.key_update_unique_id) + "="
                + UInfoSingleton.getInstance().getUniqueEncryptId();
        param += "&";
        param += resources.getString(R.string.key_update_unique_id_index) + "="
                + UInfoSingleton.getInstance().getUniqueIndex();

        // Login
        RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_login),
                "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_LOGIN);
    }

    /**
     * URL-encode a form parameter value.
     * @param value the value to encode
     * @return the encoded value
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Change a user's password.
     *
     * @param event the event representing a password change
     */
    @Subscribe
    public void onChangePassword(AccountEvents.RequestChangePassword event) {
        // get parameter
        String userpass = event.password;
        String confirmpass = event.confirm;

        lastUserPASS = userpass;

        // set value on request parameter
        String param = "";

        param += resources.getString(R.string.key_login_id) + "="
                + encodeParam(UInfoSingleton.getInstance().getUserid());
        param += "&";
        param += resources.getString(R.string.key_login_password) + "="
                + encodeParam(UInfoSingleton.getInstance().getUserpass());
        param += "&";
        param += resources.getString(R.string.key_login_password_new) + "=" + encodeParam(userpass);
        param += "&";
        param += resources.getString(R.string.key_login_password_confirm) + "=" + encodeParam(confirmpass);

        UtilsLog.printdLog("# HttpConnection", "changePassword HttpConntion.connect");

        // password change
        RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_change_password),
                "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_CHANGE_PASSWORD);
    }

    /**
     * It is called, when client information needs to be updated.
     *
     * @param event the event representing a request for an update
     */
    @Subscribe
    public void onUpdateAccount(AccountEvents.RequestUpdate event) {
        // make parameter
        String param = "";
        param += resources.getString(R.string.key_update_gcmid_new) + "="
                + GCMRegistrar.getRegistrationId(activity);
        param += "&";

        if (UInfoSingleton.getInstance().getGcmId() != null &&
                !UInfoSingleton.getInstance().getGcmId().equals("")) {
            param += resources.getString(R.string.key_update_gcmid_old) + "="
                    + UInfoSingleton.getInstance().getGcmId();
        } else {
            param += resources.getString(R.string.key_update_gcmid_old) + "="
                    + GCMRegistrar.getRegistrationId(activity);
        }

        param += "&";
        param += resources.getString(R.string.key_update_encryptdata) + "="
                + UInfoSingleton.getInstance().getEncryptId();
        param += "&";
        param += resources.getString(R.string.key_update_index) + "="
                + UInfoSingleton.getInstance().getIndex();
        param += "&";
        param += resources.getString(R.string.key_update_unique_id) + "="
                + UInfoSingleton.getInstance().getUniqueEncryptId();
        param += "&";
        param += resources.getString(R.string.key_update_unique_id_index) + "="
                + UInfoSingleton.getInstance().getUniqueIndex();
        param += "&";
        param += resources.getString(R.string.key_update_appver) + "="
                + UInfoSingleton.getInstance().getAppVersion();
        UtilsLog.printdLog("# HttpConnection", "makeAccount2 HttpConntion.connect");
        // terminal information update
        RequestDispatcher.sendRequest(Util.getUrl(resources, R.string.url_update_account),
                "POST", param, CommonDefine.REQUESTTYPE.REQUESTTYPE_UPDATE_ACCOUNT);
    }
}
