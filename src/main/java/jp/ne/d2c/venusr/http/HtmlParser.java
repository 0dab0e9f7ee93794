/*
 * Rewrites references in template HTML and cached CSS so that images, stylesheets and fonts load
 * from a local cache instead of the server. URLs are found with src=, href= and url(...) patterns.
 * deleteUrlCommonString cuts off the server part, and queryChangesToDirectoryname turns text after
 * the file extension into a subdirectory. The result is looked up in a set of relative paths
 * gathered by walking the local directory, and that set and all conversion results live in static
 * maps shared by every instance. changeHtmlData returns rewritten HTML, while analysisCSSList
 * rewrites a CSS file on disk and returns the absolute URLs it still references.
 */
package jp.ne.d2c.venusr.http;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.d2c.venusr.UtilsLog;

public class HtmlParser {

    /**
     * Each single pattern keeps the attribute name in group 1 and the URL in group 2, which is
     * what REG_EX_COMMON_URL reads in extractUrl.
     */
    private static final String REG_EX_SRC = "(src)\\s*=\\s*[\"']?([^\"']*)[\"']?";
    private static final String REG_EX_HREF = "(href)\\s*=\\s*[\"']?([^\"']*)[\"']?";
    /**
     * The lazy .+? ends the URL at the first ")" and the optional quotes are left outside the
     * group, so url('img/a.png') yields img/a.png.
     */
    private static final String REG_EX_URL = "(url)\\s*\\([\"']?(.+?)[\"']?\\)";

    private static final int REG_EX_COMMON_URL = 2;

    /**
     * Joining with | renumbers the groups to 1-2, 3-4 and 5-6; only the alternative that matched
     * has non-null groups, which changeHtmlData uses to tell src, href and url(...) apart.
     */
    private static final String REG_EX_ALL =
            REG_EX_SRC + "|" +
            REG_EX_HREF + "|" +
            REG_EX_URL;

    // REG_EX_ALL のグループ番号
    private static final int REG_EX_ALL_SRC = 1;
    private static final int REG_EX_ALL_SRC_URL = 2;

    private static final int REG_EX_ALL_HREF = 3;
    private static final int REG_EX_ALL_HREF_URL = 4;

    private static final int REG_EX_ALL_URL = 5;
    private static final int REG_EX_ALL_URL_URL = 6;

    private static final String STR_JPG = ".jpg";

    private static final String STR_JPEG = ".jpeg";

    private static final String STR_PNG = ".png";

    private static final String STR_CSS = ".css";

    /**
     * 1024 * 4 / 3 = 1365, so about 1024 entries fit under the default 0.75 load factor before a
     * table grows.
     */
    private static final int HASH_SIZE = 1024;

    /**
     * Paths here are relative to mLocalPath, such as img/a.png, the same form that
     * deleteUrlCommonString and queryChangesToDirectoryname produce.
     */
    private static HashSet<String> fileListCache = new HashSet<>(HASH_SIZE * 4 / 3);
    /**
     * CSS paths whose rewrite returned no absolute URLs; analysisCSSList does not read them again.
     */
    private static HashSet<String> finishedCssFiles = new HashSet<>(HASH_SIZE * 4 / 3);
    /**
     * deleteUrlCache also stores null results, so lookups test containsKey before get.
     */
    private static HashMap<String, String> deleteUrlCache = new HashMap<>(HASH_SIZE * 4 / 3);
    private static HashMap<String, String> dirNameCache = new HashMap<>(HASH_SIZE * 4 / 3);
    private static HashMap<String, String> removeQueryCache = new HashMap<>(HASH_SIZE * 4 / 3);

    /**
     * Patterns are compiled only by the three-argument constructor, so the extraction and
     * rewriting methods need an instance built that way.
     */
    private Pattern mImgTagPattern = null;
    private Pattern mLinkTagPattern = null;
    private Pattern mCssUrlPattern = null;
    private Pattern mAllMatchPattern = null;

    private String mServerDomain = BLANK_STRING;
    private String mCacheUrl = BLANK_STRING;
    private String mLocalPath = BLANK_STRING;
    /**
     * Used as a regular expression in addEntryToFileListCache to cut the local directory off
     * absolute paths.
     */
    private String mLocalPathWithSlash = BLANK_STRING;

    private static final String STR_HTTP = "http://";
    private static final String STR_HTTPS = "https://";
    private static final String BLANK_STRING = "";
    /**
     * deleteUrlCommonString keeps only what follows the first ".com/" in a URL.
     */
    private static final String STR_COM_END = ".com/";

    public HtmlParser() {
    }

    public HtmlParser(final String serverDomain, final String url, final String localPath) {
        mImgTagPattern = Pattern.compile(REG_EX_SRC);
        mLinkTagPattern = Pattern.compile(REG_EX_HREF);
        mCssUrlPattern = Pattern.compile(REG_EX_URL);
        mAllMatchPattern = Pattern.compile(REG_EX_ALL);
        mServerDomain = serverDomain;
        mCacheUrl = url;
        mLocalPath = localPath;
        mLocalPathWithSlash = localPath + "/";

        // The file list is static, so only an instance created while it is empty walks the disk;
        // files added later appear after resetCaches, populateFileListCache or
        // addEntryToFileListCache.
        if(fileListCache.size() == 0){
            populateFileListCache();
        }
    }

    //すべてのHashmapのキャッシュを解放
    public void resetCaches(){
        // deleteUrlCache holds results computed with the mServerDomain and mCacheUrl of whichever
        // instance filled it, so everything is dropped and the file list is rebuilt from this
        // instance's mLocalPath.
        fileListCache.clear();
        finishedCssFiles.clear();
        deleteUrlCache.clear();
        dirNameCache.clear();
        removeQueryCache.clear();
        populateFileListCache();
    }

    /**
     * 引数のURLの文字列が対象拡張子を持っているかどうか確認する
     *
     * @param url 対象アドレスの文字列
     * @return 成否
     */
    public boolean checkSpecifiedExtension(final String url) {
        // indexOf > 0 accepts the extension anywhere after the first character, including before a
        // query: a.png?v=1 passes, while a string that starts with .png does not.
        return (url.indexOf(STR_JPG) > 0 || url.indexOf(STR_JPEG) > 0
                || url.indexOf(STR_PNG) > 0 || url.indexOf(STR_CSS) > 0);
    }

    public boolean checkHttpStart(final String url) {
        // True only when the URL begins with mServerDomain exactly.
        return (url.indexOf(mServerDomain) == 0);
    }

    /**
     * テンプレートの中の画像ファイルを抽出する
     *
     * @param html テンプレートのHTML
     * @return 画像ファイルのURLリスト
     */
    public String[] getTplImg(final String html) {
        // src values and url(...) values are deduplicated separately, so a URL found by both
        // patterns appears twice in the result.
        String[] imgTargets = extractUrlByImgTag(html);
        String[] cssTargets = extractUrlByUrlTag(html);

        List<String> temp = new ArrayList<>();
        temp.addAll(Arrays.asList(imgTargets));
        temp.addAll(Arrays.asList(cssTargets));

        return temp.toArray(new String[temp.size()]);
    }

    /**
     * テンプレートの中のCSSファイルを抽出する
     *
     * @param html テンプレートのHTML
     * @return CSSファイルのURLリスト
     */
    public String[] getCssFile(final String html) {
        // Every href attribute counts, not only stylesheet links.
        String[] linkTargets = extractUrlByLinkTag(html);

        List<String> temp = new ArrayList<String>();
        temp.addAll(Arrays.asList(linkTargets));

        return temp.toArray(new String[temp.size()]);
    }

    /**
     * ソースから画像ファイルを抽出する
     *
     * @param data ソース文字列
     * @return 画像ファイルのURLリスト
     */
    public String[] extractUrlByImgTag(final String data) {
        return extractUrl(mImgTagPattern.matcher(data));
    }

    /**
     * ソースからCSSファイルを抽出する
     *
     * @param data ソース文字列
     * @return CSSファイルのURLリスト
     */
    public String[] extractUrlByLinkTag(final String data) {
        return extractUrl(mLinkTagPattern.matcher(data));
    }

    /**
     * ソースからリンクファイルURLを抽出する
     *
     * @param data ソース文字列
     * @return リンクファイルのURLリスト
     */
    public String[] extractUrlByUrlTag(final String data) {
        return extractUrl(mCssUrlPattern.matcher(data));
    }

    /**
     * Duplicates collapse in the HashSet, and the returned order follows its iteration, not
     * document order.
     */
    private String[] extractUrl(final Matcher matcher) {
        HashSet<String> tempSet = new HashSet<String>();
        while (matcher.find()) {
            tempSet.add(matcher.group(REG_EX_COMMON_URL));
        }

        return tempSet.toArray(new String[tempSet.size()]);
    }

    /**
     * 対象CSSファイル中で参照されている外部URLのリストを取得する
     *
     * @param cssFile 対象CSSファイルのパス
     * @return 外部URLのリスト
     */
    public List<String> analysisCSSList(final String cssFile) {
        // The URL is reduced to its relative cache path, with any trailing query turned into a
        // subdirectory, before the finished check and the file read.
        String newCssFile = queryChangesToDirectoryname(deleteUrlCommonString(cssFile));
        List<String> cssList;
        // A finished file returns an empty list without being read; a file that still yields URLs
        // is read and rewritten again on every call.
        if (finishedCssFiles.contains(newCssFile)) {
            cssList = new ArrayList<>();

        } else {
            String cssData = readFile(mLocalPath + "/" + newCssFile);
            // A CSS file that cannot be read lists nothing and is not marked finished.
            if (cssData == null) {
                return new ArrayList<>();
            }
            cssList = transformCssUrls(newCssFile, cssData);

            if (cssList.size() == 0) {
                finishedCssFiles.add(newCssFile);
            }
        }
        return cssList;
    }

    private List<String> transformCssUrls(final String cssFile, final String cssData) {
        HashSet<String> resultSet = new HashSet<String>();
        // Every url(...) match is rewritten to url(value) without quotes, even when its value
        // stays unchanged.
        Matcher matcher = mCssUrlPattern.matcher(cssData);
        StringBuffer buf = new StringBuffer();
        while (matcher.find()) {
            String cssUrl = matcher.group(REG_EX_COMMON_URL);
            // Only values with a target extension go through urlChangesInCSS; for example,
            // /img/a.png?1 becomes /img/a.png when img/a.png is in the file list.
            if (checkSpecifiedExtension(cssUrl)) {
                cssUrl = urlChangesInCSS(cssUrl);
                // Values that are still absolute after conversion were not found locally, and are
                // returned so the caller can fetch them.
                if (cssUrl.startsWith(STR_HTTP) || cssUrl.startsWith(STR_HTTPS)) {
                    resultSet.add(cssUrl);
                }
            }
            matcher.appendReplacement(buf, "url(" + cssUrl + ")");
        }
        matcher.appendTail(buf);

        String newCssData = buf.toString();
        // The file is written back only when some text changed, so an already rewritten file is
        // left alone.
        if (!newCssData.equals(cssData)) {
            saveCss(cssFile, newCssData);
        }

        return new ArrayList<>(resultSet);
    }

    private void saveCss(final String cssPath, final String data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mLocalPath + "/" + cssPath);
            // getBytes uses the default charset, which on Android is UTF-8, the same charset
            // readFile decodes with.
            fos.write(data.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * URLからドメイン部分を削除する
     *
     * @param url 対象アドレスの文字列
     * @return カットされた文字列
     */
    public String deleteUrlCommonString(final String url) {

        // Results, including null, are memoized per input in the static deleteUrlCache.
        if (url == null) {
            return null;
        }

        if (deleteUrlCache.containsKey(url)) {
            return deleteUrlCache.get(url);
        }
        final String url_temp;
        // A root-relative path is joined to mServerDomain without its leading slash, so /img/a.png
        // becomes mServerDomain + "img/a.png".
        if (url.startsWith("/")){
            url_temp = mServerDomain + url.substring(1);
        } else {
            url_temp = url;
        }
        if (!url_temp.startsWith(STR_HTTP) && !url_temp.startsWith(STR_HTTPS)) {
            deleteUrlCache.put(url, null);
            return null;
        }

        // Everything up to and including the first ".com/" is cut, so a URL on a .com host with
        // path img/a.png?v=2 gives img/a.png?v=2.
        int pos = url_temp.indexOf(STR_COM_END);
        String ret;
        if (pos > 0) {
            ret = url_temp.substring(pos + STR_COM_END.length());
            deleteUrlCache.put(url, ret);
        } else {
            // Without ".com/", only URLs under mCacheUrl are reduced, by dropping mCacheUrl and
            // one separator, e.g. mCacheUrl + "/img/a.png" gives img/a.png.
            if (url_temp.startsWith(mCacheUrl)) {
                ret = url_temp.substring((mCacheUrl + "/").length());
                deleteUrlCache.put(url, ret);
            } else {
                ret = null;
                deleteUrlCache.put(url, ret);
            }
        }
        return ret;
    }

    /**
     * 原本のテンプレートのリクエストURLをlocalhostのURLに変換する
     *
     * @param html    HTML
     * @param fileArr ファイルパス
     * @return 変換後のHTML
     */
    public String changeHtmlData(final String html, final String[] fileArr) {
        // Maps each listed URL to its replacement: names containing .ttf after the first character
        // go to an android_asset file URL, others to a URL under mCacheUrl; failed conversions
        // store null.
        HashMap<String, String> cacheUrl = new HashMap<String, String>();
        if (fileArr.length <= 0) {
            return html;
        }
        for (int i = 0; i < fileArr.length; i++) {
            if (fileArr[i].indexOf(".ttf") > 0) {
                cacheUrl.put(fileArr[i], changeUrlToFont(fileArr[i]));
            } else {
                cacheUrl.put(fileArr[i], changeUrlToMongoose(fileArr[i]));
            }
        }
        StringBuffer buf = new StringBuffer();
        Matcher matcher = mAllMatchPattern.matcher(html);
        // A skipped match is never passed to appendReplacement, so its text stays in place and is
        // copied by the next appendReplacement or by appendTail.
        while (matcher.find()) {
            String replaced;
            String link;
            if (matcher.group(REG_EX_ALL_SRC) != null) {
                replaced = matcher.group(REG_EX_ALL_SRC);
                link = matcher.group(REG_EX_ALL_SRC_URL);
                if (cacheUrl.get(link) == null) {
                    continue;
                }
                // The value is always written with double quotes, whatever quoting it had, so
                // src='a.png' becomes src="..." holding the mapped URL.
                replaced = replaced + "=\"" + cacheUrl.get(link) + "\"";
                Log.d("html", String.format("> %s => %s", link, replaced));

            } else if (matcher.group(REG_EX_ALL_HREF) != null) {
                replaced = matcher.group(REG_EX_ALL_HREF);
                link = matcher.group(REG_EX_ALL_HREF_URL);
                if (cacheUrl.get(link) == null) {
                    continue;
                }
                replaced = replaced + "=\"" + cacheUrl.get(link) + "\"";
                Log.d("html", String.format("> %s => %s", link, replaced));

            } else if (matcher.group(REG_EX_ALL_URL) != null) {
                replaced = matcher.group(REG_EX_ALL_URL);
                link = matcher.group(REG_EX_ALL_URL_URL);
                if (cacheUrl.get(link) == null) {
                    continue;
                }
                // url(...) keeps its parentheses but loses any quotes.
                replaced = replaced + "(" + cacheUrl.get(link) + ")";
                Log.d("html", String.format("> %s => %s", link, replaced));

            } else {
                continue;
            }
            matcher.appendReplacement(buf, replaced);
        }
        matcher.appendTail(buf);

        return buf.toString();
    }

    /**
     * CSSファイル中のリンクURLを利用可能なURLに変換する
     *
     * @param urlPath CSSファイル中のリンク
     * @return 変換後のURL
     */
    public String urlChangesInCSS(String urlPath) {
        // Three outcomes: a locally cached file becomes a server-relative path starting with "/";
        // an absolute URL that is not cached is returned without its query; a relative path that
        // is not cached is joined to mServerDomain without its leading slash.
        if (urlPath.equals(BLANK_STRING)) {
            return null;
        }
        // The query is removed before the lookup, so existsFile checks the plain file path rather
        // than a query subdirectory.
        String newPath = removeQueryString(urlPath);
        // deleteUrlCommonString returns null for relative paths without a leading slash, so such
        // paths never count as cached here.
        if (existsFile(newPath)) {
            if (newPath.startsWith(STR_HTTP) || newPath.startsWith(STR_HTTPS)) {
                // For example, a cached absolute URL whose part after ".com/" is img/a.png becomes
                // /img/a.png.
                newPath = deleteUrlCommonString(newPath);
                newPath = "/" + newPath;
            } else {
                if (!newPath.startsWith("/")) {
                    newPath = "/" + newPath;
                }
            }
        } else {
            if (newPath.startsWith(STR_HTTP) || newPath.startsWith(STR_HTTPS)) {
                // 該当ファイルなし、スルー

            } else {
                if (!newPath.startsWith("/")) {
                    newPath = mServerDomain + newPath;
                } else {
                    int length = newPath.length();
                    newPath = mServerDomain + newPath.substring(1, length);
                }
            }
        }
        return newPath;
    }

    /**
     * ファイルの読み込み処理
     *
     * @param filePath ファイルパス
     * @return 読み込み結果
     */
    private String readFile(final String filePath) {
        FileInputStream fis = null;
        // The whole file is mapped read-only and decoded as UTF-8; decode consumes the entire
        // buffer, so the loop body runs once, and any IOException, including a missing file,
        // yields null.
        Charset charset = Charset.forName("UTF-8");
        StringBuffer sb = new StringBuffer();
        try {
            fis = new FileInputStream(filePath);
            FileChannel fc = fis.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            while (bb.hasRemaining()) {
                sb.append(charset.decode(bb).toString());
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * クエリーがあるアドレスを変換する
     *
     * @param filePath ファイルパス
     * @return 変換後アドレス文字列
     */
    public String queryChangesToDirectoryname(final String filePath) {

        String suffix;
        int suffixPos;
        String baseDir;
        String resStr;

        if (filePath == null) {
            return null;
        }

        if (dirNameCache.containsKey(filePath)) {
            return dirNameCache.get(filePath);
        }

        // Extensions are tried in the order jpg, jpeg, png, css, and the first one present wins,
        // not the one earliest in the string.
        if (filePath.indexOf(STR_JPG) > 0) {
            suffixPos = filePath.indexOf(STR_JPG);
            suffix = STR_JPG;
        } else if (filePath.indexOf(STR_JPEG) > 0) {
            suffixPos = filePath.indexOf(STR_JPEG);
            suffix = STR_JPEG;
        } else if (filePath.indexOf(STR_PNG) > 0) {
            suffixPos = filePath.indexOf(STR_PNG);
            suffix = STR_PNG;
        } else if (filePath.indexOf(STR_CSS) > 0) {
            suffixPos = filePath.indexOf(STR_CSS);
            suffix = STR_CSS;
        } else {
            dirNameCache.put(filePath, filePath);
            return filePath;
        }

        baseDir = filePath.substring(0, suffixPos + suffix.length());

        // Only text after the extension triggers the rewrite; a path that ends in the extension is
        // returned as it is.
        if (baseDir.length() < filePath.length()) {
            String subDir = "/";
            // The single character right after the extension, typically "?", is skipped and the
            // rest becomes a directory name.
            subDir += filePath.substring(suffixPos + suffix.length() + 1, filePath.length());

            File tfile = new File(baseDir);
            String parentDir = tfile.getParent();

            // Trace: dir/a.png?v=3 gives baseDir dir/a.png, parent dir and subDir /v=3, so the
            // result is dir/v=3/a.png; with no parent, a.png?v=3 gives v=3/a.png.
            resStr = parentDir == null ? subDir.substring(1) + "/" + baseDir : baseDir.replace(parentDir, parentDir + subDir);
            dirNameCache.put(filePath, resStr);

            return resStr;
        } else {
            dirNameCache.put(filePath, filePath);
            return filePath;
        }
    }

    /**
     * クエリーを削除する
     *
     * @param filePath ファイルパス
     * @return 変換後アドレス文字列
     */
    public String removeQueryString(final String filePath) {

        String suffix;
        int suffixPos;
        String baseDir;

        if (filePath == null) {
            return null;
        }

        if (removeQueryCache.containsKey(filePath)) {
            return removeQueryCache.get(filePath);
        }

        if (filePath.indexOf(STR_JPG) > 0) {
            suffixPos = filePath.indexOf(STR_JPG);
            suffix = STR_JPG;
        } else if (filePath.indexOf(STR_JPEG) > 0) {
            suffixPos = filePath.indexOf(STR_JPEG);
            suffix = STR_JPEG;
        } else if (filePath.indexOf(STR_PNG) > 0) {
            suffixPos = filePath.indexOf(STR_PNG);
            suffix = STR_PNG;
        } else if (filePath.indexOf(STR_CSS) > 0) {
            suffixPos = filePath.indexOf(STR_CSS);
            suffix = STR_CSS;
        } else {
            removeQueryCache.put(filePath, filePath);
            return filePath;
        }

        // Keeps the path up to the end of the extension, so img/a.png?v=3 becomes img/a.png, and
        // memoizes the result.
        baseDir = filePath.substring(0, suffixPos + suffix.length());

        removeQueryCache.put(filePath, baseDir);

        return baseDir;
    }

    /**
     * キャッシュファイルリスト用の初期データを作成する
     */
    public void populateFileListCache() {
        fileListCache.clear();
        // Walks mLocalPath recursively and stores every regular file found.
        walkCacheFiles(mLocalPath);
    }

    /**
     * キャッシュファイルリスト用の初期データを作成する
     * @param entry cacheDirの絶対パスつきのファイルリスト
     */
    public void addEntryToFileListCache(String entry) {
        // An absolute path such as mLocalPath + "/img/a.png" is stored as img/a.png.
        entry = entry.replaceAll(mLocalPathWithSlash,"");
        fileListCache.add(entry);
    }

    private void walkCacheFiles(String directoryName) {
        File[] files = new File(directoryName).listFiles();
        // listFiles returns null for a missing or unreadable directory, and then nothing is added.
        if (files == null)
            return;

        // Get sub-folder files
        for (File file : files) {
            if (file.isDirectory()) {
                walkCacheFiles(file.getAbsolutePath());
            } else {
                addEntryToFileListCache(file.getAbsolutePath());
            }
        }
    }

    /**
     * リクエストURLがlocalhostにキャッシュされているファイルかどうかを確認する
     *
     * @param reqUrl リクエストURL
     * @return 成否
     */
    public boolean existsFile(final String reqUrl) {
        // A null conversion, as for a relative path or a URL outside both .com and mCacheUrl,
        // counts as not cached.
        String newUrl = queryChangesToDirectoryname(deleteUrlCommonString(reqUrl));
        if (newUrl == null) {
            return false;
        }
        return fileListCache.contains(newUrl);
    }

    /**
     * リクエストURLをlocalhostのアドレスに変換する
     *
     * @param srcUrl 変換前アドレス
     * @return 変換後アドレス
     */
    public String changeUrlToMongoose(final String srcUrl) {
        // For example, a URL whose part after ".com/" is img/a.png?v=3 becomes mCacheUrl +
        // "/img/v=3/a.png"; null if the URL cannot be reduced.
        String url = queryChangesToDirectoryname(deleteUrlCommonString(srcUrl));
        if (url == null) {
            return null;
        }
        url = mCacheUrl + "/" + url;
        return url;
    }

    private String changeUrlToFont(final String srcUrl) {
        String url = queryChangesToDirectoryname(deleteUrlCommonString(srcUrl));
        if (url == null) {
            return null;
        }
        UtilsLog.printeLog("changeUrlToFont", "file:///android_asset/" + url);
        url = "file:///android_asset/" + url;
        return url;
    }
}
