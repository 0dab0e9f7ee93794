package jp.co.cyberagent.camp.util;

import java.io.UnsupportedEncodingException;

import jp.co.cyberagent.camp.util.exception.AplKeyDecodeException;

/**
 * 	<p>APLKEYから会社IDを取り出すデコーダです。</p>
 *
 * 	<p>APLKEYは「camp_[会社ID]_apl」をUTF-8のバイト列にし、Hex文字列にしたものです。</p>
 */
public class AplKeyDecoder {
	/** デリミタ(APLキーのフォーマット) */
	private static final String CAMP_APL_KEY_DELIMITER = "_";
	/** アプリIDに埋め込むプレフィクス */
	private static final String CAMP_APL_KEY_PREFIX = "camp";
	/** アプリIDから会社IDに戻す際のサフィックス */
	private static final String CAMP_APL_KEY_SUFFIX = "apl";
	/** アプリIDをバイナリに変換する際のエンコーディング */
	private static final String CAMP_APL_KEY_ENCODING = "UTF-8";


	/**
	 * インスタンスを生成しない。
	 */
	private AplKeyDecoder(){
		super();
	}

	/**
	 * Hex文字列から元々の会社IDに戻すメソッドです。
	 *
	 * @param aplKey Hex文字列
	 * @return 会社ID
	 * @throws AplKeyDecodeException APLキーから会社IDに戻す際のエラーです。
	 */
	public static String decode(String aplKey) throws AplKeyDecodeException{
		// Each pair of hex digits becomes one byte, so "63" gives 0x63, and an odd last character
		// is ignored. A non-hex pair is reported as AplKeyDecodeException.
		final int cnt  = aplKey.length() / 2;
		final byte[] encodedByte = new byte[cnt];
		try {
			for(int i = 0; i < cnt; i++) {
				encodedByte[i]
				            = (byte)Integer.parseInt(aplKey.substring(i*2, (i+1)*2), 16);
			}
		} catch (NumberFormatException e) {
			throw new AplKeyDecodeException();
		}

		String encodedStr = null;
		int companyId = 0;

		try {
			encodedStr = new String(encodedByte, CAMP_APL_KEY_ENCODING);
			// Limit -1 keeps trailing empty parts, so "camp_5_" splits into three parts and fails
			// the suffix check. An ID that contains "_" gives more than three parts and is
			// rejected.
			String[] splitted = encodedStr.split(CAMP_APL_KEY_DELIMITER, -1);

			if(splitted.length != 3) {
				throw new AplKeyDecodeException();
			}
			else if(!splitted[0].equals(CAMP_APL_KEY_PREFIX)) {
				throw new AplKeyDecodeException();
			}
			else if(!splitted[2].equals(CAMP_APL_KEY_SUFFIX)) {
				throw new AplKeyDecodeException();
			}
			// Parsing and reprinting normalises the ID, so "007" is returned as "7".
			companyId = Integer.parseInt(splitted[1]);
		} catch (UnsupportedEncodingException e) {
			throw new AplKeyDecodeException();
		}catch (NumberFormatException e) {
			throw new AplKeyDecodeException();
		}

		return Integer.toString(companyId);
	}

}
