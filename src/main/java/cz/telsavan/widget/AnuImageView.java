/*
 * An ImageView that can size its height from its width by a ratio. In scale mode it drives its own
 * image matrix: a fit transform is rebuilt when the size or the drawable changes, a pinch scales
 * it between 1x and 4x about the focus, and a one-finger drag pans it once zoomed. A listener
 * hears touch start, the first pan and touch end, and a touch that never panned counts as a click.
 * Changing scale mode or fit mode resets the zoom.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that can keep an aspect ratio (its height follows its width) and, with scale mode on, be zoomed by
 * pinching and moved by dragging; it tells a listener when a touch, a move and the end of a touch happen.
 */
public class AnuImageView extends ImageView {

    public interface OnImageViewTouchActionListener {
        void onTouchActionStart();

        void onMoveStart();

        void onTouchActionEnd();
    }

    /**
     * Zero or less means no ratio, and onMeasure then leaves sizing to ImageView.
     */
    private float mAspectRatio;
    private boolean mScaleMode;
    private boolean mScaleFitView = true;
    /**
     * Zoom relative to the fitted image, kept between 1 and 4 by onScale.
     */
    private float mScale = 1f;
    private float mLastX;
    private float mLastY;
    private boolean mMoving;
    private final Matrix mMatrix = new Matrix();
    private OnImageViewTouchActionListener mListener;
    private final ScaleGestureDetector mScaleDetector;

    public AnuImageView(Context context) {
        this(context, null);
    }

    public AnuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the cumulative scale, then applies only the step from the old value. At
                // mScale 3.5, a factor of 1.5 gives 5.25, which is clamped to 4, so postScale gets
                // 4 / 3.5, about 1.14, about the pinch focus.
                float scale = Math.max(1f, Math.min(4f, mScale * detector.getScaleFactor()));
                mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
                mScale = scale;
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    /** Height = width / ratio; 0 turns it off. */
    public void setAspectRatio(float ratio) {
        mAspectRatio = ratio;
        requestLayout();
    }

    public void enableScaleMode(boolean enable) {
        mScaleMode = enable;
        resetScale();
    }

    /** Whether the image is fitted into the view (otherwise it is shown at its own size, centred). */
    public void setScaleFitView(boolean fit) {
        mScaleFitView = fit;
        resetScale();
    }

    public void setOnImageViewTouchActionListener(OnImageViewTouchActionListener listener) {
        mListener = listener;
    }

    public float getScale() {
        return mScale;
    }

    private void resetScale() {
        mScale = 1f;
        mMatrix.reset();
        // MATRIX is used only in scale mode. Otherwise the view fits or centres the drawable by
        // itself and mMatrix goes unused.
        setScaleType(mScaleMode ? ScaleType.MATRIX : mScaleFitView ? ScaleType.FIT_CENTER : ScaleType.CENTER);
        if (mScaleMode) {
            fitMatrix();
        }
    }

    private void fitMatrix() {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or without a drawable of known size, there is nothing to fit.
        // onSizeChanged and setImageDrawable call this again later.
        if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        mMatrix.reset();
        // The smaller ratio keeps the whole image visible. A 2000x1000 image in a 500x500 area
        // gets 0.25 and is then moved by (0, 125) to centre it vertically.
        float s = mScaleFitView ? Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight()) : 1f;
        mMatrix.postScale(s, s);
        mMatrix.postTranslate((w - d.getIntrinsicWidth() * s) / 2, (h - d.getIntrinsicHeight() * s) / 2);
        setImageMatrix(mMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mScaleMode) {
            fitMatrix();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mScaleMode) {
            // A new drawable starts unzoomed, and fitMatrix rebuilds the matrix for its size.
            mScale = 1f;
            fitMatrix();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored. A width of 1080 with ratio 1.5 gives a height of 720,
            // truncated toward zero.
            setMeasuredDimension(width, (int) (width / mAspectRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mScaleMode) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event first, so isInProgress below can tell a running pinch
        // apart from a drag.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mMoving = false;
                if (mListener != null) {
                    mListener.onTouchActionStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only when zoomed and not pinching. The last position is updated in every
                // case, so a drag that starts after a pinch does not jump.
                if (mScale > 1f && !mScaleDetector.isInProgress()) {
                    if (!mMoving && mListener != null) {
                        mListener.onMoveStart();
                    }
                    mMoving = true;
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking continues from a remaining one: index 1 if the
                // first pointer lifted, otherwise index 0. The next move delta then starts from
                // that finger and the image does not jump.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(keep);
                mLastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onTouchActionEnd();
                }
                // A cancel never clicks, and neither does a touch that panned.
                if (!mMoving && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // Consuming every event in scale mode keeps the move and up events coming to this view.
        return true;
    }
}
