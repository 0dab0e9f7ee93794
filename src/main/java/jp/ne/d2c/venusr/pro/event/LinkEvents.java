package jp.ne.d2c.venusr.pro.event;

public class LinkEvents {

    /**
     * Event fired when click JavaScript interface
     */
    public static class Click {

        /**
         * Click page's URL
         */
        public final String url;

        /**
         * Method to be called in web page
         */
        public final String method;

        /**
         * Parameters to be set to a function
         */
        public final String param;

        /**
         * All three strings are passed through unchanged; method and param name a function to call
         * in the loaded page.
         */
        public Click(String url, String method, String param) {
            this.url = url;
            this.method = method;
            this.param = param;
        }
    }

    public static class Reload {
    }

    /**
     * ForceLoadURL names an explicit target, while LoadDefaultURL carries none and leaves the
     * choice to the subscriber.
     */
    public static class ForceLoadURL {
        public final String url;

        public ForceLoadURL(String url) {
            this.url = url;
        }
    }

    public static class LoadDefaultURL {
    }

}
