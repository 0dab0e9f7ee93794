/*
 * Sends one HTTP request on a background thread, interprets the reply, and turns the results into
 * bus events on the main thread. doInBackground opens the connection with shared headers and hands
 * 3xx replies back to ServerRequestManager as a new request through the static handler. It reads
 * 2xx bodies as UTF-8; normal pages are rewritten and scanned for settings markers, while account
 * API replies become account events. Settings events found while parsing are queued in
 * pendingEvents and posted only in onPostExecute, ahead of the Succeeded event, followed by an
 * optional prefetch of a URL the page names. A prefetch task registers on the bus in onPreExecute
 * and holds its worker thread until a Use or Cancel event decides whether its result is delivered.
 */
package jp.ne.d2c.venusr.pro.http;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.ResourceManager;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.Util;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.AccountEvents;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.HeaderFooterEvents;
import jp.ne.d2c.venusr.pro.event.PageAccelerationSettingEvent;
import jp.ne.d2c.venusr.pro.event.PrefetchEvents;
import jp.ne.d2c.venusr.pro.event.SaveSessionSettingEvent;
import jp.ne.d2c.venusr.pro.event.SendTutorialConversionEvent;
import jp.ne.d2c.venusr.pro.event.ServerRequestEvents;
import jp.ne.d2c.venusr.pro.event.SoundEvents;
import jp.ne.d2c.venusr.pro.libs.CommonDefine.REQUESTTYPE;
import jp.ne.d2c.venusr.pro.libs.VenusrUtil;

import junit.framework.Assert;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * サーバにリクエストを送り、レスポンスにより種々の処理を行う
 */
public class ServerRequestTask extends AsyncTask<ServerRequestTask.RequestData, Void, ServerRequestTask.ResponseData> {

	/**
	 * When true, handleSettings skips queuing the tutorial conversion event.
	 */
	private static boolean isDebug = false;

	/**
	 * Filled by handleSettings and setHeaderFooterParam on the worker thread and drained in FIFO
	 * order in onPostExecute, but only for a SUCCEEDED outcome, so a failed or canceled request
	 * posts none of these events.
	 */
	private Queue<Object> pendingEvents = new LinkedList<>();
	/**
	 * Target of the first prefetchUrl div in the page; when set, onPostExecute starts a GET
	 * prefetch of it.
	 */
	private String pendingPrefetchUrl = null;

	/**
	 * blockPrefetchUntilClick spins while this stays true; either prefetch subscriber clears it.
	 */
	private boolean prefetchWaitingOnClick = true;
	/**
	 * The answer the wait returns: true after a Use event, false after a Cancel event.
	 */
	private boolean clickMatchedPrefetch = false;
	/**
	 * Created when the class is first loaded, so it posts to the Looper of that thread; redirect
	 * follow-ups go through it so that ServerRequestManager is not called from the worker.
	 */
	private static Handler handler = new Handler();

	/**
	 * CANCELED comes only from a prefetch whose wait ended with Cancel; onPostExecute posts
	 * nothing for it.
	 */
	public enum RequestOutcome {
		SUCCEEDED,
		FAILED,
		CANCELED
	}

	public static class RequestData {
		public final String url;
		public final String method;
		public final String param;
		public final REQUESTTYPE type;
		public final boolean isPrefetch;
		/**
		 * Constructor for ordinary, non-prefetch requests.
		 */
		public RequestData (String url, String method, String param, REQUESTTYPE type) {
			this.url = url;
			this.method = method;
			this.param = param;
			this.type = type;
			this.isPrefetch = false;
		}

		public RequestData (String url, String method, String param, REQUESTTYPE type, boolean isPrefetch) {
			this.url = url;
			this.method = method;
			this.param = param;
			this.type = type;
			this.isPrefetch = isPrefetch;
			if (isPrefetch) {
				// A prefetch must be REQUESTTYPE_NORMAL; any other type fails this assertion with
				// an AssertionFailedError.
				Assert.assertEquals(type, REQUESTTYPE.REQUESTTYPE_NORMAL);
			}
		}
	}

	/**
	 * markup is null on failure or cancel, and also on success when the reply was a redirect, a
	 * proc reply or an API reply.
	 */
	public class ResponseData {
		public RequestOutcome outcome;
		public final String markup;
		public final RequestData request;

		public ResponseData(RequestOutcome outcome, String markup, RequestData request) {
			this.outcome = outcome;
			this.markup = markup;
			this.request = request;
		}
	}

	@Override protected void onPreExecute() {
		// Registration lets usePrefetch and cancelPrefetch reach this task while its background
		// wait runs; onPostExecute unregisters it.
		EventBus.getInstance().register(this);
	}

	@Override protected ResponseData doInBackground(RequestData... data) {
		RequestData req = data[0];
		ResponseData response;
		UtilsLog.printdLog("ServerRequestTask", "スタート：" + req.method + " " + req.url);
		try {
			String responseBody = connectAndGetResponseBody(req);
			String html = null;
			// Only a NORMAL reply that does not start with "proc" yields markup, and its settings
			// are queued before any prefetch wait.
			if (processApiAndFindMarkup(responseBody, req.param, req.type)) {
				html = filterMarkup(responseBody, req.url);
				handleSettings(html);
				// A prefetch blocks here until the user's click decides; on Cancel the parsed page
				// and its queued events are dropped.
				if (req.isPrefetch && !blockPrefetchUntilClick()) {
					return new ResponseData(RequestOutcome.CANCELED, null, req);
				}
			}
			// Redirects, proc replies and API replies also reach this point with html still null,
			// so they count as SUCCEEDED and post Succeeded with null markup.
			response = new ResponseData(RequestOutcome.SUCCEEDED, html, req);
		} catch (RequestFailedException e) {
			UtilsLog.printeLog("ServerRequestTask", "エラー：" + e.getMessage());
			e.printStackTrace();
			response = new ResponseData(RequestOutcome.FAILED, null, req);
		}
		return response;
	}

	@Override protected void onPostExecute(final ResponseData response){
		final EventBus bus = EventBus.getInstance();
		UtilsLog.printdLog("ServerRequestTask", "エンド");
		bus.unregister(this);
		switch (response.outcome) {
		case SUCCEEDED:
			// イベントを発行する
			while (!pendingEvents.isEmpty()) {
				bus.post(pendingEvents.remove());
			}
			bus.post(
				new ServerRequestEvents.Succeeded(
					response.markup, response.request.url, response.request.method, response.request.param
				));

			// プリフェッチ
			if (pendingPrefetchUrl != null) {
				UtilsLog.printdLog("ServerRequestTask", "Prefetch source: " + response.request.url);
				UtilsLog.printdLog("ServerRequestTask", "Prefetch target: " + pendingPrefetchUrl);
				// The chained prefetch is always a NORMAL GET with no parameters, whatever the
				// current request was.
				ServerRequestManager.prefetch(
					pendingPrefetchUrl, "GET", null, REQUESTTYPE.REQUESTTYPE_NORMAL
				);
			} else {
				UtilsLog.printdLog("ServerRequestTask", "No prefetch for source: " + response.request.url);
			}
			break;
		case FAILED:
			bus.post(new ServerRequestEvents.Failed());
			break;
		case CANCELED:
			break;
		}
	}

	/**
	 * Returns null after scheduling the follow-up when the reply is a redirect. Any exception,
	 * including the RequestFailedException for a bad status, is rewrapped as a new
	 * RequestFailedException that keeps only the message.
	 */
	private String connectAndGetResponseBody(final RequestData req) throws RequestFailedException {
		HttpURLConnection connection = openConnection(req.url, req.method, req.param);
		try {
			// リダイレクトを処理する
			final String redirectUrl = readHeadersAndGetRedirect(connection, req.url);
			if (redirectUrl != null) {
				// The follow-up keeps the prefetch flag and request type but always uses GET with
				// no body; for example, a POST answered by 302 becomes a plain GET to the Location
				// target.
				handler.post(
					new Runnable() {
						@Override
						public void run() {
							if (req.isPrefetch) {
								UtilsLog.printdLog("ServerRequestTask", "Prefetch redirected: " + redirectUrl);
								ServerRequestManager.prefetch(redirectUrl, "GET", null, req.type);
							} else {
								ServerRequestManager.sendRequest(redirectUrl, "GET", null, req.type);
							}
						}
					}
				);
				return null;
			}

			return readResponseBody(connection);

		} catch (Exception e) {
			UtilsLog.printeLog("ServerRequestTask", "エラー：" + e.getMessage());
			e.printStackTrace();
			throw new RequestFailedException(e.getMessage());
		}
		finally {
			// Runs after the body is fully read, after a redirect is scheduled, or on any failure.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * userInfo is the user:password part of the URL; when present it is sent as Basic auth.
	 * NO_WRAP keeps the Base64 text free of line breaks, and getBytes uses the platform default
	 * charset.
	 */
	private void setCommonRequestHeaders(HttpURLConnection connection, String userInfo) {
		connection.setRequestProperty("appVer", UInfoSingleton.getInstance().getAppVersion());
		connection.setRequestProperty("bc", VenusrUtil.getBrowserCheckHeader());
		connection.setRequestProperty("useDlRes", ResourceManager.GetStoragePath());
		connection.setRequestProperty("uii", UInfoSingleton.getInstance().getUiid());
		connection.setRequestProperty("ugd", UInfoSingleton.getInstance().getUgdi());
		connection.setRequestProperty("da", "fromandroid");
		connection.setRequestProperty("fromUA", "fromAndroid");
		connection.setRequestProperty("X-PixelRatio", UInfoSingleton.getInstance().getDevicePixelRatio());
		connection.setRequestProperty("User-Agent", UInfoSingleton.getInstance().getUseragent() + " /AppVer:" + UInfoSingleton.getInstance().getAppVersion());

		if (userInfo != null) {
			connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
		}

		// The stored session id is sent unchanged as the Cookie value, and only when it is not
		// empty.
		String sessionCookie = UInfoSingleton.getInstance().getSessionId();
		UtilsLog.printdLog("ServerRequestTask", "Session cookie present:" + !Util.isEmpty(sessionCookie));
		if (!Util.isEmpty(sessionCookie)) {
			connection.setRequestProperty("Cookie", sessionCookie);
		}
	}

	private HttpURLConnection openConnection(String url, String method, String param) throws RequestFailedException  {
		HttpURLConnection connection = null;

		try {
			URL reUrl = new URL(url);
			String userInfo = reUrl.getUserInfo();
			connection = (HttpURLConnection)reUrl.openConnection();
			// Redirects are not followed automatically, so readHeadersAndGetRedirect sees the 3xx
			// status and can reissue the request itself.
			connection.setInstanceFollowRedirects(false);
			setCommonRequestHeaders(connection, userInfo);

			// The comparison is case-sensitive: anything other than exactly "POST", "post"
			// included, is sent as GET.
			if (method.equals("POST")) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

				// A POST with an empty param writes no body; the writer uses the platform default
				// charset.
				if (!StringUtils.isEmpty(param)) {
					OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
					osw.write(param);
					osw.close();
				}
			} else {
				connection.setRequestMethod("GET");
				connection.connect();
			}

		} catch (IOException e) {
			UtilsLog.printeLog("ServerRequestTask", "エラー：" + e.getMessage());
			e.printStackTrace();
			// Releases the half-opened connection before the failure is rethrown.
			if (connection != null) connection.disconnect();
			throw new RequestFailedException(e.getMessage());
		}

		return connection;
	}

	/**
	 * Set-Cookie is saved before the status is checked, so a cookie from a failing reply is still
	 * stored.
	 */
	private String readHeadersAndGetRedirect(
		HttpURLConnection connection, String url
	) throws IOException, RequestFailedException {
		Assert.assertNotNull(connection);
		String cookie = connection.getHeaderField("Set-Cookie");
		if (!Util.isEmpty(cookie)) {
			RequestDispatcher.saveSession(url, cookie);
		}

		String redirectUrl;
		// The status is grouped by hundreds: 204 gives 2 and no redirect, 302 gives 3 and the
		// Location value, while 404 gives 4 and, like any 1xx or 5xx, throws.
		switch (connection.getResponseCode() / 100) {
		case 2:
			redirectUrl = null;
			break;
		case 3:
			// リクエスト中フラグをオフにする
			UInfoSingleton.getInstance().setIsRequesting(false);

			// A missing Location header gives null, which the caller reads as "no redirect" and
			// goes on to read the 3xx body.
			redirectUrl = connection.getHeaderField("Location");
			break;
		default:
			UtilsLog.printeLog("ServerRequestTask", "通信に失敗しました（ステータス：" + connection.getResponseCode() + "）");
			throw new RequestFailedException("通信に失敗しました");
		}

		return redirectUrl;
	}

	private String readResponseBody(HttpURLConnection connection) throws IOException {
		Assert.assertNotNull(connection);
		InputStream is = null;
		try {
			is = connection.getInputStream();
			ByteBuffer buffer = readToByteBuffer(is);
			// The whole body is decoded as UTF-8 whatever charset the server declares;
			// Charset.decode replaces malformed bytes instead of throwing.
			return Charset.forName("UTF-8").decode(buffer).toString();
		} finally {
			if (is != null) is.close();
		}
	}

	/**
	 * Reads in 128 KiB chunks until end of stream and keeps the whole body in memory.
	 */
	private ByteBuffer readToByteBuffer(final InputStream inStream) throws IOException {
		byte[] buffer = new byte[1024 * 128];
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(buffer.length);
		int bytesRead;

		while (true) {
			if ((bytesRead = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			} else {
				break;
			}
		}

		// ByteBuffer.wrap shares the array without copying it.
		return ByteBuffer.wrap(outStream.toByteArray());
	}

	/**
	 * Returns true only when the body is page markup. For NORMAL requests a body starting with
	 * "proc" goes to UrlUtil.executeProcUrl with the original param. Other request types turn the
	 * body into an account event posted straight away through postOnMainThread instead of being
	 * queued. A null body from a redirect returns false.
	 */
	private boolean processApiAndFindMarkup(String htmlStr, String param, REQUESTTYPE reqType) throws RequestFailedException {
		boolean matches = false;

		if (htmlStr != null) {
			if (reqType == REQUESTTYPE.REQUESTTYPE_NORMAL) {
				if (htmlStr.startsWith("proc")) {
					UrlUtil.executeProcUrl(htmlStr, param);
				}else {
					matches = true;
				}
			} else {

				EventBus.getInstance().postOnMainThread(getApiResponseEvent(reqType, htmlStr));
			}
		}

		return matches;
	}

	private enum ApiResponseCode {
		OK,
		NEED_LOGIN,
		FAILURE,
		BAD_RESPONSE
	}

	/**
	 * Maps the request type and the reply's code to one account event; which comma field feeds
	 * each event depends on the code.
	 */
	private Object getApiResponseEvent(
		REQUESTTYPE reqType, String htmlStr
	) throws RequestFailedException {
		Object resEvent;

		// -1 を指定して末尾の空要素も配列に残す（例：「ST,0a,0a,0a,」は5要素になる）
		String[] responseData = htmlStr.split(",", -1);
		ApiResponseCode responseCode = getApiResponseCode(responseData);
		if (responseCode == ApiResponseCode.BAD_RESPONSE) {
			UtilsLog.printeLog("ServerRequestTask", "Bad API response from server: " + htmlStr);
		}

		// リクエスト種類とレスポンスコードの組に応じたイべントを出力する

		switch (reqType) {
			// Example: "500,Title,Message,," gives FAILURE, so this branch builds
			// CreationFailed("Title", "Message").
			case REQUESTTYPE_CREATE_ACCOUNT:
				switch (responseCode) {
					case OK:
						resEvent = new AccountEvents.Created(responseData[2]);
						break;
					case NEED_LOGIN:
						resEvent = new AccountEvents.RequestLogin(responseData[2], responseData[3]);
						break;
					case FAILURE:
						resEvent = new AccountEvents.CreationFailed(responseData[1], responseData[2]);
						break;
					case BAD_RESPONSE:
						resEvent = new AccountEvents.CreationFailed("通信エラー", "通信に失敗しました");
						break;
					default:
						throw new RequestFailedException("Unexpected response code " + responseCode);
				}
				break;
			case REQUESTTYPE_LOGIN:
				switch (responseCode) {
					case OK:
						resEvent = new AccountEvents.LoginSuccess(responseData[2]);
						break;
					case NEED_LOGIN:
						resEvent = new AccountEvents.RequestLogin(responseData[2], responseData[3]);
						break;
					case FAILURE:
						resEvent = new AccountEvents.LoginFailed(responseData[1], responseData[2]);
						break;
					case BAD_RESPONSE:
						resEvent = new AccountEvents.LoginFailed("通信エラー", "通信に失敗しました");
						break;
					default:
						throw new RequestFailedException("Unexpected response code " + responseCode);
				}
				break;
			// Password change and account update have no NEED_LOGIN branch, so a 302 code for them
			// throws, and the task ends as FAILED.
			case REQUESTTYPE_CHANGE_PASSWORD:
				switch (responseCode) {
					case OK:
						resEvent = new AccountEvents.PasswordChanged();
						break;
					case FAILURE:
						resEvent = new AccountEvents.PasswordChangeFailed(responseData[1], responseData[2]);
						break;
					case BAD_RESPONSE:
						resEvent = new AccountEvents.PasswordChangeFailed("通信エラー", "通信に失敗しました");
						break;
					default:
						throw new RequestFailedException("Unexpected response code " + responseCode);
				}
				break;
			case REQUESTTYPE_UPDATE_ACCOUNT:
				switch (responseCode) {
					case OK:
						resEvent = new AccountEvents.Updated();
						break;
					case FAILURE:
						resEvent = new AccountEvents.UpdateFailed(responseData[1], responseData[2]);
						break;
					case BAD_RESPONSE:
						resEvent = new AccountEvents.UpdateFailed("通信エラー", "通信に失敗しました");
						break;
					default:
						throw new RequestFailedException("Unexpected response code " + responseCode);
				}
				break;
			// NORMAL requests never arrive here; any type not handled above throws.
			default:
				throw new RequestFailedException("Unexpected request type " + reqType);
		}

		return resEvent;
	}

	private ApiResponseCode getApiResponseCode(String[] responseData) {
		ApiResponseCode code;
		// Exactly five comma fields are required; "200,a,b" has three and is BAD_RESPONSE.
		if (responseData.length != 5) {
			// フォーマットが不正
			code = ApiResponseCode.BAD_RESPONSE;
		} else {
			// A first field that is not a number leaves 0, which falls to FAILURE; for example
			// "ST,0a,0a,0a," is FAILURE.
			int responseCode = 0;
			try {
				responseCode = Integer.parseInt(responseData[0]);
			} catch (NumberFormatException e) {
				// 無視する
			}

			switch (responseCode) {
				case 200:	// ステータスコード：OK
					code = ApiResponseCode.OK;
					break;
				case 302:	// ステータスコード：ログインが必要
					code = ApiResponseCode.NEED_LOGIN;
					break;
				default:	// ステータスコード：処理失敗
					code = ApiResponseCode.FAILURE;
					break;
			}
		}

		return code;
	}
	private String filterMarkup(String htmlStr, String url) throws RequestFailedException {
		String modHtml;
		if (htmlStr == null) {
			modHtml = null;
		} else {
			// エラーレスポンスのチェック
			if (htmlStr.length() < 1000 && htmlStr.contains("Error")) {
				UtilsLog.printdLog("ServerRequestTask", "レスポンスエラーの可能性有");
				if (Jsoup.parse(htmlStr).body().html().equals("Error")) {
					throw new RequestFailedException("Error in response");
				}
			}
			// Android向けURL修正
			modHtml = htmlStr.replaceAll("window.location\\s+=\\s+\"http://", "window.location = \"androidurl://");

			// formタグの処理
			if (modHtml.contains("<form") && modHtml.matches("(?s).*<form\\s[^>]*?>.*type=\"submit\".*</form>.*")) {
				UtilsLog.printdLog("ServerRequestTask", "formフィルター：有効");
				modHtml = filterFormTags(modHtml, url);
			}

			// When enabled, CustomCacheMng rewrites the markup as the last step.
			if (UInfoSingleton.getInstance().getMongooseEnable()) {
				CustomCacheMng manager = new CustomCacheMng();
				modHtml = manager.parseHtmlData(modHtml);
			}
		}
		return modHtml;
	}

	/**
	 * Each form with a usable action gets its submit buttons' onclick set to inline script. The
	 * script collects field name=value pairs joined by "&", drops the trailing "&", and calls
	 * android.linkClick with the resolved URL, the method and the parameters. It then returns
	 * false, which stops the browser's own submit.
	 */
	private String filterFormTags(String markup, String url) {
		Document doc = Jsoup.parse(markup);
		Elements formlinks = doc.getElementsByTag("form");
		for(int n = 0; n < formlinks.size(); n++)	{
			Element el = formlinks.get(n);

			if(!el.hasAttr("action")) continue;

			String linkurl = el.attr("action");
			// Actions containing "#" or starting with "javascript:" are left as they are.
			if(linkurl.contains("#") || linkurl.indexOf("javascript:") == 0){
				continue;
			}

			// appURLの作成
			linkurl = UrlUtil.makeLinkUrl(url, linkurl);

			// method
			String method = "POST";
			// Only an exact "GET" gives GET; "get", a missing method or any other value gives
			// POST.
			if(el.attr("method").equals("GET")){
				method = "GET";
			}

			// パラメータ作成部分JS
			StringBuilder sb_input = new StringBuilder();
			sb_input.append("form.action='';");
			sb_input.append("var inputlist=this.form.elements;");
			sb_input.append("var param='';");
			sb_input.append("for(var n=0;n<inputlist.length;n++){");
			sb_input.append("	if(inputlist[n].type=='text') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
			sb_input.append("	else if(inputlist[n].type=='select-one') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
			sb_input.append("	else if(inputlist[n].type=='checkbox' && inputlist[n].checked) {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
			sb_input.append("	else if(inputlist[n].type=='hidden') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
			sb_input.append("	else if(inputlist[n].type=='radio' && inputlist[n].checked) {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
			sb_input.append("	else if(inputlist[n].type=='password') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
			sb_input.append("	else if(inputlist[n].type=='textarea') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
			sb_input.append("}");
			StringBuilder sb_make = new StringBuilder();
			sb_make.append("if(param.length>0) param=param.substring(0,param.length-1);");
			sb_make.append("android.linkClick('" +escapeJsString(linkurl)+"', '" +method+"', param );");
			sb_make.append("return false;");

			// submit要素を取得する
			Elements inputs = el.getElementsByAttributeValue("type", "submit");
			for (int n2 = 0; n2 < inputs.size(); n2++)	{

				UtilsLog.printdLog("ServerRequestTask", "formフィルター：修正有");
				Element input = inputs.get(n2);
				String add = "";

				// パラメーター取得部分
				if(input.hasAttr("name") && input.hasAttr("value")){
					String paramname = input.attr("name");
					String paramvalue = input.attr("value");
					// The clicked button's own name and value are added like one more field before
					// the call is built.
					add = sb_input.toString() + "param += '"+escapeJsString(paramname)+"="+escapeJsString(paramvalue)+"&';" + sb_make.toString();
				}else{
					add = sb_input.toString() + sb_make.toString();
				}

				if(input.hasAttr("onclick")){
					String tmpjs = input.attr("onclick");
					// An existing handler becomes a guard, e.g. onclick="check()" turns into
					// if(check()){...} return false;, so the request is sent only when check() is
					// truthy.
					tmpjs = "if(" +tmpjs +"){"+add+"} return false;";
					input.attr("onclick", tmpjs);
				}else{
					input.attr("onclick", add);
				}
			}
		}
		// Returns the whole reserialized document, not only the changed forms.
		return doc.html();
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
						String hex = Integer.toHexString(c);
						sb.append("\\u");
						// Pads the hex digits to four, so 0x9 is written as 0009.
						for (int i = hex.length(); i < 4; i++) sb.append('0');
						sb.append(hex);
					} else {
						sb.append(c);
					}
					break;
			}
		}
		return sb.toString();
	}

	private void handleSettings(String html) {
		if (html != null) {
			// BGMのチェック
			pendingEvents.add(new SoundEvents.MusicChange(""));
			// An empty MusicChange has just been queued, so every page emits one; when a bgm div
			// with a title exists, a second MusicChange carrying that title follows.
			Pattern regex = Pattern.compile("<div\\sid=\"bgm\"\\stitle=\"([^\"]+?)\"");
			Matcher regexMatcher = regex.matcher(html);
			if(regexMatcher.find()) {
				String title = regexMatcher.group(1);
				pendingEvents.add(new SoundEvents.MusicChange(title));
			}

			// チュートリアル完了判定
			if (html.contains("<div id=\"foxCon\"") && !isDebug){
				pendingEvents.add(new SendTutorialConversionEvent());
			}

			// ページ高速化設定
			if (Build.VERSION.SDK_INT < UInfoSingleton.getInstance().getKitkatVersion()) {
				boolean enable = !html.contains("<div id=\"onGpu\"");
				pendingEvents.add(new PageAccelerationSettingEvent(enable));
			}

			// ヘッダー＆フッター
			setHeaderFooterParam(html);

			// セッション保存
			boolean useSession = html.contains("<div id=\"saveSession\"");
			// Queued for every page: true when a saveSession div is present, false otherwise.
			pendingEvents.add( new SaveSessionSettingEvent(useSession));

			// プリフェッチ
			regex = Pattern.compile("<div\\sid=\"prefetchUrl\"\\starget=\"([^\"]+?)\"");
			// Only the first match counts, and id must come before target, with single whitespace
			// between them.
			regexMatcher = regex.matcher(html);
			if (regexMatcher.find()) {
				pendingPrefetchUrl = regexMatcher.group(1);
			}
		}
	}

	/**
	 * Markers are checked in a fixed order (HFHID, then HHID, then FHID), and exactly one
	 * header/footer event is queued.
	 */
	private void setHeaderFooterParam(String html){
		if (html.contains("<!--<HFHID>-->")){
			// ヘッダー、フッター非表示設定
			pendingEvents.add(new HeaderFooterEvents.HeaderFooterHide());
		}else if (html.contains("<!--<HHID>-->")){
			// ヘッダー非表示
			pendingEvents.add(new HeaderFooterEvents.HeaderHide());
		}else if (html.contains("<!--<FHID>-->")){
			// フッター非表示
			pendingEvents.add(new HeaderFooterEvents.FooterHide());
		}else{
			// ヘッダー、フッター表示
			pendingEvents.add(new HeaderFooterEvents.HeaderFooterAllEnable());
		}
	}

	/**
	 * Polls every 5 ms on the worker thread and ignores interrupts; returns true only after a Use
	 * event.
	 */
	private boolean blockPrefetchUntilClick() {
		// 利用者のクリックを待つ
		while (prefetchWaitingOnClick) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// 無視する
			}
		}

		return clickMatchedPrefetch;
	}

	@Subscribe
	public void usePrefetch(PrefetchEvents.Use event) {
		// Ends the wait and lets the prefetched page be delivered.
		prefetchWaitingOnClick = false;
		clickMatchedPrefetch = true;
	}

	@Subscribe
	public void cancelPrefetch(PrefetchEvents.Cancel event) {
		// Ends the wait, so doInBackground returns CANCELED.
		prefetchWaitingOnClick = false;
		clickMatchedPrefetch = false;
	}

	/**
	 * Carries only a message; doInBackground turns every one of these into a FAILED outcome.
	 */
	private class RequestFailedException extends Exception {
		static final long serialVersionUID = 1L;
		public RequestFailedException(String msg) {
			super(msg);
		}
	}
}
