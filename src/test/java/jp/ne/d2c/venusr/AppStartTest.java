package jp.ne.d2c.venusr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void stopServer() {
        AppStart.close();
        server.stop();
    }

    @Test
    public void firstLaunchPlaysTheMovieThenTheGameLoadsAndTheNextLaunchGoesStraightToIt() throws Exception {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        assertTrue(AppStart.launch(new PrintStream(first)) instanceof MainWebviewActivity);
        String screens = first.toString();
        assertTrue(screens, screens.indexOf("screen SplashActivity") < screens.indexOf("screen MovieActivity"));
        assertTrue(screens, screens.contains("<h1 id=\"page\">boot</h1>"));

        ByteArrayOutputStream second = new ByteArrayOutputStream();
        assertTrue(AppStart.launch(new PrintStream(second)) instanceof MainWebviewActivity);
        assertFalse(second.toString().contains("screen MovieActivity"));
        assertTrue(second.toString().contains("<h1 id=\"page\">boot</h1>"));
    }
}
