/*
 * Finds resource URLs in HTML and CSS text with regular expressions and maps each one to a path
 * relative to the local cache directory, and from there to a URL under the cache URL. A URL is
 * mapped in two steps: deleteUrlCommonString strips the host part, then
 * queryChangesToDirectoryname moves a query that follows a known extension into a directory.
 * existsFile checks the result against fileListCache, the set of relative paths found by walking
 * the local directory. Every cache is static and shared by all instances; the constructor fills
 * the file list only while it is empty, and resetCaches rebuilds it. analysisCSSList rewrites the
 * url() references inside a cached CSS file and reports the ones that still point at remote http
 * URLs.
 */
package jp.ne.d2c.venusr.pro.http;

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

public class HtmlParser {
    private static final int HASH_SIZE = 1024;
    private final static String BLANK_STRING = "";

    // extract file type 拡張子
    private static final String STR_JPG = ".jpg";
    private static final String STR_JPEG = ".jpeg";
    private static final String STR_PNG = ".png";
    private static final String STR_CSS = ".css";

    // remove domain URL	ドメインを取り除く
    private static final String STR_COM_END = ".com/";
    private static final String STR_HTTP = "http://";

    // regular expression		正規表現
    private static final String REG_EX_SRC = "(src)\\s*=\\s*[\"']?([^\"']*)[\"']?";
    private static final String REG_EX_HREF = "(href)\\s*=\\s*[\"']?([^\"']*)[\"']?";
    private static final String REG_EX_URL = "(url)\\s*\\([\"']?(.+?)[\"']?\\)";

    /**
     * Joins the three patterns as alternatives, so a match fills only the two groups of the
     * alternative that matched and leaves the other four null; changeHtmlData relies on this to
     * tell src, href and url() apart.
     */
    private static final String REG_EX_ALL = "(src)\\s*=\\s*[\"']?([^\"']*)[\"']?|" +
            "(href)\\s*=\\s*[\"']?([^\"']*)[\"']?|" +
            "(url)\\s*\\([\"']?(.+?)[\"']?\\)";

    /**
     * In each of the three single patterns, group 1 is the keyword and group 2 is the value, so
     * one index serves all of them.
     */
    private static final int REG_EX_COMMON_URL = 2;

    /**
     * Group indices inside REG_EX_ALL: src uses 1 for its keyword and 2 for its value, href uses 3
     * and 4, and url() uses 5 and 6.
     */
    private static final int REG_EX_ALL_SRC = 1;
    private static final int REG_EX_ALL_SRC_URL = 2;
    private static final int REG_EX_ALL_HREF = 3;
    private static final int REG_EX_ALL_HREF_URL = 4;
    private static final int REG_EX_ALL_URL = 5;
    private static final int REG_EX_ALL_URL_URL = 6;

    // CSS (capacity holds HASH_SIZE entries at the default load factor)
    private static HashSet<String> fileListCache = new HashSet<String>((int) (HASH_SIZE / 0.75f));
    /**
     * Holds the relative names of CSS files whose url() references were all local after rewriting;
     * analysisCSSList skips these on later calls.
     */
    private static HashSet<String> finishedCssFiles = new HashSet<String>((int) (HASH_SIZE / 0.75f));
    /**
     * Maps an input URL to its host-stripped relative path. A null value is stored for a URL that
     * is not handled, so containsKey still counts it as cached.
     */
    private static HashMap<String, String> deleteUrlCache = new HashMap<String, String>((int) (HASH_SIZE / 0.75f));
    /**
     * Maps a relative path to its form with the query moved into a directory, keyed by the exact
     * input string.
     */
    private static HashMap<String, String> dirNameCache = new HashMap<String, String>((int) (HASH_SIZE / 0.75f));
    /**
     * Maps a URL to the same URL cut off right after its known extension.
     */
    private static HashMap<String, String> removeQueryCache = new HashMap<String, String>((int) (HASH_SIZE / 0.75f));

    /**
     * Leaves every pattern null and the paths empty; only the three-argument constructor compiles
     * the patterns that the extract and rewrite methods use.
     */
    public HtmlParser() {
    }

    private Pattern mImgTagPattern = null;
    private Pattern mLinkTagPattern = null;
    private Pattern mCssUrlPattern = null;
    private Pattern mAllMatchPattern = null;

    private String mServerDomain = "";
    private String mCacheUrl = "";
    private String mLocalPath = "";
    /**
     * localPath followed by '/', the prefix that is removed from walked absolute paths to make the
     * fileListCache entries relative.
     */
    private String mLocalPathWithSlash = "";

    /**
     * serverDomain is joined directly to relative paths after their leading '/' is dropped. url is
     * the cache URL that changeUrlToMongoose puts in front of every result, and localPath is the
     * directory walked for the file list.
     */
    public HtmlParser(String serverDomain, String url, String localPath) {
        mImgTagPattern = Pattern.compile(REG_EX_SRC);
        mLinkTagPattern = Pattern.compile(REG_EX_HREF);
        mCssUrlPattern = Pattern.compile(REG_EX_URL);
        mAllMatchPattern = Pattern.compile(REG_EX_ALL);
        mServerDomain = serverDomain;
        mCacheUrl = url;
        mLocalPath = localPath;
        mLocalPathWithSlash = localPath + "/";

        // The file list is static, so only the first instance created while it is empty walks the
        // disk; later instances reuse that listing even when they have another localPath.
        if( fileListCache.size() == 0 ) {
            populateFileListCache();
        }
    }

    /**
     * Empties all five static caches and then walks this instance's localPath again, so stale
     * mappings and finished-CSS marks are dropped together.
     */
    public void resetCaches() {
        fileListCache.clear();
        finishedCssFiles.clear();
        deleteUrlCache.clear();
        dirNameCache.clear();
        removeQueryCache.clear();

        populateFileListCache();
    }

    /**
     * checks whether the URL contains one of the specified extensions.
     * in the following cases, it will return true.
     * .jpg, .jpeg, .png, .css
     * @param url URL
     * @return true -> specified extension inside of URL, false -> not specified extension inside of URL
     */
    public boolean checkSpecifiedExtension(String url) {
        // The extensions may appear anywhere, including in a query, and indexOf > 0 ignores a
        // match at position 0. For example 'a.png?v=1' and 'x?f=b.css' both give true, while
        // '.png' alone gives false.
        if (url.indexOf(STR_JPG) > 0
                || url.indexOf(STR_JPEG) > 0
                || url.indexOf(STR_PNG) > 0
                || url.indexOf(STR_CSS) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * checks whether the URL starts with the server domain.
     * @param url URL
     * @return true -> starts with the server domain, false -> otherwise
     */
    public boolean checkHttpStart(String url) {
        // A test on position only; an empty domain matches every URL.
        return (url.indexOf(mServerDomain) == 0);
    }

    /**
     * extract the URLs of src attributes and url() references in the HTML data
     * with regular expressions.
     * @param html HTMLデータ
     * @return list of all URL
     */
    public String[] getTplImg(String html){
        // Each extraction removes duplicates on its own, so a URL found both as a src value and
        // inside url() appears twice in the merged array.
        String[] imgTagParseRes = extractUrlByImgTag(html);
        String[] urlTagParseRes = extractUrlByUrlTag(html);

        ArrayList<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(imgTagParseRes));
        list.addAll(Arrays.asList(urlTagParseRes));
        return list.toArray(new String[list.size()]);
    }

    /**
     * extract the URLs of href attributes in the HTML data
     * with regular expressions.
     * @param html HTMLデータ
     * @return list of reference URL
     */
    public String[] getCssFile(String html) {
        // Returns the distinct href values in no fixed order.
        String[] urlTagParseRes = extractUrlByLinkTag(html);
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(urlTagParseRes));
        return list.toArray(new String[list.size()]);
    }

    /**
     * extract all URL from src attributes with regular expression
     * @param data HTMLデータ
     * @return list of all URL
     */
    public String[] extractUrlByImgTag(final String data) {
        return extractUrl(mImgTagPattern.matcher(data));
    }

    /**
     * extract all URL from href attributes with regular expression
     * @param data HTMLデータ
     * @return 参照URLのリスト
     */
    public String[] extractUrlByLinkTag(final String data) {
        return extractUrl(mLinkTagPattern.matcher(data));
    }

    /**
     * extract all URL from url() references with regular expression
     * @param data HTML data
     * @return list of all URL
     */
    public String[] extractUrlByUrlTag(final String data) {
        return extractUrl(mCssUrlPattern.matcher(data));
    }

    /**
     * extract all URL from a regular expression
     * @param matcher group for html url tag
     * @return list of all URL
     */
    private String[] extractUrl(Matcher matcher) {
        // The HashSet drops repeated URLs, so the array holds each value once and in no fixed
        // order.
        HashSet<String> resultSet = new HashSet<String>();
        while (matcher.find()) {
            resultSet.add(matcher.group(REG_EX_COMMON_URL));
        }
        return resultSet.toArray(new String[resultSet.size()]);
    }


    /**
     * CSS mongoose処理終了を処理のハンドリング
     *
     * @param mongooseCssUrl Mongooseに登録済みのCSSのURLかサーバから
     *                       受信したファイルの保存先
     * @return 取得したCSSファイル中に含まれるURLのうち
     *         Mongooseに未登録のCSSファイルより取得した
     *         URLのリスト
     */
    public List<String> analysisCSSList(String mongooseCssUrl) {
        // Uses the same two-step mapping as changeUrlToMongoose: strip the host, then move any
        // query into a directory, giving a path relative to mLocalPath.
        String tempFileName = deleteUrlCommonString(mongooseCssUrl);
        String fileName = queryChangesToDirectoryname(tempFileName);
        List<String> missingFiles;

        // CSSを解析済みかチェック
        if (finishedCssFiles.contains(fileName)) {
            // 処理済みの場合は処理不要
            missingFiles = new ArrayList<String>();
        } else if (fileName == null || !isInsideLocalPath(fileName)) {
            // ファイル名がない、またはキャッシュディレクトリ外のファイルは処理対象外
            missingFiles = new ArrayList<String>();
        } else {
            // CSSに含まれるURLを書き換える
            String cssData = readFile(mLocalPath + "/" + fileName);
            // 読み込めないファイルは処理済みにせず、URLも返さない
            if (cssData == null) {
                return new ArrayList<String>();
            }
            // Rewrites the file on disk if any url() changed, and returns the references that
            // still point at remote URLs.
            missingFiles = transformCssUrls(fileName, cssData);
            // The file is marked finished only when nothing is left to fetch, so a CSS with remote
            // references is scanned again on a later call, when those files may be in the cache.
            if (missingFiles.size() == 0) {
                finishedCssFiles.add(fileName);
            }
        }
        return missingFiles;
    }

    /**
     * Canonical paths resolve '..' and symbolic links, so a name like '../x.css' is rejected. The
     * trailing separator stops a sibling directory whose name starts with the same text from
     * passing the prefix test.
     */
    private boolean isInsideLocalPath(String fileName) {
        try {
            String basePath = new File(mLocalPath + "/").getCanonicalFile().getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String targetPath = new File(mLocalPath + "/" + fileName).getCanonicalFile().getPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            // Any failure to resolve either path counts as outside the directory.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * CSS内のURLを書き換え、変更があればファイルを上書きする
     *
     * @param cssFile キャッシュファイルの保存先
     * @param cssData CSSファイルの内容
     * @return CSS中のURLのうちキャッシュに存在しないURLのリスト
     */
    private List<String> transformCssUrls(String cssFile, String cssData) {
        // CSSに含まれるURLを書き換え、未登録のCSS内のURLを検索する
        HashSet<String> missingFiles = new HashSet<String>();
        // Each url() match is rebuilt as 'url(' + value + ')', which drops any quotes even when
        // the value itself is left unchanged.
        Matcher m = mCssUrlPattern.matcher(cssData);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String url = m.group(REG_EX_COMMON_URL);
            // Only .jpg, .jpeg, .png and .css references are remapped: a cached file becomes a
            // root-relative path, and any other file becomes an absolute URL on the server domain.
            if (checkSpecifiedExtension(url)) {
                url = urlChangesInCSS(url);
                if (url.startsWith(STR_HTTP)) {
                    // URLがフルパスで存在する場合未登録ファイル
                    missingFiles.add(url);
                }
            }
            // appendReplacement copies the text since the previous match and then the replacement
            // text, in which '$' and '\' have special meaning.
            m.appendReplacement(sb, "url(" + url + ")");
        }
        m.appendTail(sb);
        String newData = sb.toString();
        // Skips the write when nothing changed, so repeated calls do not rewrite the file.
        if (!newData.equals(cssData)) {
            saveCss(cssFile, newData);
        }
        // The set has already removed duplicate URLs before the list is built.
        return new ArrayList<String>(missingFiles);
    }

    /**
     * ファイルの書き込み処理(上書き)
     *
     * @param cssFile キャッシュファイルの保存先URL
     * @param cssData 上書きするデータ
     */
    private void saveCss(String cssFile, String cssData) {
        // Overwrites the whole file and encodes it with the platform default charset. Errors are
        // printed and swallowed, so the caller cannot tell whether the write happened.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mLocalPath + "/" + cssFile);
            out.write(cssData.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * データファイル名の判定
     *
     * @param url 対象のURL
     * @return 変換後のファイル名、対象外の場合はnull
     */
    public String deleteUrlCommonString(String url) {
        // Returns the part of an http URL that follows its host, or null. For example '/css/a.css'
        // is first made absolute on the server domain and, when that text contains '.com/', yields
        // 'css/a.css'. Every result, null included, is cached under the raw input.
        String res = null;
        if( url != null ) {
            if( deleteUrlCache.containsKey(url)) {
                res = deleteUrlCache.get(url);
            } else {
                String targetUrl = url;
                int pos;

                // "/"から始まるテンプレートタグURIは自ホストとみなす
                if (targetUrl.startsWith("/")) {
                    targetUrl = mServerDomain + targetUrl.substring(1);
                }

                // httpから始まるテンプレートタグURIのみに対して処理する
                if (!targetUrl.startsWith(STR_HTTP)) {
                    // Other schemes, and relative paths that do not start with '/', map to null.
                    deleteUrlCache.put(url, null);
                } else {
                    // The cut is made at the first '.com/' anywhere in the URL, and everything
                    // before it is discarded.
                    pos = targetUrl.indexOf(STR_COM_END);
                    if (pos > 0) {
                        res = targetUrl.substring(pos +
                                (STR_COM_END).length());
                        deleteUrlCache.put(url, res);
                    } else if (targetUrl.startsWith(mCacheUrl)) {
                        // Otherwise a URL under the cache URL loses that prefix and the '/' after
                        // it; any other http URL maps to null.
                        String mongPath = mCacheUrl + "/";
                        res = targetUrl.substring(mongPath.length());
                        deleteUrlCache.put(url, res);
                    } else {
                        deleteUrlCache.put(url, null);
                    }
                }
            }
        }
        return res;
    }

    /**
     * HTMLデータ内のURLをMongooseのURLに変更
     *
     * @param baseHtml 変換対象のHTML文字列
     * @param urlList  変換対象のURLのリスト
     *                 (指定されたURLがHTML内に存在しない場合は何もしない)
     * @return baseHtmlのURL変更後の文字列
     */
    public String changeHtmlData(String baseHtml, String[] urlList) {
        // Each listed URL is mapped once up front. The HTML is then scanned in a single pass over
        // all src, href and url() occurrences.
        String html = baseHtml;
        HashMap<String, String> urlTransform = new HashMap<String, String>();

        // With an empty list the input is returned unchanged and is never scanned.
        if (urlList.length > 0) {
            for (int i = 0; i < urlList.length; i++) {
                urlTransform.put(urlList[i], changeUrlToMongoose(urlList[i]));
            }

            StringBuffer sb = new StringBuffer();
            String oldURL;
            String newURL;
            Matcher m = mAllMatchPattern.matcher(html);
            while (m.find()) {
                if (m.group(REG_EX_ALL_SRC) != null) {
                    oldURL = m.group(REG_EX_ALL_SRC_URL);
                    // continue leaves an unlisted match as it is, because the next
                    // appendReplacement or appendTail copies it along with the text around it.
                    if (!urlTransform.containsKey(oldURL)) { continue; }
                    // The rewritten attribute always uses double quotes, whatever quoting the
                    // original had.
                    newURL = "src=\"" + urlTransform.get(oldURL) + "\"";
                } else if (m.group(REG_EX_ALL_HREF) != null) {
                    oldURL = m.group(REG_EX_ALL_HREF_URL);
                    if (!urlTransform.containsKey(oldURL)) { continue; }
                    newURL = "href=\"" + urlTransform.get(oldURL) + "\"";
                } else if (m.group(REG_EX_ALL_URL) != null) {
                    oldURL = m.group(REG_EX_ALL_URL_URL);
                    if (!urlTransform.containsKey(oldURL)) { continue; }
                    newURL = "url(" + urlTransform.get(oldURL) + ")";
                } else {
                    continue;
                }
                m.appendReplacement(sb, newURL);
            }
            m.appendTail(sb);
            baseHtml = sb.toString();
        }
        return baseHtml;
    }


    /**
     * URL変換処理
     *
     * @param url Mongooseに渡す変更元のURL
     * @return 変更後のURLもしくは引数データ
     */
    public String urlChangesInCSS(String url) {
        // Trace for '/img/a.png?v=2': the query is cut, leaving '/img/a.png'. If existsFile finds
        // that file in the list, the root-relative path is kept; otherwise it becomes the server
        // domain followed by 'img/a.png'. An empty string gives null.
        String changeStr;
        if (url.equals(BLANK_STRING)) {
            changeStr = null;
        } else {
            changeStr = removeQueryString(url);

            // existsFile resolves names the same way as the cache lookups, so only http and
            // '/'-prefixed URLs can be found. An http URL that is found becomes '/' plus its
            // relative path.
            if (existsFile(changeStr)) {
                if (changeStr.startsWith(STR_HTTP)) {
                    changeStr = "/" + deleteUrlCommonString(changeStr);
                } else if (!changeStr.startsWith("/")) {
                    changeStr = "/" + changeStr;
                }
            } else if (!changeStr.startsWith(STR_HTTP)) {
                if (!changeStr.startsWith("/")) {
                    changeStr = mServerDomain + changeStr;
                } else {
                    int length = changeStr.length();
                    changeStr = mServerDomain + changeStr.substring(1, length);
                }
            }
        }
        return changeStr;
    }

    /**
     * ファイルの読み込み処理
     *
     * @param filepath ファイルパス
     * @return 読み込んだファイルの内容
     */
    private String readFile(String filepath) {
        // Maps the file read-only and decodes it as UTF-8; decode consumes the buffer, so the loop
        // normally runs once. Any I/O failure returns null, which analysisCSSList treats as an
        // unreadable file.
        FileInputStream stream = null;
        Charset charset = Charset.forName("UTF-8");
        StringBuffer stringBuffer = new StringBuffer();

        try {
            stream = new FileInputStream(filepath);
            FileChannel ch = stream.getChannel();
            MappedByteBuffer mbb = ch.map(FileChannel.MapMode.READ_ONLY, 0,
                    ch.size());
            while (mbb.hasRemaining()) {
                stringBuffer.append(charset.decode(mbb).toString());
            }
            return stringBuffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * URLのクエリにあたる部分をファイル保存のためディレクトリ名に変換
     *
     * @param urlName クエリ含むURL文字列
     * @return 変換後のディレクトリ名
     */
    public String queryChangesToDirectoryname(String urlName) {
        // Turns a query after the extension into a directory in front of the file name. Example:
        // "img/a.png?v=2" gives copyUrl "img/a.png", parent "img", and the result "img/v=2/a.png";
        // "a.png?v=2" has no parent and gives "v=2/a.png".
        // Results are cached per input string.
        String res;
        if( urlName == null ) {
            res = null;
        } else {
            if (dirNameCache.containsKey(urlName)) {
                res = dirNameCache.get(urlName);
            } else {
                // The first extension found decides where the name is cut, checked in the order
                // .jpg, .jpeg, .png, .css. For 'x.png?f=y.jpg' the '.jpg' wins, the cut lands at
                // the end of the string, and no query is detected.
                int suffixPos = -1;
                String targetStr = null;
                if (urlName.indexOf(STR_JPG) > 0) {
                    suffixPos = urlName.indexOf(STR_JPG);
                    targetStr = STR_JPG;
                } else if (urlName.indexOf(STR_JPEG) > 0) {
                    suffixPos = urlName.indexOf(STR_JPEG);
                    targetStr = STR_JPEG;
                } else if (urlName.indexOf(STR_PNG) > 0) {
                    suffixPos = urlName.indexOf(STR_PNG);
                    targetStr = STR_PNG;
                } else if (urlName.indexOf(STR_CSS) > 0) {
                    suffixPos = urlName.indexOf(STR_CSS);
                    targetStr = STR_CSS;
                } else {
                    // Names without a known extension are cached and returned unchanged.
                    dirNameCache.put(urlName, urlName);
                    return urlName;
                }
                String copyUrl = urlName.substring(0, suffixPos + targetStr.length());

                if (copyUrl.length() < urlName.length()) {
                    // The +1 skips the one character right after the extension, normally '?'.
                    String queryStr = "/" + urlName.substring(suffixPos + targetStr.length() + 1, urlName.length());
                    File file = new File(copyUrl);
                    String changeStr = file.getParent();
                    if (changeStr == null) {
                        // ルート直下のファイルは親ディレクトリがないため、クエリのディレクトリを先頭に置く
                        res = queryStr.substring(1) + "/" + copyUrl;
                    } else {
                        queryStr = changeStr + queryStr;
                        // replace swaps every occurrence of the parent text in copyUrl, not only
                        // the leading one.
                        res = copyUrl.replace(changeStr, queryStr);
                    }
                    dirNameCache.put(urlName, res);
                } else {
                    res = urlName;
                    dirNameCache.put(urlName, urlName);
                }
            }
        }
        return res;
    }

    /**
     * 拡張子より後ろに付加されたクエリ文字列を除去
     *
     * @param urlName クエリ含むURL文字列
     * @return クエリを除いたURL文字列
     */
    public String removeQueryString(String urlName) {
        String res;
        if( urlName == null ) {
            res = null;
        } else {
            if (removeQueryCache.containsKey(urlName)) {
                res = removeQueryCache.get(urlName);
            } else {
                // Cuts the name right after the first known extension, using the same order as
                // queryChangesToDirectoryname; 'img/a.png?v=2' gives 'img/a.png'.
                int suffixPos = -1;
                String targetStr = null;
                if (urlName.indexOf(STR_JPG) > 0) {
                    suffixPos = urlName.indexOf(STR_JPG);
                    targetStr = STR_JPG;
                } else if (urlName.indexOf(STR_JPEG) > 0) {
                    suffixPos = urlName.indexOf(STR_JPEG);
                    targetStr = STR_JPEG;
                } else if (urlName.indexOf(STR_PNG) > 0) {
                    suffixPos = urlName.indexOf(STR_PNG);
                    targetStr = STR_PNG;
                } else if (urlName.indexOf(STR_CSS) > 0) {
                    suffixPos = urlName.indexOf(STR_CSS);
                    targetStr = STR_CSS;
                } else {
                    res = urlName;
                    removeQueryCache.put(urlName, urlName);
                    return res;
                }

                res = urlName.substring(0, suffixPos + targetStr.length());
                removeQueryCache.put(urlName, res);
            }
        }
        return res;
    }

    /**
     * Mongooseのキャッシュディレクトリ内のキャッシュ済みファイルのファイルリスト作成
     */
    public void populateFileListCache() {
        // Starts from an empty set and lists the files under this instance's mLocalPath.
        fileListCache.clear();
        walkCacheFiles(mLocalPath);
    }

    /**
     * ファイルリストへの追加
     */
    public void addEntryToFileListCache(String file) {
        // replaceAll reads mLocalPathWithSlash as a regular expression and removes every
        // occurrence, not only the leading one.
        fileListCache.add(file.replaceAll(mLocalPathWithSlash, ""));
    }

    /**
     * 指定ディレクトリ中のファイル列挙処理
     */
    private void walkCacheFiles(String directory) {
        // Recurses into subdirectories and adds every entry that is not a directory. listFiles
        // returns null for a missing or unreadable directory, which ends that branch. Entries
        // become relative only when mLocalPath matches the way getAbsolutePath prints the path.
        File root = new File(directory);
        File[] list = root.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                walkCacheFiles(f.getAbsolutePath());
            } else {
                addEntryToFileListCache(f.getAbsolutePath());
            }
        }
    }

    /**
     * ファイルの存在チェック
     *
     * @param url チェック対象のURL
     * @return true -> 存在する、false -> 含まれていない
     */
    public boolean existsFile(String url) {
        // Looks up the same relative name that changeUrlToMongoose would build; a URL that maps to
        // null is never found.
        String tempFileName = deleteUrlCommonString(url);
        String filename = queryChangesToDirectoryname(tempFileName);
        if( filename == null ) {
            return false;
        }
        return fileListCache.contains(filename);
    }

    /**
     * URL文字列のMongoose用と用途別の抽出・変換
     *
     * @param url GETするURL
     * @return MongooseからGETする際に必要な形式にURLを変換したもの
     */
    public String changeUrlToMongoose(String url) {
        // For a handled URL, returns the cache URL, then '/', then the relative name with any
        // query moved into a directory. A host-stripped 'img/a.png?v=2', for example, ends as the
        // cache URL plus '/img/v=2/a.png'. An unhandled URL gives null.
        String tempFileName = deleteUrlCommonString(url);
        String fileName = queryChangesToDirectoryname(tempFileName);
        if( fileName == null ) {
            return null;
        }
        return mCacheUrl + "/" + fileName;
    }
}
