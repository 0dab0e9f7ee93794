/*
 * Methods exposed to page script that hand work to the thread owning the Handler: one stores the
 * user agent and device pixel ratio in UInfoSingleton, and one dispatches a normal request. A
 * third logs HTML messages directly.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.os.Handler;

import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.http.RequestDispatcher;
import jp.ne.d2c.venusr.pro.libs.CommonDefine;

/**
 * javascript用のインターフェース
 */
class JsBindings {

    /**
     * Bound to the looper of the thread that constructs this object, so the posted runnables run
     * there rather than on the calling thread.
     */
    private Handler handler = new Handler();

    //コンストラクタ
    public JsBindings() {
    }

    /**
     * 端末情報保存
     * @param ua
     */
    public void setUserAgent(final String ua, final String devicePixelRatio) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                //UIに対して処理をする内容を記述
                UtilsLog.printdLog("JsBindings.setUserAgent", "UA=" + ua);
                UtilsLog.printdLog("setUserAgent", "devicePixelRatio=" + devicePixelRatio);

                //端末情報を保存
                UInfoSingleton.getInstance().setUseragent(ua);
                UInfoSingleton.getInstance().setDevicePixelRatio(devicePixelRatio);
            }
        });
    }

    /**
     * リンク
     * @param url
     */
    public void linkClick(final String url, final String method, final String param) {
        UtilsLog.printdLog("# HttpConnection", "linkClick2 HttpConntion.connect");

        handler.post(new Runnable() {

            @Override
            public void run() {
                //UIに対して処理をする内容を記述
                RequestDispatcher.sendRequest(url, method, param, CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL);
            }
        });
    }


    /**
     * HTMLのログ出力
     *
     */
    public void logDump(final String message) {
        // Logs immediately on the calling thread without going through the handler.
        UtilsLog.printdLog("HTML LOG:", message);
    }
}
