/*
 * Turns sound calls into SoundEvents on the event bus. The voice, jingle and BGM calls use
 * postOnMainThread, while callSE posts through a Handler bound to the looper of the thread that
 * constructed the object.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.os.Handler;

import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.SoundEvents;

/**
 * 
 * JavaScriptインタフェース .
 *
 */
class SoundCallJavascriptInterface {

	/* メンバ定義 */
	private Handler handler = new Handler();


	/**
	 * コンストラクタ
	 */
	public SoundCallJavascriptInterface() {
	}


	public void callVoice(String soundId, long time) {
		EventBus.getInstance().postOnMainThread(new SoundEvents.VoicePlay(soundId, time));
	}


	public void callJingle(String soundId, long time) {
		EventBus.getInstance().postOnMainThread(new SoundEvents.JinglePlay(soundId, time));
	}


	public void callBgm(String soundId, boolean afterJingle) {
		// Null or empty ids are ignored; otherwise the change is posted before the play.
		if (soundId != null && !soundId.equalsIgnoreCase("")) {
			EventBus.getInstance().postOnMainThread(new SoundEvents.MusicChange(soundId));
			EventBus.getInstance().postOnMainThread(new SoundEvents.MusicPlay(soundId, afterJingle));
		}
	}


	/**
	 * The event is posted from the handler's looper; bgmPause chooses a jingle over a sound
	 * effect.
	 */
	public void callSE(String _soundId, boolean _bgmPause, long _time) {

		/* ローカル変数化 */
		final String soundId = _soundId;
		final long time = _time;
		final boolean bgmPause = _bgmPause;

		// Handlerで動作させる
		handler.post(new Runnable() {
			@Override
			public void run() {

				// BGM一時停止ならジングル、それ以外はSEとして再生
				if (bgmPause) {
					EventBus.getInstance().post(new SoundEvents.JinglePlay(soundId, time));
				} else {
					EventBus.getInstance().post(new SoundEvents.SePlay(soundId, time));
				}
			}

		});
	}
}
