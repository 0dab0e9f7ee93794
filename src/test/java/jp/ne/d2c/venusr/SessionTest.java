/*
 * Checks how the app keeps a session across launches and applies the settings the local game
 * server returns. DataManager is driven directly with a SharedPreferencesWrapper to test when a
 * session URL is saved and given back, while other cases launch the app and follow pages through
 * the android bridge. readSessionFromPreferences gives a saved URL only once, so each check
 * consumes what the save before it stored. Settings are put in server.settings before a launch or
 * a MongooseSettingRequest reads them.
 */
package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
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

import jp.ne.d2c.venusr.activity.DataManager;
import jp.ne.d2c.venusr.event.SaveSessionSettingEvent;
import jp.ne.d2c.venusr.event.SaveSessionToPrefsEvent;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.JsBindings;
import jp.ne.d2c.venusr.http.MongooseSettingRequest;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private GameServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        host = RuntimeEnvironment.getApplication().getString(R.string.url_host);
        server = AppStart.startServer();
    }

    @After
    public void stopServer() {
        AppStart.close();
        server.stop();
    }

    @Test
    public void aPageThatSavesTheSessionOpensAgainWithItsCookieOnTheNextLaunch() throws Exception {
        Activity main = AppStart.launch(quiet());
        // An account is created so the server knows the user keep, then a page loaded with
        // div=saveSession asks for the session to be saved.
        open(main, host + "boot?run=create-account", "POST", "userId=keep&password=pw");
        open(main, host + "story/5?div=saveSession", "GET", "");

        // A second launch must open the saved page straight away, sending the cookie for that
        // user.
        String page = shadowOf(web(AppStart.launch(quiet()))).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1 id=\"page\">story/5</h1>"));
        assertTrue(page, page.contains("cookie=yes user=keep"));
    }

    @Test
    public void aSavedSessionIsGivenOnceAndNotFromItsExpiryOn() {
        SharedPreferencesWrapper prefs = new SharedPreferencesWrapper(RuntimeEnvironment.getApplication());
        DataManager data = dataManager(prefs);
        UInfoSingleton.getInstance().setSessionId("sid=1");
        data.onSaveSessionSetting(new SaveSessionSettingEvent(true));
        data.saveSessionToPreferences(new SaveSessionToPrefsEvent(host + "story/5", false));
        assertEquals(host + "story/5", data.readSessionFromPreferences());
        // The first read takes the saved URL; a second read finds none.
        assertNull(data.readSessionFromPreferences());

        data.saveSessionToPreferences(new SaveSessionToPrefsEvent(host + "story/5", false));
        // Setting the expiry time to now makes the saved session count as expired, so it is not
        // given.
        prefs.setString(RuntimeEnvironment.getApplication().getString(R.string.session_expire_time), String.valueOf(System.currentTimeMillis()));
        assertNull(data.readSessionFromPreferences());
    }

    @Test
    public void aSaveIsRefusedWhileSavingIsOffUnlessForcedAndNeverWithoutSessionOrWebUrl() {
        DataManager data = dataManager(new SharedPreferencesWrapper(RuntimeEnvironment.getApplication()));
        UInfoSingleton.getInstance().setSessionId("sid=1");
        data.onSaveSessionSetting(new SaveSessionSettingEvent(false));
        data.saveSessionToPreferences(new SaveSessionToPrefsEvent(host + "story/5", false));
        // With saving off an unforced save is refused, but the forced one that follows is kept.
        assertNull(data.readSessionFromPreferences());
        data.saveSessionToPreferences(new SaveSessionToPrefsEvent(host + "story/5", true));
        assertEquals(host + "story/5", data.readSessionFromPreferences());

        // A data: URL gets refused even when forced; the read above already took the earlier save,
        // so null here shows this one was dropped.
        data.saveSessionToPreferences(new SaveSessionToPrefsEvent("data:text/html,", true));
        assertNull(data.readSessionFromPreferences());
        // An empty session id likewise stops the save.
        UInfoSingleton.getInstance().setSessionId("");
        data.saveSessionToPreferences(new SaveSessionToPrefsEvent(host + "story/5", true));
        assertNull(data.readSessionFromPreferences());
    }

    @Test
    public void theSettingsTheServerReturnsAreTheOnesTheAppApplies() throws Exception {
        // The hardware_accel value lists this device's model after another one, which puts the
        // WebView on software layers.
        server.settings.put("hardware_accel", "other," + Build.MODEL);
        server.settings.put("mongoose_range", "37");
        UInfoSingleton.getInstance().setMongooseRange(null); // a new process has fetched none yet

        Activity main = AppStart.launch(quiet());
        assertEquals(View.LAYER_TYPE_SOFTWARE, web(main).getLayerType());
        assertEquals("37", UInfoSingleton.getInstance().getMongooseRange());
    }

    @Test
    public void aRangeThatIsNoNumberIsNotKeptAndTheNextFetchAsksTheServerAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.settings.put("mongoose_range", "none");
        UInfoSingleton.getInstance().setMongooseRange(null);
        // For a range that is no number the request returns 0 and stores nothing, so the range
        // stays null.
        assertEquals(0, (int) new MongooseSettingRequest(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get());
        assertNull(UInfoSingleton.getInstance().getMongooseRange());

        server.settings.put("mongoose_range", "37");
        // With nothing kept, the second request asks the server again and returns the new 37.
        assertEquals(37, (int) new MongooseSettingRequest(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get());
    }

    private static DataManager dataManager(SharedPreferencesWrapper prefs) {
        Application app = RuntimeEnvironment.getApplication();
        return new DataManager(null, prefs, app.getResources());
    }

    private static WebView web(Activity activity) {
        return AppStart.webView(activity.getWindow().getDecorView());
    }

    /** A link the page's script sends through the android bridge, and the pages that follow it. */
    private static void open(Activity activity, String url, String method, String param) throws Exception {
        ((JsBindings) shadowOf(web(activity)).getJavascriptInterface("android")).linkClick(url, method, param);
        // Runs 30 rounds of 100 ms without stopping early, so pages loaded after the click, by
        // redirect or script, also arrive.
        for (int i = 0; i < 30; i++) {
            AppStart.run(100);
            AppStart.render(web(activity));
        }
    }

    private static PrintStream quiet() {
        return new PrintStream(OutputStream.nullOutputStream());
    }
}
