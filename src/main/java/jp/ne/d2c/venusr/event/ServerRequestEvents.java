/*
 * Started carries a url, Succeeded carries a markup string alongside the url, method and param,
 * and Failed carries nothing, so no error detail travels with a failure.
 */
package jp.ne.d2c.venusr.event;

public class ServerRequestEvents {

    static public class Started {
        public final String url;

        public Started(String url) {
            this.url = url;
        }
    }

    static public class Succeeded {
        public final String markup;
        public final String url;
        public final String method;
        public final String param;

        public Succeeded(String markup, String url, String method, String param) {
            this.markup = markup;
            this.url = url;
            this.method = method;
            this.param = param;
        }
    }

    static public class Failed {
    }
}
