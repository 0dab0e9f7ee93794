/*
 * Seven nested classes for loading-screen control; all but UpdateTips are fieldless and
 * distinguished only by type. UpdateTips keeps the caller's tips map by reference, not a copy.
 */
package jp.ne.d2c.venusr.pro.event;

import java.util.HashMap;

/**
 * Loading Screen の表示、非表示を制御する
 */
public class LoadingScreenEvents {

    /**
     * Loading画面の表示リクエスト
     */
    public static class RequestShow {
    }

    public static class RequestHide {
    }

    public static class Hiding {
    }

    public static class Showing {
    }

    public static class UpdateTips {

        public final HashMap<String, String> tips;

        public UpdateTips(HashMap<String, String> tips) {
            this.tips = tips;
        }
    }

    public static class IgnoreOneHide {
    }

    public static class ForceHide {
    }
    
}
