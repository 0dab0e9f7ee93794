/*
 * Reports whether a package is installed by asking PackageManager for its application info and
 * treating NameNotFoundException as not installed.
 */
package zaltaVel;

import android.content.Context;
import android.content.pm.PackageManager;

public class ZaltaVel {

	/**
	 * アプリのインストール有無チェック
	 */
	public static boolean chkDeviceInstallApp(final Context con,final  String packageName){
		boolean flg=false;
		PackageManager pm=con.getPackageManager();
		try {
	          pm.getApplicationInfo(packageName, 0);
              flg=true;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	    return flg;
	}
}
