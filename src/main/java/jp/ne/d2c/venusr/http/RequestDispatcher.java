/*
 * Routes a request to the local or server handler by URL prefix, and prepares and stores cookies.
 * Cookies go to Crosswalk's XWalkCookieManager or the platform CookieManager, as chosen by
 * UInfoSingleton.isCrosswalk().
 */
package jp.ne.d2c.venusr.http;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.libs.CommonDefine;

import org.xwalk.core.XWalkCookieManager;

public class RequestDispatcher {

    /**
     * リクエストを投げる（procはローカル、httpはサーバ）
     *
     * @param url リクエストURL
     * @param method メソッド
     * @param wData WEBDATA情報
     * @param requesttype リクエスト種別
     */
    public static void sendRequest(String url, String method, String wData, final CommonDefine.REQUESTTYPE requesttype) {
        // After finalizeUrl, "proc" URLs go to LocalRequestManager with wData as the second
        // argument and "http" ones, https included, to ServerRequestManager; any other URL sends
        // nothing.
        url = UrlUtil.finalizeUrl(url);
        if (url.startsWith("proc")) {
            LocalRequestManager.sendRequest(url, wData);
        } else if (url.startsWith("http")) {
            ServerRequestManager.sendRequest(url, method, wData, requesttype);
        }
    }

    /**
     * クッキーコンテキストの初期化処理（リクエスト前に実行）
     *
     * @param context コンテキスト
     */
    public static void initCookieContext(Context context) {
        if (UInfoSingleton.getInstance().isCrosswalk()) {
            XWalkCookieManager xCookMgr = new XWalkCookieManager();
            xCookMgr.setAcceptCookie(true);
            xCookMgr.removeExpiredCookie();
        } else {
            // CookieSyncManager.getInstance throws IllegalStateException until createInstance has
            // run, so this has to run before saveSession.
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().removeExpiredCookie();
        }
    }

    /**
     * クッキーの保存を行う
     *
     * @param reqUrl  要求URL
     * @param cookies クッキーセッティング
     */
    public static void saveSession(String reqUrl, String cookies) {
        // The session id is stored first, so it is kept even if saving the cookie fails below.
        UInfoSingleton.getInstance().setSessionId(cookies);

        // ドメインのサブディレクトリを除去するためスラッシュを検索する
        String domain = null;
        try {
            int startIdx = 7;
            int idx = reqUrl.indexOf("/", startIdx);
            if (reqUrl.startsWith("https://")) {
                idx = reqUrl.indexOf("/", startIdx + 1);
            }

            domain = reqUrl.substring(0, idx + 1);

            if (UInfoSingleton.getInstance().isCrosswalk()) {
                XWalkCookieManager xCookMgr = new XWalkCookieManager();
                xCookMgr.setAcceptFileSchemeCookies(true);
                xCookMgr.setCookie(domain, cookies);
            } else {
                // Called for its check that createInstance has run; if it has not, the exception
                // is logged below.
                CookieSyncManager.getInstance();
                CookieManager.getInstance().setCookie(domain, cookies);
            }
            UtilsLog.printdLog("RequestDispatcher", "Session cookie saved to URL: " + domain);

        } catch (Exception e) {
            UtilsLog.printeLog("RequestDispatcher", "Error saving cookie: " + Log.getStackTraceString(e));
        }
    }
}
