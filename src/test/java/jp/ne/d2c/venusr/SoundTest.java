package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.JsBindings;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.SoundCallJavascriptInterface;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private GameServer server;
    private String base;
    private MainWebviewActivity activity;
    private WebView web;
    /**
     * Every MediaPlayer created while the test runs, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        base = RuntimeEnvironment.getApplication().getString(R.string.url_host);
        server = AppStart.startServer();
        // a sound asset is known by its place in the package, so a player's source names its file
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // as on a device, a player called in a state that does not allow it goes to its error state
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        activity = (MainWebviewActivity) AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        web = AppStart.webView(activity.getWindow().getDecorView());
    }

    @After
    public void stop() {
        server.stop();
        AppStart.close();
    }

    @Test
    public void aRequestClicksAndProcSoundPlaysBgmAndSeUntilSoundSettingTurnsBgmOffForLaterPages() throws Exception {
        open("story/1");
        // Opening a page through a click plays the 01_se_ok_edit effect.
        assertTrue(played("01_se_ok_edit"));
        tap("proc://sound?bgm=bgm_title&se=se_coin");
        assertTrue(playing("bgm_title"));
        assertTrue(played("se_coin"));

        // Turning BGM off with a url both stops the music and loads that page.
        tap("proc://SoundSetting?BGMEnable=off&url=" + URLEncoder.encode(base + "story/2", "UTF-8"));
        await("story/2");
        assertFalse(playing("bgm_title"));
        // A later page that asks for the same music in its query does not start it while BGM is
        // off.
        open("story/3?bgm=bgm_title");
        assertFalse(playing("bgm_title"));
    }

    @Test
    public void jsSoundBgmPausesWhileTheScreenIsOffAndResumesAfterUnlock() throws Exception {
        ((SoundCallJavascriptInterface) shadowOf(web).getJavascriptInterface("jsSound")).callBgm("bgm_title", false);
        AppStart.run(100);
        assertTrue(playing("bgm_title"));

        Fragment sound = activity.getFragmentManager().findFragmentByTag("sound");
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // Restricted input mode stands for a locked screen, which keeps the music paused on
        // resume.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        sound.onPause(); // the screen goes off
        sound.onResume(); // and on, locked
        assertFalse(playing("bgm_title"));
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // Unlocking sends ACTION_USER_PRESENT, on which the music resumes.
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppStart.run(100);
        assertTrue(playing("bgm_title"));
        AppStart.close(); // the screen is destroyed and its players released
        // END is the state of a released player.
        assertEquals(State.END, state("bgm_title"));
    }

    @Test
    public void soundSettingEnablesOnlyOnAndLeavesAChannelItDoesNotNameAlone() throws Exception {
        tap("proc://SoundSetting?BGMEnable=off");
        // SEEnable takes only lowercase on: ON switches effects off, while BGM stays off because
        // this link does not name it.
        tap("proc://SoundSetting?SEEnable=ON");
        tap("proc://sound?bgm=bgm_title&se=se_coin");
        assertFalse(playing("bgm_title"));
        assertFalse(played("se_coin"));

        tap("proc://SoundSetting?SEEnable=on");
        tap("proc://sound?se=se_coin");
        assertTrue(played("se_coin"));
    }

    @Test
    public void anSeStoppedWhileSeIsTurnedOffPlaysAgainOnceTurnedOn() throws Exception {
        tap("proc://sound?se=se_coin");
        assertTrue(played("se_coin"));
        tap("proc://SoundSetting?SEEnable=off");
        tap("proc://sound?se=01_se_ok_edit"); // stops se_coin
        tap("proc://SoundSetting?SEEnable=on");
        // The effect stopped while effects were off plays again once they are on.
        tap("proc://sound?se=se_coin");
        assertTrue(played("se_coin"));
    }

    /** The state of the last player opened on sound/ID.mp3, null if none. */
    private State state(String id) throws Exception {
        // The asset's source is built as a player's is, so the two compare equal through the
        // offset transform set before launch.
        DataSource source;
        try (AssetFileDescriptor fd = activity.getAssets().openFd("sound/" + id + ".mp3")) {
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        State state = null;
        for (MediaPlayer player : players) {
            // Later players overwrite earlier matches, so the most recently created player for the
            // asset decides.
            if (source.equals(shadowOf(player).getDataSource())) {
                state = shadowOf(player).getState();
            }
        }
        return state;
    }

    private boolean playing(String id) throws Exception {
        return state(id) == State.STARTED;
    }

    private boolean played(String id) throws Exception {
        // Waits up to 50 runs of 20 ms while the player is only prepared.
        for (int i = 0; i < 50 && state(id) == State.PREPARED; i++) {
            AppStart.run(20); // an effect starts on its own timer thread
        }
        // A short effect may already have finished, so completed counts as played.
        return state(id) == State.STARTED || state(id) == State.PLAYBACK_COMPLETED;
    }

    /** The page's proc:// link is tapped. */
    private void tap(String href) throws Exception {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href);
        AppStart.run(100);
    }

    /** A link of the page to PATH is clicked; the app runs until the WebView shows it. */
    private void open(String path) throws Exception {
        ((JsBindings) shadowOf(web).getJavascriptInterface("android")).linkClick(base + path, "GET", "");
        // The query is cut off for the heading, so story/3?bgm=bgm_title waits for story/3.
        await(path.replaceAll("\\?.*", ""));
    }

    private void await(String name) throws Exception {
        // Polls up to 100 rounds of 50 ms, rendering each time, then runs 100 ms more so work
        // after the load settles.
        for (int i = 0; i < 100; i++) {
            AppStart.run(50);
            AppStart.render(web);
            if (shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1 id=\"page\">" + name + "</h1>")) {
                AppStart.run(100);
                return;
            }
        }
        throw new AssertionError("no page " + name);
    }
}
