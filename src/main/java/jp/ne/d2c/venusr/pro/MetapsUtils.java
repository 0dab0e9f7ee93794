package jp.ne.d2c.venusr.pro;

import android.app.Activity;

import net.metaps.sdk.Factory;

public class MetapsUtils {
	public static void start(Activity _act, String _userId, String metaps_scenario) throws Exception {
	// Any failure in Metaps initialization propagates to the caller.
	Factory.initialize(_act,null,_userId,"YOUR_METAPS_APP_ID","YOUR_METAPS_APP_KEY", 1);
	}
}
