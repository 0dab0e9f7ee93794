/*
 * Base LinearLayout for promotion views. It holds site, media, user and campaign settings, builds
 * signed action URLs from them, and either loads the promotion page into a WebView or opens the
 * URL in an external viewer. Both constructors call prepare, which fills siteId, siteKey and, when
 * unset, mediaId from RewardConfig; setters called later override those values. showPromotionView
 * reads these fields, so setters must come first. On the WebView path a subclass must already have
 * created promotionWebView, and onPromotionPageLoadFinished also needs loadpromotionProgress.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.util.Locale;
import java.util.SortedMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class PromotionLayoutBase extends LinearLayout {
  protected String siteId;
  protected String siteKey;
  protected int mediaId = 0;
  protected String identifier = "";
  protected String itemIdentifier = "";
  protected int itemPrice = 0;
  protected String itemName = "";
  protected String itemImage = "";
  protected int campaignId = 0;
  protected boolean clickCampaign = false;
  /**
   * Used for config, URL parameters and starting activities; ActivityFinishListener casts it to
   * Activity when clicked.
   */
  Context context;
  protected RelativeLayout promotionLayout;
  protected ProgressBar loadpromotionProgress;
  protected WebView promotionWebView;
  
  
  public PromotionLayoutBase(Context context) {
    super(context);
    this.context = context;
    prepare();
  }
  
   public PromotionLayoutBase(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    prepare();
  }
   
  /**
   * Makes a blocking GET to the base URL, holding the calling thread for up to 5 s to connect plus
   * 5 s waiting for data.
   */
  protected boolean checkConnect() {
    DefaultHttpClient client = new DefaultHttpClient();
    HttpParams params = client.getParams();
    HttpConnectionParams.setConnectionTimeout(params, 5000);
    HttpConnectionParams.setSoTimeout(params, 5000);
    HttpGet method = new HttpGet(RewardUtil.getBaseUrl());
    HttpResponse response;
    try {
      response = FirebasePerfHttpClient.execute(client, method);
      int status = response.getStatusLine().getStatusCode();

      // Both 200 and 500 count as reachable; a 404, for example, is logged and returns false.
      if (status == HttpStatus.SC_OK) {
        return true;
      } else if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
        return true;
      }
      // any other status counts as a failed connection
      RewardUtil.logError("GreeRewardPromotionLayoutBase",
        "connection　failed. status: " + status);
      return false;
    } catch (ClientProtocolException e) {
      // Protocol and I/O errors, timeouts included, are logged and turned into false instead of
      // being thrown.
      RewardUtil.logException("GreeRewardPromotionLayoutBase",
        "connection　failed.", e);
      return false;
    } catch (IOException e) {
      RewardUtil.logException("GreeRewardPromotionLayoutBase",
        "connection　failed.", e);
      return false;
    }
  }

  /**
   * Only logs a warning and never stops the caller; MEDIA_ID arrives as text, so a 0 becomes "0"
   * and never triggers it.
   */
  protected void debugParam(String name, String param) {
    if (param == null || param.equals("")) {
      RewardUtil.logWarning("GreeRewardPromotionLayoutBase",
        name + " is null or empty.");
    }
  }

  public boolean getClickCampaign() {
    return clickCampaign;
  }

  public void hidePromotionView() {
    super.setVisibility(View.GONE);
  }

  /**
   * The animation starts after visibility is already GONE.
   */
  public void hidePromotionView(Animation anim) {
    hidePromotionView();
    startAnimation(anim);
  }

  /**
   * Locale.US keeps the lowercased keys stable on every device locale; under a Turkish locale
   * "IDENTIFIER" would otherwise lowercase with a dotless i.
   */
  protected String makeUrl(String act) {
    SortedMap<String, String> map = RewardUtil.createParams(context);
    map.put("IDENTIFIER".toLowerCase(Locale.US), identifier);
    map.put("MEDIA_ID".toLowerCase(Locale.US), String.valueOf(mediaId));
    
    // Example: with campaignId 7 and act "i" the URL uses action "r" and carries campaign_id=7;
    // with campaignId 0 it stays "i" with no campaign_id; act "c" keeps "c" and gains campaign_id.
    if (campaignId != 0 && (act.equals("i") || act.equals("c"))) {
      // with a campaign set, the "i" action is sent as "r"
      map.put("CAMPAIGN_ID".toLowerCase(Locale.US), String.valueOf(campaignId));
      if(act.equals("i")){
         act="r";
      }
    }
    
    // The action URL built from act and siteId is signed with siteKey over the sorted parameters.
    return RewardUtil.signUrl(RewardUtil.createActionUrl(act, siteId), map, siteKey);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back goes to the previous page only when the WebView exists, is visible and has history;
    // otherwise the key falls through to the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK
      && (promotionWebView != null &&
      promotionWebView.getVisibility() == View.VISIBLE)) {
      if (promotionWebView.canGoBack()) {
        promotionWebView.goBack();
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Hides the progress bar, so loadpromotionProgress must have been set before any page finishes.
   */
  public void onPromotionPageLoadFinished(WebView view,
    String url) {
    loadpromotionProgress.setVisibility(View.GONE);
  }

  protected void onPromotionPageLoadStarted(WebView view,
    String url) {
    
  }

  /**
   * Reads config first, so values from setters called after construction win.
   */
  protected void prepare() {
    RewardConfig.load(context);
    siteId = RewardConfig.getSiteId();
    siteKey = RewardConfig.getSiteKey();
    // A mediaId of 0 means unset, so only then is the configured value taken.
    if (mediaId == 0)
      mediaId = RewardConfig.getMediaId();
  }

  public void setCampaignId(int campaignId) {
    this.campaignId = campaignId;
  }
  
  public void setClickCampaign(boolean val) {
    clickCampaign = val;
  }

  /**
   * Later calls, including activity start and finish, use the new context.
   */
  public void setContext(Context context) {
    Log.d("GreeRewardPromotionLayoutBase","context has been changed");
      this.context = context;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public void setItemIdentifier(String identifier) {
    this.itemIdentifier = identifier;
  }

  public void setItemImage(String imagePath) {
    this.itemImage = imagePath;
  }

  public void setItemName(String name) {
    this.itemName = name;
  }

  public void setItemPrice(int price) {
    this.itemPrice = price;
  }

  public void setMediaId(int mediaId) {
    this.mediaId = mediaId;
  }

  public void setSiteId(String siteId) {
    this.siteId = siteId;
  }

  public void setSiteKey(String siteKey) {
    this.siteKey = siteKey;
  }

  /**
   * Shows the view, warns about missing settings, then takes one of two paths depending on
   * clickCampaign.
   */
  public void showPromotionView() {
    super.setVisibility(View.VISIBLE);
    debugParam("SITE_KEY", siteKey);
    debugParam("SITE_ID", siteId);
    debugParam("MEDIA_ID", String.valueOf(mediaId));
    debugParam("IDENTIFIER", identifier);
    
    
    // The click path opens the "c" URL in an external viewer through an ACTION_VIEW intent and
    // never touches the WebView.
    if(clickCampaign){
      String url = makeUrl("c");
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));
      context.startActivity(intent);
    }else{
    // The in-view path needs promotionWebView to be non-null, loads the "i" action URL, and lets
    // PromotionWebViewClient receive its page events.
    promotionWebView.setWebViewClient(new PromotionWebViewClient(this));
    promotionWebView.getSettings().setBuiltInZoomControls(true);
    promotionWebView.getSettings().setJavaScriptEnabled(true);
    String url = makeUrl("i");
    promotionWebView.loadUrl(url);
    promotionWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }
    
  }
  
  /**
   * Sets both values before showing, so the URL built in showPromotionView includes them.
   */
  public void showPromotionView(int mediaId, String identifier) {
    setMediaId(mediaId);
    setIdentifier(identifier);
    showPromotionView();
  };
  
  /**
   * The view is made visible and its loading started before the animation runs.
   */
  public void showPromotionView(Animation anim) {
    showPromotionView();
    startAnimation(anim);
  }

  /**
   * Inner class, so each instance is bound to the enclosing layout; CloseButtonListener extends it
   * and overrides onClick.
   */
  public class ActivityFinishListener implements
    android.view.View.OnClickListener {
    private PromotionLayoutBase owner = PromotionLayoutBase.this;

    @Override
    public void onClick(View v) {
      // Reads context at click time, so a setContext call made after creation changes which
      // Activity is finished.
      Activity activity = (Activity) owner.context;
      activity.finish();
    }
  }
}
