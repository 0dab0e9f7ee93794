/*
 * Downloads a list of image URLs and then a list of CSS URLs into the local cache on a background
 * thread, one file at a time, through CustomCacheMng.saveCacheData. Each phase keeps its own
 * running byte total. A phase stops early on a stop request, on passing 30 MB, or when a save
 * fails. The CSS phase runs only if the image phase got through its whole list, and stopRunning
 * may be called from another thread to end the work.
 */
package jp.ne.d2c.venusr.http;

import android.util.Log;

import jp.ne.d2c.venusr.UtilsLog;

/**
 * バックグランドダウンロード
 */
public class BackgroundDlThread extends Thread{
	// ログ表示用
	private static final String TAG = "BackgroundDlThread";

	// HTMLドキュメントから取得したImgリスト,CSSリストを入れる。
	private String mImgList[] = null;
	private String mCssList[] = null;
	// バックグランドダウンロードを実行する。
	private CustomCacheMng mCustomCacheMng;
	/**
	 * Checked per phase and only after a file is saved, so one file can push past it: files of 12,
	 * 10 and 9 MB give totals of 12, 22 and 31 MB, and the phase stops after the third.
	 */
	private final int MAX_DL_SIZE = 30*1024*1024;

	// 実行状態制御
	private boolean stop = false;

	/**
	 * コンストラクタ
	 * @param imgList
	 * @param cssList
	 */
	public BackgroundDlThread(final String[] imgList, final String[] cssList){

		mImgList = imgList;
		mCssList = cssList;
	}

	@Override
	public void start(){
		(new Thread(this)).start();
	}

	@Override
	public void run() {
		downloadImage();
	}

    /**
     * 画像とCSSの保存処理
     * @return
     */
    public boolean downloadImage(){

    	boolean result = false;

    	// A fresh instance picks up the current cache path and server domain from UInfoSingleton.
    	mCustomCacheMng = new CustomCacheMng();

		// 画像
		result = saveImgData();

		// 画像の保存が途中で停止しなかった場合、CSSのダウンロードを実行する。
		if(result == false){
			result = saveCssImage();
		}

    	return result;
    }


    /**
     * 実行状態の制御
     */
    public void stopRunning(){
    	UtilsLog.printeLog(TAG, "stopRunning");
    	// The flag is read only after each saveCacheData call returns, so a download already in
    	// progress completes first.
    	stop = true;
    }

    /**
     *
     * 画像の保存処理（途中で停止した場合 true）
     */
    private boolean saveImgData(){

    	int total = 0;
    	boolean result = false;

		for(int i = 0; i <= mImgList.length-1; i++){

			// saveCacheData reports a failed save as -50 MB; since the total is at most 30 MB
			// before that addition, the sum always goes negative, e.g. 10 MB - 50 MB = -40 MB.
			total += mCustomCacheMng.saveCacheData(mImgList[i]);
			Log.v(TAG, "imgDL = " + mImgList[i]);
			Log.v(TAG, "img totalSize = " + total);
			// 停止要求があった場合停止
	    	if(stop){
				 Log.e(TAG, "running true で停止");
				 result = true;
				 break;
	    	}

			// ダウンロードサイズが30Mをオーバー
	    	if(total > MAX_DL_SIZE){
				Log.e(TAG, "MAX_DL_SIZEオーバーで停止");
				result = true;
				break;
	    	}

	    	// 保存失敗のエラーが出た場合、停止させる。
			if(total < 0){
				Log.e(TAG, "保存失敗で停止");
				result = true;
				break;
			}
		}

    	return result;
    }

    /**
     *
     * CSS画像の保存処理（途中で停止した場合 true）
     */
    private boolean saveCssImage(){

    	// The count starts from 0 again, so the CSS phase gets its own 30 MB allowance.
    	int total = 0;
    	boolean result = false;


		for(int i=0; i<= mCssList.length-1; i++){

			total += mCustomCacheMng.saveCacheData(mCssList[i]);
			Log.v(TAG, "cssDL = " + mCssList[i]);
			Log.v(TAG, "css totalSize = " + total);
			// 停止要求があった場合停止
	    	if(stop){
				 Log.e(TAG, "running true で停止");
				 result = true;
				 break;
	    	}

			// ダウンロードサイズが30Mをオーバー
	    	if(total > MAX_DL_SIZE){
				result = true;
				break;
	    	}

	    	// 保存失敗のエラーが出た場合、停止させる。
			if(total < 0){
				Log.e(TAG, "保存失敗で停止");
				result = true;
				break;
			}
		}

    	return result;
    }
}
