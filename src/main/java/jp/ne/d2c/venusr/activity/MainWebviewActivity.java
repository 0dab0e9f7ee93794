/*
 * Hosts the app's web-based screen. It adds five headless fragments (loading screen, process
 * handler, sound, movie, webview), waits until each one reports ready over the shared event bus,
 * and then, after a two-second delay, loads a blank page, starts the user-agent task and reveals
 * the web view. Server responses arrive as bus events whose markup is drawn into the web view, and
 * each one is recorded in a bounded back history that the Back key replays as a link click. Four
 * manager objects handle data, dialogs, accounts and billing, and they and this activity listen to
 * the bus only between onStart and onStop.
 */
package jp.ne.d2c.venusr.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.ne.d2c.venusr.MetapsUtils;
import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.SaveSetting;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.event.LinkEvents;
import jp.ne.d2c.venusr.event.LoadFinishedEvent;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.event.MongooseSettingEvent;
import jp.ne.d2c.venusr.event.ServerRequestEvents;
import jp.ne.d2c.venusr.event.SoundEvents;
import jp.ne.d2c.venusr.fragment.LoadingScreenFragment;
import jp.ne.d2c.venusr.fragment.MovieFragment;
import jp.ne.d2c.venusr.fragment.ProcessHandlerFragment;
import jp.ne.d2c.venusr.fragment.SoundFragment;
import jp.ne.d2c.venusr.fragment.WebviewFragment;
import jp.ne.d2c.venusr.http.AccelerationSettingRequest;
import jp.ne.d2c.venusr.http.MongooseSettingRequest;
import jp.ne.d2c.venusr.http.RequestDispatcher;
import jp.ne.d2c.venusr.http.UrlUtil;
import jp.ne.d2c.venusr.libs.EncryptUtil;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;
import jp.ne.d2c.venusr.tasks.CheckDeleteCacheTask;
import jp.ne.d2c.venusr.tasks.DeleteCacheTask;

import net.gree.reward.sdk.GreeAdsReward;
import net.metaps.sdk.InvalidSettingException;

import org.xwalk.core.XWalkView;

public class MainWebviewActivity extends Activity {

    /**
     * Log labels are built by appending method names straight onto this tag, often with no
     * separator.
     */
    private static final String TAG = "MainWebviewActivity";

    /**
     * When true, the billing manager is built in debug mode and the ad reward library gets its
     * test flag; nothing here changes it at run time.
     */
    private static boolean isDebug = false;

    /**
     * Exists only while a cache deletion runs, and is set back to null after dismissal so a
     * repeated success callback does not dismiss it twice.
     */
    ProgressDialog progressDialog;

    private EventBus bus;
    private Context mContext;
    /**
     * When the list already holds this many entries, memHistory drops the oldest before adding, so
     * at most 30 are kept.
     */
    private final int BACKLIST_SIZE = 30;

    /**
     * Holds the result of starting the local server in onResume; onPause stops the server only
     * when this is true.
     */
    private boolean isConnectMongoose = false;
    /**
     * Created when the activity object is built on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private Typeface fontType = null;
    private SharedPreferencesWrapper preferences = null;
    private SaveSetting saveSetting = null;
    /**
     * Fragment classes still awaited. registerFragment fills it and onFragmentReady drains it.
     * Because it is keyed by class, a second ready event from the same class finds nothing to
     * remove and is ignored.
     */
    private HashSet<Class<? extends Fragment>> pendingFragments = new HashSet<>();

    // Managers
    private DataManager dataManager = null;
    private DialogManager dialogManager = null;
    private AccountManager accountManager = null;
    private BillingManager billingManager = null;

    // 戻る操作時は履歴に記録しないための判定用
    private boolean memRequest = true;

    /**
     * The page now shown. It is pushed onto backList only when the next page arrives, so the list
     * never holds the current page.
     */
    private Request lastRequest = null;
    /**
     * A stack of earlier pages with the newest at the end; goBack pops from the end.
     */
    private ArrayList<Request> backList = new ArrayList<Request>(BACKLIST_SIZE);

    /**
     * One history entry, holding just what a LinkEvents.Click needs to load the page again.
     */
    private class Request {
        public String url = null;
        public String method = null;
        public String param = null;

        public Request(String url, String method, String param) {
            this.url = url;
            this.method = method;
            this.param = param;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String METHOD_NAME = TAG + "onCreate";
        UtilsLog.printdLog(METHOD_NAME,
                "スタート : getIsRequesting - "
                        + UInfoSingleton.getInstance().getIsRequesting());

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            XWalkView xwalk = new XWalkView(getApplicationContext());
            xwalk.onDestroy();
        }

        // The activity itself rather than the application context, because the progress dialog
        // built from it needs a window.
        mContext = MainWebviewActivity.this;

        bus = EventBus.getInstance();

        // 暗号系
        EncryptUtil.getInstance().setContext(mContext);

        // cookie
        RequestDispatcher.initCookieContext(this);

        createFragments();

        preferences = new SharedPreferencesWrapper(getApplicationContext());

        // Set up managers
        dataManager = new DataManager(this, preferences, getResources());
        dialogManager = new DialogManager(this, getResources());
        accountManager = new AccountManager(this, preferences, getResources());
        billingManager = new BillingManager(this, getResources(), isDebug);

        saveSetting = new SaveSetting(this);
        saveSetting.Load();

        // ユーザー情報を初期化
        UInfoSingleton.getInstance().init();
        UInfoSingleton.getInstance()
                .setServerDomain(getString(R.string.url_host_mongoose));

        // Android rejects requestWindowFeature once content has been added, so this has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルを消す

        setContentView(R.layout.webview_layout);
        // 未認証の場合
        if ("".equals(UInfoSingleton.getInstance().getUiid())) {

            accountManager.setAuthenticationKey(MainWebviewActivity.this);
        }

        // 戻る履歴の初期化
        lastRequest = null;
        backList.clear();

        // Initialize also runs again from onResume whenever the uiid is still empty there.
        Initialize();

        // ハードウェアアクセラレート
        // 有効：true/無効：default（false）
        UInfoSingleton.getInstance().setOnHardwareAcceleration(true);
        AccelerationSettingRequest request = new AccelerationSettingRequest(
                mContext);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        UtilsLog.printvLog(METHOD_NAME, "エンド");

        // Kept in UInfoSingleton so onResume can hand the same folder to the local server. mkdir
        // returning false because the folder already exists does no harm.
        String cachePath = getFilesDir().getAbsolutePath() + "/Cache";
        UInfoSingleton.getInstance().setCustomCachePath(cachePath);
        new File(cachePath).mkdir();

        // The check runs off the main thread. onDestroy removes its listener so the task has none
        // left to call after the activity is gone.
        checkDeleteCacheTask = new CheckDeleteCacheTask();
        checkDeleteCacheTask.setListener(createCheckDeleteCacheTaskListener());
        checkDeleteCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private DeleteCacheTask hardDeleteCacheTask;

    private CheckDeleteCacheTask checkDeleteCacheTask;

    /**
     * A false result does nothing. A true result shows a horizontal 0–100 progress dialog that a
     * touch outside cannot close, then starts the deletion task, whose listener drives the bar and
     * closes the dialog.
     */
    private CheckDeleteCacheTask.Listener createCheckDeleteCacheTaskListener() {
        return new CheckDeleteCacheTask.Listener()
        {
            @Override
            public void onSuccess(boolean result) {

                //不要キャッシュのチェック結果がtrueだったとき
                if(result) {
                    progressDialog = new ProgressDialog(mContext);

                    TextView tv_title = new TextView(mContext);
                    tv_title.setText("不要データの整理中です");
                    tv_title.setPadding(0, 10, 0, 0);
                    tv_title.setGravity(Gravity.CENTER);
                    tv_title.setTextSize(20);
                    tv_title.setBackgroundColor(Color.BLACK);
                    tv_title.setTextColor(Color.WHITE);
                    progressDialog.setCustomTitle(tv_title);

                    progressDialog.setMessage("アプリを終了せずにしばらくお待ちください。\n (この間、通信は行われません)");

                    progressDialog
                            .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCanceledOnTouchOutside(false);

                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);

                    progressDialog.show();


                    hardDeleteCacheTask = new DeleteCacheTask();
                    hardDeleteCacheTask.setListener(createDeleteCacheTaskListener());
                    hardDeleteCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
        };
    }

    private DeleteCacheTask.Listener createDeleteCacheTaskListener() {
        return new DeleteCacheTask.Listener()
        {
            @Override
            public void onProgress(int percent) {
                // The dialog's maximum is 100, so a percent of 50 fills half the bar.
                progressDialog.setProgress(percent);
            }

            @Override
            public void onSuccess(int result) {
                // After the files are deleted, the web view's own cache is cleared as well, but
                // only if the fragment still exists.
                if(getWebview() != null) {
                    getWebview().clearCache();
                }

                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        };

    }


    @Override
    public void onStart() {
        // These registrations mirror the ones removed in onStop, so bus events posted while the
        // activity is stopped do not reach this activity or its managers.
        super.onStart();
        UInfoSingleton.getInstance().registerEventBus();
        bus.register(this);
        dataManager.listenForEvents();
        dialogManager.listenForEvents();
        accountManager.listenForEvents();
        billingManager.listenForEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        UInfoSingleton.getInstance().unregisterEventBus();
        bus.unregister(this);
        dataManager.ignoreEvents();
        dialogManager.ignoreEvents();
        accountManager.ignoreEvents();
        billingManager.ignoreEvents();
    }

    @Override
    public void onDestroy(){
        // Removes the listeners before destruction so the cache tasks do not call back into a
        // destroyed activity.
        if(checkDeleteCacheTask != null){
            checkDeleteCacheTask.setListener(null);
        }

        if(hardDeleteCacheTask != null){
            hardDeleteCacheTask.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        UtilsLog.printvLog(TAG + "onRestart", "スタート");
        super.onRestart();

        UtilsLog.printvLog(TAG + "onRestart", "エンド");
    }

    @Override
    public void onResume() {
        UtilsLog.printvLog(TAG + "onResume", "スタート");
        super.onResume();

        String path = UInfoSingleton.getInstance().getCustomCachePath();

        // Starts the local server on port 8080 over the cache folder set in onCreate; the result
        // decides whether onPause stops it.
        isConnectMongoose = EncryptUtil.getInstance().startMongoose(8080, path);
        Log.v(TAG, String.format("customCachePath=%s", path));
        Log.v(TAG, String.format("isConnectMongoose=%s", String.valueOf(isConnectMongoose)));

        try {
            UtilsLog.printeLog("FOX", "sendStartSession");
        } catch (Exception e) {
        }
        // 未認証の場合
        if ("".equals(UInfoSingleton.getInstance().getUiid())) {

            accountManager.setAuthenticationKey(MainWebviewActivity.this);
            // Rerunning Initialize after authentication hides the main interface again and
            // requests the mongoose settings again.
            Initialize();
        }

        try {
            // The library is started only when an id has been saved. Each catch logs its own code
            // (001, 002, 003), so a failure here is logged and does not stop the resume.
            String id = preferences.getString("metapsuid", "");
            if (!id.equals("")) {
                UtilsLog.printvLog(TAG + " onResume", "Metaps start");
                MetapsUtils.start(this, id, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            UtilsLog.printeLog(TAG + " onResume", "MetapsFactory Error 001");
        } catch (InvalidSettingException e2) {
            UtilsLog.printeLog(TAG + " onResume", "MetapsFactory Error 002");
        } catch (Exception e3) {
            UtilsLog.printeLog(TAG + " onResume",
                    "MetapsFactory Error 003 : " + e3.getMessage());
        }
        UtilsLog.printvLog(TAG + "onResume", "エンド");

    }

    @Override
    public void onPause() {
        super.onPause();

        UtilsLog.printvLog(TAG + "onPause", "スタート");

        // Html5voice停止指示
        allHtml5VoiceStop();
        if(isConnectMongoose){
            EncryptUtil.getInstance().stopMongoose();
        }

        UtilsLog.printvLog(TAG + "onPause", "エンド");
    }


    private void createFragments(){
        // When a loading screen already exists under its tag, no transaction is opened and nothing
        // is added. The classes are still put in pendingFragments, so readiness is tracked either
        // way.
        boolean startNow = getLoadingScreen() == null;
        FragmentTransaction transaction = null;

        if(startNow){
            transaction = getFragmentManager().beginTransaction();
        }

        registerFragment(transaction, LoadingScreenFragment.class, "loading_screen");
        registerFragment(transaction, ProcessHandlerFragment.class, "process_handler");
        registerFragment(transaction, SoundFragment.class, "sound");
        registerFragment(transaction, MovieFragment.class, "movie");
        registerFragment(transaction, WebviewFragment.class, "webview");

        if(startNow) {
            transaction.commit();
        }

    }

    private void registerFragment(FragmentTransaction transaction, Class<? extends Fragment> newFragmentClass, String tag){
        Fragment newFragment;

        // The class is added before it is built, so it stays pending even when newInstance fails.
        pendingFragments.add(newFragmentClass);

        if(transaction != null) {
            try {
                // newInstance needs a public no-argument constructor; any failure is logged and
                // that fragment is not added.
                newFragment = newFragmentClass.newInstance();
                transaction.add(newFragment, tag);
            } catch (Exception e) {
                UtilsLog.printeLog(TAG + " registerFragment", "Error registering fragment:");
                e.printStackTrace();
            }
        }
    }

    @Subscribe public void onFragmentReady(FragmentReadyEvent event){

        // Matching uses the exact runtime class. Of the five registered classes, the fifth
        // distinct ready event empties the set and calls allFragmentsReady once; later events find
        // the set empty of their class and return early.
        Class<?> cl = event.fragment.getClass();

        if(! pendingFragments.contains(cl)){
            UtilsLog.printdLog(TAG, "Ignoring unneeded onFragmentReady for " + cl.getSimpleName());
            return;
        }

        UtilsLog.printdLog(TAG, "Fragment ready: " + cl.getSimpleName());
        pendingFragments.remove(cl);

        if(pendingFragments.isEmpty()){
            UtilsLog.printdLog(TAG, "All fragments ready. Proceeding.");
            allFragmentsReady();
        }
    }

    private void allFragmentsReady(){
        // Wait two seconds before showing the main interface.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UtilsLog.printdLog(TAG + "onPostExecute", "スタート");

                // Posted before the blank page is loaded, so the loading screen gets it ahead of
                // anything that load triggers.
                bus.post(new LoadingScreenEvents.IgnoreOneHide());

                WebviewFragment webview = getWebview();
                if (webview != null) {
                    webview.loadData("<html><head><title>NextPass</title></head><body></body></html>", "text/html", "UTF-8");
                }
                // The user-agent task runs on the thread pool, so it does not hold up showing the
                // interface.
                new AccountManager.GetUATask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                //Show the main interface
                showMainInterface();
                UtilsLog.printdLog(TAG + "onPostExecute", "エンド");

            }
        }, 2000);
    }

    private void Initialize() {
        UtilsLog.printvLog(TAG + "Initialize", "スタート");

        // Also sets volume keys to the music stream, hides the interface until the fragments are
        // ready, takes the starting URL from the saved session, and starts the settings request
        // whose result comes back as a MongooseSettingEvent.
        fontType = dataManager.InitializeFont();

        if (isDebug) {
            // 開発用
            GreeAdsReward.setAppInfo("YOUR_GREE_SITE_ID",
                    "YOUR_GREE_SITE_KEY", true);
        } else {
            // 本番用
            GreeAdsReward.setAppInfo("YOUR_GREE_SITE_ID",
                    "YOUR_GREE_SITE_KEY", false);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        hideMainInterface();

        accountManager.setStartingUrl(dataManager.readSessionFromPreferences());


        // mongooseの設定情報取得
        MongooseSettingRequest request = new MongooseSettingRequest(mContext);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        UtilsLog.printvLog(TAG + "Initialize", "エンド");

    }


    private WebviewFragment getWebview(){
        // Returns null until the fragment transaction has run, which is why most callers check for
        // null.
        return (WebviewFragment)getFragmentManager().findFragmentByTag("webview");
    }

    private LoadingScreenFragment getLoadingScreen(){
        return (LoadingScreenFragment)getFragmentManager().findFragmentByTag("loading_screen");
    }



    public SharedPreferencesWrapper getPrefsWrapper() {
        return preferences;
    }

    public Typeface getFontType() {
        return fontType;
    }

    public void onPageStarted(String url) {

        UtilsLog.printvLog(TAG, "onPageStarted + URL = " + url);

        // Clears keep-screen-on at the start of every page load.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On the payment top page, purchases are restored if billing is usable; otherwise an error
        // dialog is shown.
        if (url.indexOf(getString(R.string.url_payment_top)) != -1) {

            if (billingManager.isValidBillingService()) {
                restoreTransactions();
            } else {
                dialogManager.billingServiceErrorDialogShow(getString(R.string.billingserviceerrortitle), getString(R.string.billingserviceerrortext));
            }
        }

        // A plain substring test: any URL holding one of the five configured fragments, or
        // "purchase" or "buy", triggers the billing check.
        if (url.contains(getString(R.string.str_range_url_my1))
                || url.contains(getString(R.string.str_range_url_my2))
                || url.contains(getString(R.string.str_range_url_my3))
                || url.contains(getString(R.string.str_range_url_my4))
                || url.contains(getString(R.string.str_range_url_my5))
                || url.contains("purchase") || url.contains("buy")) {

            billingManager.checkTheSurvival();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキー
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: with backList [A, B] and C shown, B is popped and becomes lastRequest, and a click
     * for B is posted. When B's response arrives, memHistory records nothing and resets the flag,
     * leaving [A] with B shown.
     */
    public void goBack() {
        int length = backList.size();
        if (length > 0) {

            memRequest = false;
            Request request = backList.get(length - 1);
            backList.remove(length - 1);

            lastRequest = request;
            Log.v(TAG, String.format("goBack(url: %s, method: %s, param: %s)",
                    request.url, request.method, request.param));

            // Posted on the main thread so the replay goes through the same link-click path as a
            // tap.
            bus.postOnMainThread(new LinkEvents.Click(request.url, request.method, request.param));
        }
    }

    private void allHtml5VoiceStop() {
        UtilsLog.printeLog(TAG, "Html5-audio ストップ");
        EventBus.getInstance().post(new LinkEvents.ForceLoadURL("javascript:(function() { allVoiceStop(); })()"));
    }

    @Subscribe
    public void onServerRequestSucceeded(ServerRequestEvents.Succeeded event) {
        Log.v(TAG,
                String.format("onServerRequestSucceeded(event: {method: %s, url: %s})",
                        event.method, event.url));
        // Returns before LoadFinishedEvent and before recording, so a response without markup
        // leaves the history unchanged.
        if (event.markup == null) {
            UtilsLog.printdLog(TAG, "onServerRequestSucceeded markup=null");
            return;
        }

        Log.i(TAG, String.format("%s %s", event.method, event.url));
        bus.post(new LoadFinishedEvent());

        memHistory(event.url, event.method, event.param);

        // The request URL is both the base URL and the history URL, so relative links in the
        // markup resolve against it.
        getWebview().loadDataWithBaseURL(event.url, event.markup, "text/html", "UTF-8", event.url);
    }

    @Subscribe
    public void onServerRequestStarted(ServerRequestEvents.Started event) {

        String url = event.url;

        // 対象のURLの場合はローディング表示
        if (UrlUtil.shouldStartWebLoadingView(url)) {
            UtilsLog.printdLog("# HttpConnection", "ローディング表示");
            UInfoSingleton.getInstance().setIsRequesting(true);
            bus.postOnMainThread(new LoadingScreenEvents.RequestShow(url));

            if(UrlUtil.shouldPlayClickSe(url)) {
                LoadingScreenFragment loader = getLoadingScreen();
                // Reads whether the loader was already showing, so the click sound plays only when
                // the loading screen was not already up.
                boolean loadingShown = loader.showLoading;
                if(!loadingShown){
                    bus.post(new SoundEvents.SePlay("01_se_ok_edit", 0L));
                }
            }
        }


    }

    @Subscribe
    public void onMongooseSetting(MongooseSettingEvent event) {
        // mongooseのキャッシュ機能 有効/無効
        int range = event.range;
        UtilsLog.printeLog(TAG, "mongoose range = " + range);

        String pid = UInfoSingleton.getInstance().getPId();
        UtilsLog.printdLog(TAG, "mongoose pid = " + pid);
        // The cache switch is turned on whatever range the event carries; range and pid are only
        // logged.
        UInfoSingleton.getInstance().setMongooseEnable(true);
        UtilsLog.printeLog(TAG, "mongoose 強制有効");

        if (pid == null) {
            return;
        }
        int end = pid.length();
        if (end < 2) {
            return;
        }
        int begin = end - 2;
        try {
            int num = Integer.parseInt(pid.substring(begin), 10) % 100;
        } catch (Exception e) {
        }
    }


    // ヘルプ

    public void goHelpPage() {
        // Example: uid 123 gives ?biz_user_no=123&biz_user_name=&biz_terminal_info=<ua>
        // /AppVer:<ver>&biz_app_version=Android<release>. The whole URL is then URL-decoded before
        // parsing, so any percent escapes become literal characters.
        String helpurl = getString(R.string.url_d2c_help);
        String uid = UInfoSingleton.getInstance().getUserid();

        String useragent = UInfoSingleton.getInstance().getUseragent();

        helpurl += "?biz_user_no=" + uid; // ユーザーID
        helpurl += "&biz_user_name="; // ユーザー名;
        helpurl += "&biz_terminal_info=" + useragent + " /AppVer:"
                + UInfoSingleton.getInstance().getAppVersion()
                + "&biz_app_version=Android" + android.os.Build.VERSION.RELEASE; // ユーザーエージェント情報・ＯＳバージョン

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(URLDecoder.decode(helpurl)));
        startActivity(intent);
    }

    /**
     * 履歴をストックするメソッド
     *
     * @param url
     * @param method
     */
    private void memHistory(String url, String method, String param) {

        // Trace: the first response, A, only sets lastRequest. The next, B, pushes A. A reload of
        // B pushes nothing. When 30 entries are held, index 0 is removed before the push, so the
        // count stays at 30.
        if (memRequest) {

            if (lastRequest != null) {
                int length = backList.size();

                boolean doAdd = true;
                // A push is skipped when the page now shown has the same url as the page now
                // arriving, so going back never lands on the page already shown.
                if (lastRequest.url.equals(url)) {
                    doAdd = false;
                }

                // This tests the arriving URL; an about:blank response still becomes lastRequest
                // below.
                if (url.equals("about:blank")) {
                    doAdd = false;
                }

                if (doAdd) {

                    if (length >= BACKLIST_SIZE) {
                        backList.remove(0);
                    }

                    backList.add(lastRequest);
                }
            }

            lastRequest = new Request(url, method, param);
        }

        memRequest = true;
    }

    /**
     * メタップス完了通知
     */
    private void callMetaps() {
        // Asks the page's script to confirm all offer results by loading a javascript URL on the
        // main thread.
        bus.postOnMainThread(new LinkEvents.ForceLoadURL("javascript:MetapsJs.confirmOfferResultAll()"));
    }

    public void showMainInterface() {
        // The web view and the wrapper_bg image are shown together here and hidden together in
        // hideMainInterface.
        if (getWebview() != null) {
            getWebview().show();
        }
        ImageView imageView = (ImageView) findViewById(R.id.wrapper_bg);
        imageView.setVisibility(View.VISIBLE);
    }

    public void hideMainInterface() {
        if (getWebview() != null) {
            getWebview().hide();
        }
        ImageView imageView = (ImageView) findViewById(R.id.wrapper_bg);
        imageView.setVisibility(View.GONE);

    }

    // MARK: Billing service

    public void onPurchase(List<Purchase> purchases) {
        // These billing methods hand straight to billingManager, so code holding the activity can
        // reach billing through it.
        billingManager.onPurchase(this, purchases);
    }

    public void consumePurchase(Purchase purchase) {
        billingManager.billing_consume(purchase);
    }

    public void reqPurchase(String productId, String keys) {
        billingManager.requestPurchase(productId, keys);
    }

    public void restoreTransactions() {
        billingManager.restoreTransactions();
    }

    public void onCancel() {
        SharedPreferences pref = getSharedPreferences("historyId",
                Context.MODE_PRIVATE);
        // Reads the saved order id from a private preferences file of the same name. If none is
        // saved, the literal "Err" is sent to the cancel task instead.
        String order_id = pref.getString("historyId", "Err");
        billingManager.new CancelAndroid(order_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
