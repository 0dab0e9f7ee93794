/*
 * Keeps an on-disk cache of page resources and rewrites HTML to use it. parseHtmlData pulls image
 * and CSS URLs out of a page through HtmlParser, rewrites the ones already on disk to the local
 * server address, and hands the rest, plus images named inside cached CSS, to UInfoSingleton as
 * download lists; saveCacheData then fetches one URL at a time into the cache directory. Static
 * helpers check free internal storage and the app's data size, and a static, time-keyed list of
 * cached files for deletion is shared by all instances.
 */
package jp.ne.d2c.venusr.pro.http;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.UtilsLog;

public class CustomCacheMng {
	private static final String TAG = "CustomCacheMng";
	private static final int READ_WRITE_SIZE = 4096;

	/**
	 * Base address of the local HTTP server that cached URLs are rewritten to point at.
	 */
	private static final String MONGOOSE_PATH = "http://127.0.0.1:8080";
	private static final String STR_CSS = ".css";
	private static final String STR_HTTP = "http://";
	
	private String mLocalPath = null;
	
	private HtmlParser mHtmlParser = null;
	
	/**
	 * Static so that the package-size callback and the waiting loop in checkDeleteCache share
	 * them; m_dataSize keeps the last reported value between calls.
	 */
	private static long m_dataSize = 0;
	private static boolean m_getSizeFlg = false;
	
	/**
	 * Keys are the modification time as text followed by the path, so entries sort by that text,
	 * which is oldest first while timestamps have the same digit count; a file rescanned after its
	 * time changed gets a second key.
	 */
	private static TreeMap<String, String> deleteCacheFileList = new TreeMap<String, String>();
	
	/**
	 * The parser gets the server domain and local server base here, which the rewriting in
	 * analysisHtml needs.
	 */
	public CustomCacheMng() {
		mLocalPath = UInfoSingleton.getInstance().getCustomCachePath();
		mHtmlParser = new HtmlParser(UInfoSingleton.getInstance().getServerDomain(), MONGOOSE_PATH, mLocalPath);
	}
	
	/**
	 * Uses a parser without rewrite settings; with createCacheFlg set, the cache directory is
	 * scanned into the deletion list at once.
	 */
	public CustomCacheMng(boolean createCacheFlg) {
		mLocalPath = UInfoSingleton.getInstance().getCustomCachePath();
		mHtmlParser = new HtmlParser();
		if (createCacheFlg) {
			//キャッシュ削除管理データ作成
			createDeleteCacheFiles(mLocalPath);
		}
	}

	public String parseHtmlData(String html) {
		//htmlからimgソースのみ抜き取ってリスト化
        String[] tplImgUrl = mHtmlParser.getTplImg(html);
		//htmlからcssソースのみ抜き取ってリスト化
        String[] cssFileUrl = mHtmlParser.getCssFile(html);
        
        return analysisHtml(tplImgUrl, cssFileUrl, html);
	}
	
    /** HTML内のキャッシュ済みURLをローカルキャッシュ参照に置き換え、未キャッシュのURLをバックグラウンドダウンロード対象に登録する.
     * @param tplImgUrl imgのURL一覧
     * @param cssFileUrl cssのURL一覧
     * @param htmlStr 対象HTML
     * @return 置き換え後のHTML
     **/
	private String analysisHtml(String[] tplImgUrl, String[] cssFileUrl, String htmlStr) {
		//mongooseに出力するリスト(置き換えとして使用する）
        List<String> changeMongooseUrlList = new ArrayList<String>();
		//バックグランドでダウンロードするリスト
        List<String> bgDlImgUrlList = new ArrayList<String>();
		//cssのMONGOOSEフルパスにチェンジするリスト
		List<String> savedCssUrlList = new ArrayList<String>();
		//cssのバックグランドでダウンロードするリスト
		List<String> bgDlCssUrlList = new ArrayList<String>();
		
		// A URL must pass the extension check and start with http before existsFile decides
		// between rewriting it and queueing it for download.
		for (int i = 0; i <= tplImgUrl.length - 1; i++) {
			//拡張子チェック
			if (mHtmlParser.checkSpecifiedExtension(tplImgUrl[i])) {
				//ＵＲＬヘッダーチェック
				if (mHtmlParser.checkHttpStart(tplImgUrl[i])) {
					//キャッシュ済みかチェック
					if (mHtmlParser.existsFile(tplImgUrl[i])) {
						//mongooseを用いたキャッシュからローカルキャッシュに置換するための"src"になる
						changeMongooseUrlList.add(tplImgUrl[i]);
					} else {
						//未キャッシュのものはバックグラウンドでダウンロード
						bgDlImgUrlList.add(tplImgUrl[i]);
					}
				}
			}
		}

		for (int i = 0; i <= cssFileUrl.length - 1; i++) {
			if (mHtmlParser.checkSpecifiedExtension(cssFileUrl[i])) {
				if (mHtmlParser.checkHttpStart(cssFileUrl[i])) {
					if (mHtmlParser.existsFile(cssFileUrl[i])) {
						// ＣＳＳのときのみ次のようにする
						changeMongooseUrlList.add(cssFileUrl[i]);
						// The local-server form of a cached CSS URL is kept so the file can be
						// read back and scanned for further images.
						savedCssUrlList.add(mHtmlParser.changeUrlToMongoose(cssFileUrl[i]));
					} else {
						bgDlCssUrlList.add(cssFileUrl[i]);
					}
				}
			}
		}
        
		//内部メモリー残量チェック
		if(checkEnableSave()){
			// --------------------------------------------------------------------------
			// CSSこの中からimgに記載されているファイルリストとバックグラウンドリストを作成
			String[] savedData = savedCssUrlList.toArray(new String[savedCssUrlList.size()]);
			for (int i = 0; i <= savedData.length - 1; i++) {
				bgDlImgUrlList.addAll(checkAndChangeStringCSS(savedData[i]));
			}
			// The download lists are published only when storage has room; otherwise nothing is
			// queued, but the HTML below is still rewritten for files already cached.
			UInfoSingleton.getInstance().setBgDlImgUrlList(bgDlImgUrlList);
            UInfoSingleton.getInstance().setBgDlCssUrlList(bgDlCssUrlList);
		}
        
		// *****************************************************************//
		// HTMLファイル内の下記の記述をローカルキャッシュを参照するよう記述変更
		// *****************************************************************//
		return mHtmlParser.changeHtmlData(htmlStr, 
				changeMongooseUrlList.toArray(new String[changeMongooseUrlList.size()]));
	}
	

    /**
     * 渡された URL をキャッシュに保存する.    
     * @param targetUrl キャッシュ化対象URL
     * @return 保存したデータサイズ
     **/
    public int saveCacheData(String targetUrl) {
		// Returns the bytes written; 0 when no file name can be derived, the path leaves the cache
		// directory, the file already exists or the server answers 404.
		int dataSize = 0;
    	//当該ＵＲＬからファイル名を取得する
        String tempFileName = mHtmlParser.deleteUrlCommonString(targetUrl);
        String fileName = mHtmlParser.queryChangesToDirectoryname(tempFileName);
		if(fileName == null){
			return 0;
		}
		File file = new File(mLocalPath + "/" + fileName);
		//キャッシュディレクトリ外を指すパスは保存しない
		if (!isInsideCacheDir(file)) {
			return 0;
		}
		
		//imgパスのキャッシュはすでに存在している場合はディレクトリを生成しないように対応
		if (file.exists()) {
			return 0;
		}
		// キャッシュにファイルが存在しない場合（ファイル作成）
		
			//ディレクトリ名作成
			File fileDir = new File(file.getParent());
			// Parent directories are made before the request, so they stay even if the download
			// fails.
			fileDir.mkdirs();

		boolean in_isOpen = false;
		boolean out_isOpen = false;
		DataInputStream in = null;
		DataOutputStream out = null;

		try{
			// HttpURLConnectionのオブジェクト作成
			HttpURLConnection con = (HttpURLConnection) new URL(targetUrl).openConnection();
			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(true);
			con.setRequestMethod("GET");
			con.connect();
			int httpStatusCode = con.getResponseCode();
			
			if(httpStatusCode != HttpURLConnection.HTTP_OK){
				//HTTPの404レスポンスコードの場合、空のファイルを作成する
				if (httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					// The empty file makes later calls see the URL as cached and skip it.
					file.createNewFile();
					return dataSize;
				} else {
					// Any other status falls into the catch below and returns 0.
					throw new Exception();
				}
			}

            //OpenConnectionのOK
		    in = new DataInputStream(con.getInputStream());
		    // The open flags let the finally block close only the streams that were actually
		    // created.
		    in_isOpen = true;
		    
            //FileOutputStreamのOK
		    out = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(mLocalPath + "/" + fileName)));
			out_isOpen = true;

		    byte[] buffer = new byte[READ_WRITE_SIZE];
		    int readByte = 0;
            // Copies in 4096-byte chunks until end of stream; for example a 10000-byte body can
            // arrive as 4096, 4096 and 1808, giving dataSize 10000.
            while (true) {
                readByte = in.read(buffer);
                if (-1 == readByte) {
                    break;
                }
                out.write(buffer, 0, readByte);
                dataSize += readByte;
            }
            //保存が終わったらファイルリストキャッシュに追加
            mHtmlParser.addEntryToFileListCache(mLocalPath + "/" + fileName);
            
        }catch(Exception ex){
        	ex.printStackTrace();
        	//書き込み途中のファイルは残さない（次回再取得する）
        	file.delete();
        }finally{
        	try {
				if (in_isOpen) {
					in.close();
				}
				if (out_isOpen) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        return dataSize;
    }
    
    
    //ファイルがキャッシュディレクトリ配下にあるかのチェック
    private boolean isInsideCacheDir(File file) {
    	try {
    		// Canonical paths resolve ".." and links; the trailing separator keeps a sibling such
    		// as /cache2 from matching /cache, and /cache/../x resolves outside and is refused.
    		String base = new File(mLocalPath + "/").getCanonicalPath();
    		if (!base.endsWith(File.separator)) {
    			base = base + File.separator;
    		}
    		return file.getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    public List<String> checkAndChangeStringCSS(String url){
    	String saveUrl = url;
    	List<String> cssDLList = new ArrayList<String>();
    	// Returns null when ".css" is absent or at index 0; relative URLs gain a leading slash
    	// before the CSS is read.
    	if (url.indexOf(STR_CSS) > 0) {
			if (!saveUrl.startsWith(STR_HTTP) && !saveUrl.startsWith("/")) {
				saveUrl = "/" + saveUrl;
			}
			//ＣＳＳファイル読み込み
			cssDLList = new ArrayList<String>(mHtmlParser.analysisCSSList(saveUrl));
        } else {
        	cssDLList = null;
        }
    	return cssDLList;
    }
    
    
    //キャッシュ更新可能かのチェック
	public static boolean checkEnableSave(){
		
		boolean enableFlg = false;
		//空き容量の取得 
		File internalMemPath = Environment.getDataDirectory();
		// With no data directory the check fails and caching is refused.
		if(internalMemPath == null){
			UtilsLog.printdLog(TAG, "not found");
		}else{
			StatFs fs = new StatFs(internalMemPath.getPath());
			long bkSize = fs.getBlockSize();
			long availableBlockSize = fs.getAvailableBlocks();
			// Free bytes are block size times free blocks; 4096 × 20000 = 81920000, under the
			// 104857600-byte limit, so this returns false.
			long availableSize = bkSize * availableBlockSize;
			UtilsLog.printdLog(TAG, "available size = " + availableSize);
			// 空き容量100M未満ならキャッシュしない
			if(availableSize < 100L * 1024 * 1024){
				//キャッシュＮＧ
				UtilsLog.printdLog(TAG, "Cache save NG");
			}else{
				//キャッシュＯＫ
				UtilsLog.printdLog(TAG, "Cache save OK");
				enableFlg = true;
			}
		}
		return enableFlg;
	}
	
	//キャッシュの削除の必要性チェック
	public static boolean checkDeleteCache(Context mContext){
		// Reads the app's data size through getPackageSizeInfo by reflection and blocks the
		// calling thread until the callback arrives, returning true above 500 MiB (524288000
		// bytes).
		boolean deleteFlg = false;
		
		PackageManager pm = mContext.getPackageManager();
        final String packageName = mContext.getPackageName();
        // Reset before the call so the loop waits for this call's own callback.
        m_getSizeFlg = false;
        try
        {
            final Method getPackageSizeInfo = pm.getClass().getMethod(
                    "getPackageSizeInfo", String.class,
                    IPackageStatsObserver.class);
            getPackageSizeInfo.invoke(pm, packageName,
                    new IPackageStatsObserver.Stub()
                    {
                        public void onGetStatsCompleted(
                                PackageStats pStats, boolean succeeded)
                                throws RemoteException
                        {
                            m_dataSize = pStats.dataSize;
                            m_getSizeFlg = true;
                        }
                    });
        } catch (Exception e)
        {
            // Setting the flag on failure ends the wait; m_dataSize then still holds the value
            // from any earlier call.
            m_getSizeFlg = true;
            e.printStackTrace();
        }

        // getPackageSizeInfoのリスナーが非同期のため、完了まで待つ
        while (!m_getSizeFlg)
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

		// データサイズが500Mを超えたら削除対象
		if(m_dataSize > 500L * 1024 * 1024){
			deleteFlg = true;
		}
		return deleteFlg;
	}

	//ローカルキャッシュを作成する
	public void createCache(){
		//内部キャッシュを作成する処理
		mHtmlParser.populateFileListCache();
	}
	
	public void clearCacheFileList(){
		// The list is static, so this empties it for every instance.
		deleteCacheFileList.clear();
	}
	
	/**
	 * キャッシュを削除
	 */
	public void removeCache() {
		// Deletes the cache directory itself along with its contents, then drops the parser's
		// in-memory caches so they stop reporting deleted files.
		File file = new File(mLocalPath);
		deleteFile(file);
		//キャッシュも更新
		mHtmlParser.resetCaches();
	}
	
	//ディレクトリ単位でファイル削除する
	private void deleteFile(File target) {
	    if(target.exists()) {
	        //ファイルが存在する場合
	    	
	        if(target.isFile()) {
	            target.delete();
	        }
	        if(target.isDirectory()) {
	            File[] files = target.listFiles();
	            // Children go first so each directory is empty by the time it is deleted.
	            for(int i = 0 ; i < files.length ; i++){
	            	deleteFile(files[i]);
	            }
	            target.delete();
	        }
	    }
	}

	/**
	 * Files on disk are kept; only what the parser holds in memory is reset.
	 */
	public void removeMemoryCache(){
		//メモリ上のキャッシュのみクリアする
		mHtmlParser.resetCaches();
	}
	
	public void createDeleteCacheFiles(String directory) {
		File root = new File(directory);
		// listFiles gives null for a missing path or a plain file, which ends this branch of the
		// walk.
		File[] list = root.listFiles();
		// return if no entry.
		if (list == null) {
			return;
		}
		for (File entry : list) {
			//ディレクトリの場合更に再帰実行
			if (entry.isDirectory()) {
				createDeleteCacheFiles(entry.getAbsolutePath());
			} else {
				synchronized (this) {
					// ファイルの場合一覧にリストアップ
					deleteCacheFileList.put(String.valueOf(
							entry.lastModified()) + entry.getAbsolutePath(),
							entry.getAbsolutePath());
					// The shared map is handed to UInfoSingleton again after each file is added.
					UInfoSingleton.getInstance().setBgDeleteList(deleteCacheFileList);
				}
				
			}
		}
	}
}
