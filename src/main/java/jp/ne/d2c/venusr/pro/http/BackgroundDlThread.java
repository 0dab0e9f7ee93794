/*
 * Downloads the given image URLs and then the CSS URLs into the local cache on a separate thread,
 * one URL at a time through a CustomCacheMng. Each list stops early when stopRunning() has set the
 * stop flag or when that list's running byte total passes the size cap, and the CSS list is
 * skipped if the image list was cut short.
 */
package jp.ne.d2c.venusr.pro.http;

public class BackgroundDlThread extends Thread{
	// リソースのローカルキャッシュ最大値30M 
    final int MAX_DL_SIZE = 30 * 1024 * 1024;
    
    
    private boolean stop = false;
    public String[] mImgList;
    public String[] mCssList;
    //CustomCacheMngインスタンス
    private CustomCacheMng mCustomCacheMng;
	
	public BackgroundDlThread(String[] _imgList, String[] _cssList) {
		mImgList = _imgList;
		mCssList = _cssList;
		mCustomCacheMng = new CustomCacheMng();
	}

	/**
	 * Runs this object's run() on a new Thread that wraps it.
	 */
	public void start() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		downloadImage();
	}

	/**
	 * Returns true when either list ended early, by a stop request or by the size cap.
	 */
	public boolean downloadImage() {
		//取得データを保存する
		boolean cancelFlg = saveImgData();
		if(!cancelFlg){
			cancelFlg = saveCssImage();
		}
		return cancelFlg;
	}
	
	public void stopRunning() {
		stop = true;
	}
	
	//取得データを保存する
	private boolean saveImgData(){
		boolean cancelFlg = false;
		int totalSize = 0;
		// imgタグのsrcのデータを順次キャッシュする
        for (int i = 0; i <= mImgList.length - 1; i++) {
        	totalSize += mCustomCacheMng.saveCacheData(mImgList[i]);
        	// The flag is read only after each save returns, so a stop lets the current download
        	// finish; totals are kept per list, so images and CSS each get their own 30 MiB
        	// (31457280 bytes) budget.
        	if (stop) {
        		cancelFlg = true;
        		break;
        	}
        	//キャッシュデータ最大超えで処理終了
        	if(totalSize > MAX_DL_SIZE){
        		cancelFlg = true;
        		break;
        	}
        }
		return cancelFlg;
	}
	
	//取得データを保存する
	private boolean saveCssImage(){
		boolean cancelFlg = false;
		int totalSize = 0;
        // cssのデータを順次キャッシュする
        for (int i = 0; i <= mCssList.length - 1; i++) {
        	totalSize += mCustomCacheMng.saveCacheData(mCssList[i]);
        	if (stop) {
        		cancelFlg = true;
        		break;
        	}
        	//キャッシュデータ最大超えで処理終了
        	if(totalSize > MAX_DL_SIZE){
        		cancelFlg = true;
        		break;
        	}
        }
        return cancelFlg;
	}
	
}
