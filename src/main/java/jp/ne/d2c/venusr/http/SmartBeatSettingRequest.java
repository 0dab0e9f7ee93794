/*
 * Fetches an integer setting over HTTPS in the background and posts it on the event bus. The
 * constructor reads the endpoint from a string resource. doInBackground sends a GET, joins the
 * body lines and parses them as an Integer. onPostExecute then wraps that value in a
 * SmartBeatSettingEvent. A failure at any step yields 0, so listeners cannot tell an error from a
 * real 0.
 */
package jp.ne.d2c.venusr.http;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.SmartBeatSettingEvent;

/**
 * SmartBeat連携設定用
 */
public class SmartBeatSettingRequest extends AsyncTask<Void, Void, Integer> {

    private String url;

    public SmartBeatSettingRequest(Context context) {
        url = context.getString(R.string.url_smartbeat_range);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays 0 when the status is not 200, when the body is not a number, or when any exception
        // is thrown.
        int result = 0;
        HttpsURLConnection con = null;
        try {
            URL url = new URL(this.url);

            // The cast requires the resource URL to be https. An http URL makes the cast throw,
            // and the catch turns that into 0.
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.connect();

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = con.getInputStream();

                // レスポンスデータ格納用
                StringBuffer textBuffer = new StringBuffer();

                // レスポンスを文字列として読み込み
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String line;
                // readLine drops line breaks, so a body of "1\n" becomes "1" before parsing.
                while ((line = reader.readLine()) != null) {
                    textBuffer.append(line);
                }

                String res = textBuffer.toString();

                reader.close();
                input.close();

                UtilsLog.printwLog("SmartBeatSettingRequest", "res = " + res);

                // Integer.valueOf rejects an empty body or surrounding spaces such as " 5", and
                // the catch then leaves result at 0.
                result = Integer.valueOf(res);
            }
        } catch (Exception e) {
            UtilsLog.printeLog("SmartBeatSettingRequest", "error = " + e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        EventBus.getInstance().post(new SmartBeatSettingEvent(result));
    }

}
