/*
 * Request messages for the sound layer, one nested class per action: music play, stop, pause,
 * resume and crossfade, jingle, voice and sound-effect play, voice and effect stop, plus a
 * SettingsUpdated notice carrying a settings map. Each class stores its arguments in final fields
 * at construction without checks, and MusicPause, MusicResume, VoiceStop and SeStop carry nothing
 * but their type. Play requests for jingles, voices and effects share one shape, a sound id with a
 * long time value, so code handling one can mirror the others.
 */
package jp.ne.d2c.venusr.pro.event;

import java.util.HashMap;

/**
 * サウンド関連のイベント定義
 */
public class SoundEvents {
    /**
     * 設定値読み込み完了時に発生する
     */
    public static class SettingsUpdated {
        /**
         * The settings map is kept by reference, not copied, so edits made to it after
         * construction are visible through this field.
         */
        public final HashMap<String, String> settings;

        public SettingsUpdated(HashMap<String, String> settings) {
            this.settings = settings;
        }
    }
    
    /**
     * 音楽再生を要求する
     */
    public static class MusicPlay {
        public final String soundId;
        /**
         * afterJingle is only recorded here; this class does not decide playback order.
         */
        public final boolean afterJingle;
        
        public MusicPlay(String soundId, boolean afterJingle) {
            this.soundId = soundId;
            this.afterJingle = afterJingle;
        }
    }
    
    /**
     * 音楽停止を要求する
     */
    public static class MusicStop {
        /**
         * isContinue is a plain flag stored with the stop request; nothing in this class reads it.
         */
        public final boolean isContinue;

        public MusicStop(boolean isContinue) {
            this.isContinue = isContinue;
        }
    }

    /**
     * 音楽一時停止を要求する
     */
    public static class MusicPause {
    }

    /**
     * 音楽再開を要求する
     */
    public static class MusicResume {
    }
    
    /**
     * BGMをcrossfadeする
     */
    public static class MusicChange {
        public final String musicTag;

        public MusicChange(String musicTag) {
            this.musicTag = musicTag;
        }
    }

    /**
     * ジングルの再生を要求する
     */
    public static class JinglePlay {
        public final String soundId;
        /**
         * time is a long with no unit or range enforced here, so any value, including zero or a
         * negative number, is accepted.
         */
        public final long time;
        
        public JinglePlay(String soundId, long time) {
            this.soundId = soundId;
            this.time = time;
        }
    }
        
    /**
     * 音声再生を要求する
     */
    public static class VoicePlay {
        public final String soundId;
        /**
         * Same id-and-time shape as JinglePlay, with time likewise unchecked.
         */
        public final long time;
        
        public VoicePlay(String soundId, long time) {
            this.soundId = soundId;
            this.time = time;
        }
    }
    
    /**
     * 音声停止を要求する
     */
    public static class VoiceStop {
    }

    /**
     * SE再生を要求する
     */
    public static class SePlay {
        public final String soundId;
        /**
         * Same id-and-time shape as JinglePlay and VoicePlay, with time unchecked.
         */
        public final long time;
        
        public SePlay(String soundId, long time) {
            this.soundId = soundId;
            this.time = time;
        }
    }

    /**
     * SE停止を要求する
     */
    public static class SeStop {
    }

}
