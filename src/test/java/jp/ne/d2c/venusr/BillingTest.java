package jp.ne.d2c.venusr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.brisarex.android.libs.AccountingDBHelper;
import jp.ne.d2c.venusr.activity.MainWebviewActivity;
import jp.ne.d2c.venusr.billing.BillingDataSource;
import jp.ne.d2c.venusr.fragment.WebviewHelpers.JsBindings;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Set in start() for each test; the server's calls() log is what the tests inspect for payment
     * requests.
     */
    private GameServer server;
    private MainWebviewActivity activity;
    private WebView web;

    /**
     * The server starts before the activity because the launched app loads its first page from it;
     * the launch output goes to a discarded stream.
     */
    @Before
    public void start() throws Exception {
        server = AppStart.startServer();
        activity = (MainWebviewActivity) AppStart.launch(new PrintStream(new ByteArrayOutputStream()));
        web = AppStart.webView(activity.getWindow().getDecorView());
    }

    /**
     * Tears down in the reverse order of start().
     */
    @After
    public void stop() {
        AppStart.close();
        server.stop();
    }

    @Test
    public void aPurchaseFromTheShopIsRefusedWhenBadlySignedAndCancelledWithItsHistoryId() throws Exception {
        // Opening the payment top first shows the billing service error dialog, which is checked
        // before going on.
        open(R.string.url_payment_top);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.billingserviceerrortext), dialogMessage());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "proc://purchase?id=coin100");
        until(() -> rows() != null);
        String historyId = rows().get(0).getAddHistoryId();

        // what the library hands in: a purchase whose signature fails the check, then the user's cancel
        BillingDataSource.getInstance(activity).onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new Purchase(json(historyId), "c2lnbmF0dXJl")));
        // The USER_CANCELED update with a null purchase list must lead to the canceled page, a
        // cancel call for that history id, no addcoin call and no row left, since rows() gives
        // null for an empty table.
        BillingDataSource.getInstance(activity).onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        until(() -> page().endsWith(activity.getString(R.string.url_purchase_canceled)));
        assertTrue(server.calls().contains("google/payment/cancel historyId=" + historyId));
        assertFalse(server.calls().toString().contains("google/payment/addcoin"));
        assertNull(rows());
    }

    @Test
    public void aPurchaseTheServerRefusesIsKeptWithTheFailureDialog() throws Exception {
        // UInfoSingleton outlives the test in the JVM, so the uiid is swapped to "player" only for
        // the purchase and restored in finally.
        String uiid = UInfoSingleton.getInstance().getUiid();
        UInfoSingleton.getInstance().setUiid("player");
        try {
            // the code after the signature check, for a purchase of a history (9999) the server never opened
            activity.onPurchase(Collections.singletonList(new Purchase(json("9999"), "c2lnbmF0dXJl")));
            until(() -> rows() != null);
        } finally {
            UInfoSingleton.getInstance().setUiid(uiid);
        }
        // The server refuses history 9999, so the failure dialog shows, yet the purchase stays in
        // the table with history id "0" and its original JSON.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.msg_billing_failure), dialogMessage());
        assertEquals("0", rows().get(0).getAddHistoryId());
        assertEquals(json("9999"), rows().get(0).getJsonData());
    }

    @Test
    public void aKeptPurchaseHoldsBackMyPageUntilItsCoinsAreGranted() throws Exception {
        // Writes a kept purchase row with history id "0" straight into the accounting database
        // before opening my page.
        AccountingDBHelper helper = new AccountingDBHelper(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.accountingTableWrite(db, "0", "coin100", "1970-01-01 00:00:00", "GPA.1", json("0"), "c2lnbmF0dXJl");
        db.close();
        String before = page();

        // With a kept row, opening my page shows the coin dialog and leaves the shown page
        // unchanged until the user answers.
        open(R.string.url_mypage);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.msg_coin_getstart), dialogMessage());
        assertEquals(before, page());

        // Pressing OK grants the coins: the app calls addcoin, lands on the purchase complete page
        // and removes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> page().endsWith(activity.getString(R.string.url_purchase_complete)));
        assertTrue(server.calls().toString().contains("google/payment/addcoin"));
        assertNull(rows());
    }

    /**
     * Builds the result the billing library reports, carrying only a response code.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static String json(String historyId) {
        return "{\"orderId\":\"GPA.1\",\"productId\":\"coin100\",\"purchaseTime\":0,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"obfuscatedAccountId\":\"" + historyId + "\"}";
    }

    /**
     * Opens a game path the way page script does, through the bridge registered as "android", as a
     * GET with no body.
     */
    private void open(int path) {
        ((JsBindings) shadowOf(web).getJavascriptInterface("android")).linkClick(Util.getUrl(activity, path), "GET", "");
    }

    /** Runs the app until the condition holds, for up to about 20 s. */
    private void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one already true costs no round; each
        // round runs the app for 100 ms and renders the WebView so loaded pages post their events.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            AppStart.run(100);
            AppStart.render(web);
        }
        // One more run lets the work that followed the condition settle before the assertions.
        AppStart.run(100);
    }

    /**
     * The base URL of the last loaded data, that is, the address of the page the WebView shows.
     */
    private String page() {
        return shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Opens the database anew per call and closes it even when the read throws, so each call sees
     * the current rows.
     */
    private List<AccountingDBHelper.AccountingTableBean> rows() throws Exception {
        AccountingDBHelper helper = new AccountingDBHelper(activity);
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            return helper.accountingTableRead(db);
        } finally {
            db.close();
        }
    }
}
