/*
 * Image view that paints a fixed overlay bitmap, decoded from a drawable resource, centred over
 * the image it shows. The bitmap is held in a static field, so all instances share one decoded
 * copy, loaded by whichever constructor runs first.
 */
package cz.obrirel.sreality.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import cz.obrirel.sreality.R;

public class CutomImageView extends ImageView {
	private static Bitmap mBitmap = null;

    public CutomImageView(Context context) {
        super(context);
        init();
    }

    public CutomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CutomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
	public CutomImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
        init();
	}

	/**
	 * Decodes only while the shared field is null, so later views reuse the first bitmap.
	 */
	private void init() {
    	if (mBitmap == null) {
    		mBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.balonek);
    	}    	
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
    	super.setImageBitmap(bm);
        // Requests a redraw only when a bitmap was given; a null image skips it.
        if (bm != null) {
        	invalidate();
	    }
    }
    
    protected void onDraw(Canvas canvas) {
	    	super.onDraw(canvas);
	        if (mBitmap != null) {
	    			int viewWidth = getWidth();
	    			int viewHeight = getHeight();
		    		int imageHeight = mBitmap.getHeight();
		    		int imageWidth = mBitmap.getWidth();
	    			// Centres by integer halves: a 200x100 view with a 40x20 bitmap gives top-left
	    			// (80, 40); drawn after super.onDraw so it sits on top of the image.
	    			canvas.drawBitmap(mBitmap, viewWidth / 2 - imageWidth / 2, viewHeight / 2 - imageHeight / 2, null);
	    	}
    	}

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    }
}
