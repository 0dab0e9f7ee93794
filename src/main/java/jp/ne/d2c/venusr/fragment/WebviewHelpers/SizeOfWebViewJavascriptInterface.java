package jp.ne.d2c.venusr.fragment.WebviewHelpers;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Lets page scripts read the view's current size and scroll offsets. Scripts call these methods by
 * their exact names, so renaming one breaks its callers.
 */
public class SizeOfWebViewJavascriptInterface {

	private WebView webview = null;

	/**
	 * Instantiate the interface and give it a WebView reference/handle
	 * @param _webview
	 */
	public SizeOfWebViewJavascriptInterface(WebView _webview) {
	    webview = _webview;
	}

	/**
	 * Get the Width
	 * @return int webview width
	 */
	@JavascriptInterface
	public int SizeOfWidth() {
	    // Returns 0 until the view has been laid out.
	    return webview.getWidth();
	}

	/**
	 * Get the Height
	 * @return int webview height
	 */
	@JavascriptInterface
	public int SizeOfHeight() {
	    return webview.getHeight();
	}

	/**
	 * Get the ScrollX
	 * @return int webview ScrollX
	 */
	@JavascriptInterface
	public int SizeOfScrollX() {
	    return webview.getScrollX();
	}

	/**
	 * Get the ScrollY
	 * @return int webview ScrollY
	 */
	@JavascriptInterface
	public int SizeOfScrollY() {
	    return webview.getScrollY();
	}

}
