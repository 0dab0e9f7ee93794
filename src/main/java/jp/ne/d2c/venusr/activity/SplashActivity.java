/*
 * Launch screen that stops on devices whose build properties mark them as test, emulator or debug
 * builds, and otherwise asks for read and write access to external storage. Once both permissions
 * are granted, the logo stays for 3 seconds and fades out over 0.5 seconds before gotoNextActivity
 * runs; releasing a touch after the grant skips that wait. gotoNextActivity checks a stored
 * launch_movie flag, so MovieActivity opens only until the flag is first set, and
 * MainWebviewActivity opens after that. A background thread reads the advertising ID only to log
 * it.
 */
package jp.ne.d2c.venusr.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.libs.SharedPreferencesWrapper;

import org.xwalk.core.XWalkView;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    private static final int PERMISSIONS_REQUEST = 100;

    private ImageView logo = null;
    /**
     * Becomes true once both permissions are granted. Until then, touch releases do nothing.
     */
    private boolean permitted = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // LOLLIPOP未満の時はXWalkViewを一度生成して破棄する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            XWalkView xWalkView = new XWalkView(this.getApplicationContext());
            xWalkView.onDestroy();
        }

        Log.d(TAG, "Check device.");
        // On a rejected device, checkDevice has already shown a toast, and the activity finishes
        // before any layout is set or permission is requested.
        if (!checkDevice()) {
            Log.e(TAG, "Invalid device.");
            this.finish();
            return;
        }

        this.setContentView(R.layout.splash);
        logo = findViewById(R.id.splash_logo);

        // Androidアドバタイジング識別子の取得を試みる。
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks, so it runs off the main thread here. Any
                    // failure, such as Play services being unavailable, is only logged.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    Log.d(TAG, String.format("advertisingID = %s, limitAdTrackingEnabled = %s", info.getId(), String.valueOf(info.isLimitAdTrackingEnabled())));
                } catch (Exception e){
                    Log.d(TAG, "Acquisition of advertising ID failed.");
                }
            }
        }).start();

        // 権限付与リクエスト
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(TAG, "onRequestPermissionsResult");

        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // grantResults has one entry per requested permission, in request order, so index
                // 0 is read and index 1 is write. An empty array from a cancelled request fails
                // the length check and the activity finishes.
                if ((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i(TAG, "権限が付与された。");
                    permitted = true;
                    // The first animation changes no property and only acts as a 3000 ms delay.
                    // Its end listener fades alpha to 0 over 500 ms, and the end of the fade
                    // starts the next activity.
                    ViewCompat.animate(logo).setDuration(3000).setStartDelay(0).setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            ViewCompat.animate(logo).setDuration(500).setStartDelay(0).alpha(0).setListener(new ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    gotoNextActivity();
                                }
                            }).start();
                        }
                    }).start();
                } else {
                    Log.e(TAG, "権限付与が拒否された。");
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
    }

    private void gotoNextActivity() {
        Log.v(TAG, "GotoMovieActivity");
        // Both the end of the fade and a touch can call this method. After the first call has run
        // finish(), later calls return here instead of starting a second activity.
        if (isFinishing()) {
            return;
        }

        Intent intent = null;
        SharedPreferencesWrapper prefs = new SharedPreferencesWrapper(getApplicationContext());
        // The flag is written before MovieActivity starts, so the first call sees false and shows
        // the movie, and every later launch goes to the web view.
        if (!prefs.getBoolean("launch_movie", false)) {
            prefs.setBoolean("launch_movie", true);
            intent = new Intent(SplashActivity.this, MovieActivity.class);
        } else {
            UtilsLog.printdLog(TAG, "GotoNextActivity");
            intent = new Intent(SplashActivity.this, MainWebviewActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Touches made before the permissions are granted are ignored, so they cannot skip
                // the permission request.
                if (permitted) {
                    gotoNextActivity();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns false when any of the six Build fields contains its marker substring, for example a
     * TYPE of "userdebug", which contains "debug". In that case the msg_launch_err toast is shown
     * first.
     */
    private boolean checkDevice() {
        // エミュレータ・デバッグ用ビルドでは起動しない
        if (Build.FINGERPRINT.contains("test-keys") ||
            Build.HARDWARE.contains("unknown") ||
            Build.HOST.contains("genymobile") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            Build.TAGS.contains("test-keys") ||
            Build.TYPE.contains("debug"))
        {
            Toast.makeText(this, getString(R.string.msg_launch_err), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
