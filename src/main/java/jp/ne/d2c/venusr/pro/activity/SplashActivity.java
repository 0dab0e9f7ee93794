/*
 * Splash screen. It first closes with a toast if the build properties match an emulator or test
 * build. Otherwise it sends an install conversion and shows a white background with the first
 * logo, then the second logo. m_Status drives the sequence. Each onAnimationEnd moves to the next
 * stage: first logo held for 3 s, fade out over 0.5 s, second logo fades in over 0.5 s, held for 3
 * s, fades out over 0.5 s, then GotoNextActivity. A touch release calls CheckStatus, which jumps
 * ahead: to the second logo from either first-logo stage, or straight to the next screen from the
 * second logo's hold or fade-out.
 */
package jp.ne.d2c.venusr.pro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.smrtbeat.SmartBeat;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.LtvManager;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.libs.SharedPreferencesWrapper;

public class SplashActivity extends Activity implements Animation.AnimationListener
{
	/** Stage */
	private static final int D2CLOGO_DISPLAY    = 0;
	private static final int D2CLOGO_DISAPPEAR  = 1;
	private static final int SQEXLOGO_APPEAR    = 2;
	private static final int SQEXLOGO_DISPLAY   = 3;
	private static final int SQEXLOGO_DISAPPEAR = 4;

	/** ステータス */
	public static final int STATUS_END = 5;

	/** FOX デバッグ */
	private static boolean isDebug = false;

	/** 現在のステータス */
	private int m_Status = D2CLOGO_DISPLAY;

	/** スプラッシュ画面ロゴ */
	private ImageView m_D2CLogo = null;
	/**
	 * Starts INVISIBLE and only becomes visible when the sequence reaches the second logo.
	 */
	private ImageView m_SqexLogo = null;

	/** TAG */
	private String TAG = "SplashActivity";

	/** Animation */
	private Animation m_CurrentAnimation = null;

	/** MainView */
	private AbsoluteLayout m_MainLayout = null;

	///////////////////////////////////////////////////
	//
	// イベント定義
	//
	///////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On a matched device the activity finishes before any view or conversion is set up.
		if (!checkDevice()) {
			finish();
		} else {
			// fox計測
			if(!isDebug){
				// Any failure in the conversion calls is swallowed so the splash still runs.
				try {
					UtilsLog.printeLog("fox", "FOX!:install");
					AdManager ad;
					ad = new AdManager(this);
					ad.sendConversion(getString(R.string.fox_run_scheme));
					LtvManager ltv = new LtvManager(ad);
					ltv.setLtvCookie();
				} catch (Exception e) {
				}
			}

			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// 白背景View生成
			View background = new View(this);
			background.setBackgroundColor(Color.WHITE);

			// D2Cロゴ画像View生成
			m_D2CLogo = new ImageView(this);
			m_D2CLogo.setBackgroundResource(R.drawable.bprogo);

			// Sqexロゴ画像View生成
			m_SqexLogo= new ImageView(this);
			m_SqexLogo.setVisibility(View.INVISIBLE);
			m_SqexLogo.setBackgroundResource(R.drawable.sqex);

			// ディスプレイサイズと画像の倍率を取得
			int width = display.getWidth();
			int height = display.getHeight();
			// Both images are scaled to full screen width. Example: width 720 and height 1280 give
			// ratio 2.25, a height of 1080 and a top of (1280-1080)/2=100 for the first logo. The
			// same screen gives ratio 1.125, a height of 135 and a top of 572 for the second.
			float d2cRatio= width/(float)320;
			float sqexRatio = width/(float)640;
			int d2cheight = (int)(480*d2cRatio);
			int sqexheight = (int)(120*sqexRatio);

			// パラメータセット
			background.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, 0));
			m_D2CLogo.setLayoutParams(new AbsoluteLayout.LayoutParams(width, d2cheight,0,(height-d2cheight)/2));
			m_SqexLogo.setLayoutParams(new AbsoluteLayout.LayoutParams(width, sqexheight, 0, (height-sqexheight)/2));

			// MainView生成、パラメータセット
			m_MainLayout = new AbsoluteLayout(this);
			m_MainLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, 0));

			// 各種View登録
			m_MainLayout.addView(background);
			m_MainLayout.addView(m_D2CLogo);
			m_MainLayout.addView(m_SqexLogo);

			// 表示
			setContentView(m_MainLayout);

			// アニメーション設定
			m_CurrentAnimation = new AlphaAnimation(1.0f, 1.0f);
			m_CurrentAnimation.setDuration(3000);
			m_CurrentAnimation.setRepeatCount(0);
			m_CurrentAnimation.setAnimationListener(this);
			m_D2CLogo.setAnimation(m_CurrentAnimation);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SmartBeat.notifyOnResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		SmartBeat.notifyOnPause(this);
	}

	/**
	 * ゲーム本編に遷移します。
	 */
	private void GotoNextActivity()
	{
		// 初回起動チェック
		SharedPreferencesWrapper preferences = new SharedPreferencesWrapper(getApplicationContext());
		// The flag is written before leaving, so MovieActivity opens only on the first run and
		// MainWebviewActivity on every later run.
		if(preferences.getBoolean("launch_movie", false)==false)
		{
			preferences.setBoolean("launch_movie", true);
			Intent intent = new Intent(SplashActivity.this, MovieActivity.class);
			UtilsLog.printdLog(TAG,"GotoMovieActivity");
			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}
		else
		{
			// 次のアクティビティ登録
			Intent intent = new Intent(SplashActivity.this, MainWebviewActivity.class);
			UtilsLog.printdLog(TAG,"GotoNextActivity");

			// ステータス遷移
			m_Status = STATUS_END;

			// アクティビティ遷移
			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}
	}

	/**
	 * ステータスチェック
	 */
	private void CheckStatus()
	{
		UtilsLog.printdLog(TAG,"CheckStatus : " +  m_Status);
		switch (m_Status) {
		case D2CLOGO_DISAPPEAR:
		// A touch during either first-logo stage skips straight to the second logo's fade-in.
		case D2CLOGO_DISPLAY:
			// アニメーション停止＆解放    

			m_CurrentAnimation.cancel();
			m_CurrentAnimation = null;

			// Sqexロゴ画像表示
			m_CurrentAnimation = new AlphaAnimation(0.0f, 1.0f);
			m_CurrentAnimation.setDuration(500);
			m_CurrentAnimation.setRepeatCount(0);
			m_CurrentAnimation.setAnimationListener(this);
			m_SqexLogo.setAnimation(m_CurrentAnimation);
			m_SqexLogo.setVisibility(View.VISIBLE);
			m_D2CLogo.setVisibility(View.GONE);
			// The logo must be detached from its old parent before it is added to the new layout;
			// Android's addView rejects a child that already has a parent.
			m_MainLayout.removeView(m_SqexLogo);

			// Sqexロゴ画像用レイアウト設定
			AbsoluteLayout layout = new AbsoluteLayout(this);

			// 白背景View生成
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			View background = new View(this);
			background.setBackgroundColor(Color.WHITE);

			// 各種セット＆表示
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(display.getWidth(), display.getHeight(), 0, 0));
			layout.addView(background);
			layout.addView(m_SqexLogo);
			setContentView(layout);

			// ステータス遷移
			m_MainLayout = null;
			// From SQEXLOGO_APPEAR the touch handler does nothing until the fade-in ends and
			// onAnimationEnd advances the stage.
			m_Status = SQEXLOGO_APPEAR;
			break;

		case SQEXLOGO_DISPLAY:
		// A touch during the second logo's hold or fade-out leaves the splash at once.
		case SQEXLOGO_DISAPPEAR:
			GotoNextActivity();
			break;

		default:
			break;
		}
	}

	/**
	 * タッチイベントをフックします。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		switch (event.getAction()){
		case MotionEvent.ACTION_UP:
			CheckStatus();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * アニメーション終了イベント
	 */
	@Override
	public void onAnimationEnd(Animation animation) {

		switch (m_Status) {
		case D2CLOGO_DISAPPEAR:
			// ステータス遷移
			m_CurrentAnimation = null;
			m_CurrentAnimation = new AlphaAnimation(0.0f, 1.0f);
			m_CurrentAnimation.setDuration(500);
			m_CurrentAnimation.setRepeatCount(0);
			m_CurrentAnimation.setAnimationListener(this);
			m_SqexLogo.setAnimation(m_CurrentAnimation);
			m_SqexLogo.setVisibility(View.VISIBLE);
			m_D2CLogo.setVisibility(View.GONE);
			m_Status = SQEXLOGO_APPEAR;
			UtilsLog.printdLog(TAG,"onAnimationEnd : D2CLOGO_DISAPPEAR");
			break;
		case SQEXLOGO_APPEAR:
			m_CurrentAnimation = null;
			m_Status = SQEXLOGO_DISPLAY;
			m_CurrentAnimation = new AlphaAnimation(1.0f, 1.0f);
			m_CurrentAnimation.setDuration(3000);
			m_CurrentAnimation.setRepeatCount(0);
			m_CurrentAnimation.setAnimationListener(this);
			m_SqexLogo.setAnimation(m_CurrentAnimation);
			UtilsLog.printdLog(TAG,"onAnimationEnd : SQEXLOGO_APPEAR");
			break;
		case SQEXLOGO_DISPLAY:
			// ステータス遷移
			m_CurrentAnimation = null;
			m_CurrentAnimation = new AlphaAnimation(1.0f, 0.0f);
			m_CurrentAnimation.setDuration(500);
			m_CurrentAnimation.setRepeatCount(0);
			m_CurrentAnimation.setAnimationListener(this);
			m_SqexLogo.setAnimation(m_CurrentAnimation);
			m_Status = SQEXLOGO_DISAPPEAR;
			UtilsLog.printdLog(TAG,"onAnimationEnd : SQEXLOGO_DISPLAY");
			break;
		case SQEXLOGO_DISAPPEAR:
			m_SqexLogo.setVisibility(View.INVISIBLE);
			GotoNextActivity();
			break;
		// Reached for D2CLOGO_DISPLAY, which has no case of its own, when the first 3-second hold
		// ends.
		default:
			// D2Cロゴのフェードアウト開始
			m_CurrentAnimation = null;
			m_CurrentAnimation = new AlphaAnimation(1.0f, 0.0f);
			m_CurrentAnimation.setDuration(500);
			m_CurrentAnimation.setRepeatCount(0);
			m_CurrentAnimation.setAnimationListener(this);
			m_D2CLogo.setAnimation(m_CurrentAnimation);
			m_Status = D2CLOGO_DISAPPEAR;
			UtilsLog.printdLog(TAG,"onAnimationEnd : D2CLOGO_DISPLAY");
			break;
		}
	}

	/**
	 * アニメーション繰り返しイベント(未使用)
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * アニメーション準備イベント(未使用)
	 */
	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * エミュレータチェック
	 */
	private boolean checkDevice() {
		boolean isCheck = true;

		// Any one substring match among these six build properties is enough to reject the device.
		if (Build.FINGERPRINT.contains("test-keys") ||
				Build.HARDWARE.contains("unknown") ||
				Build.HOST.contains("genymobile") ||
				Build.MANUFACTURER.contains("Genymotion") ||
				Build.TAGS.contains("test-keys") ||
				Build.TYPE.contains("debug")) {
			Toast.makeText(this, getString(R.string.msg_launch_err), Toast.LENGTH_LONG).show();
			isCheck = false;
		}

		return isCheck;
	}
}
