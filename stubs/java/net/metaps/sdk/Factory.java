// Stand-in for the Metaps offer-wall SDK's Factory: the offer-wall service is not reached from
// this machine, so the calls are accepted and nothing is shown.
package net.metaps.sdk;

import android.app.Activity;

public class Factory {

    public static void initialize(Activity activity, Object receiver, String endUserId, String appId,
            String appKey, int mode) throws InvalidSettingException {
    }

    public static void launchOfferWall(Activity activity, String endUserId, String param) {
    }
}
