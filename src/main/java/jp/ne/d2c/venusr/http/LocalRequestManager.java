/*
 * Hands a local request and its second argument unchanged to UrlUtil.executeProcUrl.
 */
package jp.ne.d2c.venusr.http;

public class LocalRequestManager {

    public static void sendRequest(String url, String orgurl) {
        UrlUtil.executeProcUrl(url, orgurl);
    }
}
