package jp.ne.d2c.venusr.pro.http;

import java.util.HashMap;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.RequestProcessEvent;

public class UrlUtil {
	
	/**
	 * Only the first matching case applies; a message-sharing URL is kept whole as the value of
	 * "param".
	 */
	public static String finalizeUrl(String _request) {
		//メッセージ
		if (_request.contains("http://line.naver.jp/msg/text")) {
		_request = "proc://line?param="+_request;
		//mailto:"を含む"proc://を含まない"場合
		} else if (!_request.contains("proc:") && _request.contains("mailto:")) {
			_request = "proc://"+_request;
		//androidurlのみになっている場合はhttpをつける
		} else if (_request.indexOf("androidurl") == 0) {
			_request = _request.replace("androidurl", "http");
		}
		return _request;
	}

	/**
	 * 相対パスから絶対パスを生成します。
	 */
	public static String makeLinkUrl(String _curl, String _lurl) {
		String _tourl = _lurl;
		if (!_lurl.contains("http")) {
			String _curDir = _curl;
			_curDir = _curDir.substring(0, _curDir.lastIndexOf("/"));
			while (_lurl.indexOf("../") == 0) {
				_lurl = _lurl.substring(3);
				_curDir = _curDir.substring(0, _curDir.lastIndexOf("/"));
			}
			_tourl = _curDir+"/"+_lurl;
		}
		return _tourl;
	}
	
	/**
	 * WebLoadingViewを開始するかどうかの判定
	 */
	public static boolean shouldStartWebLoadingView(String _url) {
		return !_url.contains("#");
	}

	/**
	 * クリック音を鳴らした方がいいかどうかの判定
	 */
	public static boolean shouldPlayClickSe(String _url) {
		return !_url.contains("app-login");
	}

	/**
	 * アプリ通信用のURLをインターセプトしたと時に対応します
	 * @param _url
	 */
	public static void requestProcess(String _url) {
		executeProcUrl(_url, null);
	}

	/**
	 * アプリ通信用のコマンドを振り分けます
	 * @param request
	 */
	public static void executeProcUrl(String request, String param) {
		String request_command = request;
		String request_query = "";
        HashMap<String, String> query_map = new HashMap<String, String>();
        if(request.contains("proc://mailto") == true) {
        	//mailto
 			request_command = "mailto";
			int queryLastIndex = request.indexOf("proc://") + "proc://".length();
			String targeturl = request.substring(queryLastIndex);
    		query_map.put("param", targeturl);
        }
        else {
			//通常パターン(commandとqueryを解析)

			int query_index = request.indexOf("?");
			if (query_index > -1) {
				request_command = request.substring(0, query_index);
				request_query = request.substring(query_index + 1);
			}
			// コマンド判定
			request_command = request_command.replace(
					"proc://", "");
			if (param != null) {
				if (!StringUtils.isEmpty(request_query)) {
					request_query += "&";
				}
				request_query += param;
			}
			
			//URLパーズ
			if (!StringUtils.isEmpty(request_query)) {
				String[] query_split = request_query.split("&");
				for(int n=0; n< query_split.length; n++){							
					// A limit of -1 keeps an empty value for "k=". A pair with no "=" gets an empty
					// value. Duplicate keys keep the last value.
					String query[] = query_split[n].split("=",-1);
					query_map.put(query[0], query.length > 1 ? query[1] : "");
				}
			}
        }
		EventBus.getInstance().postOnMainThread(
                new RequestProcessEvent(request_command, query_map));
	}
}
