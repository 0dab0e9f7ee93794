package jp.co.cyberagent.camp.entity;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.cyberagent.camp.util.exception.CvUrlGenerateException;

/**
 * 各CVに渡されるパラメータを保持するデータクラスです。
 */
public final class ConversionForFirstLaunch {
	/**
	 * Prefix used in the warning logged for a rejected option key.
	 */
	private static final String CLASS_ID = "ConversionForFirstLaunch";

	/**
	 * コンストラクタです。
	 *
	 * @param cvid
	 *            インストール、アップデート、ログイン等のコンバージョン ID
	 * @param i4c
	 *            広告タグID
	 * @param sbr
	 *            セッションブリッジトークン
	 * @param i4sa
	 *            プロダクトID
	 * @param i4u
	 *            ユニークID
	 * @param rf
	 *            ユーザ組み込み元URL
	 * @param ver
	 *            バージョン
	 * @param method
	 *            パラメータ渡し方法
	 * @param options
	 *            利用側実装に基づいたオプションパラメータ
	 */
	public ConversionForFirstLaunch(int cvid, String i4c, String sbr,
			String i4sa, String i4u, String rf, String ver, String method,
			Map<String, String> options) {
		// References are stored as given. The options map is not copied, so later changes by the
		// caller appear in the generated URL.
		this.cvid = cvid;
		this.i4c = i4c;
		this.sbr = sbr;
		this.i4sa = i4sa;
		this.i4u = i4u;
		this.rf = rf;
		this.ver = ver;
		this.method = method;
		this.options = options;
	}

	/**
	 * 文字列をUTF-8でURLEncodeします。
	 * @param param	エンコード対象パラメータ
	 * @return URLEncode後のStringを返します。変換に失敗した場合は空文字を返します。
	 */
	private static final String encodeParameter(String param) {
		// Null becomes an empty value, so the key is still sent as "key=".
		if (param == null) {
			return "";
		}
		try {
			// Form encoding is used, so a space becomes "+"; for example, "a b&c" gives "a+b%26c".
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * インストール、アップデート、ログイン等のコンバージョン IDです。
	 */
	private int cvid;

	/**
	 * 広告タグ IDです。
	 */
	private String i4c;

	/**
	 * セッションブリッジトークンです。
	 */
	private String sbr;

	/**
	 * プロダクト IDです。
	 */
	private String i4sa;

	/**
	 * ユニーク IDです。
	 */
	private String i4u;

	/**
	 * ユーザ組み込み元URLです。
	 */
	private String rf;

	/**
	 * アプリケーションバージョンです。
	 */
	private String ver;

	/**
	 * パラメータ渡し方法です。
	 */
	private String method;

	/**
	 * 利用側実装に基づいたオプションパラメータです。
	 */
	private Map<String, String> options;

	/**
	 * このデータのモデルからCVURLを生成します。広告タグ IDの有無は発行時にチェックを行います。
	 *
	 * @return パラメータをセットしたCVURLを返します。
	 * @throws CvUrlGenerateException
	 *             CV URLの生成に失敗した場合Exceptionを投げます。
	 */
	public String generateCvUrl() throws CvUrlGenerateException {
		// The ad tag ID is the only required field. Every other field may be null and is then sent
		// empty.
		if (i4c == null) {
			throw new CvUrlGenerateException();
		}

		String encodedI4c;
		try {
			encodedI4c = URLEncoder.encode(i4c, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CvUrlGenerateException(e);
		}

		// オプション（許可されたキーのみ付加）
		boolean hasOptions = !(options == null || options.isEmpty());
		String opts = new String();
		if (hasOptions) {
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<String, String> opt : options.entrySet()) {
				String key = opt.getKey();
				// Only prc and ex1 to ex10 are accepted, and other keys are logged and dropped.
				// Keys are appended without encoding, a null key throws NullPointerException, and
				// order follows the map's iteration order.
				if (key.equals("prc") || key.equals("ex1")
						|| key.equals("ex2") || key.equals("ex3")
						|| key.equals("ex4") || key.equals("ex5")
						|| key.equals("ex6") || key.equals("ex7")
						|| key.equals("ex8") || key.equals("ex9")
						|| key.equals("ex10")) {
					sb.append("&" + key + "=" + encodeParameter(opt.getValue()));
					continue;
				}
				Log.w("CAMP_SDK", "[CAMP:WARN]" + CLASS_ID
						+ ":generateCvUrl; In Valid CV Option Key:key("
						+ key + "):Ignore");
			}
			opts = sb.toString();
		}

		StringBuffer sb = new StringBuffer();
		// Parameter order is fixed: cv, sbr, i4sa, i4u, rf, options, ver, method. For example, i4c
		// "ab", cvid 1 and no other values give the base followed by
		// "ab/?cv=1&sbr=&i4sa=&i4u=&rf=&ver=&method=".
		sb.append("http://sp.ca-mpr.jp/s/");
		sb.append(encodedI4c + "/?");
		// cvid is written as a plain decimal, so 0 and negative values are sent as they are.
		sb.append("cv=" + cvid);
		sb.append("&sbr=" + encodeParameter(sbr));
		sb.append("&i4sa=" + encodeParameter(i4sa));
		sb.append("&i4u=" + encodeParameter(i4u));
		sb.append("&rf=" + encodeParameter(rf));
		sb.append(opts);
		sb.append("&ver=" + encodeParameter(ver));
		sb.append("&method=" + encodeParameter(method));
		return sb.toString();
	}

	/**
	 * コンバージョン IDを取得します。
	 *
	 * @return コンバージョン IDを返します。
	 */
	public int getCvid() {
		return cvid;
	}

	/**
	 * 広告タグ IDを取得します。
	 *
	 * @return 広告タグ IDを返します。
	 */
	public String getI4c() {
		return i4c;
	}

	/**
	 * プロダクト IDを取得します。
	 *
	 * @return プロダクト IDを返します。
	 */
	public String getI4sa() {
		return i4sa;
	}

	/**
	 * ユニーク IDを取得します。
	 *
	 * @return ユニーク IDを返します。
	 */
	public String getI4u() {
		return i4u;
	}

	/**
	 * パラメータ渡し方法を取得します。
	 *
	 * @return パラメータ渡し方法を返します。
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * オプションパラメータを取得します。
	 *
	 * @return オプションパラメータを返します。
	 */
	public Map<String, String> getOptions() {
		return options;
	}

	/**
	 * ユーザ組み込み元URLを取得します。
	 *
	 * @return ユーザ組み込み元URLを返します。
	 */
	public String getRf() {
		return rf;
	}

	/**
	 * セッションブリッジトークンを取得します。
	 *
	 * @return セッションブリッジトークンを返します。
	 */
	public String getSbr() {
		return sbr;
	}

	/**
	 * アプリケーションバージョンを取得します。
	 *
	 * @return アプリケーションバージョンを返します。
	 */
	public String getVer() {
		return ver;
	}

	/**
	 * コンバージョン IDを設定します。
	 *
	 * @param cvid
	 *            コンバージョン ID
	 */
	public void setCvid(int cvid) {
		this.cvid = cvid;
	}

	/**
	 * 広告タグ IDを設定します。
	 *
	 * @param i4c
	 *            広告タグ ID
	 */
	public void setI4c(String i4c) {
		this.i4c = i4c;
	}

	/**
	 * プロダクト IDを設定します。
	 *
	 * @param i4sa
	 *            プロダクト ID
	 */
	public void setI4sa(String i4sa) {
		this.i4sa = i4sa;
	}

	/**
	 * ユニーク IDを設定します。
	 *
	 * @param i4u
	 *            ユニーク ID
	 */
	public void setI4u(String i4u) {
		this.i4u = i4u;
	}

	/**
	 * パラメータ渡し方法を設定します。
	 *
	 * @param method
	 *            パラメータ渡し方法
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * オプションパラメータを設定します。
	 *
	 * @param options
	 *            オプションパラメータ
	 */
	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	/**
	 * ユーザ組み込み元URLを設定します。
	 *
	 * @param rf
	 *            ユーザ組み込み元URL
	 */
	public void setRf(String rf) {
		this.rf = rf;
	}

	/**
	 * セッションブリッジトークンを設定します。
	 *
	 * @param sbr
	 *            セッションブリッジトークン
	 */
	public void setSbr(String sbr) {
		this.sbr = sbr;
	}

	/**
	 * アプリケーションバージョンを設定します。
	 *
	 * @param ver
	 *            アプリケーションバージョン
	 */
	public void setVer(String ver) {
		this.ver = ver;
	}
}
