/*
 * Runs the in-app purchase cycle for a WebView activity and keeps a local accounting table of coin
 * grants the server has not yet confirmed, so they survive failures and can be retried or
 * cancelled. A purchase starts with onProcessPurchase, which checks that table and otherwise runs
 * ConnectionConfirm to get a history id from the server, writes a placeholder row under that id
 * and asks the activity to launch the purchase. Finished purchases come back through onPurchase,
 * which runs AddCoin to post the grant and consumes the purchase. AddCoin's server reply decides
 * whether the row is deleted or kept for retry. onBillingInfoCheck holds back requests to certain
 * URLs while a complete pending row exists. The bus handlers receive events only between
 * listenForEvents and ignoreEvents.
 */
package jp.ne.d2c.venusr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.android.billingclient.api.Purchase;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.brisarex.android.libs.AccountingDBHelper;
import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.UInfoSingleton;
import jp.ne.d2c.venusr.Util;
import jp.ne.d2c.venusr.UtilsLog;
import jp.ne.d2c.venusr.billing.BillingDataSource;
import jp.ne.d2c.venusr.event.BillingInfoCheckEvent;
import jp.ne.d2c.venusr.event.DialogEvents;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.LinkEvents;
import jp.ne.d2c.venusr.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.event.ProcessPurchaseEvent;
import jp.ne.d2c.venusr.event.ShowDialogEvent;
import jp.ne.d2c.venusr.http.ApiConnection;
import jp.ne.d2c.venusr.http.ServerRequestManager;

import org.json.JSONException;

import retrofit2.Response;

public class BillingManager {

    private static String TAG = BillingManager.class.getSimpleName()+": ";

    private MainWebviewActivity activity = null;
    private Resources resources = null;
    private boolean isDebug = false;

    public BillingManager(MainWebviewActivity activity, Resources resources, boolean isDebug)
    {
        this.activity = activity;
        this.resources = resources;
        this.isDebug = isDebug;

        // Called only for its side effect of obtaining the shared data source bound to this
        // activity; the returned instance is discarded.
        BillingDataSource.getInstance(this.activity);
    }

    public void listenForEvents(){
        EventBus.getInstance().register(this);
    }

    public void ignoreEvents(){
        EventBus.getInstance().unregister(this);
    }

    /**
     * Polls the data source up to 10 times, sleeping 50 ms between tries, then checks once more,
     * so the calling thread can block for roughly half a second before false is returned. An
     * interrupted sleep is swallowed and the loop carries on.
     */
    public boolean isValidBillingService() {
        for(int i = 0; i < 10; i++){
            if(BillingDataSource.getInstance(activity).isValidBillingService()){
                return true;
            }
            try{
                Thread.sleep(50);
            }
            catch (Exception e){
            }
        }
        return BillingDataSource.getInstance(activity).isValidBillingService();
    }

    public void restoreTransactions()
    {
        BillingDataSource.getInstance(activity).resume();
    }

    public void billing_consume(Purchase purchase)
    {
        // Only the first SKU on the purchase is consumed.
        String sku = (String)purchase.getSkus().get(0);
        BillingDataSource.getInstance(activity).consumeInappPurchase(sku);
    }

    /**
     * Runs in three steps: consume any earlier purchase of the SKU, add the SKU to the data
     * source's in-app list, then wait for its details before launching the billing flow with the
     * history id attached.
     */
    public void requestPurchase(String sku, String hid)
    {
        // consume any existing purchase of this item first
        BillingDataSource.getInstance(activity).consumeInappPurchase(sku);

        final BillingDataSource bi = BillingDataSource.getInstance(activity);
        bi.appendSkuToInapp(sku);

        // wait until the sku details are available, then launch the billing flow
        final Runnable runnable = new Runnable() {
            private String sku;
            private String hid;
            private Activity act;

            public Runnable setParams(Activity act, String sku, String hid){
                this.act = act;
                this.sku = sku;
                this.hid = hid;
                return this;
            }

            @Override
            public void run() {
                // When the SKU details are not there yet, the runnable re-posts itself every 50 ms
                // on the main looper with no upper bound on attempts, and the flow launches on the
                // first run that finds them.
                if (BillingDataSource.getInstance(act).hasSkuDetail(sku)) {
                    bi.launchBillingFlow(act, sku, hid);
                } else {
                    Handler handler = new Handler(act.getMainLooper());
                    handler.postDelayed(this, 50);
                }
            }
        }.setParams(activity,sku,hid);

        final Handler handler = new Handler(activity.getMainLooper());
        handler.postDelayed(runnable, 50);
    }

    /**
     * Asks the user whether to resume crediting a purchase found in the accounting table. The
     * dialog is built through the static handler so that it runs on that handler's looper.
     */
    public void accountingDialog(final String purchaseProductId, final String purchaseTime, final String purchaseOrderId, final String purchaseHistoryId, final String jsonData, final String signature ){
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(resources.getString(R.string.msg_coin_getstart))
                        .setPositiveButton(resources.getString(R.string.lbl_yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // positive
                                //historyIdが0の場合⇒historyId取得⇒アカウンティング
                                if("0".equals(purchaseHistoryId)){
                                    // A history id of "0" marks a row written by AddCoin without a
                                    // known id. ConnectionConfirm fetches a fresh id, updates the
                                    // row and then runs AddCoin itself.
                                    new ConnectionConfirm(purchaseProductId,purchaseTime,purchaseOrderId,purchaseHistoryId,jsonData,signature).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                else{
                                    new AddCoin("0",purchaseProductId, purchaseTime, purchaseOrderId, purchaseHistoryId, jsonData, signature).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }

                                // The purchase is rebuilt from the stored original JSON and
                                // signature and consumed right away, whatever the server later
                                // replies; the table row is what keeps the grant retryable.
                                Purchase purchase = null;
                                try {
                                    purchase = new Purchase(jsonData, signature);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                activity.consumePurchase(purchase);
                            }
                        })
                        .setNegativeButton(resources.getString(R.string.lbl_no),new DialogInterface.OnClickListener() {
                            // Declining only hides the loading screen. The row stays in the table,
                            // so the next checkTheSurvival offers the dialog again.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // negative
                                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
                            }

                        })
                        .show();            // AlartDialogを表示

            }
        });

    }

    /**
     * Registered URLs list monitoring handler.
     * @param event
     */
    @Subscribe
    public void onBillingInfoCheck(BillingInfoCheckEvent event){
        // Requests whose URL contains any of the five configured fragments go through only when no
        // complete pending row exists. A blocked request gets no confirmation, and
        // checkTheSurvival has already shown the resume dialog by then. All other URLs are always
        // confirmed.
        String url = event.data.url;
        if(
                url.contains(resources.getString(R.string.str_range_url_my1)) ||
                        url.contains(resources.getString(R.string.str_range_url_my2)) ||
                        url.contains(resources.getString(R.string.str_range_url_my3)) ||
                        url.contains(resources.getString(R.string.str_range_url_my4)) ||
                        url.contains(resources.getString(R.string.str_range_url_my5))){
            //未課金オブジェクトの判定
            boolean checkResult = checkTheSurvival();
            if(checkResult){
                UtilsLog.printdLog("# HttpConnection", "未課金情報が残っている");
                return;
            }
        }
        // リクエスト許可
        ServerRequestManager.confirmRequestAllowed(event.data);
    }

    /**
     * check billing key data
     */
    public boolean checkTheSurvival() {
        // Reads every accounting row and closes the database before looking at them. Each row is
        // sorted into one of three cases: all six purchase fields filled means the resume dialog
        // is shown; only the history id filled with resFlg "1" means the server cancel runs;
        // anything else is just logged. Returns true when at least one row was complete, and one
        // dialog opens per such row. Example: a single row {historyId "123", other fields "",
        // resFlg "1"} starts CancelAndroid and returns false.
        AccountingDBHelper accountingDBHelper = new AccountingDBHelper(activity);
        SQLiteDatabase db = accountingDBHelper.getWritableDatabase();
        boolean receiptInformation = false;

        // If the read throws, this empty list remains, nothing is processed and the method returns
        // false.
        List<AccountingDBHelper.AccountingTableBean> accountingTableBeanList = new ArrayList<AccountingDBHelper.AccountingTableBean>();
        try {
            accountingTableBeanList = accountingDBHelper.accountingTableRead(db);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != db && db.isOpen()) {
                db.close();
            }
        }

        String strHistoryId = "";
        String strProductId = "";
        String strPurchaseTime = "";
        String strOrderId = "";
        String strJsonData = "";
        String strSignature = "";
        String strResFlg = "";

        if (null != accountingTableBeanList) {
            for (AccountingDBHelper.AccountingTableBean bean : accountingTableBeanList) {
                strHistoryId  = bean.getAddHistoryId();
                strProductId  = bean.getProductId();
                strPurchaseTime = bean.getPurchaseTime();
                strOrderId = bean.getOrderId();
                strJsonData = bean.getJsonData();
                strSignature = bean.getSignature();
                strResFlg = bean.getResFlg();

                UtilsLog.printdLog(
                        TAG+"checkTheSurvival",
                        "ログあり " +
                                "historyId=" + strHistoryId +
                                " productId=" + strProductId +
                                " purchaseTime=" + strPurchaseTime +
                                " orderId=" + strOrderId +
                                " jsonData=" + strJsonData +
                                " signature=" + strSignature +
                                " resFlg=" + strResFlg);

                //未付与ポイントが存在している場合
                if(             !("".equals(strHistoryId)) && !("".equals(strProductId)) &&
                        !("".equals(strPurchaseTime)) && !("".equals(strOrderId)) &&
                        !("".equals(strJsonData)) && !("".equals(strSignature))){
                    // resFlg is not checked in this case; a complete row always triggers the
                    // dialog.
                    UtilsLog.printdLog(TAG+"checkTheSurvival","ポイント未付与あり");
                    receiptInformation = true;
                    accountingDialog(strProductId,
                            strPurchaseTime,
                            strOrderId,
                            strHistoryId,
                            strJsonData,
                            strSignature);

                }
                //キャンセルする場合
                else if(        !("".equals(strHistoryId)) && ("".equals(strProductId)) &&
                        ("".equals(strPurchaseTime)) && ("".equals(strOrderId)) &&
                        ("".equals(strJsonData)) && ("".equals(strSignature)) &&
                        ("1".equals(strResFlg))){
                    // A placeholder row written by ConnectionConfirm that was never filled, whose
                    // resFlg is "1", is cancelled on the server; the row is deleted only if the
                    // server replies "0".
                    UtilsLog.printdLog(TAG+"checkTheSurvival","キャンセルする");
                    new CancelAndroid(strHistoryId)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                //どうしよう？
                else{
                    UtilsLog.printdLog(TAG+"checkTheSurvival","どうしよう？");
                }
            }
        }

        UtilsLog.printdLog(
                TAG+"checkTheSurvival",
                "ログチェック終了 receiptInformation" + receiptInformation);
        return receiptInformation;
    }

    /**
     * Purchase result monitoring handler.
     */
    public void onPurchase(MainWebviewActivity activity, List<Purchase> purchases) {
        // Handles each purchase in the list on its own. A PURCHASED purchase by a user with an
        // entry is posted to AddCoin and consumed. A PURCHASED purchase while the user id is empty
        // only raises a retry dialog and is not consumed. Any other purchase state is consumed
        // without crediting.
        UtilsLog.printvLog(TAG, "onPurchase"+purchases);

        for (Purchase purchase : purchases) {
            // getPurchaseTime is in epoch milliseconds and is formatted in the device's default
            // time zone; for example 0 ms in UTC gives "1970-01-01 00:00:00".
            Date date = new Date(purchase.getPurchaseTime());
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            UtilsLog.printvLog(TAG, "PurchaseState.PURCHASED[" + Purchase.PurchaseState.PURCHASED + "]==[" + purchase.getPurchaseState() + "]");

            //購入完了
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {

                final String jsonData = purchase.getOriginalJson();
                final String signature = purchase.getSignature();



                //ユーザエントリーが済んでいない場合、エントリーを促す
                if ("".equals(UInfoSingleton.getInstance().getUiid())) {
                    // The purchase is left unconsumed here, so it can be delivered again after the
                    // user completes entry.
                    UtilsLog.printvLog(TAG, "===> 1");
                    EventBus.getInstance().postOnMainThread(
                            new DialogEvents.BillingRetry(null, resources.getString(R.string.msg_billing_failure_retry))
                    );

                }

                else {
                    // The history id comes from the account identifier carried on the purchase,
                    // not from the local table. If AddCoin later finds no row under that id, it
                    // inserts one with history id "0".
                    new AddCoin("0", purchase.getSkus().get(0), sdf.format(date), purchase.getOrderId(), purchase.getAccountIdentifiers().getObfuscatedAccountId(), jsonData, signature).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    activity.consumePurchase(purchase);
                }

            } else {
                activity.consumePurchase(purchase);

            }
        }
    }


    /**
     * Prosecute purchase handler.
     */
    @Subscribe
    public void onProcessPurchase(ProcessPurchaseEvent event){
        // A new purchase starts only when no complete pending grant exists; otherwise
        // checkTheSurvival has already opened the resume dialog instead.
        String productId = event.productId;
        UtilsLog.printdLog("IAB Version 3", "isCheckBillingUrl start !");

        boolean result = checkTheSurvival();

        // The old history id is passed as "" rather than "0", so ConnectionConfirm takes its
        // branch that writes a placeholder row and starts the purchase.
        if (!result) {
            //historyIdを取得する
            new ConnectionConfirm(productId,"","","","","")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }









    /**
     * Posts one coin grant to the server off the main thread, then updates the accounting table
     * from the reply. The first comma-separated field of the reply selects the outcome: "0"
     * deletes the row and opens the completion page. "1" and "ERR001" store the full purchase data
     * under the history id, hide the loading screen and show a failure dialog.
     */
    public class AddCoin extends AsyncTask<Void, Integer, String> {
        //ログタグ
        private String TAG = "# AddCoin.";


        private String mAddCoinProductId = "";
        private String mAddCoinPurchaseState = "";
        private String mAddCoinPurchaseTime = "";
        private String mAddCoinOrderId = "";
        private String mAddCoinHistoryId = "";
        private String mAddCoinJsonData = "";
        private String mAddCoinSignature = "";


        public AddCoin(String purchaseState, String productId, String purchaseTime, String AddCoinOrderId, String
                AddCoinHistoryId, String AddCoinJsonData, String AddCoinSignature) {

            // Each caller passes "0" as the purchase state.
            mAddCoinPurchaseState = purchaseState;
            mAddCoinProductId = productId;
            mAddCoinPurchaseTime = purchaseTime;
            mAddCoinOrderId = AddCoinOrderId;
            mAddCoinHistoryId = AddCoinHistoryId;
            mAddCoinJsonData = AddCoinJsonData;
            mAddCoinSignature = AddCoinSignature;
        }

        /**
         * Makes a blocking Retrofit call. On an IOException or an empty body the result stays
         * null.
         */
        @Override
        protected String doInBackground(Void... voids) {
        //---スレッド処理------------------------------------------------------------------------------

            UtilsLog.printdLog(TAG, "AddCoin doInBackground Start");
            UtilsLog.printdLog(TAG, "mProductId=" + mAddCoinProductId);
            UtilsLog.printdLog(TAG, "mOrderId=" + mAddCoinOrderId);
            UtilsLog.printdLog(TAG, "mPurchaseTime=" + mAddCoinPurchaseTime);
            UtilsLog.printdLog(TAG, "mHistoryId=" + mAddCoinHistoryId);
            UtilsLog.printdLog(TAG, "mAddCoinJsonData=" + mAddCoinJsonData);
            UtilsLog.printdLog(TAG, "mSignature=" + mAddCoinSignature);

            String strProductStateResult = null;

            try {
                Response<String> response = ApiConnection.getServices().googlePaymentAddCoin(
                        mAddCoinProductId, mAddCoinOrderId, mAddCoinPurchaseTime,mAddCoinPurchaseState, mAddCoinHistoryId, mAddCoinJsonData, mAddCoinSignature, 2).execute();
                strProductStateResult = response.body();
                UtilsLog.printdLog(TAG, "result :" + strProductStateResult);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return strProductStateResult;
        //---スレッド処理------------------------------------------------------------------------------
        }

        @Override
        protected void onPostExecute(String result) {
            UtilsLog.printvLog(TAG + "onPostExecute", "result = " + result);
            // Only the first field is read; for example "0,xyz" yields "0".
            String strSection[] = result.split(",");
            if("1".equals(strSection[0]) || "ERR001".equals(strSection[0])){
                AccountingDBHelper accountingDBHelper = new AccountingDBHelper(activity);
                SQLiteDatabase db = accountingDBHelper.getWritableDatabase();
                UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinHistoryId = " + mAddCoinHistoryId);
                UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinProductId = " + mAddCoinProductId);
                UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinPurchaseTime = " + mAddCoinPurchaseTime);
                UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinOrderId = " + mAddCoinOrderId);
                UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinJsonData = " + mAddCoinJsonData);
                UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinSignature = " + mAddCoinSignature);
                // Fills the row for this history id with the purchase data so a later
                // checkTheSurvival sees it as complete.
                int count = accountingDBHelper.accountingTableUpdate(db, mAddCoinHistoryId, mAddCoinProductId, mAddCoinPurchaseTime, mAddCoinOrderId, mAddCoinJsonData, mAddCoinSignature);

                // When no row matched, the data is inserted under history id "0". accountingDialog
                // then sends it through ConnectionConfirm to obtain a real id before retrying.
                if(count == 0){
                    //更新対象が存在しない場合
                    accountingDBHelper.accountingTableWrite(db, "0", mAddCoinProductId, mAddCoinPurchaseTime, mAddCoinOrderId, mAddCoinJsonData, mAddCoinSignature);
                }

                if(db != null && db.isOpen()){
                    db.close();
                }
            }


            // On success the row is removed by history id, so it is no longer reported as pending.
            if ("0".equals(strSection[0])) {

                UtilsLog.printvLog(TAG + "onPostExecute", "ポイント付与完了");
                AccountingDBHelper accountingDBHelper = new AccountingDBHelper(activity);
                SQLiteDatabase db = accountingDBHelper.getWritableDatabase();
                UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinHistoryId = " + mAddCoinHistoryId);
                accountingDBHelper.accountingTableDelete(db, mAddCoinHistoryId);

                if (null != db && db.isOpen()) {
                    db.close();
                }

                // Plain post is used here because onPostExecute already runs on the main thread.
                EventBus.getInstance().post(
                        new LinkEvents.Click(
                                Util.getUrl(activity, R.string.url_purchase_complete),
                                "GET",
                                null
                        ));
            } else if ("1".equals(strSection[0])) {
                // The row was kept in the table above, so the grant can be offered again later.
                UtilsLog.printdLog(TAG + "AddCoin onPostExecute", "ポイント付与失敗");
                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.ForceHide());
                EventBus.getInstance().postOnMainThread(
                        new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure),
                                resources.getString(R.string.msg_billing_failure)));
                //購入失敗

            } else if ("ERR001".equals(strSection[0])) {
                UtilsLog.printdLog(TAG + "AddCoin onPostExecute", "ネットワークエラー");
                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.ForceHide());
                EventBus.getInstance().postOnMainThread(
                        new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure),
                                resources.getString(R.string.msg_billing_failure)));
                //ネットワークエラー

            }

        }
    }














    /**
     * Asks the server to cancel a placeholder history id. The local row is deleted only on a reply
     * of exactly "0"; the reply is compared whole, not split. The canceled page is opened whatever
     * the outcome.
     */
    public class CancelAndroid extends AsyncTask<Void, Integer, String> {
        //ログタグ
        private String TAG = "# CancelAndroid.";
        private String mCancelHistoryId = "";

        public CancelAndroid(String CancelHistoryId) {
            mCancelHistoryId = CancelHistoryId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            //スレッド処理
            //---スレッド処理------------------------------------------------------------------------------
            UtilsLog.printdLog(TAG, "CancelAndroid doInBackground Start - historyId:" + mCancelHistoryId);
            String strProductStateResult = null;

            try {
                Response<String> response = ApiConnection.getServices().googlePaymentCancel(mCancelHistoryId).execute();
                strProductStateResult = response.body();
                UtilsLog.printdLog(TAG, "result :" + strProductStateResult);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return strProductStateResult;
            //---スレッド処理------------------------------------------------------------------------------
        }

        /**
         * Replies "1" and "ERR001" only log and leave the row in place, so a later
         * checkTheSurvival tries the cancel again.
         */
        @Override
        protected void onPostExecute(String result) {
            //スレッド後処理


            UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute", "result = " + result);

            if ("0".equals(result)) {
                AccountingDBHelper accountingDBHelper = new AccountingDBHelper(activity);
                SQLiteDatabase db = accountingDBHelper.getWritableDatabase();
                accountingDBHelper.accountingTableDelete(db, mCancelHistoryId);

                if (db != null && db.isOpen()) {
                    db.close();
                }
                UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute()", "HistoryIdの削除成功");
            } else if ("1".equals(result)) {
                UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute()", "historyIdの削除失敗");
            } else if ("ERR001".equals(result)) {
                UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute()", "historyIdの削除失敗");
            }

            // Runs after every branch, including replies that match none of the three codes.
            EventBus.getInstance().post(
                    new LinkEvents.Click(
                            Util.getUrl(activity, R.string.url_purchase_canceled),
                            "GET",
                            null
                    ));

        }
    }


















    /**
     * Gets a new history id from the server, which replies "state,historyId" or just "ERR001".
     * What happens next depends on the old history id. "0" means re-key the existing row and run
     * AddCoin. Any other value means write a placeholder row and start a new purchase.
     */
    public class ConnectionConfirm extends AsyncTask<Void, Integer, String> {
        //ログタグ
        private String TAG = "# ConnectionConfirm.";

        private String mConnectProductId = "";
        private String mConnectPurchaseTime = "";
        private String mConnectOrderId = "";
        private String mConnectHistoryId = "";
        /**
         * Holds "0" when called from accountingDialog for a row inserted without a known id, and
         * "" when called from onProcessPurchase for a fresh purchase.
         */
        private String mConnectOldHistoryId = "";
        private String mConnectJsonData = "";
        private String mConnectSignature = "";


        public ConnectionConfirm(String ConnectProductId,String ConnectPurchaseTime,String ConnectOrderId, String ConnectOldHistoryId, String ConnectJsonData, String ConnectSignature) {


            mConnectProductId = ConnectProductId;
            mConnectPurchaseTime = ConnectPurchaseTime;
            mConnectOrderId = ConnectOrderId;
            mConnectOldHistoryId = ConnectOldHistoryId;
            mConnectJsonData = ConnectJsonData;
            mConnectSignature = ConnectSignature;

            UtilsLog.printdLog("# ConnectionConfirm.", "ConnectionConfirm() mConnectProductId = " + mConnectProductId);
            UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectPurchaseTime = " + mConnectPurchaseTime);
            UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectOrderId = " + mConnectOrderId);
            UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectOrderId = " + mConnectOrderId);
            UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectOldHistoryId = " + mConnectOldHistoryId);
            UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectJsonData = " + mConnectJsonData);
            UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectSignature = " + mConnectSignature);
        }

        /**
         * Blocking Retrofit call; on an IOException the result stays null.
         */
        @Override
        protected String doInBackground(Void... voids) {
        //---スレッド処理------------------------------------------------------------------------------
            UtilsLog.printvLog(TAG, "doInBackground Start");
            UtilsLog.printdLog(TAG, "ConnectionConfirm doInBackground Start");

            String strProductStateResult = null;


            try {
                Response<String> response = ApiConnection.getServices().googlePaymentConfirm().execute();
                strProductStateResult = response.body();
                UtilsLog.printdLog(TAG, "result :" + strProductStateResult);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return strProductStateResult;
        //---スレッド処理------------------------------------------------------------------------------

        }

        /**
         * A state of "0" with id "42", for example, stores "42" in preferences and then branches
         * on mConnectOldHistoryId.
         */
        @Override
        protected void onPostExecute(String result) {
            UtilsLog.printdLog(TAG, "ConnectionConfirm doInBackground onPostExecute result = " + result);
            if (!"ERR001".equals(result)) {
                String[] strSection = result.split(",");
                if (strSection[0] != null && strSection[1] != null) {
                    String strStateResult = strSection[0];
                    mConnectHistoryId = strSection[1];

                    // commit writes synchronously, so the id is saved before the table work below
                    // begins.
                    SharedPreferences sharedPref =activity.getSharedPreferences("historyId", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("historyId", mConnectHistoryId);
                    editor.commit();

                    if ("0".equals(strStateResult)) {

                        UtilsLog.printdLog(TAG, "historyId = " + mConnectHistoryId);

                        // This branch fills in the row that AddCoin inserted with history id "0"
                        // for this product. A count other than 1 is only logged, and AddCoin runs
                        // in either case with the new id.
                        if("0".equals(mConnectOldHistoryId)){
                            AccountingDBHelper accountingDBHelper = new AccountingDBHelper(activity);
                            SQLiteDatabase db = accountingDBHelper.getWritableDatabase();
                            int count = accountingDBHelper.accountingTableHistoryIdUpdate(db, mConnectHistoryId, mConnectProductId);

                            if( 1 == count){
                                UtilsLog.printdLog(TAG, "更新成功");
                            }
                            else{
                                UtilsLog.printdLog(TAG, "更新失敗");
                            }
                            if(db != null && db.isOpen()){
                                db.close();
                            }

                            //JSONデータも渡す
                            new AddCoin(
                                    "0",mConnectProductId,
                                    mConnectPurchaseTime,
                                    mConnectOrderId,
                                    mConnectHistoryId,
                                    mConnectJsonData,
                                    mConnectSignature).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                        else{
                            //新しいhistoryIdを登録して購入を開始する
                            AccountingDBHelper accountingDBHelper = new AccountingDBHelper(activity);
                            // The placeholder row has only the history id set. If the purchase
                            // never completes, checkTheSurvival cancels it once its resFlg is "1".
                            SQLiteDatabase db = accountingDBHelper.getWritableDatabase();
                            UtilsLog.printdLog(TAG + "onPostExecute", "mConnectHistoryId = " + mConnectHistoryId);
                            accountingDBHelper.accountingTableWrite(db, mConnectHistoryId,"","","","","");

                            if(db != null && db.isOpen()){
                                db.close();
                            }
                            // Hands the new history id to the activity along with the product, so
                            // the purchase request can carry it.
                            activity.reqPurchase(mConnectProductId, strSection[1]);
                        }

                    } else if ("1".equals(strStateResult)) {
                        //購入失敗
                        EventBus.getInstance().postOnMainThread(
                                new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure),
                                        resources.getString(R.string.msg_items_not_acquired)));
                    }
                }
            } else {
                // Handles only a reply that is exactly "ERR001": the loading screen is forced
                // hidden and the not-acquired dialog is shown.
                UtilsLog.printdLog(TAG + "DoLoginTask", "ネットワークエラー");
                EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.ForceHide());
                EventBus.getInstance().postOnMainThread(
                        new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure),
                                resources.getString(R.string.msg_items_not_acquired)));
            }

        }
    }




    /**
     * Static, so every BillingManager shares it. The no-argument constructor binds it to the
     * looper of the thread that initializes the class; accountingDialog posts its dialog through
     * it.
     */
    private static Handler handler = new Handler();

}
