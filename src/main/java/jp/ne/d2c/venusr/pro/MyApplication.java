package jp.ne.d2c.venusr.pro;

import android.app.Application;

import com.smrtbeat.SmartBeat;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		// The SmartBeat session starts when the process is created, before any activity.
		SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY", false);
		// スクリーンキャプチャーの有効化
		SmartBeat.enableAutoScreenCapture();
		// ログキャットの有効化
		SmartBeat.enableLogCat();
	}

}
