/*
 * Robolectric tests of the app's start-up, using AppStart to launch the app and follow its
 * activities against the game server. One test checks the order of screens on the first and second
 * launch, and that nothing is written to external storage. The other drives SplashActivity by
 * hand: a tap must start MovieActivity only after the permissions are granted, and only once.
 */
package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.activity.MovieActivity;
import jp.ne.d2c.venusr.activity.SplashActivity;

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
        // If MovieActivity was never shown, its indexOf is -1, and the splash's index, 0 or more,
        // cannot be below it, so the assertion fails.
        assertTrue(screens, screens.indexOf("screen SplashActivity") < screens.indexOf("screen MovieActivity"));
        assertTrue(screens, screens.contains("<h1 id=\"page\">boot</h1>"));

        ByteArrayOutputStream second = new ByteArrayOutputStream();
        assertTrue(AppStart.launch(new PrintStream(second)) instanceof MainWebviewActivity);
        // A second launch must skip the movie and go straight to the game page.
        assertFalse(second.toString().contains("screen MovieActivity"));
        assertTrue(second.toString().contains("<h1 id=\"page\">boot</h1>"));
        // the ids and keys the app keeps lie in its own files, not in shared storage
        String[] shared = Environment.getExternalStorageDirectory().list();
        // list returns null when the directory does not exist. Both null and an empty array pass.
        assertTrue(Arrays.toString(shared), shared == null || shared.length == 0);
    }

    @Test
    public void aTapOnTheSplashGoesOnOnlyOnceThePermissionsAreGrantedAndOpensOneScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The first tap, before the permissions are granted, only starts the permission request,
        // an intent without a component. Nothing else is started.
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent()); // the permission dialog
        assertNull(shadowOf(splash).getNextStartedActivity());
        AppStart.grant(splash);
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // After the grant, the same tap must start MovieActivity.
        assertEquals(MovieActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        AppStart.run(4000); // the logo's animation ends
        // Once the logo animation has run for 4 s, no second activity may have been started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
