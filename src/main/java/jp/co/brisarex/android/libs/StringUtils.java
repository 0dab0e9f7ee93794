package jp.co.brisarex.android.libs;

/**
 * 文字列関連の汎用メソッド集.
 */
public class StringUtils {

    /**
     * 渡された文字列の空判定を行います.
     *
     * @param target
     * @return （文字列がnullまたは空の場合にtrue を返します。）
     */
    public static boolean isEmpty(String target) {
        // Only null or zero length counts as empty; a string such as " " does not.
        if (target == null || target.length() < 1) {
            return true;
        }

        return false;
    }

}
