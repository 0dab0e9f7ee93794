/*
 * Plays a video bundled as a raw resource and then hands off to MainWebviewActivity, passing on
 * the latest_url extra it was given. Three events lead to the hand-off: the video finishing, a
 * touch released on the video, or the activity resuming after a pause. Each of them calls
 * gotoNextActivity, which starts the web view activity and finishes this one.
 */
package jp.ne.d2c.venusr.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UtilsLog;

public class MovieActivity extends Activity {

    private static final String TAG = MovieActivity.class.getSimpleName();

    /**
     * Holds the latest_url extra from the launching intent. When it is null, gotoNextActivity adds
     * no extra.
     */
    private String m_LatestUrl = null;

    private VideoView mVideoView = null;
    /**
     * Set by onPause so that the next onResume skips the rest of the video and moves on.
     */
    private boolean m_bPaused = false;
    /**
     * Guards the touch handler so that repeated ACTION_UP events start the next activity only
     * once.
     */
    private boolean m_ClickFlg = false;

    /**
     * Calling finish() after startActivity removes this screen from the back stack, so pressing
     * Back in the web view does not replay the movie.
     */
    private void gotoNextActivity() {
        Intent intent = new Intent(MovieActivity.this, MainWebviewActivity.class);
        if (null != m_LatestUrl) {
            intent.putExtra(getString(R.string.latest_url), m_LatestUrl);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilsLog.printdLog(TAG, "onCreate");

        Intent intent = getIntent();
        m_LatestUrl = intent.getStringExtra(getString(R.string.latest_url));

        setContentView(R.layout.opening_movie);

        mVideoView = (VideoView)findViewById(R.id.videoViewRelative);
        // An android.resource URI built from the package name and raw resource id lets VideoView
        // play the file packaged with the app.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.vexanime_opening;
        mVideoView.setVideoURI(Uri.parse(path));
        // Playback starts in onPrepared, once the player has loaded the URI.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release ends the movie. Returning true consumes every touch event, so
                // VideoView does no further handling of its own.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (m_ClickFlg == false) {
                        m_ClickFlg = true;
                        mVideoView.stopPlayback();
                        gotoNextActivity();
                    }
                }
                return true;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mVideoView.pause();
                gotoNextActivity();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            UtilsLog.printeLog("FOX", "sendStartSession");
        } catch (Exception e) {
            //do nothing.
        }

        // On the first resume m_bPaused is still false and the movie plays. After any pause, such
        // as leaving the app, resuming jumps straight to the web view instead of continuing the
        // video.
        if (m_bPaused) {
            gotoNextActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
            m_bPaused = true;
        }
    }
}
