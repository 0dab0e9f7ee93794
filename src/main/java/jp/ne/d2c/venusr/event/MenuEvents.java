/*
 * MenuClosed wraps one nextUrl string, fixed at construction.
 */
package jp.ne.d2c.venusr.event;

public class MenuEvents {
    public static class MenuClosed {
        public final String nextUrl;
        public MenuClosed(String nextUrl) {
            this.nextUrl = nextUrl;
        }
    }
}
