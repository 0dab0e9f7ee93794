package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {

    private GameServer server;
    private MainWebviewActivity activity;
    private WebView web;

    @Before
    public void launch() throws Exception {
        server = AppStart.startServer();
        activity = (MainWebviewActivity) AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        web = AppStart.webView(activity.getWindow().getDecorView());
    }

    @After
    public void stop() {
        server.stop();
        AppStart.close();
    }

    @Test
    public void procMovieHidesTheGameUntilTheMovieEndsOrIsTapped() throws Exception {
        View layout = activity.findViewById(R.id.movieLayout);
        VideoView video = activity.findViewById(R.id.movieVideo);
        play();
        // The movie plays the opening clip from the app's raw resources.
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.vexanime_opening, shadowOf(video).getVideoURIString());
        assertEquals(View.GONE, web.getVisibility());
        // Playback starts only once the video reports it is prepared.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        play();
        // A tap, a press and release at one point, stops the movie at once and restores the game
        // without any completion callback.
        video.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /** The page's proc://movie link is tapped; the movie shows over the game. */
    private void play() throws Exception {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://movie");
        // The app runs briefly so the layout change made for the link takes effect before the
        // visibility check.
        AppStart.run(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movieLayout).getVisibility());
    }
}
