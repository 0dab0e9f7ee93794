/*
 * Initializes the Metaps SDK through Factory.initialize with the calling activity, the end-user ID
 * and fixed app ID and key strings; any exception reaches the caller.
 */
package jp.ne.d2c.venusr;

import android.app.Activity;

import net.metaps.sdk.Factory;

/** メタップスSDKのユーティリティクラス
 */

public class MetapsUtils {

    public static void start(Activity parentActivity, String msEndUserId, String method) throws Exception{
        Factory.initialize(parentActivity,
                null,
                msEndUserId,
                "METAPS_APP_ID",
                "METAPS_APP_KEY",
                1);

    }

}
