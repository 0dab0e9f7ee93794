/*
 * Fragment that builds a full-screen loading overlay on the activity, with a looping frame
 * animation and a random tip, and shows or hides it in response to event-bus requests. RequestShow
 * starts a 45-second timeout that posts ConnectionEvents.TimedOut unless a RequestHide arrives
 * first, and IgnoreOneHide makes the next RequestHide a no-op. UpdateTips adds comma-separated
 * tips to SaveTips. Visibility changes run through a Handler and are announced with Showing and
 * Hiding events.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.annotation.SuppressLint;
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

import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.SaveTips;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.pro.event.ConnectionEvents;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.pro.event.LoadingScreenEvents;

public class LoadingScreenFragment extends Fragment {
    private static final String TAG = "LoadingScreenFragment.";

    // loading
    private View loadingView;
    private AnimationDrawable loadingAnime;
    private ImageView loadingAnimeView;

    public SaveTips m_SaveTips = null;
    /**
     * Tracks whether the overlay is shown; it is checked and set inside the posted runnables, so
     * repeated show or hide requests do nothing.
     */
    public boolean showLoading = false;
    private TextView loadingTipsView = null;
    /**
     * Set by IgnoreOneHide; consumes exactly one RequestHide.
     */
    private boolean nokillLoading = false;

    //ロードのタイムアウト
    private boolean m_LoadTimeoutFlg = false;
    /**
     * Start time of the latest show request; a timeout task fires only if this still matches the
     * value it captured.
     */
    private long m_LoadTimerId = 0;
    private Timer m_loadTimer;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final Activity activity = getActivity();

        // TIPS
        m_SaveTips = new SaveTips(activity);
        m_SaveTips.Load();

        // add loading view
        FrameLayout layout = (FrameLayout) activity.findViewById(R.layout.loading_layout);
        loadingView = activity.getLayoutInflater().inflate(R.layout.loading_layout, layout);
        ViewGroup.LayoutParams loadingParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Added to the activity's content above its existing views, matching its size.
        activity.addContentView(loadingView, loadingParam);
        loadingView.setClickable(false);
        // Consuming every touch keeps taps from reaching views underneath while the overlay is
        // visible.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        loadingTipsView = (TextView) loadingView.findViewById(R.id.loading_tips);
        loadingTipsView.setTypeface(((MainWebviewActivity)activity).getFontType());
        loadingAnimeView = (ImageView) loadingView.findViewById(R.id.loading_view);

        // アニメーション初期化
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        TypedArray loadingAnimeImages = getResources().obtainTypedArray(R.array.loading_animation_drawable);
        loadingAnime = new AnimationDrawable();
        for (int i = 0; i < loadingAnimeImages.length(); i++) {
			Bitmap bitmap = BitmapFactory.decodeResource(
				getResources(),
				loadingAnimeImages.getResourceId(i, R.drawable.loading_00000),
				options);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
			// Each frame lasts 80 ms, so 10 frames make one 800 ms cycle; setOneShot(false) below
			// keeps it looping.
			loadingAnime.addFrame(bitmapDrawable, 80);
        }
        loadingAnime.setOneShot(false);
        loadingAnimeView.setImageDrawable(loadingAnime);
        loadingAnimeView.setScaleType(ImageView.ScaleType.FIT_XY);
        loadingAnimeImages.recycle();

        // Starts hidden; the request below decides whether it appears.
        loadingView.setVisibility(View.GONE);
        showLoading = false;

        // Called directly because the fragment is not registered on the bus until onStart.
        onRequestShow(new LoadingScreenEvents.RequestShow());
        // No view is returned for the fragment itself; the overlay lives in the activity's content
        // view.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // イベントBusの受け取り口を登録
        EventBus.getInstance().register(this);

        EventBus.getInstance().postOnMainThread(
                new FragmentReadyEvent(this));
    }

    @Override
    public void onStop() {
        super.onStop();

        // イベントBusの受け取り口を解除
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onRequestShow(LoadingScreenEvents.RequestShow event) {

    	//スプラッシュ処理が終了してからアニメーションさせる
        if( ((MainWebviewActivity) getActivity()).getPrefsWrapper().getBoolean("launch_movie", false) ){

            // ロード画面のタイムアウト設定
            m_LoadTimeoutFlg = true;
            m_LoadTimerId = System.currentTimeMillis();
            // A later show overwrites m_LoadTimerId, so this task's captured copy no longer
            // matches and it stays silent.
            final long loadTimerId = m_LoadTimerId;
            m_loadTimer = new Timer();
            m_loadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, hence postOnMainThread; the flag is cleared by
                    // onRequestHide.
                    if( m_LoadTimeoutFlg ) {
                        // 時間内にロード完了が出来なかった場合
                        if( loadTimerId == m_LoadTimerId ) {
                            // タイムアウトメッセージ出力
                            EventBus.getInstance().postOnMainThread(
                            		new ConnectionEvents.TimedOut());
                        }
                    }
                }
            }, 45000L);

            UtilsLog.printdLog(TAG, "startAllIndicator [" + showLoading + "]");

            // Visibility and animation changes run through the Handler, while the timeout above
            // runs on its own Timer.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (showLoading == false) {
                        String tips = m_SaveTips.GetRandomTips();

                        // Tipsをセットする
                        if (tips != null) {
                            UtilsLog.printdLog("SaveTips", "tips:" + tips);

                            // Tokens between the delimiter characters are joined with real line
                            // breaks, with no break after the last one; StringTokenizer drops
                            // empty tokens.
                            StringTokenizer component = new StringTokenizer(tips,"\\n");
                            String tipsComment = "";
                            boolean flag = component.hasMoreTokens();
                            while (flag) {
                                String comment = component.nextToken();
                                tipsComment += comment;
                                flag = component.hasMoreTokens();
                                if (flag) {
                                    tipsComment += "\n";
                                }
                                UtilsLog.printdLog("SaveTips", "component:" + comment);
                            }
                            loadingTipsView.setText(tipsComment);
                        } else {
                            loadingTipsView.setText("");
                        }

                        // Showing is posted synchronously before the overlay becomes visible.
                        EventBus.getInstance().post(
                                new LoadingScreenEvents.Showing());

                        loadingView.setVisibility(View.VISIBLE);
                        loadingAnime.start();

                        showLoading = true;
                    }
                }
            });
        }
    }

    @Subscribe
    public void onRequestHide(LoadingScreenEvents.RequestHide event) {
        UtilsLog.printdLog("# HttpConnection", "stopAllIndicator");
        UtilsLog.printdLog(TAG, "stopAllIndicator [" + showLoading + "] ["
        		+ nokillLoading + "]");

        // ローディングを抑制している場合は解除のみ
        if( nokillLoading ) {
            nokillLoading = false;
            return;
        }

        // ロード終了
        m_LoadTimeoutFlg = false;

        // タイマーを停める
        if( m_loadTimer != null ) {
            // Cancelling and clearing the timer means a later hide finds nothing to cancel.
            m_loadTimer.cancel();
            m_loadTimer = null;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {

                // Only an overlay that is shown is hidden, so Hiding is posted once per shown
                // overlay.
                if( showLoading ) {
                	EventBus.getInstance().post(
                            new LoadingScreenEvents.Hiding());

                    loadingAnime.stop();
                    loadingView.setVisibility(View.GONE);

                    showLoading = false;
                }
            }
        });

        // Requests garbage collection after every hide request that is not suppressed.
        System.gc(); // GC回す
    }

    @Subscribe
    public void onForceHide(LoadingScreenEvents.ForceHide event) {
        // Only hides the view: showLoading, the animation and the timeout are left as they are. A
        // later RequestShow will therefore not show the overlay again until a RequestHide resets
        // the flag.
        loadingView.setVisibility(View.GONE);
    }

    // ロード画面抑制フラグ
    @Subscribe
    public void onIgnoreOneHide(LoadingScreenEvents.IgnoreOneHide event) {
        nokillLoading = true;
    }
    
    @Subscribe
    public void onUpdateTips(LoadingScreenEvents.UpdateTips event) {
        HashMap<String, String> queryMap = event.tips;

        // tips
        if (queryMap.containsKey("tips")) {
            String jsonTips = queryMap.get("tips");
            try {
                // If decoding fails, the raw value is kept.
                jsonTips = URLDecoder.decode(jsonTips,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Each comma-separated piece, e.g. 'a,b' giving two, is added to SaveTips as its own
            // tip; duplicates are passed on as they come.
            String[] tipsArray = jsonTips.split(",");
            for (int i=0;i < tipsArray.length;i++) {
                String comment = tipsArray[i];
                m_SaveTips.AddTips(comment);
            }
        }
    }

}
