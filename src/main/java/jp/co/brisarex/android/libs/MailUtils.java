/*
 * Extracts mail fields from URLs into a HashMap keyed "address", "subject" and "body", and
 * classifies addresses. analizeUrlMailtoForm parses a fixed form-style URL, while analizeUrlMailto
 * uses a caller-supplied regex whose first three groups hold address, subject and body; both pass
 * each value through ProtocolUtils.decodeUrl. analizeAddr compares an address with string
 * resources listed by AppConstant and returns the id of the matching prefix.
 */
package jp.co.brisarex.android.libs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brisarex.android.activity.AppConstant;

/**
 * メール用ユーティリティクラス。
 *
 */
public class MailUtils {

	final static String TAG = "MailUtils";

	/**
	 *
	 * @param url
	 *            フォーム形式のmailtoURL
	 * @return 取得したメールアドレスを格納したHashMap
	 *         HashMap key:"body","subject","address"
	 */
	public static HashMap<String, String> analizeUrlMailtoForm(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		// フォーム形式のURLの正規表現
		String pattern = "(MailtoForm\\?h=.*\\&.*)(to=.*\\&.*)(body=.*\\&.*)(subject=.*$)";
		String title = "";
		String to = "";
		String body = "";
		String subject = "";

		Pattern pat1 = Pattern.compile(pattern);
		Matcher mat1 = pat1.matcher(url);

		String[] parsedData = new String[4];

		// Without a match the map is returned empty; a key is also missing when its decoding
		// fails, unlike analizeUrlMailto, which presets the keys to empty strings. The title is
		// only logged.
		if (mat1.find()) {
			for (int i = 0; i < mat1.groupCount(); i++) {
				if (mat1.group(i + 1) != null) {
					parsedData[i] = mat1.group(i + 1);
					switch (i) {
					case 0:
						title = parsedData[i].replaceFirst("MailtoForm\\?h=",
								"").replaceFirst("\\&.*", "");
						break;
					case 1:
						to = parsedData[i].replaceFirst("to=", "").replaceFirst("\\&.*","");
						try {
							to = ProtocolUtils.decodeUrl(to);
							map.put("address", to);
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
						}
						break;
					case 2:
						body = parsedData[i].replaceFirst("body=", "").replaceFirst("\\&.*", "");
						try {
							body = ProtocolUtils.decodeUrl(body);
							map.put("body", body);
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
						}
						break;
					case 3:
						subject = parsedData[i].replaceFirst("subject=", "");
						try {
							subject = ProtocolUtils.decodeUrl(subject);
							map.put("subject", subject);
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
						}

						break;
					}
				} else {
					parsedData[i] = "null";
				}
			}
		}
		Log.v(TAG + ": analizeUrlMailtoForm", "title = " + title);
		Log.v(TAG + ": analizeUrlMailtoForm", "address = " + map.get("address"));
		Log.v(TAG + ": analizeUrlMailtoForm", "subject = " + map.get("subject"));
		Log.v(TAG + ": analizeUrlMailtoForm", "body = " + map.get("body"));
		return map;
	}

	/**
	 *
	 * @param url
	 *            mailto形式のURL
	 * @param regex
	 *            正規表現
	 * @return 取得したメールアドレスを格納したHashMap
	 *         HashMap key:"body","subject","address"
	 */
	public static HashMap<String, String> analizeUrlMailto(String url, String regex) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("address", "");
		map.put("subject", "");
		map.put("body", "");
		Pattern pat1 = Pattern.compile(regex);
		Matcher mat1 = pat1.matcher(url);

		// Sized by the caller's regex; groups after the third are stored but not interpreted.
		String[] parsedData = new String[mat1.groupCount()];

		if (mat1.find()) {
			for (int i = 0; i < mat1.groupCount(); i++) {
				if (mat1.group(i + 1) != null) {
					parsedData[i] = mat1.group(i + 1);
					switch (i) {
					case 0:
						// "mailto:a@b?subject=x" becomes "a@b"; if decoding fails, the undecoded
						// text is still stored.
						String str1 = parsedData[i].replaceFirst("mailto:", "").replaceFirst("\\?.*", "");
						try {
							str1 = ProtocolUtils.decodeUrl(str1);
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
						}
						map.put("address", str1);
						break;
					case 1:
						// The greedy ".*subject=" removes everything through the last "subject=",
						// and the value is then cut at the next "&".
						String str2 = parsedData[i].replaceFirst(".*subject=", "").replaceFirst("\\&.*", "");
						try {
							str2 = ProtocolUtils.decodeUrl(str2);
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
						}
						map.put("subject", str2);
						break;
					case 2:
						// There is no "&" trimming here, so the body runs to the end of its group.
						String str3 = parsedData[i].replaceFirst(".*body=", "");
						try {
							str3 = ProtocolUtils.decodeUrl(str3);
						} catch (UnsupportedEncodingException ex) {
							ex.printStackTrace();
						}
						map.put("body", str3);
						break;
					}
				} else {
					parsedData[i] = "null";
				}
			}
		}
		Log.v(TAG + ": analizeUrlMailto", "address = " + map.get("address"));
		Log.v(TAG + ": analizeUrlMailto", "subject = " + map.get("subject"));
		Log.v(TAG + ": analizeUrlMailto", "body = " + map.get("body"));
		return map;
	}

	/**
	 * mailtoのアドレスからドメインを解析します
	 */
	public static int analizeAddr(Context context, String address, AppConstant appConstant) {

		int ret = 0;

		// アドレスの部分文字列取得
		for (Integer partsId : appConstant.getAddrPartsId()) {
			// Prefixes are tried in the order getAddrPartsId gives; the first one whose host check
			// passes wins, and its resource id is returned. An address that matches nothing
			// returns 0.
			if (address.startsWith(context.getString(partsId))) {
				try {
					// A prefix counts only if the address also contains one of the two URL host
					// strings. If one of those resources is missing, getString throws
					// NotFoundException and the mail host is checked instead; if that resource is
					// missing too, the next prefix is tried.
					if (address.contains(context.getString(appConstant.getUrlHost()))
							|| address.contains(context.getString(appConstant.getUrlHostProf()))) {
						ret = partsId;
						break;
					}
				} catch (Resources.NotFoundException e1) {
					// URLホストのリソースが無い場合はメールアドレスのホストで判定する
					try {
						if (address.contains(context.getString(appConstant.getAddrHost()))) {
							ret = partsId;
							break;
						}
					} catch (Resources.NotFoundException e) {
						// 無視
					}
				}
			}
		}
		return ret;
	}
}
