/*
 * Shows a debug text overlay on top of the activity: the view is inflated into the activity's
 * debug_layout container and added to its content, then each DebugEvent from the event bus is
 * appended as a new line of one TextView. The fragment registers on the bus in onStart, announces
 * itself with a FragmentReadyEvent, and unregisters in onStop, so events posted while it is
 * stopped are not delivered. The accumulated text is kept in viewText, which the show and delete
 * methods keep in step with the TextView.
 */
package jp.ne.d2c.venusr.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.ne.d2c.venusr.R;
import jp.ne.d2c.venusr.event.DebugEvent;
import jp.ne.d2c.venusr.event.EventBus;
import jp.ne.d2c.venusr.event.FragmentReadyEvent;

public class DebugFragment extends Fragment{

	private View debugView;
	private FrameLayout debugLayout;

    private TextView mongooseTime;
    /**
     * Starts empty so the first appended message gets no leading newline.
     */
    private String viewText = "";


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		debugLayout = (FrameLayout) activity.findViewById(R.id.debug_layout);

        debugView = activity.getLayoutInflater().inflate(R.layout.debug_layout, debugLayout);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(debugView, params);

        mongooseTime = (TextView)debugView.findViewById(R.id.mesurement_text);

        mongooseTime.setText("debug test");

		// Returns null because the overlay was attached to the activity's own content above rather
		// than hosted by the fragment.
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getInstance().register(this);
		EventBus.getInstance().postOnMainThread(new FragmentReadyEvent(this));
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getInstance().unregister(this);
	}

    public void show() {
		debugView.setVisibility(View.VISIBLE);
	}

	// テキスト追加表示
	public void addTextShow(String str){
        // Example: appending "a" then "b" leaves viewText as "a\nb", so the overlay shows two
        // lines.
        if (viewText.equals("")) {
            viewText = str;
        } else {
            viewText += "\n" + str;
        }
		mongooseTime.setText( viewText );
	}

    // テキストの表示
    public void textShow(){
        mongooseTime.setText( viewText );
    }
    // テキスト削除
    public void deleteShow(){
        mongooseTime.setText( "" );
        viewText = "";
    }

    @com.squareup.otto.Subscribe
	public void onDebugShow(DebugEvent event){
		// A null message clears both the overlay and the stored text instead of appending.
		if (event.message != null) {
            addTextShow(event.message);
		} else {
            deleteShow();
		}
	}
}
