/*
 * The Crosswalk version of the JavaScript bindings. It stores the user agent and pixel ratio in
 * UInfoSingleton, turns link clicks into REQUESTTYPE_NORMAL requests through RequestDispatcher,
 * and writes page log text to the debug log. Storing and requesting are posted to a Handler tied
 * to the constructing thread's Looper rather than run on the bridge thread. Unlike the WebView
 * version, setUserAgent logs only the pixel ratio, at warning level.
 */
package jp.ne.d2c.venusr.fragment.XWalkHelpers;

import android.os.Handler;

import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.http.RequestDispatcher;
import jp.ne.d2c.venusr.libs.CommonDefine;

import org.xwalk.core.JavascriptInterface;

/**
 * プログラム=JAVASCRIPT コミュニケーションインターフェイス.
 * @class JsBindingsXWalk
 */
public class JsBindingsXWalk {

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
		// Setting both values in one runnable keeps the user agent and pixel ratio updated
		// together on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				UtilsLog.printwLog("setUserAgent", "devicePixelRatio=" + devicePixelRatio);
				UInfoSingleton.getInstance().setUseragent(ua);
				UInfoSingleton.getInstance().setDevicePixelRatio(devicePixelRatio);
			}
		});
	}

	@JavascriptInterface
	public void linkClick(final String url, final String method, final String strParam) {
		UtilsLog.printwLog("# HttpConnection", "linkClick2 HttpConntion.connect");

		// Sent later on the handler's thread with url, method and strParam unchanged. The log line
		// above runs at once on the calling thread.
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
}//end JsBindingsXWalk.java
