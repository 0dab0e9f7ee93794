/*
 * Opened and TimedOut each carry one url in a public, non-final field that any holder can
 * reassign.
 */
package jp.ne.d2c.venusr.event;

public class ConnectionEvents {

    static public class Opened {
        public String url;

        public Opened(String url) {
            this.url = url;
        }
    }

    static public class TimedOut {
        public String url;

        public TimedOut(String url) {
            this.url = url;
        }
    }
}
