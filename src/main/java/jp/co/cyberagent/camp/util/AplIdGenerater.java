/*
 * Builds an application ID from ten characters drawn at random from a 62-character alphabet,
 * followed by the current time formatted with the locale and time zone from TrackingConst; the
 * static block fills the alphabet at class load, before generate can draw from it.
 */
package jp.co.cyberagent.camp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import jp.co.cyberagent.camp.constant.TrackingConst;

/**
 * <p>APLIDを生成するクラスです。</p>
 */
public class AplIdGenerater {

	/** ランダムな文字列生成時の文字数 */
	private static final int RANDOM_STR_LENGTH = 10;
	/** ランダムな文字列生成時の文字セット */
	private static final char[] RANDOM_CHAR_SETS = new char[62];

	static{
		// The three ranges add 26, 10 and 26 characters, filling all 62 slots in order.
		int cnt = 0;
		for(char c='a'; c<='z'; c++){
			RANDOM_CHAR_SETS[cnt++] = c;
		}
		for(char c='0'; c<='9'; c++){
			RANDOM_CHAR_SETS[cnt++] = c;
		}
		for(char c='A'; c<='Z'; c++){
			RANDOM_CHAR_SETS[cnt++] = c;
		}
	}

	/**
	 * インスタンス化させないようにする。
	 */
	private AplIdGenerater(){
		super();
	}

	/**
	 * APLIDを算出する際のランダムな文字列を生成します。
	 * @param length 文字数
	 * @return 生成したランダムな文字列
	 */
	private static String createRandomString(int length){

		Random r = new Random();
		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < length; i++) {
			buf.append(RANDOM_CHAR_SETS[r.nextInt(RANDOM_CHAR_SETS.length)]);
		}
		return buf.toString();
	}

	/**
	 * APLIDを生成するメソッド
	 * @return 生成したAPLID
	 */
	public static String generate(){
		// ランダムな英数字10桁と、発行時のタイムスタンプ(yyyyMMddHHmmssS形式)を連結したものとする
		final Date now = new Date();
		// A single S prints milliseconds unpadded, so 7 ms gives "7" and 123 ms gives "123", and
		// IDs run from 25 to 27 characters.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssS", TrackingConst.CAMP_DATE_LOCALE);
		sdf.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);
		String timestamp = sdf.format(now);

		return createRandomString(RANDOM_STR_LENGTH) + timestamp;
	}

}
