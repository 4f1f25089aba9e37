package cz.telsavan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager of an {@link AnuPagerAdapter} that stops paging while a page uses the touches (a pinch zoom). */
public class AnuViewPager extends ViewPager {

    private boolean mTouchesCancelled;

    public AnuViewPager(Context context) {
        super(context);
    }

    public AnuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagerAdapter(AnuPagerAdapter adapter) {
        setAdapter(adapter);
    }

    /** While true, the pager does not take touches from its pages. */
    public void cancelTouches(boolean cancel) {
        mTouchesCancelled = cancel;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mTouchesCancelled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mTouchesCancelled && super.onTouchEvent(event);
    }
}
