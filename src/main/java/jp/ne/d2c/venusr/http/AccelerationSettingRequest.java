/*
 * Fetches a comma-separated list of device models from the URL in the url_hardware_accel string
 * resource and reports whether hardware acceleration should be used on this device. The
 * constructor reads the URL. doInBackground performs the blocking HTTPS GET off the main thread
 * and makes the decision. onPostExecute then posts the Boolean as an AccelerationSettingEvent on
 * EventBus from the main thread.
 */
package jp.ne.d2c.venusr.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.AccelerationSettingEvent;
import jp.ne.d2c.venusr.event.EventBus;

/**
 * ハードウェアアクセラレーション設定のリクエスト
 */
public class AccelerationSettingRequest extends AsyncTask<Void, Void, Boolean> {

    private String url;

    public AccelerationSettingRequest(Context context) {
        this.url = context.getString(R.string.url_hardware_accel);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpsURLConnection connection = null;
        try {
            final URL url = new URL(this.url);
            // The cast assumes an https URL; any other scheme makes it throw, and the catch below
            // turns that into true.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            final int statusCode = connection.getResponseCode();
            // ステータスコードが 200 以外の場合
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // A non-200 response falls back to acceleration enabled, the same result as a
                // network error.
                return true;
            }

            // コンテンツ取得
            final InputStream in = connection.getInputStream();
            final StringBuffer sb = new StringBuffer();
            final BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            // readLine strips line breaks, so text on separate lines is joined with no comma
            // between the pieces.
            while((line = br.readLine() ) != null) {
                sb.append(line);
            }
            final String res = sb.toString();
            br.close();
            in.close();

            UtilsLog.printwLog("AccelerationSettingRequest", "res = " + res);
            // Limit 0 drops trailing empty strings; entries are not trimmed, so " ModelB" would
            // not match "ModelB".
            final String[] str = res.split(",", 0);
            final String model = Build.MODEL;
            // The match is exact and case-sensitive: body "ModelA,ModelB" with Build.MODEL
            // "ModelB" returns false, turning acceleration off for listed models.
            return !Arrays.asList(str).contains(model);

        } catch (Exception e) {
            UtilsLog.printeLog("AccelerationSettingRequest", "error = " + e);
            return true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isSupportHardwareAcceleration) {
        // イベント発行
        EventBus.getInstance().post(new AccelerationSettingEvent(isSupportHardwareAcceleration));
    }
}
