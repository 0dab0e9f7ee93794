/*
 * Three nested classes cover a server request's stages: Started keeps the URL, Failed has no
 * fields, and Succeeded bundles the returned markup with the url, method and param strings.
 */
package jp.ne.d2c.venusr.pro.event;

/**
 * サーバへのリクエスト関連のイベント
 */
public class ServerRequestEvents {
    
    public static class Started {
        
        public final String url;
        
        public Started(String url) {
            this.url = url;
        }
    
    }
    
    public static class Failed {
    }

    public static class Succeeded {
        
        public final String markup;
        /**
         * url, method and param match the three fields of LinkEvents.Click, so values taken from a
         * click can be passed along unchanged.
         */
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

}
