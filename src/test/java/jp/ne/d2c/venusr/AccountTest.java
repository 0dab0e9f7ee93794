/*
 * Robolectric tests of account handling against the game server started by AppStart. Each test
 * launches the app and submits forms by calling the WebView's android bridge, as a page would. It
 * then runs the main looper until a page heading or a dialog title appears. Stored credentials are
 * read through SharedPreferencesWrapper, whose raw preferences must not hold the login id as
 * given. The wait helpers poll up to 300 rounds of 100 ms and fail with the server's call log, so
 * a timeout shows which requests were made.
 */
package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.WebView;

import java.io.OutputStream;
import java.io.PrintStream;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import jp.ne.d2c.venusr.activity.AccountManager;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.JsBindings;
import jp.ne.d2c.venusr.libs.CommonUtil;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The url_host base, with each submitted action appended to it.
     */
    private final String base = app.getString(R.string.url_host);
    private GameServer server;
    private WebView web;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void stopServer() {
        // The app's activities are ended before the server stops, so nothing still running calls a
        // server that is gone.
        AppStart.close();
        server.stop();
    }

    @Test
    public void anAccountMadeOnThePageIsStoredAndTheNextLaunchLogsInWithIt() throws Exception {
        launch();
        submit("boot?run=create-account", "userId=alice&password=pw1");
        assertTrue(page("create_account_end").contains("user=alice"));
        SharedPreferencesWrapper prefs = new SharedPreferencesWrapper(app);
        assertEquals("alice", prefs.getString(app.getString(R.string.save_key_login_id), ""));
        assertEquals("pw1", prefs.getString(app.getString(R.string.save_key_password), ""));
        // The raw stored values must not contain "alice", although the wrapper returns it.
        assertFalse(prefs.getPreference().getAll().containsValue("alice"));

        // The second launch submits no form: the app logs in with the stored id and password and
        // reaches mypage.
        launch();
        assertTrue(page("mypage").contains("user=alice"));
    }

    @Test
    public void aDeviceWithNeitherWifiMacNorPhoneIdIsIdentifiedByItsSerial() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Build.SERIAL is a static final field, so it is set by reflection. With the MAC left
        // empty, the id must equal md5String("S-R58M12ABC").
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M12ABC");
        assertEquals(CommonUtil.md5String("S-R58M12ABC"), CommonUtil.makeUgdi(app));
    }

    @Test
    public void aLoginTheServerRefusesShowsTheLoginFailureDialog() throws Exception {
        launch();
        submit("boot?run=continue-account", "userId=alice&password=wrong");
        AlertDialog dialog = dialog("ログインエラー");
        // Pressing the dialog's positive button must lead to the login_err page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page("login_err");
    }

    @Test
    public void anIdTakenAfterAResetShowsTheCreationFailureDialog() throws Exception {
        launch();
        submit("boot?run=create-account", "userId=alice&password=pw1");
        page("create_account_end");
        submit("boot?run=reset", "");
        SharedPreferencesWrapper prefs = new SharedPreferencesWrapper(app);
        // Waits up to 300 rounds of 100 ms for the app to clear the stored login id after the
        // reset.
        for (int i = 0; i < 300 && !prefs.getString(app.getString(R.string.save_key_login_id), "").isEmpty(); i++) {
            AppStart.run(100);
        }
        assertEquals("", prefs.getString(app.getString(R.string.save_key_login_id), ""));
        // Creating "alice" again after the reset must be refused by the server, because that id
        // already exists there.
        submit("boot?run=create-account", "userId=alice&password=pw2");
        assertEquals("このIDは既に使われています", shadowOf(dialog("アカウント作成エラー")).getMessage().toString());
    }

    @Test
    public void aChangedPasswordIsStoredAndTheServerTakesIt() throws Exception {
        launch();
        submit("boot?run=create-account", "userId=alice&password=pw1");
        page("create_account_end");
        submit("mypage?run=change-password", "password=pw2&confirm=pw2");
        page("change_password_finish");
        // The stored password must follow the change before the login with pw2 is tried.
        assertEquals("pw2", new SharedPreferencesWrapper(app).getString(app.getString(R.string.save_key_password), ""));
        submit("boot?run=continue-account", "userId=alice&password=pw2");
        assertTrue(page("login_end").contains("user=alice"));
    }

    @Test
    public void aChangedFcmTokenIsSentInTheUpdateRequestBeforeTheAutomaticLogin() throws Exception {
        launch();
        submit("boot?run=create-account", "userId=alice&password=pw1");
        page("create_account_end");
        // Reads the token from the first launch, so the update request can be checked for it as
        // the old value.
        String old = app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).getString("token", null);
        // commit writes the new token at once, before the relaunch reads it.
        app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).edit().putString("token", "token-2").commit();

        launch();
        assertTrue(page("mypage").contains("user=alice"));
        // The call log is the failure message. The update must carry the new token, then the old
        // one.
        assertTrue(server.calls().toString(), server.calls().stream().anyMatch(c -> c.startsWith("api/update_account gcmid_new=token-2&gcmid_old=" + old + "&")));
    }

    @Test
    public void anEmptyMessageToTheUserAgentHandlerFetchesTheUserAgentAndLogsInAgain() throws Exception {
        launch();
        submit("boot?run=create-account", "userId=alice&password=pw1");
        page("create_account_end");
        // Only the calls made after this index are searched, so the login from account creation
        // does not count.
        int before = server.calls().size();
        // An AccountManager built with nulls is enough to reach the handler. Its empty message
        // must fetch the user agent and log in again.
        new AccountManager(null, null, null).getUAHandler().sendEmptyMessage(0);
        assertTrue(page("mypage").contains("user=alice"));
        assertTrue(server.calls().subList(before, server.calls().size()).stream().anyMatch(c -> c.startsWith("api/login ")));
    }

    private void launch() throws Exception {
        // Screen output is discarded. web is the WebView of the activity where launch stopped, and
        // the other helpers use it.
        web = AppStart.webView(AppStart.launch(new PrintStream(OutputStream.nullOutputStream())).getWindow().getDecorView());
    }

    /** What the page's form sends through the android bridge, once the request before it is done. */
    private void submit(String action, String params) throws Exception {
        // Waits at most 100 rounds while a request is still in flight, then clicks regardless.
        for (int i = 0; i < 100 && UInfoSingleton.getInstance().getIsRequesting(); i++) {
            AppStart.run(100);
        }
        ((JsBindings) shadowOf(web).getJavascriptInterface("android")).linkClick(base + action, "POST", params);
    }

    private String page(String name) throws Exception {
        for (int i = 0; i < 300; i++) {
            AppStart.run(100);
            AppStart.render(web);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
            // A page counts only when its heading element with id "page" has exactly this name.
            if (page != null && page.data.contains("<h1 id=\"page\">" + name + "</h1>")) {
                return page.data;
            }
        }
        throw new AssertionError("no page " + name + ": " + server.calls());
    }

    private AlertDialog dialog(String title) throws Exception {
        for (int i = 0; i < 300; i++) {
            AppStart.run(100);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The title is a CharSequence or null, so String.valueOf turns it into text for the
            // comparison.
            if (dialog != null && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog " + title + ": " + server.calls());
    }
}
