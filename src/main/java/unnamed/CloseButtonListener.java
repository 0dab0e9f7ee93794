/*
 * Handles a tap on the interstitial's close button: it tells the owner's reward listener the view
 * will close, then finishes the owner's stored context, cast to an Activity.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

final class CloseButtonListener extends PromotionLayoutBase.ActivityFinishListener {

  private PromotionInterstitialView owner;

  CloseButtonListener(PromotionInterstitialView owner) {
    owner.super();
    this.owner = owner;
  }

  @Override
  public final void onClick(View v) {
    owner.listener.onGreeAdsRewardInterstitialViewWillClose();
    Activity activity = (Activity) owner.context2;
    activity.finish();
  }

}
