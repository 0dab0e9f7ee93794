/*
 * Static wrappers around android.util.Log that prefix the tag with a fixed string and forward the
 * location and message at debug, error, warning or verbose level, or print an exception's stack
 * trace.
 */
package jp.ne.d2c.venusr;

import android.util.Log;

// isDebugが有効な時のみログを出力する
public class UtilsLog {

	private static boolean isDebug;
	private static String TAG = "っ";

	public static void printdLog(String location, String message) {
		if (isDebug)
			Log.d(TAG + location, message);
	}

	public static void printeLog(String location, String message) {
		if (isDebug)
			Log.e(TAG + location, message);
	}

	public static void printwLog(String location, String message) {
		if (isDebug)
			Log.w(TAG + location, message);
	}

	public static void printvLog(String location, String message) {
		if (isDebug)
			Log.v(TAG + location, message);
	}

	public static void printLog(Exception e) {
		if (isDebug)
			e.printStackTrace();
	}
}
