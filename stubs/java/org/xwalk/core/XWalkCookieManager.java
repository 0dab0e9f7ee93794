// Stand-in for the Crosswalk renderer's XWalkCookieManager: Crosswalk's own cookie store, which
// only its renderer reads; with no renderer here the calls have nothing to act on.
package org.xwalk.core;

public class XWalkCookieManager {

    public void setAcceptCookie(boolean accept) {
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
    }

    public void setCookie(String url, String value) {
    }

    public void removeExpiredCookie() {
    }
}
