/*
 * Immutable sound event holders: play requests carry a sound id, with a boolean for music and a
 * long delay for voice, jingle and se. The stop, pause and resume types carry nothing except
 * MusicStop's single flag. Strings and maps are stored exactly as passed in.
 */
package jp.ne.d2c.venusr.event;

import java.util.HashMap;

public class SoundEvents {

    static public class MusicPlay {
        public final String soundId;
        public final boolean afterJingle;

        public MusicPlay(String soundId, boolean afterJingle) {
            this.soundId = soundId;
            this.afterJingle = afterJingle;
        }
    }

    static public class MusicResume {
    }

    static public class MusicPause {
    }

    static public class MusicStop {
        /**
         * Set from the constructor argument keepSoundId; the field and parameter names differ but
         * hold the same value.
         */
        public final boolean isContinue;

        public MusicStop(boolean keepSoundId) {
            this.isContinue = keepSoundId;
        }
    }

    /**
     * The delay argument is stored in time. No unit is fixed here.
     */
    static public class VoicePlay {
        public final String soundId;
        public final long time;

        public VoicePlay(String id, long delay) {
            soundId = id;
            time = delay;
        }
    }

    static public class VoiceStop {
    }

    /**
     * The delay argument is stored in time, as in VoicePlay.
     */
    static public class JinglePlay {
        public final String soundId;
        public final long time;

        public JinglePlay(String id, long delay) {
            soundId = id;
            time = delay;
        }
    }

    static public class MusicChange {
        /**
         * Holds a tag string, not a sound id as the play events do.
         */
        public final String musicTag;

        public MusicChange(String tag) {
            musicTag = tag;
        }
    }

    /**
     * The delay argument is stored in time, as in VoicePlay.
     */
    static public class SePlay {
        public final String soundId;
        public final long time;

        public SePlay(String id, long delay) {
            soundId = id;
            time = delay;
        }
    }

    static public class SeStop {
    }

    static public class SettingsUpdated {
        /**
         * Holds the caller's map itself, so later changes to that map are visible through this
         * field.
         */
        public final HashMap<String, String> settings;

        public SettingsUpdated(HashMap<String, String> pref) {
            settings = pref;
        }
    }
}
