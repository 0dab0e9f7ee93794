/*
 * Plays four kinds of sound from the app's assets: a looping background track, jingles, sound
 * effects and voice. Each kind has its own MediaPlayer, and each player is kept and reused while
 * the same id is asked for again. Requests arrive as event-bus messages while the fragment is
 * started, and each id maps to the asset "sound/<id>.mp3". The bgmStop flag is set in onPause and
 * blocks every new play request until onResume, or the unlock receiver, clears it and restarts the
 * background track. A jingle halts the background track without rewinding it, and the background
 * track is started again when the jingle completes.
 */
package jp.ne.d2c.venusr.fragment;

import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.event.LoadFinishedEvent;
import jp.ne.d2c.venusr.event.SoundEvents;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;

public class SoundFragment extends Fragment {
    private static final String TAG = "SoundFragment.";

    /**
     * Id of the asset currently loaded in each player: BGM, jingle, sound effect and voice
     * (audioName). A request whose id equals the stored one reuses the player, and any other id
     * rebuilds it.
     */
    private String bgmName = "";
    private String jgName = "";
    private String seName = "";
    private String audioName = "";
    /**
     * Fallback BGM id, used when a play request carries an empty id, and the track resumeBgm
     * restarts when set.
     */
    private String tagBgmName = "";

    private MediaPlayer bgm = null;
    private MediaPlayer jingle = null;
    private MediaPlayer se = null;
    private MediaPlayer voice = null;

    /**
     * True from onPause until the user can interact again. While it is true, playBgm, playSe,
     * playVoice and playJingle return at once, so requests made in that time are dropped, not
     * queued.
     */
    private boolean bgmStop = false;

    /**
     * Each timer delays the start of its player by the event's time in milliseconds. The play
     * methods cancel the old timer before scheduling a new one, so only the latest pending start
     * fires.
     */
    private Timer jingleTimer = null;
    /**
     * A fair lock held by playBgm for the whole stop, load and start sequence. It must be
     * reentrant because a "restart" request calls resumeBgm, which calls playBgm again while the
     * lock is held.
     */
    private Lock bgmMutex = new ReentrantLock(true);
    private Timer seTimer = null;
    private Timer voiceTimer = null;

    private SharedPreferencesWrapper preferences;

    /**
     * Registered only when onResume finds the screen locked, and it unregisters itself on its
     * first broadcast.
     */
    private UnLockReceiver receiver = new UnLockReceiver();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, before onStart registers on the bus, so every subscriber method below can
        // read the settings.
        preferences = new SharedPreferencesWrapper(getActivity().getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
        // Posted only after registration, so whoever receives it can send sound events knowing
        // this fragment will get them.
        EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once unregistered, sound events posted while the fragment is stopped never reach it.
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
        // The fields are not nulled after release, so this must be the last use of the players.
        for (MediaPlayer player : new MediaPlayer[] { bgm, jingle, se, voice }) {
            if (player != null) {
                player.release();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is set before pausing, so that onResume or the unlock receiver knows there is a
        // track to resume.
        bgmStop = true;
        pauseSound();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A locked screen can resume the activity before the user can see it, so the background
        // track waits for ACTION_USER_PRESENT.
        KeyguardManager keyguardManager
                = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);

        // While the screen is locked, wait for the user to unlock before resuming BGM
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            getActivity().registerReceiver(receiver, filter);
        } else {
            // On the first onResume after creation the flag is still false, so nothing is resumed.
            if (bgmStop) {
                bgmStop = false;
                resumeBgm(new SoundEvents.MusicResume());
            }
        }
    }

    @Subscribe
    public void onSettingsUpdated(SoundEvents.SettingsUpdated event) {
        // Only the exact value "on" enables. Any other value disables, and a missing key leaves
        // the stored preference as it is. For example {"BGMEnable":"off"} sets option_bgm to false
        // and leaves option_se alone. The change is applied at the next play request, so a sound
        // already playing keeps playing.
        HashMap<String, String> settings = event.settings;
        String bgm = settings.get("BGMEnable");
        if (bgm != null) {
            preferences.setBoolean("option_bgm", bgm.equals("on"));
        }

        String se = settings.get("SEEnable");
        if (se != null) {
            preferences.setBoolean("option_se", se.equals("on"));
        }
    }

    @Subscribe
    public void onMusicChangeEvent(SoundEvents.MusicChange event) {
        String musicTag = event.musicTag;
        // The tag is only stored here, and no playback starts. A null or empty tag keeps the
        // previous one.
        if ((musicTag != null) && (!musicTag.equalsIgnoreCase(""))) {
            tagBgmName = musicTag;
        }
    }

    @Subscribe
    public void onLoadFinished(LoadFinishedEvent event) {
        // The empty id makes playBgm fall back to tagBgmName, so loading ends with the tagged
        // track.
        playBgm(new SoundEvents.MusicPlay("", false));
    }

    @Subscribe
    public void playBgm(SoundEvents.MusicPlay event) {
        String soundId = event.soundId;
        // A request with no id plays the track last named by MusicChange.
        if (StringUtils.isEmpty(soundId)) {
            soundId = tagBgmName;
        }
        UtilsLog.printdLog(TAG, "BGM start [" + soundId + "]");

        if (bgmStop) {
            return;
        }

        // The lock is taken only after the bgmStop check. Both exits below release it: the early
        // return when BGM is disabled, and the end of the method.
        bgmMutex.lock();

        // When BGM is disabled in settings, a playing track is stopped and rewound, but its player
        // is kept.
        if (!preferences.getBoolean("option_bgm", true)) {
            stopBgm(new SoundEvents.MusicStop(false));
            bgmMutex.unlock();
            return;
        }
        // "stop" and "restart" are command ids and are never looked up as assets.
        if (soundId.equals("stop")) {
            stopBgm(new SoundEvents.MusicStop(false));
        } else if (soundId.equals("restart")) {
            // This re-enters playBgm through resumeBgm. It restarts only when a player exists and
            // is not already playing.
            resumeBgm(new SoundEvents.MusicResume());
        } else {
            // For a new id, the current track is stopped and its player is released before a new
            // one is built. For the same id, the existing player is only started below if it is
            // not playing.
            if (!bgmName.equals(soundId)) {
                stopBgm(new SoundEvents.MusicStop(false));

                if (null != bgm) {
                    bgm.reset();
                    bgm.release();
                    bgm = null;
                }

                try {
                    AssetFileDescriptor fileDescriptor
                            = getActivity().getAssets().openFd("sound/" + soundId + ".mp3");
                    if (null != fileDescriptor) {
                        bgm = new MediaPlayer();
                        bgm.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The descriptor points into the package file, so the offset and length
                        // are needed to pick out the one asset.
                        bgm.setDataSource(fileDescriptor.getFileDescriptor(),
                                fileDescriptor.getStartOffset(),
                                fileDescriptor.getLength());
                        bgm.setVolume(1f, 1f);
                        // Looping keeps the background track playing until it is stopped or
                        // paused.
                        bgm.setLooping(true);
                        bgm.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                return false;
                            }
                        });
                        bgm.setOnVideoSizeChangedListener(
                                new MediaPlayer.OnVideoSizeChangedListener() {
                                    @Override
                                    public void onVideoSizeChanged(
                                            MediaPlayer mp, int width, int height) {
                                    }
                                }
                                                         );
                        bgm.setOnBufferingUpdateListener(
                                new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                    }
                                }
                                                        );
                        bgm.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                return false;
                            }
                        });
                        bgm.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                            }
                        });
                        bgm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                            }
                        });
                        bgm.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                            }
                        });
                        bgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                            }
                        });

                        // Prepared synchronously, so the start call below finds a ready player.
                        bgm.prepare();
                        fileDescriptor.close();
                    }
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bgmName = soundId;
            }
            try {
                // The isPlaying check keeps a repeated request from disturbing a track already
                // playing. A paused track carries on from where it was paused.
                if ((bgm != null) && (!bgm.isPlaying())) {
                    bgm.start();
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bgmMutex.unlock();

        UtilsLog.printdLog(TAG + "playBgm", "end  [" + soundId + "]");
    }

    @Subscribe
    public void stopBgm(SoundEvents.MusicStop event) {
        // When isContinue is true, the track is not rewound to the start. Jingles use this, and
        // every other caller passes false.
        boolean isContinue = event.isContinue;
        UtilsLog.printdLog(TAG + "stopBgm", "start");

        try {
            if ((null != bgm) && (bgm.isPlaying())) {
                UtilsLog.printdLog(TAG + "stopBgm", "bgm isPlaying");
                // A stopped MediaPlayer cannot start again until it is prepared, so prepare puts
                // it back in a startable state. A paused track is left alone because of the
                // isPlaying check.
                bgm.stop();
                bgm.prepare();
                if (!isContinue) {
                    bgm.seekTo(0);
                }
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "stopBgm", "end");
    }

    @Subscribe
    public void pauseBgm(SoundEvents.MusicPause event) {
        UtilsLog.printdLog(TAG + "pauseBgm", "start");

        try {
            // A paused player keeps its position, so a later start continues from there.
            if ((null != bgm) && (bgm.isPlaying())) {
                UtilsLog.printdLog(TAG + "pauseBgm", "bgm isPlaying");
                bgm.pause();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "pauseBgm", "end");
    }

    @Subscribe
    public void resumeBgm(SoundEvents.MusicResume event) {
        UtilsLog.printdLog(TAG + "resumeBgm", "start [" + bgmStop + "]");

        try {
            UtilsLog.printdLog(TAG + "resumeBgm", "[" + bgm + "]");
            // Nothing restarts when no track was ever loaded, while paused, or while already
            // playing. The restart goes through playBgm with tagBgmName, so a tag changed in the
            // meantime loads that track instead; with no tag the loaded track restarts.
            if ((null != bgm) && (!bgmStop) && (!bgm.isPlaying())) {
                // For example, with tag "battle" and loaded track "field", this call switches to
                // "battle". With an empty tag it restarts "field" on the same player.
                playBgm(new SoundEvents.MusicPlay(StringUtils.isEmpty(tagBgmName) ? bgmName : tagBgmName, false));
            } else {
                UtilsLog.printdLog(TAG + "resumeBgm", "bgm is null or bgm isPlaying");
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "resumeBgm", "end");
    }

    @Subscribe
    public void playSe(SoundEvents.SePlay event) {
        String soundId = event.soundId;
        // The delay, in milliseconds, before the effect starts.
        final long sleeptime = event.time;
        UtilsLog.printdLog(TAG + "playSe", "start [" + soundId + "]");

        if (StringUtils.isEmpty(soundId)) {
            return;
        }

        if (bgmStop) {
            return;
        }

        // A pending delayed start of the previous effect is dropped so that it cannot fire after
        // this request.
        if (seTimer != null) {
            seTimer.cancel();
            seTimer = null;
        }

        // Repeating the same effect pauses it and rewinds it, so it plays again from the start. A
        // different effect stops the current one instead.
        if (seName.equals(soundId)) {
            pauseSe();
            try {
                if (null != se) {
                    se.seekTo(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            stopSe(new SoundEvents.SeStop());
        }

        // This check comes after the stop, so with effects disabled a new request still silences
        // the previous effect but plays nothing.
        if (!preferences.getBoolean("option_se", true)) {
            return;
        }

        // A new effect is prepared asynchronously, and its delayed start is scheduled from the
        // onPrepared callback instead of right away.
        if (!seName.equals(soundId)) {
            if (null != se) {
                se.reset();
                se.release();
                se = null;
            }

            try {
                AssetFileDescriptor fileDescriptor
                        = getActivity().getAssets().openFd("sound/" + soundId + ".mp3");

                if (null != fileDescriptor) {
                    se = new MediaPlayer();
                    se.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    se.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength());
                    se.setVolume(1f, 1f);
                    se.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });
                    se.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                        }
                    });
                    se.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                        }
                    });
                    se.prepareAsync();

                    // This replaces the empty listener set above. The delay counts from the moment
                    // preparation finishes.
                    se.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            startSe(sleeptime);
                        }
                    });
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The name is recorded after the load attempt, whatever the attempt's outcome.
            seName = soundId;
        } else {
            // The same effect is already prepared and was rewound above, so only the delayed start
            // is scheduled.
            startSe(sleeptime);
        }

        UtilsLog.printdLog(TAG + "playSe", "end  [" + soundId + "]");
    }

    /**
     * Schedules se.start on a new Timer thread after sleeptime milliseconds, and stores the timer
     * so the next playSe can cancel it. It does nothing when no effect player exists.
     */
    private void startSe(final long sleeptime) {
        if (se != null) {
            seTimer = new Timer();
            seTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The se field is read when the task runs, not when it is scheduled.
                        se.start();
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, sleeptime);
        }
    }

    @Subscribe
    public void stopSe(SoundEvents.SeStop event) {
        UtilsLog.printdLog(TAG + "stopSe", "start");

        try {
            if ((null != se) && (se.isPlaying())) {
                UtilsLog.printdLog(TAG + "stopSe", "se.isPlaying");
                // As in stopBgm, a stopped player must be prepared before it can start again.
                se.stop();
                se.prepare();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "stopSe", "end");
    }

    /**
     * Used by playSe to halt a repeated effect before rewinding it, and by pauseSound.
     */
    private void pauseSe() {
        UtilsLog.printdLog(TAG + "pauseSe", "start");

        try {
            if ((null != se) && (se.isPlaying())) {
                UtilsLog.printdLog(TAG + "pause", "se.isPlaying");
                se.pause();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "pauseSe", "end");
    }

    @Subscribe
    public void playVoice(SoundEvents.VoicePlay event) {
        String soundId = event.soundId;
        final long time = event.time;
        UtilsLog.printdLog(TAG + "playVoice", "start [" + soundId + "]");

        if (StringUtils.isEmpty(soundId)) {
            return;
        }

        if (bgmStop) {
            return;
        }
        // The current voice is stopped and rewound before anything else, so a repeated id replays
        // from the start.
        stopVoice(new SoundEvents.VoiceStop());

        if (voiceTimer != null) {
            voiceTimer.cancel();
            voiceTimer = null;
        }

        // A new voice id releases the old player and prepares the new asset synchronously.
        if (!audioName.equals(soundId)) {
            if (null != voice) {
                voice.reset();
                voice.release();
                voice = null;
            }

            try {
                AssetFileDescriptor fileDescriptor
                        = getActivity().getAssets().openFd("sound/" + soundId + ".mp3");

                if (null != fileDescriptor) {
                    voice = new MediaPlayer();
                    voice.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    voice.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength());
                    voice.setVolume(1f, 1f);
                    voice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            UtilsLog.printdLog(TAG + "playVoice", "onCompletion");
                            // This clears the keep-screen-on flag added when the voice was loaded,
                            // so the screen stays on only while a voice plays.
                            getActivity()
                                    .getWindow()
                                    .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                    voice.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                        }
                    });
                    voice.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                        }
                    });
                    voice.prepare();
                    fileDescriptor.close();
                    // The flag is added only after a successful prepare, so a failed load does not
                    // keep the screen on.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            audioName = soundId;
        }
        // The voice starts on a timer thread after the event's delay, and any earlier pending
        // start was cancelled above.
        if (voice != null) {
            voiceTimer = new Timer();
            voiceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        voice.start();
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, time);
        }

        UtilsLog.printdLog(TAG + "playVoice", "end  [" + soundId + "]");
    }

    @Subscribe
    public void stopVoice(SoundEvents.VoiceStop event) {
        UtilsLog.printdLog(TAG + "stopVoice", "start");

        try {
            if ((null != voice) && (voice.isPlaying())) {
                UtilsLog.printdLog(TAG + "stopVoice", "voice.isPlaying");
                voice.stop();
                voice.prepare();
                // After stop and prepare, the voice is rewound so that the next start begins at
                // the beginning.
                voice.seekTo(0);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "stopVoice", "end");
    }

    private void pauseVoice() {
        UtilsLog.printdLog(TAG + "pauseVoice", "start");
        try {
            if ((null != voice) && (voice.isPlaying())) {
                UtilsLog.printdLog(TAG + "pauseVoice", "voice.isPlaying");
                voice.pause();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "pauseVoice", "end");
    }

    @Subscribe
    public boolean playJingle(SoundEvents.JinglePlay event) {
        String soundId = event.soundId;
        final long time = event.time;
        UtilsLog.printdLog(TAG + "playJingle", "start [" + soundId + "]");

        if (StringUtils.isEmpty(soundId)) {
            return false;
        }

        if (bgmStop) {
            return false;
        }

        // The background track stops without being rewound, and it is started again when the
        // jingle completes.
        stopBgm(new SoundEvents.MusicStop(true));

        stopJingle();
        if (jingleTimer != null) {
            jingleTimer.cancel();
            jingleTimer = null;
        }

        // Jingles follow the BGM setting, not the sound-effect setting. The background track has
        // already been stopped even when that setting is off.
        if (!preferences.getBoolean("option_bgm", true)) {
            return false;
        }

        if (!jgName.equals(soundId)) {
            if (null != jingle) {
                jingle.reset();
                jingle.release();
                jingle = null;
            }

            try {
                AssetFileDescriptor fileDescriptor
                        = getActivity().getAssets().openFd("sound/" + soundId + ".mp3");
                if (null != fileDescriptor) {
                    jingle = new MediaPlayer();
                    jingle.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    jingle.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(),
                            fileDescriptor.getLength());
                    jingle.setVolume(1f, 1f);
                    jingle.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });
                    jingle.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                        }
                    });
                    jingle.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                        }
                    });
                    jingle.prepare();
                    fileDescriptor.close();
                    // Return to the BGM once the jingle has finished
                    jingle.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playBgm(new SoundEvents.MusicPlay(bgmName, false));
                        }
                    });
                }
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            jgName = soundId;
        }

        boolean result = false;
        if (null != jingle) {
            jingleTimer = new Timer();
            jingleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        jingle.start();
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, time);
            // The result reports only that the start was scheduled, not that playback has begun.
            result = true;
        }

        UtilsLog.printdLog(TAG + "playJingle", "end  [" + soundId + "]");
        return result;
    }

    /**
     * Stops, prepares and rewinds the jingle, so a repeat of the same id plays from the start.
     */
    private void stopJingle() {
        UtilsLog.printdLog(TAG + "stopJingle", "start");
        try {
            if ((null != jingle) && (jingle.isPlaying())) {
                UtilsLog.printdLog(TAG + "stopJingle", "jingle.isPlaying");
                jingle.stop();
                jingle.prepare();
                jingle.seekTo(0);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "stopJingle", "end");
    }

    private void pauseJingle() {
        UtilsLog.printdLog(TAG + "pauseJingle", "start");

        try {
            if ((null != jingle) && (jingle.isPlaying())) {
                UtilsLog.printdLog(TAG + "pauseJingle", "jingle.isPlaying");
                jingle.pause();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }

        UtilsLog.printdLog(TAG + "pauseJingle", "end");
    }

    /**
     * Pauses every player without rewinding it. Only the background track is resumed later,
     * through resumeBgm.
     */
    private void pauseSound() {
        UtilsLog.printdLog(TAG + "pauseSound", "start");
        pauseBgm(new SoundEvents.MusicPause());
        pauseSe();
        pauseVoice();
        pauseJingle();
        UtilsLog.printdLog(TAG + "pauseSound", "end");
    }

    /**
     * Stands in for onResume's resume step once the user unlocks the screen, and unregisters
     * itself first so that it runs once per lock.
     */
    private class UnLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != getActivity()) {
                // If the fragment is no longer attached to an activity, the receiver cannot be
                // unregistered from here.
                getActivity().unregisterReceiver(receiver);
            }

            if (bgmStop) {
                bgmStop = false;
                resumeBgm(new SoundEvents.MusicResume());
            }
        }
    }
}
