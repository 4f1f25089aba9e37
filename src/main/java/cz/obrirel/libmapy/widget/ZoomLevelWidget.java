/*
 * Draws a vertical zoom slider: a white circle with up and down icons, whose position is kept as a
 * fraction mIndicatorPositionPercent from 0 (top) to 1 (bottom). Dragging turns finger movement
 * into that fraction and reports the old and new values to a ZoomListener as (1 - p)².
 * setIndicatorPositionPercent maps an incoming value s to 1 - √s, the inverse of what is reported,
 * and it is ignored while a drag is active. show and hide fade the view's alpha.
 */
package cz.obrirel.libmapy.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.core.view.ViewCompat;

import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.maps.R;

public class ZoomLevelWidget extends View {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZoomLevelWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public ZoomLevelWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ZoomLevelWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLevelWidget(Context context) {
        super(context);
        init(context);
    }

    private Paint mPaint;

    private float mRadius;
    private float mMinWidth;
    private float mShadowRadius;
    private float mShadowSize;
    private int mColor = Color.WHITE;
    private Bitmap mDownBitmap;
    private Bitmap mUpBitmap;

    private RadialGradient mShadow;

    private boolean mFocused;
    private Animator mFadeAnim;

    private float mLastPosY;
    /**
     * 0.5 places the circle halfway down the scrollable range.
     */
    private float mIndicatorPositionPercent = 0.5f;
    private RectD mTouchRect;
    private VelocityTracker mVelocityTracker;

    private static final float FOCUS_SCALE = 1;
    private static final float HEIGHT_MODIFIER = 0.6f;
    private static final int MIN_WIDTH = 0;
    /**
     * This value is in dp and is multiplied by display density in init.
     */
    private static final int DEFAULT_ZOOM_CIRCLE_RADIUS = 23;

    private ZoomListener mZoomListener;

    private void init(Context context) {
        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;

        // For example, at density 2 the radius is 46 px, the shadow size is 4 px and the shadow
        // radius is 50 px.
        mRadius = DEFAULT_ZOOM_CIRCLE_RADIUS * scale;

        mShadowSize = 2 * scale;
        // The shadow gradient goes from black at the centre, to 0x26000000 at mRadius, to
        // transparent at mShadowRadius. The circle covers the inner part, so only the ring outside
        // it shows.
        mShadowRadius = mRadius + mShadowSize;

        mMinWidth = MIN_WIDTH * scale;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mTouchRect = new RectD();
        mVelocityTracker = VelocityTracker.obtain();

        // radial gradient drawn as the slider's shadow
        mShadow = new RadialGradient(
                0, 0, mShadowRadius,
                new int[]{Color.BLACK, 0x26000000, 0},
                new float[]{0.0f, mRadius / mShadowRadius, 1f},
                Shader.TileMode.MIRROR);

        mUpBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_zoom_up);
        mDownBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_zoom_down);
    }

    /**
     * ZoomListener informs host about changes in zoom level that user setting by moving the slide up or down
     */
    public void setZoomListener(ZoomListener zoomListener) {
        mZoomListener = zoomListener;
    }

    /**
     * Updates indicator position based on map scale (it is not linear)
     *
     * @param perc size in percent (0..1) where 0 is invisible and 1 is size on startup
     * @return true if View needs invalidate
     */
    public boolean setIndicatorPositionPercent(float perc) {
        // Updates are skipped during a drag so they cannot fight the finger. perc 1 gives position
        // 0 (top), 0.25 gives 0.5, and 0 gives 1 (bottom). postInvalidate lets this be called from
        // a non-UI thread.
        if (!mFocused) {
            float idict = 1.0f - (float) Math.sqrt(perc); // slider position is inverse to map Scale
            // Exact comparison skips the redraw when the position is unchanged.
            if (Float.compare(idict, mIndicatorPositionPercent) != 0) {
                mIndicatorPositionPercent = idict;
                postInvalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Fade in the slider
     */
    public void show() {
        // Any running fade is cancelled first so two animators never drive alpha at once. When
        // alpha is already above 0.9 it snaps to 1 instead of animating.
        if (mFadeAnim != null) {
            mFadeAnim.cancel();
            mFadeAnim = null;
        }
        float alpha = getAlpha();
        if (alpha < 0.9f) {
            mFadeAnim = ObjectAnimator.ofFloat(this, "alpha", alpha, 1);
            mFadeAnim.setDuration(250);
            mFadeAnim.start();
        } else {
            setAlpha(1);
        }
    }

    /**
     * Fade out the slider
     */
    public void hide() {
        // The fade-out waits 1000 ms before its 250 ms animation, so calling show within that
        // second cancels it before the slider dims.
        if (mFadeAnim != null) {
            mFadeAnim.cancel();
            mFadeAnim = null;
        }
        float alpha = getAlpha();
        if (alpha > 0.1f) {
            mFadeAnim = ObjectAnimator.ofFloat(this, "alpha", alpha, 0);
            mFadeAnim.setDuration(250);
            mFadeAnim.setStartDelay(1000);
            mFadeAnim.start();
        } else {
            setAlpha(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is the radius plus padding, not the diameter, because the circle's centre sits
        // on the right edge and only its left half is visible. The height is 60% of the measured
        // height, for example 600 px out of 1000.
        int width = (int) (mRadius + getPaddingLeft() + getPaddingRight());
        int height = (int) (getMeasuredHeight() * HEIGHT_MODIFIER);
        setMeasuredDimension(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        mTouchRect.set(centerX - width / 2, centerY - mRadius,
                centerX + width / 2, centerY + mRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        float width = getWidth();
        float y = getIndicatorPosition();
        float x = width - mMinWidth;

        canvas.save();
        canvas.translate(x, y);
        // shadow
        canvas.save();
        // Clipping to x ≤ 0 keeps only the left half of the shadow, matching the visible half of
        // the circle.
        canvas.clipRect(-mShadowRadius, -mShadowRadius, 0, mShadowRadius);
        mPaint.setShader(mShadow);
        canvas.drawCircle(0, 0, mShadowRadius, mPaint);
        canvas.restore();

        // circle
        mPaint.setShader(null);
        mPaint.setColor(mColor);
        canvas.drawCircle(0, 0, mRadius, mPaint);

        // zoom up icon
        float size = getResources().getDisplayMetrics().density * FOCUS_SCALE;
        // The up icon's bottom edge sits on the circle's centre line, and the down icon starts
        // size px below it. Both are inset 8 dp from the circle's left edge.
        canvas.drawBitmap(mUpBitmap, -mRadius + 8 * size, -mUpBitmap.getHeight(), mPaint);
        // zoom down icon
        canvas.drawBitmap(mDownBitmap, -mRadius + 8 * size, size, mPaint);

        canvas.restore();
    }

    private float getScrollableHeight() {
        return getHeight() - getControllerMaxHeight();
    }

    private float getControllerMaxHeight() {
        return mRadius * 2 * FOCUS_SCALE + mShadowSize * 2;
    }

    /**
     * With the numbers above and a view height of 600, the control height is 100 and the
     * scrollable height is 500. The centre therefore moves from 50 (p = 0) to 550 (p = 1), and p
     * 0.5 gives 300.
     */
    private float getIndicatorPosition() {
        return 0.5f * getControllerMaxHeight() + mIndicatorPositionPercent * getScrollableHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();

        boolean handled = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                float indicatorY = getIndicatorPosition();
                float height = getControllerMaxHeight();

                // A touch is accepted within one full control height above or below the circle's
                // centre. Otherwise the method returns false, and the view gets no further events
                // of that gesture.
                if (y >= indicatorY - height && y <= indicatorY + height) {
                    handled = true;
                    onZoomStart();
                    mLastPosY = event.getY();
                    mFocused = true;
                }

                break;

            case MotionEvent.ACTION_MOVE: {
                handled = true;
                float deltaY = y - mLastPosY;

                float scrollableHeight = getScrollableHeight();
                float oPerc = mIndicatorPositionPercent;
                // Finger movement is divided by the scrollable height. For example, p 0.5 with 500
                // px scrollable and a 50 px drag down gives (250 + 50) / 500 = 0.6, which is then
                // clamped to 0..1.
                float iPerc = (scrollableHeight * mIndicatorPositionPercent + deltaY) / scrollableHeight;

                if (iPerc < 0) {
                    iPerc = 0;
                } else if (iPerc > 1) {
                    iPerc = 1;
                }

                // The listener gets the old value before the field is overwritten.
                onScaleChanged(oPerc, iPerc);

                mIndicatorPositionPercent = iPerc;
                mLastPosY = y;
                ViewCompat.postInvalidateOnAnimation(this);
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                handled = true;
                onZoomEnd();
                // Clearing mFocused lets setIndicatorPositionPercent move the slider again.
                mLastPosY = 0;
                mFocused = false;
                ViewCompat.postInvalidateOnAnimation(this);
            }
            break;
        }

        return handled;
    }

    private void onScaleChanged(float oPerc, float iPerc) {
        // Position p is reported as (1 - p)², old and new alike: p 0.5 gives 0.25, the top gives 1
        // and the bottom gives 0.
        iPerc = 1 - (iPerc);
        oPerc = 1 - oPerc;
        if (mZoomListener != null) {
            mZoomListener.onZoomChanged(oPerc * oPerc, iPerc * iPerc);
        }
    }

    private void onZoomStart() {
        if (mZoomListener != null) {
            mZoomListener.onZoomStart();
        }
    }

    private void onZoomEnd() {
        if (mZoomListener != null) {
            mZoomListener.onZoomEnd(0);
        }
    }

    /**
     * onZoomChanged receives the old and new values of (1 - p)², each between 0 and 1.
     */
    public interface ZoomListener {
        void onZoomChanged(float oMeters, float iMeters);
        void onZoomEnd(float scale);
        void onZoomStart();
    }

    /**
     * @return cursor position in px
     */
    public int getSliderTop() {
        // The slider's bounds include the shadow ring. With the earlier numbers and p 0.5, the top
        // is 300 - 46 - 4 = 250 and the bottom is 350.
        return (int) (getIndicatorPosition() - mRadius - mShadowSize);
    }

    /**
     * @return cursor position in px
     */
    public int getSliderBottom() {
        return (int) (getIndicatorPosition() + mRadius + mShadowSize);
    }

    /**
     * @return cursor position in px
     */
    public int getSliderLeft() {
        // The circle's centre lies at the view's width minus mMinWidth, so subtracting the radius
        // gives its left edge.
        return (int) (getWidth() - mMinWidth - mRadius);
    }
}
