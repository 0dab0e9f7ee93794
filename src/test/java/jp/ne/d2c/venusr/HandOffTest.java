/*
 * The tests either follow a link through the WebView client and check the intent, clipboard or
 * page that results, or call MailUtils's mailto parsing directly with the pattern in MAILTO.
 * follow() launches the main screen on first use, hands the link to the WebView client as if the
 * page had followed it, and runs the app until the given condition holds. started() builds on it
 * to catch the next activity the app starts, and install() adds a package to the shadow package
 * manager so the app finds it installed.
 */
package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.brisarex.android.libs.MailUtils;

/** The page's commands that hand off to other apps, sent from the game's page after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HandOffTest {

    private static final String MAILTO = "(mailto:.*\\?)?(subject=.*\\&)?(body=.*$)?"; // ProcessHandlerFragment's

    private GameServer server;
    private String host;
    /**
     * Launched lazily by follow(), so one test can follow several links in the same activity.
     */
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        host = RuntimeEnvironment.getApplication().getString(R.string.url_host);
        server = AppStart.startServer();
    }

    @After
    public void stop() {
        AppStart.close();
        server.stop();
    }

    /** The WebView follows a link of the page; the app runs until done. */
    private void follow(String link, BooleanSupplier done) throws Exception {
        if (activity == null) {
            activity = AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        }
        // The WebView is looked up afresh from the activity's view tree on each call.
        WebView web = AppStart.webView(activity.getWindow().getDecorView());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        // Up to 100 runs of 100 ms with rendering so page loads complete; the wait ends as soon as
        // done holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppStart.run(100);
            AppStart.render(web);
        }
        AppStart.run(100); // a loaded page's finish hides the loading screen
    }

    /** The activity the app starts for the followed link. */
    private Intent started(String link) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so the lambda keeps it
        // in the array the first time it appears.
        Intent[] next = {null};
        follow(link, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private String page() {
        return shadowOf(AppStart.webView(activity.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
    }

    private static void install(String packageName) {
        // A package with a bare ApplicationInfo is enough for the package manager to list it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void mailtoComposesTheMailWithItsLineBreaks() throws Exception {
        // The escaped backslash-n in the body, %5Cn, must become the system line separator in
        // EXTRA_TEXT; the address goes into the data and the subject into an extra.
        Intent mail = started("mailto:info@example.com?subject=Hello&body=line1%5Cnline2");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("line1" + System.getProperty("line.separator") + "line2", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void checkInstallGoesToTheOkPageWithTheDaysCodeOrToTheNgPage() throws Exception {
        install("com.example.partner");
        // ok and ng are encoded whole as query values; ok carries its own query, a=1.
        String pages = "&ok=" + URLEncoder.encode(host + "ok?a=1", "UTF-8") + "&ng=" + URLEncoder.encode(host + "ng", "UTF-8");
        follow("proc://check-install?app=com.example.partner" + pages, () -> page().contains("<h1 id=\"page\">ok<"));
        // The expected code is the MD5 of a fixed prefix plus today's date as yyyyMMdd, written as
        // 32 lowercase hex digits with leading zeros and appended to ok's query as code.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("pof-check-install-" + new SimpleDateFormat("yyyyMMdd").format(new Date())).getBytes("UTF-8"));
        assertTrue(page(), page().contains("GET a=1&amp;code=" + String.format("%032x", new BigInteger(1, md5))));

        // For a package that is not installed the app goes to ng with a plain GET and no code.
        follow("proc://check-install?app=com.example.missing" + pages, () -> page().contains("<h1 id=\"page\">ng<"));
        assertTrue(page(), page().contains("<p id=\"request\">GET</p>"));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        // Done once the clipboard holds a primary clip, whose text must equal str.
        follow("proc://copy?str=AB12cd", () -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertEquals("AB12cd", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void lineSharesTheTextInTheLineApp() throws Exception {
        // With the chat app's package installed, the web share link becomes a VIEW intent with the
        // app's own scheme and the same path.
        install("jp.naver.line.android");
        Intent line = started("http://line.naver.jp/msg/text/Hello%20game");
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("line://msg/text/Hello%20game", line.getDataString());
    }

    @Test
    public void lobiOpensTheGroupOnTheWebOrInTheLobiApp() throws Exception {
        // Without the app installed, the group opens on the web.
        assertEquals("https://web.lobi.co/group/g123", started("proc://lobi?gamePageId=g123").getDataString());

        ComponentName lobi = new ComponentName("com.kayac.nakamap", "com.kayac.nakamap.Main");
        // Once an activity with a MAIN and LAUNCHER filter is registered for the package, the same
        // command opens the app's scheme with the group id instead.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(lobi);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(lobi, launcher);
        Intent app = started("proc://lobi?gamePageId=g123");
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("nakamap://group/g123", app.getDataString());
    }

    @Test
    public void mailtoKeepsSubjectAndBodyDecoded() {
        // Percent escapes in the address, subject and body are decoded; in the body + becomes a
        // space and %0A a line break.
        HashMap<String, String> mail = MailUtils.analizeUrlMailto(
                "mailto:info%40example.com?subject=%E5%95%8F%E3%81%84%E5%90%88%E3%82%8F%E3%81%9B&body=ID+123%0A%E3%82%88%E3%82%8D%E3%81%97%E3%81%8F", MAILTO);
        assertEquals("info@example.com", mail.get("address"));
        assertEquals("問い合わせ", mail.get("subject"));
        assertEquals("ID 123\nよろしく", mail.get("body"));
    }

    @Test
    public void mailtoWithoutSubjectKeepsTheBody() {
        // A missing subject comes back as an empty string, not null, while the body is still
        // decoded.
        HashMap<String, String> mail = MailUtils.analizeUrlMailto("mailto:info@example.com?body=Hi%21", MAILTO);
        assertEquals("info@example.com", mail.get("address"));
        assertEquals("", mail.get("subject"));
        assertEquals("Hi!", mail.get("body"));
    }
}
