/*
 * Relative layout whose translation is set as a fraction of its own width or height; the fraction
 * is stored, so each getter returns what was set rather than recomputing it from the pixel offset.
 */
package cz.obrirel.sreality.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomSlidingFrameLayout extends RelativeLayout {

	private float mRelativeTranslationX;
	private float mRelativeTranslationY;

	public CustomSlidingFrameLayout(Context context) {
		super(context);
	}

	public CustomSlidingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSlidingFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRelativeTranslationX(float translation) {
		mRelativeTranslationX = translation;
		int width = getWidth();
		// Width 400 and 0.5 give 200 px; before layout, when the width is 0, the view is moved by
		// Float.MAX_VALUE instead, far off-screen.
		setTranslationX((width > 0) ? width * translation : Float.MAX_VALUE);
	}

	public float getRelativeTranslationX() {
		return mRelativeTranslationX;
	}

	public void setRelativeTranslationY(float translation) {
		mRelativeTranslationY = translation;
		int height = getHeight();
		// Same rule vertically: an unmeasured view is pushed off by Float.MAX_VALUE, not left in
		// place.
		setTranslationY((height > 0) ? height * translation : Float.MAX_VALUE);
	}

	public float getRelativeTranslationY() {
		return mRelativeTranslationY;
	}

}
