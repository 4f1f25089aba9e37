/*
 * Implements pull-to-refresh as a frame layout whose first child is the refresh header and whose
 * second is the content. Touch handling steals a downward drag only when the scrollable child
 * named by the anuScrollable attribute sits at its top, then pushes the content down by
 * mRefreshHeaderOffset pixels and clips the header to match. On release the offset either animates
 * back to zero and resets, or settles at exactly the header height and starts a refresh, with an
 * optional delayed auto-hide. The listener hears every offset change, the refresh start and the
 * reset, while mScrollMode, mRefreshing and mRefreshHeaderOffset carry the state between touch
 * events, animations and layout passes.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public class AnuRefreshableLayout extends FrameLayout {
    private static final int DEFAULT_AUTO_HIDE_TIMEOUT = 5000;
    /**
     * Threshold in dp; at zero, the first downward move after a down event starts the pull.
     */
    private static final int PULL_TO_REFRESH_THRESHOLD = 0;

    /**
     * Resource id of the scrollable child checked by canRefresh; 0 when the attribute is absent,
     * which makes findViewById return null and allows refreshing.
     */
    private int mLockEntity;
    /**
     * How far, in pixels, the content is currently pushed down; 0 means the header is hidden,
     * mRefreshHeaderHeight means fully shown.
     */
    private int mRefreshHeaderOffset = 0;
    private int mRefreshHeaderHeight = 0;
    /**
     * Y of the previous touch event, so each move yields the step since the last event rather than
     * since the down.
     */
    private float mScrollY = 0;
    /**
     * SM_Own means this layout has taken the gesture and onTouchEvent drives the header;
     * SM_Extended means children still get events.
     */
    private ScrollMode mScrollMode = ScrollMode.SM_Extended;
    private float mTouchStartY = 0;
    private boolean mPullToRefreshEnabled = true;
    private boolean mLockHeaderOnRefresh = true;
    private boolean mRefreshing = false;
    /**
     * True from a down event until the next up event; onLayout reads it so a layout pass
     * mid-gesture does not hide the header.
     */
    private boolean mMoving = false;
    private float mPullToRefreshThreshold;

    private View mRefreshHeader;
    private View mContentView;
    /**
     * When true, pulling past the header height keeps going with growing resistance; when false
     * the offset is clamped to the header height.
     */
    private boolean mInfinityMode = true;
    private AutoResetRunnable mAutoHideRunnable = null;
    /**
     * Milliseconds after a refresh starts before the header hides itself; zero or less disables
     * the auto-hide.
     */
    private int mAutoHideTimeout = DEFAULT_AUTO_HIDE_TIMEOUT;
    private AnuRefreshableListView.OnRefreshListListener mOnRefreshListListener;
    private ViewScroller mContentScroller;

    public AnuRefreshableLayout(Context context) {
        super(context);
        init(context);
    }

    public AnuRefreshableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(context, attrs);
        init(context);
    }

    public AnuRefreshableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttrs(context, attrs);
        init(context);
    }

    private void readAttrs(Context context, AttributeSet attrs) {
        // The styled attributes must be recycled after reading, which the code does once both
        // values are taken.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnuRefreshableLayout);
        mLockEntity = a.getResourceId(R.styleable.AnuRefreshableLayout_anuScrollable, 0);
        mAutoHideTimeout = a.getInteger(R.styleable.AnuRefreshableLayout_anuAutoHideTimeout, DEFAULT_AUTO_HIDE_TIMEOUT);

        a.recycle();
    }

    private void init(Context context) {
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        // Converts the dp threshold to pixels; setPullToRefreshThreshold later takes pixels
        // directly with no scaling.
        mPullToRefreshThreshold = PULL_TO_REFRESH_THRESHOLD * density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the gesture with the children when the scrollable child is not at
        // its top, pulling is disabled, or a refresh is already running.
        if (!canRefresh() || (!mPullToRefreshEnabled || mRefreshing)) return false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mScrollY = mTouchStartY = ev.getY();
                mMoving = true;
                mScrollMode = ScrollMode.SM_Extended;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Previous Y minus current Y, so a finger moving down gives a negative step.
                int dif = (int) (mScrollY - ev.getY());
                mScrollY = ev.getY();
                if (mScrollMode == ScrollMode.SM_Extended && dif < 0) {
                    // Measures the total drag from the down event; once it reaches the threshold
                    // the header is made visible and returning true steals the rest of the gesture
                    // for onTouchEvent.
                    if (mScrollY - mTouchStartY >= mPullToRefreshThreshold) {
                        mRefreshHeader.setVisibility(View.VISIBLE);
                        mScrollMode = ScrollMode.SM_Own;
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                resetRefreshHeader();
                break;
            }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the layout without a child consuming them are fed through the
        // intercept logic and consumed, so a pull can still start on empty space.
        if (mScrollMode != ScrollMode.SM_Own) {
            onInterceptTouchEvent(event);
            return true;
        }
        if (!mPullToRefreshEnabled || mRefreshing) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                int dif = (int) (mScrollY - event.getY());
                mScrollY = event.getY();
                onPullToRefresh(dif);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // On release the offset decides between settling, hiding or leaving the header
                // invisible, and the mode returns to SM_Extended so the next gesture starts with
                // the intercept logic.
                checkRefreshableHeaderState();
                mScrollMode = ScrollMode.SM_Extended;
                setVerticalScrollBarEnabled(true);
                mMoving = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                resetRefreshHeader();
                break;
            }
        }
        return true;
    }

    /**
     * With header height 100: offset 130 settles to 100 and refreshes (or hides when locking is
     * off), offset 40 animates back to 0, offset 0 only hides the header view.
     */
    protected void checkRefreshableHeaderState() {
        if (mRefreshHeaderOffset >= mRefreshHeaderHeight) {
            if (!mLockHeaderOnRefresh) {
                hideRefreshHeader();
            } else {
                settleRefreshHeader();
            }

        } else if (mRefreshHeaderOffset > 0) {
            hideRefreshHeader();
        } else if (mRefreshHeaderOffset == 0) {
            mRefreshHeader.setVisibility(View.INVISIBLE);
        }
    }

    private void onPullToRefresh(int dY) {
        if (mInfinityMode) {
            if (dY < 0) {
                // Below full height each pulled pixel moves the header half a pixel; integer
                // division means a 1-pixel step adds nothing.
                float ratio = (float) mRefreshHeaderOffset / mRefreshHeaderHeight;
                if (ratio <= 1) {
                    mRefreshHeaderOffset += -dY / 2;
                } else {
                    // Past full height the step is halved again for each extra header height.
                    // Height 100, offset 200, dY -20: ratio 2, factor 0.5, (int)(-10) negated is
                    // 10, halved gives 5, so offset becomes 205.
                    int dif = -(int) (dY * (float) Math.pow(0.5, ratio - 1)) / 2;
                    // Forces at least one pixel of growth so very small steps deep in the
                    // resistance zone still move the header.
                    if (dif == 0) dif = 1;
                    mRefreshHeaderOffset += dif;
                }

                setHeaderOffset(mRefreshHeaderOffset);
                ratio = (float) mRefreshHeaderOffset / mRefreshHeaderHeight;
                if (mOnRefreshListListener != null) {
                    mOnRefreshListListener.onPullToRefresh(ratio, mRefreshHeaderOffset, false);
                }
            } else {
                // Pushing back up shrinks the offset one to one, floored at 0.
                if (mRefreshHeaderOffset > 0 && dY > 0) {
                    mRefreshHeaderOffset += -dY;
                    if (mRefreshHeaderOffset < 0) mRefreshHeaderOffset = 0;
                    setHeaderOffset(mRefreshHeaderOffset);

                    if (mOnRefreshListListener != null) {
                        float ratio = (float) mRefreshHeaderOffset / mRefreshHeaderHeight;
                        mOnRefreshListListener.onPullToRefresh(ratio, mRefreshHeaderOffset, false);
                    }
                }
            }
        } else {
            // Without infinity mode both directions move one to one and the offset stays within 0
            // and the header height.
            if ((mRefreshHeaderOffset > 0 && dY > 0) || dY < 0) {

                mRefreshHeaderOffset += -dY;
                if (mRefreshHeaderOffset >= mRefreshHeaderHeight) {
                    mRefreshHeaderOffset = mRefreshHeaderHeight;
                } else if (mRefreshHeaderOffset < 0) {
                    mRefreshHeaderOffset = 0;
                }
                setHeaderOffset(mRefreshHeaderOffset);

                if (mOnRefreshListListener != null) {
                    float ratio = (float) mRefreshHeaderOffset / mRefreshHeaderHeight;
                    mOnRefreshListListener.onPullToRefresh(ratio, mRefreshHeaderOffset, false);
                }
            }
        }
    }

    private void setHeaderOffset(int offset) {
        // Moves the content by the absolute offset; the scroller turns it into a delta against its
        // own last position.
        mContentScroller.scrollView(offset);

        if (mRefreshHeader instanceof ClipableView) {
            ClipableView clipableView = (ClipableView) mRefreshHeader;
            // The clip height is the offset plus the content's top padding, so only the header
            // part uncovered by the content is drawn.
            clipableView.setClipRect(0, 0, mRefreshHeader.getWidth(), offset + mContentView.getPaddingTop());
            mRefreshHeader.invalidate();
        }
    }

    public final void hideRefreshHeader() {
        if (mRefreshHeaderOffset == 0) return;

        removeAutoHideRunnable();
        // Translates the content from its current place up by the whole offset; the end listener
        // then resets state, so fillAfter stays false to avoid applying the translation on top of
        // the reset position.
        HideHeaderAnimation animation = new HideHeaderAnimation(0, 0, 0, -mRefreshHeaderOffset, true);
        animation.setDuration(250);
        animation.setAnimationListener(new HeaderAnimationListener());
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        animation.setFillEnabled(true);
        animation.setAnimationProgressListener(new AnimationProgressListener() {
            @Override
            public void onAnimationProgress(float progress) {
                // Reports the offset shrinking with progress, for example offset 120 at progress
                // 0.25 reports 90, with the last argument true to mark animated updates.
                float offset = mRefreshHeaderOffset * (1 - progress);
                float ratio = offset / mRefreshHeaderHeight;
                if (mOnRefreshListListener != null) {
                    mOnRefreshListListener.onPullToRefresh(ratio, (int) offset, true);
                }
            }
        });
        mContentView.startAnimation(animation);
    }

    /**
     * Cancels any pending auto-hide post and forgets it, so a later hide or reset cannot be
     * repeated by a stale timer.
     */
    private void removeAutoHideRunnable() {
        if (mAutoHideRunnable != null) {
            removeCallbacks(mAutoHideRunnable);
            mAutoHideRunnable = null;
        }
    }

    public final void settleRefreshHeader() {
        if (mRefreshHeaderOffset == 0) return;

        // Distance above the header height to give back, for example offset 150 and height 100
        // give 50; the header is not clipped during this animation.
        int offsetDiff = mRefreshHeaderOffset - mRefreshHeaderHeight;
        HideHeaderAnimation animation = new HideHeaderAnimation(0, 0, 0, -offsetDiff, false);
        animation.setDuration(250);
        animation.setAnimationListener(new SettleAnimationListener());
        animation.setFillAfter(false);
        animation.setFillBefore(true);
        animation.setFillEnabled(true);
        animation.setAnimationProgressListener(new AnimationProgressListener() {
            @Override
            public void onAnimationProgress(float progress) {
                // Offset 150, diff 50, progress 0.5 reports 125, ending at the header height.
                float offset = mRefreshHeaderOffset - offsetDiff * progress;
                float ratio = offset / mRefreshHeaderHeight;
                if (mOnRefreshListListener != null) {
                    mOnRefreshListListener.onPullToRefresh(ratio, (int) offset, true);
                }
            }
        });
        mContentView.startAnimation(animation);
    }

    /**
     * Shows the header at full height immediately, with no animation, no listener call and no
     * auto-hide timer.
     */
    public final void showRefreshHeader() {
        mRefreshing = true;
        mRefreshHeaderOffset = mRefreshHeaderHeight;
        mRefreshHeader.setVisibility(View.VISIBLE);
        setHeaderOffset(mRefreshHeaderOffset);
    }

    /**
     * Cancels auto-hide, moves the content back to 0, clears the refreshing flag and tells the
     * listener with a zero offset followed by onReset; runs at the end of a hide and on a
     * cancelled gesture.
     */
    private void resetRefreshHeader() {
        removeAutoHideRunnable();

        setHeaderOffset(0);
        mRefreshing = false;
        mRefreshHeaderOffset = 0;
        mRefreshHeader.setVisibility(View.INVISIBLE);

        if (mOnRefreshListListener != null) {
            mOnRefreshListListener.onPullToRefresh(0, 0, true);
            mOnRefreshListListener.onReset();
        }
    }


    /**
     * Runs after the settle animation: fixes the content at exactly the header height, arms the
     * auto-hide timer when enabled, then starts the refresh.
     */
    private void setRefresh() {
        mRefreshHeaderOffset = mRefreshHeaderHeight;
        setHeaderOffset(mRefreshHeaderOffset);

        if (mAutoHideTimeout > 0) {
            mAutoHideRunnable = new AutoResetRunnable(this);
            postDelayed(mAutoHideRunnable, mAutoHideTimeout);
        }
        refresh();
    }

    public final void refresh() {
        mRefreshing = true;
        if (mOnRefreshListListener != null) {
            mOnRefreshListListener.onRefresh();
        }
    }

    public void setOnRefreshListListener(AnuRefreshableListView.OnRefreshListListener onRefreshListListener) {
        mOnRefreshListListener = onRefreshListListener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are bound once, on the first layout that has both; the header height comes from
        // its measured size.
        if (mContentView == null && getChildCount() >= 2) {
            mRefreshHeader = getChildAt(0);
            mContentView = getChildAt(1);
            mRefreshHeaderHeight = mRefreshHeader.getMeasuredHeight();
            if (!mMoving && mRefreshHeaderOffset == 0) mRefreshHeader.setVisibility(View.INVISIBLE);
            mContentScroller = ViewScroller.createInstance(mContentView);
        }
        // A layout pass puts the content back at its laid-out position, so the scroller re-applies
        // its offset while the header is shown.
        if (mRefreshHeaderOffset > 0) {
            mContentScroller.onLayout();
        }
    }

    /**
     * Decides whether the scrollable child is at its top: a ListView counts when it is empty or
     * its first item is position 0 with top 0, a ScrollView when scrollY is 0; other views or no
     * view allow refreshing.
     */
    private boolean canRefresh() {
        View entity = findViewById(mLockEntity);
        if (entity == null) return true;

        if (entity instanceof ListView) {
            ListView listView = (ListView) entity;
            // A ListView that implements the state interface can also veto refreshing through its
            // own canRefresh.
            if (entity instanceof RefreshableLayoutStateInterface) {
                RefreshableLayoutStateInterface rs = (RefreshableLayoutStateInterface) entity;

                if (!rs.canRefresh() || (listView.getChildCount() != 0 && (listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0))) {
                    return false;
                }
            } else {
                if (listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0)) {
                    return true;
                }

                return false;
            }
        } else if (entity instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) entity;
            if (scrollView.getScrollY() != 0) {
                return false;
            }
        }

        return true;
    }

    public void enablePullToRefresh(boolean pullToRefreshEnabled) {
        mPullToRefreshEnabled = pullToRefreshEnabled;
    }

    public void setInfinityMode(boolean infinityMode) {
        mInfinityMode = infinityMode;
    }

    public void setAutoHideTimeout(int autoHideTimeout) {
        mAutoHideTimeout = autoHideTimeout;
    }

    public void setPullToRefreshThreshold(int pullToRefreshThreshold) {
        mPullToRefreshThreshold = pullToRefreshThreshold;
    }

    /**
     * Lets the scrollable child veto a pull even when it is scrolled to its top.
     */
    public interface RefreshableLayoutStateInterface {
        public boolean canRefresh();
    }

    private static class AutoResetRunnable implements Runnable {
        /**
         * Held weakly so a pending delayed post does not keep a detached layout alive; if the
         * layout is gone, run does nothing.
         */
        private WeakReference<AnuRefreshableLayout> mLayoutRef;

        private AutoResetRunnable(AnuRefreshableLayout layout) {
            mLayoutRef = new WeakReference<AnuRefreshableLayout>(layout);
        }

        @Override
        public void run() {
            AnuRefreshableLayout layout = mLayoutRef.get();
            if (layout != null) {
                layout.hideRefreshHeader();
            }
        }
    }

    private enum ScrollMode {
        SM_Extended,
        SM_Own
    }

    public static interface AnimationProgressListener {
        void onAnimationProgress(float progress);
    }

    private class HideHeaderAnimation extends TranslateAnimation {
        private AnimationProgressListener mProgressListener;
        /**
         * The no-argument Handler binds to the looper of the thread creating the animation, so
         * progress callbacks arrive there as messages.
         */
        private Handler mHandler = new AnimHandler();

        private boolean mClipHeader;

        public HideHeaderAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, boolean clipHeader) {
            super(fromXDelta, toXDelta, fromYDelta, toYDelta);
            mClipHeader = clipHeader;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Sends progress as a whole percent in the message code, so listeners see it in steps
            // of 0.01 from 0 to 1.
            mHandler.sendEmptyMessage((int)(interpolatedTime*100));
        }

        private void onAnimationProgress(float progress) {
            if (mProgressListener != null) mProgressListener.onAnimationProgress(progress);

            // Only the hide animation shrinks the header clip along with the content; the settle
            // animation leaves the clip as it was.
            if (mClipHeader && mRefreshHeader instanceof ClipableView) {
                ClipableView clipableView = (ClipableView) mRefreshHeader;

                clipableView.setClipRect(0, 0, mRefreshHeader.getWidth(), (int) (mRefreshHeaderOffset * (1 - progress) + mContentView.getPaddingTop()));
                mRefreshHeader.invalidate();
            }

        }

        public void setAnimationProgressListener(AnimationProgressListener progressListener) {
            mProgressListener = progressListener;
        }

        @SuppressLint("HandlerLeak")
        private class AnimHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onAnimationProgress(msg.what / 100f);
            }
        }
    }

    private class HeaderAnimationListener implements Animation.AnimationListener {
        private int mOriginHeight;

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            resetRefreshHeader();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private class SettleAnimationListener implements Animation.AnimationListener {
        private int mOriginHeight;

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clears the animation first so the content is not drawn translated again after
            // setRefresh moves it to the header height.
            mContentView.clearAnimation();

            setRefresh();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private abstract static class ViewScroller {
        protected View mView;

        public ViewScroller(View view) {
            mView = view;
        }

        /**
         * Always returns the offsetTopAndBottom-based scroller, whichever API level the device
         * runs.
         */
        public static ViewScroller createInstance(View view) {
            return new ViewScroller9(view);
        }

        public abstract void scrollView(int y);

        public abstract void clearOffset();

        public abstract void onLayout();
    }

    /**
     * Moves the view through its translationY, which layout passes leave intact, so clearOffset
     * and onLayout have nothing to do.
     */
    private static class ViewScroller11 extends ViewScroller {
        public ViewScroller11(View view) {
            super(view);
        }

        @Override
        @TargetApi(11)
        public void scrollView(int y) {
            mView.setTranslationY(y);
        }

        @Override
        public void clearOffset() {
        }

        @Override
        public void onLayout() {
        }
    }

    private static class ViewScroller9 extends ViewScroller {
        /**
         * Offset last applied, kept because offsetTopAndBottom shifts by a delta rather than to a
         * position.
         */
        private int mCurrentOffset;

        public ViewScroller9(View view) {
            super(view);
        }

        @Override
        public void scrollView(int y) {
            // Applies only the difference, for example from 30 to 50 the view moves down 20.
            int offset = y - mCurrentOffset;
            mView.offsetTopAndBottom(offset);
            mCurrentOffset = y;
        }

        @Override
        public void clearOffset() {
            // Forgets the applied offset without moving the view, so the next scrollView treats
            // the current position as zero.
            mCurrentOffset = 0;
        }

        @Override
        public void onLayout() {
            // Called after the parent laid the view out at its base position, so the full stored
            // offset is applied again.
            mView.offsetTopAndBottom(mCurrentOffset);
        }
    }

}
