/*
 * Shared constants for the app: request codes for activity results, string result codes returned
 * by the server, and in-app billing result codes. Constant implements AppConstant and returns
 * string resource IDs for the user agent and two key strings through instance getters.
 */
package jp.ne.d2c.venusr;

import android.os.Build;

import java.util.List;

import jp.co.brisarex.android.activity.AppConstant;

public class Constant implements AppConstant{

//定数定義
	public static final String BLANK = "";


    /**
     * Four request codes, 1 to 4, each a different value, so a returned activity result can be
     * matched to the request that started it.
     */
    public static final int REINSTALL_REQUEST_CODE = 1;
    public static final int SELECTION_FORCES_REQUEST_CODE = 2;
    public static final int WEBVIEW_REQUEST_CODE = 3;
    public static final int ACCOUNTING_REQUEST_CODE = 4;


    /**
     * Holds the KitKat API level, 19, taken from Build.VERSION_CODES.
     */
    public static final int USE_WEBKIT = Build.VERSION_CODES.KITKAT;

    //アプリ内課金でPurchaseStateにつけるキー
    public static final String PURCHASE_STATE_SUCCESS = "0";

/***********************
 * 深化動作用
 ***********************/
	public static final String UUID_EXISTS = "0";
	/**
	 * These flags are Strings, so compare them with equals rather than ==.
	 */
	public static final String UUID_NOT_EXIST = "1";


/** JSON定義string */
	//通信フラグ
	public static final String RES_FLG_TRUE = "1";
	/**
	 * Also Strings: "1" means true and "0" means false, and they must be compared with equals.
	 */
	public static final String RES_FLG_FALSE = "0";
	
	//ネットワークエラー
	public static final String NETWORK_ERR = "ERR001";

	//------------------------------------------
	//再インストール
	//------------------------------------------
	public static final String LOGIN_IS_SUCCESSFUL = "0";	//ログイン時に成功
	/**
	 * Both login results and the nickname failure share one code space, "0", "1" and "2", within
	 * the reinstall flow.
	 */
	public static final String ID_PASS_NOT_EXIST = "1";		//ログイン時に失敗

	public static final String UNUSABLE_NICKNAME = "2";		//ニックネーム登録時に失敗


	//------------------------------------------
	//会計処理
	//------------------------------------------
	//課金情報登録時に使用
	public static final String HISTORYID_SUCCESSFUL = "0";
	
	/**
	 * Success and failure codes in this section reuse "0" and "1". HISTORYID_ZERO below also
	 * equals HISTORYID_SUCCESSFUL, so those two cannot be told apart by value.
	 */
	public static final String HISTORYID_FAILURE = "1";
	//openIDポイント仮付与
	public static final String POINT_GRANT_SUCCESSFUL = "0";
	public static final String POINT_GRANT_FAILURE = "1";
	//数量をゼロ
	public static final String HISTORYID_ZERO = "0";
	//購入商品一覧
	public static final String GET_UNSENT_PRODUCT_SUCCESSFUL = "0";
	public static final String GET_UNSENT_PRODUCT_FAILURE = "1";
	//課金情報削除時に使用
	public static final String DELETE_SUCCESSFUL = "0";
	public static final String DELETE_FAILURE = "1";

	//------------------------------------------
	//包丁一覧
	//------------------------------------------
	
	//勢力選択していない状態
	public static final String UNSELECTED_FORCES = "2";

	//アプリ内課金時に使用
	public static final int ACCOUNTING_RESULT_OK = 10;
	/**
	 * Billing results are ints 10 to 12, so they do not overlap the request codes 1 to 4 above.
	 */
	public static final int ACCOUNTING_CANCEL = 11;
	public static final int ACCOUNTING_ERR = 12;

	/**
	 * These hold R.string resource IDs, not the text itself. Resolve them with a Context, for
	 * example MyContext.getString(getUserAgent()).
	 */
	private static int USER_AGENT = R.string.user_agent;
	public int getUserAgent() {return this.USER_AGENT;}
	private static int SEQLET_KEY1 = R.string.seqlet_key1;
	public int getSeqletKey1() {return this.SEQLET_KEY1;}
	private static int SEQLET_KEY2 = R.string.seqlet_key2;
	public int getSeqletKey2() {return this.SEQLET_KEY2;}
	
	public int getApiGetAddress(){return 0;};
	public int getUrlMemberRegist(){return 0;};
	public int getUrlLoginRtnpass(){return 0;};
	public int getUrlGetVer(){return 0;};
	public int getUrlScheme(){return 0;};
	public int getUrlAppapiPart(){return 0;};
	public int getUrlHostProf(){return 0;};
	public int getUrlApiHost(){return 0;};
	public int getUrlHost(){return 0;};
	public int getCookieName(){return 0;};
	public int getAppName(){return 0;};
	public int getAppIcon(){return 0;}
	public int getAddrHost(){return 0;}

	public List<Integer> getAddrPartsId(){return null;}
}
