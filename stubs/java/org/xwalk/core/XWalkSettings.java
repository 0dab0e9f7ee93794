// Stand-in for the Crosswalk renderer's XWalkSettings (what XWalkView.getSettings() returns):
// keeps the user agent the app reads back; the other settings have nothing to act on.
package org.xwalk.core;

public class XWalkSettings {

    private String userAgent = "";

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setJavaScriptEnabled(boolean enabled) {
    }

    public void setCacheMode(int mode) {
    }

    public void setBuiltInZoomControls(boolean enabled) {
    }

    public void setSupportZoom(boolean support) {
    }

    public void setLoadWithOverviewMode(boolean overview) {
    }

    public void setUseWideViewPort(boolean use) {
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
    }

    public void setDomStorageEnabled(boolean enabled) {
    }
}
