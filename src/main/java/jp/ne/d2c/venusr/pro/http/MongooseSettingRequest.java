/*
 * Fetches an integer range setting on a background thread and posts it as a MongooseSettingEvent
 * on the UI thread. A value already held by the UInfoSingleton instance is returned without a
 * request. Otherwise a GET goes to the URL taken from a string resource, and a 200 response whose
 * trimmed body parses as an integer is stored in the singleton and returned. Any other status or
 * failure yields 0.
 */
package jp.ne.d2c.venusr.pro.http;

import android.content.Context;
import android.os.AsyncTask;

import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.MongooseSettingEvent;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Mongooseの有効範囲設定取得リクエスト
 */
public class MongooseSettingRequest extends AsyncTask<Void, Void, Integer> {
    private String url;

    public MongooseSettingRequest(Context context) {
        this.url = context.getString(R.string.url_mongoose_range);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpClient client = new DefaultHttpClient();
        HttpUriRequest method  = new HttpGet(url);

        // 自単位シングルトンで確認し、未設定の場合はロード
        if( UInfoSingleton.getInstance().getMongooseRange() != null) {
            // A stored value skips the network request entirely.
            return Integer.valueOf(UInfoSingleton.getInstance().getMongooseRange());
        }
        try {
            HttpResponse response = client.execute(method);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // サーバーから有効範囲の設定値を取得
                String responseString = EntityUtils.toString(response.getEntity()).trim();
                // 数値でない応答はキャッシュせず、次回に再取得する
                Integer range = Integer.valueOf(responseString);
                UInfoSingleton.getInstance().setMongooseRange(responseString);
                return range;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shuts the connection manager down after each network attempt, whether it succeeded
            // or not.
            client.getConnectionManager().shutdown();
        }
        // A non-200 response and any exception end here, including a body that does not parse as
        // an integer.
        return 0;
    }

    /**
     * Runs on the UI thread with the value from doInBackground, so 0 is posted when the fetch
     * failed.
     */
    @Override
    protected void onPostExecute(Integer result) {
        // 取得した設定値をイベントで通知する
        EventBus.getInstance().post(new MongooseSettingEvent(result));
    }
}
