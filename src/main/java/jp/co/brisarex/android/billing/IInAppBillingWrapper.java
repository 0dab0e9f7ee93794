/*
 * Binds to the in-app billing service through an activity and wraps its calls for one-time items
 * ("inapp") and subscriptions ("subs"), reporting every outcome to one listener. connect() must
 * run first: the service binder arrives later in onServiceConnected, and until then mService is
 * null, so the owned-item queries do nothing and the buy methods fail into onError. A buy launches
 * the service's pending intent with REQUEST_BUY_INTENT, and the host activity must pass its
 * activity results to setActivityResult, which parses the returned extras into a Purchase.
 * Owned-item queries and completed buys both reach onPurchase as a list.
 */
package jp.co.brisarex.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IInAppBillingWrapper {
	/**
	 * Item type strings sent to the service to choose one-time products or subscriptions.
	 */
	public final static String TYPE="inapp";
	public final static String TYPE_SUBS="subs";

	/**
	 * Billing API version passed to the service calls below.
	 */
	public static final int VERSION=3;

	/**
	 * Request code for the purchase flow; setActivityResult ignores results carrying any other
	 * code.
	 */
	public final static int REQUEST_BUY_INTENT = 5000;
	
	private final Activity mActivity;
	private String mPackageName;
	
	/**
	 * Null until the bind completes and again after the service disconnects; isValid reports
	 * exactly this.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	
	private IInAppBillingWrapperListener mListener;
	
	/**
	 * Set only in onServiceConnected when the support check answers 0, so it stays false while the
	 * bind is still pending.
	 */
	boolean mBillingSupported=false;
	
	public IInAppBillingWrapper(Activity activity, IInAppBillingWrapperListener listener) {
		mActivity=activity;
		mListener=listener;
		mPackageName = activity.getPackageName();
	}
	
	public void connect() {		
		// These callbacks run later on the main thread, after bindService has already returned.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Clearing mServiceConn here makes release() skip unbindService after a
				// disconnect.
				mService = null;
				mServiceConn = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService=IInAppBillingService.Stub.asInterface(service);
				try {
					// Asks whether one-time items are supported for this package; a response of 0
					// marks billing as supported.
					int response=mService.isBillingSupported(VERSION, mPackageName, TYPE);
					if(response==0) {
						mBillingSupported=true;
						
					}else{
						throw new RuntimeException("BillingUnSupported!");
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					mListener.onError(e);
				}
			}

		};
		// Implicit bind by action name; BIND_AUTO_CREATE starts the service if it is not already
		// running.
		Intent intent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
		mActivity.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	public void release() {
		// Unbinds only when a connection object exists, that is, connect() was called and no
		// disconnect has cleared it since.
		if (mServiceConn != null) {
			mActivity.unbindService(mServiceConn);			
		}
	}
	
	public boolean isValid(){
        return (mService!=null);
    }

	
	public void getPurchases() {
		try {
			if(mService!=null){
				// The null continuation token requests the first page of owned items, and only
				// that page is read here.
				Bundle ownedItems=mService.getPurchases(VERSION, mPackageName, TYPE, null);
				
				System.out.println("getPurchases "+ownedItems.keySet());
				mListener.onPurchase(parsePurchases(ownedItems));		
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
			mListener.onError(e);
		}
	}
	public void getPurchasesSubs() {
		try {
			if(mService!=null){
				Bundle ownedItems_subs=mService.getPurchases(VERSION, mPackageName, TYPE_SUBS, null);
				
				System.out.println("getPurchases_subs "+ownedItems_subs.keySet());
				mListener.onPurchase(parsePurchases(ownedItems_subs));		
			}			
		} catch (RemoteException e) {
			e.printStackTrace();
			mListener.onError(e);
		}
	}


	public void getSkuDetails(final String itemId) {
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle querySkus = new Bundle();
					ArrayList<String> skuList=new ArrayList<String>();
					skuList.add(itemId);
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
	public void buy(String itemId,String historyId) {
		try {
			// If the bind has not completed, mService is null and the resulting
			// NullPointerException is caught below and handed to onError.
			Bundle bundle=mService.getBuyIntent(VERSION, mPackageName, itemId, TYPE, historyId);
			
			PendingIntent pendingIntent=bundle.getParcelable("BUY_INTENT");
			int response=bundle.getInt("RESPONSE_CODE");
			
			// On 0 the service supplied BUY_INTENT; its sender is started for a result, so the
			// outcome comes back through the activity's onActivityResult.
			if(response ==0) {
				mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY_INTENT, new Intent(), 0, 0, 0);
				
			}else{
				mListener.onError(new Exception("getBuyIntent() RESPONSE_CODE:"+bundle));
			}
		} catch (Exception e) {
			e.printStackTrace();
			mListener.onError(e);
		}
	}
	/**
	 * Same flow as buy, but requests a subscription with TYPE_SUBS.
	 */
	public void buySubs(String itemId,String historyId) {
		try {
			Bundle bundle=mService.getBuyIntent(VERSION, mPackageName, itemId, TYPE_SUBS, historyId);
			
			PendingIntent pendingIntent=bundle.getParcelable("BUY_INTENT");
			int response=bundle.getInt("RESPONSE_CODE");

			if(response ==0) {
				mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY_INTENT, new Intent(), 0, 0, 0);
				
			}else{
				mListener.onError(new Exception("getBuyIntent() RESPONSE_CODE:"+bundle));
			}
		} catch (Exception e) {
			e.printStackTrace();
			mListener.onError(e);
		}
	}
	
	
	public void consumePurchase(Purchase purchase) {
		try {
			// Without a bound service this only starts a new bind and returns, so the purchase is
			// not consumed on this call.
			if(mService==null) {
				connect();
			}else{
				// The purchase token identifies what to consume; the numeric result is only
				// printed, not passed to the listener.
				int res = mService.consumePurchase(3, mPackageName, purchase.getToken());
				System.out.println("consumePurchase "+res);
			}
		} catch (RemoteException e) {
			mListener.onError(e);			
		}
	}

	/**
	 * Called from the host activity's onActivityResult. RESULT_OK parses the returned extras, and
	 * a purchase arrives as a one-element list; a non-zero RESPONSE_CODE or bad JSON gives null,
	 * so only parsePurchase's error path or a printed stack trace follows. Other result codes are
	 * ignored.
	 */
	public void setActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_BUY_INTENT==requestCode){
			switch(resultCode){
				case Activity.RESULT_OK:
					Purchase purchase=parsePurchase(data.getExtras());
					if(purchase!=null){
						List<Purchase> purchases=new ArrayList<Purchase>();
						purchases.add(purchase);
						mListener.onPurchase(purchases);
					}
					break;
				case Activity.RESULT_CANCELED:
					mListener.onCancel();
					break;
				default:
			}
		}
	}
	
	
	/**
	 * Pairs each purchase JSON string with the signature at the same index; entries whose JSON
	 * fails to parse are skipped, so the result can be shorter than the data list.
	 */
	private List<Purchase> parsePurchases(Bundle bundle) {
		List<Purchase> list=new ArrayList<Purchase>();
		ArrayList<String> dataList=bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> sigList=bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

		for(int i=0;i<dataList.size();i++) {
			String data=dataList.get(i);
			String sig=sigList.get(i);
			try {
				Purchase purchase=new Purchase(data, sig);
				list.add(purchase);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	private Purchase parsePurchase(Bundle bundle) {
		int res=bundle.getInt("RESPONSE_CODE");
		if(res ==0) {
			String data=bundle.getString("INAPP_PURCHASE_DATA");
			String sig=bundle.getString("INAPP_DATA_SIGNATURE");
			try {
				Purchase purchase=new Purchase(data, sig);
				return purchase;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// Codes 1 to 8 get a label, and any other non-zero code leaves the message null, e.g.
			// code 9 reports " parsePurchase() RESPONSE_CODE:9 null".
			String resultMessage=null;
			switch(res){
			case 1:
				resultMessage="1:User Canceled";break;
	        case 2:
	        	resultMessage="2:Unknown";break;
	        case 3: 
	        	resultMessage="3:Billing Unavailable";break;
	        case 4: 
	        	resultMessage="4:Item unavailable";break;
	        case 5: 
	        	resultMessage="5:Developer Error";break;
	        case 6: 
	        	resultMessage="6:Error";break;
	        case 7: 
	        	resultMessage="7:Item Already Owned";break;
	        case 8: 
	        	resultMessage="8:Item not owned";break;
			}
			mListener.onError(new Exception(" parsePurchase() RESPONSE_CODE:"+res+" "+resultMessage));
		}
		return null;
	}
	
	/**
	 * Every callback runs synchronously inside the wrapper call or service callback that triggers
	 * it.
	 */
	public interface IInAppBillingWrapperListener {
		public void onError(Exception e);

		public void onPurchase(List<Purchase> purchaseList);

		public void onCancel();
	}
	
}
