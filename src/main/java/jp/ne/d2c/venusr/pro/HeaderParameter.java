package jp.ne.d2c.venusr.pro;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * ヘッダのパラメータ数値表示クラス.
 * <p/>
 */
public class HeaderParameter extends TextView {
	private Handler m_Handler = null;
	private int m_nCurrent = 0;
	private int m_nDest = 0;

	public HeaderParameter(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ.
	 */
	public HeaderParameter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * When the value is already shown, the text is only redrawn.
	 */
	public void StartHandler(int _nDest) {
		if ((_nDest == m_nDest) && (m_nDest == m_nCurrent)) {
			StopHandler();
		}
		else {
			if (m_Handler != null) {
				m_Handler.removeCallbacks(updateParameter);
			}
			else {
				m_Handler = new Handler();
			}
			m_nDest = _nDest;
			m_Handler.postDelayed(updateParameter, 34L);
		}
	}

	public void StopHandler() {
		m_nCurrent = m_nDest;
		setText(Integer.toString(m_nCurrent));
		m_Handler = null;
	}

	private Runnable updateParameter = new Runnable() {
		public void run() {
			int nStep = 0;

			// Each tick moves one tenth of the gap, e.g. a gap of 1000 moves 100. When that step
			// is 10 or less, the value jumps straight to the destination.
			nStep = Math.abs(m_nDest - m_nCurrent);
			nStep /= 10;

			if (m_nCurrent < m_nDest) {
				m_nCurrent += nStep;
			}
			else if (m_nCurrent > m_nDest) {
				m_nCurrent -= nStep;
			}

			if (nStep <= 10) {
				nStep = 0;
				m_nCurrent = m_nDest;
			}

			setText(Integer.toString(m_nCurrent));

			if (nStep != 0) {
				// This schedules the next tick 34 ms later.
				StartHandler(m_nDest);
			}
		}
	};
}
