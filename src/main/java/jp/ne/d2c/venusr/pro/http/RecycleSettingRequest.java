/*
 * Decides on a background thread whether this device model is on a list supplied by the server,
 * and posts the result as a RecycleSettingEvent on the UI thread. The body of a GET to a URL taken
 * from a string resource is split on a comma followed by CRLF. Entries starting with '*' go to a
 * force list with the star removed, and the other entries go to a plain list. Build.MODEL is
 * compared against both lists by exact string equality.
 */
package jp.ne.d2c.venusr.pro.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.RecycleSettingEvent;
import jp.ne.d2c.venusr.pro.event.RecycleSettingEvent.RecycleSetting;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RecycleSettingRequest extends AsyncTask<Void, Void, RecycleSettingEvent.RecycleSetting> {

    // リサイクルリクエストURL
    private String url;

    public RecycleSettingRequest(Context context) {
        this.url = context.getString(R.string.url_webview_recycle);
    }

    @Override
    protected RecycleSetting doInBackground(Void... params) {
        HttpClient client = new DefaultHttpClient();
        HttpUriRequest method  = new HttpGet(url);
        try {
            HttpResponse response = client.execute(method);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // サーバーから対象機種のリストを取得
                String string = EntityUtils.toString(response.getEntity());

                // ターゲットの機種か判断
                String[] strings = string.split(",\r\n", 0);
                // The final entry keeps whatever follows the last separator, including any line
                // break, and must equal the model exactly to match.
                String model = Build.MODEL;

                // 先頭が'*'の機種は強制リスト、それ以外は通常リスト
                List<String> strList = Arrays.asList(strings);
                List<String> iscontainList = new ArrayList<String>();
                List<String> isForceList = new ArrayList<String>();
                for(String strTemp: strList) {
                    // The length check avoids charAt on an empty entry, which two adjacent
                    // separators produce.
                    if( strTemp.length() > 0 && strTemp.charAt(0) == '*' ) {
                        strTemp = strTemp.substring(1, strTemp.length());
                        isForceList.add(strTemp);
                    } else {
                        iscontainList.add(strTemp);
                    }

                }

                // A match in either list yields FORCE; any other model yields OFF.
                if( isForceList.contains(model)) {
                    return RecycleSetting.FORCE;
                } else if( iscontainList.contains(model)) {
                    return RecycleSetting.FORCE;
                } else {
                    return RecycleSetting.OFF;
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        // A non-200 response or an I/O or protocol error falls through to OFF; the connection
        // manager is still shut down first.
        return RecycleSetting.OFF;
    }

    @Override
    protected void onPostExecute(RecycleSetting result) {
        EventBus.getInstance().post(new RecycleSettingEvent(result));
    }
}
