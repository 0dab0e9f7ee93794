package jp.ne.d2c.venusr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import jp.ne.d2c.venusr.fragment.LoadingScreenFragment;
import jp.ne.d2c.venusr.http.CustomCacheMng;

/**
 * The app's start under Robolectric, its host here: the stand-in game server, then the launcher
 * activity with its storage permissions granted, following each activity it starts, as Android
 * would. Prints what each screen shows and saves a PNG of it in target/screens.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        GameServer server = startServer();
        try {
            System.out.println("== first launch");
            launch(System.out);
            System.out.println("== second launch");
            launch(System.out);
        } finally {
            server.stop();
        }
    }

    /** Starts the stand-in game server on the port of the app's url_host. */
    public static GameServer startServer() throws Exception {
        return GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.url_host)).getPort());
    }

    /** Launches the app and follows its activities until the main screen has loaded a page. */
    public static Activity launch(PrintStream out) throws Exception {
        close();
        Application app = RuntimeEnvironment.getApplication();
        if (app != lastApp) {
            // a new application is a new process: the cache's static file lists start empty
            new CustomCacheMng(false).removeMemoryCache();
            lastApp = app;
        }
        // the device's decoder: Robolectric's MediaPlayer plays a source once told its media (here 1 s long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the device's disk: Robolectric's StatFs has none, the data partition gets this machine's free space
        disk(app.getFilesDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        grant(activity);
        while (true) {
            show(activity, out);
            Intent next = null;
            for (int i = 0; i < 200 && next == null; i++) {
                run(100);
                next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() == null) {
                    next = null; // the system's permission dialog, answered above
                }
                if (next == null && activity.getClass().getSimpleName().equals("MovieActivity")) {
                    // the movie plays to its end
                    shadowOf((android.widget.VideoView) activity.findViewById(R.id.videoViewRelative)).getOnCompletionListener().onCompletion(null);
                }
                WebView web = webView(activity.getWindow().getDecorView());
                if (web != null) {
                    render(web);
                }
                if (next == null && web != null && loaded(activity)) {
                    run(100);
                    show(activity, out);
                    return activity;
                }
            }
            if (next == null) {
                throw new AssertionError("stuck at " + activity.getClass().getSimpleName());
            }
            out.println("-> " + next);
            activity = start(next);
        }
    }

    /** The system's permission dialog answers the activity's request with both granted. */
    public static void grant(Activity activity) {
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** Gives the data partition the given number of free blocks. */
    public static void disk(long availableBlocks) {
        int blocks = (int) Math.min(availableBlocks, Integer.MAX_VALUE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    private static Application lastApp;

    private static final List<ActivityController<?>> running = new ArrayList<>();

    /** Ends the activities of the app's last start, as the end of its process does. */
    public static void close() {
        for (ActivityController<?> started : running) {
            stopTimeout(started.get());
            for (Runnable step : new Runnable[]{started::pause, started::stop, started::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException passed) {
                    // that step is behind it already, or it belongs to an earlier test's application
                }
            }
        }
        running.clear();
    }

    /** The end of the process takes the loading screen's timeout timer with it. */
    private static void stopTimeout(Activity activity) {
        Fragment loading = activity.getFragmentManager().findFragmentByTag("loading_screen");
        try {
            Field timer = LoadingScreenFragment.class.getDeclaredField("m_loadTimer");
            timer.setAccessible(true);
            if (loading != null && timer.get(loading) != null) {
                ((Timer) timer.get(loading)).cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity start(Intent intent) throws Exception {
        running.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        return running.get(running.size() - 1).get();
    }

    /** Lets the main looper run for the given milliseconds while background work goes on. */
    public static void run(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object renderedPage, renderedData;

    /**
     * Plays the part of the WebView's renderer, which Robolectric has not: a page loaded into it
     * (by loadData as a data: URL) finishes loading, and the script the app evaluates to read the
     * user agent calls the page's android bridge with it.
     */
    public static void render(WebView web) throws Exception {
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        if (data != null && data != renderedData) {
            renderedData = data;
            shadowOf(web).getWebViewClient().onPageStarted(web, "data:" + data.mimeType + "," + data.data, null);
            shadowOf(web).getWebViewClient().onPageFinished(web, "data:" + data.mimeType + "," + data.data);
        }
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        if (page != null && page != renderedPage) {
            renderedPage = page;
            shadowOf(web).getWebViewClient().onPageStarted(web, page.baseUrl, null);
            shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
        }
        String script = shadowOf(web).getLastEvaluatedJavascript();
        if (script != null && script.contains("android.setUserAgent(ua, dpr)")) {
            Object bridge = shadowOf(web).getJavascriptInterface("android");
            bridge.getClass().getMethod("setUserAgent", String.class, String.class)
                    .invoke(bridge, web.getSettings().getUserAgentString(), "1.0");
        }
    }

    private static boolean loaded(Activity activity) {
        ShadowWebView web = shadowOf(webView(activity.getWindow().getDecorView()));
        return web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.contains("<");
    }

    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity activity, PrintStream out) throws Exception {
        String name = activity.getClass().getSimpleName();
        out.println("-- screen " + name);
        View root = activity.getWindow().getDecorView();
        print(root, "  ", out);
        File dir = new File("target/screens");
        dir.mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }

    private static void print(View view, String indent, PrintStream out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() > 0) {
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            line += " url=" + web.getLastLoadedUrl();
            if (web.getLastLoadDataWithBaseURL() != null) {
                line += " page=" + web.getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " ");
            }
        }
        out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
