/*
 * Routes a request after UrlUtil.finalizeUrl normalises it, sending "proc" URLs to
 * LocalRequestManager and "http" URLs to ServerRequestManager, and stores the session id and
 * WebView session cookie; initCookieContext must run before saveSession.
 */
package jp.ne.d2c.venusr.pro.http;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.libs.CommonDefine;

import junit.framework.Assert;

/**
 * リクエスト処理を振り分けるshotcut classです
 */
public class RequestDispatcher {
	
	/**
	 * URLから判定をし、リクエストを振り分けます。
	 * @param _request
	 */
	public static void sendRequest(String _request, String _method, String _data, CommonDefine.REQUESTTYPE _type) {
		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper());
		String request = UrlUtil.finalizeUrl(_request);
		// A string with neither prefix is dropped without notice.
		if (request.startsWith("proc")) {
			LocalRequestManager.sendRequest(request, _data);
		} else if (request.startsWith("http")) {
			ServerRequestManager.sendRequest(request, _method, _data, _type);
		}
	}
	
	public static void initCookieContext(Context applicationContext) {
		CookieSyncManager.createInstance(applicationContext);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
	}

	public static void saveSession(String _targeturl, String _remotesession) {
		UInfoSingleton.getInstance().setSessionId(_remotesession);
		try {
			String _savedurl = _targeturl.substring(0, _targeturl.indexOf("/", _targeturl.indexOf("://") + "://".length())+1);

			// Throws IllegalStateException, which the catch below logs, if initCookieContext has
			// not run.
			CookieSyncManager.getInstance();			
			CookieManager.getInstance().setCookie(_savedurl, _remotesession);

			UtilsLog.printdLog("RequestDispatcher", "Session cookie saved to URL: " + _savedurl);
		}
		catch(Exception e) {
			UtilsLog.printeLog("RequestDispatcher", "Error saving cookie: "+Log.getStackTraceString(e));
		}
	}
}
