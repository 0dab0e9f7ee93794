package jp.ne.d2c.venusr.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class NumImageView extends ImageView {

	private int now = 0;

	public NumImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public int getNum()
	{
		return now;
	}

	/**
	 * Redraws only when the value changes or the view is not visible. Negative values hide the
	 * view, and the next value of 0 or more shows it again; 0 to 9 show the matching digit image;
	 * values above 9 keep the current image but are still stored in now.
	 */
	public void setNum(int n) {
		if (now != n || View.VISIBLE != getVisibility()) {
			if ( n < 0) {
				this.setVisibility(View.GONE);
			} 
			else{
				if (now < 0) {
					this.setVisibility(View.VISIBLE);
				}
				switch (n) {
				case 0:
					setImageResource(R.drawable.num_0_big);
					break;
				case 1:
					setImageResource(R.drawable.num_1_big);
					break;
				case 2:
					setImageResource(R.drawable.num_2_big);
					break;
				case 3:
					setImageResource(R.drawable.num_3_big);
					break;
				case 4:
					setImageResource(R.drawable.num_4_big);
					break;
				case 5:
					setImageResource(R.drawable.num_5_big);
					break;
				case 6:
					setImageResource(R.drawable.num_6_big);
					break;
				case 7:
					setImageResource(R.drawable.num_7_big);
					break;
				case 8:
					setImageResource(R.drawable.num_8_big);
					break;
				case 9:
					setImageResource(R.drawable.num_9_big);
					break;
				}
			}
			now = n;
		}
	}
}
