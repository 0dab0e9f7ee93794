package jp.ne.d2c.venusr.pro.fragment;

import android.webkit.WebView;

/**
 * Javascriptクラスの生成 WEBViewのサイズをJavascriptから取れるようにする
 *
 */
class SizeOfWebViewJavascriptInterface {

	/* メンバ定義 */
	private WebView webview = null;


	/**
	 * コンストラクタ
	 * 
	 * @param webview
	 *                WebView
	 */
	public SizeOfWebViewJavascriptInterface(WebView webview) {
		this.webview = webview;

	}


	/**
	 * webviewの横幅を返す
	 * 
	 * @return width
	 */
	public int SizeOfWidth() {
		return this.webview.getWidth();
	}

	/**
	 * webviewの縦幅を返す
	 * 
	 * @return height
	 */
	public int SizeOfHeight() {
		return this.webview.getHeight();
	}

	/**
	 * webviewの横のスクロール位置を返す
	 * 
	 * @return scrollx
	 */
	public int SizeOfScrollX() {
		return this.webview.getScrollX();
	}

	public int SizeOfScrollY() {
		return this.webview.getScrollY();
	}


}
