/*
 * On a worker thread, deletes the files listed in UInfoSingleton's background delete list, then
 * clears the cache manager's file list and memory cache. Progress and the number of files actually
 * deleted reach the listener on the main thread.
 */
package jp.ne.d2c.venusr.tasks;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.http.CustomCacheMng;

/**
 * キャッシュファイルを古い順に削除し、進捗をパーセントで通知する。結果は削除したファイル数
 */
public class DeleteCacheTask extends AsyncTask<Void, Integer, Integer> {

    public interface Listener {
        void onProgress(int percent);

        void onSuccess(int result);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // 削除用のファイル一覧 (更新日時の古い順) を作成する
        CustomCacheMng cacheMng = new CustomCacheMng(true);
        // The map's values are copied into a list so they can be indexed. Files are deleted in the
        // map's iteration order.
        List<String> files = new ArrayList<String>(UInfoSingleton.getInstance().getBgDeleteList().values());
        int deleted = 0;
        for (int i = 0; i < files.size(); i++) {
            // A file that is missing or cannot be deleted is not counted, but it still moves the
            // progress forward.
            if (new File(files.get(i)).delete()) {
                deleted++;
            }
            // With 3 files the listener sees 33, 66 and 100. With an empty list the loop never
            // runs, so there is no progress report, no division, and the result is 0.
            publishProgress((i + 1) * 100 / files.size());
        }
        cacheMng.clearCacheFileList();
        cacheMng.removeMemoryCache();
        return deleted;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }
}
