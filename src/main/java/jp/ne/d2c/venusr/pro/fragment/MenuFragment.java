/*
 * Turns an overlay defined in the activity's layout into a navigation menu. Once the activity
 * exists, it finds the menu container and a dimmed backdrop, makes the backdrop swallow touches,
 * and binds each image button to a URL taken from string resources. A click on any button hides
 * the container and backdrop and posts a MenuClosed event with that button's URL, so other code
 * decides where to go. show() makes the overlay visible again. onStart announces the fragment
 * through a FragmentReadyEvent.
 */
package jp.ne.d2c.venusr.pro.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.ne.d2c.venusr.pro.R;
import jp.ne.d2c.venusr.pro.Util;
import jp.ne.d2c.venusr.pro.event.EventBus;
import jp.ne.d2c.venusr.pro.event.FragmentReadyEvent;
import jp.ne.d2c.venusr.pro.event.MenuEvents;

public class MenuFragment extends Fragment {	

	/**
	 * Assigned in onActivityCreated, so show() before that point would dereference null.
	 */
	private RelativeLayout menuLayout = null;
	private View menuBack = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Looked up in the activity's view hierarchy, not a view inflated by this fragment, so the
		// activity's layout must contain this id.
		menuLayout = (RelativeLayout)getActivity().findViewById(R.id.menuLayout);
		PrepareMenuLayout(getActivity());
	}	

	@Override
	public void onStart()
	{
		super.onStart();
		// Posted on every start, so listeners may see it more than once if the fragment is stopped
		// and started again.
		EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
	}

	/**
	 * Needs both fields set by onActivityCreated; it only changes visibility and does not rebind
	 * buttons.
	 */
	public void show()
	{
		menuLayout.setVisibility(View.VISIBLE);
		menuBack.setVisibility(View.VISIBLE);
	}


	/**
	 * Prepare the menu layout and set button listeners
	 */
	private void PrepareMenuLayout(final Activity activity){
		
		// menu back consumes all touches so they do not reach the views below
		menuBack = activity.findViewById(R.id.menuBack);
		// An ARGB color: black with alpha 0x7f out of 0xff, about half transparent, which dims
		// whatever is behind the menu.
		menuBack.setBackgroundColor(0x7f000000);
		menuBack.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the whole gesture, so taps outside the buttons never
				// reach views underneath.
				return true;
			}
		});
		

		// Each call binds one button id to its idle icon, pressed icon and target URL; the calls
		// are independent, so their order does not matter.
		setMenuButton(R.id.menuSettings, 
				R.drawable.icon_setting, 
				R.drawable.icon_setting_on, 
				Util.getUrl(activity,R.string.url_setting));

		setMenuButton(R.id.menuAbility, 
				R.drawable.icon_ability, 
				R.drawable.icon_ability_on, 
				Util.getUrl(activity,R.string.url_ability));

		setMenuButton(R.id.menuBattle, 
				R.drawable.icon_battle, 
				R.drawable.icon_battle_on, 
				Util.getUrl(activity,R.string.url_battle));

		setMenuButton(R.id.menuCollection, 
				R.drawable.icon_book, 
				R.drawable.icon_book_on, 
				Util.getUrl(activity,R.string.url_collection));

		setMenuButton(R.id.menuChange, 
				R.drawable.icon_change, 
				R.drawable.icon_change_on, 
				Util.getUrl(activity,R.string.url_change));

		setMenuButton(R.id.menuFriend, 
				R.drawable.icon_friend, 
				R.drawable.icon_friend_on, 
				Util.getUrl(activity,R.string.url_friend));

		setMenuButton(R.id.menuGacha, 
				R.drawable.icon_gacha, 
				R.drawable.icon_gacha_on, 
				Util.getUrl(activity,R.string.url_gacha));

		setMenuButton(R.id.menuGuild, 
				R.drawable.icon_guild, 
				R.drawable.icon_guild_on, 
				Util.getUrl(activity,R.string.url_guild));

		setMenuButton(R.id.menuHelp, 
				R.drawable.icon_help, 
				R.drawable.icon_help_on, 
				Util.getUrl(activity,R.string.url_help));

		setMenuButton(R.id.menuItem, 
				R.drawable.icon_item, 
				R.drawable.icon_item_on, 
				Util.getUrl(activity,R.string.url_item));

		setMenuButton(R.id.menuJewel, 
				R.drawable.icon_jwel, 
				R.drawable.icon_jwel_on, 
				Util.getUrl(activity,R.string.url_piece));

		setMenuButton(R.id.menuMaterial, 
				R.drawable.icon_material, 
				R.drawable.icon_material_on, 
				Util.getUrl(activity,R.string.url_material));

		setMenuButton(R.id.menuMemory, 
				R.drawable.icon_memory, 
				R.drawable.icon_memory_on, 
				Util.getUrl(activity,R.string.url_memories));

		setMenuButton(R.id.menuMission, 
				R.drawable.icon_mission, 
				R.drawable.icon_mission_on, 
				Util.getUrl(activity,R.string.url_mission));

		setMenuButton(R.id.menuNews, 
				R.drawable.icon_news, 
				R.drawable.icon_news_on, 
				Util.getUrl(activity,R.string.url_news));

		setMenuButton(R.id.menuPresent, 
				R.drawable.icon_present, 
				R.drawable.icon_present_on, 
				Util.getUrl(activity,R.string.url_present));		

		setMenuButton(R.id.menuProfile, 
				R.drawable.icon_prof, 
				R.drawable.icon_prof_on, 
				Util.getUrl(activity,R.string.url_profile));

		setMenuButton(R.id.menuShop, 
				R.drawable.icon_shop, 
				R.drawable.icon_shop_on, 
				Util.getUrl(activity,R.string.url_shop));

		setMenuButton(R.id.menuRaid, 
				R.drawable.icon_raid, 
				R.drawable.icon_raid_on, 
				Util.getUrl(activity,R.string.url_raid));

		setMenuButton(R.id.menuVenus, 
				R.drawable.icon_venus, 
				R.drawable.icon_venus_on, 
				Util.getUrl(activity,R.string.url_card));

		setMenuButton(R.id.menuStory, 
				R.drawable.icon_story, 
				R.drawable.icon_story_on, 
				Util.getUrl(activity,R.string.url_quest));

		// A null URL marks a plain close, so MenuClosed subscribers must accept a null URL.
		setMenuButton(R.id.menuCloseButton, 
				R.drawable.btn_close, 
				R.drawable.btn_close_on, 
				null);

	}



	/**
	 * resource is a view id in the activity, and the cast fails with ClassCastException if that
	 * view is not an ImageButton.
	 */
	protected void setMenuButton(int resource, final int normalDrawable, final int focusDrawable, final String url) {
		ImageButton b = (ImageButton)(getActivity().findViewById(resource));
		b.setBackgroundResource(normalDrawable);
		// Every button, the close button included, hides the overlay the same way before posting,
		// so the menu is gone before subscribers react.
		b.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(View.GONE);
				menuBack.setVisibility(View.GONE);
				EventBus.getInstance().postOnMainThread(new MenuEvents.MenuClosed(url));				
			}
		});
		// This listener only swaps icons to show a pressed state; the click itself is handled by
		// the listener above.
		b.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(focusDrawable);
					break;

				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(normalDrawable);
					break;

				}
				// Returning false lets the view's normal touch handling continue, which is what
				// turns a down and up pair into the onClick call.
				return false;
			}
		});
	}
}
