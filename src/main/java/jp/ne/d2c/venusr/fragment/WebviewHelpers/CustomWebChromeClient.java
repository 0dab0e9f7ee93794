/*
 * Routes page JavaScript console output and alert() calls from a WebView into the debug log
 * instead of the default console and dialog handling.
 */
package jp.ne.d2c.venusr.fragment.WebviewHelpers;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.ne.d2c.venusr.UtilsLog;

/**
 * WebViewのclient
 */
public class CustomWebChromeClient extends WebChromeClient {

    private static final String TAG = "CustomWebChromeClient";

    public CustomWebChromeClient() {
    }

    @Override
    /**
    * javascriptの出力するためのメソッド
    * */
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Uses the same log format as the ConsoleMessage overload, so both paths produce identical
        // lines.
        UtilsLog.printdLog(TAG, message + " -- From line "
                 + lineNumber + " of "
                 + sourceID);
    }

    /**
     * javascriptの出力
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        UtilsLog.printdLog(TAG, consoleMessage.message() + " -- From line "
                                         + consoleMessage.lineNumber() + " of "
                                         + consoleMessage.sourceId());
        // Returning true marks the message as handled by this client.
        return true;
    }

    /**
     * アラートをログに出力して確定するメソッド
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        UtilsLog.printdLog(TAG, message + " -- From URL :" + url);
        // Confirming at once lets the script's alert() call return without any dialog; returning
        // true below tells the WebView not to show its own.
        result.confirm();
        return true;
    }

}
