/*
 * Keeps static GCM state shared across callers. It holds a context for starting registration, a
 * Handler for reporting errors and the last registration id. SetContext must come before
 * GCMRegister, which otherwise returns without doing anything. SetHandler must come before any GCM
 * error, because registError sends to m_Handler with no null check. regist and unregist POST the
 * id to server URLs and treat a reply of "0" as success, and only then do they update
 * GCMRegistrar's on-server flag.
 */
package jp.ne.d2c.venusr.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.libs.AccessUtils;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class GCMUtil {
	public static Context m_Activity = null;
	public static Handler m_Handler = null;
	private static String uuid = "";

	public static void SetContext(Context activity){
		m_Activity = activity;
	}

	public static void SetHandler(Handler handler){
		m_Handler = handler;
	}

	public static void GCMRegister(){
		UtilsLog.printdLog("GCMUtil", "regist start");

		//コンテキストが設定されているか確認
		if(m_Activity == null){
			return;
		}
		//登録処理
		GCMRegistrar.register(m_Activity, "YOUR_GCM_SENDER_ID");
	}

	public static String GetUUId(){
		return uuid;
	}

	// GCMから取得したregIDをサーバに登録
	public static boolean regist(Context context, String regId) {
		boolean result = false;
		// The id is stored here and in the singleton before the request, so it is kept even if the
		// server call fails.
		uuid = regId;
		UInfoSingleton.getInstance().setAuthenticationKey(regId);

		String uri = Util.getUrl(context, R.string.url_purh_register_id);

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		try {
			nameValuePair.add(new BasicNameValuePair("regId", regId));		// 0 認証コード
		} catch (Exception e) { }

		DefaultHttpClient client = new DefaultHttpClient();
		// ヘッダー処理は以下に記述
		HttpParams params = AccessUtils.makeHttpParams(
				client, UInfoSingleton.getInstance().getUseragent(), regId);

		String responseRegId = Util.httpPost(nameValuePair, params, Util.getHeader(context), client, uri);

		// Only the exact reply "0" counts as success; any other reply leaves the on-server flag as
		// it was and returns false.
		if (responseRegId.equals(Constant.LOGIN_IS_SUCCESSFUL)) {
			// サーバ登録完了処理
			GCMRegistrar.setRegisteredOnServer(context, true);
			result = true;
		}

		return result;
	}

	// GCM登録解除をサーバに通知
	public static boolean unregist(Context context, String regId) {
		boolean result = false;
		String uri = Util.getUrl(context, R.string.url_purh_unregister_id);

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		try {
			nameValuePair.add(new BasicNameValuePair("regId", regId));		// 0 認証コード
		} catch (Exception e) { }

		DefaultHttpClient client = new DefaultHttpClient();
		// ヘッダー処理は以下に記述
		HttpParams params = AccessUtils.makeHttpParams(
				client, UInfoSingleton.getInstance().getUseragent(), UInfoSingleton.getInstance().getAuthenticationKey());

		String responseRegId = Util.httpPost(nameValuePair, params, Util.getHeader(context), client, uri);
		// DELETE_SUCCESSFUL is also "0"; on success the on-server flag is cleared, so later
		// onUnregistered calls skip the server.
		if (responseRegId.equals(Constant.DELETE_SUCCESSFUL)) {
			// サーバ登録解除完了処理
			GCMRegistrar.setRegisteredOnServer(context, false);
			result = true;
		}

		return result;
	}

	// gcm登録に失敗した場合の処理
	public static void registError(Context context) {
		// The handler identifies this event only by the string "errorRegist" in msg.obj.
		Message msg = Message.obtain();
		msg.obj = "errorRegist";
		m_Handler.sendMessage(msg);
	}
}
