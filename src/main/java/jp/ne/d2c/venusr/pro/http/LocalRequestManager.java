/*
 * Checks that a request name starts with 'proc' and not 'http', then passes it with its parameter
 * to UrlUtil.executeProcUrl; a failed junit assertion throws, so the call is never made.
 */
package jp.ne.d2c.venusr.pro.http;

import junit.framework.Assert;

/**
 * ローカルリクエストの管理クラス
 */
public class LocalRequestManager {

    /**
     * ローカルサーバーアクション処理
     *
     * @param functionNameAndParameter アプリ内処理の名前とパラメータ("proc"で始まる)
     * @param param executeProcUrlに渡すパラメータ
     */
    public static void sendRequest(String functionNameAndParameter, String param) {

        // パラメータチェック
        Assert.assertTrue(functionNameAndParameter.startsWith("proc"));
        Assert.assertFalse(functionNameAndParameter.startsWith("http"));

        UrlUtil.executeProcUrl(functionNameAndParameter, param);
    }
}
