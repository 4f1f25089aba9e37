/*
 * Draws a round action button whose background is a ripple over a fixed-size oval in the primary
 * color, which comes from attributes or else from the theme accent. init reads size, elevation,
 * color and shadow mode once. It then builds the background and applies either platform elevation
 * or, in fake-elevation mode, none. In that mode draw paints a radial-gradient shadow below the
 * button before the normal drawing, widening the clip and lifting the parent's child clipping for
 * that call. The oval keeps its fixed diameter whatever size the view is given.
 */
package cz.telsavan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    /**
     * These dimensions are in dp; init scales them by the display density.
     */
    private static final int FAB_ELEVATION = 5;
    private static final int FAB_SHADOW_OFFSET = 2;
    private static final int FAB_SIZE_BIG = 56;
    private static final int FAB_SIZE_SMALL = 40;
    private static final int SHADOW_COLOR_START = 0xA9000000;
    private static final int SHADOW_COLOR_END = 0x00000000;

    private boolean mFakeElevation;
    private float mElevation;
    private float mShadowOffset;
    private int mSize;
    /**
     * Integer.MIN_VALUE marks that no color was given. It is also the valid color 0x80000000, so
     * an attribute of exactly that value counts as unset and falls back to the theme accent.
     */
    private int mPrimaryColor = Integer.MIN_VALUE;
    /**
     * Color of the ripple drawn on touch.
     */
    private int mAccentColor = 0x33000000;
    /**
     * Shadow paint, built at the first fake-elevation draw and kept afterwards.
     */
    private Paint mElevationPaint;

    public FloatingActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Padding and minimum size are zeroed so that, with wrap_content, the background's
        // intrinsic size mSize sets the minimum.
        setPadding(0, 0, 0, 0);
        setMinimumHeight(0);
        setMinimumWidth(0);

        float density = getResources().getDisplayMetrics().density;
        mShadowOffset = FAB_SHADOW_OFFSET * density;

        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, 0, 0);
            mElevation = styledAttributes.getDimensionPixelSize(R.styleable.FloatingActionButton_anuFabElevation, (int)(density * FAB_ELEVATION));
            // The size attribute is read as a plain dp count rather than a dimension, so 56 at
            // density 2 gives 112 px. Elevation, by contrast, is a dimension already in pixels.
            mSize = (int)(density * styledAttributes.getInteger(R.styleable.FloatingActionButton_anuFabSize, FAB_SIZE_BIG));
            mPrimaryColor = styledAttributes.getColor(R.styleable.FloatingActionButton_anuFabColor, Integer.MIN_VALUE);
            mFakeElevation = styledAttributes.getBoolean(R.styleable.FloatingActionButton_anuFabFakeElevation, false);
            styledAttributes.recycle();
        }  else {
            mElevation = density * FAB_ELEVATION;
            mSize = (int)(density * FAB_SIZE_BIG);
        }
        if (mPrimaryColor == Integer.MIN_VALUE) {
            TypedValue themeAccentColor = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorAccent, themeAccentColor, true);
            mPrimaryColor = themeAccentColor.data;
        }
        setBackground(createBackground21());
        if (!mFakeElevation) {
            setElevation(mElevation);
        } else {
            setElevation(0);
            // Fake mode keeps platform elevation at 0 and uses half the elevation as extra shadow
            // radius: the default 5 dp at density 2 is 10 px, so 5 px.
            mElevation = mElevation / 2;
            mFakeElevation = true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mFakeElevation) {
            canvas.save();
            Rect clipBounds = canvas.getClipBounds();
            // Where the platform still allows a replace clip, the clip is grown by the elevation
            // sideways and by the elevation plus the offset vertically, so the shadow outside the
            // view bounds can show.
            clipBounds.inset(-(int)mElevation, -(int)(mElevation + mShadowOffset));
            // From API 28, clip operations that can enlarge the clip, such as REPLACE, are
            // rejected. There the current clip is kept, and the shadow draws only inside it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                canvas.clipRect(clipBounds, Region.Op.REPLACE);
            }

            int width = (int)(getWidth() / 2);
            int height = (int)(getHeight() / 2);
            // The radius reaches past the oval by mElevation: with mSize 112 and mElevation 5 it
            // is 56 + 5 = 61 px. The circle is centered mShadowOffset below the view center, so
            // more shadow shows at the bottom.
            float radius = mSize / 2 + mElevation;
            // The gradient is built once with the view size at the first draw; a later size change
            // keeps that first center.
            if (mElevationPaint == null) {
                // With null positions the three colors are spread evenly, so the shadow stays at
                // the start color out to half the radius and then fades to transparent at the
                // edge.
                RadialGradient shadowGradient = new RadialGradient(width, height + mShadowOffset, radius,
                        new int[] {SHADOW_COLOR_START,SHADOW_COLOR_START, SHADOW_COLOR_END},
                        null, Shader.TileMode.CLAMP);

                mElevationPaint = new Paint();
                mElevationPaint.setDither(true);
                mElevationPaint.setShader(shadowGradient);
                mElevationPaint.setStyle(Paint.Style.FILL);
                mElevationPaint.setAntiAlias(false);
            }
            canvas.drawCircle(width, height + mShadowOffset, radius, mElevationPaint);
            // restore drops the widened clip before the button itself draws.
            canvas.restore();

            //temporarily turn off clipping of the parent so the shadow is drawn
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentClipOff = (ViewGroup) parent;
                boolean parentClipChildren = parentClipOff.getClipChildren();
                parentClipOff.setClipChildren(false);
                super.draw(canvas);
                // The parent's own setting is put back once the button has drawn.
                parentClipOff.setClipChildren(parentClipChildren);
            } else {
                super.draw(canvas);
            }
        } else {
            super.draw(canvas);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable createBackground21() {
        Drawable backgroundDrawable = createCustomOval(mPrimaryColor);
        // With no mask given, the ripple is bounded by the oval content.
        Drawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(mAccentColor), backgroundDrawable, null);
        return rippleDrawable;
    }

    private Drawable createBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createCustomOval(Color.rgb(
                (int)(Color.red(mPrimaryColor) * 0.75),
                (int)(Color.green(mPrimaryColor) * 0.75),
                (int)(Color.blue(mPrimaryColor) * 0.75))));
        drawable.addState(new int[0], createCustomOval(mPrimaryColor));
        return drawable;
    }

    private ShapeDrawable createCustomOval(int color) {
        ShapeDrawable drawable;
        drawable = new ShapeDrawable();
        OvalShape mShape = new CustomOvalShape(mSize);
        drawable.setShape(mShape);
        // The intrinsic size lets the view measure to mSize when wrap_content is used.
        drawable.setIntrinsicWidth(mSize);
        drawable.setIntrinsicHeight(mSize);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * An oval that ignores the bounds it is given and always lays itself out as an mSize circle
     * from the top-left corner.
     */
    private static class CustomOvalShape extends OvalShape {

        private int mFixedSize;

        private CustomOvalShape(int fixedSize) {
            mFixedSize = fixedSize;
        }

        @Override
        protected void onResize(float width, float height) {
            // Passing the fixed size instead of width and height keeps the oval round even when
            // the view is measured larger than mSize.
            super.onResize(mFixedSize, mFixedSize);
        }
    }
}
