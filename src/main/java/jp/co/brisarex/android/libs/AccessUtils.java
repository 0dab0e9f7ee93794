/*
 * Static helpers for the app's server traffic: a connectivity check, form POSTs with login, logout
 * and mail-data requests that read a JSON status, page scans and downloads, and cookie transfer
 * between the WebView's CookieManager and an Apache DefaultHttpClient. Most requests go through
 * postRequestHeader, which puts a new client into the static mHttpClient and fills its parameters
 * through makeHttpParams. That step copies WebView cookies into the client and adds two id headers
 * from makeUniqueId. The request is sent only while isConnected holds, and status 400 or above is
 * rejected. Then createCookie copies the client's cookies back into the WebView. Callers share
 * mHttpClient, which doPost, postRequestHeader and getMail each replace, and most request methods
 * show a notification that they cancel in a finally block.
 */
package jp.co.brisarex.android.libs;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.activity.AppConstant;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Every member is static except getData and getPassPage, which need an instance.
 */
public class AccessUtils {

	/**
	 * Log tag; several messages append a method name to it, such as "AccessUtils" + "Login()".
	 */
	private static String TAG = AccessUtils.class.getSimpleName();

	public static boolean isConnected(Context context) {

		// Returns false when there is no active network or it is not connected. If the mobile,
		// Wi-Fi and WiMAX entries all exist, any one of them in CONNECTED gives true. If any entry
		// is null, because getNetworkInfo returns null for a type the device lacks, the result
		// falls back to the active network's own flag.
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnected()) {
			NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wimax = conn.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

	        if (mobile != null && wifi != null && wimax != null) {
	        	NetworkInfo.State mStat = mobile.getState();
	        	NetworkInfo.State wStat = wifi.getState();
	        	NetworkInfo.State max = wimax.getState();

	        	// Example: mobile DISCONNECTED and Wi-Fi CONNECTED give true. An active network of
	        	// another type, with all three entries disconnected, gives false even though the
	        	// check at 59 passed.
	        	return ((mStat == NetworkInfo.State.CONNECTED || wStat == NetworkInfo.State.CONNECTED || max == NetworkInfo.State.CONNECTED) ? true : false);

	        } else {

	            return conn.getActiveNetworkInfo().isConnected();
	        }

		} else {

			return false;
		}
	}

	public static void checkPage(HttpResponse res, String myPage, String urlMemberLogin) throws Exception {

		// Reads the body as UTF-8, line by line, and the first line that matches a test decides
		// the outcome. A line containing myPage returns normally, one containing urlMemberLogin
		// throws "Wrong ID or Pass...", and one containing "OTZ" or "OWT" throws with that whole
		// line as the message. A body with no matching line also returns normally, and the entity
		// stream is consumed either way.
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = res.getEntity().getContent();
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"), BUF_SIZE);
			String s = "";
			while ((s = br.readLine()) != null) {

				// The order of the tests matters: a line holding both myPage and urlMemberLogin
				// counts as success.
				if(s.contains(myPage)) {
					Log.i(TAG, "Login Success!");
					return;
				} else if (s.contains(urlMemberLogin)){
					Log.e(TAG, "Wrong ID or Pass...");
					throw new Exception("Wrong ID or Pass...");
				} else if(s.contains("OTZ") || s.contains("OWT")) {
					Log.e(TAG, "OTZ or OWT");
					throw new Exception(s);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;

		} finally {
			// Runs on every exit, including the early return on success and the exceptions thrown
			// inside the loop.
			if (is != null) {
				is.close();
			}
			if (br != null) {
				br.close();
			}
		}
		return;
	}

	public static void checkPage(HttpResponse res, String myPage, String shortMemberLogin, String oldMemberRegist) throws Exception {

		// Same line scan as the three-argument checkPage, with two failure markers,
		// shortMemberLogin and oldMemberRegist, that throw the same "Wrong ID or Pass..." message.
		InputStream is = null;
		BufferedReader br = null;
		try {
			is = res.getEntity().getContent();
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"), BUF_SIZE);
			String s = "";
			while ((s = br.readLine()) != null) {

				if(s.contains(myPage)) {
					Log.i(TAG, "Login Success!");
					return;
				} else if (s.contains(shortMemberLogin)){
					Log.e(TAG, "Wrong ID or Pass...");
					throw new Exception("Wrong ID or Pass...");
				} else if(s.contains(oldMemberRegist)) {
					Log.e(TAG, "Wrong ID or Pass...");
					throw new Exception("Wrong ID or Pass...");
				} else if(s.contains("OTZ") || s.contains("OWT")) {
					Log.e(TAG, "OTZ or OWT");
					throw new Exception(s);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;

		} finally {
			if (is != null) {
				is.close();
			}
			if (br != null) {
				br.close();
			}
		}

		return;
	}

	/**
	 * ログイン処理
	 *
	 * @param urlLogin
	 * @param context
	 * @param appConstant
	 * @param login
	 * @param loginPas
	 * @param unique
	 * @param overwrite
	 * @return
	 * @throws Exception
	 */
	public static Boolean login(String urlLogin, Context context, AppConstant appConstant, String login, String loginPas, String unique, Boolean overwrite) throws Exception {

		// Posts the encrypted id and password to urlLogin and reads the JSON result. The method
		// returns true only when result_status is 1; every other outcome ends in an exception,
		// because the catch at 228 rethrows what the branches below throw.
		Log.v(TAG, "Login Start!");

		// The notification stays up for the whole request; the finally block at 232 cancels it on
		// success and on failure.
		String noticeText = "Logining on " + context.getString(appConstant.getAppName()) + "\u2026";
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SystemUtils.showNotification(noticeText, noticeText, "", context, appConstant, nm);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// CryptUtils.encrypt protects both the id and the password with the same key string, the
		// getSeqletKey2 resource.
		params.add(new BasicNameValuePair("_encr_login_id", CryptUtils.encrypt(login, context.getString(appConstant.getSeqletKey2()))));
		params.add(new BasicNameValuePair("_encr_login_pw", CryptUtils.encrypt(loginPas, context.getString(appConstant.getSeqletKey2()))));

		// The isAuth field is always sent: "1" when overwrite is true, an empty value otherwise.
		if (overwrite) {
			params.add(new BasicNameValuePair("isAuth", "1"));
		} else {
			params.add(new BasicNameValuePair("isAuth", ""));
		}

		String rsp = "";
		int stat;
		String msg = "";
		try {

			// postRequestHeader throws when the network is down or the status is 400 or higher, so
			// here the status is below 400.
			HttpResponse response = postRequestHeader(urlLogin, params, context, appConstant, unique);
			byte[] b = EntityUtils.toByteArray(response.getEntity());
			rsp = new String(b, "UTF-8");
			JSONObject json = new JSONObject(rsp);
			// org.json's optInt yields 0 and optString yields "" for missing keys, so a body
			// without these fields takes the final else and throws an exception with an empty
			// message.
			stat = json.optInt("result_status");
			msg = json.optString("error_code");
			if (stat == 1) {

				return true;

			} else if ("OTZ030001".equals(msg)) {
				Log.e(TAG + "Login()" , "必須パラメータなし");
				// Only this branch uses a localized resource message; the other failure branches
				// use fixed or empty text.
				throw new Exception(context.getString(R.string.msg_blank_idpw));

			} else if ("OTZ030002".equals(msg)) {
				Log.e(TAG + "Login()" , "指定のデータ取得不可");
				throw new Exception("Wrong ID or Pass...");

			} else {
				Log.e(TAG + "Login()", "DB接続エラー[システムエラー]");
				throw new Exception("");
			}

		} catch (Exception e) {
			// Logs and rethrows everything, both transport and parse errors and the exceptions
			// thrown in the branches above.
			Log.e(TAG, "Login Failure..." + "(" + e.toString() + ")");
			throw e;

		} finally {
			SystemUtils.cancelNotification(nm);
		}
	}


	/**
	 * ログアウト処理
	 *
	 * @param urlLogout
	 * @param context
	 * @param appConstant
	 * @param login
	 * @param loginPas
	 * @param unique
	 * @return
	 * @throws Exception
	 */
	public static Boolean logout(String urlLogout, Context context, AppConstant appConstant, String login, String loginPas, String unique) throws Exception {

		// Sends the same encrypted id and password as login, but without isAuth. Unlike login, a
		// non-success JSON status returns false; only transport, HTTP-status and parse failures
		// throw, through the catch at 289.
		Log.v(TAG, "Logout Start!");

		String noticeText = "Logouting on " + context.getString(appConstant.getAppName()) + "\u2026";
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SystemUtils.showNotification(noticeText, noticeText, "", context, appConstant, nm);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("_encr_login_id", CryptUtils.encrypt(login, context.getString(appConstant.getSeqletKey2()))));
		params.add(new BasicNameValuePair("_encr_login_pw", CryptUtils.encrypt(loginPas, context.getString(appConstant.getSeqletKey2()))));

		String rsp = "";
		int stat;
		String msg = "";
		try {

			HttpResponse response = postRequestHeader(urlLogout, params, context, appConstant, unique);
			byte[] b = EntityUtils.toByteArray(response.getEntity());
			rsp = new String(b, "UTF-8");
			JSONObject json = new JSONObject(rsp);
			stat = json.optInt("result_status");
			msg = json.optString("error_code");
			if (stat == 1) {
				return true;

			} else if ("OTZ030001".equals(msg)) {
				Log.e(TAG + "Logout()" , "必須パラメータなし");
				return false;

			} else if ("OTZ030002".equals(msg)) {
				Log.e(TAG + "Logout()" , "指定のデータ取得不可");
				return false;

			} else {
				Log.e(TAG + "Logout()", "DB接続エラー[システムエラー]");
				return false;
			}

		} catch (Exception e) {
			Log.e(TAG, "Logout Failure..." + "(" + e.toString() + ")");
			throw e;

		} finally {
			SystemUtils.cancelNotification(nm);
		}
	}

	/**
	 * Size of the reader buffer in checkPage and of the copy buffers in getData and getPage.
	 */
	private static final int BUF_SIZE = 1024;
	/**
	 * Shared across all callers and replaced on each request. After postRequestHeader runs, it
	 * holds the client that sent the most recent request.
	 */
	private static DefaultHttpClient mHttpClient;
	/**
	 * POSTでデータを送信しレスポンスを受け取る
	 *
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse doPost(String url, List<NameValuePair> nameValuePair, Context context, AppConstant appConstant, NotificationManager nm, String unique) throws Exception {

		// Sends the form through postRequestHeader and returns the response with its body still
		// unread.
		Log.v(TAG, "doPost Start!");

		// postRequestHeader replaces this client at its first step. The shutdown in the catch
		// below therefore acts on the client that actually sent the request.
		mHttpClient = new DefaultHttpClient();

		HttpResponse response = null;

		// Callers must pass null or a non-empty list: an empty list makes get(0) throw before any
		// request is sent. A list whose first name is "is_editor" posts without the "Posting
		// Data…" notification.
		if (nameValuePair != null) {
			if (!"is_editor".equals(nameValuePair.get(0).getName())) {
				SystemUtils.showNotification("Posting Data" + "\u2026", "Posting Data" + "\u2026", "", context, appConstant, nm);
			}
		}
		try {

			response = postRequestHeader(url, nameValuePair, context, appConstant, unique);
			Log.i(TAG, "Post Success!!");
			return response;

		} catch (Exception e) {
			Log.e(TAG, "dopost Failure...(" + e.toString() + ")");
			// On success the caller still reads the response body, so the connection stays open.
			mHttpClient.getConnectionManager().shutdown();
			throw e;

		} finally {
			// The cancel is keyed on the list being non-null, so it also runs for "is_editor"
			// posts, where nothing was shown.
			if (nameValuePair != null) {
				SystemUtils.cancelNotification(nm);
			}
		}
	}

	/**
	 * UserAgentを設定しPOSTでデータを送信しレスポンスを取得する
	 *
	 * @param url
	 * @param nameValuePair
	 * @param context
	 * @param appConstant
	 * @param unique
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse postRequestHeader(String url, List<NameValuePair> nameValuePair, Context context, AppConstant appConstant, String unique) throws Exception {

		// The order of steps is fixed: a new client, then parameters (which load WebView cookies
		// into that client's store), then the body, the connectivity check, execute, the status
		// check, and finally copying cookies back. The response is returned with its entity
		// unread, for the caller to consume.
		Log.v(TAG, "postRequestHeader Start!");

		mHttpClient = new DefaultHttpClient();

		Log.v(TAG, "post to: " + url);

		HttpPost httpPost = new HttpPost(url);

		// makeHttpParams changes the client's own parameter object and returns it; the same object
		// is then attached to the POST.
		HttpParams httpParams = makeHttpParams(mHttpClient, context, appConstant, unique);
		HttpResponse response;
		try {
			httpPost.setParams(httpParams);
			if(nameValuePair != null) {
				// With a null list the POST is sent with no body.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
			}

			// ネットワーク接続確認
			if(!isConnected(context)) {
				Log.e(TAG, "postRequestHeader Failure...(Network disconnected.)");
				throw new Exception(context.getString(R.string.msg_disconnect_network));
			}
			response = FirebasePerfHttpClient.execute(mHttpClient, httpPost);
			int stat = response.getStatusLine().getStatusCode();
			// Statuses 200 to 399 pass, while 400 or higher throws with the code placed into the
			// resource message; for example, 503 reaches the user in that format string.
			if (stat >= 400) {
				Log.e(TAG, "postRequestHeader Failure...(" + stat + ")");
				throw new Exception(String.format(context.getString(R.string.msg_failed_connect_to_server), stat));
			} else {
				Log.i(TAG, "postRequestHeader Success!!(" + stat + ")");
			}

			// Runs only after a status below 400. The WebView then holds the cookies imported at
			// 359 together with any the server set on this response.
			createCookie(mHttpClient, context, appConstant);
			return response;

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "postRequestHeader Failure...(" + e.toString() + ")");
			throw e;
		} catch (ClientProtocolException e) {
			Log.e(TAG, "postRequestHeader Failure...(" + e.toString() + ")");
			throw e;
		} catch (UnknownHostException e) {
			Log.e(TAG, "postRequestHeader Failure...(" + e.toString() + ")");
			throw e;
		} catch (IOException e) {
			Log.e(TAG, "postRequestHeader Failure...(" + e.toString() + ")");
			throw e;
		}

	}

	/**
	 * パラメーターをHttpParamsにセット
	 *
	 * @param httpclient
	 * @param userAgent
	 * @param unique
	 * @return
	 */
	public static HttpParams makeHttpParams(DefaultHttpClient httpclient, String userAgent, String unique) {

		// Sets 60-second connect and read timeouts and the compatibility cookie policy. The user
		// agent is userAgent with unique appended directly, so "Agent/1" and "abc" give
		// "Agent/1abc".
		Log.v(TAG, "makeHttpParams Start!");

		HttpParams params = httpclient.getParams();
		params.setParameter("http.protocol.cookie-policy", "compatibility");
		HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);

		params.setParameter("http.useragent", userAgent + unique);

		return params;
	}

	/**
	 * パラメーターをHttpParamsにセット
	 *
	 * @param httpclient
	 * @param userAgent
	 * @return
	 */
	public static HttpParams makeHttpParams(DefaultHttpClient httpclient, String userAgent) {

		// Same as the three-argument overload, but the user agent is exactly the given string.
		Log.v(TAG, "makeHttpParams Start!");

		HttpParams params = httpclient.getParams();
		params.setParameter("http.protocol.cookie-policy", "compatibility");
		HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);

		params.setParameter("http.useragent", userAgent);

		return params;
	}

	/**
	 * パラメーターをHttpParamsにセット
	 *
	 * @param httpclient
	 * @param context
	 * @param appConstant
	 * @param unique
	 * @return
	 */
	public static HttpParams makeHttpParams(DefaultHttpClient httpclient, Context context, AppConstant appConstant, String unique) {

		// The overload postRequestHeader uses. It sets shorter 10-second timeouts, builds the user
		// agent through ProtocolUtils, and loads WebView cookies and two id headers into the given
		// client.
		Log.v(TAG, "makeHttpParamsMallType Start!");

		HttpParams params = httpclient.getParams();
		params.setParameter("http.protocol.cookie-policy", "compatibility");
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);

		params.setParameter("http.useragent", ProtocolUtils.makeStrUserAgent(context, appConstant.getUserAgent()));

		// アプリ内バージョンの追加
		params.setParameter("APP_VERSION", SystemUtils.getMyVer(context));

		// WebViewのクッキーを取得
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();		// 期限切れのクッキーを消去
		CookieSyncManager.getInstance().sync();
		String allCookieStr = CookieManager.getInstance().getCookie(context.getString(appConstant.getUrlHost()));

		//from the webView String get each Cookie and convert them to cookie format of http client
		if ( allCookieStr != null )
		{
			// The WebView cookie header is split into pairs and then, at the first "=", into name
			// and value. "a=1; b=x=y; c=" becomes (a,1), (b,x=y) and (c,""), each bound to the host
			// resource with path "/".
			String cookieSet0[] = allCookieStr.split("; ");
			// Each pair becomes a cookie in this client's store. postRequestHeader passes a new
			// client, so the store starts empty on every request.
			for(int i = 0 ; i < cookieSet0.length ; i++)
			{
				String cookieSet[] = cookieSet0[i].split("=", 2);
				Log.d(TAG + ".makeHttpParams", "cookieSet[0] = " + cookieSet[0]);
				BasicClientCookie basicClientCookie = new BasicClientCookie(cookieSet[0], cookieSet[1]);
				basicClientCookie.setDomain(context.getString(appConstant.getUrlHost()));
				basicClientCookie.setPath("/");
				httpclient.getCookieStore().addCookie(basicClientCookie);
			}
		}

		// ユニークIDの付加
		StringBuffer uniqueId1 = new StringBuffer();
		StringBuffer uniqueId2 = new StringBuffer();

		// makeUniqueId catches its own encryption errors, and this catch covers the rest. On
		// failure the headers below carry whatever the buffers hold, possibly empty strings.
		try {
			AccessUtils.makeUniqueId(unique, context, appConstant, uniqueId1, uniqueId2);

		} catch (Exception e) {
			e.printStackTrace();
		}

		List<Header> authenticationHeaders = new ArrayList<Header>();
		authenticationHeaders.add(new BasicHeader("x_twindrive_id_1", uniqueId1.toString()));
		// Sent under http.default-headers, so each request made with these parameters carries both
		// headers.
		authenticationHeaders.add(new BasicHeader("x_twindrive_id_2", uniqueId2.toString()));

		// ヘッダーに追加
		params.setParameter("http.default-headers", authenticationHeaders);

		return params;
	}

	/**
	 * HttpClientのcookieをWebViewにセットする
	 *
	 * @param httpclient
	 * @param context
	 * @param appConstant
	 */
	public static void createCookie(DefaultHttpClient httpclient, Context context, AppConstant appConstant) {

		// Clears the WebView's cookies and then copies every cookie from the client's store into
		// it under the host resource URL.
		String host = (String)context.getText(appConstant.getUrlHost());

		Log.v(TAG, "createCookie Start!");

		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
		cookieSyncManager.startSync();

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// クッキー消去
		Log.v(TAG, "Removing cookie...");
		// On API 14 and later, every WebView cookie is dropped, so the WebView keeps only what the
		// client store holds. Older releases drop only expired cookies.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			cookieManager.removeAllCookie();
		} else {
			cookieManager.removeExpiredCookie();
		}

		// WebViewにクッキーを移す
		List<Cookie> cookies = null;
		CookieStore nakCookieStore = httpclient.getCookieStore();
				if (nakCookieStore != null) {
					cookies = nakCookieStore.getCookies();
					if (!cookies.isEmpty()) {
						for (Cookie cookie : cookies) {
				        	// Example: a cookie named sid with value 9 and domain example host
				        	// yields "sid=9; domain=" followed by that domain. The cookie is set
				        	// under the host URL and synced right away, once per cookie.
				        	String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
				        	// cookieが取得できなければ処理しない
					        if (!"".equals(cookieString)) {
					        	cookieManager.setCookie(host, cookieString);
				                cookieSyncManager.sync();
				            }
				        }
				    }
				}
	}

	/**
	 * HttpClientの先頭のcookieをWebViewにセットする
	 *
	 * WebViewにクッキーがない場合のみ渡す
	 *
	 * @param httpclient
	 * @param context
	 * @param appConstant
	 */
	public static void createCookieMallType(DefaultHttpClient httpclient, Context context, AppConstant appConstant) {

		// Copies only the first cookie in the client's store, and only when the WebView has no
		// cookie for the host yet. When any cookie already exists, the method returns before
		// clearing anything.
		Log.v(TAG, "createCookieMallType Start!");

		String host = (String)context.getText(appConstant.getUrlHost());

		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);

		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
		cookieSyncManager.startSync();

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		if (CookieManager.getInstance().getCookie(context.getString(appConstant.getUrlHost())) != null){
			return;
		}

		// クッキー消去
		Log.v(TAG, "Removing cookie...");
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			cookieManager.removeAllCookie();
		} else {
			cookieManager.removeExpiredCookie();
		}

		// WebViewにクッキーを移す
		List<Cookie> cookies = null;
		CookieStore nakCookieStore = httpclient.getCookieStore();
		Cookie cookie = null;
		if (nakCookieStore != null) {
			cookies = nakCookieStore.getCookies();
			if (!cookies.isEmpty()) {
				cookie = cookies.get(0);
				if (cookie != null) {
		        	String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
	        		cookieManager.setCookie(host, cookieString);
	        		cookieSyncManager.sync();
				}
		    }
		}
	}

	/**
	 * 暗号化した、ユニークキーを作成
	 *
	 * @param key
	 * @param context
	 * @param appConstant
	 * @param uniqueId1
	 * @param uniqueId2
	 * @throws Exception
	 */
	public static void makeUniqueId(String key, Context context, AppConstant appConstant, StringBuffer uniqueId1, StringBuffer uniqueId2) throws Exception {

		Log.v(TAG, "makeUniqueId Start!");

		// The plain value is the key, a comma and a random integer; for example, key "abc" with
		// random 42 gives "abc,42". uniqueId1 receives CryptUtils.crypt of it, and uniqueId2
		// receives it encrypted with the getSeqletKey1 resource.
		String uniqueId = key + "," + Integer.toString(CryptUtils.getRandamInt());
		try {
			uniqueId1.append(CryptUtils.crypt(uniqueId));
			uniqueId2.append(CryptUtils.encrypt(uniqueId, context.getString(appConstant.getSeqletKey1())));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "makeUniqueId : Encodeing failure... " + e.toString());
		}
		return;
	}

	/**
	 * ユーザAgentに付加する認証キー文字列を作成
	 *
	 * @param uniqueId1
	 * @param uniqueId2
	 * @return
	 */
	public static String authenticationKey(String uniqueId1, String uniqueId2) {

		// No separator comes before the second name: ("A", "B") gives
		// "/:/x_twindrive_id_1=Ax_twindrive_id_2=B".
		return "/:/" + "x_twindrive_id_1" + "=" + uniqueId1 + "x_twindrive_id_2" + "=" + uniqueId2;
	}

	/**
	 * HttpURLConnectionを用いたデータ取得
	 *
	 * @param surceUrl
	 * @param context
	 * @param appConstant
	 * @return
	 * @throws Exception
	 */
	public byte[] getData(String surceUrl, Context context, AppConstant appConstant) throws Exception {

		// A GET through HttpURLConnection, wrapped by Firebase Performance. The whole body is read
		// into memory in BUF_SIZE chunks. An HTTP error status makes getInputStream throw, which
		// leads to the catch path.
		Log.v(TAG, "getData Start!");

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		SystemUtils.showNotification("Downloading Data" + "\u2026", "Downloading Data" + "\u2026", "", context, appConstant, nm);
		byte[] buffer = new byte[BUF_SIZE];

		HttpURLConnection httpConn = null;
		ByteArrayOutputStream baos = null;
		InputStream is = null;

		try {

			URL url = new URL(surceUrl);
			httpConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			is = httpConn.getInputStream();
			baos = new ByteArrayOutputStream();
			int readSize = 0;
			while ((readSize = is.read(buffer)) != -1) {
				baos.write(buffer, 0, readSize);
			}
			baos.close();
			is.close();
			httpConn.disconnect();
			// ByteArrayOutputStream.close has no effect, so reading the bytes after closing still
			// returns everything written.
			return baos.toByteArray();

		} catch (Exception e) {
			// Cleanup errors are swallowed so that the original exception is the one rethrown.
			try {
				if (httpConn != null) {
					httpConn.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e2) {
			}
			throw e;

		} finally {
			SystemUtils.cancelNotification(nm);
		}
	}

	/**
	 * パスワード変更ページのデータを取得
	 *
	 * @param surceUrl
	 * @param login
	 * @param loginPas
	 * @param context
	 * @param appConstant
	 * @param unique
	 * @return
	 * @throws Exception
	 */
	public String getPassPage(String surceUrl, String login, String loginPas, Context context, AppConstant appConstant, String unique) throws Exception {

		Log.v(TAG, "getPassPage Start!");

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("login_id", login));
		nvps.add(new BasicNameValuePair("login_pw", loginPas));
		nvps.add(new BasicNameValuePair("mode", "idpw"));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		try {

			HttpResponse response = doPost(surceUrl, nvps, context, appConstant, nm, unique);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode >= 400) {
				Log.e(TAG, "editPass Failure...(" + statusCode + ")");
				throw new Exception("editPass Failure...(" + statusCode + ")");
			}

			// getPage consumes the response entity, writing it to a file.
			String filepath = getPage(response, surceUrl, context, appConstant);
			Log.v(TAG, "filefath=" + filepath);
			return filepath;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw e;

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * ページのHTMLをファイルに保存し、そのパスを返す
	 *
	 * @param res
	 * @param surceUrl
	 * @param context
	 * @param appConstant
	 * @return
	 * @throws Exception
	 */
	public static String getPage(HttpResponse res, String surceUrl, Context context, AppConstant appConstant) throws Exception {

		// The file name is the URL's last path segment plus ".html"; for example,
		// ".../member/edit" becomes "edit.html". A URL with no path gives "null.html", because
		// string concatenation turns null into "null".
		Log.v(TAG, "getPage Start!");

		String tmpFlPth = "";
		String baseDirPath = "";
		Uri uri = Uri.parse(surceUrl);

		// When external storage is not mounted, the file goes in the cache directory. Otherwise it
		// goes in a subdirectory of the files directory named after the app.
		if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {

			baseDirPath = context.getCacheDir().toString();
			tmpFlPth = baseDirPath + "/" + uri.getLastPathSegment() + ".html";

		} else {

			// The page holds account data, so it stays in the app's private files directory.
			String rootDirPath = context.getFilesDir().toString() + "/" + context.getString(appConstant.getAppName());
			File rootDirPathFile = new File(rootDirPath);
			if (!rootDirPathFile.exists()) {
				// This creates only the last directory level; the files directory always exists.
				new File(rootDirPath).mkdir();
			}
			baseDirPath = rootDirPath;
			tmpFlPth = rootDirPath + "/" + uri.getLastPathSegment() + ".html";
		}

		Log.d(TAG, "tmpFilePath:" + tmpFlPth);

		// getLastPathSegment returns the decoded segment, so "%2E%2E%2Fx" becomes "../x". That
		// would resolve outside the base directory, and this check throws before any file is
		// opened.
		if (!isInsideDir(new File(baseDirPath), new File(tmpFlPth))) {
			Log.e(TAG, "getPage Failure...(Invalid file name)");
			throw new IOException("Invalid file name: " + uri.getLastPathSegment());
		}

		File tmpFl = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;


		try {
			tmpFl = new File(tmpFlPth);
			bis = new BufferedInputStream(res.getEntity().getContent(), BUF_SIZE);
			// Opens the file in overwrite mode, replacing any earlier copy of the page.
			bos = new BufferedOutputStream(new FileOutputStream(tmpFl, false), BUF_SIZE);
		    byte[] buf = new byte[BUF_SIZE];
		    int reads = 0;
			while ((reads = bis.read(buf)) != -1) {
				bos.write(buf, 0, reads);
			}
			bos.flush();

		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		} finally {
			// The output stream is closed first so that its buffered bytes reach the file. An
			// IOException while closing is rethrown and replaces any exception from the copy.
			try {
				if (bos != null) {
					bos.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

		return "file://" + tmpFlPth;
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison. Adding the
		// separator stops "/a/b" from accepting "/a/bc/x.html".
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * メールアドレス、件名、本文を取得する
	 *
	 * @param urlLogin
	 * @param addressType
	 * @param context
	 * @param appConstant
	 * @param uniqueKey
	 * @return
	 */
	public static MailData getMail(String urlLogin, String addressType, Context context, AppConstant appConstant, String uniqueKey) {

		// Never throws. It returns a MailData of three empty strings unless the request succeeds
		// with result_status 1, and then fills it from mail_address, subject and body.
		Log.v(TAG, "getMail Start!");

		MailData mailData = new MailData("", "", "");
		mHttpClient = new DefaultHttpClient();

		int stat;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", addressType));

		try {

			HttpResponse response = postRequestHeader(urlLogin, params, context, appConstant, uniqueKey);
			// With no charset argument, EntityUtils.toString uses the charset the response
			// declares, or ISO-8859-1 when none is given. login instead decodes the bytes as
			// UTF-8.
			String responseContent = EntityUtils.toString(response.getEntity());
			JSONObject json = new JSONObject(responseContent);
			stat = json.optInt("result_status");

			if (stat == 1) {

				String address = json.optString("mail_address");
				String subject = json.optString("subject");
				String body = json.optString("body");

				mailData = new MailData(address, subject, body);
				Log.i(TAG, "address get Success!!");

			} else {

				Log.i(TAG, "address get failure!!");
			}

		} catch (Exception e) {

			Log.e(TAG, "address get Failure..." + "(" + e.toString() + ")");

		} finally {

			// Runs after the body has been fully read. It shuts down the client that
			// postRequestHeader placed in mHttpClient, unless another call has replaced it in the
			// meantime.
			mHttpClient.getConnectionManager().shutdown();
		}

		return mailData;
	}

}
