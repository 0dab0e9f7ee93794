/*
 * Bridges sound requests from page JavaScript to the app's event bus as SoundEvents. Voice, jingle
 * and background-music calls post straight away through postOnMainThread. Sound effects first hop
 * to a Handler bound to the constructing thread's Looper and then use a plain post. The class
 * plays nothing itself and only builds and posts events carrying the ID and timing values it was
 * given.
 */
package jp.ne.d2c.venusr.fragment.WebviewHelpers;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.SoundEvents;

/**
 * 音楽再生インターフェイスクラス.
 * @class SoundCallJavascriptInterface
 */
public class SoundCallJavascriptInterface {

	//====================================================================================================
	// private フィールド
	//====================================================================================================
	private static final String TAG = "SoundCallJavascriptInterface";
	/**
	 * Bound to the Looper of the thread that creates this object; only callSE uses it, to leave
	 * the JavaScript bridge thread before posting.
	 */
	private Handler handler = new Handler();

	//====================================================================================================
	// public メソッド
	//====================================================================================================
	/**
	 * javascriptMethodCallVoice
	 * @return void
	 * @param  voiceID javascriptからの引数
	 */
	@JavascriptInterface
	public void callVoice(String voiceID, long time) {
		UtilsLog.printwLog(TAG, "callVoice ID = " + voiceID);
		EventBus.getInstance().postOnMainThread(new SoundEvents.VoicePlay(voiceID, time));
	}

	/**
	 * javascriptMethodCallJingle
	 * @return void
	 * @param  voiceID javascriptからの引数
	 */
	@JavascriptInterface
	public void callJingle(String voiceID, long time) {
		UtilsLog.printwLog(TAG, "callJingle ID = " + voiceID);
		EventBus.getInstance().postOnMainThread(new SoundEvents.JinglePlay(voiceID, time));
	}

	/**
	 * javascriptMethodCallBgm
	 * @return void
	 * @param  voiceID javascriptからの引数
	 */
	@JavascriptInterface
	public void callBgm(String voiceID, boolean isAfterJingle) {
		// A null or empty ID returns before logging, so no MusicChange or MusicPlay event is
		// posted at all.
		if(voiceID==null||voiceID.equalsIgnoreCase("")){
			//音楽無しの場合は何もしない
			return;
		}

		UtilsLog.printwLog(TAG, "callBgm ID = " + voiceID);
		// MusicChange is queued before MusicPlay for the same ID, so subscribers get the track
		// switch ahead of the play request. isAfterJingle travels only on MusicPlay.
		EventBus.getInstance().postOnMainThread(new SoundEvents.MusicChange(voiceID));
		EventBus.getInstance().postOnMainThread(new SoundEvents.MusicPlay(voiceID, isAfterJingle));
	}

	@JavascriptInterface
	public void callSE(final String voiceID, final boolean bgmStop, final long time) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				UtilsLog.printwLog(TAG, "callSE ID = " + voiceID);
				// When bgmStop is true the effect is sent as a JinglePlay, the same event
				// callJingle posts. Otherwise it is an SePlay with the same ID and time.
				if(bgmStop) {
					EventBus.getInstance().post(new SoundEvents.JinglePlay(voiceID, time));
				} else {
					EventBus.getInstance().post(new SoundEvents.SePlay(voiceID, time));
				}
			}
		});
	}
}//end SoundCallJavascriptInterface.java
