/*
 * Drives the running app under Robolectric against a local game server to check the loading screen
 * shown between pages, the tips it shows and the timeout it reports when it stays up. Setup
 * launches the main activity with its output discarded and registers the test on the event bus, so
 * the two subscriber methods fill the shown and timedOut lists as the app posts events. Pages are
 * reached by a link click sent through the page's android bridge, after which the app runs until
 * the WebView holds the page's heading.
 */
package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.event.ConnectionEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.JsBindings;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {

    private Set<String> defaultTips;

    private GameServer server;
    private String base;
    private MainWebviewActivity activity;
    private WebView web;
    private final List<String> shown = new ArrayList<>();
    private final List<String> timedOut = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        base = RuntimeEnvironment.getApplication().getString(R.string.url_host);
        server = AppStart.startServer();
        activity = (MainWebviewActivity) AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        web = AppStart.webView(activity.getWindow().getDecorView());
        // Registering only after launch means only loading screens raised by the tests' own
        // requests are recorded.
        EventBus.getInstance().register(this);
        // the asset's tips, one a line, each but the last ending in a comma
        defaultTips = Set.of(new String(activity.getAssets().open("txt/defaultTips.txt").readAllBytes(), StandardCharsets.UTF_8).trim().split(",\n"));
    }

    @After
    public void stop() {
        server.stop();
        AppStart.close();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Reads the tip text view at the moment the Showing event arrives, so each entry is the tip
     * that loading screen displayed.
     */
    @Subscribe public void showing(LoadingScreenEvents.Showing e) { shown.add(((TextView) activity.findViewById(R.id.loading_tips)).getText().toString()); }
    @Subscribe public void timedOut(ConnectionEvents.TimedOut e) { timedOut.add(e.url); }

    @Test
    public void requestsShowTheAnimationWithATipAndLaterOnesATipSentByProcTips() throws Exception {
        // The tips arrive URL-encoded, split at commas and with carriage returns inside a tip; the
        // expected set shows each carriage return coming back as a line break.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://Tips?tips=" + URLEncoder.encode("Send a friend\ra gift,Win\rand earn", "UTF-8"));
        Set<String> sent = Set.of("Send a friend\na gift", "Win\nand earn");
        // A tip is drawn at random for each request, so pages are opened until one of the sent
        // tips has shown, giving up after 30 pages.
        for (int i = 1; i <= 30 && Collections.disjoint(shown, sent); i++) {
            open("story/" + i);
            assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        }
        Set<String> tips = new HashSet<>(defaultTips);
        tips.addAll(sent);
        // Every shown tip must come from the defaults or the sent pair, and at least one sent tip
        // must appear.
        assertTrue(shown.toString(), tips.containsAll(shown) && !Collections.disjoint(shown, sent));
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) activity.findViewById(R.id.loading_view)).getDrawable();
        // The loading image animates through one frame per entry of the drawable array resource.
        assertEquals(activity.getResources().obtainTypedArray(R.array.loading_animation_drawable).length(), animation.getNumberOfFrames());
    }

    @Test
    public void theTipIsDrawnFromAllTipsAndIsNoneWithoutTips() {
        SaveTips tips = new SaveTips(activity);
        assertNull(tips.GetRandomTips());
        tips.Load();
        Set<String> drawn = new HashSet<>();
        // Over 200 draws each default tip should turn up; with ten tips, for instance, a given one
        // is missed with chance 0.9^200, about seven in ten billion.
        for (int i = 0; i < 200; i++) {
            drawn.add(tips.GetRandomTips().trim());
        }
        assertEquals(defaultTips, drawn);
    }

    @Test
    public void savedTipsLoadOnceAfterTheDefaultsAndAClearedSaveKeepsNone() {
        SaveTips tips = new SaveTips(activity);
        tips.Load();
        tips.AddTips("Win\rand earn");
        tips.Save();
        // Loading again after the save must not add the saved tip twice, which the null check one
        // index further confirms.
        tips.Load();
        tips.Save();
        SaveTips again = new SaveTips(activity);
        again.Load();
        // The saved tip sits right after the defaults, its carriage return stored as a backslash
        // followed by n.
        assertEquals("Win\\nand earn", again.GetTips(defaultTips.size()));
        assertNull(again.GetTips(defaultTips.size() + 1));
        again.Clear();
        again.Save();
        again.Load();
        assertNull(again.GetTips(defaultTips.size()));
    }

    @Test
    public void aLoadingScreenStillShownAfter45sReportsTheTimeoutOfTheLatestRequestOnly() throws Exception {
        EventBus.getInstance().post(new LoadingScreenEvents.RequestShow("first"));
        AppStart.run(100);
        EventBus.getInstance().post(new LoadingScreenEvents.RequestShow("second"));
        // The timeout runs in real time, so the test sleeps: at 40 seconds nothing has been
        // reported yet.
        Thread.sleep(40000);
        AppStart.run(100);
        assertEquals(List.of(), timedOut);
        // At 47 seconds both requests are past 45 seconds, yet only the second, latest one may
        // report its timeout.
        Thread.sleep(7000);
        AppStart.run(100);
        assertTrue(timedOut.toString(), timedOut.contains("second") && !timedOut.contains("first"));
    }

    /** A link of the page to PATH is clicked; the app runs until the WebView shows it. */
    private void open(String path) throws Exception {
        ((JsBindings) shadowOf(web).getJavascriptInterface("android")).linkClick(base + path, "GET", "");
        // Polls up to 100 rounds of 50 ms, rendering each time, for the heading naming PATH.
        for (int i = 0; i < 100; i++) {
            AppStart.run(50);
            AppStart.render(web);
            if (shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1 id=\"page\">" + path + "</h1>")) {
                // A further run lets work after the load, such as hiding the loading screen,
                // finish before the caller checks.
                AppStart.run(100);
                return;
            }
        }
        throw new AssertionError("no page " + path);
    }
}
