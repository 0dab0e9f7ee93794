/*
 * Plays the app's sound from bundled "sound/<id>.mp3" assets through four MediaPlayer instances: a
 * looping background track, a jingle that interrupts it, sound effects and voice. Otto @Subscribe
 * handlers receive play, stop, pause, resume and settings events from the app's EventBus while the
 * fragment is started. Each handler reuses its current player when the requested id matches the
 * last one loaded, and otherwise releases it and loads a new one. Effects, voice and jingles start
 * after a per-event delay on a Timer thread. Lifecycle callbacks pause every player on pause and
 * gate all playback through the shared bgmStop flag, then resume only the background track,
 * waiting for the keyguard to be dismissed when needed.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.pro.event.LoadFinishedEvent;
import jp.ne.d2c.venusr.pro.event.SoundEvents.JinglePlay;
import jp.ne.d2c.venusr.pro.event.SoundEvents.MusicChange;
import jp.ne.d2c.venusr.pro.event.SoundEvents.MusicPause;
import jp.ne.d2c.venusr.pro.event.SoundEvents.MusicPlay;
import jp.ne.d2c.venusr.pro.event.SoundEvents.MusicResume;
import jp.ne.d2c.venusr.pro.event.SoundEvents.MusicStop;
import jp.ne.d2c.venusr.pro.event.SoundEvents.SePlay;
import jp.ne.d2c.venusr.pro.event.SoundEvents.SeStop;
import jp.ne.d2c.venusr.pro.event.SoundEvents.SettingsUpdated;
import jp.ne.d2c.venusr.pro.event.SoundEvents.VoicePlay;
import jp.ne.d2c.venusr.pro.event.SoundEvents.VoiceStop;
import jp.ne.d2c.venusr.pro.libs.SharedPreferencesWrapper;

public class SoundFragment extends Fragment {
	private static final String TAG = "SoundFragment.";
	/**
	 * Id of the track loaded into bgm. playBgm reloads only when a request names a different id,
	 * and a finished jingle restarts BGM under this id.
	 */
	private String bgmName = "";
	/**
	 * Jingleで使用したBGMを保存
	 */
	private String jgName = "";
	/**
	 * Id loaded into se; a repeat of the same id replays the existing player without reopening the
	 * asset.
	 */
	private String seName = "";
	/**
	 * Id loaded into voice, used the same way as seName.
	 */
	private String audioName = "";
	/**
	 * Last non-empty tag from a MusicChange event. An empty play request falls back to it and
	 * resumeBgm always plays it, so it can differ from bgmName: with bgmName "a" and the tag
	 * changed to "b", a resume calls playBgm("b"), which reloads.
	 */
	private String tagBgmName = "";

	/**
	 * Each player stays null until an asset has been opened for it. It is released and replaced
	 * whenever a different id is requested.
	 */
	private MediaPlayer bgm = null;
	private MediaPlayer jingle = null;
	private MediaPlayer se = null;
	private MediaPlayer voice = null;
	/**
	 * True from onPause until onResume, or until the unlock when onResume runs behind the keyguard.
	 * While it is set, every play handler returns at once and resumeBgm does nothing.
	 */
	private boolean bgmStop = false;
	/**
	 * Holds the jingle's pending delayed start; it is cancelled and replaced on every new jingle
	 * request and cancelled in onDestroy.
	 */
	private Timer jingleTimer = null;
	/**
	 * Fair lock held across playBgm's body. Reentrancy is required because the "restart" id calls
	 * resumeBgm, which calls playBgm again on the same thread while the lock is held.
	 */
	private Lock bgmMutex = new ReentrantLock(true);
	/**
	 * seTimer and voiceTimer hold the pending delayed start of an effect or a voice, each on its
	 * own Timer thread, in the same way as jingleTimer.
	 */
	private Timer seTimer = null;
	private Timer voiceTimer = null;
	/**
	 * Created in onActivityCreated. Every check of option_bgm and option_se passes a default of
	 * true, so an option that was never stored counts as on.
	 */
	private SharedPreferencesWrapper preferences;
	/** True while unlockReceiver is registered, from a resume behind the keyguard until unlock or pause. */
	private boolean unlockWaiting = false;
	/**
	 * Fires on ACTION_USER_PRESENT after onResume found the keyguard up. It clears unlockWaiting
	 * and unregisters itself first, so onPause will not unregister it a second time. It then
	 * resumes only the background track, leaving effects, voice and jingle paused.
	 */
	private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unlockWaiting = false;
			getActivity().unregisterReceiver(this);
			if (bgmStop) {
				bgmStop = false;
				resumeBgm(new MusicResume());
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every handler that checks an option dereferences preferences, so it must exist before
		// such events are handled.
		preferences = new SharedPreferencesWrapper(getActivity()
				.getApplicationContext());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Subscribed only between onStart and onStop; events posted outside that window do not
		// reach these handlers.
		EventBus.getInstance().register(this);
		// The ready event is posted after registration, so the fragment is already subscribed when
		// others react to it.
		EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending starts are cancelled before the players are released.
		for (Timer timer : new Timer[] { jingleTimer, seTimer, voiceTimer }) {
			if (timer != null) {
				timer.cancel();
			}
		}
		for (MediaPlayer player : new MediaPlayer[] { bgm, jingle, se, voice }) {
			if (player != null) {
				player.release();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		bgmStop = true;
		// Pauses rather than stops, so each player keeps its position.
		pauseSound();
		// Guarded by unlockWaiting because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		if (unlockWaiting) {
			unlockWaiting = false;
			getActivity().unregisterReceiver(unlockReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		KeyguardManager km = (KeyguardManager) getActivity()
				.getSystemService(Context.KEYGUARD_SERVICE);
		// While the keyguard is showing, BGM is resumed by unlockReceiver once the screen is
		// unlocked, so the main thread is not held.
		if (km.inKeyguardRestrictedInputMode()) {
			// Returning here leaves bgmStop set, so play requests stay ignored until the unlock.
			unlockWaiting = true;
			getActivity().registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
			return;
		}
		// On a first resume with no earlier pause, bgmStop is false and nothing starts until a
		// play event arrives.
		if (bgmStop) {
			bgmStop = false;
			resumeBgm(new MusicResume());
		}
	}

	@Subscribe
	public void onSettingsUpdated(SettingsUpdated event) {
		// Only "BGMEnable" and "SEEnable" are read. A present key stores true only for the exact
		// value "on" and false for any other value; an absent key leaves the stored option
		// unchanged. Nothing playing is stopped here, so the new values take effect on the next
		// play request.
		HashMap<String, String> settings = event.settings;
		Boolean isBgmOn;
		String bgm = settings.get("BGMEnable");
		if (bgm != null) {
			isBgmOn = bgm.equals("on");
			preferences.setBoolean("option_bgm", isBgmOn);
		}
		Boolean isSeOn;
		String se = settings.get("SEEnable");
		if (se != null) {
			isSeOn = se.equals("on");
			preferences.setBoolean("option_se", isSeOn);
		}
	}

	@Subscribe
	public void onMusicChangeEvent(MusicChange event) {
		String musicTag = event.musicTag;
		// Null or empty tags are ignored and the previous tag is kept. The new tag is only
		// recorded; it plays on the next empty play request or resume.
		if (musicTag != null && !musicTag.equalsIgnoreCase("")) {
			tagBgmName = musicTag;
		}
	}

	@Subscribe
	public void onLoadFinished(LoadFinishedEvent event) {
		// An empty id makes playBgm use tagBgmName, so loading ends by playing the last tagged
		// track.
		playBgm(new MusicPlay("", false));
	}

	@Subscribe
	public void playBgm(MusicPlay event) {
		// Example: MusicPlay("", false) with tagBgmName "title" and bgmName "" resolves to
		// "title", which differs from bgmName. The old player is released, sound/title.mp3 is
		// loaded, looped and started. A second identical request only calls start, and only if the
		// track is not playing.
		String _bgmName = event.soundId;
		if (StringUtils.isEmpty(_bgmName)) {
			_bgmName = tagBgmName;
		}
		UtilsLog.printdLog(TAG, "BGM start [" + _bgmName + "]");

		// Checked before taking the lock, so a paused fragment returns without waiting on it.
		if (bgmStop)
			return;

		bgmMutex.lock();

		// Every return after lock() must unlock first, as this branch does.
		if (!preferences.getBoolean("option_bgm", true)) {
			// BGM鳴動しない場合はBGMを停止
			stopBgm(new MusicStop(false));
			bgmMutex.unlock();
			return;
		}
		// The ids "stop" and "restart" act as commands, not asset names.
		if (_bgmName.equals("stop")) {
			stopBgm(new MusicStop(false));
		} else if (_bgmName.equals("restart")) {
			resumeBgm(new MusicResume());
		} else {
			if (!bgmName.equals(_bgmName)) {
				stopBgm(new MusicStop(false));
				if (bgm != null) {
					bgm.reset();
					bgm.release();
					bgm = null;
				}
				AssetFileDescriptor afd = null;
				try {
					afd = getActivity().getAssets().openFd(
							"sound/" + _bgmName + ".mp3");
					if (afd != null) {
						bgm = new MediaPlayer();
						bgm.setAudioStreamType(AudioManager.STREAM_MUSIC);
						bgm.setDataSource(afd.getFileDescriptor(),
								afd.getStartOffset(), afd.getLength());
						bgm.setVolume(1.0f, 1.0f);
						// Looping keeps the track repeating, so bgm does not reach completion and
						// its completion listener is not called.
						bgm.setLooping(true);
						bgm.setOnErrorListener(new OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								return false;
							}
						});
						bgm.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
							@Override
							public void onVideoSizeChanged(MediaPlayer mp,
									int width, int height) {
							}
						});
						bgm.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp,
									int percent) {
							}
						});
						bgm.setOnInfoListener(new OnInfoListener() {

							@Override
							public boolean onInfo(MediaPlayer mp, int what,
									int extra) {
								return false;
							}
						});
						bgm.setOnSeekCompleteListener(new OnSeekCompleteListener() {

							@Override
							public void onSeekComplete(MediaPlayer mp) {
							}
						});
						bgm.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaplayer) {
							}
						});
						// Replaces the seek listener set above, since a MediaPlayer keeps a single
						// listener of each kind.
						bgm.setOnSeekCompleteListener(new OnSeekCompleteListener() {
							/** Called when a seek operation has been completed. */
							public void onSeekComplete(MediaPlayer mp) {
							}
						});
						bgm.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaplayer) {
							}
						});
						// prepare() blocks until the player is ready to start.
						bgm.prepare();
						afd.close();
					}
				} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				// Recorded whether or not loading succeeded, so a later request for the same id
				// skips the reload and goes straight to the start step.
				bgmName = _bgmName;
			}
			try {
				if (bgm != null) {
					// The isPlaying check turns a repeat request for the playing track into a
					// no-op instead of a restart.
					if (!bgm.isPlaying()) {
						bgm.start();
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		bgmMutex.unlock();
		UtilsLog.printdLog(TAG + "playBgm", "end  [" + _bgmName + "]");
	}

	@Subscribe
	public void stopBgm(MusicStop event) {
		// With isContinue true the rewind is skipped; playJingle uses this so BGM is not sent back
		// to the start.
		boolean isContinue = event.isContinue;
		UtilsLog.printdLog(TAG + "stopBgm", "start");
		try {
			if (bgm != null) {
				// Only a playing track is stopped; a paused or stopped bgm is left as it is.
				if (bgm.isPlaying()) {
					UtilsLog.printdLog(TAG + "stopBgm", "bgm isPlaying");
					bgm.stop();
					// After stop() a MediaPlayer must be prepared again before start() can
					// succeed, so the player is re-prepared here to stay playable.
					bgm.prepare();
					if (!isContinue) {
						bgm.seekTo(0);
					}
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "stopBgm", "end");
	}

	@Subscribe
	public void pauseBgm(MusicPause event) {
		UtilsLog.printdLog(TAG + "pauseBgm", "start");
		try {
			if (bgm != null) {
				if (bgm.isPlaying()) {
					UtilsLog.printdLog(TAG + "pauseBgm", "bgm isPlaying");
					// pause() keeps the position, and a later start() continues from it.
					bgm.pause();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "pauseBgm", "end");
	}

	@Subscribe
	public void resumeBgm(MusicResume event) {
		UtilsLog.printdLog(TAG + "resumeBgm", "start [" + bgmStop + "]");
		try {
			UtilsLog.printdLog(TAG + "resumeBgm", "[" + bgm + "]");
			// Does nothing before the first track is loaded, while bgmStop is set, or while bgm is
			// playing.
			if (bgm != null && !bgmStop && !bgm.isPlaying()) {
				playBgm(new MusicPlay(tagBgmName, false));
			} else {
				UtilsLog.printdLog(TAG + "resumeBgm",
						"bgm is null or bgm isPlaying");
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "resumeBgm", "end");
	}

	@Subscribe
	public void playSe(SePlay event) {
		String _seName = event.soundId;
		long sleeptime = event.time;
		UtilsLog.printdLog(TAG + "playSe", "start [" + _seName + "]");
		// For an empty id or while bgmStop is set, this returns without touching the current
		// effect.
		if (StringUtils.isEmpty(_seName))
			return;

		if (bgmStop)
			return;

		// The pending start is cancelled and the current effect stopped before the SE option is
		// checked, so with effects off a request still silences the one already running.
		if (seTimer != null) {
			seTimer.cancel();
			seTimer = null;
		}
		stopSe(new SeStop());

		if (!preferences.getBoolean("option_se", true)) {
			return;
		}
		if (!seName.equals(_seName)) {
			if (se != null) {
				se.reset();
				se.release();
				se = null;
			}

			AssetFileDescriptor afd = null;
			try {
				afd = getActivity().getAssets().openFd(
						"sound/" + _seName + ".mp3");
				if (afd != null) {
					se = new MediaPlayer();
					se.setAudioStreamType(AudioManager.STREAM_MUSIC);
					se.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					se.setVolume(1.0f, 1.0f);
					se.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaplayer) {
						}
					});
					se.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						/** Called when a seek operation has been completed. */
						public void onSeekComplete(MediaPlayer mp) {
						}
					});
					se.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaplayer) {
						}
					});
					se.prepare();
					afd.close();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			seName = _seName;
		}

		if (se != null) {
			seTimer = new Timer();
			// Runs on the Timer's thread after sleeptime milliseconds and reads the se field when
			// it fires, not when it is scheduled.
			seTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						se.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}, sleeptime);
		}
		UtilsLog.printdLog(TAG + "playSe", "end  [" + _seName + "]");
	}

	@Subscribe
	public void stopSe(SeStop event) {
		UtilsLog.printdLog(TAG + "stopSe", "start");
		try {
			// Unlike the other stop methods, this does not check isPlaying, so a paused effect is
			// also stopped and rewound.
			if (se != null) {
				UtilsLog.printdLog(TAG + "stopSe", "se.isPlaying");
				se.stop();
				se.prepare();
				se.seekTo(0);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "stopSe", "end");
	}

	/**
	 * Called only from pauseSound.
	 */
	private void pauseSe() {
		UtilsLog.printdLog(TAG + "pauseSe", "start");
		try {
			if (se != null) {
				if (se.isPlaying()) {
					UtilsLog.printdLog(TAG + "stopSe", "se.isPlaying");
					se.pause();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "pauseSe", "end");
	}

	@Subscribe
	public void playVoice(VoicePlay event) {
		/**
		 * 音声
		 */
		String _voiceName = event.soundId;
		long sleeptime = event.time;
		UtilsLog.printdLog(TAG + "playVoice", "start [" + _voiceName + "]");
		if (StringUtils.isEmpty(_voiceName))
			return;

		if (bgmStop)
			return;

		// Voice has no on/off option; every new request stops the current voice and cancels any
		// pending start.
		stopVoice(new VoiceStop());
		if (voiceTimer != null) {
			voiceTimer.cancel();
			voiceTimer = null;
		}
		if (!audioName.equals(_voiceName)) {
			if (voice != null) {
				voice.reset();
				voice.release();
				voice = null;
			}

			AssetFileDescriptor afd = null;
			try {
				afd = getActivity().getAssets().openFd(
						"sound/" + _voiceName + ".mp3");
				if (afd != null) {
					voice = new MediaPlayer();
					voice.setAudioStreamType(AudioManager.STREAM_MUSIC);
					voice.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					voice.setVolume(1.0f, 1.0f);
					voice.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaplayer) {
							UtilsLog.printdLog(TAG + "playVoice", "onCompletion");
							// Clears the keep-screen-on flag that was added when this voice was
							// loaded.
							getActivity().getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					});
					voice.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						/** Called when a seek operation has been completed. */
						public void onSeekComplete(MediaPlayer mp) {
						}
					});
					voice.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaplayer) {
						}
					});
					voice.prepare();
					afd.close();
					// Keeps the screen on from the load until the voice completes.
					getActivity().getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			audioName = _voiceName;
		}

		if (voice != null) {
			voiceTimer = new Timer();
			voiceTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						voice.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}, sleeptime);
		}
		UtilsLog.printdLog(TAG + "playVoice", "end  [" + _voiceName + "]");
	}

	@Subscribe
	public void stopVoice(VoiceStop event) {
		UtilsLog.printdLog(TAG + "stopVoice", "start");
		try {
			if (voice != null) {
				// Only a playing voice is stopped; a paused one stays paused at its position.
				if (voice.isPlaying()) {
					UtilsLog.printdLog(TAG + "stopVoice", "voice.isPlaying");
					voice.stop();
					voice.prepare();
					voice.seekTo(0);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "stopVoice", "end");
	}

	private void pauseVoice() {
		UtilsLog.printdLog(TAG + "pauseVoice", "start");
		try {
			if (voice != null) {
				if (voice.isPlaying()) {
					UtilsLog.printdLog(TAG + "pauseVoice", "voice.isPlaying");
					voice.pause();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "pauseVoice", "end");
	}

	/**
	 * Returns true only when a jingle player exists and its start has been scheduled. It returns
	 * false for an empty id, while bgmStop is set, or when the BGM option is off.
	 */
	@Subscribe
	public boolean playJingle(JinglePlay event) {
		/**
		 * Jingle
		 */
		String _jingleName = event.soundId;
		long sleeptime = event.time;
		UtilsLog.printdLog(TAG + "playJingle", "start [" + _jingleName + "]");
		if (StringUtils.isEmpty(_jingleName))
			return false;

		if (bgmStop)
			return false;

		// BGM is stopped without a rewind before the option check, so with BGM off the track is
		// still stopped and false is returned.
		stopBgm(new MusicStop(true));
		stopJingle();
		if (jingleTimer != null) {
			jingleTimer.cancel();
			jingleTimer = null;
		}

		if (!preferences.getBoolean("option_bgm", true)) {
			return false;
		}

		if (!jgName.equals(_jingleName)) {
			if (jingle != null) {
				jingle.reset();
				jingle.release();
				jingle = null;
			}

			AssetFileDescriptor afd = null;
			try {
				afd = getActivity().getAssets().openFd(
						"sound/" + _jingleName + ".mp3");
				if (afd != null) {
					jingle = new MediaPlayer();
					jingle.setAudioStreamType(AudioManager.STREAM_MUSIC);
					jingle.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					jingle.setVolume(1.0f, 1.0f);
					jingle.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mediaplayer) {
						}
					});
					jingle.setOnSeekCompleteListener(new OnSeekCompleteListener() {
						/** Called when a seek operation has been completed. */
						public void onSeekComplete(MediaPlayer mp) {
						}
					});
					jingle.setOnPreparedListener(new OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mediaplayer) {
						}
					});
					jingle.prepare();
					afd.close();

					// Replaces the empty completion listener set above. When the jingle ends, BGM
					// restarts under bgmName, which matches the loaded track, so playBgm skips the
					// reload and only calls start.
					jingle.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaplayer) {
							playBgm(new MusicPlay(bgmName, false));
						}
					});
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jgName = _jingleName;
		}

		boolean flag = false;

		// flag is true exactly when a start is scheduled, and playJingle returns it.
		if (jingle != null) {
			flag = true;
			jingleTimer = new Timer();
			jingleTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						jingle.start();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}, sleeptime);
		}

		UtilsLog.printdLog(TAG + "playJingle", "end  [" + _jingleName + "]");

		return flag;
	}

	private void stopJingle() {
		UtilsLog.printdLog(TAG + "stopJingle", "start");
		try {
			if (jingle != null) {
				if (jingle.isPlaying()) {
					UtilsLog.printdLog(TAG + "stopJingle", "jingle.isPlaying");
					jingle.stop();
					jingle.prepare();
					jingle.seekTo(0);
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "stopJingle", "end");
	}

	private void pauseJingle() {
		UtilsLog.printdLog(TAG + "pauseJingle", "start");
		try {
			if (jingle != null) {
				if (jingle.isPlaying()) {
					UtilsLog.printdLog(TAG + "pauseJingle", "jingle.isPlaying");
					jingle.pause();
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		UtilsLog.printdLog(TAG + "pauseJingle", "end");
	}

	/**
	 * Pauses all four players in place so each keeps its position; afterwards only bgm is resumed,
	 * through resumeBgm.
	 */
	private void pauseSound() {
		UtilsLog.printdLog(TAG + "pauseSound", "start");
		pauseBgm(new MusicPause());
		pauseSe();
		pauseVoice();
		pauseJingle();
		UtilsLog.printdLog(TAG + "pauseSound", "end");
	}
}
