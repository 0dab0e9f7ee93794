/*
 * Checks the app's push messaging under Robolectric: a received message becomes a notification, a
 * new token is registered with the local game server and can be unregistered from the page, and a
 * token that changed since the last run is reported at launch. The server records each API call as
 * a string of path and parameters, which the tests look for in server.calls().
 */
package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.PrintStream;
import java.io.OutputStream;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.libs.EncryptUtil;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private GameServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = AppStart.startServer();
    }

    @After
    public void stopServer() {
        AppStart.close();
        server.stop();
    }

    @Test
    public void aReceivedMessageIsNotifiedOnTheAppChannelAndOpensTheApp() {
        Bundle bundle = new Bundle();
        bundle.putString("message", "A new event has begun");
        // The message goes straight to a created MessagingService, as a RemoteMessage built from a
        // bundle holding only a message text.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadow = shadowOf(manager);
        // Exactly one notification is posted, on a channel that exists, titled with the app name
        // and showing the message text.
        assertEquals(1, shadow.getAllNotifications().size());
        Notification n = shadow.getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new event has begun", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification starts the main activity.
        assertEquals(MainWebviewActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServerAndProcGooglePushUnregRemovesIt() throws Exception {
        WebView web = AppStart.webView(launch().getWindow().getDecorView());
        // Launching the activity starts the messaging service with an intent carrying the token;
        // running that command sends the registration.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MessagingService.class, start).create().startCommand(0, 1);
        called("google/push/register regId=" + start.getStringExtra("token") + "&version=2");

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://googlepushunreg");
        called("google/push/unregister regId=" + start.getStringExtra("token"));
    }

    @Test
    public void aChangedTokenAtStartSendsTheAccountUpdate() throws Exception {
        EncryptUtil.getInstance().setContext(app);
        // A stored token that differs from the one the app holds at launch triggers the account
        // update.
        EncryptUtil.getInstance().setFcmToken("old-token");
        launch();
        String token = UInfoSingleton.getInstance().getFcmToken();
        assertTrue(server.calls().toString(), server.calls().stream().anyMatch(
                c -> c.startsWith("api/update_account gcmid_new=" + token + "&gcmid_old=old-token&")));
        // The new token is then kept for the next launch.
        assertEquals(token, EncryptUtil.getInstance().getFcmToken());
    }

    private static Activity launch() throws Exception {
        return AppStart.launch(new PrintStream(OutputStream.nullOutputStream()));
    }

    private void called(String call) throws Exception {
        // Polls up to 100 rounds of 50 ms, stopping once the call is seen; on failure the message
        // lists every call made.
        for (int i = 0; i < 100 && !server.calls().contains(call); i++) {
            AppStart.run(50);
        }
        assertTrue(server.calls().toString(), server.calls().contains(call));
    }
}
