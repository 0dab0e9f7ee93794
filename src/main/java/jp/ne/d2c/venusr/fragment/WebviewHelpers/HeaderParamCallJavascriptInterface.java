/*
 * Turns a query-style string from page JavaScript into a key/value map and posts it to the app as
 * a HeaderParamEvent through the event bus's main-thread path. Everything up to and including the
 * first "?" is dropped. A string without "?" gives an empty map, which is still logged and posted.
 * javascriptParam must not be null, since indexOf is called on it directly.
 */
package jp.ne.d2c.venusr.fragment.WebviewHelpers;

import android.webkit.JavascriptInterface;

import java.util.HashMap;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.HeaderParamEvent;

/**
 * header param インターフェイス.
 * @class HeaderParamCallJavascriptInterface
 */
public class HeaderParamCallJavascriptInterface {
	//====================================================================================================
	// public メソッド
	//====================================================================================================
	/**
	 * javascriptMethod call header param String
	 * @return void
	 * @param  javascriptParam javascriptからの引数
	 */
	@JavascriptInterface
	public void callHeaderParam(String javascriptParam) {
		HashMap<String, String> param = new HashMap<String, String>();
		int index = javascriptParam.indexOf("?");
		String paramMany;
		if(index> -1) {
			paramMany = javascriptParam.substring(index + 1);
		} else {
			paramMany = "";
		}

		if(!StringUtils.isEmpty(paramMany)) {
			String[] params = paramMany.split("&");

			for(int i = 0; i < params.length; i++) {
				// The -1 limit keeps trailing empty parts, so "a=" gives ["a", ""] and an empty
				// value. "a=b=c" keeps only "b". A repeated key keeps the last value: "?a=1&a=2"
				// yields a=2.
				String[] data = params[i].split("=", -1);
				// "=" の無いパラメータは空文字を値とする
				param.put(data[0], data.length > 1 ? data[1] : "");
			}
		}

		UtilsLog.printdLog("callHeaderParam", param.toString());

		EventBus.getInstance().postOnMainThread(new HeaderParamEvent(param));
	} // end callHeaderParam()
}//end HeaderParamCallJavascriptInterface.java
