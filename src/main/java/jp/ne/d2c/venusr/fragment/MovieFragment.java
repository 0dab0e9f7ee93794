/*
 * Plays the bundled opening movie in a full-screen VideoView when a PlayMovieEvent arrives, hiding
 * the activity's main interface while it runs. onActivityCreated looks up the movie layout and
 * video view in the activity and hides the layout; onStart registers on the event bus and
 * announces readiness, and onStop unregisters. Background music is paused once the video is
 * prepared and resumed when the user taps to skip or playback completes, and both of these hide
 * the layout and restore the main interface.
 */
package jp.ne.d2c.venusr.fragment;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.event.PlayMovieEvent;
import jp.ne.d2c.venusr.event.SoundEvents;

public class MovieFragment extends Fragment {

    private VideoView view = null;
    private RelativeLayout viewLayout = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both views come from the activity's layout; onPlayMovie depends on these fields having
        // been set here first.
        viewLayout = (RelativeLayout)getActivity().findViewById(R.id.movieLayout);
        viewLayout.setVisibility(View.GONE);

        view = (VideoView)getActivity().findViewById(R.id.movieVideo);

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
        EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onPlayMovie(PlayMovieEvent event){

        // An android.resource URI built from the package name and raw resource id lets VideoView
        // play the movie from the app's own resources.
        String uristr = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.vexanime_opening;

        view.setVideoURI(Uri.parse(uristr));
        viewLayout.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);

        MainWebviewActivity ma = (MainWebviewActivity) getActivity();
        ma.hideMainInterface();

        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer){
                // 動画の準備が出来たら再生
                EventBus.getInstance().postOnMainThread(new SoundEvents.MusicPause());
                // Starting only once prepared means the music is paused just when the video can
                // actually play.
                view.start();
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Every touch action is consumed, but only ACTION_UP ends the movie, so one tap
                // skips it once rather than on both press and release.
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // タップされたら再生終了・動画非表示
                view.stopPlayback();

                viewLayout.setVisibility(View.GONE);

                MainWebviewActivity ma = (MainWebviewActivity) getActivity();
                ma.showMainInterface();

                EventBus.getInstance().postOnMainThread(new SoundEvents.MusicResume());
                return true;
            }
        });

        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // 再生完了したら一時停止・動画非表示
                view.pause();

                viewLayout.setVisibility(View.GONE);

                MainWebviewActivity ma = (MainWebviewActivity) getActivity();
                ma.showMainInterface();

                EventBus.getInstance().postOnMainThread(new SoundEvents.MusicResume());

            }
        });

    }

}
