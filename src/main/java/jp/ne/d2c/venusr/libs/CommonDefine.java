/*
 * Build-time flags, string constants, input length limits and request kinds shared across the app.
 * The flags are static final, so any branch that tests them is fixed when the app is compiled.
 */
package jp.ne.d2c.venusr.libs;

public  class CommonDefine {

	/** イメージキャッシュフラグ */
	public static final boolean IMG_MYCACHE = false;

	/** JSOUPのimgDataSrcInstall利用フラグ */
	public static final boolean IMG_SWITCH_INJSOUP = false;

	/** DyparseのtagA利用フラグ */
	public static final boolean PARSE_TAG_A = false;
	
	/** DyParse利用フラグ */
	public static final boolean SWITCH_PARSE = true;

	/**
	 * When true, getUserAgent builds the test-style agent string in place of the app one.
	 */
	public static final boolean DBG_UA = false;   //デバッグ用 ユーザーエージェント

	public static final String LOGIN_PAGE_BGM = "Venus_theme2_v1";
	/** 静的SALT値 */
	public static final String    bc_key = "BC_KEY_PLACEHOLDER";

	/**
	 * Length limits for input: passwords from 6 to 16, user IDs from 3 to 10.
	 */
	public static final int INPUT_PASS_LENGTH_MIN = 6;
	public static final int INPUT_PASS_LENGTH_MAX = 16;
	public static final int INPUT_USERID_LENGTH_MIN = 3;
	public static final int INPUT_USERID_LENGTH_MAX = 10;

	/**
	 * Kinds of request the app tells apart, e.g. account creation versus login.
	 */
	public enum REQUESTTYPE {
		/** アカウント作成 */
		REQUESTTYPE_CREATE_ACCOUNT,
		/**  ユーザーID認証 */
		REQUESTTYPE_LOGIN,
		/**  通常のリクエスト */
		REQUESTTYPE_NORMAL,
		/** パスワード変更処理 */
		REQUESTTYPE_CHANGE_PASSWORD,
		/** アカウント更新 */
		REQUESTTYPE_UPDATE_ACCOUNT,
	}

}
