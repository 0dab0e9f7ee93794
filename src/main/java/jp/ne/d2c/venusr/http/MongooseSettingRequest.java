/*
 * Fetches an integer range setting over HTTPS on a background thread and broadcasts it as a
 * MongooseSettingEvent. A value already stored in UInfoSingleton is reused without a request;
 * otherwise the response body is parsed as an integer and then stored. A non-200 status or any
 * error yields 0, which is still posted.
 */
package jp.ne.d2c.venusr.http;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.MongooseSettingEvent;

public class MongooseSettingRequest extends AsyncTask<Void, Void, Integer> {

    private String url;

    public MongooseSettingRequest(Context context) {
        // The URL is read from a string resource at construction, so the context is not kept.
        url = context.getString(R.string.url_mongoose_range);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if(UInfoSingleton.getInstance().getMongooseRange() != null){
            // The stored string is parsed again on every call, and it is set only after it has
            // parsed once.
            return Integer.valueOf(UInfoSingleton.getInstance().getMongooseRange());
        }

        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return 0;
            }

            InputStream is = conn.getInputStream();
            StringBuffer buf = new StringBuffer();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String read;
            // readLine drops line breaks, so a body of "10" followed by a newline becomes "10";
            // any other text makes Integer.valueOf throw and the result 0.
            while ((read = reader.readLine()) != null) {
                buf.append(read);
            }
            String res = buf.toString();
            reader.close();
            is.close();
            UtilsLog.printwLog("MongooseSetting", "res = " + res);
            // Only a value that parses is cached, so a bad one is fetched again next time.
            Integer range = Integer.valueOf(res);
            UInfoSingleton.getInstance().setMongooseRange(res);
            return range;
        } catch (Exception e) {
            UtilsLog.printeLog("MongooseSettingRequest", "error = " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread and posts the result even when it is 0.
        EventBus.getInstance().post(new MongooseSettingEvent(result));
    }

}
