/*
 * Holds app-wide constants: request codes for starting activities, accounting result codes, and
 * the string status codes that server replies are compared against. GCMUtil, for example, checks
 * the registration reply against LOGIN_IS_SUCCESSFUL and the unregistration reply against
 * DELETE_SUCCESSFUL. Several codes share the value "0" or "1", so a reply's meaning depends on
 * which request produced it. The class also implements AppConstant, and its getters hand out
 * string resource ids.
 */
package jp.ne.d2c.venusr.pro;

import android.os.Build;

import java.util.List;

import jp.co.brisarex.android.activity.AppConstant;

/**
 * アプリ全域で使用する定数
 * 
 */
public class Constant implements AppConstant {
	/**
	 * These hold resource ids from R, not the strings themselves, so callers must resolve them
	 * through a Context.
	 */
	private static int SEQLET_KEY1 = R.string.seqlet_key1;
	private static int SEQLET_KEY2 = R.string.seqlet_key2;
	private static int USER_AGENT = R.string.user_agent;

	/**
	 * 無効な文字列
	 */
	public static final String BLANK = "";

	/**
	 * 再インストールアクティビティのリクエストコード
	 */
	public static final int REINSTALL_REQUEST_CODE = 1;

	/**
	 * 軍選択アクティビティのリクエストコード
	 */
	public static final int SELECTION_FORCES_REQUEST_CODE = 2;

	/**
	 * Webviewアクティビティのリクエストコード
	 */
	public static final int WEBVIEW_REQUEST_CODE = 3;
	
	/**
	 * 会計アクティビティのリクエストコード
	 */
	public static final int ACCOUNTING_REQUEST_CODE = 4;
	
	/**
	 * Accounting outcome codes; 10 to 12 do not overlap the request codes 1 to 4 above, so the two
	 * sets cannot be confused.
	 */
	public static final int ACCOUNTING_RESULT_OK = 10;
	public static final int ACCOUNTING_CANCEL = 11;
	public static final int ACCOUNTING_ERR = 12;

	/**
	 * id認証失敗
	 */
	public static final String ID_PASS_NOT_EXIST = "1";
	/**
	 * ログイン成功
	 */
	public static final String LOGIN_IS_SUCCESSFUL = "0";
	/**
	 * UUID存在チェック成功
	 */
	public static final String UUID_EXISTS = "0";
	/**
	 * UUID存在チェック失敗
	 */
	public static final String UUID_NOT_EXIST = "1";
	/**
	 * 提供未提供フラグ - 提供済み
	 */
	public static final String RES_FLG_TRUE = "1";
	/**
	 * 提供未提供フラグ - 未提供
	 */
	public static final String RES_FLG_FALSE = "0";
	/**
	 * HistoryID残時削除通信成功
	 */
	public static final String HISTORYID_SUCCESSFUL = "0";
	/**
	 * HistoryID残時削除通信失敗
	 */
	public static final String HISTORYID_FAILURE = "1";
	/**
	 * HistoryID残時削除対象：無し
	 */
	public static final String HISTORYID_ZERO = "0";
	/**
	 * 軍未選択
	 */
	public static final String UNSELECTED_FORCES = "2";
	/**
	 * ポイント付与通信成功
	 */
	public static final String POINT_GRANT_SUCCESSFUL = "0";
	/**
	 * ポイント付与通信失敗
	 */
	public static final String POINT_GRANT_FAILURE = "1";
	/**
	 * ニックネーム使用不可能
	 */
	public static final String UNUSABLE_NICKNAME = "2";
	/**
	 * アイテム購入状態に成功
	 */
	public static final String PURCHASE_STATE_SUCCESS = "0";
	/**
	 * 未提供データ取得通信 成功
	 */
	public static final String GET_UNSENT_PRODUCT_SUCCESSFUL = "0";
	/**
	 * 未提供データ取得通信 失敗
	 */
	public static final String GET_UNSENT_PRODUCT_FAILURE = "1";

	/**
	 * ネットワーク接続エラー
	 */
	public static final String NETWORK_ERR = "ERR001";

	/**
	 * レスポンス処理が正常に終了
	 */
	public static final String DELETE_SUCCESSFUL = "0";
	/**
	 * 未提供データ削除処理 失敗
	 */
	public static final String DELETE_FAILURE = "1";
	
	/**
	 * Holds an Android API level (the KITKAT version code), not a request code.
	 */
	public static final int USE_WEBKIT = Build.VERSION_CODES.KITKAT;

	@Override
	public int getUrlScheme() {
		return 0;
	}

	@Override
	public int getUrlMemberRegist() {
		return 0;
	}

	@Override
	public int getUrlApiHost() {
		return 0;
	}

	@Override
	public int getUrlHost() {
		return 0;
	}

	@Override
	public int getUrlGetVer() {
		return 0;
	}

	@Override
	public int getUrlLoginRtnpass() {
		return 0;
	}

	@Override
	public int getApiGetAddress() {
		return 0;
	}

	@Override
	public int getAppName() {
		return 0;
	}

	@Override
	public int getAppIcon() {
		return 0;
	}

	/**
	 * Returns the resource id from SEQLET_KEY1; the caller must turn it into a string with
	 * getString.
	 */
	@Override
	public int getSeqletKey1() {
		return SEQLET_KEY1;
	}

	@Override
	public int getSeqletKey2() {
		return SEQLET_KEY2;
	}

	@Override
	public int getUrlAppapiPart() {
		return 0;
	}

	/**
	 * Returns the resource id of the user agent string, not the agent text itself.
	 */
	@Override
	public int getUserAgent() {
		return USER_AGENT;
	}

	@Override
	public int getCookieName() {
		return 0;
	}

	@Override
	public List<Integer> getAddrPartsId() {
		return null;
	}

	@Override
	public int getUrlHostProf() {
		return 0;
	}

	@Override
	public int getAddrHost() {
		return 0;
	}
}
