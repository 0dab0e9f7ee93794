package jp.ne.d2c.venusr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gameserver.GameServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import jp.ne.d2c.venusr.http.CustomCacheMng;
import jp.ne.d2c.venusr.libs.CustomCache_Android;
import jp.ne.d2c.venusr.libs.EncryptUtil;
import jp.ne.d2c.venusr.tasks.CheckDeleteCacheTask;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String host = app.getString(R.string.url_host);
    /**
     * The folder the local server serves and the tests fill; it may not exist until a test or the
     * app creates it.
     */
    private final File cache = new File(app.getFilesDir(), "Cache");
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        // The game server runs for every test, including those that never launch the app.
        server = AppStart.startServer();
    }

    @After
    public void stopServer() {
        AppStart.close();
        server.stop();
    }

    @Test
    public void theMainScreenServesTheCacheFolderOnPort8080WhileResumed() throws Exception {
        // The local server answers only while the main screen is resumed: the first fetch reads
        // the file's three bytes, and after close() the connection fails with an IOException.
        AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        File file = new File(cache, "img/served.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, fetch("http://127.0.0.1:8080/img/served.png"));

        AppStart.close(); // the main screen pauses
        try {
            fetch("http://127.0.0.1:8080/img/served.png");
            fail("still served after onPause");
        } catch (IOException expected) {
        }
        // The token set on EncryptUtil's singleton reads back unchanged.
        EncryptUtil.getInstance().setFcmToken("token-of-this-device");
        assertEquals("token-of-this-device", EncryptUtil.getInstance().getFcmToken());
    }

    @Test
    public void aPagesImagesAndCssAreCachedThenServedLocallyUntilRmcache() throws Exception {
        // Launching loads the first page, whose two images and CSS file the app downloads into the
        // cache; the loop waits up to 100 runs for all three files.
        WebView web = AppStart.webView(AppStart.launch(new PrintStream(new ByteArrayOutputStream())).getWindow().getDecorView());
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
        List<File> assets = Arrays.asList(new File(cache, "img/logo.png"), new File(cache, "img/chara.png"), new File(cache, "css/game.css"));
        for (int i = 0; i < 100 && !assets.stream().allMatch(File::exists); i++) {
            AppStart.run(100);
        }
        assertTrue(assets.stream().allMatch(File::exists));

        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // Loads the first page again through the bridge, reached by reflection, and waits up to
        // 100 runs for the new page.
        bridge.getClass().getMethod("linkClick", String.class, String.class, String.class).invoke(bridge, first.baseUrl, "GET", "");
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadDataWithBaseURL() == first; i++) {
            AppStart.run(100);
        }
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The reloaded HTML now points its CSS and images at the local server, and the locally
        // served bytes equal those from the host.
        assertTrue(page, page.contains("href=\"http://127.0.0.1:8080/css/game.css\""));
        for (String image : new String[]{"img/logo.png", "img/chara.png"}) {
            assertTrue(page, page.contains("src=\"http://127.0.0.1:8080/" + image + "\""));
            assertArrayEquals(fetch(host + image), fetch("http://127.0.0.1:8080/" + image));
        }

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://rmcache");
        AppStart.run(100);
        assertFalse(cache.exists());
    }

    @Test
    public void aCacheOverTheLimitAtStartIsDeletedUnderAProgressDialog() throws Exception {
        File old = new File(cache, "img/old.png");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        // One byte over 500 MiB of app data makes the start check ask for deletion.
        registerDataSize(500L * 1024 * 1024 + 1);

        AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        // Waits for the old file to go, then runs once more so the progress dialog is dismissed
        // before the check.
        for (int i = 0; i < 100 && old.exists(); i++) {
            AppStart.run(100);
        }
        AppStart.run(100);
        assertFalse(old.exists());
        Dialog progress = null;
        // Keeps the last ProgressDialog among all dialogs shown; it must exist and be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) progress = dialog;
        }
        assertTrue(progress != null && !progress.isShowing());
        check(0); // the measured size outlives this test in the JVM
    }

    @Test
    public void theStartCheckReportsTheAppsDataOver500MiB() throws Exception {
        // The limit is exclusive: exactly 500 MiB reports false, one byte more true; the last call
        // also leaves a size of zero for later tests.
        assertFalse(check(500L * 1024 * 1024));
        assertTrue(check(500L * 1024 * 1024 + 1));
        assertFalse(check(0));
    }

    @Test
    public void serverImagesAndCssAreQueuedWithTheCachedOnesRewrittenToTheLocalServer() throws Exception {
        // Cached files keep their version query as a folder before the file name:
        // img/cached.png?v=2 is img/v=2/cached.png and top.png?v=3 is v=3/top.png.
        UInfoSingleton.getInstance().setServerDomain(app.getString(R.string.url_host_mongoose));
        UInfoSingleton.getInstance().setCustomCachePath(cache.getPath());
        for (String name : new String[]{"img/v=2/cached.png", "v=3/top.png"}) {
            File cached = new File(cache, name);
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[]{1});
        }
        CustomCacheMng mng = new CustomCacheMng();
        mng.createCache();
        // Mixes a new CSS file, a new png and a new gif of the host, an image of another host, the
        // two cached versions and a relative font.
        String html = "<link href=\"" + host + "css/new.css\"><img src=\"" + host + "img/new.png\"><img src=\"" + host + "img/new.gif\">"
                + "<img src=\"https://127.0.0.1:1/other.com/img/b.png\"><img src=\"" + host + "img/cached.png?v=2\">"
                + "<img src=\"" + host + "top.png?v=3\"><img src=\"font/a.ttf\">";

        UInfoSingleton.getInstance().setBgDlImgUrlList(new ArrayList<String>());
        // One block short of 100 MiB of free disk space: parsing queues no image at all.
        AppStart.disk(100 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE - 1);
        mng.parseHtmlData(html);
        assertEquals(0, UInfoSingleton.getInstance().getBgDlImgUrlList().length);

        // At exactly 100 MiB free only the new png and the new CSS are queued; the gif, the other
        // host's image, the cached files and the font are not.
        AppStart.disk(100 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        String page = mng.parseHtmlData(html);
        assertArrayEquals(new String[]{host + "img/new.png"}, UInfoSingleton.getInstance().getBgDlImgUrlList());
        assertArrayEquals(new String[]{host + "css/new.css"}, UInfoSingleton.getInstance().getBgDlCssUrlList());
        // The cached versions are rewritten to the local server while the relative font link is
        // left as it was.
        assertTrue(page, page.contains("<img src=\"http://127.0.0.1:8080/img/v=2/cached.png\">"));
        assertTrue(page, page.contains("<img src=\"http://127.0.0.1:8080/v=3/top.png\"><img src=\"font/a.ttf\">"));
        // A CSS file missing from the cache gives an empty string.
        assertTrue(mng.checkAndChangeStringCSS("css/missing.css").isEmpty());
    }

    @Test
    public void aDownloadCutShortLeavesNoCacheFile() throws Exception {
        UInfoSingleton.getInstance().setCustomCachePath(cache.getPath());
        char[] pw = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        // The key store at the JVM's trust store path is loaded as the listener's keys, so the
        // client's trust store holds the listener's certificate.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Listens on a free loopback port with a backlog of one; the thread reads the request
        // headers up to the empty line, sends one 3-byte chunk and closes without the closing
        // chunk.
        try (ServerSocket listener = ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // a chunked body whose connection ends after its first chunk
                try (Socket s = listener.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n".getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            String url = "https://127.0.0.1:" + listener.getLocalPort() + "/cut.com/img/cut.png";
            // saveCacheData reports -50 * 1024 * 1024 for the cut download, and no partial
            // img/cut.png is left in the cache.
            assertEquals(-50 * 1024 * 1024, new CustomCacheMng().saveCacheData(url));
        }
        assertFalse(new File(cache, "img/cut.png").exists());
    }

    @Test
    public void theAppDataCacheKeepsNewDataAndEvictsTheLeastRecentlyUsedFiles() throws Exception {
        CustomCache_Android cc = CustomCache_Android.getInstance();
        // The singleton and its files outlive the test, so the cache is cleared first and last.
        cc.clearCache(app);
        cc.setCacheSize(1024 * 1024, 2);
        Files.write(app.getFileStreamPath("CC_old").toPath(), new byte[]{1}); // files of an earlier run
        Files.write(app.getFileStreamPath("CC_new").toPath(), new byte[]{1});
        // CC_old gets an old modification time; the first store then deletes CC_old but keeps
        // CC_new.
        app.getFileStreamPath("CC_old").setLastModified(1_600_000_000_000L);
        assertFalse(cc.isExistCache(app, "https://h.com/top.png"));

        cc.setCacheData(app, "https://h.com/img/a.png", new byte[]{2});
        assertFalse(app.getFileStreamPath("CC_old").exists());
        assertTrue(app.getFileStreamPath("CC_new").exists());
        assertTrue(cc.getCachingData(app, "https://h.com/sound/se_coin.mp3").length > 0); // an asset, no file
        // Storing the same URL again replaces its data.
        cc.setCacheData(app, "https://h.com/img/a.png", new byte[]{3});
        assertArrayEquals(new byte[]{3}, cc.getCachingData(app, "https://h.com/img/a.png"));
        // Three more entries after a.png; the newest, d.png, must still be found.
        for (String name : new String[]{"b", "c", "d"}) {
            cc.setCacheData(app, "https://h.com/img/" + name + ".png", new byte[]{4});
        }
        assertTrue(cc.isExistCache(app, "https://h.com/img/d.png"));
        cc.clearCache(app);
    }

    @Test
    public void theOldestFilesAreDeletedFirst() throws Exception {
        UInfoSingleton.getInstance().setCustomCachePath(cache.getPath());
        List<String> oldestFirst = new ArrayList<>();
        // Written in the order b, c, a with modification times one second apart, so the expected
        // order follows time, not name.
        for (String name : new String[]{"b.png", "c.png", "a.png"}) {
            File file = new File(cache, "order/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1});
            file.setLastModified(1_600_000_000_000L + oldestFirst.size() * 1000);
            oldestFirst.add(file.getAbsolutePath());
        }
        // Constructing with true fills the delete list; only the three test paths are kept from
        // its values, and their order must be oldest first.
        new CustomCacheMng(true);
        List<String> order = new ArrayList<>(UInfoSingleton.getInstance().getBgDeleteList().values());
        order.retainAll(oldestFirst);
        assertEquals(oldestFirst, order);
    }

    private void registerDataSize(long bytes) {
        // Registers a PackageStats with the given dataSize for the app's package on the shadow
        // package manager.
        PackageStats stats = new PackageStats(app.getPackageName());
        stats.dataSize = bytes;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addPackage(shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()), stats);
    }

    /** What CheckDeleteCacheTask reports with the app's data at the given size. */
    private boolean check(long dataSize) throws Exception {
        registerDataSize(dataSize);
        // A one-element array lets the listener lambda store the result; the loop polls up to 100
        // runs of 50 ms, and a null left unreported throws on unboxing.
        final Boolean[] reported = new Boolean[1];
        CheckDeleteCacheTask task = new CheckDeleteCacheTask();
        task.setListener(result -> reported[0] = result);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (int i = 0; i < 100 && reported[0] == null; i++) {
            AppStart.run(50);
        }
        return reported[0];
    }

    private static byte[] fetch(String url) throws IOException {
        // Reads the whole response; a refused connection surfaces as the IOException the first
        // test expects.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
