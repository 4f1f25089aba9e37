/*
 * View pager that reports taps on the current page while keeping normal paging: it stores where a
 * touch went down and, on release close to that point, passes the current item index to the
 * listener.
 */
package cz.obrirel.sreality.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    private ViewPagerOnClickListener mListener;
    private int mX;
    private int mY;
	
	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mX = (int)event.getX();
            mY = (int)event.getY();
            break;
        case MotionEvent.ACTION_UP:
            // Down at (100,50) and up at (104,53) differ by 4 and 3, both under 6, so this counts
            // as a tap; a 6 px move on either axis does not.
            int x2 = (int)event.getX();
            int y2 = (int)event.getY();
            // capture click event only if range less than 6 (px)
            if ((Math.abs(mX - x2) < 6) && (Math.abs(mY - y2) < 6)) {
                if (mListener != null) {
                    mListener.onItemClick(this.getCurrentItem());
                }
                // Reset only after a tap; after a drag the next ACTION_DOWN overwrites the old
                // point.
                mX = 0; mY = 0;
            }
            break;
        }

        // True for every event so the pager keeps receiving the whole gesture, including
        // ACTION_UP.
        return true;

    }
	
    public interface ViewPagerOnClickListener {
        public void onItemClick(int pos);
    }

    /**
     * Overloads View.setOnClickListener with the page-index interface; null turns tap reports off.
     */
    public void setOnClickListener(ViewPagerOnClickListener listener) {
        this.mListener = listener;
    }
}
