/*
 * Preloaded carries the URL it was built with; Use and Cancel have no fields and signal only by
 * their type.
 */
package jp.ne.d2c.venusr.pro.event;

/**
 * Prefetch events set 
 */
public class PrefetchEvents {

    public static class Preloaded {

        public final String url;

        public Preloaded(String url) {
            this.url = url;
        }

    }

    public static class Use {
    }

    public static class Cancel {
    }

}
