/*
 * Receives protocol commands as RequestProcessEvents from the event bus and hands each one, by
 * name, to one of its own handler methods, which turn query parameters into bus events, intents or
 * stored state. onAttach builds the name-to-method table by reflection over methods marked with
 * HandleProc. onStart registers for events, so commands arrive only between onStart and onStop.
 * After a handler succeeds, onRequestProcessEvent may run a js parameter in the webview and open a
 * url parameter; handlers share the skipPostCommand flag to suppress that step when they have
 * already navigated.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.ClipboardManager;

import com.google.android.gcm.GCMRegistrar;
import com.squareup.otto.Subscribe;

import zaltaVel.ZaltaVel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.brisarex.android.libs.MailUtils;
import jp.co.brisarex.android.libs.StringUtils;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.pro.event.AccountEvents;
import jp.ne.d2c.venusr.pro.event.CacheClearEvent;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.pro.event.GooglePushUnregisterEvent;
import jp.ne.d2c.venusr.pro.event.GuildStatusEvent;
import jp.ne.d2c.venusr.pro.event.HeaderParamEvent;
import jp.ne.d2c.venusr.pro.event.LinkEvents;
import jp.ne.d2c.venusr.pro.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.pro.event.PlayMovieEvent;
import jp.ne.d2c.venusr.pro.event.ProcessPurchaseEvent;
import jp.ne.d2c.venusr.pro.event.RequestProcessEvent;
import jp.ne.d2c.venusr.pro.event.SoundEvents;
import jp.ne.d2c.venusr.pro.libs.CommonUtil;
import jp.ne.d2c.venusr.pro.libs.SharedPreferencesWrapper;

import junit.framework.Assert;

import net.metaps.sdk.Factory;

/**
 * 
 * プロトコル処理を受け持つFragment
 *
 */
@SuppressLint("SimpleDateFormat")
public class ProcessHandlerFragment extends Fragment {

	/** ログビルド用 */
	private static final String TAG = "ProcessHandlerFragment";

	/** trueならコマンド実行後のJS実行・URL遷移を飛ばす */
	private boolean skipPostCommand = false;

	/** プロトコルの名前とメソッドの対応表 */
	@SuppressWarnings("serial")
	private HashMap<String, Method> commandLookup = new HashMap<String, Method>();

	/** プリファレンスアクセス */
	private SharedPreferencesWrapper preferences = null;


	/**
	 * onAttach
	 */
	@Override
	public void onAttach(Activity activity) {
		// The table is rebuilt on every attach, and a malformed HandleProc method aborts
		// attachment with IllegalArgumentException; the host must be a MainWebviewActivity, since
		// the cast below throws otherwise.
		super.onAttach(activity);

		// プロトコルとメソッドの対応表を読みこみ
		commandLookup = loadCommandMapping(this.getClass());

		// プリファレンスアクセス
		preferences = ((MainWebviewActivity)activity).getPrefsWrapper();
	}

	/**
	 * onStart
	 */
	@Override
	public void onStart() {
		// Registration comes before FragmentReadyEvent is posted, so a RequestProcessEvent sent in
		// response to readiness finds this fragment subscribed; onStop unregisters, and commands
		// posted while stopped never reach this fragment.
		super.onStart();

		// イベント処理開始
		EventBus.getInstance().register(this);
		EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
	}

	/**
	 * onStop
	 */
	@Override
	public void onStop() {
		super.onStop();

		// イベント処理終了
		EventBus.getInstance().unregister(this);
	}

	/**
	 * ブラウザ表示フラグメントを返す
	 * 
	 * @return ブラウザ表示フラグメント
	 */
	private WebviewFragment getWebview() {
		// Returns null when no fragment carries the webview tag, so callers check before use; the
		// cast fails if the tagged fragment is of another type.
		return (WebviewFragment)getFragmentManager().findFragmentByTag("webview");
	}

	/**
	 * プロトコルが呼ばれた時の処理
	 * 
	 * @param event
	 */
	@Subscribe
	public void onRequestProcessEvent(RequestProcessEvent event) {
		// メインスレッドから呼ばれているはず
		Assert.assertEquals(Looper.myLooper(), Looper.getMainLooper());

		// POSTを飛ばすフラグ初期化
		skipPostCommand = false;

		// パスとクエリ取得
		String command = event.command;
		// queryMap holds the command's query parameters; url, GBSTAT and js are read here for
		// every command, while each handler reads its own keys.
		HashMap<String, String> queryMap = event.queryMap;

		// 遷移先URL
		String url = queryMap.get("url");

		// URLが指定されていたらローディング表示
		if (url != null) {
			// The loading screen is requested before the command runs, so it appears whenever url
			// is present, even if the handler then fails or skips navigation.
			EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestShow());
		}

		// ギルド状態の通知
		if (queryMap.containsKey("GBSTAT")) {
			// GBSTAT is forwarded for any command, whether or not the command exists or succeeds.
			EventBus.getInstance().post(new GuildStatusEvent(queryMap.get("GBSTAT")));
		}

		// プロトコル実行
		boolean success = executeProc(command, queryMap);

		// Post-command steps run only when executeProc returns true and no handler set
		// skipPostCommand. The flag is cleared at the start of this method, and only check-install
		// (installed branch) and reload set it, because they navigate by themselves.
		if (success && !skipPostCommand) {

			// indexOf == 0 is a prefix test: any command starting with reset keeps its js step but
			// drops navigation to url.
			if (command.indexOf("reset") == 0) {
				url = null;
			}

			if (command.indexOf("login") == 0) {
			}

			// JSコール処理
			String js = queryMap.get("js");
			// A non-empty js value is prefixed with the javascript: scheme and loaded only when
			// the webview fragment exists; otherwise it is dropped.
			if (!StringUtils.isEmpty(js)) {
				js = "javascript:" + js;

				// JS実行
				if (getWebview() != null)
					EventBus.getInstance().post(new LinkEvents.ForceLoadURL(js));
			}

			// ブラウザ表示遷移処理
			if (!StringUtils.isEmpty(url)) {

				// URLデコード
				String url_decode = URLDecoder.decode(url);

				// ブラウザ表示に遷移指示
				EventBus.getInstance().post(new LinkEvents.Click(url_decode, "GET", null));
			}
		}
	}

	/**
	 * プロトコル実行
	 * 
	 * @param command
	 * @param queryMap
	 * @return
	 */
	private boolean executeProc(String command, HashMap<String, String> queryMap) {
		boolean success = true;

		UtilsLog.printdLog(TAG, "PROC: " + command);


		// Lookup is an exact, case-sensitive match against the names in HandleProc, so
		// SoundSetting and soundsetting differ; an unknown name is logged and reported as failure.
		Method method = commandLookup.get(command);
		if (method == null) {
			UtilsLog.printeLog(TAG, "Unexpected command: " + command);
			return false;
		}

		// InvocationTargetException wraps any exception a handler throws, so an error inside a
		// handler is printed and becomes false rather than reaching the event bus.
		try {
			method.invoke(this, queryMap);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			success = false;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			success = false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			success = false;
		}

		// 処理結果
		return success;
	}

	/**
	 * コマンドとメソッドの対応表を読みこみ
	 * 
	 * @param listenerClass
	 * @return
	 */
	private HashMap<String, Method> loadCommandMapping(Class<?> listenerClass) {

		// Scans only methods declared on the given class, not inherited ones; bridge methods are
		// skipped so each handler is counted once.
		HashMap<String, Method> mapping = new HashMap<String, Method>();

		for (Method method : listenerClass.getDeclaredMethods()) {
			if (!method.isBridge() && method.isAnnotationPresent(HandleProc.class)) {
				Class<?>[] paramTypes = method.getParameterTypes();

				// Each handler must take exactly one parameter whose declared type is HashMap
				// itself; Map or a subclass is rejected, because invoke passes the queryMap
				// directly.
				if (paramTypes.length != 1 || paramTypes[0] != HashMap.class) {
					throw new IllegalArgumentException("Method " + method + " has @HandleProc annotation but takes bad arguments. Must accept a single HashMap.");
				}

				HandleProc handleProcAnnot = method.getAnnotation(HandleProc.class);
				// One method may carry several names, as buy and purchase do; the annotation's
				// default of a single empty name makes an annotation without a value fail below.
				String[] procNames = handleProcAnnot.value();

				for (String procName : procNames) {
					if (procName.equals("")) {
						throw new IllegalArgumentException("Unexpected empty procName");
					}
					// getDeclaredMethods has no fixed order, so a name claimed by two methods
					// would map unpredictably; it is rejected instead.
					if (mapping.containsKey(procName)) {
						throw new IllegalArgumentException("Duplicate proc mapping for " + procName);
					}
					UtilsLog.printdLog(TAG, "Proc registered: " + procName);
					mapping.put(procName, method);
				}
			}
		}

		return mapping;
	}

	/**
	 * WebViewActivityを返す .
	 * 
	 * @return webActivity
	 */
	private MainWebviewActivity wvActivity() {
		// getActivity returns null while the fragment is detached, so handlers calling this then
		// would fail.
		return (MainWebviewActivity)getActivity();
	}


	/**
	 * [backコマンド] 一つ前の画面に戻る
	 * 
	 */
	@HandleProc("back")
	private void runBack(HashMap<String, String> queryMap) {
		wvActivity().goBack();
	}

	/**
	 * [change-passwordコマンド] パスワードを変更
	 * 
	 * @param queryMap
	 *                password 新パスワード / confirm 確認用パスワード
	 */
	@HandleProc("change-password")
	private void runChangePassword(HashMap<String, String> queryMap) {
		//プロトコル解析
		String newPass = queryMap.get("password");
		// Both values are passed on as received, including null when absent; password and confirm
		// are not compared here.
		String confPass = queryMap.get("confirm");

		// パスワードを変更のイベント実行
		EventBus.getInstance().post(new AccountEvents.RequestChangePassword(newPass, confPass));
	}

	/**
	 * [check-installコマンド] アプリのインストール有無で遷移先を切り替える
	 * 
	 * @param queryMap
	 *                app チェックするアプリ名
	 *                ok  インストールされていたらこっち行く
	 *                ng  インストールされていなかったらこっち行く
	 */
	@HandleProc("check-install")
	private void runCheckInstall(HashMap<String, String> queryMap) {
		//プロトコル解析
		String appName = queryMap.get("app");
		// ok and ng arrive URL-encoded. Any exception while decoding, including one from a missing
		// value, is swallowed and leaves the failing value, and any after it, undecoded.
		String okURL = queryMap.get("ok");
		String ngURL = queryMap.get("ng");

		//encodeがかけられているのでデコード
		try {
			okURL = URLDecoder.decode(okURL, "UTF8").toString();
			ngURL = URLDecoder.decode(ngURL, "UTF8").toString();
		} catch (Exception e) {
		}

		// Nothing happens unless app, ok and ng are all non-empty; the command still counts as a
		// success, so the post-command js and url steps run.
		if (!StringUtils.isEmpty(appName) && !StringUtils.isEmpty(okURL) && !StringUtils.isEmpty(ngURL)) {
			//インストールされているか確認する
			boolean isAppInstalled = false;
			isAppInstalled = ZaltaVel.chkDeviceInstallApp(getActivity(), appName);

			// Only the installed branch sets skipPostCommand; after the ng navigation, the
			// post-command js and url steps still run.
			if (isAppInstalled) {
				//コードを生成
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String now = sdf.format(date);
				// The code is the MD5 of pof-check-install- followed by today's date as yyyyMMdd,
				// so it changes daily; if hashing throws, the unhashed string is sent instead.
				String md5Str = "pof-check-install-" + now;

				String result = md5Str;

				try {
					result = CommonUtil.md5String(md5Str);
				} catch (Exception e) {

				}

				// The code is appended as a query parameter: /done becomes /done?code=... and
				// /done?x=1 becomes /done?x=1&code=...
				if (okURL.contains("?")) {
					okURL = okURL + "&code=" + result;
				} else {
					okURL = okURL + "?code=" + result;
				}

				// OKURL飛ぶようにする
				EventBus.getInstance().post(new LinkEvents.Click(okURL, "GET", null));

				// 遷移済みなのでコマンド後の処理は行わない
				skipPostCommand = true;

			} else {
				// NGURL飛ぶようにする
				EventBus.getInstance().post(new LinkEvents.Click(ngURL, "GET", null));
			}
		}

	}

	/**
	 * [rmcacheのコマンド] キャッシュを削除
	 * 
	 */
	@HandleProc("rmcache")
	private void runClearCache(HashMap<String, String> queryMap) {
		// WebViewのキャッシュクリア
		if (getWebview() != null) {
			// CacheClearEvent is posted even without a webview, so other listeners are told about
			// the clear regardless.
			getWebview().clearCache();
		}

		// キャッシュクリアを通知
		EventBus.getInstance().post(new CacheClearEvent(true));
	}

	/**
	 * [continue-accountコマンド] 指定アカウントでログインを行う
	 * 
	 * @param queryMap
	 *            userId / password
	 */
	@HandleProc("continue-account")
	private void runContinueAccount(HashMap<String, String> queryMap) {
		// アカウントログイン
		String id = queryMap.get("userId");
		// userId and password come straight from the query; unlike login, the stored credentials
		// are not used.
		String pass = queryMap.get("password");

		EventBus.getInstance().post(new AccountEvents.RequestLogin(id, pass));
	}

	/**
	 * [copyのコマンド] 
	 * 
	 * @param queryMap
	 *                str クリップボードに追加する文字
	 */
	@SuppressWarnings("deprecation")
	@HandleProc("copy")
	private void runCopy(HashMap<String, String> queryMap) {
		// Uses the deprecated android.text ClipboardManager, which is why the method suppresses
		// deprecation warnings.
		ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		String copyStr = queryMap.get("str");
		// 文字をコピー
		cm.setText(copyStr);
	}

	/**
	 * [create-accountコマンド] アカウント作成を行う
	 * 
	 * @param queryMap
	 */
	@HandleProc("create-account")
	private void runCreateAccount(HashMap<String, String> queryMap) {
		// Stored credentials take priority. When both a saved id and password exist, this logs in
		// with them and ignores userId, password and inviteId from the query.
		String keyUserId = UInfoSingleton.getInstance().getUserid();
		String keyUserPass = UInfoSingleton.getInstance().getUserpass();

		if (!StringUtils.isEmpty(keyUserId) && !StringUtils.isEmpty(keyUserPass)) {
			// 保存のものを使用
			EventBus.getInstance().post(new AccountEvents.RequestLogin(keyUserId, keyUserPass));
		} else {
			// アカウント登録
			String id = queryMap.get("userId");
			String pass = queryMap.get("password");
			// inviteId is optional and stays null when the key is absent.
			String iUserId = null;
			//招待
			if (queryMap.containsKey("inviteId")) {
				iUserId = queryMap.get("inviteId");
			}

			UtilsLog.printdLog("MainViewActivity #", "userId:" + id);

			EventBus.getInstance().post(new AccountEvents.RequestCreateAccount(id, pass, iUserId));
		}
	}

	/**
	 * [googlepushregのコマンド] プッシュ通知の登録
	 * 
	 */
	@HandleProc("googlepushreg")
	private void runGooglePushReg(HashMap<String, String> queryMap) {
		// An exception from the registrar checks, such as an unsupported device or an incomplete
		// manifest, is swallowed, so the command still reports success.
		try {
			//登録
			Context context = getActivity();
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);

			// Registration is requested only when the registrar does not mark the device as
			// registered on the server; register only starts an asynchronous request.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				//既に登録されている
				UtilsLog.printdLog(TAG, "Already registered");
			} else {
				//これから登録
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
				UtilsLog.printdLog(TAG, "register started");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * [googlepushunregコマンド] 
	 *
	 */
	@HandleProc("googlepushunreg")
	private void runGooglePushUnreg(HashMap<String, String> queryMap) {
		// 登録解除
		EventBus.getInstance().post(new GooglePushUnregisterEvent());
	}

	/**
	 * [HeaderParamコマンド] 
	 *
	 */
	@HandleProc("headerParam")
	private void runHeaderParam(HashMap<String, String> queryMap) {
		//WebViewに渡して欲しい情報はPROTOCOLのパラメータとする
		EventBus.getInstance().post(new HeaderParamEvent(queryMap));
	}

	/**
	 * [lineのコマンド] LINEを起動、未インストールならアプリストアに飛ばす
	 * 
	 * @param queryMap
	 *                param 行きたいURL
	 */
	@HandleProc("line")
	private void runLine(HashMap<String, String> queryMap) {

		// lineがインストールされているかチェック
		PackageManager pm = getActivity().getPackageManager();

		// The installed check walks the installed applications and stops at the first whose
		// package name matches the messaging app's package.
		List<ApplicationInfo> installlist = pm.getInstalledApplications(0);
		boolean isInstall = false;
		for (ApplicationInfo ai : installlist) {
			if (ai.packageName.equals("jp.naver.line.android")) {
				isInstall = true;
				break;
			}
		}

		if (isInstall) {
			// もらったレスポンスをいったん分解
			final String URL_LINE = "http://line.naver.jp/";
			String u = queryMap.get("param");
			int idx = u.indexOf(URL_LINE);
			String msg = idx >= 0 ? u.substring(idx + URL_LINE.length()) : u;

			// Intentを起動する
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse("line://" + msg));
			startActivity(i);
		} else {
			// 無いアプリだったらストアへ
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android"));
			// Without the app, the store page for its package opens instead and param is ignored.
			startActivity(i);
		}

	}

	/**
	 * [linkコマンド] 何もしない
	 * 
	 * @param queryMap
	 */
	@HandleProc("link")
	private void runLink(HashMap<String, String> queryMap) {
	}

	/**
	 * [loginコマンド]アカウントログインを行う
	 * 
	 * @param queryMap
	 */
	@HandleProc("login")
	private void runLogin(HashMap<String, String> queryMap) {
		// ログイン
		String userId = UInfoSingleton.getInstance().getUserid();
		// Always uses the credentials held in UInfoSingleton; query parameters are ignored.
		String userPass = UInfoSingleton.getInstance().getUserpass();

		EventBus.getInstance().post(new AccountEvents.RequestLogin(userId, userPass));
	}


	/**
	 * [mailtoのコマンド] メーラーを起動する
	 * 
	 * @param queryMap
	 *                param mailto形式の文字列
	 */
	@HandleProc("mailto")
	private void runMailTo(HashMap<String, String> queryMap) {
		//mailto文字列を取得
		String param = queryMap.get("param");

		//正規表現を作成
		String reg = "(mailto:.*\\?)?(subject=.*\\&)?(body=.*$)?";
		//MailUtilsを使ってマップに変換
		HashMap<String, String> mailMap = MailUtils.analizeUrlMailto(param, reg);

		//bodyに\nの文字が混じっているのでその部分を改行コードに変換する
		String body = mailMap.get("body");
		// Turns each literal two-character backslash-n sequence in the body into the system line
		// separator before the body goes into the intent.
		body = body.replace("\\n", System.getProperty("line.separator"));
		mailMap.put("body", body);

		//Intentを作成
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		//宛先をセット
		String to = "mailto:" + mailMap.get("address");
		// The recipient is the address entry produced by MailUtils.analizeUrlMailto, prefixed
		// again with mailto: as ACTION_SENDTO expects.
		intent.setData(Uri.parse(to));

		//本文をセット
		intent.putExtra(Intent.EXTRA_TEXT, mailMap.get("body"));
		//件名をセット
		intent.putExtra(Intent.EXTRA_SUBJECT, mailMap.get("subject"));

		//起動
		startActivity(intent);
	}

	/**
	 * [menuOpenコマンド]表示中のフラグメントをメニューに切り替える
	 * 
	 * @param queryMap
	 */
	@HandleProc("menuOpen")
	private void runMenuOpen(HashMap<String, String> queryMap) {
		wvActivity().ChangeToMenu();
	}


	/**
	 * [metapsのコマンド] 
	 * 
	 * @param queryMap
	 */
	@HandleProc("metaps")
	private void runMetaps(HashMap<String, String> queryMap) {
		//変数定義
		String userid = "";
		// Both values default to empty strings, so the offer wall is launched even when userId or
		// param is missing.
		String param = "";

		if (queryMap.containsKey("userId")) {
			userid = queryMap.get("userId");
		}
		//オファーウォールのシナリオ
		if (queryMap.containsKey("param")) {
			param = queryMap.get("param");
		}

		//プリファレンスにmetapsユーザIDを保存
		if (!StringUtils.isEmpty(userid)) {
			// The id is stored under metapsuid only when non-empty; otherwise an earlier stored id
			// is kept.
			preferences.setString("metapsuid", userid);
		}

		//メタップスのオファーウォールを起動
		Factory.launchOfferWall(getActivity(), userid, param);
	}

	/**
	 * [movieのコマンド] 動画を再生
	 * 
	 * @param queryMap
	 */
	@HandleProc("movie")
	private void runMovie(HashMap<String, String> queryMap) {
		// 動画再生
		EventBus.getInstance().post(new PlayMovieEvent());
	}

	/**
	 * [buyのコマンド] 購入処理
	 * 
	 * @param queryMap
	 *                id プロダクトID
	 */
	@HandleProc({"buy","purchase"})
	private void runPurchase(HashMap<String, String> queryMap) {
		// Reached by both the buy and purchase names; a missing id passes null to
		// ProcessPurchaseEvent.
		String productId = queryMap.get("id");
	
		// 購入実行を指示
		EventBus.getInstance().post(new ProcessPurchaseEvent(productId));
	}

	/**
	 * [reloadのコマンド] 再読み込み
	 * 
	 * @param queryMap
	 */
	@HandleProc("reload")
	private void runReload(HashMap<String, String> queryMap) {
		// Sets skipPostCommand so the reload is not followed by js or url navigation from the same
		// command.
		EventBus.getInstance().postOnMainThread(new LinkEvents.Reload());

		// 再読み込みするのでコマンド後の処理は行わない
		skipPostCommand = true;
	}

	/**
	 * [resetのコマンド] 保存済みのログイン情報を消去する
	 * 
	 * @param queryMap
	 */
	@HandleProc("reset")
	private void runReset(HashMap<String, String> queryMap) {

		// Clears the in-memory credentials and their saved copies, then flags that login is
		// needed; onRequestProcessEvent also drops url for this command because its name starts
		// with reset.
		UInfoSingleton.getInstance().setUserid("");
		UInfoSingleton.getInstance().setUserpass("");

		// プリファレンス保存内容削除
		preferences.remove(getString(R.string.save_key_login_id));
		preferences.remove(getString(R.string.save_key_password));
		UInfoSingleton.getInstance().setIsNeedLogin(true);
	}

	/**
	 * [restoreのコマンド] リストア処理
	 * 
	 * @param queryMap
	 */
	@HandleProc("restore")
	private void runRestore(HashMap<String, String> queryMap) {
		wvActivity().restoreTransactions();
	}


	/**
	 * [safariのコマンド] 外部ブラウザで開く
	 * 
	 * @param queryMap
	 *                link url
	 */
	@HandleProc("safari")
	private void runSafari(HashMap<String, String> queryMap) {
		// The link value is decoded with the one-argument URLDecoder.decode, which uses the
		// platform default charset, then opened by whatever activity handles ACTION_VIEW for it.
		String u = queryMap.get("link");

		String url = URLDecoder.decode(u);

		// Intentを起動する
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * [soundのコマンド] 音を再生する
	 * 
	 * @param queryMap
	 */
	@HandleProc("sound")
	private void runSound(HashMap<String, String> queryMap) {
		// One command may start up to three independent sounds: a sound effect, a BGM change and a
		// voice or jingle file, posted in that order.
		String file = queryMap.get("file");
		String sleepStr = queryMap.get("sleep");
		String seSleepStr = queryMap.get("seSleep");
		String seName = queryMap.get("se");
		String bgmName = queryMap.get("bgm");

		UtilsLog.printdLog(TAG + "requestProcess.run", "sound : file       [" + file + "]");
		UtilsLog.printdLog(TAG + "requestProcess.run", "sound : sleepStr   [" + sleepStr + "]");
		UtilsLog.printdLog(TAG + "requestProcess.run", "sound : seSleepStr [" + seSleepStr + "]");
		UtilsLog.printdLog(TAG + "requestProcess.run", "sound : seName     [" + seName + "]");
		UtilsLog.printdLog(TAG + "requestProcess.run", "sound : bgmName    [" + bgmName + "]");

		// SEプレイ
		if (!StringUtils.isEmpty(seName)) {
			double seSleepTime = 0;
			// Delays are parsed as decimals and truncated toward zero, so seSleep 1.9 becomes 1;
			// an empty value or the text null gives 0.
			if (!StringUtils.isEmpty(seSleepStr) && !seSleepStr.equals("null")) {
				seSleepTime = Double.parseDouble(seSleepStr);
			}
			EventBus.getInstance().post(new SoundEvents.SePlay(seName, (long)seSleepTime));
		}

		// BGMプレイ
		if (!StringUtils.isEmpty(bgmName) && (!bgmName.equals("pause"))) {
			EventBus.getInstance().post(new SoundEvents.MusicChange(bgmName));
			EventBus.getInstance().post(new SoundEvents.MusicPlay(bgmName, false));
		}

		// 音声ファイル再生
		if (!StringUtils.isEmpty(file)) {
			double sleepTime = 0;
			if (!StringUtils.isEmpty(sleepStr) && !sleepStr.equals("null")) {
				sleepTime = Double.parseDouble(sleepStr);
			}
			if (!StringUtils.isEmpty(bgmName) && bgmName.equals("pause")) {
				EventBus.getInstance().post(new SoundEvents.JinglePlay(file, (long)sleepTime));
			} else {
				EventBus.getInstance().post(new SoundEvents.VoicePlay(file, (long)sleepTime));
			}
		}
	}

	/**
	 * [SoundSettingのコマンド] サウンド設定
	 * 
	 * @param queryMap
	 */
	@HandleProc("SoundSetting")
	private void runSoundSetting(HashMap<String, String> queryMap) {
		// 音声設定
		EventBus.getInstance().post(new SoundEvents.SettingsUpdated(queryMap));
	}

	/**
	 * [stopSoundのコマンド] 音声を停止する
	 * 
	 */
	@HandleProc("stopSound")
	private void runStopSound(HashMap<String, String> queryMap) {
		// 音声停止
		EventBus.getInstance().post(new SoundEvents.VoiceStop());
	}

	/**
	 * [Tipsのコマンド] 
	 * 
	 * @param queryMap
	 */
	@HandleProc("Tips")
	private void runTips(HashMap<String, String> queryMap) {
		EventBus.getInstance().post(new LoadingScreenEvents.UpdateTips(queryMap));
	}

	/**
	 * プロトコル名とハンドラメソッドを対応付けるアノテーション
	 * 
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	private @interface HandleProc {
		/**
		 * RUNTIME retention lets isAnnotationPresent see the annotation; the empty-string default
		 * makes a bare HandleProc fail loadCommandMapping.
		 */
		String[] value() default {""};
	}

}
