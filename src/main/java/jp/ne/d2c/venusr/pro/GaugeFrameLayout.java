package jp.ne.d2c.venusr.pro;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * ゲージ表示レイアウト補助クラス.
 * <p/>
 */
public class GaugeFrameLayout extends FrameLayout {
	public static final String TAG = "# GaugeFrameLayout";

	/**
	 * The bar scale animation runs for 500 ms.
	 */
	public static final int BAR_ANIMATION_DURATION = 500;
	public static final int UPDATE_INTERVAL_MS = 34;
	public static final int HEAL_SPAN_MS = 60 * 1000;

	private int max;
	private int target;
	private int now;
	private float scale;
	private int count;
	private Handler handler;

	private Handler m_HealHandler = null;

	private ImageView bar;

	private int height = 0;
	private int width = 0;

	public GaugeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初期化.
	 */
	public void init(int barId) {

		bar = (ImageView) findViewById(barId);
		now = -1;
		target = -1;
		max = -1;
		scale = 1f;
		height = getLayoutParams().height;
		// A full bar (scale 1) is 1.5 times the container's layout width. The size is read once
		// here, so later changes to this view's layout params do not affect it.
		width = ((int) (getLayoutParams().width * 1.5f));

		// The bar starts at zero width until the first update loop or stopHandler sets it.
		bar.setLayoutParams(new FrameLayout.LayoutParams(0, height));
	}

	public int GetTarget() {
		return target;
	}

	/**
	 * ゲージの表示数値を設定.
	 */
	public synchronized void setNum(int _num, boolean _bParamUpdate) {
		// Animationセット処理
		if (max > 0) {
			handler = null;
			// Example: 30 of a max of 120 gives 0.25. The update loop sets the bar's layout width to
			// width * sc, so the animation scales that width from the previous scale's share to 1.
			float sc = (float) _num / max;
			ScaleAnimation animation = new ScaleAnimation(sc > 0 ? scale / sc : 1, 1, 1, 1);
			animation.setDuration(BAR_ANIMATION_DURATION);
			animation.setFillAfter(true);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.cancel();
			bar.startAnimation(animation);
			scale = sc;
			target = _num;
			count = 0;
			startHandler(_bParamUpdate);
		}
	}

	/**
	 * 最大値の設定.<br>
	 * 現在の値が負の場合、現在の値は最大値に合わせる.
	 */
	public void setMax(int _max) {
		max = _max;
		// Only the first call, while now is still -1 from init, fills the gauge to max.
		if (now < 0) {
			now = max;
		}
	}

	public void stopHandler() {
		handler = null;
		m_HealHandler = null;
		now = target;

		try {
			bar.setLayoutParams(new FrameLayout.LayoutParams((int) (width * (float) now / max), height));
			// 幅取得
		} catch (ArithmeticException e) {
			e.printStackTrace();
		}
	}

	public void startHandler(boolean _bParamUpdate) {
		if (handler == null) {
			handler = new Handler();
			handler.postDelayed(updateNum, UPDATE_INTERVAL_MS);
		}
		if (_bParamUpdate) {
			if (m_HealHandler == null) {
				m_HealHandler = new Handler();
			}
			// Each call with true schedules another heal tick 60 s later.
			m_HealHandler.postDelayed(healNum, HEAL_SPAN_MS);
		}
	}

	private Runnable healNum = new Runnable() {

		// Each heal tick raises target by 1 and stops once target reaches max.
		public void run() {
			if (m_HealHandler != null) {
				m_HealHandler.removeCallbacks(healNum);

				if (target < max) {

					setNum(target + 1, true);

					m_HealHandler.postDelayed(healNum, HEAL_SPAN_MS);
				}
			}
		}
	};

	private Runnable updateNum = new Runnable() {
		public void run() {
			// Once handler is null, a callback that was already posted does nothing.
			if (handler != null) {
				count++;

				bar.setLayoutParams(new FrameLayout.LayoutParams((int) (width * scale), height));

				// The loop ends on the 11th tick, about 374 ms at 34 ms per tick. now then catches
				// up to target.
				if (count > 10) {
					count = 0;
					now = target;
					handler = null;
					// 終わり
				} else {
					handler.removeCallbacks(updateNum);
					handler.postDelayed(updateNum, UPDATE_INTERVAL_MS);
				}
			}
		}
	};
}
