package jp.ne.d2c.venusr.pro.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.RelativeLayout;

import com.smrtbeat.SmartBeat;
import com.squareup.otto.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;

import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.Util;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.pro.event.AccelerationSettingEvent;
import jp.ne.d2c.venusr.pro.event.CacheClearEvent;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.pro.event.LinkEvents;
import jp.ne.d2c.venusr.pro.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.pro.event.PageAccelerationSettingEvent;
import jp.ne.d2c.venusr.pro.event.PrefetchEvents;
import jp.ne.d2c.venusr.pro.event.RecycleSettingEvent;
import jp.ne.d2c.venusr.pro.event.RestartApplicationAtUrlEvent;
import jp.ne.d2c.venusr.pro.event.SaveSessionToPrefsEvent;
import jp.ne.d2c.venusr.pro.event.ShowDialogEvent;
import jp.ne.d2c.venusr.pro.event.UserAgentUpdatedEvent;
import jp.ne.d2c.venusr.pro.http.BackgroundDlThread;
import jp.ne.d2c.venusr.pro.http.RequestDispatcher;
import jp.ne.d2c.venusr.pro.http.UrlUtil;
import jp.ne.d2c.venusr.pro.libs.CommonDefine;

/**
 * WebviewFragment fragment.
 * Contains a WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewFragment extends Fragment {

	private static final String TAG = "WebviewFragment.";
	private CustomWebViewDestroyClient customWebViewDestroyClient; 

	/** Main WebView. */
	private WebView webview = null;

	/** WebView container. */
	private RelativeLayout webViewLayout = null;

	/** Webview recycle setting (app instructed). */
	private RecycleSettingEvent.RecycleSetting recycleSetting = RecycleSettingEvent.RecycleSetting.OFF;

	/** Webview recycle setting (internal). */
	private int webViewRecycleTime = 5;

	/** Keep track of number of web views shown. */
	private int webViewShowCount = 0;

	/** Number of recycles since last app restart. */
	private int numRecyclesSinceStart = 0;

	/** Force a restart after this many recycles. */
	private int recyclesUntilRestart = 500;

	/** Used to indicate when app restart is needed. */
	private boolean appRestartNeeded = false;

	/** Progress tracking for recycling operations. */
	private boolean recycleInProgress = false;

	/** Tasks queued to run after finished with a current recycle job. */
	private Queue<Runnable> postRecycleTasks = new LinkedList<Runnable>();

	/** Used to run tasks with delays. */
	private Handler handler = new Handler();

	/** URL. */
	private String mUrl    = "";
	private String lastUrl = "";

	/** if this value is true, this has ignored extra callback. */
	private boolean ignoringExtraFinishCallback = false;

	/** True if a page was prefetched; forces the next recycle. */
	private boolean dataWasPreloaded = false;


	// ------------------------------------
	// Background Download (Mongoose)
	// ------------------------------------
	BackgroundDlThread mBgDlThread = null;

	private MainWebviewActivity mainActivity() {
		return (MainWebviewActivity) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		customWebViewDestroyClient = new CustomWebViewDestroyClient();

		EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestShow());

		setupWebViewRecycling();

		webViewLayout = (RelativeLayout)getActivity().findViewById(R.id.webview_layout);

		// clear history of pass word.
		WebViewDatabase.getInstance(getActivity()).clearHttpAuthUsernamePassword();
		initWebView();
		setHardwareAccelerationEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webview != null) {
			webview.resumeTimers();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (webview != null) {
			webview.pauseTimers();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getInstance().register(this);
		EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webview != null) {
			webview.stopLoading();
			webview.setWebChromeClient(null);
			webview.setWebViewClient(null);
			this.unregisterForContextMenu(this.webview);

			webview.clearHistory();
			webview.destroy();

			webview = null;
		}
	}

	/**
	 * controlling the output of the Webview
	 */
	public void show() {
		if (webview != null) {
			webview.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		if (webview != null) {
			webview.setVisibility(View.GONE);
		}
	}

	/**
	 * initialize webview.
	 */
	private void initWebView() {    	

		if (webview == null) {
			webview = new WebView(getActivity());   

			webViewLayout.addView(webview); //WebView is added to an object that holds the WebView.
			//Parts to be executed using JavaScript
			webview.addJavascriptInterface(new SoundCallJavascriptInterface(), "jsSound");

			// Get ajaxHeader
			webview.addJavascriptInterface(new HeaderParamCallJavascriptInterface(), "androidHeader");

			// Get size of WebView
			webview.addJavascriptInterface(new SizeOfWebViewJavascriptInterface(webview), "webViewSize");

			webview.addJavascriptInterface(new JsBindings(), "android");

			webview.getSettings().setJavaScriptEnabled(true);	

			// Add a WebViewClient, which handles events that occur within the WebView.
			webview.setWebViewClient(new CustomWebViewClient());
			// Add a WebChromeClient, which provides info on browser-like events, like alerts.
			webview.setWebChromeClient(new CustomWebChromeClient());

			//Cache of WebView
			webview.getSettings().setAppCacheEnabled(true);
			webview.getSettings().setAppCacheMaxSize(1024 * 1024 * 128);
			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

			// set the native window the according size of the usual Android.
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setSupportZoom(false); 			// Pinch Zoom cancellation

			// transparent background of the webview.
			webview.setBackgroundColor(Color.TRANSPARENT);
			
			webview.getSettings().setEnableSmoothTransition(true);
			
			// Priority of webview rendering.
			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			
			// the relative position of the WebView.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webview.getLayoutParams();
			lp.width  = RelativeLayout.LayoutParams.MATCH_PARENT;
			lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;

			lp.addRule(RelativeLayout.BELOW,               R.id.header);
			lp.addRule(RelativeLayout.ABOVE,               R.id.footer);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,   RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,  RelativeLayout.TRUE);
			webview.setLayoutParams(lp);
			webview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Setup WebView recycling defaults by API level.
	 */
	private void setupWebViewRecycling() {

		// Force recycling on pre-KitKat, restart sooner on pre-Jelly Bean
		if (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_jellybean)) {
			this.recyclesUntilRestart = 30;
			this.recycleSetting = RecycleSettingEvent.RecycleSetting.FORCE;
		}
		else if (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_kitkat)) {
			this.recyclesUntilRestart = 500;
			this.recycleSetting = RecycleSettingEvent.RecycleSetting.FORCE;
		}
		// Periodic recycling on KitKat and higher
		else {
			this.recyclesUntilRestart = 500;
			this.recycleSetting = RecycleSettingEvent.RecycleSetting.OFF;
		}
	}

	@Subscribe
	public void onRecycleSetting(RecycleSettingEvent event) {
		this.recycleSetting = event.setting;

		UtilsLog.printdLog("WebviewFragment.setupWebViewRecycling", "Recycle setting: " + this.recycleSetting);

		if (recycleSetting == RecycleSettingEvent.RecycleSetting.ON) {
			this.webViewRecycleTime = 3;
			UtilsLog.printdLog("WebviewFragment.setupWebViewRecycling", "WebView recycle time : " + this.webViewRecycleTime);
		}
		else {
			this.webViewRecycleTime = 5;
			UtilsLog.printdLog("WebviewFragment.setupWebViewRecycling", "WebView recycle time : " + this.webViewRecycleTime);
		}
	}

	@Subscribe
	public void onLoadingScreenShowing(LoadingScreenEvents.Showing event) {

		// Is the webview content in-transition?
		if (shouldRecycleWebView()) {
			if (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_lollipop)) {
				recycleWebView();
			} else {
				UtilsLog.printdLog("WebviewFragment.onLoadingScreenShowing", "this device lollipop! So not recycle webview");
			}
		}
		else if (Build.VERSION.SDK_INT == getResources().getInteger(R.integer.apilevel_kitkat)) {
			// Load a blank page
			String BLANK = "<html><head><title>NextPass</title></head><body></body></html>";
			loadDataWithBaseURL("file:///android_asset/", BLANK, "text/html", "utf-8", null);	
		}
	}

	/**
	 * Is recycletime ?
	 * @return recycle or not local function
	 */
	private boolean shouldRecycleWebView()
	{
		boolean result = false;

		if (webview != null) {
			if (dataWasPreloaded) { // if prefetched then force recycle
				UtilsLog.printdLog("WebviewFragment.recycleWebView", "Prefetched -> force recycle");
				dataWasPreloaded = false;	// restore the default
				result = true;
			}
			else if (recycleSetting == RecycleSettingEvent.RecycleSetting.FORCE) {	// if setting is FORCE then force recycle
				UtilsLog.printdLog("WebviewFragment.recycleWebView", "Force recycle setting");
				result = true;
			} else if (recycleSetting == RecycleSettingEvent.RecycleSetting.ON) {

				this.webViewShowCount++;

				if (this.webViewRecycleTime < this.webViewShowCount) {
					this.webViewShowCount = 1;
				}

				// Recycle on odd-numbered counts only.
				if (this.webViewShowCount % 2 != 0) {
					result = true;
				}
			} else if (this.webViewRecycleTime - 1 <= this.webViewShowCount) {

				this.webViewShowCount = 0; // Reset if we have exceeded
				result = true;
			} else {
				this.webViewShowCount++;
			}
		}

		return  result;
	}

	/**
	 * Recycle the Webview
	 * 
	 * Create a new WebView and destroy the old one, if it exists.
	 * <pre>
	 *    Uses optimal performance settings.
	 *    Allows WebView to be released from memory.
	 * </pre>
	 */
	private void recycleWebView() {

		UtilsLog.printdLog("WebviewFragment.recycleWebView", "Recycling webview.");

		// Progress tracking
		recycleInProgress = true;

		// Retain a reference to the current webview
		webview.stopLoading();
		webview.setWebChromeClient(null);
		webview.setWebViewClient(this.customWebViewDestroyClient);
		final WebView oldWebView = webview;
		webview = null;

		// Remove the webview from the layout of the fragment
		waitForRecycle(new Runnable () {
			@Override
			public void run() {
				webViewLayout.removeView(oldWebView);
			}
		});

		// Clear any cached data
		waitForRecycle(new Runnable () {
			@Override
			public void run() {
				oldWebView.clearFormData();
				oldWebView.clearAnimation();
				oldWebView.clearDisappearingChildren();
				oldWebView.clearView();
				oldWebView.clearHistory();
			}
		});

		// Free memory
		waitForRecycle(new Runnable () {
			@Override
			public void run() {
				oldWebView.destroyDrawingCache();
				oldWebView.freeMemory();
				oldWebView.destroy();
			}
		});

		// Garbage collect
		waitForRecycle(new Runnable () {
			@Override
			public void run() {
				System.gc();
			}
		});
		// Initialize a new webview from scratch
		waitForRecycle(new Runnable () {
			@Override
			public void run() {
				initWebView();
			}
		});

		waitForRecycle(new Runnable() {
			@Override
			public void run() {
				setHardwareAccelerationEnabled(UInfoSingleton.getInstance().getOnHardwareAcceleration());
			}
		});
		// Clean up after the recycle operation
		handler.postDelayed(new Runnable () {
			@Override
			public void run() {
				runPostRecycleTasks();					
			}
		}, 1);

		this.numRecyclesSinceStart++;

		UtilsLog.printdLog("WebviewFragment.recycleWebView", "numRecycles: " + this.numRecyclesSinceStart);

		// Have we reached the max number of recycles until a restart is needed?
		if ( this.numRecyclesSinceStart >= this.recyclesUntilRestart) {
			appRestartNeeded = true;
		}
	}

	/**
	 * Utility method to reduce repeated code during recycling operations.
	 * Runs the task now, or queues it while a recycle is in progress.
	 * 
	 * @param runner task to run
	 */
	private void waitForRecycle(Runnable runner)
	{
		// Run immediately unless recycling
		if (!recycleInProgress) {
			runner.run();
		}
		else {
			postRecycleTasks.add(runner);
		}
	}

	/**
	 * Helper method to handle cleaning up after a recycling operation.
	 * 
	 * This method will iterate down its list one Runnable at a time, calling itself to run the next 
	 * task in the chain until no tasks are left.
	 */
	private void runPostRecycleTasks()
	{
		// How far apart in time to queue recycle task execution to allow webview operations 
		int taskDelay = 5;

		// Set high delay time for pre-Jelly Bean
		if (Build.VERSION.SDK_INT < getResources().getInteger(R.integer.apilevel_jellybean)) {
			taskDelay = 50;
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Are we done recycling?
				if (postRecycleTasks.isEmpty()) {
					recycleInProgress = false;
				}

				// Execute the queued recycle task and advance the queue
				else {
					postRecycleTasks.remove().run();
					runPostRecycleTasks();
				}
			}
		}, taskDelay);
	}

	/*
	 * Wrapper to access WebView.loadData
	 */
	public void loadData(final String data, final String mimeType, final String encoding) {
		waitForRecycle(new Runnable() {
			@Override
			public void run() {
				if (webview != null) {
					webview.loadData(data, mimeType, encoding);
				}
			}
		});
	}

	/**
	 * Wrapper to access WebView.loadDataWithBaseURL.
	 */
	public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
		waitForRecycle(new Runnable() {
			@Override
			public void run() {
				if (webview != null) {
					webview.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
				}
			}
		});
	}

	//---------------------------------------------------------------------------
	// Base URL
	//---------------------------------------------------------------------------
	@Subscribe
	public void onForceLoadURL(final LinkEvents.ForceLoadURL event) {
		waitForRecycle(new Runnable() {
			@Override
			public void run() {
				if (webview != null) {
					webview.loadUrl(event.url);
				}
			}
		});
	}

	
	@Subscribe
	public void onLinkClicked(LinkEvents.Click event) {
		linkClick(event.url, event.method, event.param);
	}

	@Subscribe
	public void onLoadDefaultURL(LinkEvents.LoadDefaultURL event) {
		linkClick(Util.getUrl(getActivity(), R.string.url_boot),"GET", null);
	}
	private void linkClick(String url, String method, String param) {
		linkClick(url, method, param, CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL);
	}
	private void linkClick(String url, String method, String param, CommonDefine.REQUESTTYPE requesttype) {

		UtilsLog.printdLog("WebviewFragment.linkClick", "linkClick Start");
		UtilsLog.printdLog("WebviewFragment.linkClick", "url="    + url);
		UtilsLog.printdLog("WebviewFragment.linkClick", "method=" + method);
		UtilsLog.printdLog("WebviewFragment.linkClick", "param="  + param);

		if (appRestartNeeded && method.equals("GET") && (requesttype == CommonDefine.REQUESTTYPE.REQUESTTYPE_NORMAL))
		{
			EventBus.getInstance().postOnMainThread(new RestartApplicationAtUrlEvent(url));
		}
		else
		{
			this.lastUrl = url;
			UtilsLog.printdLog("# HttpConnection", "linkClick RequestDispatcher.sendRequest");
			RequestDispatcher.sendRequest(url, method, param, requesttype);
		}
	}

	@Subscribe
	public void onReload(LinkEvents.Reload event) {
		linkClick(mUrl, "GET", null);
	}

	//------------------------------------------------------------
	// User Agent
	//------------------------------------------------------------
	@Subscribe
	public void onUserAgentUpdated(UserAgentUpdatedEvent event) {
		if (webview != null) {
			webview.getSettings().setUserAgentString(event.ua);
		}
	}

	/**
	 * Clear the cache.
	 */
	public void clearCache() {
		if (webview != null) {
			webview.clearCache(true);
		}
	}

	/** Native switching mode */
	@Subscribe
	public void onAccelerationSetting(AccelerationSettingEvent event) {
		boolean setting = event.setting;

		// Set the flag to GPU
		setHardwareAccelerationEnabled(setting);
		UInfoSingleton.getInstance().setOnHardwareAcceleration(setting);
	}

	/** Switch the WebView layer type for the current page. */
	@Subscribe
	public void onPageAccelerationSetting(final PageAccelerationSettingEvent event) {
		waitForRecycle(new Runnable() {
			@Override
			public void run() {
				if (webview != null) {
					if (event.accelerated) {
						// Set the flag to GPU
						if (Build.VERSION.SDK_INT > 10 && UInfoSingleton.getInstance().getOnHardwareAcceleration() == true) {
							if (webview != null && webview.getLayerType()==WebView.LAYER_TYPE_SOFTWARE) {
								UtilsLog.printdLog("WebviewFragment.onPageAccelerationSetting", "GPU ON");
								webview.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
							}
						}
					}
					else if (UInfoSingleton.getInstance().getOnHardwareAcceleration()) {
						UtilsLog.printdLog("WebviewFragment.onPageAccelerationSetting", "GPU OFF");
						setHardwareAccelerationEnabled(false);
					}
				}
			}
		});
	}

	/**
	 * Set the native GPU acceleration.
	 * @param onGpu ON / OFF
	 */
	private void setHardwareAccelerationEnabled(boolean onGpu) {

		UtilsLog.printdLog("WebviewFragment.setHardwareAccelerationEnabled", "Start");

		if (Build.VERSION.SDK_INT <= 10) {
			UtilsLog.printdLog("WebviewFragment.setHardwareAccelerationEnabled", "This model is not correspondence.[" + Build.VERSION.SDK_INT +"]");
		}
		else {
			String model = android.os.Build.MODEL;
			UtilsLog.printdLog("WebviewFragment.setHardwareAccelerationEnabled", "Model : " + model);

			if (onGpu) // View layer
			{
				// Set the flag to GPU
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

				UtilsLog.printdLog("WebviewFragment.setHardwareAccelerationEnabled", "GPU ON");
			}
			else
			{
				UtilsLog.printdLog("WebviewFragment.setHardwareAccelerationEnabled", "GPU OFF");

				// Switch the webview to a software layer
				try {
					if (webview != null)
					{
						Method setLayerTypeMethod = webview.getClass().getMethod("setLayerType", int.class, Paint.class);
						setLayerTypeMethod.invoke(webview, WebView.LAYER_TYPE_SOFTWARE, null);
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
			UtilsLog.printdLog("WebviewFragment.setHardwareAccelerationEnabled", "End");
		}
	}

	/** Record whether a page was preloaded. */
	@Subscribe
	public void onPreloadedPage(PrefetchEvents.Preloaded event) {
		dataWasPreloaded = event.url != null;
	}

	// ---------------------------------------------------
	// Background Download(Mongoose)
	// ---------------------------------------------------
	/** Preloaded images, script, style config on mongoose-setting is cancelled. */
	@Subscribe
	public void onTaskCancel(CacheClearEvent event) {
		if(UInfoSingleton.getInstance().getMongooseEnable()){
			if(mBgDlThread != null){
				mBgDlThread.stopRunning();
			}
		}
	}

	/**
	 * WebViewClient for page events.
	 */
	@SuppressLint("NewApi")
	private class CustomWebViewClient extends WebViewClient {
		public CustomWebViewClient() {}


		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {

			UtilsLog.printvLog(TAG, "shouldOverrideUrlLoading:URL = " + url);

			if (lastUrl.equals(url) && (url.indexOf("proc") != 0)) {	//Stop multiple calls
				return false;
			}

			if (url.indexOf("mailto") != 0) {
				lastUrl = url;
			}

			String _url = UrlUtil.finalizeUrl(url);

			// proc request
			if (_url.indexOf("proc") == 0) {

				UrlUtil.requestProcess(_url);

				return true;
			}

			//Javascript procedure
			if (_url.contains("#")) {
				EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());

				return false;
			}
			else {
				//Normal
				// never IgnoringExtraFinishedCallback
				ignoringExtraFinishCallback = false;

				// Display of PageLoad
				EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestShow());

				//Stop webView
				view.stopLoading();

				// Send the URL as a link click event
				EventBus.getInstance().postOnMainThread(new LinkEvents.Click(_url, "GET", null));
			}

			return true;
		}


		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			UtilsLog.printvLog(TAG + "onReceivedError", "failingUrl = " + failingUrl
					+ "errorCode:" + errorCode
					+ " description:" + description);
			EventBus.getInstance().postOnMainThread(new ShowDialogEvent(null, getString(R.string.msg_web_network_err)));
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			UtilsLog.printvLog(TAG, "URL onPageStarted = " + url);
			if(UInfoSingleton.getInstance().getMongooseEnable()){
				if(mBgDlThread != null){
					mBgDlThread.stopRunning();
				}
			}

			// IgnoreExtraFinishedCallback
			// for loading data (not the URL. Can happen multiple times)
			if (url.equals("file:///android_asset/")) {
				ignoringExtraFinishCallback = true;
			}

			mUrl = url;

			// Leave SmartBeat breadcrumbs
			changeBreadCrumbs(url);

			mainActivity().onPageStarted(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// skip if this page should be ignored.
			if (ignoringExtraFinishCallback) {
				UtilsLog.printvLog(TAG, "Extra callback ignored, URL = " + url);
				ignoringExtraFinishCallback = false;
			}
			else if (!UInfoSingleton.getInstance().getIsRequesting()) {

				UtilsLog.printvLog(TAG, "URL onPageFinished = " + url);
				// Hide the loading screen
				EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());

				EventBus.getInstance().postOnMainThread(new SaveSessionToPrefsEvent(url, false));

				if(UInfoSingleton.getInstance().getMongooseEnable()){
					String[] imgList = UInfoSingleton.getInstance().getBgDlImgUrlList();
					String[] cssList = UInfoSingleton.getInstance().getBgDlCssUrlList();
					mBgDlThread = new BackgroundDlThread(imgList, cssList);
					mBgDlThread.start();
				}	
			}
		}

		/*
		 * Called on an HTTP authentication request; uses stored credentials if available.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
				String host, String realm) {
			UtilsLog.printvLog(TAG, "onReceivedHttpAuthRequest. host = " + host
					+ ", realm = " + realm);

			handler.useHttpAuthUsernamePassword();
			String[] up = view.getHttpAuthUsernamePassword(host, realm);
			if (up != null && up.length == 2) {
				handler.proceed(up[0], up[1]);
			}
			else {
				UtilsLog.printvLog(TAG, "Could not find username/password for domain: " + host + "with realm = " + realm);
			}
		}

		/**
		 * Leave the URL path after ".com/" (without query) as a SmartBeat breadcrumb.
		 * @param url page URL
		 */
		public void changeBreadCrumbs(String url)
		{
			int index = 0;
			String copy_url = "";
			if(url.indexOf("http://")==0)
			{
				// Smart beats breadcrumbs processing
				index  = url.indexOf(".com/");
				copy_url = (url.substring(index + ".com/".length()));
				index = copy_url.indexOf("?");
				if(index > 0)
				{
					copy_url = copy_url.substring(0,index);
					SmartBeat.leaveBreadcrumbs(copy_url);
				}
				else
				{
					SmartBeat.leaveBreadcrumbs(copy_url);
				}
			}
		}
	}

	/**
	 * WebViewClient used while a WebView is being destroyed.
	 */
	private class CustomWebViewDestroyClient extends WebViewClient {

		public CustomWebViewDestroyClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

			return false;
		}
	}
}
