/*
 * Keeps one billing connection for the whole process. getInstance creates it on the first call,
 * which also starts the connection, and on every call points it at the latest activity, where
 * purchase and cancel callbacks go. Once setup reports OK, details for every registered SKU are
 * fetched into a cache and purchases already owned are read again. launchBillingFlow takes a SKU's
 * details from that cache, and hasSkuDetail reports whether they are there. Verified purchases
 * stay in ownedPurchases, keyed by SKU, until consumeInappPurchase removes and consumes them.
 */
package jp.ne.d2c.venusr.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.activity.MainWebviewActivity;

/**
 * Play Billing Library との接続。SKU の問い合わせ、購入フローの起動、購入の通知と消費を行う。
 * 署名の検証に通った購入だけを MainWebviewActivity.onPurchase に渡し、購入をやめたときは onCancel に伝える。
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingDataSource";

    /**
     * The single shared instance, created and updated only inside the synchronized getInstance.
     */
    private static BillingDataSource instance;

    private final BillingClient billingClient;
    private Activity activity;
    private boolean connected = false;
    private final List<String> inappSkus = new ArrayList<String>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> ownedPurchases = new HashMap<String, Purchase>();

    public static synchronized BillingDataSource getInstance(Activity activity) {
        if (instance == null) {
            instance = new BillingDataSource(activity);
        }
        // Replaced on every call, even when the instance already exists, so onPurchase and
        // onCancel reach the activity that called most recently.
        instance.activity = activity;
        return instance;
    }

    private BillingDataSource(Activity activity) {
        // Built on the application context, so the client is not tied to the first activity passed
        // in. The listener is this object, so new purchases arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this).enablePendingPurchases().build();
        // The connection is asynchronous: connected stays false until onBillingSetupFinished
        // reports OK.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        UtilsLog.printdLog(TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
        // Any code other than OK leaves connected false, so resume and querySkuDetails return
        // without calling the client.
        connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (connected) {
            // SKUs registered through appendSkuToInapp before the connection came up are queried
            // here.
            querySkuDetails();
            resume();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Clearing the flag makes resume and querySkuDetails return at once, and
        // isValidBillingService reports false.
        connected = false;
    }

    public boolean isValidBillingService() {
        return connected;
    }

    /**
     * 購入済みで未消費のものを問い合わせ、通知する
     */
    public void resume() {
        if (!connected) {
            return;
        }
        // Purchases that are owned but not consumed come back here and go through the same
        // verification as new ones, so MainWebviewActivity can be told about them again on each
        // resume.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchases);
            }
        });
    }

    public void appendSkuToInapp(String sku) {
        // Duplicates are not added, but the details of every registered SKU are queried again on
        // each call.
        if (!inappSkus.contains(sku)) {
            inappSkus.add(sku);
        }
        querySkuDetails();
    }

    private void querySkuDetails() {
        if (!connected || inappSkus.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<String>(inappSkus)).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            // The result code is not checked. Any details returned replace earlier entries for the
            // same SKU, and no entry is removed.
            if (list != null) {
                for (SkuDetails details : list) {
                    skuDetails.put(details.getSku(), details);
                }
            }
        });
    }

    public boolean hasSkuDetail(String sku) {
        return skuDetails.containsKey(sku);
    }

    /**
     * historyId は購入の obfuscatedAccountId として渡り、BillingManager が読み戻す
     */
    public void launchBillingFlow(Activity activity, String sku, String historyId) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails.get(sku)).setObfuscatedAccountId(historyId).build();
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        UtilsLog.printdLog(TAG, "launchBillingFlow " + result.getResponseCode());
    }

    public void consumeInappPurchase(String sku) {
        // The entry is removed before the consume request is sent, so a second call for the same
        // SKU returns at once. The purchase is only known again after the next resume stores it.
        Purchase purchase = ownedPurchases.remove(sku);
        if (purchase == null) {
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, (billingResult, token) ->
                UtilsLog.printdLog(TAG, "consumed " + sku + " " + billingResult.getResponseCode()));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list is ignored. Any other code except USER_CANCELED is only
        // dropped.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                && activity instanceof MainWebviewActivity) {
            ((MainWebviewActivity) activity).onCancel();
        }
    }

    private void handlePurchases(List<Purchase> purchases) {
        List<Purchase> verified = new ArrayList<Purchase>();
        for (Purchase purchase : purchases) {
            // A purchase that fails Security.verifyPurchase is logged by its order id. It is
            // neither stored nor reported.
            if (!Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                UtilsLog.printeLog(TAG, "signature verification failed: " + purchase.getOrderId());
                continue;
            }
            // A purchase covering several SKUs is stored under each of them.
            for (String sku : purchase.getSkus()) {
                ownedPurchases.put(sku, purchase);
            }
            verified.add(purchase);
        }
        // onPurchase runs only when at least one purchase passed verification and the current
        // activity is a MainWebviewActivity. Otherwise the purchases are kept only in
        // ownedPurchases.
        if (!verified.isEmpty() && activity instanceof MainWebviewActivity) {
            ((MainWebviewActivity) activity).onPurchase(verified);
        }
    }
}
