package jp.ne.d2c.venusr.event;

import java.util.HashMap;

/**
 * Loading-screen event types: only RequestShow and UpdateTips carry data, and the rest are
 * field-less markers told apart by class.
 */
public class LoadingScreenEvents {

    static public class RequestShow {
        /**
         * Public and not final, so any holder of the object can reassign it.
         */
        public String place;

        public RequestShow(String place) {
            this.place = place;
        }
    }

    static public class RequestHide {

    }

    static public class Showing {

    }

    static public class Hiding {

    }

    static public class ForceHide {

    }

    static public class IgnoreOneHide {
    }

    static public class UpdateTips {
        public final HashMap<String, String> tips;

        public UpdateTips(HashMap<String, String> tips) {
            this.tips = tips;
        }
    }
}
