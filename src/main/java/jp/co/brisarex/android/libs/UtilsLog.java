/*
 * All four print methods have empty bodies, so every call discards its arguments and produces no
 * output.
 */
package jp.co.brisarex.android.libs;

/**
 * ログの出力を制御します（現在は何も出力しません）
 */
public class UtilsLog {
	private static final boolean LOG_TAG_SWITCH = false;

	/**
	 * ERRORログの出力口です。何も出力しません。
	 */
	public static void printeLog(String methodTag, String msg) {
	}

	/**
	 * DEBUGログの出力口です。何も出力しません。
	 */
	public static void printdLog(String methodTag, String msg) {
	}

	/**
	 * VERBOSEログの出力口です。何も出力しません。
	 */
	public static void printvLog(String methodTag, String msg) {
	}

	/**
	 * 例外ログの出力口です。何も出力しません。
	 */
	public static void printLog(Exception ex) {
	}

}
