/*
 * Builds a full-screen dimmed overlay with a fixed-size WebView box centered in it and a close
 * button in the top-right corner, then loads promotion HTML into that WebView. The constructor
 * settles the orientation, sizes the box from it in density-scaled pixels, and assembles the view
 * tree. Both loadPromotionHtml and a close tap call the reward listener directly, so setListener
 * must run before either. CloseButtonListener reads the context2 and listener fields to notify the
 * listener and to finish the hosting Activity.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.gree.reward.sdk.GreeAdsRewardListener;

public final class PromotionInterstitialView extends PromotionLayoutBase {

  /**
   * ORIENTATION_UNDEFINED marks that the caller gave no orientation; the constructor replaces it
   * with the device's current one.
   */
  private int orientation = Configuration.ORIENTATION_UNDEFINED;
  private RelativeLayout container;
  /**
   * The close button casts this context to Activity, so it must be the hosting Activity; it is
   * also handed to the web view client.
   */
  Context context2;
  GreeAdsRewardListener listener;

  public PromotionInterstitialView(Context context, int orientation) {
    super(context);
    context2 = context;
    this.orientation = orientation;
    setOrientation(VERTICAL);
    final float density = context.getResources().getDisplayMetrics().density;
    final LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
      LayoutParams.FILL_PARENT);
    setLayoutParams(layoutParams);
    // When no orientation is passed, the current configuration's orientation is used and saved
    // through RewardConfig.
    if (this.orientation == Configuration.ORIENTATION_UNDEFINED) {
      this.orientation = context.getResources().getConfiguration().orientation;
      RewardConfig
        .saveOrientation(this.orientation);
    }
    // portrait and any other orientation use the portrait size
    int width = (int) (density * 300);
    int height = (int) (density * 420);
    // At density 2.0 the box is 960x600 px in landscape and 600x840 px otherwise.
    if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      width = (int) (density * 480);
      height = (int) (density * 300);
    }
    final LayoutParams webViewLayoutParams = new LayoutParams(width, height);
    promotionWebView = new WebView(context);
    promotionWebView.setBackgroundColor(Color.TRANSPARENT);
    float buttonSizeBase = 40.0f;
    float buttonMarginBase = 0.0f;
    // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.34 the raw 53.6
    // becomes 54, where plain truncation would give 53.
    int buttonSize = (int) (buttonSizeBase * density + 0.5f);
    // The base margin is 0, so the margin is 0 px at any density.
    int buttonMargin = (int) (buttonMarginBase * density);
    RelativeLayout.LayoutParams buttonLayoutParams =
      new RelativeLayout.LayoutParams(buttonSize, buttonSize);
    buttonLayoutParams.setMargins(0, buttonMargin, buttonMargin, 0);
    // It pins the button to the right edge of the full-screen layout,
    // not of the WebView box.
    buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    
    ImageButton closeButton = new ImageButton(context);
    closeButton.setOnClickListener(new CloseButtonListener(this));
    closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    closeButton.setPadding(0, 0, 0, 0);
    StateListDrawable stateListDrawable = new StateListDrawable();
    // The close icon comes from the embedded image string through RewardUtil.createImageView; only
    // its drawable is kept, and the ImageView is never added to a layout.
    ImageView imageView = RewardUtil.createImageView(context,
      "iVBORw0KGgoAAAANSUhEUgAAAFAAAABQCAYAAACOEfKtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2hpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDo1NTlBMzNGMzEzMjA2ODExODIyQUI2M0U2MkRGNEU3MSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpBOTMyRUM3MTc4RjkxMUUyQUM4NDg2NzZGODkzMTQ1MCIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpBOTMyRUM3MDc4RjkxMUUyQUM4NDg2NzZGODkzMTQ1MCIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M2IChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6NTU5QTMzRjMxMzIwNjgxMTgyMkFCNjNFNjJERjRFNzEiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6NTM5QTMzRjMxMzIwNjgxMTgyMkFCNjNFNjJERjRFNzEiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4ISZ0ZAAACHklEQVR42uzcwU7CQBCA4W2D8QWM4FW9euZCMOEmz0PwGZB30SM3EhMucvWsV8HwABolOCvrhRjpTmu73fyTTNqksJP9AnQ72ZBsNhtD6COFAEAAAQSQABBAAAEkAAQQQAAJAAEEEEACQAABBJAAEEAAo45GGUWSJDEvi2VbTkeSHckPyYnk4KTVfM4ztox7KoexZF/yQHImOZRx52VsGkjKKLJYvlq8e8nDnUsryZ5M9lGJdyGHqeTRzqV3yW6reTyP5Ss8+gXPuIlPHURReMbVuonpN7DzxzVvxD14WWrWDvBzz/XMiBnxstSsFeAkw2v2InrgZa1ZG8CBu2GoET3xVq5mHIByl32yd1stogKv52rGsYyx60AthDv3xfteFkWzDvwBVCIaDV5ZgKU/yrkJ+nydVXhRPwt7IgaLV2kzoSDESvEq78bkRKwcr3LAHIhB4AUBWPeoHNBzWaNuQEQJqMQLCjGtKV4wiGmN8YJATAPHW5mcXZyoAJXNhF7IiGnIeHadp3h2LhUxLQnv3ChbUsoGhEU8i+kTOM7bVVEgjmMCvCri8czT8R+TICNvngKxERPgrMjGQEbEWUyA12a73aKwrsoeRFtrGA2gTPZBDpdmuz9mLfkmeSfZztOScu+1+25u3ZhrV6NrNxeVMbeEvz2pcTcGQAJAAAEEEEACQAABBJAAEEAAASQABBBAAAkAAQQQQALAf48vAQYAyZ8CdSQNVDYAAAAASUVORK5CYII=");
    Drawable drawable = imageView.getDrawable();
    // An empty state set matches every state, so the button shows the same drawable whether it is
    // pressed or not.
    stateListDrawable.addState(new int[0], drawable);
    closeButton.setBackgroundDrawable(stateListDrawable);
    container = new RelativeLayout(context);
    container.setBackgroundColor(Color.TRANSPARENT);
    // The container gets the same width and height as the WebView, so the WebView fills it
    // exactly.
    container.addView(promotionWebView, webViewLayoutParams);
    RelativeLayout.LayoutParams containerLayoutParams =
      new RelativeLayout.LayoutParams(webViewLayoutParams.width, webViewLayoutParams.height);
    // CENTER_IN_PARENT places the box in the middle of the full-screen layout in either
    // orientation.
    containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    RelativeLayout layout = new RelativeLayout(context);
    layout.addView(container, containerLayoutParams);
    // The button is added after the container, so it is drawn above the WebView wherever the two
    // overlap.
    layout.addView(closeButton, buttonLayoutParams);
    RelativeLayout.LayoutParams layoutParams2 =
      new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    // Alpha 217 of 255 makes the backdrop about 85% opaque black behind the centered box.
    layout.setBackgroundColor(Color.argb(217, 0, 0, 0));
    addView(layout, layoutParams2);
    
  }

  /**
   * Loads the HTML with RewardUtil's base URL, so relative links and resources in the markup
   * resolve against that address, with JavaScript on and scrollbars hidden.
   */
  public final void loadPromotionHtml(String promotionHtml) {
    promotionWebView.getSettings().setBuiltInZoomControls(true);
    promotionWebView.getSettings().setJavaScriptEnabled(true);
    promotionWebView.loadDataWithBaseURL(RewardUtil.getBaseUrl(), promotionHtml, "text/html", "utf-8",
      null);
    promotionWebView.setVerticalScrollBarEnabled(false);
    promotionWebView.setHorizontalScrollBarEnabled(false);
    promotionWebView.getSettings().setBuiltInZoomControls(false);

    // The client is built with this view and context2 so that page callbacks can reach both.
    promotionWebView.setWebViewClient(new InterstitialWebViewClient(this, this.context2));
    
    // Fires right after the load request, not when the page has finished loading, and throws if no
    // listener has been set.
    listener.onGreeAdsRewardInterstitialViewDidAppear();
  }

  public final void setListener(GreeAdsRewardListener listener) {
    this.listener = listener;
  }

}
