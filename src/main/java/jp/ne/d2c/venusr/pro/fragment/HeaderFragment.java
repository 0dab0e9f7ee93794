/*
 * Fragment that drives the activity's header view: it sizes the header from the screen at
 * creation, starts it hidden, and wires the guild button to clear the badge and post a link click
 * for the guild URL. While started it is registered on the event bus, where HeaderParamEvent
 * updates header parameters and, through the GBSTAT and bbsnum keys, the guild end button, guild
 * timer and badge digit. The header's own handler runs only between onResume and onPause.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;

import java.util.HashMap;

import jp.ne.d2c.venusr.pro.HeaderFrameLayout;
import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.Util;
import jp.ne.d2c.venusr.pro.UtilsLog;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.pro.event.GuildStatusEvent;
import jp.ne.d2c.venusr.pro.event.HeaderParamEvent;
import jp.ne.d2c.venusr.pro.event.LinkEvents;

public class HeaderFragment extends Fragment {
    private static final String TAG = "HeaderFragment.";

    // 0:非表示 1:表示 2:未設定
    private static final int GUILDEND_HIDDEN = 0;
    /**
     * Values of GBSTAT as parsed by onGuildStatus; any other number is treated like
     * GUILDEND_UNSET.
     */
    private static final int GUILDEND_DISPLAY = 1;
    private static final int GUILDEND_UNSET = 2;

    /**
     * Set in onActivityCreated; the event handlers and onResume/onPause use it directly, so they
     * rely on that having run first.
     */
    public HeaderFrameLayout header;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        // set header
        header = (HeaderFrameLayout) activity.findViewById(R.id.header);
        header.setActivity(activity);
        header.init();

        // set display size
        WindowManager wm = (WindowManager)
                activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Sizes a 2:3 portrait area. In landscape the height is kept and the width derived, e.g.
        // 1280x720 gives 480x720. In portrait the width is kept, e.g. 720 wide gives 720x1080.
        int width = display.getWidth();
        if( width > display.getHeight() ){
            header.UpdateSize((int)(display.getHeight() * 320.0f / 480.0f), display.getHeight());
        }else{
            header.UpdateSize(width, (int)(width * 1.5f));
        }

        // hide header
        hide();

        // set button event
        ImageButton guildButton = (ImageButton)activity.findViewById(R.id.toGuildButton);
        // Swaps to the pressed image on down and back on up; returning false leaves the event
        // unconsumed so the click listener below still fires.
        guildButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.drawable.btn_toguild_on);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundResource(R.drawable.btn_toguild);
                    break;
                }
                return false;
            }
        });
        guildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-positive count hides the badge and its number.
                setBadgeButton(-1);
                // The click event carries the guild URL, method GET and no parameters for whatever
                // handles LinkEvents.Click.
                EventBus.getInstance().postOnMainThread(
                        new LinkEvents.Click(
                                Util.getUrl(
                                        getActivity(),
                                        R.string.url_guild), "GET", null));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with stopHandler in onPause so the header's handler only runs while the fragment
        // is resumed.
        header.startHandler();
    }

    @Override
    public void onPause() {
        super.onPause();

        header.stopHandler();
    }

    @Override
    public void onStart() {
        super.onStart();

        // イベントBusの受け取り口を登録
        EventBus.getInstance().register(this);

        // Announced after registering, on every start.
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
        // show header
        if( header != null ) header.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // hide header
        if( header != null ) header.setVisibility(View.GONE);
    }

    public void lock() {
        // lock header
        if( header != null ) header.lock();
    }

    public void unlock() {
        // unlock header
        if( header != null ) header.unLock();
    }

    /****************************************************
     * 表示倍率に応じて画像の高さを合わせるメソッド
     *			但し、倍率は一旦640pixelに戻して計算している
     ****************************************************/
    public void updateWidth(float width){
        // header
        HeaderFrameLayout hLayout = (HeaderFrameLayout) getActivity().findViewById(R.id.header);
        ViewGroup.LayoutParams hParams = hLayout.getLayoutParams();
        // Same 640-based scaling as the footer with a base height of 132: width 1080 gives
        // 132*1080/640 = 222.75, truncated to 222.
        hParams.height = (int)(132*width/640);
        header.setLayoutParams(hParams);
    }

    /**
     * Shows the guild badge with a digit image for counts 1 to 9 and a plus image for anything
     * above 9, e.g. 12; zero or a negative count hides both views.
     */
    private void setBadgeButton(int num) {
        ImageView badgeNumber = (ImageView) getActivity().findViewById(R.id.header_guildbadge_number);
        ImageView badge = (ImageView) getActivity().findViewById(R.id.header_guildbadge);

        if (num > 0) {
            badge.setVisibility(View.VISIBLE);
            switch (num) {
                case 1:
                    badgeNumber.setBackgroundResource(R.drawable.num01);
                    break;
                case 2:
                    badgeNumber.setBackgroundResource(R.drawable.num02);
                    break;
                case 3:
                    badgeNumber.setBackgroundResource(R.drawable.num03);
                    break;
                case 4:
                    badgeNumber.setBackgroundResource(R.drawable.num04);
                    break;
                case 5:
                    badgeNumber.setBackgroundResource(R.drawable.num05);
                    break;
                case 6:
                    badgeNumber.setBackgroundResource(R.drawable.num06);
                    break;
                case 7:
                    badgeNumber.setBackgroundResource(R.drawable.num07);
                    break;
                case 8:
                    badgeNumber.setBackgroundResource(R.drawable.num08);
                    break;
                case 9:
                    badgeNumber.setBackgroundResource(R.drawable.num09);
                    break;
                default:
                    badgeNumber.setBackgroundResource(R.drawable.num_plus);
                    break;
            }
            badgeNumber.setVisibility(View.VISIBLE);
        } else {
            badgeNumber.setVisibility(View.GONE);
            badge.setVisibility(View.GONE);
        }
    }

    //
    // Event Bus
    //

    /**
     * ギルド状態変更時の処理
     * @param event
     */
    @Subscribe
    public void onGuildStatus(GuildStatusEvent event){
        try {
            // A status that is not an integer, including null, throws NumberFormatException and
            // leaves both views as they were.
            switch (Integer.valueOf(event.status)) {
                case GUILDEND_HIDDEN:
                    /** 非表示に */
                    header.SetGuildEndButtonVisible(View.GONE);
                    header.SetGuildTimerVisible(View.VISIBLE);
                    break;
                case GUILDEND_DISPLAY:
                    /** 終了時間がセットされている場合のみ表示 */
                    if ( header.GetRestMSec() > 0 ) {
                        header.SetGuildEndButtonVisible(View.VISIBLE);
                    }else{
                        header.SetGuildEndButtonVisible(View.GONE);
                    }
                    header.SetGuildTimerVisible(View.VISIBLE);
                    break;
                // Reached for 2 and for any other number, such as 5 or -1.
                case GUILDEND_UNSET:
                default:
                    /** ボタンとタイマーを両方非表示に */
                    header.SetGuildEndButtonVisible(View.GONE);
                    header.SetGuildTimerVisible(View.GONE);
                    break;
            }
        } catch (NumberFormatException nfe) {
            UtilsLog.printeLog(TAG, nfe.getMessage());
        }
    }

    /**
     * ヘッダーのパラメーター更新
     * @param event
     */
    @Subscribe
    public void onHeaderParam(HeaderParamEvent event){
        // The full map goes to the header; GBSTAT and bbsnum are then also handled here on top of
        // that.
        HashMap<String, String> params = event.params;

        // Applied before the GBSTAT branch below, which reads GetRestMSec from the header.
        header.updateParam(params);

        // GBSTATの場合、ギルド状態を更新
        if (params.containsKey("GBSTAT")) {
            // Calls the bus handler directly rather than posting, so the guild state changes
            // within this same event.
            onGuildStatus(new GuildStatusEvent(params.get("GBSTAT")));
        }
        // bbsnum
        if (params.containsKey("bbsnum")) {
            // A bbsnum that is not a number is only logged, like a GBSTAT that is not a number.
            try {
                // A bbsnum of 0 hides the badge, 3 shows the digit 3 image, and 10 or more shows
                // the plus image.
                setBadgeButton(Integer.valueOf(params.get("bbsnum")));
            } catch (NumberFormatException nfe) {
                UtilsLog.printeLog(TAG, nfe.getMessage());
            }
        }
    }
}
