/*
 * Splits the text after the first '?' on '&' and '=' into a map. Values are not URL-decoded, and
 * for a repeated key the last value wins.
 */
package jp.co.brisarex.android.libs;

import java.util.HashMap;
import java.util.Map;

/**
 * ネットワーク通信系のユーティリティクラス。
 */
public class UrlUtils {

	/**
	 * URLを解析し、各パラメータを取得します
	 * @param inputUrl 解析するURL
	 * @return 解析結果のMap
	 */
	public static Map<String, String> getUrlParams (String inputUrl) {

		// Without '?', indexOf returns -1 and +1 gives 0, so the whole string is parsed as a
		// query.
		String params = inputUrl.substring(inputUrl.indexOf('?') + 1);
		Map<String, String> urlParam = new HashMap<String, String>();
		String[] data = params.split("&");

		for (String aData : data) {

			// "a=b=c" yields the value "b", and "a" yields "".
			String[] parse = aData.split("=");

			if (parse.length < 2) { // パラメータの値が存在しない場合
				urlParam.put(parse[0], "");
			} else { // パラメータが存在する場合
				urlParam.put(parse[0], parse[1]);
			}
		}

		return urlParam;
	}
}
