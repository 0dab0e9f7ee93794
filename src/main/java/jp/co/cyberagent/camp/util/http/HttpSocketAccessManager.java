/*
 * Sends GET requests with the SDK user agent and a 3000 ms connect timeout, opening each
 * connection through FirebasePerfUrlConnection.instrument. accessURL fires a request and reports a
 * non-200 code or an I/O failure as an exception, while isAccessibleUrl only answers whether the
 * URL responds with 200, 301 or 302 and turns every failure into false. Each call opens its own
 * connection and disconnects it in finally.
 */
package jp.co.cyberagent.camp.util.http;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.cyberagent.camp.constant.TrackingConst;
import jp.co.cyberagent.camp.util.http.exception.InvalidResponseCodeException;
import jp.co.cyberagent.camp.util.http.exception.UnKnownHttpComunicateException;

/**
 * <p>CAMPのWS接続マネージャクラスです。</p>
 *
 */
public final class HttpSocketAccessManager {
	/** クラスのIDです。 */
	private static final String CLASS_ID = "HttpManager";

	/**
	 * CAMPのマネージャクラスはインスタンス生成をさせない。
	 */
	private HttpSocketAccessManager(){
		super();
	}

	/**
	 *  APIのURLを叩きます。
	 *  @param url 叩くURL。
	 *  @throws InvalidResponseCodeException 200以外の応答が返ってきた場合。
	 *  @throws UnKnownHttpComunicateException 許容されていない問題が発生した場合。
	 */
	public static void accessURL(String url)
	throws InvalidResponseCodeException, UnKnownHttpComunicateException {
		HttpURLConnection urlConnection = null;

		try {
			// 接続先
			final URL targetUrl = new URL(url);

			// The protocol check only picks the cast and the log line; both branches open the
			// connection the same way.
			if(targetUrl.getProtocol().toLowerCase().equals("https")) {
				Log.i("CAMP_SDK", "[CAMP:INFO]" + CLASS_ID + ":" + "accessURL" + "; " + "Use SSL Socket");
				urlConnection = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(targetUrl.openConnection());
			}else {
				// httpとしてオープンする。
				urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(targetUrl.openConnection());
			}
			// ここでUser-Agentを明示的にセットする
			urlConnection.setRequestProperty("USER-AGENT", TrackingConst.SDK_USER_AGENT);
			// メソッドの設定
			urlConnection.setRequestMethod("GET");
			// タイムアウトの設定
			urlConnection.setConnectTimeout(3000);

			// The code is checked before the body is read, since reading the body of a 400-or-above
			// response throws IOException; any non-200 code gives InvalidResponseCodeException.
			final int responseCode = urlConnection.getResponseCode();

			// getResponseCode sends the request itself, so no explicit connect call is needed.
			if(responseCode != 200) {
				Log.w("CAMP_SDK", "[CAMP:WARN]" + CLASS_ID + ":" + "accessURL" + "; " + "NG");
				throw new InvalidResponseCodeException(responseCode);
			}
			// The body is read only for a 200 response, and its content is discarded.
			urlConnection.getContent();

		} catch (IOException e) {
			// A malformed URL string throws MalformedURLException, an IOException, so it is also
			// reported as UnKnownHttpComunicateException with the cause attached.
			Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "accessURL" + "; " + "IO_ERROR" , e);
			throw new UnKnownHttpComunicateException(e);
		} finally {
			// The connection is still null here only when the failure came before openConnection
			// returned.
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * URLアクセス可能判定
	 * @param urlString 判定対象URL
	 * @return true / false
	 */
	public static boolean isAccessibleUrl(String urlString){

		HttpURLConnection urlConnection = null;
		
		try {
			URL url = new URL(urlString);
			if(url.getProtocol().toLowerCase().equals("https")) {
				Log.i("CAMP_SDK", "[CAMP:INFO]" + CLASS_ID + ":" + "isAccessibleUrl" + "; " + "Use SSL Socket");
				urlConnection = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
			}else {
				// httpとしてオープンする。
				urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
			}

			urlConnection.setRequestProperty("USER-AGENT", TrackingConst.SDK_USER_AGENT);
			// set request method
			urlConnection.setRequestMethod("GET");
			// set timeout
			urlConnection.setConnectTimeout(3000);
			// connect
			urlConnection.connect();
			
			// HttpURLConnection follows same-protocol redirects by default, so a 301 or 302
			// typically reaches this check when the redirect is not followed, such as one from
			// http to https.
			int responseCode = urlConnection.getResponseCode();
			// responseCode: 200=>正常
			//  responseCode: 301,302=>リダイレクト
			// 上記以外=>異常
			if(responseCode == 200 || responseCode ==301 || responseCode == 302) {
				return true;
			} else {
				// 異常
				Log.w("CAMP_SDK", "[CAMP:WARN]" + CLASS_ID + ":" + "isAccessibleUrl" + "; " + "NG");
				// Any other code, for example 404 or 500, is answered false.
				return false;
			}
		} catch (IOException e) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "isAccessibleUrl" + "; " + "IO_ERROR" , e);
			return false;
		} catch(Exception e){
			// Catching Exception also covers unchecked errors such as a failed cast, so no
			// Exception escapes this method.
			Log.e("CAMP_SDK", "[CAMP:ERROR]" + CLASS_ID + ":" + "isAccessibleUrl" + "; " + "ERROR" , e);
			return false;
		}
		finally{
			// disconnect
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
