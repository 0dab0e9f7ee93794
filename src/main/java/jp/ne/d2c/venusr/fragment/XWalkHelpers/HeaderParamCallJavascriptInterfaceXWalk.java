/*
 * The Crosswalk counterpart of the WebView header-param bridge. It keeps the text after the first
 * "?", splits it on "&" and then "=" into a map, and posts the map as a HeaderParamEvent through
 * postOnMainThread without logging it. No "?" or nothing after it gives an empty map that is still
 * posted. A null argument fails at indexOf.
 */
package jp.ne.d2c.venusr.fragment.XWalkHelpers;

import java.util.HashMap;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.HeaderParamEvent;

import org.xwalk.core.JavascriptInterface;

/**
 * header param インターフェイス.
 * @class HeaderParamCallJavascriptInterfaceXWalk
 */
public class HeaderParamCallJavascriptInterfaceXWalk {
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
				// A pair with no "=" maps its whole text to "". "k=" keeps an empty value because
				// of the -1 limit. Repeated keys keep the last value.
				String[] data = params[i].split("=", -1);
				// "=" の無いパラメータは空文字を値とする
				param.put(data[0], data.length > 1 ? data[1] : "");
			}
		}
		EventBus.getInstance().postOnMainThread(new HeaderParamEvent(param));
	} // end callHeaderParam()
}//end HeaderParamCallJavascriptInterfaceXWalk.java
