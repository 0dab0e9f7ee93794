/*
 * Builds intents, User-Agent strings and URLs, and decodes percent-encoded text. selectBrowser
 * turns a URL into a view intent and, if the URL contains a configured fragment, points it at a
 * component named by three parallel string-array resources. makeStrUserAgent joins resource
 * strings with the version from SystemUtils.getMyVer and device build fields. decodeUrl tries the
 * static charset list in its fixed order. makeUrl and makeApiUrl join scheme, host and path
 * resource strings. The charset list is filled once when the class loads and is only read
 * afterwards.
 */
package jp.co.brisarex.android.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.brisarex.android.activity.AppConstant;

/**
 * URL・UserAgent関連の汎用メソッド集.
 */
public class ProtocolUtils {

	/** タグ. **/
	private static final String TAG = "ProtocolUtils";

	/**
	 * Order matters: decodeUrl returns the first charset whose decoder accepts the bytes, so plain
	 * ASCII is always taken as ISO-2022-JP before EUC-JP, UTF-8 or windows-31j are tried.
	 */
	private static List<Charset> decodeCharsets = new ArrayList<Charset>();

	static {
		decodeCharsets.add(Charset.forName("ISO-2022-JP"));
		decodeCharsets.add(Charset.forName("EUC-JP"));
		decodeCharsets.add(Charset.forName("UTF-8"));
		decodeCharsets.add(Charset.forName("windows-31j"));
	}

	/**
	 * URLの種別からTWINDRIVER(QRコード)などの別アプリを表示するためのIntentを作成します。
	 *
	 * @return Intent.
	 */

	public static Intent selectBrowser(Context context, String urlText) {
		// Without a class name set later, the system picks any app that handles this URL.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(urlText));

		// 自分のタスク名
		String selfTaskName = context.getApplicationContext().getPackageName();

		String base = "";
		String pkg_name = "";
		String open_page = "";

		List<TWINDRIVEPackageInfo> twindriverPackageInfoList = new ArrayList<TWINDRIVEPackageInfo>();

		// The three arrays are matched by index, and the loop bound comes only from toURLArray, so
		// the other two arrays must be at least as long or an ArrayIndexOutOfBoundsException is
		// thrown.
		String[] toURLArray = context.getResources().getStringArray(R.array.TWINDRIVEPackageInfoUrlContains);
		String[] toPkgNameArray = context.getResources().getStringArray(R.array.TWINDRIVEPackageInfoPkgName);
		String[] toClsNameArray = context.getResources().getStringArray(R.array.TWINDRIVEPackageInfoClsName);

		for (int i1 = 0; i1 < toURLArray.length; i1++) {
			TWINDRIVEPackageInfo dat = new TWINDRIVEPackageInfo();

			dat.setPkgName(toPkgNameArray[i1]);
			dat.setUrlContains(toURLArray[i1]);
			dat.setClsName(toClsNameArray[i1]);

			twindriverPackageInfoList.add(dat);
		}

		// The first entry whose fragment occurs anywhere in urlText wins. If one fragment contains
		// another, resource order decides which entry matches.
		for (TWINDRIVEPackageInfo twindriverPackageInfo : twindriverPackageInfoList) {
			// QR「S.l」の機能（URLから判断） 対応リスト

			if (urlText.contains(twindriverPackageInfo.getUrlContains())) {

				pkg_name = twindriverPackageInfo.getPkgName();
				base = pkg_name;
				// The class name is the package name with clsName appended, so "com.example.app"
				// plus ".Main" gives "com.example.app.Main".
				open_page = base + twindriverPackageInfo.getClsName();

				break;
			}
		}

		// An explicit component is set only when an entry matched and its package is not this
		// app's own. Otherwise the intent stays implicit.
		if (!"".equals(pkg_name) && !selfTaskName.equals(pkg_name)) {
			i.setClassName(pkg_name, // パッケージ名
					open_page); // 起動したいクラス名（パス含む）
		}

		return i;
	}

	/**
	 * UserAgent名を生成します.
	 *
	 * @return UserAgent名
	 */
	public static String makeStrUserAgent(Context context, int appConstantUserAgentArrayResId) {

		// The result looks like title + lib version + " (" + app label + "/" + versionName + "; "
		// + model + "; Android/" + release + ")".
		StringBuilder sb = new StringBuilder(256);
		sb.append(context.getString(R.string.useragent_title));
		sb.append(context.getString(R.string.useragent_lib_version));
		sb.append(" (");
		sb.append(context.getString(appConstantUserAgentArrayResId));
		sb.append("/");
		sb.append(SystemUtils.getMyVer(context));
		sb.append("; ");
		sb.append(Build.MODEL);
		sb.append("; ");
		sb.append("Android/");
		sb.append(Build.VERSION.RELEASE);
		sb.append(")");

		String result = sb.toString();

		Log.i(TAG+"makeStrUserAgent()", result);

		return result;
	}

	/**
	 * 渡された文字列がUrlだった場合、URLデコードをかけます。
	 * @param urlText URL文字列
	 * @return URLデコード後のURL、もしくは渡された文字列（URLデコード処理に失敗した場合）
	 * @throws UnsupportedEncodingException
	 */
	public static String decodeUrl(String urlText) throws UnsupportedEncodingException {

		// Null and whitespace-only input is returned unchanged.
		if (urlText == null || "".equals(urlText.trim())) {
			return urlText;
		}

		byte[] isoBytes = null;
		try {
			// ISO-8859-1 maps each %XX escape to exactly one char from 0 to 255, and getBytes
			// turns it back into the same byte. This recovers the raw bytes so the real charset
			// can be guessed afterwards. '+' also becomes a space here.
			isoBytes = URLDecoder.decode(urlText, "iso-8859-1").getBytes("iso-8859-1");
		} catch (IllegalArgumentException e) {
			// 引数に不正なエスケープが含まれていた場合Exception発生
			return urlText;
		}

		for (Charset charset : decodeCharsets) {
			// A fresh decoder reports malformed input by default, so decode throws
			// CharacterCodingException on bytes that are invalid in this charset, and the loop
			// moves on to the next one.
			CharsetDecoder charsetDecoder = charset.newDecoder();
			try {
				CharBuffer charBuffer = charsetDecoder.decode(ByteBuffer.wrap(isoBytes));
				return charBuffer.toString();
			} catch (CharacterCodingException e) {
			}
		}
		// どの文字コードでも復号できない場合は既定の文字コードで変換します
		return new String(isoBytes);

	}

	/**
	 * 指定されたURLの種別からURLを生成して返します。
	 *
	 * @param toIdentify URLの種別のID
	 * @param urlSettingConstant URL生成のための設定値
	 * @return URL文字列
	 */
	public static String makeUrl(Context context, int toIdentify,
			AppConstant urlSettingConstant) {

		StringBuilder sb = new StringBuilder(256);

		// The scheme always comes first. When toIdentify is the scheme's own resource ID, the API
		// host is used instead of the normal host.
		sb.append(context.getString(urlSettingConstant.getUrlScheme()));
		// URLのコンテキスト以前の部分を組み立てます。
		if(toIdentify == urlSettingConstant.getUrlScheme()) {
			sb.append(context.getString(urlSettingConstant.getUrlApiHost()));
		} else {
			sb.append(context.getString(urlSettingConstant.getUrlHost()));
		}

		// A toIdentify of 0 gives the root path "/". Any other value is read as a string resource
		// and appended as the path.
		if (toIdentify == 0) {
			sb.append("/");
		} else {
			sb.append(context.getString(toIdentify));
		}

		return sb.toString();
	}

	/**
	 * 指定されたURLの種別からAPIのURLを生成して返します。
	 *
	 * @param urlSuffixId URLのサフィックスの定義ID
	 * @param urlSettingConstant URL生成のための設定値
	 * @return URL文字列
	 */
	public static String makeApiUrl(Context context, int urlSuffixId, AppConstant urlSettingConstant) {
		// Unlike makeUrl, this always uses the API host, and the suffix must be a valid string
		// resource ID.
		StringBuilder sb = new StringBuilder(256);

		sb.append(context.getString(urlSettingConstant.getUrlScheme()));
		// URLのコンテキスト以前の部分を組み立てます。
		sb.append(context.getString(urlSettingConstant.getUrlApiHost()));

		sb.append(context.getString(urlSuffixId));

		return sb.toString();
	}

}
