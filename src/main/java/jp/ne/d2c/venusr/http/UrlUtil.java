package jp.ne.d2c.venusr.http;

import java.util.HashMap;
import java.util.Map;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.RequestProcessEvent;

public class UrlUtil {

	public static String finalizeUrl(String url) {
		if(url.contains("http://line.naver.jp/msg/text")) {
			url = "proc://line?param="+url;
		}else if(!url.contains("proc:") && url.contains("mailto:")) {
			url = "proc://" + url;
		}else if(url.indexOf("androidurl") == 0) {
			url = url.replace("androidurl", "http");
		}
		return url;
	}
	
	/**
	 * Any link containing "http" is returned unchanged. Any other link is resolved against the
	 * base URL's directory.
	 */
	public static String makeLinkUrl(String baseUrl, String linkUrl) {
		if(!linkUrl.contains("http")) {
			String currentPageUrlRootPath = baseUrl.substring(0, baseUrl.lastIndexOf("/"));

			String newLinkUrl = linkUrl;
			while(newLinkUrl.indexOf("../") == 0) {
				newLinkUrl = newLinkUrl.substring(3);
				currentPageUrlRootPath = currentPageUrlRootPath.substring(0, currentPageUrlRootPath.lastIndexOf("/"));
			}
			newLinkUrl = currentPageUrlRootPath + "/" + newLinkUrl;
			return newLinkUrl;
		} else {
			return linkUrl;
		}
	}
	
	/**
	 * A "#" anywhere in the URL suppresses the loading view.
	 */
	public static boolean shouldStartWebLoadingView(String url) {
		if(url.contains("#"))
			return false;
		return true;
	}
	
	public static boolean shouldPlayClickSe(String url) {
		if(url.contains("app-login"))
			return false;
		return true;
	}
	
	public static void requestProcess(String procUrl) {
		executeProcUrl(procUrl, null);
	}
	
	public static void executeProcUrl(String url, String parameter) {
		String procName;
		HashMap<String,String> procParams = new HashMap<String, String>();
		
		boolean isMailProc = false;
		if(url.contains("proc://mailto")) {
			procParams.put("param", url.substring(url.indexOf("proc://")+"proc://".length()));
			isMailProc = true;
		}		
		
		if(isMailProc) {
			procName = "mailto";			
		} else {
			String query = "";

			int qIndex = url.indexOf("?");
			if(qIndex>-1){
				query = url.substring(qIndex+1);
				url = url.substring(0, qIndex);				
			}
			procName = url.replace("proc://", "");
			
			// The extra parameter becomes one more query segment, joined with "&" only when the
			// URL already had its own query.
			if(parameter != null) {
				if(!StringUtils.isEmpty(query)) {
					query += "&"+parameter;
				} else {
					query += parameter;
				}
			} 
			
			String[] pairs;
			if(!StringUtils.isEmpty(query)) {
				pairs = query.split("&");
					
				// A later pair with the same name overwrites an earlier one in the map.
				for(int i=0; i<pairs.length; i++) {
					// The limit 2 keeps empty values and any "=" in the value, so "a=" maps "a" to ""
					// and "d=x==" maps "d" to "x==". A pair without "=" maps its name to "".
					String[] s = pairs[i].split("=", 2);
					procParams.put(s[0], s.length > 1 ? s[1] : "");
				}
			}
		}
		EventBus.getInstance().postOnMainThread(new RequestProcessEvent(procName, procParams));

	}	

}
