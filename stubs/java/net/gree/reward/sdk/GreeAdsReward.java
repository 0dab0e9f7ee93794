// Stand-in for the GREE Ads Reward SDK's GreeAdsReward: the reward service is not reached from
// this machine, so the site id and key are accepted and nothing is done with them.
package net.gree.reward.sdk;

public class GreeAdsReward {

    public static void setAppInfo(String siteId, String siteKey, boolean debug) {
    }
}
