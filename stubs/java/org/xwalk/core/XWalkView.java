// Stand-in for the Crosswalk renderer's XWalkView: the renderer is not rebuilt here, so this is
// a plain, empty view; loads and scripts are dropped and no client is called back.
package org.xwalk.core;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    private final XWalkSettings settings = new XWalkSettings();

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setResourceClient(XWalkResourceClient client) {
    }

    public void setUIClient(XWalkUIClient client) {
    }

    public void addJavascriptInterface(Object object, String name) {
    }

    public void loadUrl(String url) {
    }

    public void loadData(String data, String mimeType, String encoding) {
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
    }

    public void stopLoading() {
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    public void clearFormData() {
    }

    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDestroy() {
    }
}
