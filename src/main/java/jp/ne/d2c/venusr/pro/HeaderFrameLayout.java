package jp.ne.d2c.venusr.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import jp.ne.d2c.venusr.pro.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.LinkEvents;

/**
 * ヘッダ部位レイアウト.
 * <p/>
 */
public class HeaderFrameLayout extends FrameLayout {
	private String TAG = "# HeaderFrameLayout";
	// フレーム表示シーケンス間隔（ミリ秒）
	public static int UPDATE_INTERVAL_MS = 500;
	public static int UPDATE_PARAM_INTERVAL_MS = 34;

	private Activity webviewActivity;
	// ギルドボタン
	private FrameLayout guildBtn;

	// ギルド終了ボタン
	private ImageView guildEndBtn;

	// ギルド海戦ボタン
	private ImageView guildNormalBtn;

	private ImageButton toGuildButton = null;
	private ImageView guildGlareView;

	// 海戦関連
	private ImageView kaisenColon;
	private ImageView kaisenColon2;
	private NumImageView kaisenLeft1;
	private NumImageView kaisenLeft2;
	private NumImageView kaisenCenter1;
	private NumImageView kaisenCenter2;
	private NumImageView kaisenRight1;
	private NumImageView kaisenRight2;

	private long targetTimeStamp = 0;
	private long restMSec = 0;
	private Handler handler = null;

	private GaugeFrameLayout expGauge;

	public long GetRestMSec() {
		return restMSec;
	}

	/**
	 * コンストラクタ.
	 */
	public HeaderFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The click listener uses this context to build the guild URL.
		mContext = context;
	}

	public void setActivity(Activity _webviewActivity) {
		this.webviewActivity = _webviewActivity;
	}

	private TextView txtUserName;
	private HeaderParameter numStoneText;
	private HeaderParameter numLevelText;
	private TextView txtParty;
	private Context mContext;

	/**
	 * ビューの初期化とクリックリスナーのセット.
	 */
	public void init() {
		// setActivity must be called first. The typeface comes from that activity, which must be a
		// MainWebviewActivity.
		guildBtn = (FrameLayout) findViewById(R.id.guild_btn);

		// ギルド終了（エンド）画像
		guildEndBtn = (ImageView) guildBtn.findViewById(R.id.header_guild_end);

		guildNormalBtn = (ImageView) guildBtn.findViewById(R.id.btn_guild);

		// ギルドボタン
		toGuildButton = (ImageButton) findViewById(R.id.toGuildButton);

		guildBtn.setOnClickListener(guildBtnListener);

		txtUserName = (TextView) findViewById(R.id.user_name);
		numStoneText = (HeaderParameter) findViewById(R.id.num_coin);

		numLevelText = (HeaderParameter) findViewById(R.id.num_lv);

		txtParty = (TextView) findViewById(R.id.team_name);

		Typeface t = ((MainWebviewActivity) webviewActivity).getFontType();

		txtUserName.setTypeface(t);
		numStoneText.setTypeface(t);
		numLevelText.setTypeface(t);
		txtParty.setTypeface(t);

		txtUserName.setText("");
		txtParty.setText("");
		numLevelText.setText("");
		numStoneText.setText("");

		guildGlareView = (ImageView) findViewById(R.id.header_guild_glare);

		// 海戦関連
		kaisenColon = (ImageView) findViewById(R.id.num_kaisen_colon);
		kaisenColon2 = (ImageView) findViewById(R.id.num_kaisen_colon2);
		kaisenLeft1 = (NumImageView) findViewById(R.id.num_kaisen_left_1);
		kaisenLeft2 = (NumImageView) findViewById(R.id.num_kaisen_left_2);
		kaisenCenter1 = (NumImageView) findViewById(R.id.num_kaisen_center_1);
		kaisenCenter2 = (NumImageView) findViewById(R.id.num_kaisen_center_2);
		kaisenRight1 = (NumImageView) findViewById(R.id.num_kaisen_right_1);
		kaisenRight2 = (NumImageView) findViewById(R.id.num_kaisen_right_2);
		kaisenColon.setVisibility(View.VISIBLE);
		kaisenColon2.setVisibility(View.VISIBLE);

		expGauge = (GaugeFrameLayout) findViewById(R.id.gauge_exp_container);
		// The gauge takes its size from its layout params at this point.
		expGauge.init(R.id.bar_exp_blue);

		SetGuildTimerVisible(View.GONE);

		SetGuildEndButtonVisible(View.GONE);

		// The header starts hidden, with the timer and the end button also hidden.
		setVisibility(View.GONE);
	}

	public void UpdateSize(int _nWidth, int _nHeight) {
		// Guild button images scale to 0.28125 of the given size, e.g. a width of 640 gives 180.
		// The top margin is -(int)(9 * 0.28125 * 2) = -5 px on every screen.
		float fResizeRate = 0.28125f;
		// ギルド対戦ボタン
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) guildBtn.findViewById(R.id.btn_guild)
				.getLayoutParams();

		// The params object is changed in place.
		params.setMargins(0, -(int) (9 * fResizeRate * 2), 0, 0);// left,top,right,bottom

		params.width = ((int) (_nWidth * fResizeRate));
		params.height = ((int) (_nHeight * fResizeRate));

		// ギルド対戦終了ボタン
		params = (FrameLayout.LayoutParams) guildBtn.findViewById(R.id.header_guild_end).getLayoutParams();

		params.setMargins(0, -(int) (9 * fResizeRate * 2), 0, 0);// left,top,right,bottom

		params.width = ((int) (_nWidth * fResizeRate));
		params.height = ((int) (_nHeight * fResizeRate));

		// ギルド対戦ボタンの光
		params = (FrameLayout.LayoutParams) guildGlareView.getLayoutParams();

		params.setMargins(0, -(int) (9 * fResizeRate * 2), 0, 0);// left,top,right,bottom

		params.width = ((int) (_nWidth * fResizeRate));
		params.height = ((int) (_nHeight * fResizeRate));

		// 名前などのレイアウト
		LinearLayout liLayout = (LinearLayout) findViewById(R.id.userNameLayout);
		params = (FrameLayout.LayoutParams) liLayout.getLayoutParams();
		// Offsets are on a 320x480 grid, e.g. a 7/320 left margin is 14 px on a 640-wide screen.
		params.setMargins((int) (7 * _nWidth / 320.0f), (int) (13 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom
		params.width = ((int) (100 * _nWidth / 320.0f));
		params.height = ((int) (26 * _nHeight / 480.0f));
		liLayout.setLayoutParams(params);

		// LVテキストの位置設定
		params = (FrameLayout.LayoutParams) numLevelText.getLayoutParams();

		params.setMargins((int) (30 * _nWidth / 320.0f), (int) (32 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom

		params = (FrameLayout.LayoutParams) numStoneText.getLayoutParams();

		params.setMargins((int) (73 * _nWidth / 320.0f), (int) (32 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom

		// ギルドへのボタン
		params = (FrameLayout.LayoutParams) toGuildButton.getLayoutParams();
		params.setMargins(0, (int) (10 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom

		// This button uses a 640x960 grid, so a width of 640 gives exactly 210.
		params.width = ((int) (210 * _nWidth / 640.0f));
		params.height = ((int) (100 * _nHeight / 960.0f));

		toGuildButton.setLayoutParams(params);

		// 戦旗
		ImageView img = (ImageView) findViewById(R.id.header_guildbadge);
		params = (FrameLayout.LayoutParams) img.getLayoutParams();
		params.setMargins(0, (int) (3 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom

		params.width = ((int) (44 * _nWidth / 640.0f));
		params.height = ((int) (46 * _nHeight / 960.0f));

		img.setLayoutParams(params);

		// 戦旗の数字
		img = (ImageView) findViewById(R.id.header_guildbadge_number);
		params = (FrameLayout.LayoutParams) img.getLayoutParams();
		params.width = ((int) (44 * _nWidth / 640.0f));
		params.height = ((int) (46 * _nHeight / 960.0f));

		params.setMargins(0, (int) (3 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom

		img.setLayoutParams(params);

		// チーム名
		liLayout = (LinearLayout) findViewById(R.id.teamNameLayout);
		params = (FrameLayout.LayoutParams) liLayout.getLayoutParams();
		params.setMargins((int) (222 * _nWidth / 320.0f), (int) (38 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom
		liLayout.setLayoutParams(params);

		// 経験値ゲージ
		params = (FrameLayout.LayoutParams) expGauge.getLayoutParams();
		params.setMargins((int) (32 * _nWidth / 320.0f), (int) (48 * _nHeight / 480.0f), 0, 0); // ポジショニング
		params.width = ((int) (72 * _nWidth / 320.0f));
		params.height = ((int) (6 * _nHeight / 480.0f));

		expGauge.setLayoutParams(params);

		// ギルド海戦時間
		liLayout = (LinearLayout) findViewById(R.id.num_kaisen);
		params = (FrameLayout.LayoutParams) liLayout.getLayoutParams();
		params.setMargins(0, (int) (5 * _nHeight / 480.0f), 0, 0);// left,top,right,bottom

	}

	/**
	 * ギルドタイマーの表示
	 */
	public void SetGuildTimerVisible(int _nVisible) {
		kaisenColon.setVisibility(_nVisible);
		kaisenColon2.setVisibility(_nVisible);
		kaisenLeft1.setVisibility(_nVisible);
		kaisenLeft2.setVisibility(_nVisible);
		kaisenCenter1.setVisibility(_nVisible);
		kaisenCenter2.setVisibility(_nVisible);
		kaisenRight1.setVisibility(_nVisible);
		kaisenRight2.setVisibility(_nVisible);

	}

	public void SetGuildEndButtonVisible(int _nVisible) {
		guildEndBtn.setVisibility(_nVisible);

		UtilsLog.printdLog(TAG, "SetGuildEndButtonVisible" + _nVisible);

		// The end image and the normal guild image are never shown together.
		if (_nVisible == View.VISIBLE) {
			guildNormalBtn.setVisibility(View.GONE);
		}
		else {
			guildNormalBtn.setVisibility(View.VISIBLE);
		}
	}

	public void updateParam(HashMap<String, String> _hmParam) {
		// The text "null" counts as no value and hides the view. A non-numeric value throws
		// NumberFormatException out of this method.
		if (_hmParam.containsKey("stone")) {
			if (_hmParam.get("stone") != null && !_hmParam.get("stone").equals("null")) {

				numStoneText.StartHandler(Integer.valueOf(_hmParam.get("stone")));

				numStoneText.setVisibility(View.VISIBLE);
			}
			else {
				numStoneText.setVisibility(View.INVISIBLE);
			}
		}

		if (_hmParam.containsKey("lv")) {
			if (_hmParam.get("lv") != null && !_hmParam.get("lv").equals("null")) {

				numLevelText.StartHandler(Integer.valueOf(_hmParam.get("lv")));
				numLevelText.setVisibility(View.VISIBLE);
			}
			else {
				numLevelText.setVisibility(View.INVISIBLE);
			}
		}

		// This must come before "exp", because setNum does nothing while max is not positive.
		if (_hmParam.containsKey("nextexp")) {
			// 次の経験値の設定
			expGauge.setMax(Integer.valueOf(_hmParam.get("nextexp")));
		}

		if (_hmParam.containsKey("exp")) {
			expGauge.setNum(Integer.valueOf(_hmParam.get("exp")), false);
		}

		if (_hmParam.containsKey("party")) {
			try {
				if (_hmParam.get("party") != null && !_hmParam.get("party").equals("null")) {
					// Party and player names arrive URL-encoded as UTF-8.
					txtParty.setText(URLDecoder.decode(_hmParam.get("party"), "UTF-8"));

					txtParty.setVisibility(View.VISIBLE);
				}
				else {
					txtParty.setVisibility(View.INVISIBLE);
				}

			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (_hmParam.containsKey("pname")) {
			// プレイヤー名 ヘッダーに表示
			try {
				if (_hmParam.get("pname") != null && !_hmParam.get("pname").equals("null")) {
					txtUserName.setVisibility(View.VISIBLE);
					txtUserName.setText(URLDecoder.decode(_hmParam.get("pname"), "UTF-8"));
				}
				else {
					txtUserName.setVisibility(View.INVISIBLE);
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			}
		}

		if ((_hmParam.containsKey("time")) && (_hmParam.get("time") != null)
				&& !(_hmParam.get("time").equals("null"))) {
			// "time" is in seconds. It becomes a millisecond deadline, and a deadline already past
			// leaves 0 remaining.
			targetTimeStamp = Long.valueOf(_hmParam.get("time")) * 1000L;
			if (targetTimeStamp > System.currentTimeMillis()) {
				restMSec = targetTimeStamp - System.currentTimeMillis();
			}
			else {
				restMSec = 0;
			}
		}
	}

	/**
	 * ギルドボタンのクリックを有効化
	 */
	public void unLock() {
		// Clicks are enabled again with the same listener that init sets.
		guildBtn.setOnClickListener(guildBtnListener);
	}

	/**
	 * ギルドボタンのクリックを無効化
	 */
	public void lock() {
		guildBtn.setOnClickListener(null);
	}

	/**
	 * パラメータ変動UI更新停止
	 */
	public void stopHandler() {
		// The countdown callback draws nothing once handler is null, and it is not posted again.
		handler = null;
		numStoneText.StopHandler();
		numLevelText.StopHandler();
	}

	/**
	 * 海戦タイマー更新開始
	 */
	public void startHandler() {
		// A second call while the countdown is running does not start a second loop.
		if (handler == null) {
			handler = new Handler();
			handler.postDelayed(updateTime, UPDATE_INTERVAL_MS);
		}
	}

	private OnClickListener guildBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			UtilsLog.printdLog(TAG + "guildBtnListener", "guildBtnListener start");

			EventBus.getInstance()
					.postOnMainThread(
							new LinkEvents.Click(Util.getUrl(mContext, R.string.url_gvg), "GET", null));
		}
	};

	/**
	 * This runs every 500 ms. The remaining time is taken from the stored deadline on each run,
	 * clamped at 0, so a restart after stopHandler shows the time that really remains.
	 */
	private Runnable updateTime = new Runnable() {
		public void run() {
			int nNumHour = 0;
			int nNumMinute = 0;
			int nNumSecond = 0;

			if (restMSec > 0) {
				restMSec = targetTimeStamp - System.currentTimeMillis();
				if (restMSec < 0) {
					restMSec = 0;
				}
			}

			if (handler != null) {
				// Example: 3,725,000 ms gives 1 h 2 min 5 s. The *1 views hold the ones digits and
				// the *2 views the tens digits.
				nNumHour = (int) (restMSec / (1000 * 60 * 60));
				nNumMinute = (int) (restMSec / (1000 * 60)) % 60;
				nNumSecond = (int) (restMSec / 1000) % 60;

				int nRestValue = nNumHour % 10;
				kaisenLeft1.setNum(nRestValue);

				if (nNumHour > 9) {
					nNumHour = nNumHour / 10;
					nRestValue = nNumHour % 10;
					kaisenLeft2.setNum(nRestValue);
				}
				else {
					kaisenLeft2.setNum(0);
				}

				nRestValue = nNumMinute % 10;

				kaisenCenter1.setNum(nRestValue);
				if (nNumMinute > 9) {
					nNumMinute = nNumMinute / 10;
					kaisenCenter2.setNum(nNumMinute);
				}
				else {
					kaisenCenter2.setNum(0);
				}

				nRestValue = nNumSecond % 10;

				kaisenRight1.setNum(nRestValue);

				if (nNumSecond > 9) {
					nNumSecond = nNumSecond / 10;
					kaisenRight2.setNum(nNumSecond);
				}
				else {
					kaisenRight2.setNum(0);
				}

				// At zero the timer is hidden, but the loop keeps running until stopHandler.
				if (restMSec == 0) {
					SetGuildTimerVisible(View.GONE);
				}

				// Removing before reposting keeps at most one pending callback.
				handler.removeCallbacks(updateTime);

				handler.postDelayed(updateTime, UPDATE_INTERVAL_MS);

			}
		}
	};
}
