package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.LinkEvents;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.event.PrefetchEvents;
import jp.ne.d2c.venusr.event.RequestProcessEvent;
import jp.ne.d2c.venusr.event.ServerRequestEvents;
import jp.ne.d2c.venusr.event.SoundEvents;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.JsBindings;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    private GameServer server;
    private String base;
    private MainWebviewActivity activity;
    private WebView web;
    /**
     * Event log filled by the subscriber methods; it is cleared at the end of launch() so the
     * start-up page's events do not count.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        // Registers before launching so the subscribers catch the app's first events; base is the
        // configured host every page URL starts with.
        EventBus.getInstance().register(this);
        base = RuntimeEnvironment.getApplication().getString(R.string.url_host);
        server = AppStart.startServer();
        activity = (MainWebviewActivity) AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        web = AppStart.webView(activity.getWindow().getDecorView());
        seen.clear();
    }

    @After
    public void stop() {
        // Unregisters so the next test's instance is the only listener on the shared bus.
        EventBus.getInstance().unregister(this);
        AppStart.close();
        server.stop();
    }

    @Subscribe public void click(LinkEvents.Click e) { seen.add("click " + e.url); }
    @Subscribe public void sound(SoundEvents.SePlay e) { seen.add("se"); }
    @Subscribe public void showing(LoadingScreenEvents.Showing e) { seen.add("loading"); }
    @Subscribe public void page(ServerRequestEvents.Succeeded e) { seen.add("page " + e.url); }
    @Subscribe public void prefetched(PrefetchEvents.Use e) { seen.add("prefetched"); }
    /**
     * The query map is copied into a TreeMap so its keys print sorted, e.g. {data=YQ==, flag=},
     * which makes the string comparable.
     */
    @Subscribe public void proc(RequestProcessEvent e) { seen.add("proc " + e.command + " " + new TreeMap<>(e.queryMap)); }

    @Test
    public void linksFormsProcLinksAndTheBackKeyBrowseTheGame() throws Exception {
        // the bridges are not open to scripts of file: pages
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
        // Clicking the start page's GET link must post a sound, a loading screen and the story/1
        // page, and the loading layout must be hidden afterwards.
        bridge().linkClick(link(), "GET", "");
        await("story/1");
        assertTrue(seen.toString(), seen.containsAll(List.of("se", "loading", "page " + base + "story/1")));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());

        // The form's POST call is found in the page HTML; posting note=hello must return story/2,
        // whose echo shows the cookie and the posted body.
        Matcher form = Pattern.compile("android.linkClick\\('([^']+)', 'POST'").matcher(page());
        assertTrue(form.find());
        bridge().linkClick(form.group(1), "POST", "note=hello");
        String posted = await("story/2");
        assertTrue(posted, posted.contains("cookie=yes") && posted.contains("POST note=hello"));

        bridge().linkClick(link(), "GET", "");
        await("story/3");
        // Back from story/3 returns to story/2.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("story/2");

        String target = URLEncoder.encode(base + "jump?redirect=" + URLEncoder.encode("story/4?prefetch=story/5", "UTF-8"), "UTF-8");
        // shouldOverrideUrlLoading returns true for the proc link, so the WebView does not load it
        // itself; the js value is run on the page it leads to.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://link?url=" + target + "&js=shown()"));
        String redirected = await("story/4");
        assertTrue(redirected, redirected.contains("GET prefetch=story/5"));
        assertEquals("shown()", shadowOf(web).getLastEvaluatedJavascript());
        // story/5 was fetched ahead through the prefetch parameter, so following its link uses
        // that copy and posts PrefetchEvents.Use.
        bridge().linkClick(link(), "GET", "");
        await("story/5");
        assertTrue(seen.toString(), seen.contains("prefetched"));
    }

    @Test
    public void reloadFetchesThePageShownAgainAndTheBackKeyThenSkipsIt() throws Exception {
        bridge().linkClick(base + "story/1", "GET", "");
        await("story/1");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://reload");
        await("story/1");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("boot");
    }

    @Test
    public void theBackKeyReplaysTheLast30PagesNewestFirst() throws Exception {
        // Posts 32 page successes, h/0 to h/31, straight to the bus to fill the history without a
        // server.
        for (int i = 0; i <= 31; i++) {
            EventBus.getInstance().post(new ServerRequestEvents.Succeeded("<p>" + i + "</p>", base + "h/" + i, "GET", null));
        }
        seen.clear();
        UInfoSingleton.getInstance().setIsRequesting(true); // the replayed clicks go to no server
        List<String> replayed = new ArrayList<>();
        // The 32 presses must post 30 clicks, h/30 down to h/1, and the last two presses none,
        // which holds the history to the 30 pages before the current one.
        for (int i = 31; i >= 0; i--) {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // A short run lets each press's click reach the subscribers before the next press.
            AppStart.run(10);
            if (i > 1) {
                replayed.add("click " + base + "h/" + (i - 1));
            }
        }
        UInfoSingleton.getInstance().setIsRequesting(false);
        assertEquals(replayed, seen);
    }

    @Test
    public void aFailedOrUnreachableServerShowsTheErrorDialogAndTheGameGoesOn() throws Exception {
        // A 500 status shows the connection error dialog; after OK the boot page is loaded again.
        bridge().linkClick(base + "story/1?status=500", "GET", "");
        pressOkOnErrorDialog();
        await("boot");
        // With the server stopped the click fails the same way; the server is restarted before
        // awaiting boot so that page can load.
        server.stop();
        bridge().linkClick(base + "story/1", "GET", "");
        pressOkOnErrorDialog();
        server = AppStart.startServer();
        await("boot");
        bridge().linkClick(link(), "GET", "");
        await("story/1");
    }

    @Test
    public void anUnknownProcCommandLeavesTheScreenWorking() throws Exception {
        // An unknown command is still consumed and posted as a RequestProcessEvent with its query
        // map, in which a key without a value, flag, maps to an empty string.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://no-such-command?flag&data=YQ=="));
        AppStart.run(100);
        assertTrue(seen.toString(), seen.contains("proc no-such-command {data=YQ==, flag=}"));
        bridge().linkClick(link(), "GET", "");
        await("story/1");
    }

    @Test
    public void aLinkWithUserInfoOpensThePage() throws Exception {
        // Puts user info into the host part of the URL; the page must load all the same.
        bridge().linkClick(base.replace("https://", "https://player:pw@") + "story/1", "GET", "");
        await("story/1");
    }

    private void pressOkOnErrorDialog() throws Exception {
        // Waits up to 500 runs of 50 ms for a dialog, checks it is the connection error, presses
        // OK and resets the shadow so the next wait sees only a new dialog.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            AppStart.run(50);
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mess_connection_err), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    private JsBindings bridge() {
        return (JsBindings) shadowOf(web).getJavascriptInterface("android");
    }

    private String page() {
        // HTML of the last loaded page, unlike BillingTest's page(), which reads its base URL.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private String link() {
        // Matches the first linkClick call written without spaces after the commas, which the
        // form's POST call, written with spaces, does not match.
        Matcher m = Pattern.compile("android.linkClick\\('([^']+)','GET',''\\)").matcher(page());
        assertTrue(m.find());
        return m.group(1);
    }

    /** Lets the app run until the WebView loads the named page anew; returns its HTML. */
    private String await(String name) throws Exception {
        // The loaded-data object is compared by identity, so a reload of the same page still
        // counts as new.
        Object shown = shadowOf(web).getLastLoadDataWithBaseURL();
        for (int i = 0; i < 500; i++) {
            AppStart.run(50);
            AppStart.render(web);
            if (shadowOf(web).getLastLoadDataWithBaseURL() != shown && page().contains("<h1 id=\"page\">" + name + "</h1>")) {
                AppStart.run(50); // what the page's end posts
                return page();
            }
        }
        // Fails after 500 rounds with the last page's HTML in the message.
        throw new AssertionError("no page " + name + " in " + page());
    }
}
