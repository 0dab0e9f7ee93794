/*
 * Drives the footer's navigation buttons and the back and reload buttons inside this layout. After
 * inflation, call setActivity with a MainWebviewActivity, then call init() once the children
 * exist. init finds six ImageViews, gives them their normal images, and attaches a click listener
 * and a touch listener to each. Touch listeners swap between pressed and normal images. Click
 * listeners either call the activity's ChangeToMenu or post LinkEvents through EventBus on the
 * main thread. lock and unLock remove and restore only the click listeners.
 */
package jp.ne.d2c.venusr.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.ne.d2c.venusr.pro.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.LinkEvents;

/**
 * 
 * フッターレイアウト上の各ボタンをコントロールする
 *
 */
@SuppressLint("ClickableViewAccessibility")
public class FooterFrameLayout extends FrameLayout {
	private String TAG = "# FooterFrameLayout";
	/**
	 * Context from the constructor; the click listeners use it to resolve URL string resources.
	 */
	private Context mContext;
	/**
	 * Set through setActivity; the menu and back handlers cast it to MainWebviewActivity, so it
	 * must be that type and be set before those buttons are pressed.
	 */
	private Activity webviewActivity;
	
	private ImageView menuBtn;
	private ImageView mypageBtn;
	private ImageView gachaBtn;
	private ImageView cardBtn;
	private ImageView backBtn;
	private ImageView reloadBtn;
	
	private View.OnTouchListener menuBtnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.navibtn_menu_on);
					UtilsLog.printdLog(TAG,"Menu up!!!!");
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.navibtn_menu);
					UtilsLog.printdLog(TAG,"Menu down!!!!");
					break;
			}
			// Returning false leaves the event unconsumed, so the click listener still runs after
			// the image swap.
			return false;
		}
	};
	
	private View.OnTouchListener myPageBtnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.navibtn_my_on);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.navibtn_my);
					break;
			}
			return false;
		}
	};
	
	private View.OnTouchListener gachaBtnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.navibtn_gacha_on);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.navibtn_gacha);
					break;
			}
			return false;
		}
	};
	
	private View.OnTouchListener cardBtnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.navibtn_megami_on);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.navibtn_megami);
					break;
			}
			return false;
		}
	};
	
	private View.OnTouchListener backBtnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:{
					v.setBackgroundResource(R.drawable.btn_back_page_on);
					// Back navigation happens here on ACTION_DOWN, not in a click listener.
					MainWebviewActivity activity = (MainWebviewActivity)webviewActivity;
					activity.goBack();
					break;
				}case MotionEvent.ACTION_UP:{
					v.setBackgroundResource(R.drawable.btn_back_page);
					break;
				}
			}
			// Returning true consumes every touch, so the click listener set for this button never
			// runs.
			return true;
		}
	};
	
	private View.OnTouchListener reloadBtnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:{
					v.setBackgroundResource(R.drawable.btn_reload_on);
					break;
				}case MotionEvent.ACTION_UP:{
					v.setBackgroundResource(R.drawable.btn_reload);
					break;
				}
			}
			return false;
		}
	};

	/**
	 * メニューボタンのリスナー
	 * Viewを切り替える
	 **/
	private OnClickListener menuBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MainWebviewActivity activity = (MainWebviewActivity)webviewActivity;
			activity.ChangeToMenu();
		}
	};

	/**
	 * マイページボタンのリスナー
	 * */
	private OnClickListener mypageBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Posts a Click event for the resource URL with method "GET" and a null third
			// argument; the button never loads the page directly.
			EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(mContext, R.string.url_mypage), "GET", null));
		}
	};

	/**
	 * ガチャボタンのリスナー
	 * */
	private OnClickListener gachaListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(mContext, R.string.url_gacha), "GET", null));
		}
	};

	/**
	 * 女神ボタンのリスナー
	 * */
	private OnClickListener cardBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			EventBus.getInstance().postOnMainThread(new LinkEvents.Click(Util.getUrl(mContext, R.string.url_card), "GET", null));
		}
	};

	// 現在未使用
	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * 全画面リロードボタンのリスナー
	 * */
	private OnClickListener reloadBtnListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			EventBus.getInstance().postOnMainThread(new LinkEvents.Reload());
		}
	};

	/**
	 * This is the only constructor, the one used when inflating from XML. Buttons are not looked
	 * up here because init() does that.
	 */
	public FooterFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

	}

	public void setActivity(Activity _webviewActivity) {
		this.webviewActivity = _webviewActivity;
	};

	public void init() {
		menuBtn = (ImageView) findViewById(R.id.footer_btn_menu);
		mypageBtn = (ImageView) findViewById(R.id.footer_btn_mypage);
		gachaBtn = (ImageView) findViewById(R.id.footer_btn_gacha);
		cardBtn = (ImageView) findViewById(R.id.footer_btn_card);
		backBtn = (ImageView) findViewById(R.id.header_btn_back);
		// findViewById searches only this layout's subtree, so both header ids must be descendants
		// of it, or the calls below fail on null.
		reloadBtn = (ImageView) findViewById(R.id.header_btn_reload);
		
		menuBtn.setBackgroundResource(R.drawable.navibtn_menu);
		mypageBtn.setBackgroundResource(R.drawable.navibtn_my);
		gachaBtn.setBackgroundResource(R.drawable.navibtn_gacha);
		cardBtn.setBackgroundResource(R.drawable.navibtn_megami);
		backBtn.setBackgroundResource(R.drawable.btn_back_page);
		reloadBtn.setBackgroundResource(R.drawable.btn_reload);
		
		// The same listener instances are reused by unLock, so restoring them brings back exactly
		// this setup.
		menuBtn.setOnClickListener(menuBtnListener);
		mypageBtn.setOnClickListener(mypageBtnListener);
		gachaBtn.setOnClickListener(gachaListener);
		cardBtn.setOnClickListener(cardBtnListener);
		backBtn.setOnClickListener(backListener);
		reloadBtn.setOnClickListener(reloadBtnListener);
		
		menuBtn.setOnTouchListener(menuBtnTouchListener);
		mypageBtn.setOnTouchListener(myPageBtnTouchListener);
		gachaBtn.setOnTouchListener(gachaBtnTouchListener);
		cardBtn.setOnTouchListener(cardBtnTouchListener);
		backBtn.setOnTouchListener(backBtnTouchListener);
		reloadBtn.setOnTouchListener(reloadBtnTouchListener);
	}
	
	/**
	 * Must follow init(); before that the button fields are null.
	 */
	public void unLock(){
		menuBtn.setOnClickListener(menuBtnListener);
		mypageBtn.setOnClickListener(mypageBtnListener);
		gachaBtn.setOnClickListener(gachaListener);
		cardBtn.setOnClickListener(cardBtnListener);
		backBtn.setOnClickListener(backListener);
		reloadBtn.setOnClickListener(reloadBtnListener);
	}
	
	/**
	 * Touch listeners stay attached, so pressed images still swap while locked, and the back
	 * button's goBack, which runs from its touch listener, is not blocked.
	 */
	public void lock(){
		menuBtn.setOnClickListener(null);
		mypageBtn.setOnClickListener(null);
		gachaBtn.setOnClickListener(null);
		cardBtn.setOnClickListener(null);
		backBtn.setOnClickListener(null);
		reloadBtn.setOnClickListener(null);
	}
}
