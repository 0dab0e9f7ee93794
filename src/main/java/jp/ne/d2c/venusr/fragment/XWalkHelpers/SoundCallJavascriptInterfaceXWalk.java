/*
 * Crosswalk version of the sound bridge, turning page JavaScript calls into SoundEvents on the
 * event bus. Voice, jingle and music calls use postOnMainThread directly. Sound effects go through
 * a Handler on the constructing thread's Looper and then a plain post. Nothing is played here;
 * each method only logs at warning level and posts events with the given ID and timing.
 */
package jp.ne.d2c.venusr.fragment.XWalkHelpers;

import android.os.Handler;

import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.SoundEvents;

import org.xwalk.core.JavascriptInterface;

/**
 * 音楽再生インターフェイスクラス.
 * @class SoundCallJavascriptInterfaceXWalk
 */
public class SoundCallJavascriptInterfaceXWalk {

	//====================================================================================================
	// private フィールド
	//====================================================================================================
	private static final String TAG = "SoundCallJavascriptInterfaceXWalk";
	/**
	 * Tied to the Looper of the thread that builds this object; only callSE posts through it.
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
		// Null or empty IDs return before logging, so neither MusicChange nor MusicPlay is posted.
		if(voiceID==null||voiceID.equalsIgnoreCase("")){
			//音楽無しの場合は何もしない
			return;
		}

		UtilsLog.printwLog(TAG, "callBgm ID = " + voiceID);

		// The change event is queued before the play event for the same ID. Only MusicPlay carries
		// isAfterJingle.
		EventBus.getInstance().postOnMainThread(new SoundEvents.MusicChange(voiceID));
		EventBus.getInstance().postOnMainThread(new SoundEvents.MusicPlay(voiceID, isAfterJingle));
	}

	@JavascriptInterface
	public void callSE(final String voiceID, final boolean bgmStop, final long time) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				UtilsLog.printwLog(TAG, "callSE ID = " + voiceID);
				// With bgmStop true the effect becomes a JinglePlay, as callJingle would post.
				// Otherwise an SePlay is sent with the same ID and time.
				if(bgmStop) {
					EventBus.getInstance().post(new SoundEvents.JinglePlay(voiceID, time));
				} else {
					EventBus.getInstance().post(new SoundEvents.SePlay(voiceID, time));
				}
			}
		});
	}
}//end SoundCallJavascriptInterfaceXWalk.java
