/*
 * Runs one HTTP request per task and reports the result through the event bus. doInBackground
 * opens the connection with the app headers and session cookie. A 3xx reply is sent again from the
 * handler's thread. Otherwise the UTF-8 body either runs a "proc" command, becomes an account API
 * event, or is filtered as browsing markup, which queues settings events and a next prefetch URL
 * in pendingEvents and pendingPrefetchUrl. onPostExecute then posts those events, then Succeeded,
 * then starts that prefetch. A prefetch worker polls two volatile flags until a Use or Cancel
 * event arrives through the subscription held from onPreExecute to onPostExecute.
 */
package jp.ne.d2c.venusr.http;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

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
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.Util;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.AccountEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.HeaderFooterEvents;
import jp.ne.d2c.venusr.event.PageAccelerationSettingEvent;
import jp.ne.d2c.venusr.event.PrefetchEvents;
import jp.ne.d2c.venusr.event.SaveSessionSettingEvent;
import jp.ne.d2c.venusr.event.SendTutorialConversionEvent;
import jp.ne.d2c.venusr.event.ServerRequestEvents;
import jp.ne.d2c.venusr.event.SoundEvents;
import jp.ne.d2c.venusr.libs.CommonDefine;
import jp.ne.d2c.venusr.libs.VenusrUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 非同期にサーバ通信を行い、その結果をイベントバス経由で通知する。
 */
public class ServerRequestTask extends AsyncTask<ServerRequestTask.RequestData, Void, ServerRequestTask.ResponseData> {

    private static final String TAG = "ServerRequestTask";

    /**
     * 個々のリクエストの情報を含むデータ。
     */
    public static class RequestData {
        public final String url;
        /**
         * Compared with "POST" exactly, so any other value, including "post", is sent as GET.
         */
        public final String method;
        /**
         * Written as the form body only for a non-empty POST; it is also passed on to
         * UrlUtil.executeProcUrl and to the Succeeded event.
         */
        public final String param;
        /**
         * REQUESTTYPE_NORMAL marks browsing markup; the four account types send the body to
         * getApiResponseEvent, and any other type fails there.
         */
        public final CommonDefine.REQUESTTYPE type;
        /**
         * When true, doInBackground waits for a Use or Cancel event before finishing, and a
         * redirect is prefetched rather than sent.
         */
        public final boolean isPrefetch;

        public RequestData(String url, String method, String param, CommonDefine.REQUESTTYPE type) {
            this.url = url;
            this.method = method;
            this.param = param;
            this.type = type;
            isPrefetch = false;
        }

        public RequestData(String url, String method, String param, CommonDefine.REQUESTTYPE type, boolean isPrefetch) {
            this.url = url;
            this.method = method;
            this.param = param;
            this.type = type;
            this.isPrefetch = isPrefetch;
        }
    }

    /**
     * CANCELED arises only from a prefetch released by Cancel; onPostExecute posts nothing for it.
     */
    public enum RequestOutcome {
        SUCCEEDED, FAILED, CANCELED
    }

    /**
     * markup is null for FAILED and CANCELED, and also for SUCCEEDED when the body was a redirect,
     * a proc command or an API reply.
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

    /**
     * doInBackground turns any of these into a FAILED outcome; only the message is kept.
     */
    private class RequestFailedException extends Exception {
        static final long serialVersionUID = 1;

        public RequestFailedException(String msg) {
            super(msg);
        }
    }

    /**
     * Built without a Looper argument, so its runnables run on the looper of the thread that first
     * initialises this class.
     */
    private static Handler handler = new Handler();
    /**
     * When true, handleSettings does not queue SendTutorialConversionEvent.
     */
    private static boolean isDebug = false;
    /**
     * Filled on the worker thread by handleSettings and drained on the main thread in
     * onPostExecute; AsyncTask runs these two in sequence, so no lock is taken.
     */
    private Queue<Object> pendingEvents = new LinkedList<>();
    /**
     * Stays null when the page has no prefetchUrl div, which means no follow-up prefetch.
     */
    private String pendingPrefetchUrl = null;
    /**
     * Starts true so that a prefetch worker blocks; either subscriber sets it false from the bus
     * thread while the worker polls it.
     */
    private volatile boolean prefetchWaitingOnClick = true;
    /**
     * Read by blockPrefetchUntilClick once the wait ends; true yields SUCCEEDED, false yields
     * CANCELED.
     */
    private volatile boolean clickMatchedPrefetch = false;

    @Override
    protected void onPreExecute() {
        // イベント購読を開始する。（Use/Cancel 通知をブロック中のワーカースレッドで受け取るため）
        EventBus.getInstance().register(this);
    }

    @Override
    protected ResponseData doInBackground(RequestData... r) {
        // Only the first argument is used; an empty call throws before the try.
        RequestData req = r[0];
        UtilsLog.printdLog(TAG, "スタート：" + req.method + " " + req.url);

        try {
            // 接続とレスポンスボディの取得を行う。
            String html = connectAndGetResponseBody(req);

            // API呼び出しの場合はレスポンスボディを処理する。
            String filteredMarkup = null;
            // Returns true only for a browsing body that does not start with "proc". A redirect
            // gives a null body, which leads to SUCCEEDED with null markup.
            if (processApiAndFindMarkup(html, req.param, req.type)) {
                // レンダリング可能なマークアップを得た。
                filteredMarkup = filterMarkup(html, req.url);

                // Events are only queued here, before the prefetch wait, so a canceled prefetch
                // drops them because onPostExecute never drains the queue on CANCELED.
                handleSettings(filteredMarkup);

                // The wait comes after filtering, so the markup is ready the moment a matching
                // click releases the worker.
                if (req.isPrefetch) {
                    // Prefetch の場合は、実際にクリックがあるかを判断する。
                    if (!blockPrefetchUntilClick()) {
                        return new ResponseData(RequestOutcome.CANCELED, null, req);
                    }
                }
            }

            // For a proc body or an API reply, filteredMarkup is still null here.
            return new ResponseData(RequestOutcome.SUCCEEDED, filteredMarkup, req);

        } catch (RequestFailedException e) {
            UtilsLog.printeLog(TAG, "エラー：" + e.getMessage());
            e.printStackTrace();
        }

        // Reached only through RequestFailedException.
        return new ResponseData(RequestOutcome.FAILED, null, req);
    }

    @Override
    protected void onPostExecute(ResponseData r) {
        EventBus bus = EventBus.getInstance();
        UtilsLog.printdLog(TAG, "エンド");
        // Unregistered first so that a later Use or Cancel event no longer reaches this finished
        // task.
        bus.unregister(this);

        switch (r.outcome) {
            case FAILED:
                bus.post(new ServerRequestEvents.Failed());
                break;
            case CANCELED:
                // Queued settings events and pendingPrefetchUrl are discarded.
                break;
            default:
                // Prefetch による遅延イベント（音楽変更・チュートリアル完了通知・ページ高速化/セーブセッション設定）を処理する。
                // Prefetch を使っているときは doInBackground() 実行中にイベントが発生しているため、
                // イベントがスレッド境界を越えるときの問題に対処する必要がある。
                while (pendingEvents.isEmpty() == false) {
                    // Events are posted in the order handleSettings queued them, before Succeeded,
                    // so listeners apply music, header/footer and settings first.
                    bus.post(pendingEvents.remove());
                }

                bus.post(new ServerRequestEvents.Succeeded(r.markup, r.request.url, r.request.method, r.request.param));

                if (pendingPrefetchUrl != null) {
                    UtilsLog.printdLog(TAG, "Prefetch source: " + r.request.url);
                    UtilsLog.printdLog(TAG, "Prefetch target: " + pendingPrefetchUrl);
                    // The next prefetch is chained only after a successful result.
                    ServerRequestManager.prefetch(pendingPrefetchUrl, "GET", null, CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL);
                } else {
                    UtilsLog.printdLog(TAG, "No prefetch for source: " + r.request.url);
                }
                break;
        }
    }

    /**
     * Returns null for a redirect, or the body otherwise. Every exception, including a non-2xx
     * status, is rewrapped as RequestFailedException with its message, and the connection is
     * disconnected in every case.
     */
    private String connectAndGetResponseBody(final RequestData req) throws RequestFailedException {
        HttpURLConnection conn = openConnection(req.url, req.method, req.param);

        try {
            final String redirectUrl = readHeadersAndGetRedirect(conn, req.url);

            if (redirectUrl != null) {
                // The follow-up is always a GET with no param, whatever the first method was, and
                // it is started from the handler's thread rather than from this worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // again here, as the request's start may have been handled after the worker ended it
                        UInfoSingleton.getInstance().setIsRequesting(false);
                        if (req.isPrefetch) {
                            UtilsLog.printdLog(TAG, "Prefetch redirected: " + redirectUrl);
                            ServerRequestManager.prefetch(redirectUrl, "GET", null, req.type);
                        } else {
                            ServerRequestManager.sendRequest(redirectUrl, "GET", null, req.type);
                        }
                    }
                });
                return null;
            }

            return readResponseBody(conn);

        } catch (Exception e) {
            UtilsLog.printeLog(TAG, "エラー：" + e.getMessage());
            e.printStackTrace();
            throw new RequestFailedException(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Redirects are turned off so that a 3xx status reaches readHeadersAndGetRedirect. With POST,
     * getOutputStream opens the connection; with an empty param nothing is written, and the
     * request goes out when the status is first read.
     */
    private HttpURLConnection openConnection(String urlStr, String method, String param) throws RequestFailedException {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlStr);
            String userInfo = url.getUserInfo();
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);

            setCommonRequestHeaders(conn, userInfo);

            if (method.equals("POST")) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                if (StringUtils.isEmpty(param) == false) {
                    // Headers must already be set here, since getOutputStream starts the
                    // connection; setCommonRequestHeaders runs before it for that reason.
                    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                    out.write(param);
                    out.close();
                }

            } else {
                conn.setRequestMethod("GET");
                // GET opens the connection explicitly, after headers are set.
                conn.connect();
            }

            return conn;

        } catch (IOException e) {
            UtilsLog.printeLog(TAG, "エラー：" + e.getMessage());
            e.printStackTrace();

            if (conn != null) {
                conn.disconnect();
            }

            throw new RequestFailedException(e.getMessage());
        }
    }

    /**
     * Only sets request properties, so it must run before the connection opens.
     */
    private void setCommonRequestHeaders(HttpURLConnection conn, String userInfo) {
        conn.setRequestProperty("appVer", UInfoSingleton.getInstance().getAppVersion());
        conn.setRequestProperty("bc", VenusrUtil.getBrowserCheckHeader());
        conn.setRequestProperty("useDlRes", VenusrUtil.GetStoragePath());
        conn.setRequestProperty("uii", UInfoSingleton.getInstance().getUiid());
        conn.setRequestProperty("ugd", UInfoSingleton.getInstance().getUgdi());
        conn.setRequestProperty("da", "fromandroid");
        conn.setRequestProperty("fromUA", "fromAndroid");
        conn.setRequestProperty("X-PixelRatio", UInfoSingleton.getInstance().getDevicePixelRatio());

        //User-Agent
        conn.setRequestProperty("User-Agent", UInfoSingleton.getInstance().getUseragent() + " /AppVer:" + UInfoSingleton.getInstance().getAppVersion());

        //BASIC認証ユーザー情報
        if (userInfo != null) {
            // Example: "u:p" encodes to "dTpw", giving "Basic dTpw"; NO_WRAP keeps the value on
            // one line.
            conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
        }
        //セッションID
        String sessionId = UInfoSingleton.getInstance().getSessionId();
        UtilsLog.printdLog(TAG, "Session cookie:" + (Util.isEmpty(sessionId) ? "none" : "set"));
        if (Util.isEmpty(sessionId) == false) {
            // The stored session value is sent as the whole Cookie header.
            conn.setRequestProperty("Cookie", sessionId);
        }
    }

    /**
     * Reading a header sends the request if it has not gone out yet. The status is classed by
     * hundreds: 204 gives 2, 302 gives 3 and 404 gives 4. A 3xx reply without Location returns
     * null, so the caller goes on to read a body.
     */
    private String readHeadersAndGetRedirect(HttpURLConnection conn, String url) throws
            IOException, RequestFailedException {

        String sessionId = conn.getHeaderField("Set-Cookie");
        if (Util.isEmpty(sessionId) == false) {
            // Any Set-Cookie on any status is saved under the request URL before the status is
            // checked.
            RequestDispatcher.saveSession(url, sessionId);
        }

        switch (conn.getResponseCode() / 100) {
            case 2: break;
            case 3:
                // Clears the requesting flag on the worker; the redirect runnable clears it again
                // on the handler's thread.
                UInfoSingleton.getInstance().setIsRequesting(false);
                return conn.getHeaderField("Location");
            default:
                UtilsLog.printeLog(TAG, "通信に失敗しました（ステータス：" + conn.getResponseCode() + "）");
                // 1xx, 4xx and 5xx all end here.
                throw new RequestFailedException("通信に失敗しました");
        }

        return null;
    }

    /**
     * Decodes the whole body as UTF-8 whatever the Content-Type says; Charset.decode replaces
     * malformed bytes instead of failing.
     */
    private String readResponseBody(HttpURLConnection conn) throws IOException {
        InputStream in = null;
        try {
            in = conn.getInputStream();

            ByteBuffer b = readToByteBuffer(in);

            return Charset.forName("UTF-8").decode(b).toString();

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Reads in 128 KiB chunks and holds the whole body in memory; a 300 KB body takes at least
     * three reads.
     */
    private ByteBuffer readToByteBuffer(InputStream inStream) throws IOException {
        byte[] buf = new byte[128 * 1024];
        int size;
        ByteArrayOutputStream out = new ByteArrayOutputStream(128 * 1024);

        while ((size = inStream.read(buf)) != -1) {
            out.write(buf, 0, size);
        }

        return ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * Only the browsing case returns true. A "proc" body is executed on this worker after the flag
     * reset has been posted. API replies are posted as events and return false, and
     * getApiResponseEvent may throw, which ends the task as FAILED.
     */
    private boolean processApiAndFindMarkup(String htmlStr, String param, CommonDefine.REQUESTTYPE reqType) throws RequestFailedException {
        if (htmlStr == null) {
            return false;
        }

        if (reqType == CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL) {    // ブラウジングの場合
            if (htmlStr.startsWith("proc")) {
                // The request ends on the handler's thread, after its start was handled there and
                // before the command runs, so a request the command sends is not taken for a second one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UInfoSingleton.getInstance().setIsRequesting(false);
                    }
                });
                UrlUtil.executeProcUrl(htmlStr, param);
            } else {
                return true;
            }
        } else {
            // API呼び出しの場合
            EventBus.getInstance().postOnMainThread(getApiResponseEvent(reqType, htmlStr));
        }

        return false;
    }

    private Object getApiResponseEvent(CommonDefine.REQUESTTYPE reqtype, String htmlStr) throws RequestFailedException {
        // Logs the full response body at verbose level.
        Log.v(TAG, String.format("getApiResponseEvent(reqType=%s, htmlStr=%s)", reqtype, htmlStr));

        // A limit of -1 keeps trailing empty fields, so "200,a,b,," splits into 5 fields.
        String[] body = htmlStr.split(",", -1);
        ApiResponseCode responseCode = getApiResponseCode(body);

        if (responseCode == ApiResponseCode.BAD_RESPONSE) {
            UtilsLog.printeLog(TAG, "Bad API response from server: " + htmlStr);
        }

        // API呼び出しに対する応答イベントを選んで返す。
        switch (reqtype) {
            case REQUESTTYPE_CREATE_ACCOUNT:
                switch (responseCode) {
                    case OK:
                        // Fields are read by position; getApiResponseCode has already ensured at
                        // least 5, so indexes up to 3 exist.
                        return new AccountEvents.Created(body[2]);

                    case NEED_LOGIN:
                        return new AccountEvents.RequestLogin(body[2], body[3]);

                    case FAILURE:
                        return new AccountEvents.CreationFailed(body[1], body[2]);

                    case BAD_RESPONSE:
                        return new AccountEvents.CreationFailed("通信エラー", "通信に失敗しました");
                }
                // Reached when a code has no case for this type; here every code is handled.
                throw new RequestFailedException("Unexpected response code " + responseCode);

            case REQUESTTYPE_LOGIN:
                switch (responseCode) {
                    case OK:
                        return new AccountEvents.LoginSuccess(body[2]);

                    case NEED_LOGIN:
                        return new AccountEvents.RequestLogin(body[2], body[3]);

                    case FAILURE:
                        return new AccountEvents.LoginFailed(body[1], body[2]);

                    case BAD_RESPONSE:
                        return new AccountEvents.LoginFailed("通信エラー", "通信に失敗しました");
                }
                throw new RequestFailedException("Unexpected response code " + responseCode);

            case REQUESTTYPE_CHANGE_PASSWORD:
                switch (responseCode) {
                    case OK:
                        return new AccountEvents.PasswordChanged();

                    case FAILURE:
                        return new AccountEvents.PasswordChangeFailed(body[1], body[2]);

                    case BAD_RESPONSE:
                        return new AccountEvents.PasswordChangeFailed("通信エラー", "通信に失敗しました");
                }
                // Reached for NEED_LOGIN, which has no case for this type.
                throw new RequestFailedException("Unexpected response code " + responseCode);

            case REQUESTTYPE_UPDATE_ACCOUNT:
                switch (responseCode) {
                    case OK:
                        return new AccountEvents.Updated();

                    case FAILURE:
                        return new AccountEvents.UpdateFailed(body[1], body[2]);

                    case BAD_RESPONSE:
                        return new AccountEvents.UpdateFailed("通信エラー", "通信に失敗しました");
                }
                throw new RequestFailedException("Unexpected response code " + responseCode);

            default:
                throw new RequestFailedException("Unexpected request type " + reqtype);
        }
    }

    private enum ApiResponseCode {
        OK,
        NEED_LOGIN,
        FAILURE,
        BAD_RESPONSE,
    }

    /**
     * Fewer than 5 fields gives BAD_RESPONSE; "200,a,b,c" has only 4. A non-numeric first field
     * leaves code at 0, which gives FAILURE; only 200 and 302 map to OK and NEED_LOGIN.
     */
    private ApiResponseCode getApiResponseCode(String[] body) {
        if (body.length <= 4) {
            return ApiResponseCode.BAD_RESPONSE;
        }

        int code = 0;

        try {
            code = Integer.parseInt(body[0]);
        } catch (NumberFormatException e) { }

        switch (code) {
            case 200:
                return ApiResponseCode.OK;
            case 302:
                return ApiResponseCode.NEED_LOGIN;
            default:
                return ApiResponseCode.FAILURE;
        }
    }

    /**
     * Runs in this order: reject a bare "Error" page, reroute http window.location assignments,
     * rewrite forms, then CustomCacheMng when getMongooseEnable is set.
     */
    private String filterMarkup(String markup, String url) throws RequestFailedException {
        if (markup == null) {
            return null;
        }

        // Error のチェック
        if (markup.length() < 1000) {
            // Only bodies under 1000 characters containing "Error" are parsed, and only a body
            // whose content is exactly "Error" fails.
            if (markup.contains("Error")) {
                UtilsLog.printdLog(TAG, "レスポンスエラーの可能性有");
                Document doc = Jsoup.parse(markup);
                Element body = doc.body();
                if (body.html().equals("Error")) {
                    throw new RequestFailedException("Error in response");
                }
            }
        }

        //ページ間移動時にアプリ側の処理を通す
        markup = markup.replaceAll("window.location\\s+=\\s+\"http://", "window.location = \"androidurl://");//エスケープとか他の表記も必要

        // form のフィルター。submit ボタンの onclick を android.linkClick 呼び出しに置換する。
        if (markup.contains("<form") && markup.matches("(?s).*<form\\s[^>]*?>.*type=\"submit\".*</form>.*")) {
            UtilsLog.printdLog(TAG, "formフィルター：有効");
            markup = filterFormTags(markup, url);
        }

        if (UInfoSingleton.getInstance().getMongooseEnable()) {
            CustomCacheMng mng = new CustomCacheMng();
            markup = mng.parseHtmlData(markup);
        }

        return markup;
    }

    /**
     * Forms without an action are left as they are. The result is Jsoup's re-serialised document,
     * not the original text.
     */
    private String filterFormTags(String markup, String url) {
        Document doc = Jsoup.parse(markup);
        Elements forms = doc.getElementsByTag("form");
        for (int i = 0; i < forms.size(); i++) {
            Element f = forms.get(i);
            if (f.hasAttr("action")) {

                String action = f.attr("action");
                // An action containing "#" anywhere, or starting with "javascript:", is skipped.
                if (action.contains("#") || action.indexOf("javascript:") == 0) {
                    // 遷移スクリプトではなく、アンカーへの移動やスクリプトによる制御なので何もしない
                    continue;
                }

                // Resolves the action against the page URL.
                String formUrl = UrlUtil.makeLinkUrl(url, action);
                String method = f.attr("method");
                // Only an exact "GET" stays GET; "get" or a missing method becomes POST.
                String m = method.equals("GET") ? "GET" : "POST";

                StringBuilder formElemScript = new StringBuilder();

                //エレメントの内容をパラメータにまとめる。
                formElemScript.append("form.action='';");
                formElemScript.append("var inputlist=this.form.elements;");
                formElemScript.append("var param='';");
                formElemScript.append("for(var n=0;n<inputlist.length;n++){");
                formElemScript.append("	if(inputlist[n].type=='text') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
                formElemScript.append("	else if(inputlist[n].type=='select-one') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
                formElemScript.append("	else if(inputlist[n].type=='checkbox' && inputlist[n].checked) {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
                formElemScript.append("	else if(inputlist[n].type=='hidden') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
                formElemScript.append("	else if(inputlist[n].type=='radio' && inputlist[n].checked) {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
                formElemScript.append("	else if(inputlist[n].type=='password') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
                formElemScript.append("	else if(inputlist[n].type=='textarea') {param += inputlist[n].name+'='+inputlist[n].value+'&';}");
                formElemScript.append("}");

                StringBuilder ajaxPostScript = new StringBuilder();
                // Strips the last '&': "a=1&b=2&" becomes "a=1&b=2".
                ajaxPostScript.append("if(param.length>0) param=param.substring(0,param.length-1);");
                // Both values are escaped for a single-quoted JS string; return false stops the
                // browser's own submit.
                ajaxPostScript.append("android.linkClick('" + escapeJsString(formUrl) + "', '" + m + "', param );");
                ajaxPostScript.append("return false;");
                // Matches any descendant with type="submit", such as input or button.
                Elements es = f.getElementsByAttributeValue("type", "submit");
                for (int n = 0; n < es.size(); n++) {
                    UtilsLog.printdLog(TAG, "formフィルター：修正有");
                    Element e = es.get(n);
                    String command = "";
                    if (e.hasAttr("name") && e.hasAttr("value")) {
                        String name = e.attr("name");
                        String value = e.attr("value");
                        // A named button adds its own pair after the form fields, such as "go=ok&"
                        // for name "go" and value "ok".
                        command = formElemScript.toString() + "param += '" + escapeJsString(name) + "=" + escapeJsString(value) + "&';" + ajaxPostScript.toString();
                    } else {
                        command = formElemScript.toString() + ajaxPostScript.toString();
                    }
                    // submit ボタンの onclick 属性を書き換える
                    if (e.hasAttr("onclick") == true) {
                        // onclickイベントが既に指定されていた場合
                        // An onclick of statements (a return or a ';') runs as a function whose false
                        // result cancels the submit; an expression is itself the condition.
                        String onclick = e.attr("onclick");
                        // Example: "return check()" is wrapped as a function and submits unless it
                        // returns false; a bare "check()" is used as the condition directly.
                        String condition = onclick.matches("(?s).*(\\breturn\\b|;).*") ? "(function(){" + onclick + "}).call(this)!==false" : onclick;
                        e.attr("onclick", "if(" + condition + "){" + command + "} return false;");
                    } else {
                        // onclickイベントが指定されていない場合
                        e.attr("onclick", command);
                    }
                }
            }
        }
        return doc.html();
    }

    private static String escapeJsString(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Events are queued in order: a MusicChange("") reset, then the page's music, so a page
     * without a bgm div clears the music.
     */
    private void handleSettings(String html) {
        if (html == null) {
            return;
        }

        pendingEvents.add(new SoundEvents.MusicChange(""));

        // BGM の設定。
        Pattern p = Pattern.compile("<div\\sid=\"bgm\"\\stitle=\"([^\"]+?)\"");
        Matcher m = p.matcher(html);
        if (m.find()) {

            String music = m.group(1);

            pendingEvents.add(new SoundEvents.MusicChange(music));
        }

        if (html.contains("<div id=\"foxCon\"") && isDebug == false) {
            pendingEvents.add(new SendTutorialConversionEvent());
        }

        // ページ高速化設定とセーブセッション設定。
        if (Build.VERSION.SDK_INT < UInfoSingleton.getInstance().getKitkatVersion()) {
            boolean enabled = !html.contains("<div id=\"onGpu\"");
            pendingEvents.add(new PageAccelerationSettingEvent(enabled));
        }

        setHeaderFooterParam(html);

        boolean saved = html.contains("<div id=\"saveSession\"");
        // Queued for every page, true only when a saveSession div is present.
        pendingEvents.add(new SaveSessionSettingEvent(saved));

        // 次のプリフェッチ先の設定。
        p = Pattern.compile("<div\\sid=\"prefetchUrl\"\\starget=\"([^\"]+?)\"");
        m = p.matcher(html);
        if (m.find()) {
            pendingPrefetchUrl = m.group(1);
        }
    }

    private void setHeaderFooterParam(final String html) {
        // The first marker found wins, so a page holding both HFHID and HHID hides both.
        if (html.contains("<!--<HFHID>-->")) { // なにも表示しない
            pendingEvents.add(new HeaderFooterEvents.HeaderFooterHide());

        } else if (html.contains("<!--<HHID>-->")) { // ヘッダーのみ非表示。フッターのみ表示
            pendingEvents.add(new HeaderFooterEvents.HeaderHide());

        } else if (html.contains("<!--<FHID>-->")) { // フッターのみ非表示。ヘッダーのみ表示。
            pendingEvents.add(new HeaderFooterEvents.FooterHide());

        } else {
            pendingEvents.add(new HeaderFooterEvents.HeaderFooterAllEnable());
        }
    }

    // doInBackground() の続行を Use/Cancel 通知時まで保留するためのメソッド。
    private boolean blockPrefetchUntilClick() {
        // Polls every 5 ms until a subscriber clears the flag; interrupts are swallowed and the
        // loop keeps going.
        while (prefetchWaitingOnClick) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) { }
        }
        return clickMatchedPrefetch;
    }

    @Subscribe
    public void usePrefetch(PrefetchEvents.Use e) {
        // The match is set before the wait ends, so the worker never reads it unset.
        clickMatchedPrefetch = true;
        prefetchWaitingOnClick = false;
    }

    @Subscribe
    public void cancelPrefetch(PrefetchEvents.Cancel e) {
        prefetchWaitingOnClick = false;
        clickMatchedPrefetch = false;
    }
}
