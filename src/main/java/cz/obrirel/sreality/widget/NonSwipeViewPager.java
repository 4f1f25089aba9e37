/*
 * Keeps a ViewPager from reacting to touch. It never takes touches from its pages and turns down
 * each touch sent to itself, so only code that calls setCurrentItem changes the page.
 */
package cz.obrirel.sreality.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager whose pages change only by code (setCurrentItem), not by swiping. */
public class NonSwipeViewPager extends ViewPager {

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false turns down the gesture, so the touch goes on to the parent views.
        return false;
    }
}
