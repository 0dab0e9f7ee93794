/*
 * Fragment that binds to the activity's footer view, keeps it hidden until show() is called, and
 * exposes show, hide, lock, unlock and height scaling for it. It announces itself on the event bus
 * each time it starts, and it receives bus events only between onStart and onStop.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import jp.ne.d2c.venusr.pro.FooterFrameLayout;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;

public class FooterFragment extends Fragment {

    /**
     * Null until onActivityCreated; show, hide, lock and unlock skip silently while it is null.
     */
    public FooterFrameLayout footer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set footer
        footer = (FooterFrameLayout) getActivity().findViewById(R.id.footer);
        footer.setActivity(getActivity());
        footer.init();

        // hide footer
        hide();
    }

    @Override
    public void onStart() {
        super.onStart();

        // イベントBusの受け取り口を登録
        EventBus.getInstance().register(this);

        // Posted after register so listeners know this fragment is ready; this happens on every
        // start, not only the first.
        EventBus.getInstance().postOnMainThread(
                new FragmentReadyEvent(this));
    }

    @Override
    public void onStop() {
        super.onStop();

        // イベントBusの受け取り口を解除
        EventBus.getInstance().unregister(this);
    }

    public void show() {
        // show footer
        if( footer != null ) footer.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // hide footer
        if( footer != null ) footer.setVisibility(View.GONE);
    }

    public void lock() {
        // lock footer
        if( footer != null ) footer.lock();
    }

    public void unlock() {
        // unlock footer
        if( footer != null ) footer.unLock();
    }

    /****************************************************
     * 表示倍率に応じて画像の高さを合わせるメソッド
     *			但し、倍率は一旦640pixelに戻して計算している
     ****************************************************/
    public void updateWidth(float width){
        // footer
        FooterFrameLayout fLayout = (FooterFrameLayout) getActivity().findViewById(R.id.footer);
        ViewGroup.LayoutParams fParams = fLayout.getLayoutParams();
        // Scales a height of 86 on a 640-wide base to the given width, truncated: width 1080 gives
        // 86*1080/640 = 145.125, so 145.
        fParams.height = (int)(86*width/640);
        footer.setLayoutParams(fParams);
    }
}
