/*
 * Click carries url, method and param strings; ForceLoadURL carries only a url; LoadDefaultURL and
 * Reload are field-less markers that differ only by class.
 */
package jp.ne.d2c.venusr.event;

public class LinkEvents {

    static public class Click {
        public final String url;
        public final String method;
        public final String param;

        public Click(String url, String method, String param) {
            this.url = url;
            this.method = method;
            this.param = param;
        }
    }

    static public class LoadDefaultURL {
    }

    static public class ForceLoadURL {
        public final String url;

        public ForceLoadURL(String url) {
            this.url = url;
        }
    }

    static public class Reload {
    }
}
