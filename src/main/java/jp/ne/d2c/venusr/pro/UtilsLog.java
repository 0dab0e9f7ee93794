/*
 * Debug-only logging and timing helpers: each method does its work only when isDebug is true, and
 * isDebug is false with nothing in this class changing it. startTimer records a start time and a
 * label under a tag, overwriting any earlier entry for that tag. endTimer logs the milliseconds
 * elapsed since then along with that label. endTimer requires a prior startTimer with the same
 * tag, because a missing start time cannot be unboxed.
 */
package jp.ne.d2c.venusr.pro;

import android.util.Log;

import java.util.HashMap;

/**
 * ログ出力用ヘルパーユーティリティクラス
 * アプリ開発の効率化のためログ出力をするメソッドをスタティックで提供する
 */
public class UtilsLog {
	private static boolean isDebug = false ;
	private static HashMap<String,Long> startTimeMap =new HashMap<String,Long>();
	private static HashMap<String,String> urlMap =new HashMap<String,String>();
	
	public static void printdLog(String tag , String msg) {
		if (isDebug) {
			Log.d(tag, msg) ;
		}
	}
	public static void printeLog(String tag , String msg) {
		if (isDebug) {
			Log.e(tag, msg) ;
		}
	}
	public static void printvLog(String tag , String msg) {
		if (isDebug) {
			Log.v(tag, msg) ;
		}
	}
	public static void printLog(Exception e) {
		if (isDebug) {
			e.printStackTrace();
		}
	}
	
	public static void startTimer(String tag , String str) {
		if (isDebug) {
			Log.e( tag,"********************************") ;
			Log.e( tag,"  ***** タイマー START") ;
			
			startTimeMap.put(tag, System.currentTimeMillis());
			urlMap.put(tag, str);

		}
	}
	public static void endTimer(String tag) {
		if (isDebug) {
			long ell = System.currentTimeMillis() - startTimeMap.get(tag);
			Log.e( tag,"  ***** タイマー END 処理時間 = " + ell + " url " + urlMap.get(tag)) ;
			Log.e( tag,"********************************") ;

		}
	}
}
