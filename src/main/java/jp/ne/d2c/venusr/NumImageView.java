/*
 * Image view that shows one digit, 0 to 9, from the num_N_big drawables. A negative number hides
 * the view (GONE), and the next non-negative number shows it again.
 */
package jp.ne.d2c.venusr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 数字表示クラス
 *
 */
public class NumImageView extends ImageView {

    public NumImageView(Context context, AttributeSet attr) {
        super(context, attr);
   }

    private int now = 0; // 今表示している数字

    public int getNum(){ return now; }

    public void setNum(int num){
        // Work is done only when the number changes or the view is not visible. For example,
        // setNum(3) when now is 3 and the view is visible does nothing.
        if (now != num  ||  getVisibility() != View.VISIBLE){
            if (num < 0){
                setVisibility(View.GONE);
            }
            else{
                // A view hidden by a negative number is shown again.
                if (now < 0){
                    setVisibility(View.VISIBLE);
                }
                // Numbers above 9 match no case and keep the previous image. After setNum(5) then
                // setNum(12), the 5 image stays on screen while getNum returns 12.
                switch (num) {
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
            // Negative values are recorded too. That is how the now < 0 check knows to make the
            // view visible again on the next call.
            now = num;
        }
    }
}
