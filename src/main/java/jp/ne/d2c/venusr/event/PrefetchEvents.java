/*
 * Preloaded carries one url; Use and Cancel have no fields and differ only by class.
 */
package jp.ne.d2c.venusr.event;

public class PrefetchEvents {

    static public class Preloaded {
        public final String url;

        public Preloaded(String url) {
            this.url = url;
        }
    }

    static public class Use {
    }

    static public class Cancel {
    }
}
