/*
 * Runs a full-screen loading overlay with a looping frame animation and a random tip, driven by
 * LoadingScreenEvents from the event bus. onCreateView builds the overlay inside the activity's
 * loading_layout, loads the saved tips and routes straight into onRequestShow; later requests
 * arrive only while the fragment is started and registered. Each show arms a 45-second Timer
 * tagged with a millisecond id, and a hide clears the flag and cancels it, so only a show left
 * unanswered reports ConnectionEvents.TimedOut. View changes run in runnables posted to a Handler,
 * and IgnoreOneHide turns the next hide request into a no-op.
 */
package jp.ne.d2c.venusr.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.SaveTips;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.event.ConnectionEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;

public class LoadingScreenFragment extends Fragment {
	private static final String TAG = "LoadingScreenFragment.";

	private View loadingView;
	private AnimationDrawable loadingAnime;
	private ImageView loadingAnimeView;

	private Timer m_loadTimer;

	public SaveTips			m_SaveTips = null;

	public boolean showLoading = false;

	private TextView loadingTipsView = null;


	private boolean nokillLoading = false;	//1度の表示だけ非表示を無視する場合true

	/**
	 * True from a show request until the next hide; the timeout task checks it before reporting.
	 */
	private boolean m_LoadTimeoutFlg = false;

	/**
	 * Id of the latest show request; each timer task compares the id it captured with this one so
	 * a timer left from an earlier show stays silent.
	 */
	private long m_LoadTimerId = 0;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler handler;

	public LoadingScreenFragment() {
		super();
        handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Activity activity = getActivity();

		m_SaveTips = new SaveTips(activity);
		m_SaveTips.Load();

		FrameLayout loadingLayout = (FrameLayout) activity.findViewById(R.id.loading_layout);

		loadingView = activity.getLayoutInflater().inflate(R.layout.loading_layout, loadingLayout);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(loadingView, params);

        loadingView.setClickable(false);
        // Consuming every touch keeps taps from reaching the views underneath while the overlay is
        // up.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		// ローディングチップスの表示
		loadingTipsView = (TextView) loadingView.findViewById(R.id.loading_tips);
		MainWebviewActivity act = (MainWebviewActivity)getActivity();
		loadingTipsView.setTypeface(act.getFontType());

		loadingAnimeView = (ImageView) loadingView.findViewById(R.id.loading_view);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;

		final TypedArray loadingAnimeImages = getResources().obtainTypedArray(R.array.loading_animation_drawable);
		loadingAnime = new AnimationDrawable();
		// Each frame is decoded from the ids in loading_animation_drawable, falling back to
		// loading_00000 when an entry has none, and lasts 80 ms; for example, 25 entries make one
		// 2000 ms cycle.
		for (int i = 0; i < loadingAnimeImages.length() ;i++) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), loadingAnimeImages.getResourceId(i, R.drawable.loading_00000),options);
			BitmapDrawable bitmapDrawable=new BitmapDrawable(getResources(),bmp);
			loadingAnime.addFrame(bitmapDrawable,80);
		}
		loadingAnime.setOneShot(false);

		loadingAnimeView.setImageDrawable(loadingAnime);
		loadingAnimeView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Recycled only after every frame has read its resource id from the array.
		loadingAnimeImages.recycle();

		// Starting hidden with showLoading false lets the runnable posted by the following
		// onRequestShow call actually show the overlay.
		loadingView.setVisibility(View.GONE);
		showLoading = false;
		// Tipsの読み込み
		onRequestShow(new LoadingScreenEvents.RequestShow( "onCreateView" ) );

		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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

	@com.squareup.otto.Subscribe
	public void onRequestShow(  final LoadingScreenEvents.RequestShow event ){
		UtilsLog.printvLog(TAG, String.format("onRequestShow(event.place=%s)", event.place ) );
        MainWebviewActivity mwa = (MainWebviewActivity) getActivity();
        boolean launch = mwa.getPrefsWrapper().getBoolean("launch_movie", false);
        // Without a true launch_movie preference (default false) the request is dropped: no timer,
        // no tip, no overlay.
        if (!launch) {
            return;
        }

		m_LoadTimeoutFlg = true;
		// Example: a show at 1000 sets both ids to 1000; a second show at 2000 replaces the field,
		// so the first timer fires at 46000, finds 1000 != 2000 and posts nothing.
		final long loadTimerId = m_LoadTimerId = System.currentTimeMillis();
		m_loadTimer = new Timer();
		m_loadTimer.schedule(new TimerTask() {
			public void run() {
				if( m_LoadTimeoutFlg && loadTimerId == m_LoadTimerId ){
					// 45秒経っても非表示にならなければタイムアウトを通知
					EventBus.getInstance().postOnMainThread( new ConnectionEvents.TimedOut(event.place));
				}
			}
		}, 45000L);

		UtilsLog.printdLog(TAG, "startAllIndicator [" + showLoading + "]");
		handler.post( new Runnable(){
			@Override
			public void run() {
				// Repeated show requests while visible keep the current tip and animation; only
				// the timer is re-armed.
				if( showLoading == false ){
					String s = m_SaveTips.GetRandomTips();
					String str = "";
					if (s != null) {
						String element;
						UtilsLog.printdLog("SaveTips", "tips:"+s);
						// A newline, or backslash and 'n' (a line break as SaveTips.AddTips stores it),
						// splits tokens; tokens are rejoined with real newlines and no trailing one.
						StringTokenizer st = new StringTokenizer(s.replace("\\n", "\n"), "\n");
						 boolean isMoreToken = st.hasMoreTokens();
						 while(isMoreToken){
							 element = st.nextToken();
							 str += element;
							 isMoreToken = st.hasMoreTokens();
							 if (isMoreToken) {
								 str += "\n";
							 }
							 UtilsLog.printdLog("SaveTips", "component:"+element);

						 }
						 loadingTipsView.setText( str );
					} else {
						loadingTipsView.setText("");
					}
					// Listeners receive Showing just before the overlay becomes visible and the
					// animation starts.
					EventBus.getInstance().post( new LoadingScreenEvents.Showing() );
					loadingView.setVisibility(View.VISIBLE);
					loadingAnime.start();
					showLoading = true;
				}
			}
		});

	}

	@com.squareup.otto.Subscribe
	public void onRequestHide( LoadingScreenEvents.RequestHide event ){
		UtilsLog.printdLog("# HttpConnection", "stopAllIndicator");
		UtilsLog.printdLog(TAG, "stopAllIndicator [" + showLoading + "] [" + nokillLoading + "]");
		// A pending IgnoreOneHide consumes exactly this request, leaving the overlay, flag and
		// timer as they are.
		if(nokillLoading){
			nokillLoading = false;
			return;
		}
		// Clearing the flag as well as cancelling silences a timer task that is already running.
		m_LoadTimeoutFlg = false;
		if( m_loadTimer != null ){
			m_loadTimer.cancel();
			m_loadTimer = null;
		}
		handler.post( new Runnable(){
			@Override
			public void run() {
				// Hiding is posted only when the overlay is shown, so extra hide requests post
				// nothing.
				if( showLoading == true ){
				    EventBus.getInstance().post( new LoadingScreenEvents.Hiding() );
					loadingAnime.stop();
					loadingView.setVisibility(View.GONE);
					showLoading = false;
				}
			}
		});
		System.gc();
	}

	@com.squareup.otto.Subscribe
	public void onForceHide( LoadingScreenEvents.ForceHide event ){
		// Only the view is hidden: showLoading stays true and the timer keeps running, so later
		// show requests skip the overlay until a RequestHide resets the flag.
		loadingView.setVisibility(View.GONE);
	}

	@com.squareup.otto.Subscribe
	public void onIgnoreOneHide( LoadingScreenEvents.IgnoreOneHide event ){
		nokillLoading = true;
	}

	@com.squareup.otto.Subscribe
	public void onUpdateTips( LoadingScreenEvents.UpdateTips event ){
		HashMap<String, String> map = event.tips;
		// Needs a tips key; the value is URL-decoded as UTF-8 and split on commas, so "a%2Cb"
		// becomes "a,b" and stores two tips, a and b.
		if (!map.containsKey("tips")) {
			return ;
		}

		String str = map.get("tips");
		try {
			str = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] tips = str.split(",");
		for (int i = 0; i < tips.length; i++) {
			String tip = tips[i];
			m_SaveTips.AddTips(tip);
		}
	}

}
