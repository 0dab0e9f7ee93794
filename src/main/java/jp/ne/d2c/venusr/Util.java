/*
 * Static helpers that build a URL from two string resources, test a string for null or empty, and
 * log how many file descriptors the current process has open.
 */
package jp.ne.d2c.venusr;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Util {

	private static String TAG = "Util.";

	/**
	 * 設定からURLを取得
	 */
	public static String getUrl(Context context, int resId) {
		return getUrl(context.getResources(), resId);
	}

	public static String getUrl(Resources res, int resId) {
		// The host and path resources are joined with no separator added, so any slash between
		// them must come from one of the two strings.
		String host = res.getString(R.string.url_host);
		String path = res.getString(resId);
		return host + path;
	}

	/**
	 * 文字列がnullまたは空か判定
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	// 開いているファイルディスクリプタの数をログに出力
	public static void logFDCount() {
		try {
			List<String> params = new ArrayList<String>();
			params.add("/system/bin/ls");
			params.add("/proc/" + android.os.Process.myPid() + "/fd");

			ProcessBuilder p = new ProcessBuilder(params);
			p.directory(new File("/"));
			p.redirectErrorStream(true);
			Process process;
			process = p.start();

			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			int index = 0;
			// Counts one per output line; since stderr is merged into the same stream, an error
			// line from ls is counted as well.
			while ((line = br.readLine()) != null) {
				index++;
			}
			Log.v(TAG + "logFDCount", index + "");

			br.close();

			process.destroy();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
