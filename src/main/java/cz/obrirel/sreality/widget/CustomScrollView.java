/*
 * Scroll view that takes a touch gesture from its children only when the base ScrollView would
 * intercept it and the motion is mainly vertical, so horizontal swipes stay with the children.
 */
package cz.obrirel.sreality.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Create a new gesture detector
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
		setFadingEdgeLength(0);
	}

	// Return true if we're scrolling in the Y direction
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Needs a strict majority: distanceX 5 and distanceY 5 give false.
			return(Math.abs(distanceY) > Math.abs(distanceX)); 
		}
		
	}
	

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		// Because of &&, the detector only sees events the base ScrollView already wants to
		// intercept.
		return super.onInterceptTouchEvent(event) && mGestureDetector.onTouchEvent(event);
	}
	
}
