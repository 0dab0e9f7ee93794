/*
 * Manages the app's file cache of web resources. For a page it sorts image, font and CSS URLs into
 * already cached ones, which HtmlParser.changeHtmlData rewrites in the HTML, and missing ones,
 * which are stored in UInfoSingleton as download queues. saveCacheData fetches single URLs into
 * paths derived by HtmlParser, and other methods list or delete cached files. checkDeleteCache
 * fills the static m_dataSize that checkStorageSize reads, so it needs to run first. The deletion
 * map is static and shared by all instances.
 */
package jp.ne.d2c.venusr.http;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.UtilsLog;

/**
 * キャッシュ管理
 */
public class CustomCacheMng {
    private static final String TAG = "CustomCacheMng";
    private static final String STR_CSS = ".css";
    private static final String STR_HTTP = "http://";
    private static final String STR_HTTPS = "https://";
    private String mLocalPath = null;

    // キャッシュをする仕組み
    private HtmlParser mHtmlParser = null;
    private static final String MONGOOSE_PATH = "http://127.0.0.1:8080";

    /**
     * Copy buffer size, 4096 bytes per read.
     */
    private final static int READ_WRITE_SIZE = 0x1000;

    /**
     * Shared across calls: m_getSizeFlg tells checkDeleteCache that the size query finished, and
     * m_dataSize keeps the last reported data size, 0 until a query succeeds, for checkStorageSize
     * as well.
     */
    private static boolean m_getSizeFlg = false;
    private static long m_dataSize;

    /**
     * Keyed by modification time followed by path, so the TreeMap iterates oldest first while
     * timestamps have equal digit counts, and two files with the same time still get distinct
     * keys.
     */
    private static TreeMap<String, String> deleteCacheFileList = new TreeMap<String, String>();

    public CustomCacheMng() {
        mLocalPath = UInfoSingleton.getInstance().getCustomCachePath();
        mHtmlParser = new HtmlParser(UInfoSingleton.getInstance().getServerDomain(), MONGOOSE_PATH, mLocalPath);
    }

    /**
     * createCacheFlg が true の場合、削除用のファイル一覧を作成する
     * @param createCacheFlg
     */
    public CustomCacheMng(boolean createCacheFlg) {
        mLocalPath = UInfoSingleton.getInstance().getCustomCachePath();
        mHtmlParser = new HtmlParser();
        // キャッシュファイルの追加
        if (createCacheFlg) {
            // ファイル削除用のキャッシュ作成
            createDeleteCacheFiles(mLocalPath);
        }
    }

    /**
     * ストレージの空き容量を確認しキャッシュを保存できるか確認する
     * @return
     */
    public static boolean checkEnableSave() {

        boolean result = true;
        // データ保存ディレクトリ取得
        File dataDirectory = Environment.getDataDirectory();

        if(dataDirectory == null) {
            UtilsLog.printdLog(TAG, "not found");
            return false;
        }

        StatFs sf = new StatFs(dataDirectory.getPath());
        // The cast comes before the multiplication so the product is computed in long: 4096-byte
        // blocks x 1,000,000 blocks is 4,096,000,000, beyond int range.
        long availableSize = (long)sf.getBlockSize() * sf.getAvailableBlocks();
        UtilsLog.printdLog(TAG, "available size = " + availableSize);

        // Caching is allowed only with at least 100 MB free on the data partition.
        if(availableSize < 100*1024*1024) {
            result= false;
            UtilsLog.printdLog(TAG, "Cache save NG");
        }else{
            UtilsLog.printdLog(TAG, "Cache save OK");
        }

        return result;
    }


    /**
     * キャッシュの削除判別用
     * @param mContext
     * @return
     */
    public static boolean checkDeleteCache(Context mContext) {

        boolean check = false;

        PackageManager pm = mContext.getPackageManager();
        final String packageName = mContext.getPackageName();
        // Reset before the query so the wait below blocks until this call's result arrives.
        m_getSizeFlg = false;
        try {
            // The size query goes through reflection and answers asynchronously through the
            // observer; if the call itself throws, the flag is set so the wait ends and the
            // previous m_dataSize is used.
            pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                    .invoke(pm, packageName, new IPackageStatsObserver.Stub() {
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                            if (succeeded) m_dataSize = pStats.dataSize;
                            m_getSizeFlg = true;
                        }
                    });
        } catch (Exception e) {
            m_getSizeFlg = true;
        }
        // getPackageSizeInfoのリスナーが非同期のため、完了まで待つ
        while (!m_getSizeFlg) {
            // Blocks the calling thread in 100 ms steps, with no timeout, until the observer
            // answers; interruptions are ignored.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // 削除判定の基準サイズ
        long StandardSize = 500*1024*1024;

        // More than 500 MB of app data means the cache should be deleted; a failed query leaves
        // the earlier value, initially 0, in place.
        if(m_dataSize > StandardSize){
            check = true;
        }
        return check;
    }


    /**
     * ストレージ容量の確認
     */
    public static boolean checkStorageSize() {
        boolean checkFlg = false;
        // 必要容量
        long standardSize = 650*1024*1024;

        long memDst = Environment.getExternalStorageDirectory().getUsableSpace();

        UtilsLog.printeLog(TAG, "可能容量         " + memDst + "byte");
        UtilsLog.printeLog(TAG, "使用中容量       " + m_dataSize + "byte");
        UtilsLog.printeLog(TAG, "可能-必要-使用中 " + (memDst - standardSize -m_dataSize) + "byte");

        // Requires usable external space above 650 MB minus the app data size: with m_dataSize at
        // 200 MB, 500 MB usable gives true and 450 MB gives false.
        if(memDst  <= (standardSize -m_dataSize)){
            checkFlg = false;
        }else{
            checkFlg = true;
        }
        return checkFlg;
    }

    /**
     * キャッシュ保存のためにHTMLを解析し書き換える
     * @param htmlData
     */
    public String parseHtmlData(final String htmlData) {
        // Image URLs and CSS URLs are both extracted from the same HTML before the analysis.
        return analysisHtml(mHtmlParser.getTplImg(htmlData), mHtmlParser.getCssFile(htmlData), htmlData);
    }

    /**
     * HTMLドキュメントを解析し、htmlを返す
     * @param tplImgUrl
     * @param cssFileUrl
     * @param htmlStr
     * @return 書き換え後のhtml
     */
    private String analysisHtml(final String[] tplImgUrl, final String[] cssFileUrl, final String htmlStr){

        List<String> replaceList = new ArrayList<String>();
        List<String> imgList = new ArrayList<String>();
        List<String> commList = new ArrayList<String>();
        List<String> cssFileList = new ArrayList<String>();

        /*
         * キャッシュフォルダに画像があるかチェックし、なければバックグランド保存処理の対象にする。
         */
        for(int i = 0; i <= tplImgUrl.length-1; i++){
            // 対象の拡張子かチェック
            if (mHtmlParser.checkSpecifiedExtension(tplImgUrl[i])) {
                // Only URLs with a handled extension that start with http are considered; cached
                // ones go to the rewrite list and missing ones to the download queue.
                if(mHtmlParser.checkHttpStart(tplImgUrl[i])) {
                    if(mHtmlParser.existsFile(tplImgUrl[i])){
                        // 存在するファイルの場合
                        replaceList.add(tplImgUrl[i]);
                    }
                    else{
                        // 存在しないファイルの場合
                        imgList.add(tplImgUrl[i]);

                    }
                }

            }
            else if(tplImgUrl[i].indexOf(".ttf") > 0 && !UInfoSingleton.getInstance().isCrosswalk()){
                // A .ttf URL (matched after the first character) is put on the rewrite list
                // without a cache check, except under Crosswalk.
                replaceList.add(tplImgUrl[i]);
            }

        }

        /*
         * CSSファイル一覧の保存処理(一覧のみでなく、CSSファイル内のURLの抽出も実施する)
         */
        for(int i = 0; i <= cssFileUrl.length-1; i++){

            if(mHtmlParser.checkSpecifiedExtension(cssFileUrl[i])
                    && mHtmlParser.checkHttpStart(cssFileUrl[i])){

                if(mHtmlParser.existsFile(cssFileUrl[i])){
                    replaceList.add(cssFileUrl[i]);
                    // The local address of each cached CSS file is kept so URLs referenced inside
                    // it can be queued below.
                    commList.add(mHtmlParser.changeUrlToMongoose(cssFileUrl[i]));
                }
                else{
                    // 存在しないファイルの場合
                    cssFileList.add(cssFileUrl[i]);

                }

            }
        }

        // With under 100 MB free, no download queues are stored, though the HTML is still
        // rewritten for files already cached.
        boolean isfileCache = checkEnableSave();

        if(isfileCache == true) {
            // CSS用の保存処理実行
            final String [] commonFileArray = commList.toArray(new String[commList.size()]);
            // URLs found inside each cached CSS file join the image download queue.
            for(int i = 0; i <= commonFileArray.length-1; i++){
                // CSSファイル内のURL一覧を追加
                imgList.addAll(checkAndChangeStringCSS(commonFileArray[i]));
            }
            // バックグラウンドダウンロードのためのリスト一覧の保存
            UInfoSingleton.getInstance().setBgDlImgUrlList(imgList);
            // Both queues are only handed to UInfoSingleton; nothing is downloaded here.
            UInfoSingleton.getInstance().setBgDlCssUrlList(cssFileList);


        }

        // Only URLs confirmed in the cache, plus fonts, are passed for rewriting.
        return mHtmlParser.changeHtmlData(htmlStr, replaceList.toArray(new String[replaceList.size()]));
    }


    /**
     * urlを元にキャッシュを保存する
     * 戻り値　0:キャッシュ保存済み、または取得失敗
     *        -52428800：保存失敗
     *        正数：キャッシュ保存完了
     *
     * @param urlStr
     * @return
     */
    public int saveCacheData(final String urlStr) {

        // The URL is reduced by HtmlParser and then mapped to a relative file path; a null path
        // means the URL is not cached and counts as 0 bytes.
        String fileUrl = mHtmlParser.deleteUrlCommonString(urlStr);

        String queryFilename = mHtmlParser.queryChangesToDirectoryname(fileUrl);

        if (queryFilename == null) {
            return 0;
        }

        final File cacheFile = new File(mLocalPath + "/" + queryFilename);
        // An existing file, including an empty 404 marker, counts as cached and is not fetched
        // again.
        if (cacheFile.exists()) {
            return 0;
        }

        final File parentDir = new File(cacheFile.getParent());
        parentDir.mkdirs();
        HttpsURLConnection httpConnection = null;

        int total = 0;

        int httpStatusCode;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        // 受信・保存処理に入ったかどうか
        boolean transferStarted = false;

        try {

            // Assumes an https URL; other schemes throw before transferStarted is set, so they are
            // logged and return 0.
            httpConnection = (HttpsURLConnection) new URL(urlStr).openConnection();
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestMethod("GET");

            httpConnection.connect();

            httpStatusCode = httpConnection.getResponseCode();

            if (httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // An empty file records the 404 so later calls skip this URL; 0 bytes are
                // returned.
                cacheFile.createNewFile();
                return total;
            }

            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                // Thrown before the transfer starts, so the catch logs it and returns 0 rather
                // than the failure value.
                throw new Exception("httpStatusCode:" + httpStatusCode + " - " + urlStr);
            }

            // Set before the streams open, so failing to open the output file also counts as a
            // failed save.
            transferStarted = true;
            dataInputStream = new DataInputStream(httpConnection.getInputStream());
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mLocalPath + "/" + queryFilename)));

            byte[] dataBuffer;
            dataBuffer = new byte[READ_WRITE_SIZE];

            int readSize = 0;
            while (-1 != (readSize = dataInputStream.read(dataBuffer))) {
                dataOutputStream.write(dataBuffer, 0, readSize);
                // total becomes the byte count returned to callers such as BackgroundDlThread for
                // their size limit.
                total += readSize;
            }
            // The file is added to the parser's in-memory file list only after the whole body has
            // been read.
            mHtmlParser.addEntryToFileListCache(mLocalPath + "/" + queryFilename);

        } catch (Exception e) {
            if (transferStarted) {
                UtilsLog.printwLog(TAG, "保存失敗");
                // A partly written file would count as cached, so it is removed.
                cacheFile.delete();
                // -50 MB is larger in magnitude than BackgroundDlThread's 30 MB cap, so adding it
                // always makes that caller's running total negative.
                return -50*1024*1024;
            }
            UtilsLog.printeLog(TAG, Log.getStackTraceString(e));
            return total;
        } finally {
            try {
                // Closing the output stream flushes the buffered data to the file.
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
            } catch (IOException e) {
                UtilsLog.printeLog(TAG, Log.getStackTraceString(e));
            }
        }
        return total;
    }

    /**
     * CSS保存の文字列解析
     */
    public List<String> checkAndChangeStringCSS(final String urlString) {

        List<String> cssPathList = new ArrayList<String>();

        // Returns null unless ".css" appears after the first character.
        if(urlString.indexOf(STR_CSS) <= 0) {
            return null;
        }
        String cssUrl = null;
        if (urlString.startsWith(STR_HTTP) || urlString.startsWith(STR_HTTPS)
                || urlString.startsWith("/")) {
            cssUrl = urlString;
        } else {
            // Relative paths are made root-relative: "css/a.css" becomes "/css/a.css".
            cssUrl = "/" + urlString;
        }
        cssPathList = mHtmlParser.analysisCSSList(cssUrl);

        return new ArrayList<String>(cssPathList);

    }

    /**
     * キャッシュの構築
     */
    public void createCache() {
        mHtmlParser.populateFileListCache();
    }

    public void clearCacheFileList(){
        // Empties the static map, so every instance loses the deletion list.
        deleteCacheFileList.clear();
    }

    /**
     * キャッシュの削除処理
     */
    public void removeCache() {
        final File webViewCacheDir = new File(mLocalPath);
        // The cache directory itself is removed too, and then the parser's in-memory caches are
        // reset as well.
        deleteFile(webViewCacheDir);
        mHtmlParser.resetCaches();
    }

    /**
     * ファイルの削除処理
     * @param file
     */
    private void deleteFile(File file) {
        if (!file.exists()) return;
        if (file.isFile()) file.delete();
        if (file.isDirectory()) {
            // Children are deleted first because a directory can only be deleted once it is empty.
            File files[] = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();
        }
    }

    /**
     * メモリ上のキャッシュを削除
     */
    public void removeMemoryCache() {
        mHtmlParser.resetCaches();
    }


    /**
     * キャッシュファイル削除のためのファイル情報を生成
     * @param path
     */
    public void createDeleteCacheFiles(String path) {
        File[] list = new File(path).listFiles();
        // A missing or unreadable directory yields null and is skipped.
        if(list == null){
            return;
        }
        for(File file : list) {
            if(file.isDirectory()) {
                // ディレクトリの場合再帰的にファイル情報を取得
                createDeleteCacheFiles(file.getAbsolutePath());
            } else {
                // ファイルの場合
                synchronized(this) {
                    // The singleton is given the shared map again after each file is added.
                    deleteCacheFileList.put(String.valueOf(file.lastModified()) + file.getAbsolutePath(), file.getAbsolutePath());
                    UInfoSingleton.getInstance().setBgDeleteList(deleteCacheFileList);
                }

            }
        }
    }


}
