/*
 * Base activity that owns an IInAppBillingWrapper and a PurchaseDatabase for its lifetime:
 * onCreate opens the database and starts the service bind, and onDestroy closes the database and
 * unbinds. Purchase, subscription, restore and consume requests are passed on to the wrapper, and
 * purchase-flow results return to it through onActivityResult. The activity registers itself as
 * the wrapper's listener, so subclasses receive errors, purchases and cancellations by overriding
 * the empty callbacks. It also builds warning dialogs for a failed connection or unsupported
 * billing, with a help link adapted to the device locale.
 */
package jp.co.brisarex.android.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.example.android.trivialdrivesample.util.Purchase;

import java.util.List;
import java.util.Locale;

import jp.co.brisarex.android.libs.R;

public abstract class InAppBillingV3Activity extends Activity implements IInAppBillingWrapper.IInAppBillingWrapperListener
{
	/**
	 * Created in billing_init, so it is null before onCreate has run.
	 */
	public IInAppBillingWrapper mWrapper;
	private PurchaseDatabase mPurchaseDatabase;

	protected static final int DIALOG_CANNOT_CONNECT_ID = 1;
	protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Preferences key for a flag marking the local purchase database as filled; restoreDatabase
	 * reads it with a default of false.
	 */
	protected static final String DB_INITIALIZED = "db_initialized";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mPurchaseDatabase = new PurchaseDatabase(this);

		// The bind completes asynchronously, so billing calls made right after onCreate may find
		// no service yet.
		billing_init();

	}

	@Override protected void onStart()
	{
		super.onStart();
	}
	@Override protected void onStop()
	{
		super.onStop();

		LogUtils.printLog("# onStop() ResponseHandler.unregister(mInAppBillingPurchaseObserver);");
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Both objects were created in onCreate and are released here at the end of the same
		// lifetime.
		mPurchaseDatabase.close();
		
		mWrapper.release();
	}


	public boolean checkBillingSupported()
	{
		// False until the service connection callback has run and the support check answered 0.
		return mWrapper.mBillingSupported;
	}
	
	public boolean isValidBillingService()
	{
        // True only while the service binder is held; it turns false again after a disconnect.
        return mWrapper.isValid();
    }
	
	protected void requestPurchase(String itemId, String historyId)
	{
		 billing_start(itemId, historyId);
	}
	protected void requestPurchaseSubs(String subsItemId, String historyId)
	{
		 billing_subs_start(subsItemId, historyId);
	}

	public void restoreTransactions()
	{
        mWrapper.getPurchases();
	}
	public void restoreSubsTransactions()
	{
        mWrapper.getPurchasesSubs();
	}

	protected Cursor queryAllPurchasedItems()
    {
        return mPurchaseDatabase.queryAllPurchasedItems();
    }

	protected void restoreDatabase() {
		// Reads the activity's own private preferences; a missing key counts as not initialized
		// and starts a restore of one-time items, which arrive through onPurchase.
		boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			restoreTransactions();
	        LogUtils.printLog(getString(R.string.billing_restoring_transactions));
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Any id other than the two billing dialog ids yields null.
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.billing_cannot_connect_title,
                        R.string.billing_cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
	/**
     * Creates a dialog with the given title and message. The dialog also offers
     * a "learn more" button that opens the billing help URL.
     * @param titleId the id of the title to display
     * @param messageId the id of the message to display
     */
    private Dialog createDialog(int titleId, int messageId) {
    	// The help link comes from a string resource with locale placeholders filled in before it
    	// is parsed.
    	String helpUrl = replaceLanguageAndRegion(getString(R.string.billing_help_url));
    	LogUtils.printLog(helpUrl);
        final Uri helpUri = Uri.parse(helpUrl);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.billing_learn_more, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and 
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        // Rewrites only when a placeholder is present; e.g. with a ja_JP default locale,
        // "help-%lang%-%region%" becomes "help-ja-jp", and a locale with no country replaces
        // %region% with an empty string.
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    public void billing_init()
	{
		// The activity passes itself as both context and listener, so wrapper results land in the
		// overridable callbacks below.
		mWrapper=new IInAppBillingWrapper(this, this);
		mWrapper.connect();
	}

	public void billing_start(String itemId,String historyId)
	{
		mWrapper.buy(itemId,historyId);
	}
	public void billing_subs_start(String itemId,String historyId)
	{
		mWrapper.buySubs(itemId,historyId);
	}
	public void billing_consume(Purchase purchase)
	{
		mWrapper.consumePurchase(purchase);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Every result is forwarded; the wrapper acts only on REQUEST_BUY_INTENT.
        mWrapper.setActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * These callbacks are empty so subclasses override the ones they need; without an override,
	 * errors, purchases and cancellations are dropped.
	 */
	@Override public void onError(Exception e)
	{

	}
	@Override public void onPurchase(List<Purchase> purchaseList)
	{

	}
	@Override public void onCancel()
	{

	}

	public void ConnectionConfirm(String itemId, String purchaseTime, String orderId, String historyId, String signedData, String signature)
	{

	}

}
