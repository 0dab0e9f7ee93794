/*
 * Routes requests through a billing check event, then decides whether to start a network task,
 * reuse a pending prefetch, or drop the request. The static prefetchingUrl links prefetch and
 * confirmRequestAllowed: a prefetch records its URL, and the next allowed request either uses it
 * or cancels it, clearing it either way. sendRequest starts no task itself; only
 * confirmRequestAllowed and prefetch run a ServerRequestTask on the thread pool.
 */
package jp.ne.d2c.venusr.http;

import android.os.AsyncTask;

import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.BillingInfoCheckEvent;
import jp.ne.d2c.venusr.event.ConnectionEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.PrefetchEvents;
import jp.ne.d2c.venusr.event.ServerRequestEvents;
import jp.ne.d2c.venusr.libs.CommonDefine;

public class ServerRequestManager {

    /**
     * Holds at most one URL and is set only when empty, so a second prefetch keeps the first URL
     * while its own task still runs.
     */
    private static String prefetchingUrl;

    public static void sendRequest(String url, String method, String param, CommonDefine.REQUESTTYPE reqType){
        ServerRequestTask.RequestData data = new ServerRequestTask.RequestData(url, method, param, reqType);

        // 課金情報の確認はイベントバス経由で行う
        EventBus.getInstance().post(new BillingInfoCheckEvent(data));
    }

    public static void confirmRequestAllowed(ServerRequestTask.RequestData data){

        // すでに通信中のリクエストがある場合
        Boolean isRequesting = UInfoSingleton.getInstance().getIsRequesting();
        // A request arriving during another is dropped: no events are posted and nothing is
        // queued.
        if(isRequesting) {
            UtilsLog.printeLog("ServerRequestManager", "２重通信");
            return;
        }

        // Preloaded is posted before Started and Opened, and only when the URLs match.
        if(prefetchingUrl != null && prefetchingUrl.equals(data.url))
            EventBus.getInstance().post(new PrefetchEvents.Preloaded(prefetchingUrl));

        EventBus.getInstance().post(new ServerRequestEvents.Started(data.url));
        EventBus.getInstance().post(new ConnectionEvents.Opened(data.url));
        if(prefetchingUrl != null) {
            UtilsLog.printdLog("ServerRequestManager", "prefetched url: " + prefetchingUrl);
            UtilsLog.printdLog("ServerRequestManager", "actual url: " + data.url);
            if(prefetchingUrl.equals(data.url)) {
                // 同じurlならプリフェッチ結果を使い、新たに通信しない
                EventBus.getInstance().post(new PrefetchEvents.Use());
                // Cleared so a later request to the same URL fetches anew.
                prefetchingUrl = null;
                return;
            } else {
                EventBus.getInstance().post(new PrefetchEvents.Cancel());
                prefetchingUrl = null;
            }
        }
        ServerRequestTask task = new ServerRequestTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    public static void prefetch(String url, String method, String param, CommonDefine.REQUESTTYPE reqType) {
        if(prefetchingUrl == null)
            prefetchingUrl = url;
        // The trailing true marks this data as a prefetch.
        ServerRequestTask.RequestData data = new ServerRequestTask.RequestData(url, method, param, reqType, true);
        ServerRequestTask task = new ServerRequestTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }
}
