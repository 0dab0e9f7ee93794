/*
 * Plays a video bundled in the app's raw resources as a full-screen overlay. The video container
 * starts hidden. The fragment listens on the event bus only between onStart and onStop. A
 * PlayMovieEvent loads the clip, shows it, hides the main interface and pauses background music
 * once the player is prepared. Releasing a touch on the video, or the end of playback, hides the
 * container, restores the interface and resumes the music.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.squareup.otto.Subscribe;

import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.pro.event.PlayMovieEvent;
import jp.ne.d2c.venusr.pro.event.SoundEvents;

public class MovieFragment extends Fragment {
	
	private VideoView view = null;
	private FrameLayout viewLayout = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		viewLayout = (FrameLayout)getActivity().findViewById(R.id.movieLayout);
		// Kept hidden until a PlayMovieEvent arrives.
		viewLayout.setVisibility(View.GONE);
		view = (VideoView)getActivity().findViewById(R.id.movieVideo);
	}
	
	@Override
	public void onStart()
	{		
		super.onStart();		
		// Registering before the ready event is posted means a PlayMovieEvent sent in reply to it
		// finds this subscriber.
		EventBus.getInstance().register(this);
		EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getInstance().unregister(this);
	}
	
	@Subscribe
	public void onPlayMovie(PlayMovieEvent event){
		// The URI is built from the package name and the raw resource id, so the same bundled clip
		// plays for every event.
		String video_url = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.vexanime_opening;		
		view.setVideoURI(Uri.parse(video_url));
		viewLayout.setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);
		
		// Hide the main interface while the video is playing
		((MainWebviewActivity)getActivity()).hideMainInterface();
		
		// Music is paused only once the media is prepared, so it keeps playing while the clip
		// loads.
		view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {				
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				EventBus.getInstance().postOnMainThread(new SoundEvents.MusicPause());
				view.start();
			}
		});
		

		view.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed, but only ACTION_UP ends playback, so one tap anywhere
				// on the video skips it.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				view.stopPlayback();
				viewLayout.setVisibility(View.GONE);
				((MainWebviewActivity)getActivity()).showMainInterface();
				EventBus.getInstance().postOnMainThread(new SoundEvents.MusicResume());
				return true;
			}
		});
		
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion takes the same exit path as skipping: hide the container, restore the
				// interface, resume the music.
				view.pause();
				viewLayout.setVisibility(View.GONE);
				((MainWebviewActivity)getActivity()).showMainInterface();
				EventBus.getInstance().postOnMainThread(new SoundEvents.MusicResume());
			}
		});
	
	}

}
