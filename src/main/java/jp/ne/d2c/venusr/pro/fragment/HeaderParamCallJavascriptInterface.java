/*
 * Parses the query part of a URL string passed from page script into a key/value map and posts it
 * as a HeaderParamEvent on the main thread.
 */
package jp.ne.d2c.venusr.pro.fragment;

import java.util.HashMap;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.HeaderParamEvent;

class HeaderParamCallJavascriptInterface{
	//コンストラクタ
	public HeaderParamCallJavascriptInterface() {
	}

	public void callHeaderParam(String request)
	{
		UtilsLog.printdLog("callHeaderParam",request);
	    String request_query = "";
	    HashMap<String, String> query_map = new HashMap<String, String>();

	    // クエリ部分以外を削る
	    int query_index = request.indexOf("?");
	    // With no '?' the query stays empty and an empty map is still posted.
	    if( query_index > -1) request_query = request.substring(query_index+1);

	    // パラメータからMAPを生成
		if( !StringUtils.isEmpty(request_query) )
		{
			String[] query_split = request_query.split("&");
			for(int n=0 ; n< query_split.length ; n++ )
			{
				// The -1 limit keeps empty values, so 'a=' yields an empty value; 'a=b=c' maps a
				// to b only. A repeated key keeps its last value, and no URL decoding is done.
				String[] query = query_split[n].split("=", -1);
				// "="のないパラメータは値を空文字とする
				query_map.put(query[0], query.length > 1 ? query[1] : "");
			}
		}
		UtilsLog.printdLog("callHeaderParam",query_map.toString());

		//Event Post
		EventBus.getInstance().postOnMainThread(new HeaderParamEvent(query_map));
	}
}
