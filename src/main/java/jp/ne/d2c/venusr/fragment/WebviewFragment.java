/*
 * Hosts one in-page browser, either a platform WebView or a Crosswalk XWalkView chosen by
 * UInfoSingleton.isCrosswalk(), and ties it to the app's event bus. Link, reload and default-URL
 * events go through linkClick to RequestDispatcher instead of being loaded by the view.
 * Navigations the view clients intercept are posted back as LinkEvents.Click, and content comes in
 * through loadData, loadDataWithBaseURL or ForceLoadURL. When the loading screen shows, the
 * platform view may be torn down and rebuilt, with the rebuild steps and any loads that arrive
 * meanwhile queued in postRecycleTasks and run one per Handler tick. Bus events reach the fragment
 * only between onStart and onStop.
 */
package jp.ne.d2c.venusr.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.Util;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.event.AccelerationSettingEvent;
import jp.ne.d2c.venusr.event.CacheClearEvent;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.event.LinkEvents;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.event.PageAccelerationSettingEvent;
import jp.ne.d2c.venusr.event.PrefetchEvents;
import jp.ne.d2c.venusr.event.RecycleSettingEvent;
import jp.ne.d2c.venusr.event.RestartApplicationAtUrlEvent;
import jp.ne.d2c.venusr.event.SaveSessionToPrefsEvent;
import jp.ne.d2c.venusr.event.ShowDialogEvent;
import jp.ne.d2c.venusr.event.UserAgentUpdatedEvent;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.CustomWebChromeClient;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.HeaderParamCallJavascriptInterface;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.JsBindings;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.SizeOfWebViewJavascriptInterface;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.SoundCallJavascriptInterface;
import jp.ne.d2c.venusr.fragment.XWalkHelpers.CustomXWalkUIClient;
import jp.ne.d2c.venusr.fragment.XWalkHelpers.HeaderParamCallJavascriptInterfaceXWalk;
import jp.ne.d2c.venusr.fragment.XWalkHelpers.JsBindingsXWalk;
import jp.ne.d2c.venusr.fragment.XWalkHelpers.SizeOfXWalkViewJavascriptInterface;
import jp.ne.d2c.venusr.fragment.XWalkHelpers.SoundCallJavascriptInterfaceXWalk;
import jp.ne.d2c.venusr.http.BackgroundDlThread;
import jp.ne.d2c.venusr.http.RequestDispatcher;
import jp.ne.d2c.venusr.http.UrlUtil;
import jp.ne.d2c.venusr.libs.CommonDefine;

import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

/**
 * Fragment that owns the browser view and every piece of state the view callbacks share: the last
 * requested URL, the recycle counters, the ignore-next-finish flag and the background download
 * thread.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewFragment extends Fragment {
    /**
     * Ends in a dot so that tags built as TAG plus a method name read "WebviewFragment.method".
     */
    private static final String TAG = "WebviewFragment.";
    /**
     * Started after a page finishes when getMongooseEnable() is true. It is stopped when a new
     * page starts, when Crosswalk content is loaded through loadDataWithBaseURL, and on
     * CacheClearEvent.
     */
    private BackgroundDlThread mBgDlThread = null;
    /**
     * Only the field matching isCrosswalk() is ever built. The field is null from the start of a
     * recycle until its queued initWebView task runs, and again after onDestroy.
     */
    private XWalkView xWalkView = null;
    private WebView webview = null;

    /**
     * Container taken from the activity layout in onActivityCreated. Each new view is added to it,
     * and a recycled view is removed from it.
     */
    private RelativeLayout webViewLayout = null;
    /**
     * Defaults come from setupWebViewRecycling by API level. A RecycleSettingEvent later
     * overwrites the value unconditionally, FORCE included.
     */
    private RecycleSettingEvent.RecycleSetting recycleSetting = RecycleSettingEvent.RecycleSetting.OFF;
    /**
     * Period used by shouldRecycleWebView: 3 when the setting is ON, 5 otherwise.
     */
    private int webViewRecycleTime = 5;
    /**
     * In OFF mode, counts loading-screen shows since the last recycle. In ON mode, it is the
     * position within the cycle. Both modes share it, so a mode switch continues from the current
     * count.
     */
    private int webViewShowCount = 0;
    /**
     * Increased once per recycleWebView call. When it reaches recyclesUntilRestart (30 below
     * JellyBean, 500 otherwise), appRestartNeeded becomes true.
     */
    private int numRecyclesSinceStart = 0;
    private int recyclesUntilRestart = 500;
    /**
     * Once true, the next normal GET in linkClick posts a restart at that URL instead of sending
     * the request.
     */
    private boolean appRestartNeeded = false;
    /**
     * While true, waitForRecycle queues its runnables instead of running them. Only
     * runPostRecycleTasks clears it, and only after it finds the queue empty.
     */
    private boolean recycleInProgress = false;
    private Queue<Runnable> postRecycleTasks = new LinkedList<>();
    /**
     * Bound to the thread that constructs the fragment. It spaces out the queued recycle and load
     * tasks.
     */
    private Handler handler = new Handler();
    /**
     * URL of the latest page reported by the view; onReload requests it again. It stays the empty
     * string until a page has started.
     */
    private String mUrl = "";

    /**
     * Last URL sent through linkClick or seen by shouldOverrideUrlLoading. A navigation to this
     * same URL is handed to the view to load, rather than turned into yet another request.
     */
    private String lastUrl = "";
    private boolean ignoringExtraFinishCallback = false;
    /**
     * Set by a Preloaded event with a non-null URL. shouldRecycleWebView reads and clears it,
     * which forces exactly one recycle.
     */
    private boolean dataWasPreloaded = false;

    /**
     * Holds only while the fragment is attached to a MainWebviewActivity. A different host
     * activity throws ClassCastException, and a detached fragment yields null.
     */
    private MainWebviewActivity mainActivity() {
        return ((MainWebviewActivity) this.getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        UtilsLog.printdLog(TAG, "onAttach");
    }

    /**
     * The order matters: the recycle defaults are set before any bus event can arrive, and
     * webViewLayout is looked up before initWebView adds the new view to it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestShow("onActivityCreated"));

        setupWebViewRecycling();
        this.webViewLayout = (RelativeLayout) this.getActivity().findViewById(R.id.webview_layout);
        // Clears the HTTP auth credentials stored by the platform, so onReceivedHttpAuthRequest
        // finds none left over from earlier runs.
        WebViewDatabase.getInstance(this.getActivity()).clearHttpAuthUsernamePassword();
        this.initWebView();
        // Sets the window's hardware flag once the view exists. Only the platform branch acts on
        // it.
        setHardwareAccelerationEnabled(true);
    }

    /**
     * For the platform view, pauseTimers and resumeTimers act on every WebView in the process, not
     * only this one. Crosswalk also gets onShow and onHide.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.webview != null) {
            this.webview.resumeTimers();
        }
        if (this.xWalkView != null) {
            this.xWalkView.resumeTimers();
            this.xWalkView.onShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.webview != null) {
            this.webview.pauseTimers();
        }
        if (this.xWalkView != null) {
            this.xWalkView.pauseTimers();
            this.xWalkView.onHide();
        }
    }

    /**
     * Registers before posting FragmentReadyEvent, so that events sent in reply to it reach this
     * fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
        EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
    }

    /**
     * After unregistering, events posted while the fragment is stopped are not delivered here;
     * link clicks and load requests made then never reach the view.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Detaches the clients before destroy, so no late callback touches fragment state. Nulling the
     * fields turns show, hide, the load methods and clearCache into no-ops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.webview != null) {
            webview.stopLoading();
            webview.setWebChromeClient(null);
            webview.setWebViewClient(null);
            unregisterForContextMenu(webview);
            webview.clearHistory();
            webview.destroy();
            this.webview = null;
        }
        if (this.xWalkView != null) {
            xWalkView.onDestroy();
            this.xWalkView = null;
        }
    }

    /**
     * Acts only on the view that matches isCrosswalk(). Nothing happens while that field is null,
     * for example during a recycle.
     */
    public void show() {

        if (UInfoSingleton.getInstance().isCrosswalk()) {
            if(this.xWalkView != null) {
                this.xWalkView.setVisibility(View.VISIBLE);
            }
        } else {
            if(this.webview!=null) {
                this.webview.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * GONE takes the view out of layout, not just out of sight. Like show, it does nothing while
     * the view is null.
     */
    public void hide() {
        if (UInfoSingleton.getInstance().isCrosswalk()) {
            if(this.xWalkView != null) {
                this.xWalkView.setVisibility(View.GONE);
            }
        } else {
            if(this.webview!=null) {
                this.webview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Idempotent: it returns at once if the view already exists, so recycleWebView must null the
     * field before it queues this call. The view is added to webViewLayout before its layout
     * params are read, because only after addView does it hold the RelativeLayout params that the
     * later cast expects.
     */
    private void initWebView() {

        if (UInfoSingleton.getInstance().isCrosswalk()) {
            if(xWalkView !=null) {
                return;
            }

            // WebView
            this.xWalkView = new XWalkView(this.getActivity());
            this.webViewLayout.addView(this.xWalkView);

            //サウンド
            this.xWalkView.addJavascriptInterface(new SoundCallJavascriptInterfaceXWalk(),"jsSound");

            this.xWalkView.addJavascriptInterface(new HeaderParamCallJavascriptInterfaceXWalk(),"androidHeader");

            this.xWalkView.addJavascriptInterface(new SizeOfXWalkViewJavascriptInterface(this.xWalkView),"webViewSize");

            //アクセス許可
            this.xWalkView.addJavascriptInterface(new JsBindingsXWalk(), "android");
            //JavaScriptの有効化
            this.xWalkView.getSettings().setJavaScriptEnabled(true);


            //WebViewクライアントを生成 (拡張クラス）
            this.xWalkView.setResourceClient(new CustomXWalkResourceClient(xWalkView));
            // Both clients are bound to this particular view instance. A recycled view gets new
            // clients from the next initWebView call.
            this.xWalkView.setUIClient(new CustomXWalkUIClient(xWalkView));

            //キャッシュモードの設定
            this.xWalkView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


            //数本指でのタッチ操作を禁止
            this.xWalkView.getSettings().setBuiltInZoomControls(false);
            this.xWalkView.getSettings().setSupportZoom(false);
            this.xWalkView.setBackgroundColor(Color.TRANSPARENT);

            // Crosswalk uses overview mode, while the platform branch sets it to false.
            this.xWalkView.getSettings().setLoadWithOverviewMode(true);

            this.xWalkView.getSettings().setUseWideViewPort(true);

            this.xWalkView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            this.xWalkView.getSettings().setDomStorageEnabled(true);

            // WebView: サイズ
            RelativeLayout.LayoutParams webParam = (RelativeLayout.LayoutParams) this.xWalkView.getLayoutParams();
            webParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            webParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            // Left and right alignment on top of MATCH_PARENT; the platform branch centers the
            // view instead.
            webParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            webParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            this.xWalkView.setLayoutParams(webParam);
            this.xWalkView.setVisibility(View.VISIBLE);

            try {
                UtilsLog.printeLog("FOX", "setLtvCookie使えない");

            } catch(Exception e) {
                UtilsLog.printdLog("fox", "fox error = "+e);
            }

        } else {


            if(this.webview != null) {
                return;
            }

            // WebView
            this.webview = new WebView(this.getActivity());
            this.webViewLayout.addView(this.webview);

            //サウンド
            this.webview.addJavascriptInterface(new SoundCallJavascriptInterface(),"jsSound");

            this.webview.addJavascriptInterface(new HeaderParamCallJavascriptInterface(),"androidHeader");

            this.webview.addJavascriptInterface(new SizeOfWebViewJavascriptInterface(this.webview),"webViewSize");

            //アクセス許可
            this.webview.addJavascriptInterface(new JsBindings(), "android");
            //JavaScriptの有効化
            this.webview.getSettings().setJavaScriptEnabled(true);


            //WebViewクライアントを生成 (拡張クラス）
            this.webview.setWebViewClient(new CustomWebViewClient());
            this.webview.setWebChromeClient(new CustomWebChromeClient());

            //キャッシュモードの設定
            this.webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            // Overview mode is off for the platform view, while wide viewport stays on.
            this.webview.getSettings().setLoadWithOverviewMode(false);

            this.webview.getSettings().setUseWideViewPort(true);

            this.webview.getSettings().setSupportZoom(false);
            // Lets the view load file and content URLs, but pages loaded from file URLs may not
            // read other file URLs or other origins.
            this.webview.getSettings().setAllowFileAccess(true);

            this.webview.getSettings().setAllowFileAccessFromFileURLs(false);
            this.webview.getSettings().setAllowContentAccess(true);
            this.webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            this.webview.setBackgroundColor(Color.TRANSPARENT);

            this.webview.getSettings().setDomStorageEnabled(true);

            // setMixedContentMode exists only from API 21, so both calls are kept behind this
            // check.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                this.webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
                this.webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // WebView: サイズ
            RelativeLayout.LayoutParams webParam = (RelativeLayout.LayoutParams) this.webview.getLayoutParams();
            webParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            webParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            webParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.webview.setLayoutParams(webParam);
            this.webview.setVisibility(View.VISIBLE);
            // Adds the app version marker to the view's default agent string. createAppUserAgent
            // skips strings that already contain the marker.
            this.webview.getSettings().setUserAgentString(createAppUserAgent(this.webview.getSettings().getUserAgentString()));

            try {
                UtilsLog.printeLog("FOX", "setLtvCookie");

            } catch(Exception e) {
                UtilsLog.printdLog("fox", "fox error = "+e);
            }

        }
    }

    /**
     * Appends " /AppVer:<versionName>" unless "/AppVer:" is already present, so repeated calls
     * never stack the marker. Example: "Mozilla/5.0 ... Mobile" with version 1.2 becomes
     * "Mozilla/5.0 ... Mobile /AppVer:1.2". Any exception, such as a missing package info or a
     * detached activity, returns the input unchanged.
     */
    private String createAppUserAgent(String userAgent) {
        try {
            String newUserAgent = userAgent;
            Log.v(TAG, String.format("userAgent: %s", userAgent));
            if (!userAgent.contains("/AppVer:")) {
                Activity activity = this.getActivity();
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                Log.v(TAG, String.format("versionName: %s", pi.versionName));
                newUserAgent = String.format("%s /AppVer:%s", userAgent, pi.versionName);
                Log.v(TAG, String.format("newUserAgent: %s", newUserAgent));
            }
            return newUserAgent;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return userAgent;
    }

    /**
     * Returns the display width as a percentage of a 640-pixel reference width, truncated by
     * intValue. Example: 1080 px gives 1080/640 = 1.6875, times 100 = 168.75, returned as 168.
     */
    private int getScale() {
        //画面サイズの取得

        Point size = new Point();
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();

        display.getSize(size);

        int width = size.x;
        int height = size.y;
        Double val = 0.0;

        UtilsLog.printdLog(TAG,"getScale - width:"+width);
        UtilsLog.printdLog(TAG,"getScale - height:"+height);

        // 基準の画面幅 640 に対する比率
        val = (double)width / 640.0;
        //小数点切り捨て
        val = val*100;
        UtilsLog.printdLog(TAG,"getScale - val:"+val);

        return val.intValue();
    }

    /**
     * Chooses defaults by API level from resource integers. Below JellyBean: FORCE, with a restart
     * after 30 recycles. JellyBean up to KitKat: FORCE, restart after 500. KitKat and later: OFF,
     * restart after 500.
     */
    private void setupWebViewRecycling() {

        if (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_jellybean)) {
            // Explicitly recycle Gingerbread webviews
            recyclesUntilRestart = 30;
            recycleSetting = RecycleSettingEvent.RecycleSetting.FORCE;
        } else if (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_kitkat)) {
            // JellyBean webviews are also always recycled
            recyclesUntilRestart = 500;
            recycleSetting = RecycleSettingEvent.RecycleSetting.FORCE;
        } else {
            // KitKat and above: recycling off by default
            recyclesUntilRestart = 500;
            recycleSetting = RecycleSettingEvent.RecycleSetting.OFF;
        }
    }

    /**
     * Replaces the setting whatever it was, so FORCE on an older device can be turned off here.
     * The period is 3 only for ON; both OFF and FORCE get 5, and FORCE never uses it.
     */
    @Subscribe
    public void onRecycleSetting(RecycleSettingEvent event) {
        recycleSetting = event.setting;
        UtilsLog.printdLog(TAG + "setupWebViewRecycling", "Recycle setting: " + recycleSetting);
        if (recycleSetting == RecycleSettingEvent.RecycleSetting.ON) {
            webViewRecycleTime = 3;
            UtilsLog.printdLog(TAG + "setupWebViewRecycling", "WebView recycle time : " + webViewRecycleTime);
        } else {
            webViewRecycleTime = 5;
            UtilsLog.printdLog(TAG + "setupWebViewRecycling", "WebView recycle time : " + webViewRecycleTime);
        }
    }

    /**
     * The Crosswalk view is never recycled from here. shouldRecycleWebView is still called on
     * Lollipop and later, so its counter moves and the preload flag is consumed even though
     * nothing is recycled there.
     */
    @Subscribe
    public void onLoadingScreenShowing(LoadingScreenEvents.Showing event) {

        if (UInfoSingleton.getInstance().isCrosswalk()) {
            return;
        }

        if (shouldRecycleWebView()) {
            if (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_lollipop)) {
                // リサイクル設定ありの場合、WebView を再作成こととする。
                this.recycleWebView();
                UtilsLog.printdLog(TAG, "onLoadingScreenShowing recycleWebView");
            } else {
                // 5.0以上ではWebViewを開放しない（保持し続ける）
                UtilsLog.printdLog(TAG + "onLoadingScreenShowing", "this device lollipop! So not recycle webview");
            }
        } else if (Build.VERSION.SDK_INT == getResources().getInteger(R.integer.apilevel_kitkat)) {
            // KitKatでは空のページを読み込む
            UtilsLog.printdLog(TAG, "onLoadingScreenShowing SDK_INT == 19");

            final String html = "<html><head><title>NextPass</title></head><body></body></html>";
            this.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    }

    /**
     * Has side effects: it clears dataWasPreloaded and moves webViewShowCount, so call it exactly
     * once per show. The checks run in order: preload, then FORCE, then ON, then OFF. Returns
     * false while the active view is null.
     */
    private boolean shouldRecycleWebView() {

        if (UInfoSingleton.getInstance().isCrosswalk()) {
            if (this.xWalkView == null) {
                return false;
            }
        } else {
            if (this.webview == null) {
                return false;
            }
        }


        // Recycle regardless of device if data was preloaded
        if (dataWasPreloaded) {
            UtilsLog.printdLog(TAG + "recycleWebView", "Prefetched -> force recycle");
            dataWasPreloaded = false;
            return true;
        }
        // Recycle regardless of preference setting for forced recyclers (JellyBean and below)
        if (recycleSetting == RecycleSettingEvent.RecycleSetting.FORCE) {
            UtilsLog.printdLog(TAG + "recycleWebView", "Force recycle setting");
            return true;
        }
        // ON: recycle on alternating shows; otherwise recycle every webViewRecycleTime shows
        if (recycleSetting == RecycleSettingEvent.RecycleSetting.ON) {
            webViewShowCount++;
            if (webViewRecycleTime < webViewShowCount) {
                webViewShowCount = 1;
            }
            return (webViewShowCount % 2 == 0) ? false : true;
        } else {
            // OFF with period 5: counts 0 to 3 each add one and return false. At count 4 the count
            // resets to 0 and returns true, so every fifth show recycles.
            if ((webViewRecycleTime - 1) > webViewShowCount) {
                webViewShowCount++;
                return false;
            } else {
                webViewShowCount = 0;
                return true;
            }
        }
    }

    /**
     * Sets recycleInProgress first, so each waitForRecycle below queues its task rather than
     * running it. The old views are kept in finals because the fields are nulled at once; the null
     * field lets initWebView build a fresh view later. Loads requested during the recycle queue
     * behind these tasks, so they run on the new view.
     */
    private void recycleWebView() {
        UtilsLog.printdLog(TAG + "recycleWebView", "Recycling webview.");
        recycleInProgress = true;

        final WebView oldWebView = this.webview;
        final XWalkView oldXWalkView = this.xWalkView;

        if (UInfoSingleton.getInstance().isCrosswalk()) {
            // The Crosswalk resource client ignores about:blank in both its start and finish
            // callbacks, so this blanking does not reach fragment state.
            xWalkView.stopLoading();
            xWalkView.loadUrl("about:blank");
            this.xWalkView = null;
        } else {
            webview.stopLoading();
            // Detaching the clients before blanking keeps the old view's callbacks away from
            // lastUrl, mUrl and the loading screen.
            webview.setWebChromeClient(null);
            webview.setWebViewClient(null);
            webview.loadUrl("about:blank");
            this.webview = null;
        }

        // Queued tasks run in FIFO order, one per Handler tick: remove from the layout, clear,
        // destroy, gc, build the new view, then reapply acceleration.
        waitForRecycle(new Runnable() {
            // Perform these tasks below in order
            @Override
            public void run() {
                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    webViewLayout.removeView(oldXWalkView);
                } else {
                    webViewLayout.removeView(oldWebView);
                }
            }
        });

        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    oldXWalkView.clearFormData();
                    oldXWalkView.clearAnimation();
                    oldXWalkView.clearDisappearingChildren();
                    oldXWalkView.loadUrl("about:blank");
                } else {
                    oldWebView.clearFormData();
                    oldWebView.clearAnimation();
                    oldWebView.clearDisappearingChildren();
                    oldWebView.clearView();
                    oldWebView.clearHistory();
                }
            }
        });

        // Destroy comes only after the view has left the layout and been cleared in the earlier
        // ticks.
        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    oldXWalkView.destroyDrawingCache();
                    oldXWalkView.onDestroy();
                } else {
                    oldWebView.destroyDrawingCache();
                    oldWebView.freeMemory();
                    oldWebView.destroy();
                }
            }
        });

        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        });

        // The field is null by now, so initWebView builds a new view and adds it to webViewLayout.
        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                initWebView();
            }
        });

        // The new view starts with default layering. This reapplies the saved preference, and when
        // it is off the software layer is set by reflection.
        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                setHardwareAccelerationEnabled(UInfoSingleton.getInstance().getOnHardwareAcceleration());
            }
        });

        // Start running the queued recycle tasks
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runPostRecycleTasks();
            }
        }, 1);

        numRecyclesSinceStart++;
        UtilsLog.printdLog(TAG + "recycleWebView", "numRecycles: " + numRecyclesSinceStart);
        // Once the limit is reached, only the next normal GET in linkClick acts on it.
        if (numRecyclesSinceStart >= recyclesUntilRestart) {
            appRestartNeeded = true;
        }
    }

    /**
     * With no recycle running, the task runs at once on the caller's thread. Otherwise it joins
     * the FIFO queue.
     */
    private void waitForRecycle(final Runnable runner) {
        if (!recycleInProgress) {
            runner.run();
        } else {
            postRecycleTasks.add(runner);
        }
    }

    /**
     * Each tick runs one task and schedules the next, 50 ms apart below JellyBean and 5 ms
     * otherwise. With six recycle tasks at 5 ms, the flag clears after about 1 + 7×5 = 36 ms.
     * Tasks added while draining join the same chain, because the flag is still set.
     */
    private void runPostRecycleTasks() {
        int delay = (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_jellybean)) ? 50 : 5;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (postRecycleTasks.isEmpty()) {
                    recycleInProgress = false;
                } else {
                    postRecycleTasks.remove().run();
                    runPostRecycleTasks();
                }
            }
        }, delay);
    }

    /**
     * Deferred through waitForRecycle. If the matching view is null when the task runs, the data
     * is dropped without notice.
     */
    public void loadData(final String data, final String mimeType, final String encoding) {
        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    if (xWalkView != null) {
                        xWalkView.loadData(data, mimeType, encoding);
                    }
                } else {
                    if (webview != null) {
                        webview.loadData(data, mimeType, encoding);
                    }
                }
            }
        });
    }

    /**
     * Deferred in the same way as loadData. In Crosswalk mode it first stops the background
     * download thread.
     */
    public void loadDataWithBaseURL(
            final String baseUrl,
            final String data,
            final String mimeType,
            final String encoding,
            final String historyUrl
    ) {
        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                UtilsLog.printwLog(TAG, "loadDataWithBaseURL");
                UtilsLog.printwLog(TAG, "baseUrl = " + baseUrl);
                UtilsLog.printwLog(TAG, "data.length = " + data.length());

                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    if (xWalkView != null) {
                        if (UInfoSingleton.getInstance().getMongooseEnable()) {
                            if (mBgDlThread != null) {
                                mBgDlThread.stopRunning();
                            }
                        }
                        // Only an exact match of this viewport content string is replaced: the
                        // fixed scale values are dropped and user scaling changes from yes to no.
                        // Any other viewport text passes through unchanged.
                        String documentData = data.replace("width=640,initial-scale=0.5,minimum-scale=0.5,maximum-scale=0.5,shrink-to-fit=no,user-scalable=yes","width=640,shrink-to-fit=no,user-scalable=no");
                        xWalkView.loadDataWithBaseURL(baseUrl, documentData, mimeType, encoding, historyUrl);
                    }
                } else {
                    if (webview != null) {
                        webview.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                    }
                }
            }
        });
    }

    /**
     * A URL containing "javascript:" anywhere is treated as script. Below KitKat it is run through
     * loadUrl. From KitKat on, the first 11 characters are cut off and the rest is evaluated; for
     * example, "javascript:foo()" runs "foo()".
     */
    @Subscribe
    public void onForceLoadURL(final LinkEvents.ForceLoadURL event) {
        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    if (xWalkView != null) {
                        if (event.url.indexOf("javascript:") == -1) {
                            xWalkView.loadUrl(event.url);
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                // javascript:から始まるURLが指定された場合
                                // WebView#loadUrlでJavaScriptを実行
                                xWalkView.loadUrl(event.url);
                            } else {
                                String url = event.url.substring("javascript:".length());
                                UtilsLog.printdLog("WebviewFragment.onForceLoadURL", "url:" + url);
                                xWalkView.evaluateJavascript(url, null);
                            }
                        }
                    }
                } else {
                    if (webview != null) {
                        if (event.url.indexOf("javascript:") == -1) {
                            webview.loadUrl(event.url);
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                // javascript:から始まるURLが指定された場合
                                // WebView#loadUrlでJavaScriptを実行
                                webview.loadUrl(event.url);
                            } else {
                                String url = event.url.substring("javascript:".length());
                                UtilsLog.printdLog("WebviewFragment.onForceLoadURL", "url:" + url);
                                webview.evaluateJavascript(url, null);
                            }
                        }
                    }
                }
            }
        });
    }

    @Subscribe
    public void onLinkClicked(LinkEvents.Click event) {
        Log.v(TAG, String.format("onLinkClicked(event.url=%s, event.medhod=%s", event.url, event.method));
        linkClick(event.url, event.method, event.param);
    }

    /**
     * Requests the boot URL from resources as a plain GET with no parameters.
     */
    @Subscribe
    public void onLoadDefaultURL(LinkEvents.LoadDefaultURL event) {
        linkClick(Util.getUrl(getActivity(), R.string.url_boot), "GET", null);
    }

    private void linkClick(String url, String method, String param) {
        linkClick(url, method, param, CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL);
    }

    /**
     * When a restart is due, only a normal GET is turned into a restart at its URL; POST and other
     * request types are still sent. lastUrl is set before sending, so that when the view later
     * navigates to this URL, shouldOverrideUrlLoading lets it through.
     */
    private void linkClick(String url, String method, String param, CommonDefine.REQUESTTYPE type) {

        UtilsLog.printdLog(TAG + "linkClick", "linkClick Start");


        UtilsLog.printdLog(TAG + "linkClick", "url=" + url);
        UtilsLog.printdLog(TAG + "linkClick", "method=" + method);
        UtilsLog.printdLog(TAG + "linkClick", "param=" + param);

        if (appRestartNeeded && method.equals("GET") && type == CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL) {
            EventBus.getInstance().postOnMainThread(new RestartApplicationAtUrlEvent(url));
            return;
        }

        lastUrl = url;
        // 通信開始
        UtilsLog.printdLog("# HttpConnection","linkClick RequestDispatcher.sendRequest");
        RequestDispatcher.sendRequest(url, method, param, type);
    }

    /**
     * Repeats the latest started page as a GET. Before any page has started, mUrl is the empty
     * string.
     */
    @Subscribe
    public void onReload(LinkEvents.Reload event) {
        linkClick(mUrl, "GET", null);
    }


    /**
     * Platform client that turns view navigation into bus events and updates the shared URL and
     * loading-screen state.
     */
    private class CustomWebViewClient extends WebViewClient {
        public CustomWebViewClient() {
        }

        /**
         * A URL equal to lastUrl and not starting with "proc" is loaded by the view, after the
         * agent marker is ensured. Otherwise lastUrl takes the URL, except for mailto. A finalized
         * "proc" URL goes to UrlUtil.requestProcess; a URL with "#" only hides the loading screen
         * and is loaded by the view. Anything else shows the loading screen, stops the current
         * load and is re-sent as a Click, while true keeps the view from loading it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.v(TAG, String.format("shouldOverrideUrlLoading: url=%s, lastUrl=%s", url, lastUrl));
            if (lastUrl.equals(url) && url.indexOf("proc") != 0) {
                view.getSettings().setUserAgentString(createAppUserAgent(view.getSettings().getUserAgentString()));
                return false;
            }

            //mailtoの場合はlastUrlの対象外
            if(url.indexOf("mailto") != 0) {
                lastUrl = url;
            }

            String u = UrlUtil.finalizeUrl(url);
            if (u.indexOf("proc") == 0) {
                UrlUtil.requestProcess(u);
                return true;
            } else if (u.contains("#")) {
                // 「内部リンク」の場合は特に通信を行わないため、ここでhide()する
                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
            } else {
                ignoringExtraFinishCallback = false;
                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestShow(url));
                // 現在のページで表示されている通信処理をキャンセル
                view.stopLoading();
                EventBus.getInstance().postOnMainThread(new LinkEvents.Click(u, "GET", null));

                return true;
            }
            return false;
        }


        // エラーハンドリング
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            UtilsLog.printvLog(TAG + "onReceivedError", "failingUrl = " + failingUrl + "errorCode:" + errorCode + " description:" + description);

            switch(errorCode) {
                default:
                    EventBus.getInstance().postOnMainThread(new ShowDialogEvent(null, getString(R.string.msg_web_network_err)));
                    break;
            }
        }

        /**
         * The base implementation passes main-frame errors on to the older overload, so the dialog
         * above still appears for them on API 23 and later. This override only adds a log line.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.e("WebView", String.format("onReceivedError url: %s, errorCode: %d", request.getUrl().toString(), error.getErrorCode()));

        }

        /**
         * Logs only; HTTP error statuses produce no dialog.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.e("WebView", String.format("onReceivedHttpError url: %s, statusCode: %d", request.getUrl().toString(), errorResponse.getStatusCode()));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            UtilsLog.printeLog(TAG + "onReceivedSslError", "error = " + error);
        }

        // ページ読み込み開始
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "URL onPageStarted = " + url);

            // 背景画像のダウンロード処理を停止
            if (UInfoSingleton.getInstance().getMongooseEnable()) {
                if (mBgDlThread != null) {
                    mBgDlThread.stopRunning();
                }
            }

            // ローカルファイル読み込み後のコンテンツ読み込みを無視する
            if (url.equals("file:///android_asset/")) {
                ignoringExtraFinishCallback = true;
            }



            mUrl = url;

            changeBreadCrumbs(url);

            mainActivity().onPageStarted(url);
        }

        // ページフレームの読み込み完了
        @Override
        public void onPageFinished(WebView view, String url) {

            Log.i(TAG, String.format("%s.onPageFinished(url=%s)", getClass().getName(), url));

            // ページ読み込み完了
            if (ignoringExtraFinishCallback) {
                UtilsLog.printvLog("WebviewFragment.", "Extra callback ignored, URL = " + url);
                ignoringExtraFinishCallback = false;
            } else if (!UInfoSingleton.getInstance().getIsRequesting()) {
                // ページのすべてのローディングが完了した
                UtilsLog.printvLog("WebviewFragment.", "URL onPageFinished = " + url);

                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
                EventBus.getInstance().postOnMainThread(new SaveSessionToPrefsEvent(url, false));

                String[] imgUrlList = null;
                String[] cssUrlList = null;

                if (UInfoSingleton.getInstance().getMongooseEnable()) {
                    imgUrlList = UInfoSingleton.getInstance().getBgDlImgUrlList();
                    cssUrlList = UInfoSingleton.getInstance().getBgDlCssUrlList();
                    // スレッド開始
                    mBgDlThread = new BackgroundDlThread(imgUrlList, cssUrlList);
                    mBgDlThread.start();
                }
            }
        }

        /**
         * Logs every resource load at error level.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.e("WebView", String.format("onLoadResource url: %s", url));
        }

        /**
         * Both intercept overloads only log and defer to the base class, so requests load
         * normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.i(TAG, String.format("shouldInterceptRequest url: %s", url));
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Log.i(TAG, String.format("shouldInterceptRequest url: %s", request.getUrl()));
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Credentials come from the view's stored database, which is cleared in onActivityCreated.
         * The request proceeds only when exactly a username and a password are found.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            UtilsLog.printvLog(TAG, "onReceivedHttpAuthRequest. host = " + host + ", realm = " + realm);

            handler.useHttpAuthUsernamePassword();

            // Retrieve username and password for auth and proceed
            String[] auth = view.getHttpAuthUsernamePassword(host, realm);
            if (auth != null && auth.length == 2) {
                handler.proceed(auth[0], auth[1]);
            } else {
                UtilsLog.printvLog(TAG, "Could not find username/password for domain: " + host + "with realm = " + realm);
            }
        }

        public void changeBreadCrumbs(String url) {

            String codeString = "";
            if (url.indexOf("http://") == 0) {
                int code_idx = url.indexOf(".com/");
                codeString = url.substring(code_idx + 5);
                int param_idx = codeString.indexOf("?");
                if (param_idx > 0) {
                    codeString = codeString.substring(0, param_idx);
                }
            }

        }
    }

    /**
     * Crosswalk counterpart of CustomWebViewClient. Page-start work is split differently:
     * onLoadStarted only sets the flag, and mUrl, breadcrumbs and the activity call all happen in
     * onLoadFinished.
     */
    private class CustomXWalkResourceClient extends XWalkResourceClient {
        CustomXWalkResourceClient(XWalkView view) {
            super(view);
        }

        /**
         * Same decision path as the platform shouldOverrideUrlLoading: the same URL passes
         * through, "proc" is processed, "#" hides the loading screen, and anything else is re-sent
         * as a Click.
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView xWalkView, String url) {

          Log.v(TAG, String.format("shouldOverrideUrlLoading: url=%s, lastUrl=%s", url, lastUrl));
          if (lastUrl.equals(url) && url.indexOf("proc") != 0) {
            xWalkView.getSettings().setUserAgentString(createAppUserAgent(xWalkView.getSettings().getUserAgentString()));
            return false;
          }

          //mailtoの場合はlastUrlの対象外
          if(url.indexOf("mailto") != 0) {
            lastUrl = url;
          }

          String u = UrlUtil.finalizeUrl(url);
          if (u.indexOf("proc") == 0) {
            UrlUtil.requestProcess(u);
            return true;
          } else if (u.contains("#")) {
            // 「内部リンク」の場合は特に通信を行わないため、ここでhide()する
            EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
          } else {
            ignoringExtraFinishCallback = false;
            EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestShow(url));
            // 現在のページで表示されている通信処理をキャンセル
            xWalkView.stopLoading();
            EventBus.getInstance().postOnMainThread(new LinkEvents.Click(u, "GET", null));

            return true;
          }
          return false;
        }

        /**
         * Every error code shows the same network error dialog, as in the platform client.
         */
        @Override
        public void onReceivedLoadError(XWalkView xWalkView, int errorCode, String description, String failingUrl) {
            UtilsLog.printvLog(TAG + "onReceivedError", "failingUrl = " + failingUrl + "errorCode:" + errorCode + " description:" + description);

            switch(errorCode) {
                default:
                    EventBus.getInstance().postOnMainThread(new ShowDialogEvent(null, getString(R.string.msg_web_network_err)));
                    break;
            }
        }

        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
            UtilsLog.printeLog(TAG + "onReceivedSslError", "error = " + error);

        }

        @Override
        public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
        }

        /**
         * Ignores about:blank, which recycleWebView loads. Otherwise it only flags the asset base
         * URL, so that the matching finish is skipped.
         */
        @Override
        public void onLoadStarted(XWalkView view, String url) {
          if(url.equals("about:blank")){
            return;
          }

            // ページ読み込み開始
            UtilsLog.printvLog(TAG, "URL onPageStarted = " + url);
            // ローカルファイル読み込み後のコンテンツ読み込みを無視する
            if (url.equals("file:///android_asset/")) {
                ignoringExtraFinishCallback = true;
            }

        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {

          Log.v(TAG, String.format("%s.onPageFinished(url=%s)", getClass().getName(), url));

          if(url.equals("about:blank")){
            return;
          }

          // ローカルファイル読み込み後のコンテンツ読み込みを無視する
          if (url.equals("file:///android_asset/")) {
            ignoringExtraFinishCallback = true;
          }

          mUrl = url;

          changeBreadCrumbs(url);

          mainActivity().onPageStarted(url);

          // ページ読み込み完了
          if(ignoringExtraFinishCallback){
            UtilsLog.printvLog(TAG, "Extra callback ignored, URL = " + url);
            ignoringExtraFinishCallback = false;
          }else if(!UInfoSingleton.getInstance().getIsRequesting()){
            // ページのすべてのローディングが完了した
            UtilsLog.printvLog(TAG, "URL onPageFinished = " + url);

            EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
            EventBus.getInstance().postOnMainThread(new SaveSessionToPrefsEvent(url, false));

            String[] imgUrlList = null;
            String[] cssUrlList = null;

            if(UInfoSingleton.getInstance().getMongooseEnable()) {
              imgUrlList = UInfoSingleton.getInstance().getBgDlImgUrlList();
              cssUrlList = UInfoSingleton.getInstance().getBgDlCssUrlList();
              // スレッド開始
              mBgDlThread = new BackgroundDlThread(imgUrlList,cssUrlList);
              mBgDlThread.start();
            }
          }

        }

        /**
         * Defers to the base class, so no request is intercepted.
         */
        @Override
        public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
            return super.shouldInterceptLoadRequest(view, request);
        }

        public void changeBreadCrumbs(String url) {

            String codeString = "";
            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                int code_idx = url.indexOf(".com/");
                codeString = url.substring(code_idx + 5);
                int param_idx = codeString.indexOf("?");
                if (param_idx > 0) {
                    codeString = codeString.substring(0, param_idx);
                }
            }

        }
    }

    /**
     * Replaces the whole agent string with event.ua. The version marker is added back only when
     * createAppUserAgent runs again on a same-URL navigation.
     */
    @Subscribe
    public void onUserAgentUpdated(UserAgentUpdatedEvent event) {
        if (UInfoSingleton.getInstance().isCrosswalk()) {
            if(this.xWalkView!=null) {
                this.xWalkView.getSettings().setUserAgentString(event.ua);
            }
        } else {
            if(this.webview!=null) {
                this.webview.getSettings().setUserAgentString(event.ua);
            }
        }
    }

    /**
     * Not routed through waitForRecycle, so during a recycle the field is null and nothing is
     * cleared. The true argument also removes disk-cached files.
     */
    public void clearCache() {
        if (UInfoSingleton.getInstance().isCrosswalk()) {
            if(this.xWalkView!=null) {
                this.xWalkView.clearCache(true);
            }
        } else {
            if(this.webview!=null) {
                this.webview.clearCache(true);
            }
        }
    }

    /**
     * Applies the setting now and saves it in UInfoSingleton, where the last recycle task reads it
     * for each rebuilt view.
     */
    @Subscribe
    public void onAccelerationSetting(AccelerationSettingEvent event) {
        final boolean onGpu = event.setting;

        setHardwareAccelerationEnabled(onGpu);
        UInfoSingleton.getInstance().setOnHardwareAcceleration(onGpu);
    }

    /**
     * Queued behind any recycle. The Crosswalk view is skipped. When acceleration is requested, a
     * software layer goes back to hardware only if the saved preference is on. Otherwise the view
     * drops to a software layer, again only when the preference is on. SDK_INT above 10 is where
     * setLayerType is available.
     */
    @Subscribe
    public void onPageAccelerationSetting(final PageAccelerationSettingEvent event) {
        waitForRecycle(new Runnable() {
            @Override
            public void run() {
                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    UtilsLog.printdLog(TAG + "onPageAccelerationSetting", "Crosswalk is not use");
                } else {

                    if (webview == null) {
                        return;
                    }

                    if (event.accelerated) {
                        // GPUをオン
                        if (Build.VERSION.SDK_INT > 10) {
                            if (UInfoSingleton.getInstance().getOnHardwareAcceleration() && webview != null && webview.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                                UtilsLog.printdLog(TAG + "onPageAccelerationSetting", "GPU ON");
                                webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            }
                        }
                    } else {
                        // GPUをオフ
                        if (UInfoSingleton.getInstance().getOnHardwareAcceleration() && webview != null) {
                            UtilsLog.printdLog(TAG + "onPageAccelerationSetting", "GPU OFF");
                            setHardwareAccelerationEnabled(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * ハードウェアアクセラレーションのオン・オフを設定する。
     * オフにする場合は setLayerType() をリフレクションで呼び出す。
     * @param onGpu
     */
    private void setHardwareAccelerationEnabled(boolean onGpu) {
        UtilsLog.printdLog(TAG + "setHardwareAccelerationEnabled", "Start");

        if (Build.VERSION.SDK_INT <= 10) {
            UtilsLog.printdLog(TAG + "setHardwareAccelerationEnabled", "This model is not correspondence.[" + Build.VERSION.SDK_INT + "]");
            return;
        }

        if (UInfoSingleton.getInstance().isCrosswalk()) {
            UtilsLog.printdLog(TAG + "setHardwareAccelerationEnabled", "Crosswalk is not use");
            return;
        }

        UtilsLog.printdLog(TAG + "setHardwareAccelerationEnabled", "Model : "+ android.os.Build.MODEL);

        if(onGpu) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            UtilsLog.printdLog(TAG + "setHardwareAccelerationEnabled", "GPU ON");
        } else {
            // setLayerTypeによるGPUオフの場合
            UtilsLog.printdLog(TAG + "setHardwareAccelerationEnabled", "GPU OFF");

            Method m = null;
            Class klass = null;
            String methodName = "setLayerType";
            Class[] argtypes = new Class[2];
            argtypes[0] = Integer.TYPE;
            argtypes[1] = Paint.class;
            Object obj = null;

            try {
                if (UInfoSingleton.getInstance().isCrosswalk()) {
                    if(this.xWalkView!=null) {
                        klass = this.xWalkView.getClass();
                        m = klass.getMethod(methodName, argtypes);
                        obj = xWalkView;
                    }
                } else {
                    if(this.webview!=null) {
                        klass = this.webview.getClass();
                        m = klass.getMethod(methodName, argtypes);
                        obj = this.webview;
                    }
                }

                if (m != null && obj != null) {
                    m.invoke(obj, View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        UtilsLog.printdLog(TAG + "setHardwareAccelerationEnabled", "End");
    }

    /**
     * A null URL clears the flag and a non-null URL sets it. The flag holds until
     * shouldRecycleWebView next reads it.
     */
    @Subscribe
    public void onPreloadedPage(PrefetchEvents.Preloaded event) {
        this.dataWasPreloaded = event.url != null;
    }

    /**
     * Stops the running background download when downloads are enabled. The field keeps the
     * stopped thread until the next page finish replaces it.
     */
    @Subscribe
    // 画像キャッシュ削除ボタン処理
    public void onTaskCancel(CacheClearEvent event){
        // 背景画像ダウンロード処理を停止
        if(UInfoSingleton.getInstance().getMongooseEnable()) {
            if (mBgDlThread != null) {
                mBgDlThread.stopRunning();
            }
        }
    }
}
