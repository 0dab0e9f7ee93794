/*
 * Receives calls from page JavaScript and passes them into the app. The user agent and device
 * pixel ratio are stored in UInfoSingleton, link clicks become normal-type server requests through
 * RequestDispatcher, and page log text goes to the debug log. The store and request steps are
 * posted to a Handler made with the object. They therefore run on the Looper thread that
 * constructed this object rather than on the JavaScript bridge thread that makes the call.
 */
package jp.ne.d2c.venusr.fragment.WebviewHelpers;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.http.RequestDispatcher;
import jp.ne.d2c.venusr.libs.CommonDefine;

/**
 * プログラム=JAVASCRIPT コミュニケーションインターフェイス.
 * @class JsBindings
 */
public class JsBindings {

	//====================================================================================================
	// private フィールド
	//====================================================================================================
	private Handler handler = new Handler();

	//====================================================================================================
	// public メソッド
	//====================================================================================================
	/**
	 * Javascriptから受け取ったUserAgentとdevicePixelRatioを保存するメソッド.
	 * @param  ua UserAgent
	 * @param  devicePixelRatio devicePixelRatio
	 */
	@JavascriptInterface
	public void setUserAgent(final String ua, final String devicePixelRatio) {
		// Both values are set inside one posted runnable, so code on the handler's thread sees the
		// new user agent and the matching pixel ratio together.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// UserAgent取得
				UtilsLog.printdLog("JsBindings.setUserAgent", "UA=" + ua);
				UtilsLog.printdLog("setUserAgent", "devicePixelRatio=" + devicePixelRatio);
				UInfoSingleton.getInstance().setUseragent(ua);
				UInfoSingleton.getInstance().setDevicePixelRatio(devicePixelRatio);
			}
		});
	}

	@JavascriptInterface
	public void linkClick(final String url, final String method, final String strParam) {
		UtilsLog.printdLog("# HttpConnection", "linkClick2 HttpConntion.connect");

		// The first log line runs at once on the calling thread. The request itself is sent later
		// from the handler's thread, with url, method and strParam passed through unchanged and
		// the type always REQUESTTYPE_NORMAL.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// ★サーバーへリクエストする
				RequestDispatcher.sendRequest(url, method, strParam, CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL);
			}
		});
	}

	@JavascriptInterface
	public void logDump(String log){
		UtilsLog.printdLog("HTML LOG:", log);
	}
}//end JsBindings.java
