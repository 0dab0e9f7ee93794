/*
 * Sends server requests through a prefetch gate. sendRequest and prefetch both check for the main
 * thread and an "http" prefix, then wrap their arguments in a ServerRequestTask.RequestData.
 * prefetch starts a task at once and records its URL in the shared prefetchingUrl, while
 * sendRequest only posts a BillingInfoCheckEvent with the data. confirmRequestAllowed either
 * reuses a matching prefetch or cancels it and runs a new task, clearing prefetchingUrl in both
 * cases.
 */
package jp.ne.d2c.venusr.pro.http;

import android.os.Looper;

import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.BillingInfoCheckEvent;
import jp.ne.d2c.venusr.pro.event.ConnectionEvents;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.PrefetchEvents;
import jp.ne.d2c.venusr.pro.event.ServerRequestEvents;
import jp.ne.d2c.venusr.pro.libs.CommonDefine;

import junit.framework.Assert;

/**
 * サーバ向けのURLリクエストを送信します。
 *
 */
public class ServerRequestManager {

    /** Async prefetching URL. */
    private static String prefetchingUrl = null;

    /**
     * サーバ向けのリクエストを送信.
     * @param formattedUrl the request url.
     */
    public static void sendRequest(String formattedUrl, String _method,
            String _data, CommonDefine.REQUESTTYPE _type) {
        //メインスレッドからのみ呼び出し可能
        Assert.assertEquals("Should be on main thread",
                Looper.myLooper(), Looper.getMainLooper());
        Assert.assertFalse("URL should not start with proc: " + formattedUrl,
                formattedUrl.startsWith("proc"));
        Assert.assertTrue("URL should start with http: " + formattedUrl,
                formattedUrl.startsWith("http"));
        ServerRequestTask.RequestData data = new ServerRequestTask.RequestData(
                formattedUrl, _method, _data, _type);
        // Nothing is sent here; in this class only confirmRequestAllowed and prefetch start a
        // ServerRequestTask.
        EventBus.getInstance().post(new BillingInfoCheckEvent(data));
    }

    /**
     * Confirm whether the request is allowed currently.
     * "prefetch" becomes no-op in certain cases.
     * (e.g. prefetching a same URL.)
     * @param data
     */
    public static void confirmRequestAllowed(ServerRequestTask.RequestData data) {
        // While a request is in progress, a second one is logged and dropped, and prefetchingUrl
        // is left unchanged.
        if (UInfoSingleton.getInstance().getIsRequesting()) {
            UtilsLog.printeLog("ServerRequestManager", "２重通信");
        } else {
            // Now we are going to display a loading view,
            // emitting Preloaded here to come back to normal process.
            if (prefetchingUrl != null && prefetchingUrl.equals(data.url)) {
                // For a matching prefetch the events go out as Preloaded, Started, Opened, then
                // Use.
                EventBus.getInstance().post(new PrefetchEvents.Preloaded(
                        prefetchingUrl));
            }

            // If there are no prefetch, this Started is enough.
            // Any prefetches are something like Preloaded + Started.
            EventBus.getInstance().post(new ServerRequestEvents.Started(
                    data.url));
            EventBus.getInstance().post(new ConnectionEvents.Opened());

            if (prefetchingUrl != null) {
                UtilsLog.printdLog("ServerRequestManager", "prefetched url: " + prefetchingUrl);
                UtilsLog.printdLog("ServerRequestManager", "actual url: " + data.url);
                // Prefetch of A then a request for A posts Use and returns, so no second task
                // runs; a request for B posts Cancel and falls through to a new task for B.
                // Clearing prefetchingUrl either way lets the next prefetch be recorded.
                if (prefetchingUrl.equals(data.url)) {
                    // 期待通りprefetchが使えるとき.
                    EventBus.getInstance().post(new PrefetchEvents.Use());
                    prefetchingUrl = null;
                    return;
                } else {
                    // prefetchがURL違いで無駄になるとき.
                    EventBus.getInstance().post(new PrefetchEvents.Cancel());
                    prefetchingUrl = null;
                }
            }
            new ServerRequestTask().execute(data);
        }
    }

    public static void prefetch(String formattedUrl, String _method,
            String _data, CommonDefine.REQUESTTYPE _type) {
        Assert.assertEquals("Should be on main thread",
                Looper.myLooper(), Looper.getMainLooper());
        Assert.assertFalse("URL should not start with proc: " + formattedUrl,
                formattedUrl.startsWith("proc"));
        Assert.assertTrue("URL should start with http: " + formattedUrl,
                formattedUrl.startsWith("http"));

        // Only the first pending prefetch is recorded; a later one with another URL still runs a
        // task but cannot be matched.
        if (prefetchingUrl == null) {
            prefetchingUrl = formattedUrl;
        }
        ServerRequestTask.RequestData data = new ServerRequestTask.RequestData(
                formattedUrl, _method, _data, _type, true);
        new ServerRequestTask().execute(data);
    }
}
