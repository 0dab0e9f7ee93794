/*
 * Sends conversion tracking for an app, driven by three stored state files. "KEY_CV_PARAMETER"
 * holds referrer fields (sbr, i4u, rf). "KEY_LTV_PARAMETER" holds the i4sa id and a yyyyMMdd
 * download date. "KEY_BROWSER_LAUNCH_FLAG" marks that a first launch was handled. The public send
 * methods check the context and cvId, then route to communicateCVForFirstLaunch, which merges
 * referrer and LTV data into one URL, or communicateLTV, which sends only while the download date
 * plus a configured period has not passed. The browser methods open an asset-configured page once
 * and set the flag that isLaunched later checks.
 */
package jp.co.cyberagent.camp.tracking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.camp.constant.TrackingConst;
import jp.co.cyberagent.camp.entity.ConversionForFirstLaunch;
import jp.co.cyberagent.camp.entity.ConversionForLtv;
import jp.co.cyberagent.camp.util.AplIdGenerater;
import jp.co.cyberagent.camp.util.AplKeyDecoder;
import jp.co.cyberagent.camp.util.exception.AplKeyDecodeException;
import jp.co.cyberagent.camp.util.exception.CvUrlGenerateException;
import jp.co.cyberagent.camp.util.exception.FileSaveException;
import jp.co.cyberagent.camp.util.format.json.JSONConverter;
import jp.co.cyberagent.camp.util.format.json.exception.JSONDecodeException;
import jp.co.cyberagent.camp.util.format.json.exception.JSONEncodeException;
import jp.co.cyberagent.camp.util.format.url.UrlProcessor;
import jp.co.cyberagent.camp.util.format.url.exception.InvalidUrlException;
import jp.co.cyberagent.camp.util.http.HttpSocketAccessManager;
import jp.co.cyberagent.camp.util.http.exception.InvalidResponseCodeException;
import jp.co.cyberagent.camp.util.http.exception.UnKnownHttpComunicateException;
import jp.co.cyberagent.camp.util.io.ApplicationFileManager;
import jp.co.cyberagent.camp.util.io.exception.ApplicationFileWriteException;

/**
 * CAMPのCV送信機能を集約しているクラスです。
 *
 */
public final class CampCvTracking {

	/**
	 * Used as the class prefix in every log message written here.
	 */
	private static final String CLASS_ID = "CampCvTracking";

	/**
	 * アプリランチプロセスのブラウザ呼び出しフラグ用 ON ペイロード値を保持します。 
	 */
	public static final String APL_LAUNCH_FLAG_ON = "1";


	/**
	 * All members are static, so instances are never needed.
	 */
	private CampCvTracking() {
	}

	/**
	 * 初回起動時の配信時に、リダイレクトCVを送信します。
	 * @param context String Context
	 * @param caller String 呼び出し元
	 * @param cvId int CVID
	 * @param optionMap Map<String, String> オプション追加パラメータマップ
	 */
	private static final void communicateCVForFirstLaunch(
		Context context, String caller, int cvId, Map<String, String> optionMap) {

		// CVURL生成にかかわる各種値の取得
		Map<String, String> ltvParameterMap = null;
		// The LTV map is loaded. If the file is missing or either value is absent or empty, a
		// fresh map is built and saved. A failed save is ignored, so the in-memory map still feeds
		// this send.
		if (ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_LTV_PARAMETER")) {
			ltvParameterMap = getFileParameterMap(context, "KEY_LTV_PARAMETER");

			if (ltvParameterMap == null
				|| ltvParameterMap.get("i4sa") == null
				|| ltvParameterMap.get("i4sa").length() == 0
				|| ltvParameterMap.get("CAMP_APP_DL_DATE") == null
				|| ltvParameterMap.get("CAMP_APP_DL_DATE").length() == 0) {
				// Both values are replaced together even when only one was bad; a stored map with
				// an i4sa but an empty date also gets a new i4sa.
				ltvParameterMap = new HashMap<String, String>(); // 再生性に伴う値も更新
				ltvParameterMap.put("i4sa", AplIdGenerater.generate());
				ltvParameterMap.put("CAMP_APP_DL_DATE", generateDlDate());
				try {
					saveMapToFile(context, ltvParameterMap, "KEY_LTV_PARAMETER");
				} catch (FileSaveException e) {
					// do nothing
				}
			}

		} else {
			ltvParameterMap = new HashMap<String, String>(); // 再生性に伴う値も更新
			ltvParameterMap.put("i4sa", AplIdGenerater.generate());
			ltvParameterMap.put("CAMP_APP_DL_DATE", generateDlDate());
			try {
				saveMapToFile(context, ltvParameterMap, "KEY_LTV_PARAMETER");
			} catch (FileSaveException e) {
				// do nothing
			}
		}
		// A missing or undecodable application key aborts the send before any network access.
		String applicationKeyValue = getApplicationKeyId(context);
		if (applicationKeyValue == null) {
			Log.e("CAMP_SDK", "[CAMP:WARN]"
				+ CLASS_ID + ":" + caller + "; Application Key File Error");
			return;
		}

		// Missing referrer fields default to "", so the constructor never receives null for them.
		// A stored file that fails to decode becomes an empty map holding three empty strings.
		Map<String, String> cvParaterMap = null;
		if (ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_CV_PARAMETER")) {
			cvParaterMap = getFileParameterMap(context, "KEY_CV_PARAMETER");

			if (cvParaterMap == null) {
				cvParaterMap = new HashMap<String, String>();
			}

			if (cvParaterMap.get("sbr") == null) {
				cvParaterMap.put("sbr", "");
			}
			if (cvParaterMap.get("i4u") == null) {
				cvParaterMap.put("i4u", "");
			}
			if (cvParaterMap.get("rf") == null) {
				cvParaterMap.put("rf", "");
			}
		} else {
			cvParaterMap = new HashMap<String, String>();
			cvParaterMap.put("sbr", "");
			cvParaterMap.put("i4u", "");
			cvParaterMap.put("rf", "");
		}

		ConversionForFirstLaunch cvForFirstLaunch = new ConversionForFirstLaunch(
			cvId,
			applicationKeyValue,
			cvParaterMap.get("sbr"),
			ltvParameterMap.get("i4sa"),
			cvParaterMap.get("i4u"),
			cvParaterMap.get("rf"),
			"2.2.1",
			caller,
			optionMap
		);

		// CV通信とブラウザ起動を実行
		String cvUrl = null;
		try {
			// A null URL ends the send silently.
			cvUrl = cvForFirstLaunch.generateCvUrl();

			if (cvUrl == null) {
				return;
			}

			// CVURLのプロトコルを判別し、HTTPであるばあいにのみ通信を行う
			if (cvUrl.substring(0, 4).equals("http")
				&& HttpSocketAccessManager.isAccessibleUrl("http://sp.tracking.example/sp.socket.check")) {

				// 初回起動済のフラグを保存
				try {
					// The flag is saved only after the reachability check passes, and before the
					// send itself. A later failure in accessURL therefore still leaves the flag
					// set, and isLaunched suppresses further first-launch sends.
					ApplicationFileManager.saveApplicationContext(
						context, "KEY_BROWSER_LAUNCH_FLAG", CampCvTracking.APL_LAUNCH_FLAG_ON);
				} catch (ApplicationFileWriteException e) {
					// do nothing
				}

				try {
					// Response and communication errors end the method; nothing is retried.
					HttpSocketAccessManager.accessURL(cvUrl);

				} catch (InvalidResponseCodeException e) {
					return;

				} catch (UnKnownHttpComunicateException e) {
					return;
				}

			}


		} catch (CvUrlGenerateException e) {
			return;
		}

	}

	/**
	 * LTV(二回目以降の起動)のCV送信処理を行います。
	 * @param context Context
	 * @param caller String 呼び出し元
	 * @param cvId int CVID
	 * @param optionMap Map<String, String> オプションパラメータマップ
	 */
	private static final void communicateLTV(
		Context context, String caller, int cvId, Map<String, String> optionMap) {

		// CVURL生成にかかわる各種値の取得
		Map<String, String> ltvParameterMap = null;
		// The stored map is not regenerated here; a corrupt map or a missing date denies the send.
		if (ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_LTV_PARAMETER")) {
			// The stored map is used as read. A decode failure leaves it null, which later yields
			// a null date and denies the send.
			ltvParameterMap = getFileParameterMap(context, "KEY_LTV_PARAMETER");
		} else {
			// With no LTV file but a stored referrer, the send is treated as a first-launch
			// conversion instead.
			if (ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_CV_PARAMETER")) {
				// LTVパラメータがなくCVパラメータがある場合は初回起動CVとして送信する
				communicateCVForFirstLaunch(context, caller, cvId, optionMap);

				return;
			} else {
				// With neither file present, a fresh id and today's date are used in memory only,
				// without saving. Today's date parses to midnight, which the current time is
				// already after, so permitCVComunicate allows the send.
				ltvParameterMap = new HashMap<String, String>();
				ltvParameterMap.put("i4sa", AplIdGenerater.generate());
				ltvParameterMap.put("CAMP_APP_DL_DATE", generateDlDate());
			}
		}
		String applicationKeyValue = getApplicationKeyId(context);
		if (applicationKeyValue == null) {
			Log.e("CAMP_SDK", "[CAMP:WARN]"
				+ CLASS_ID + ":" + caller + "; Application Key File Error");
			return;
		}

		// CV送信期限の確認
		String dlDate = ltvParameterMap == null ? null : ltvParameterMap.get("CAMP_APP_DL_DATE");
		// Sends are allowed only inside the conversion period. For example, with 90 days, calls
		// from the download day through day 89 pass.
		if (dlDate == null || !permitCVComunicate(context, dlDate)) {
			return;
		}

		// CV送信処理本体
		ConversionForLtv cvForLtv = new ConversionForLtv(
			cvId,
			applicationKeyValue,
			ltvParameterMap.get("i4sa"),
			"2.2.1",
			caller,
			optionMap
			);

		String cvUrl = null;
		try {
			cvUrl = cvForLtv.generateCvUrl();

			if (cvUrl == null) {
				return;
			}

			// CVURLのプロトコルを判別し、HTTPであるばあいにのみ通信を行う
			if (cvUrl.substring(0, 4).equals("http")) {

				try {
					// Unlike the first-launch path, there is no reachability check and no flag is
					// written.
					HttpSocketAccessManager.accessURL(cvUrl);
				} catch (InvalidResponseCodeException e) {

					return;
				} catch (UnKnownHttpComunicateException e) {
					return;
				}

			}


		} catch (CvUrlGenerateException e) {
			return;
		}



	}

	/**
	 * 初回起動時にCV計測用ページをブラウザで表示します。<br />
	 * 起動済フラグが保存されている場合は何もしません。<br />
	 * @param context Context
	 */
	public static final void launchBrowserForCvTracking(Context context) {

		// A null context is logged and ignored, so no file access is attempted.
		if (context == null) {

			Log.e("CAMP_SDK", "[CAMP:ERROR]"
					+ CLASS_ID + ":"
					+ "launchBrowserForCvTracking"
					+ "; "
					+ "Null Argument ERROR"); //$NON-NLS-1$

			return;
		}

		// Once the flag is set, the page is never opened again by this method.
		if (isLaunched(context)) {
			return;
		}

		String cvUrl = null;
		// CV送信用サーバURLの設定
		if (ApplicationFileManager.isExistsAssetsFile(context, "KEY_CV_PAGE_URL")) {
			cvUrl = ApplicationFileManager.getAssetsValue(
				context,
				"KEY_CV_PAGE_URL");
			// The configured URL is cleaned of stray spaces and tabs; an empty result counts as
			// not configured.
			cvUrl = excludeInvalidCharacter(cvUrl);
			if (cvUrl == null || cvUrl.length() == 0) {

				Log.e("CAMP_SDK", "[CAMP:ERROR]"
					+ CLASS_ID + ":"
					+ "launchBrowserForCvTracking"
					+ "; "
					+ "File dose not have URL value:"
					+ "camp_url.config"); //$NON-NLS-1$

				return;
			}
		} else {

			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "launchBrowserForCvTracking"
				+ "; "
				+ "File not Found:"
				+ "camp_url.config"); //$NON-NLS-1$

			return;
		}

		// サーバとのSocket接続の可否の判定
		boolean isAccessibleUrl = HttpSocketAccessManager.isAccessibleUrl(cvUrl);
		// The flag is written and the browser opened only when the server answers. A failed flag
		// write still opens the browser, so a later call may open it again.
		if (isAccessibleUrl) {

			// 初回起動済のフラグを保存
			try {
				ApplicationFileManager.saveApplicationContext(
					context, "KEY_BROWSER_LAUNCH_FLAG", CampCvTracking.APL_LAUNCH_FLAG_ON);
			} catch (ApplicationFileWriteException e) {
				// do nothing
			}

			// ブラウザ起動
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cvUrl));
			context.startActivity(browserIntent);
		}

	}

	/**
	 * LTV計測用にi4saを付加したCV計測ページをブラウザで表示します。<br />
	 * 起動済フラグとLTVパラメータがともに保存されている場合は何もしません。<br />
	 * 起動済フラグがありLTVパラメータがない場合は、アップデート用のURLを使用します。<br />
	 * @param context Context
	 */
	public static final void launchBrowserForLtvTracking(Context context) {

		// This method skips only when both the flag and the LTV file exist; the flag alone is not
		// enough.
		if (context != null) {
			// アプリランチフラグが生成済で、LTVパラメータも保存済の場合はスルー
			if (isLaunched(context)
				&& ApplicationFileManager.isExistsApplicationContextFile(
					context, "KEY_LTV_PARAMETER")) {
				return;
			}

		} else {

			Log.e("CAMP_SDK", "[CAMP:ERROR]"
					+ CLASS_ID + ":"
					+ "launchBrowserForLtvTracking"
					+ "; "
					+ "Null Argument ERROR");

			return;
		}

		boolean isUpdate = false;

		// ランチフラグがあるのにLTVパラメータがない場合はアップデートとして扱う
		if (isLaunched(context)
			&& !ApplicationFileManager.isExistsApplicationContextFile(
				context, "KEY_LTV_PARAMETER")) {
			// A flag without LTV parameters selects the "KEY_UPDATE_CV_PAGE_URL" asset instead of
			// "KEY_CV_PAGE_URL".
			isUpdate = true;
		}

		Map<String, String> ltvParameterMap = null;
		// i4savaluesの読み込み
		boolean regenerate = false;
		// The same validity test as the first-launch path decides whether the id and date are
		// regenerated and saved.
		if (ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_LTV_PARAMETER")) {

			ltvParameterMap = getFileParameterMap(context, "KEY_LTV_PARAMETER");

			if (ltvParameterMap == null
				|| ltvParameterMap.get("i4sa") == null
				|| ltvParameterMap.get("i4sa").length() == 0
				|| ltvParameterMap.get("CAMP_APP_DL_DATE") == null
				|| ltvParameterMap.get("CAMP_APP_DL_DATE").length() == 0) {
				regenerate = true;
			}
		} else {
			regenerate = true;
		}
		if (regenerate) {
			ltvParameterMap = new HashMap<String, String>(); // 再生性に伴う値も更新
			ltvParameterMap.put("i4sa", AplIdGenerater.generate());
			ltvParameterMap.put("CAMP_APP_DL_DATE", generateDlDate());
			try {
				saveMapToFile(context, ltvParameterMap, "KEY_LTV_PARAMETER");
			} catch (FileSaveException e) {
				// do nothing
			}
		}

		String cvUrl = null;
		// CV送信用サーバURLの設定
		if (!isUpdate && !ApplicationFileManager.isExistsAssetsFile(context, "KEY_CV_PAGE_URL")) {

			// Each mode requires its own asset file; the other asset is never used as a fallback.
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
					+ CLASS_ID + ":"
					+ "launchBrowserForLtvTracking"
					+ "; "
					+ "File not Found:"
					+ "camp_url.config"); //$NON-NLS-1$

			return;
		} else if (isUpdate && !ApplicationFileManager.isExistsAssetsFile(context, "KEY_UPDATE_CV_PAGE_URL")) {

			Log.e("CAMP_SDK", "[CAMP:ERROR]"
					+ CLASS_ID + ":"
					+ "launchBrowserForLtvTracking"
					+ "; "
					+ "File not Found:"
					+ "camp_update_url.config"); //$NON-NLS-1$

			return;

		}

		String assetsKey = null;
		if (isUpdate) {
			assetsKey = "KEY_UPDATE_CV_PAGE_URL";
		} else {
			assetsKey = "KEY_CV_PAGE_URL";
		}

		cvUrl = ApplicationFileManager.getAssetsValue(
			context,
			assetsKey);

		cvUrl = excludeInvalidCharacter(cvUrl);

		if (cvUrl == null || cvUrl.length() == 0) {

			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "launchBrowserForLtvTracking"
				+ "; "
				+ "File dose not have URL value:"
				+ "camp_url.config");

			return;
		}

		// CVURLにaplidクエリを付加する
		try {
			// The just-loaded or just-generated i4sa is appended as a query parameter, so the page
			// receives the id kept in the LTV file.
			cvUrl = UrlProcessor.addQuery(
				cvUrl,
				"i4sa",
				ltvParameterMap.get("i4sa"));
		} catch (InvalidUrlException e) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "launchBrowserForLtvTracking"
				+ "; "
				+ "URL Syntax Error:"
				+ "camp_url.config");

			return;
		}

		// サーバとのSocket接続の可否の判定
		if (HttpSocketAccessManager.isAccessibleUrl(cvUrl)) {

			// 初回起動済のフラグを保存
			try {
				// The flag is written before the browser starts, as in launchBrowserForCvTracking.
				ApplicationFileManager.saveApplicationContext(
					context, "KEY_BROWSER_LAUNCH_FLAG", CampCvTracking.APL_LAUNCH_FLAG_ON);
			} catch (ApplicationFileWriteException e) {
				// do nothing
			}

			// ブラウザ起動
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cvUrl)));
		}

	}

	/**
	 * 各アプリの定義した通常CVトラッキング処理を実行します。<br />
	 * CV送信処理を行う箇所で呼び出すとCVの記録が行われます。<br />
	 * 本メソッドは単純なCV送信エントリポイントとして公開します。<br />
	 * @param context Context
	 * @param cvId int CVID
	 */
	public static final void sendConversion(Context context, int cvId) {

		// context nullチェック
		if (context == null) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversion"
				+ "; "
				+ "Context is Null"); //$NON-NLS-1$

			return;
		}

		// CVIDの範囲チェック
		if (cvId > 0 && cvId <= 999) {
			// do nothing
		} else {
			// Reached for cvId outside 1 to 999, for example 0, a negative value or 1000.
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversion"
				+ "; "
				+ "CvId　InValid　System Range"); //$NON-NLS-1$

			return;
		}

		// Plain conversions go through the LTV path with no options.
		CampCvTracking.communicateLTV(context, "sendConversion", cvId, null);
	}

	/**
	 * 各アプリの定義した初回起動CVトラッキング処理を実行します。<br />
	 * CV送信処理を行う箇所で呼び出すとCVの記録が行われます。<br />
	 * @param context Context
	 * @param cvId int CVID
	 */
	public static final void sendConversionForFirstLaunch(Context context, int cvId) {

		// context nullチェック
		if (context == null) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionForFirstLaunch"
				+ "; "
				+ "Context is Null"); //$NON-NLS-1$

			return;
		}

		// Skipped once the flag exists. The flag is set by a browser launch or by a reachable
		// first-launch send.
		if (CampCvTracking.isLaunched(context)) {
			return;
		}

		// CVIDの範囲チェック
		if (cvId > 0 && cvId <= 999) {
			// do nothing
		} else {
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionForFirstLaunch"
				+ "; "
				+ "CvId　InValid　System Range"); //$NON-NLS-1$

			return;
		}

		CampCvTracking.communicateCVForFirstLaunch(context, "sendConversionForFirstLaunch", cvId, null);
	}

	/**
	 * 各アプリの定義した初回起動CVトラッキング処理を実行します。<br />
	 * オプションパラメータのマップ形式セットのサポートがあるメソッドです。<br />
	 * CV送信処理を行う箇所で呼び出すとCVの記録が行われます。<br />
	 * 呼び出しのタイミングとしてはアプリの初回起動時を想定しています。<br />
	 * @param context Context
	 * @param cvId int CVID
	 * @param paramMap Map<String, String> オプション用のパラメータマップ
	 */
	public static final void sendConversionForFirstLaunchWithOptions(Context context, int cvId, Map<String, String> paramMap) {

		if (CampCvTracking.isLaunched(context)) {
			return;
		}

		// context nullチェック
		if (context == null) {
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionForFirstLaunchWithOptions"
				+ "; "
				+ "Context is Null"); //$NON-NLS-1$

			return;
		}

		// CVIDの範囲チェック
		if (cvId > 0 && cvId <= 999) {
			// do nothing
		} else {
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionForFirstLaunchWithOptions"
				+ "; "
				+ "CvId　InValid　System Range"); //$NON-NLS-1$

			return;
		}

		// A null option map is rejected with a warning. The variant without options passes null
		// itself.
		if (paramMap == null) {
			Log.w("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionForFirstLaunchWithOptions"
				+ "; "
				+ "options　is　null"); //$NON-NLS-1$

			return;
		}

		CampCvTracking.communicateCVForFirstLaunch(context, "sendConversionForFirstLaunchWithOptions", cvId, paramMap);
	}

	/**
	 * 各アプリの定義した通常CVトラッキング処理を実行します。<br />
	 * オプションパラメータのマップ形式セットのサポートがあるメソッドです。<br />
	 * CV送信処理を行う箇所で呼び出すとCVの記録が行われます。<br />
	 * 本メソッドは単純なCV送信エントリポイントとして公開します。<br />
	 * @param context Context
	 * @param cvId int CVID
	 * @param paramMap Map<String, String> オプション用のパラメータマップ
	 */
	public static final void sendConversionWithOptions(Context context, int cvId, Map<String, String> paramMap) {

		// context nullチェック
		if (context == null) {

			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionWithOptions"
				+ "; "
				+ "context is Null"); //$NON-NLS-1$

			return;
		}

		// CVIDの範囲チェック
		if (cvId > 0 && cvId <= 999) {
			// do nothing
		} else {
			Log.e("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionWithOptions"
				+ "; "
				+ "cvid　is InValid　System Range"); //$NON-NLS-1$
			return;
		}

		if (paramMap == null) {

			Log.w("CAMP_SDK", "[CAMP:ERROR]"
				+ CLASS_ID + ":"
				+ "sendConversionWithOptions"
				+ "; "
				+ "options　is　null"); //$NON-NLS-1$

			return;
		}

		// This uses the LTV path, so the period check applies.
		CampCvTracking.communicateLTV(context, "sendConversionWithOptions", cvId, paramMap);
	}

	/**
	 * 各制御フローのフェーズ追従のためのファイル保存関連メソッドです。<br />
	 * 対象MAPを引数のファイルキーで指定したファイルとしてJSON変換し保存します。<br />
	 * @param context Context
	 * @param map Map<String, String>
	 * @param fileKey String
	 */
	private static final void saveMapToFile(Context context, Map<String, String> map, String fileKey) throws FileSaveException {
		// Both encode and write failures become FileSaveException, so callers handle a single
		// type.
		try {
			String json = JSONConverter.encode(map);

			ApplicationFileManager.saveApplicationContext(
				context,
				fileKey,
				json);

		} catch (JSONEncodeException e) {
			throw new FileSaveException();
		} catch (ApplicationFileWriteException e) {
			throw new FileSaveException();
		}
	}

	/**
	 * 文字列をISO-8859-1のバイト列からUTF-8として読み直し、<br />
	 * 半角空白・全角空白・タブを除去して返します。<br />
	 * @param src String チェック対象文字列
	 * @return String 整形後の文字列、変換できない場合はnull
	 */
	private static String excludeInvalidCharacter(String src) {

		String returnString = null;
		try {
			// Re-reading the ISO-8859-1 bytes as UTF-8 restores text whose UTF-8 bytes were read
			// as Latin-1 characters. Only ASCII spaces, ideographic spaces and tabs are then
			// removed; newlines remain.
			byte[] dataByte = src.getBytes("ISO-8859-1");
			String cutDetectUnicodeNullChar = new String(dataByte, "UTF-8");
			returnString = cutDetectUnicodeNullChar.replaceAll(" ", "").replaceAll("　", "").replaceAll("\t", "");
		} catch (Exception e) {
			return null;
		}

		return returnString;
	}

	/**
	 * i4sa変数の値を「i4sa=値」の形式で返します。<br />
	 * 保存済の値がない場合は新たに生成して保存します。<br />
	 * @param context Context アプリコンテキスト
	 * @return String 正常時はキー=値の文字列、保存エラー時は空文字
	 */
	public static String getAplIdQuery(Context context) {
		String aplId = null;

		// A missing or incomplete LTV file triggers regeneration and a save, as in the launch
		// methods.
		boolean regenerate = false;
		Map<String, String> i4saParamMap = null;
		if (ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_LTV_PARAMETER")) {

			i4saParamMap = getFileParameterMap(context, "KEY_LTV_PARAMETER");
			if (i4saParamMap == null
				|| i4saParamMap.get("i4sa") == null
				|| i4saParamMap.get("i4sa").length() == 0
				|| i4saParamMap.get("CAMP_APP_DL_DATE") == null
				|| i4saParamMap.get("CAMP_APP_DL_DATE").length() == 0) {
				regenerate = true;
			}

		} else {
			regenerate = true;
		}
		if (regenerate) {
			i4saParamMap = new HashMap<String, String>(); // 再生性に伴う値も更新
			aplId = AplIdGenerater.generate();

			// null check
			if (aplId == null) {
				// A null generated id becomes "", so the result reads "i4sa=" rather than
				// "i4sa=null".
				aplId = "";
			}

			i4saParamMap.put("i4sa", aplId);
			i4saParamMap.put("CAMP_APP_DL_DATE", CampCvTracking.generateDlDate());

			try {
				// If the save fails, "" is returned instead of an id that was not stored.
				saveMapToFile(context, i4saParamMap, "KEY_LTV_PARAMETER");
			} catch (FileSaveException e) {
				// 保存に失敗した場合は空文字を返す
				return "";
			}

		}

		// Without regeneration, the stored id is returned unchanged.
		return "i4sa=" + i4saParamMap.get("i4sa");
	}

	/**
	 * Assetsファイルからアプリケーションキーを取得します。<br />
	 * キーの復号もこのメソッドで対応します。<br />
	 * @param context Context アプリケーションコンテキスト
	 * @return String 復号したアプリケーションキーID、取得できない場合はnull
	 */
	private static String getApplicationKeyId(Context context) {
		// Callers treat a null result as a reason to abort and log.
		if (!ApplicationFileManager.isExistsAssetsFile(context, "KEY_APL_KEY_FILE")) {
			return null;
		}

		String rawKeyValue = ApplicationFileManager.getAssetsValue(context, "KEY_APL_KEY_FILE");

		if (rawKeyValue == null) {
			return null;
		}

		try {
			// A decode failure falls through to the null return.
			return AplKeyDecoder.decode(rawKeyValue);
		} catch (AplKeyDecodeException e) {
			// do nothing
		}

		return null;
	}

	/**
	 * ApplicationContextのファイルからJSONを読み取り、マップに変換します。<br />
	 * 主な用途としては、LTV用初回起動後のCVパラメータ及び再配信を行ってきたかの情報取得になります。<br />
	 * @param context Context
	 * @param key String 読み取りファイルのキー
	 * @return Map<String, String> 読み取ったマップ、取得できない場合はnull
	 */
	private static Map<String, String> getFileParameterMap(Context context, String key) {

		String contextJsonString = null;
		Map<String, String> returnMap = null;

		try {
			// ファイルが存在する場合のみ読み取る
			if (ApplicationFileManager.isExistsApplicationContextFile(context, key)) {

				contextJsonString = ApplicationFileManager.getApplicationContextValue(
					context.getApplicationContext(),
					key
				);

				if (contextJsonString == null) {
					return null;
				}

				// Malformed JSON is caught below and reported as null, just like a missing file.
				returnMap = JSONConverter.decode(contextJsonString);

			} else {
				return null;
			}

		} catch (JSONDecodeException e) {
			returnMap = null;
		}

		return returnMap;

	}

	/**
	 * 初回起動時バイラルCVトラッキングを行ったかのフラグ値の返却をします。
	 * @param context Context
	 * @return boolean フラグ保持有無の結果
	 */
	private static boolean isLaunched(Context context) {
		// The file must exist and hold exactly "1". Any other content counts as not launched.
		if (ApplicationFileManager.isExistsApplicationContextFile(context, "KEY_BROWSER_LAUNCH_FLAG")
			&& CampCvTracking.APL_LAUNCH_FLAG_ON.equals(ApplicationFileManager.getApplicationContextValue(
				context, "KEY_BROWSER_LAUNCH_FLAG"))) {
			return true;
		}

		return false;
	}

	/**
	 * CV期間が残存しているかの判定を行います。<br />
	 * 業務日付のみで判定します。<br />
	 * @param context Context
	 * @param dlDate 初回起動日の転送日付文字列
	 * @return boolean パーミッション状態
	 */
	private static boolean permitCVComunicate(Context context, String dlDate) {

		// CV期間の読み込み
		int periodInt = 90; // デフォルトは90とする
		String periodString = null;

		try {
			// Without a period asset, the default of 90 days stays in effect.
			if (ApplicationFileManager.isExistsAssetsFile(context, "KEY_CV_PERIOD")) {
				periodString = ApplicationFileManager.getAssetsValue(
					context, "KEY_CV_PERIOD");

				if (periodString == null) {
					// do nothing
				} else {
					periodString = CampCvTracking.excludeInvalidCharacter(periodString);
					// parseInt throws NumberFormatException for null or non-numeric text, and that
					// case falls back to 90.
					periodInt = Integer.parseInt(periodString);

					// Only 1 to 180 days are accepted; for example, 0 or 365 becomes 90.
					if (periodInt <= 0 || periodInt > 180) {

						// エラーとせずデフォルト値を使用
						periodInt = 90;

						Log.w("CAMP_SDK", "[CAMP:WARN]"
							+ CLASS_ID + ":"
							+ "permitCVComunicate"
							+ "; "
							+ "CV Period Value InValid　ERROR"); //$NON-NLS-1$
					}
				}
			}
		} catch (NumberFormatException e) {

			Log.w("CAMP_SDK", "[CAMP:WARN]"
				+ CLASS_ID + ":"
				+ "permitCVComunicate"
				+ "; "
				+ "CV Period Value NumberFormat ERROR:Use Default Value"); //$NON-NLS-1$

			// エラーとせずデフォルト値を使用
			periodInt = 90;
		}

		// 初回起動日付および期間の一致検証
		SimpleDateFormat format = null;

		Date downloadDate = null;

		// CVのフォーマット部分の設定
		format = new SimpleDateFormat("yyyyMMdd", TrackingConst.CAMP_DATE_LOCALE);
		format.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);

		try {
			downloadDate = format.parse(dlDate);
			downloadDate = format.parse(dlDate);
		} catch (ParseException e) {
			// An unparseable download date denies the send.
			return false;
		}

		// cv期間の算出
		Calendar cal = Calendar.getInstance(TrackingConst.CAMP_DATE_TIMEZONE, TrackingConst.CAMP_DATE_LOCALE);
		// The limit is midnight of the download day plus periodInt days, in the tracking time zone
		// and locale.
		cal.setTime(downloadDate);
		cal.add(Calendar.DATE, periodInt);
		Date cvLimitDate = cal.getTime();

		// 現在日時の取得
		Date nowDate = new Date();

		format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", TrackingConst.CAMP_DATE_LOCALE);
		format.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);

		// Both comparisons are strict, so a time exactly at the download midnight or at the limit
		// is denied.
		return (nowDate.after(downloadDate) && nowDate.before(cvLimitDate));
	}

	/**
	 * 初回起動が行われた時点の業務日付（yyyyMMdd形式）を生成して返します。<br />
	 * @return String
	 */
	private static final String generateDlDate() {
		Date buffDate = new Date();

		SimpleDateFormat format =
			new SimpleDateFormat("yyyyMMdd", TrackingConst.CAMP_DATE_LOCALE);
		format.setTimeZone(TrackingConst.CAMP_DATE_TIMEZONE);
		// The result uses the same pattern and zone that permitCVComunicate parses, so it reads
		// back as midnight of the current day.
		return format.format(buffDate);
	}
}
