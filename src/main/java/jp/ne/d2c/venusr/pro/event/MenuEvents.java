/*
 * MenuClosed holds the next URL given at construction, stored as is, including null.
 */
package jp.ne.d2c.venusr.pro.event;

public class MenuEvents {

    public static class MenuClosed {

        public final String nextUrl;

        public MenuClosed(String nextUrl) {
            this.nextUrl = nextUrl;
        }
    }

}
