/*
 * Holds app-wide constants: feature switches, service identifiers, input length bounds and the
 * REQUESTTYPE enum.
 */
package jp.ne.d2c.venusr.pro.libs;

/**
 * 共通定義を行います
 */
public class CommonDefine {
	
	/* 処理関連 */
	
	/**  解析時、タグAを展開する */
	public static final boolean PARSE_TAG_A = false;
	/** Jsoupでimgsrcを見る場合、taricoエンコード後に展開する場合 */
	public static final boolean IMG_SWITCH_INJSOUP = false;
	/** parse切断 */
	public static final boolean SWITCH_PARSE = true;
	/** 自前で画像キャッシュ */
	public static final boolean IMG_MYCACHE = false;
	
	
	/* 通信先関連 */
	public static final String GCM_SENDERID = "YOUR_GCM_SENDER_ID";
	
	public static final String bc_key = "YOUR_BC_KEY";
	
	
	/* 通信前の文字制限関連 */
	public static final int INPUT_USERID_LENGTH_MIN = 3;
	/**
	 * Length bounds for the user id (3 to 10) and, below, the password (6 to 16).
	 */
	public static final int INPUT_USERID_LENGTH_MAX = 10;
	public static final int INPUT_PASS_LENGTH_MIN = 6;
	public static final int INPUT_PASS_LENGTH_MAX = 16;
	
	public static final boolean DBG_UA = false;

	/**
	 * Passed through RequestDispatcher.sendRequest and ServerRequestManager into
	 * ServerRequestTask.RequestData.
	 */
	public enum REQUESTTYPE {
		REQUESTTYPE_CREATE_ACCOUNT,
		REQUESTTYPE_LOGIN,
		REQUESTTYPE_NORMAL,
		REQUESTTYPE_CHANGE_PASSWORD,
		REQUESTTYPE_UPDATE_ACCOUNT
	}
	
	
	/* ログイン画面BGM関連ここから */
	public static final String LOGIN_PAGE_BGM = "Venus_theme2_v1";
}
