/*
 * Runs CustomCacheMng.checkDeleteCache on a background thread, using the context from MyContext.
 * The Boolean it returns is passed to the listener on the main thread; if no listener is set, the
 * result is dropped.
 */
package jp.ne.d2c.venusr.tasks;

import android.os.AsyncTask;

import jp.ne.d2c.venusr.MyContext;
import jp.ne.d2c.venusr.http.CustomCacheMng;

/**
 * キャッシュを削除する必要があるかをバックグラウンドで確認する
 */
public class CheckDeleteCacheTask extends AsyncTask<Void, Void, Boolean> {

    public interface Listener {
        void onSuccess(boolean result);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return CustomCacheMng.checkDeleteCache(MyContext.getContext());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }
}
