/*
 * Runs the coin-purchase flow for the web view activity and keeps a local accounting database of
 * purchases whose coins have not been credited yet. A purchase request first reaches
 * onProcessPurchase, which replays any leftover rows through checkTheSurvival. If there are none,
 * ConnectionConfirm asks the game server for a historyId, stores a placeholder row and starts the
 * store purchase. onPurchase then hands each store result to AddCoin, which posts it for
 * verification and deletes, updates or inserts the row depending on the reply. CancelAndroid
 * clears rows that hold only a historyId and carry resFlg "1", and the listeners only run between
 * listenForEvents and ignoreEvents.
 */
package jp.ne.d2c.venusr.pro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.example.android.trivialdrivesample.util.Purchase;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.co.brisarex.android.billing.Consts;
import jp.co.brisarex.android.libs.AccessUtils;
import jp.co.brisarex.android.libs.AccountingDBHelper;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.UInfoSingleton;
import jp.ne.d2c.venusr.pro.Util;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.BillingInfoCheckEvent;
import jp.ne.d2c.venusr.pro.event.DialogEvents;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.LinkEvents;
import jp.ne.d2c.venusr.pro.event.LoadingScreenEvents;
import jp.ne.d2c.venusr.pro.event.ProcessPurchaseEvent;
import jp.ne.d2c.venusr.pro.event.ShowDialogEvent;
import jp.ne.d2c.venusr.pro.http.ServerRequestManager;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

@SuppressLint("SimpleDateFormat")
public class BillingManager {
	
	private static String TAG = "BillingManager.";
	/**
	 * Used as the Context for the database helper, shared preferences, URLs and headers, and also
	 * to call consumePurchase, reqPurchase and checkBillingSupported.
	 */
	private MainWebviewActivity activity = null;
	/**
	 * Static, so every instance shares one Handler, created when the class loads and bound to that
	 * thread's Looper; accountingDialog posts to it so dialogs are built on that thread.
	 */
	private static Handler handler = new Handler();
	private Resources resources = null;
	/**
	 * When true, the LTV conversion and analytics event in AddCoin.onPostExecute are skipped;
	 * everything else runs the same.
	 */
	private boolean isDebug = false;

    /**
     * Keeps the collaborators only; no event handling happens until listenForEvents registers this
     * object on the bus.
     */
    public BillingManager(MainWebviewActivity activity, Resources r, boolean isDebug) {
        this.activity = activity;
        this.resources = r;
        this.isDebug = isDebug;
	}   
    
    /**
     * Must be called before onBillingInfoCheck and onProcessPurchase can receive events;
     * ignoreEvents must be called with the same instance or the bus keeps a reference to it and
     * the activity.
     */
    public void listenForEvents() {
        EventBus.getInstance().register(this);
    }

    public void ignoreEvents() {
        EventBus.getInstance().unregister(this);
    }	

    /*
     * 未課金情報があった場合の処理をするダイアログ
     */
    public void accountingDialog(final String productId, final String purchaseTime, final String orderId, final String historyId, final String jsonData, final String signature) {
        // Posting means a caller such as checkTheSurvival returns at once, so the dialog appears
        // after the caller has already returned true.
        handler.post(new Runnable() {
            @Override
            public void run() {
            	new AlertDialog.Builder(activity)
    	        .setMessage(resources.getString(R.string.msg_coin_getstart))
    	        .setPositiveButton(resources.getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
    	            @Override
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	// 履歴の確認
    		        	if ("0".equals(historyId)) {
    		        		//　ＧempyMove未確認
    		        		new ConnectionConfirm(productId, purchaseTime, orderId, historyId, jsonData, signature).execute();
    		        	} else {
    		        		// ＧempyMove確認済
    		        		new AddCoin("0", productId, purchaseTime, orderId, historyId, jsonData, signature).execute();
    		        	}		       
    		        	// The consume runs right after the async task is started, not after the
    		        	// server replies, so it does not wait for AddCoin's database update or
    		        	// delete. If the stored JSON fails to parse, purchase stays null and is
    		        	// still passed to consumePurchase.
    		        	Purchase purchase = null;
    		        	try {
							purchase = new Purchase(jsonData, signature);
						} catch (JSONException e1) {
							// Error時は通過
							e1.printStackTrace();
						}
    		        	// consumePurchaseにてDBのレコードを削除、費用回収を行う
				    	activity.consumePurchase(purchase);
    	            }
    	        })
    	        .setNegativeButton(resources.getString(R.string.lbl_no), new DialogInterface.OnClickListener() {    	            
    	            // Declining only hides the loading screen; the row stays in the database, so
    	            // the same dialog comes back on the next check.
    	            @Override
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	// ローディング画面を消す処理
    	            	EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.RequestHide());
    	            }
    	        })
    	        .show();
            }
        });

    }

	/**
	 * Decides whether a requested navigation may go ahead; any failure to match lets
	 * ServerRequestManager confirm the request as usual.
	 */
	@Subscribe
	public void onBillingInfoCheck(BillingInfoCheckEvent event) {
		// 遷移先URLがリクエストされた場合
		String url = event.data.url;
        // Because of the short-circuit, checkTheSurvival, with its dialogs and cancel requests,
        // runs only when the URL contains one of the five configured substrings. For example, a
        // matching URL with one complete stored row is held back and a dialog opens; a
        // non-matching URL never touches the database.
        if( ((url.contains(resources.getString(R.string.str_range_url_my1))) 
                || (url.contains(resources.getString(R.string.str_range_url_my2))) 
                || (url.contains(resources.getString(R.string.str_range_url_my3))) 
                || (url.contains(resources.getString(R.string.str_range_url_my4))) 
                || (url.contains(resources.getString(R.string.str_range_url_my5)))) 
                && checkTheSurvival() ){
            UtilsLog.printdLog("# HttpConnection", "未課金情報が残っている");				
        } else {
            // Reached both for URLs outside the five substrings and for matching URLs when no
            // uncredited row exists.
            ServerRequestManager.confirmRequestAllowed(event.data);
        }
	}
	
	/*
	 * 未課金ポイントがDBに存在している場合 true
	 * 存在してない場合 false
	 * @return receiptInformation
	 */
	public boolean checkTheSurvival() {
		// Becomes true only for complete rows; rows that only trigger a cancel leave it false, so
		// the caller goes on as if nothing were pending.
		boolean receiptInformation = false;

		AccountingDBHelper adbh = new AccountingDBHelper(activity);
		// The database is closed in the finally block before the loop, so the rows are read fully
		// into memory and each later handler opens its own connection.
		SQLiteDatabase sqldb = adbh.getWritableDatabase();
		List<AccountingDBHelper.AccountingTableBean> allAccountingList = new ArrayList<AccountingDBHelper.AccountingTableBean>();
		try {
			// 全て読込み
			allAccountingList = adbh.accountingTableRead(sqldb);
		} catch (Exception e) {
			// On a read failure the list stays the empty list created above, so the method returns
			// false and nothing is replayed.
			e.printStackTrace();
		} finally {
		    // DB解放
		    if (sqldb != null && sqldb.isOpen()) {
		    	sqldb.close();
		    }
		}
		
		if ( allAccountingList != null ) {
			for ( AccountingDBHelper.AccountingTableBean map : allAccountingList ) {
				// Two row shapes are acted on: all six fields filled (an uncredited purchase,
				// offered again through accountingDialog), or only historyId filled with resFlg
				// "1" (sent to CancelAndroid). Any other mix, such as the placeholder
				// ConnectionConfirm writes before a purchase, is skipped.
				String historyId     = map.getAddHistoryId();
				String productId     = map.getProductId();
				String purchaseTime  = map.getPurchaseTime();
				String orderId       = map.getOrderId();
				String jsonData      = map.getJsonData();
				String signature     = map.getSignature();
				String resFlg        = map.getResFlg();

				UtilsLog.printdLog(TAG + "checkTheSurvival", "ログあり historyId=" + historyId + " productId=" + productId + " purchaseTime=" + purchaseTime + " orderId=" + orderId
						+ " jsonData=" + jsonData + " signature=" + signature + " resFlg=" + resFlg);
				
				// ＧempyMove未実行の場合 ( 正常分 )
				if ( !"".equals(historyId) &&
						!"".equals(productId) &&
						!"".equals(purchaseTime) &&
						!"".equals(orderId) &&
						!"".equals(jsonData) &&
						!"".equals(signature) ) {
					UtilsLog.printdLog(TAG + "checkTheSurvival", "ポイント未付与あり");
					receiptInformation = true;
					// Each complete row opens its own dialog, so three stored rows produce three
					// stacked dialogs.
					accountingDialog(productId, purchaseTime, orderId, historyId, jsonData, signature);
					
				} else if ( !"".equals(historyId) &&
						"".equals(productId) &&
						"".equals(purchaseTime) &&
						"".equals(orderId) &&
						"".equals(jsonData) &&
						"".equals(signature) &&
						"1".equals(resFlg) ) {
					// キャンセル処理を行う
					new CancelAndroid(historyId).execute();
				}
			}
		}
		UtilsLog.printdLog(TAG + "checkTheSurvival", "ログチェック終了 receiptInformation" + receiptInformation);

		
		// Returned before any dialog has been answered, since the dialogs are only posted.
		return receiptInformation;
	}

	/*
	 * 購入情報返却メソッド
	 * @param act
	 * @param purchases
	 */
	public void onPurchase(final MainWebviewActivity act, List<Purchase> purchases){
		
		// Called with the store's purchase results; every purchase is consumed except one in
		// PURCHASED state while the user id is empty.
		UtilsLog.printvLog("Billing","onPurchase" + purchases);
		for (Purchase purchase : purchases){
			// 購入日付を文字列に変換
			Date date = new Date(purchase.getPurchaseTime());
			// Formats with the device's default time zone, so the purchaseTime sent to the server
			// and stored in the database is local wall-clock time, e.g. 1400000000000 ms becomes
			// "2014-05-13 16:53:20" on a UTC device.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// The store's numeric state is compared with the ordinal of PURCHASED, so the order of
			// that enum's constants must match the store's codes.
			UtilsLog.printvLog("Billing", "PurchaseState.PURCHASED[" + Consts.PurchaseState.PURCHASED.ordinal() + "]==[" + purchase.getPurchaseState() + "]");
			// 正常に購入された場合
			if ( Consts.PurchaseState.PURCHASED.ordinal() == purchase.getPurchaseState() ) {
				//　AddCoinに渡す用のデータ取得
				UtilsLog.printvLog("Billing", "AddCoinStart");
				// The raw JSON and its signature are kept as-is so the server can check them; the
				// developer payload is passed to AddCoin in the historyId position.
				String SignedData = purchase.getOriginalJson();
				String Signature  = purchase.getSignature();
				
				// ユーザID確認
				if ("".equals(UInfoSingleton.getInstance().getUiid())) {					
				    // Without a user id the purchase is neither sent nor consumed, so the store
				    // should return it again on a later query and the retry can succeed.
				    EventBus.getInstance().postOnMainThread(new DialogEvents.BillingRetry(null, resources.getString(R.string.msg_billing_failure_retry)));
				    continue;
				}

				//	AddCoinの実行
		        new AddCoin("0", purchase.getSku(), sdf.format(date).toString(), purchase.getOrderId(), purchase.getDeveloperPayload(), SignedData, Signature).execute();
		        //IN-APPの場合、処理済みのAndroidマーケットを実行
		        act.consumePurchase(purchase);
		  	} else {
		  		//IN-APPの場合、処理済みのAndroidマーケットを実行
		  		act.consumePurchase(purchase);
		  	}
		}
	}  
	
	// ポイント加算
    @Subscribe
    public void onProcessPurchase(ProcessPurchaseEvent event){
    	
    	// Entry point for a new coin purchase request carrying the product id.
    	final String productId = event.productId;   
				
		UtilsLog.printdLog("IAB Version 3", "isCheckBillingUrl start !");                  
									
		// ＧempyMove
    	if (!checkTheSurvival()) {
    		// Only when no complete uncredited row was found; the empty strings make
    		// ConnectionConfirm treat this as a fresh purchase, because "" is not "0".
    		new ConnectionConfirm(productId, "", "", "", "", "").execute();
    	}			 
		
    }
    /*
     * ポイント加算処理
     * PostURL：url_purchase_verify
     * @param String 0   0:正常となる 0以外 異常
     * @param String productId IDが返るので付与単位も含めて判断して加算量をここで用意
     * @param String purchaseTime 購入日時 ※次回使用超重要
     * @param String orderId 注文ID 同じIDで連続での送信はできない
     * @param String jsonData ConnectionConfirmで受け取った購入データ
     * @param String signature ConnectionConfirmで受け取った購入データの署名
     */
    public class AddCoin extends AsyncTask<Void, Integer, String> {
		/**
		 * Each task instance carries one purchase; the fields keep "" until set by the
		 * constructor.
		 */
		private String TAG = "# AddCoin.";
		private String mAddCoinProductId      = "";
		private String mAddCoinPurchaseState  = "";
		private String mAddCoinPurchaseTime   = "";
		private String mAddCoinOrderId        = "";
		private String mAddCoinHistoryId      = "";
		private String mAddCoinJsonData       = "";
		private String mAddCoinSignature      = "";
		
		/**
		 * The purchase state comes first, ahead of productId, unlike ConnectionConfirm's
		 * constructor; every caller here passes "0".
		 */
		public AddCoin(String PurchaseState, String productId, String purchaseTime, String orderId, String historyId, String jsonData, String signature) {			
			this.mAddCoinPurchaseState = PurchaseState;
			this.mAddCoinProductId     = productId;
			this.mAddCoinPurchaseTime  = purchaseTime;
			this.mAddCoinOrderId       = orderId;
			this.mAddCoinHistoryId     = historyId;
			this.mAddCoinJsonData      = jsonData;
			this.mAddCoinSignature     = signature;
			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Runs off the main thread; the URL comes from the url_purchase_verify resource.
			String URL = Util.getUrl(activity, R.string.url_purchase_verify);
			String result = null;
			
			UtilsLog.printdLog(TAG, "AddCoin doInBackground Start");
			UtilsLog.printdLog(TAG + "onPostExecute", "mProductId=" + mAddCoinProductId);
			UtilsLog.printdLog(TAG + "onPostExecute", "mOrderId=" + mAddCoinOrderId);
			UtilsLog.printdLog(TAG + "onPostExecute", "mPurchaseTime=" + mAddCoinPurchaseTime);
			UtilsLog.printdLog(TAG + "onPostExecute", "mHistoryId=" + mAddCoinHistoryId);
			UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinJsonData=" + mAddCoinJsonData);
			UtilsLog.printdLog(TAG + "onPostExecute", "mSignature=" + mAddCoinSignature);

			// The form field names productId, orderId, purchaseTime, purchaseState, historyId,
			// json and rinfo are what the verify endpoint receives.
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
			nameValuePair.add(new BasicNameValuePair("productId",mAddCoinProductId));
			nameValuePair.add(new BasicNameValuePair("orderId",mAddCoinOrderId));
			nameValuePair.add(new BasicNameValuePair("purchaseTime",mAddCoinPurchaseTime));
			nameValuePair.add(new BasicNameValuePair("purchaseState",mAddCoinPurchaseState));
			nameValuePair.add(new BasicNameValuePair("historyId",mAddCoinHistoryId));
			nameValuePair.add(new BasicNameValuePair("json",mAddCoinJsonData));
			nameValuePair.add(new BasicNameValuePair("rinfo",mAddCoinSignature));

			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = AccessUtils.makeHttpParams(client, UInfoSingleton.getInstance().getUseragent());

			// The reply string is returned unparsed; onPostExecute splits it on commas.
			result = Util.httpPost(nameValuePair, httpParams, Util.getHeader(activity), client, URL);
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			UtilsLog.printvLog(TAG + "onPostExecute", "result = " + result);
			// Only the first comma-separated token decides the database action below; for example
			// "0,abc" gives "0".
			String[] resultSpit = result.split(",");
			
			// On a rejection or network error the purchase details are saved so checkTheSurvival
			// can offer them again. The row is updated by historyId, and if no row matched, a new
			// one is written with historyId "0", which routes it through ConnectionConfirm first
			// next time.
			if ( "1".equals(resultSpit[0]) || "ERR001".equals(resultSpit[0]) ) {
				AccountingDBHelper adbh = new AccountingDBHelper(activity);
				SQLiteDatabase sqldb = adbh.getWritableDatabase();
				UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinHistoryId = " + mAddCoinHistoryId);
				UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinProductId = " + mAddCoinProductId);
				UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinPurchaseTime = " + mAddCoinPurchaseTime);
				UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinOrderId = " + mAddCoinOrderId);
				UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinJsonData = " + mAddCoinJsonData);
				UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinSignature = " + mAddCoinSignature);
				
				int updateCount = adbh.accountingTableUpdate(sqldb, mAddCoinHistoryId , mAddCoinProductId, mAddCoinPurchaseTime, mAddCoinOrderId, mAddCoinJsonData, mAddCoinSignature);
				if ( updateCount == 0 ) {
					adbh.accountingTableWrite(sqldb, "0", mAddCoinProductId, mAddCoinPurchaseTime, mAddCoinOrderId, mAddCoinJsonData, mAddCoinSignature);
				}
				 // DB解放
		        if (sqldb != null && sqldb.isOpen()) {
		        	sqldb.close();
		        }
			}
			// Success deletes the row by historyId; a row written under "0" because no historyId
			// was known would only match if that is the id sent here.
			if ( "0".equals(resultSpit[0]) ) {
				UtilsLog.printvLog(TAG + "onPostExecute", "ポイント付与完了");
				// 処理が正常に終了の場合、DBのレコードを削除する				
				AccountingDBHelper adbh = new AccountingDBHelper(activity);
				SQLiteDatabase sqldb = adbh.getWritableDatabase();
				UtilsLog.printdLog(TAG + "onPostExecute", "mAddCoinHistoryId = " + mAddCoinHistoryId);
				adbh.accountingTableDelete(sqldb, mAddCoinHistoryId);
				 // DB解放
	            if (sqldb != null && sqldb.isOpen()) {
	            	sqldb.close();
	            }
								
				// 登録成功
				String price;
				// Maps each configured product id to a fixed price string used only for tracking.
				// An unknown product yields "0", which still parses as the int 0 for the analytics
				// call.
				if(mAddCoinProductId.equals(resources.getString(R.string.product_id_1))) {
					price = "100";
				} else if(mAddCoinProductId.equals(resources.getString(R.string.product_id_6))) {
					price = "500";
				} else if(mAddCoinProductId.equals(resources.getString(R.string.product_id_14))) {
					price = "1000";
				} else if(mAddCoinProductId.equals(resources.getString(R.string.product_id_35))) {
					price = "2200";
				} else if(mAddCoinProductId.equals(resources.getString(R.string.product_id_70))) {
					price = "4200";
				} else if(mAddCoinProductId.equals(resources.getString(R.string.product_id_100))) {
					price = "5800";
				} else {
					price = "0";
				}
				UtilsLog.printdLog("fox", "price= " + price);
				// Debugモードじゃない場合
				if(!isDebug) {
					UtilsLog.printeLog("fox", "FOX!:buy");
					// appAdForce Start コンバージョン計測用コード
			        AdManager ad = new AdManager(activity);
					
			        LtvManager ltv = new LtvManager(ad);
			        ltv.addParam("_price", price);
			        ltv.sendLtvConversion(1537);
			        
			        // The orderId is the event label, the product id a further field, and the
			        // parsed price the value, with a count of 1.
			        AnalyticsManager.sendEvent(activity, "purchase", mAddCoinOrderId, null, mAddCoinProductId, Integer.parseInt(price), 1);
			        
			        UtilsLog.printdLog(TAG, String.format("Ltv Price[%s]", price));
				}
				// appAdForce End
				String url = Util.getUrl(activity, R.string.url_purchase_complete);
				// Sent with post rather than postOnMainThread, so subscribers run on the calling
				// thread, which for onPostExecute is the main thread.
				EventBus.getInstance().post(new LinkEvents.Click(url, "GET", null));
		    } else if ( "1".equals(result) ) {
		    	// This and the next branch compare the whole reply, not the first token. A plain
		    	// "1" therefore both saves the row and shows the failure dialog, while "1,x" only
		    	// saves the row.
		    	UtilsLog.printdLog(TAG + "AddCoin onPostExecute", "ポイント付与失敗");
		    	EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.ForceHide());
		    	EventBus.getInstance().postOnMainThread(new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure), resources.getString(R.string.msg_billing_failure)));		        	   	        					
			} else if ( "ERR001".equals(result) )  {
				UtilsLog.printdLog(TAG + "AddCoin onPostExecute", "ネットワークエラー");
				EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.ForceHide());
				EventBus.getInstance().postOnMainThread(new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure), resources.getString(R.string.msg_billing_failure)));	
			}	    		
		}   	    	
    }
    
    /*
     * キャンセル処理 Google側で課金処理が免除された場合に実行する
     * @param String historyId
     * クエリ：url_purchase_cancel
	 * 返値：　0 通信成功
	 *　返値：　1，又はOthers 通信失敗
     */
    public class CancelAndroid extends AsyncTask<Void, Integer, String> {
		/**
		 * Asks the server to cancel the purchase recorded under one historyId; the id is only
		 * sent, never changed.
		 */
		private String TAG = "# CancelAndroid.";
		private String mCancelHistoryId = "";
		
		public CancelAndroid(String historyId) {
			
			this.mCancelHistoryId = historyId;
			
		}
		@Override
		protected String doInBackground(Void... params) {
			UtilsLog.printdLog(TAG, "CancelAndroid doInBackground Start " + mCancelHistoryId);
			
			// The historyId is appended to the query string unencoded, and no form body is sent.
			String URL = Util.getUrl(activity, R.string.url_purchase_cancel) + "?historyId=" + mCancelHistoryId;
			String result = null;

			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = AccessUtils.makeHttpParams(client, UInfoSingleton.getInstance().getUseragent());
			result = Util.httpPost(null, httpParams, Util.getHeader(activity), client, URL);
			
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute", "result = " + result);
			
			// Only "0" deletes the local row; "1", "ERR001" and any other reply keep it, so the
			// cancel is retried on the next check.
			if ("0".equals(result)) {
				// 正常時
				AccountingDBHelper adbh = new AccountingDBHelper(activity);
				SQLiteDatabase sqldb = adbh.getWritableDatabase();
				adbh.accountingTableDelete(sqldb, mCancelHistoryId);
				// DB解放
	            if (sqldb != null && sqldb.isOpen()) {
	            	sqldb.close();
	            }
	            UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute()",  "HistoryIdの削除成功");
			} else if ("1".equals(result)) {
				// "1" 場合
	            UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute()",  "historyIdの削除失敗");
			} else if ("ERR001".equals(result)) {
				// サーバー障害とみなす場合
				UtilsLog.printdLog(TAG + "CancelAndroid onPostExecute()",  "historyIdの削除失敗");
			}
			// The canceled page is opened whatever the reply, including failures.
			String url = Util.getUrl(activity, R.string.url_purchase_canceled);
			EventBus.getInstance().post(new LinkEvents.Click(url, "GET", null));
		}
    }

    
    /*
     * 　購入正常性確認処理
     * 　URL：　url_gameserver_alive_check
     * 　例外：　1，又はOthers ↓上記の決められたURLを叩いて下さい。そこで実行アプリが落ちているようなら実行しないでOK
     * @param String histryId 0以外 処理は未
     * @param String productId 
     * @param String PurchaseTime 購入日時 ※次回使用超重要
     * @param String orderId 注文ID ※連続送信は不可
     * @param String jsonData 購入データ ※次回使用重要
     * @param String signature jsonDataの署名　※次回使用重要
     */
    public class ConnectionConfirm extends AsyncTask<Void, Integer, String> {
		/**
		 * mConnectOldHistoryId holds the id passed in, and mConnectHistoryId the new id returned
		 * by the server; the two decide which branch onPostExecute takes.
		 */
		private String TAG = "# ConnectionConfirm.";
		private String mConnectProductId     = "";
		private String mConnectPurchaseTime  = "";
		private String mConnectOrderId       = "";
		private String mConnectHistoryId     = "";
		private String mConnectOldHistoryId  = "";
		private String mConnectJsonData      = "";
		private String mConnectSignature     = "";
		
		/**
		 * historyId "0" marks a stored purchase that still needs a server id; "" marks a brand-new
		 * purchase.
		 */
		public ConnectionConfirm(String productId, String purchaseTime, String orderId, String historyId, String jsonData, String signature) {
			this.mConnectProductId      = productId;
			this.mConnectPurchaseTime =  purchaseTime;
			this.mConnectOrderId        = orderId;
			this.mConnectOldHistoryId   = historyId;
			this.mConnectJsonData       = jsonData;
			this.mConnectSignature      = signature;
			UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectProductId = " + mConnectProductId);
			UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectPurchaseTime = " + mConnectPurchaseTime);
			UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectOrderId = " + mConnectOrderId);
			UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectOrderId = " + mConnectOrderId);
			UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectOldHistoryId = " + mConnectOldHistoryId);
			UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectJsonData = " + mConnectJsonData);
			UtilsLog.printdLog(TAG, "ConnectionConfirm() mConnectSignature = " + mConnectSignature);
			
		}
		
    	@Override
		protected String doInBackground(Void... params) {
			// Sent to url_gameserver_alive_check with no body; the reply is expected as
			// "status,historyId".
			String URL = Util.getUrl(activity, R.string.url_gameserver_alive_check);
			String result = null;

			UtilsLog.printvLog(TAG, "doInBackground Start");
			UtilsLog.printdLog(TAG, "ConnectionConfirm doInBackground Start " + URL);

			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = AccessUtils.makeHttpParams(client, UInfoSingleton.getInstance().getUseragent());
			result = Util.httpPost(null, httpParams, Util.getHeader(activity), client, URL);
			
			return result;
		}
    	@Override
    	protected void onPostExecute(String result) {
    		UtilsLog.printdLog(TAG, "ConnectionConfirm doInBackground onPostExecute result = " + result);
    		// Any reply other than "ERR001" is parsed; a reply without a comma falls through every
    		// check below and nothing happens.
    		if ( !"ERR001".equals(result) ) {

    			// 正常時
    			String[] resultSpit = result.split(",");
    			if (resultSpit.length > 1 && resultSpit[0] != null && resultSpit[1] != null) {
    				String status = resultSpit[0];
    				// The new historyId is saved to the "historyId" preferences file before the
    				// status is checked, so it is stored even when the status is "1".
    				mConnectHistoryId = resultSpit[1];
    	            
    	            SharedPreferences pref = activity.getSharedPreferences("historyId", Activity.MODE_PRIVATE);
    	            SharedPreferences.Editor e = pref.edit();
    	            e.putString("historyId", mConnectHistoryId);
    	            e.commit();
    				
    				// Status "0" continues the purchase; "1" shows the items-not-acquired dialog;
    				// any other status does nothing.
    				if ("0".equals(status)) {
    					UtilsLog.printdLog(TAG, "historyId = " + mConnectHistoryId);

    					// GempyMove実行 又は 付与処理　となる
    			        if ("0".equals(mConnectOldHistoryId))  {
    			        	//　ＧempyMove未実行の場合 ( 正常分 )
    			        	//　historyIdをＤＢに入れ直し
    			        	AccountingDBHelper adbh = new AccountingDBHelper(activity);
    			    		// Stored-purchase path: the server id replaces the placeholder on the
    			    		// row matching this product, then AddCoin sends the saved purchase. A
    			    		// count other than 1 is only logged, and AddCoin still runs.
    			    		SQLiteDatabase sqldb = adbh.getWritableDatabase();
    			    		// historyId 更新
    			    		int count = adbh.accountingTableHistoryIdUpdate(sqldb, mConnectHistoryId, mConnectProductId);
    			    		if ( 1 == count ) {
    			    			UtilsLog.printdLog(TAG, "更新成功");
    			    		} else {
    			    			UtilsLog.printdLog(TAG, "更新失敗");
    			    		}
    			    		
    			    		 // DB解放
    		                if (sqldb != null && sqldb.isOpen()) {
    		                	sqldb.close();
    		                }
    			    		
    			    		// 付与処理を実行
    			    		new AddCoin("0", mConnectProductId, mConnectPurchaseTime, mConnectOrderId, mConnectHistoryId, mConnectJsonData, mConnectSignature).execute();

    			        } else {
    			      		//　ＧempyMoveを実行する
    		        	    AccountingDBHelper adbh = new AccountingDBHelper(activity);
    		        		// New-purchase path: a row holding only the historyId is written
    		        		// before the store is asked, so the request leaves a local record even
    		        		// if the purchase never returns.
    		        		SQLiteDatabase sqldb = adbh.getWritableDatabase();
    		        		UtilsLog.printdLog(TAG + "onPostExecute", "mConnectHistoryId = " + mConnectHistoryId);
    		        		// DBの更新
    		        	    adbh.accountingTableWrite(sqldb, mConnectHistoryId, "", "", "", "", "");
    		        	    
    		        	    // DB解放
    			            if (sqldb != null && sqldb.isOpen()) {
    			                sqldb.close();
    			            }
    			            
    			            // The product id and new historyId go to the activity's purchase
    			            // request; if billing is unsupported the row stays and only a dialog
    			            // is shown.
    			            if (activity.checkBillingSupported()) {
    			                activity.reqPurchase(mConnectProductId, mConnectHistoryId);
    			            }  else {
    			                EventBus.getInstance().postOnMainThread(
    			            		new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure), "お使いのマーケットアプリはアプリ内課金をサポートしておりません。"));				            		
    			            } 
    			        } //else

    				} else if ("1".equals(status)) {
    					// 失敗の場合
    					EventBus.getInstance().postOnMainThread(new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure), resources.getString(R.string.msg_items_not_acquired)));	
    				} //if
    			} //if
    		} else {
    			// On "ERR001" the loading screen is forced away before the failure dialog, so the
    			// user is not left behind a spinner.
    			UtilsLog.printdLog(TAG + "DoLoginTask", "ネットワークエラー");
    			EventBus.getInstance().postOnMainThread(new LoadingScreenEvents.ForceHide());
    			EventBus.getInstance().postOnMainThread(new ShowDialogEvent(resources.getString(R.string.lbl_billing_failure), resources.getString(R.string.msg_items_not_acquired)));
    		}
    	}
    }
}
