package cz.telsavan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * TabBar with Stacked Tabs (TabBar is tabs plus selector)
 */
public class TabBarWidget extends HorizontalScrollView {

    /**
     * Default selector height in dp.
     */
    public static final int DEFAULT_SELECTOR_HEIGHT = 7;
    /**
     * Default selector color.
     */
    public static final int DEFAULT_SELECTOR_COLOR = 0xff3f4346;
    /**
     * Container layout, inside HorizontalScrollView.
     */
    private LinearLayout mTabContainer;
    /**
     * Tab selector height. Default is dp(7)
     */
    private int mTabSelectorHeight;
    /**
     * Tab selector drawing.
     */
    private Paint mPaint;
    /**
     * List of tabs.
     */
    private ArrayList<Tab> mTabs = new ArrayList<Tab>();
    /**
     * Custom resource for tab divider.
     */
    private int mTabDividerRef = R.drawable.tab_divider;
    /**
     * Selector position.
     */
    private int mTabSelectorPosition = 0;
    /**
     * Selector rectangle.
     */
    private RectF mTabSelectorRect = new RectF();
    /**
     * Selector offset.
     */
    private float mTabSelectorOffset = 0.0F;
    /**
     * Global selector offset.
     */
    private float mGlobalSelectorOffset = 0.0F;
    /**
     * Selected tab.
     */
    private int mSelectedTab = 0;
    /**
     * Tab text appearance.
     */
    private int mTabAppearance = 0;
    /**
     * Selected tab text appearance.
     */
    private int mTabSelectedAppearance = 0;
    /**
     * Tab background.
     */
    private int mTabBackground = 0;
    /**
     * Selector color.
     */
    private int mTabSelectorColor = DEFAULT_SELECTOR_COLOR;
    /**
     * Tab divider enabled?
     */
    private boolean mTabDividerEnabled = true;
    /**
     * Tab selector enabled?
     */
    private boolean mTabSelectorEnabled = true;
    /**
     * Tab prevents scrolling to empty space
     */
    private boolean mTabFillViewport = false;
    /**
     * Click listener to switch to different tab.
     */
    private OnTabClickListenerInternal mOnTabClickListenerInternal = new OnTabClickListenerInternal();
    /**
     * Connected ViewPager
     */
    private ViewPager mViewPager;
    /**
     * Connected listener of ViewPager.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * Internal on page change listener, delegates events to external listener.
     */
    private InternalOnPageChangeListener mInternalOnPageChangeListener;
    /**
     * On tab selected listener.
     */
    private OnTabSelectedListener mOnTabSelectedListener;

    /**
     * Constructor.
     *
     * @param context  context
     * @param attrs    resource attributes
     * @param defStyle style
     */
    public TabBarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context context
     * @param attrs   resource attributes
     */
    public TabBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * Constructor.
     *
     * @param context context
     */
    public TabBarWidget(Context context) {
        super(context);

        init(context, null);
    }

    /**
     * Initialization.
     *
     * @param context  context
     * @param attrsSet resource attributes
     */
    private void init(Context context, AttributeSet attrsSet) {

        mTabContainer = new LinearLayout(context);
        mTabContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabContainer.setGravity(Gravity.CENTER_VERTICAL);

        // HorizontalScrollView accepts a single child; all tabs go into this container.
        addView(mTabContainer);

        setHorizontalScrollBarEnabled(false);

        if (attrsSet != null) {
            TypedArray array = context.obtainStyledAttributes(attrsSet, R.styleable.TabBarWidget);

            mTabSelectorColor = array.getColor(R.styleable.TabBarWidget_anuTabSelectorColor, DEFAULT_SELECTOR_COLOR);
            mTabSelectorEnabled = array.getBoolean(R.styleable.TabBarWidget_anuTabSelectorEnabled, true);
            mTabFillViewport = array.getBoolean(R.styleable.TabBarWidget_anuTabFillViewport, false);
            mTabAppearance = array.getResourceId(R.styleable.TabBarWidget_anuTabAppearance, 0);
            mTabSelectedAppearance = array.getResourceId(R.styleable.TabBarWidget_anuTabSelectedAppearance, 0);
            mTabBackground = array.getResourceId(R.styleable.TabBarWidget_anuTabBackground, 0);
            mTabDividerRef = array.getResourceId(R.styleable.TabBarWidget_anuTabDivider, R.drawable.tab_divider);
            mTabDividerEnabled = array.getBoolean(R.styleable.TabBarWidget_anuTabDividerEnabled, true);

            // Explicit heights are in pixels; the default converts dp to pixels. Example: density
            // 2.0 gives 7 * 2.0 = 14 px.
            mTabSelectorHeight = array.getDimensionPixelSize(R.styleable.TabBarWidget_anuTabSelectorHeight,
                    (int) (DEFAULT_SELECTOR_HEIGHT * getResources().getDisplayMetrics().density));

            array.recycle();
        } else {
            mTabSelectorHeight = (int) (DEFAULT_SELECTOR_HEIGHT * getResources().getDisplayMetrics().density);
        }

        // Paint exists only while the selector is enabled; setTabSelectorEnabled keeps the two in
        // step.
        if (mTabSelectorEnabled) {
            mPaint = new Paint();
            mPaint.setColor(mTabSelectorColor);
        }

        setFillViewport(mTabFillViewport);

        // Tab divider, available since API 11
        TabDividerEnabler tabDiv = TabDividerEnabler.createInstance();
        if (tabDiv != null && mTabDividerEnabled) {
            tabDiv.enableDividers(mTabContainer, getResources().getDrawable(mTabDividerRef));
        }
    }

    /**
     * Sets selected tab.
     */
    public void setSelectedTab(int index) {
        setSelectedTabImpl(index, true);
    }

    /**
     * Sets selected tab.
     * Change position in view pager, if needed (it calls setSelectedTabImpl).
     */
    private void setSelectedTabImpl(int index, boolean setToViewPager) {

        int tmp = mSelectedTab;
        mSelectedTab = index;

        // The previous tab is reset before the new one is styled; tmp holds the old index because
        // mSelectedTab has already been overwritten. Both indices must be valid.
        if (mTabSelectedAppearance > 0) {
            mTabs.get(tmp).tabView.setTextAppearance(getContext(), mTabAppearance);
            mTabs.get(index).tabView.setTextAppearance(getContext(), mTabSelectedAppearance);
        }

        // With a pager, the pager's own callbacks move the selector. Calling setCurrentItem is
        // skipped when this call came from onPageSelected, which avoids feeding the change back to
        // the pager. Without a pager, the selector jumps straight to the tab with no offset.
        if (mViewPager != null && setToViewPager) {
            boolean pageChanges = mViewPager.getCurrentItem() != index;
            mViewPager.setCurrentItem(index);
            // A page change comes back through onPageSelected, which notifies the listener.
            if (pageChanges) {
                return;
            }
        } else if (mViewPager == null) {
            setTabSelectorPosition(index, 0);
            invalidate();
        }

        if (mOnTabSelectedListener != null) {
            mOnTabSelectedListener.onTabSelectedListener(index, mTabs.get(index).tabView);
        }
    }

    /**
     * Adds a tab to a viewgroup.
     *
     * @param tab to add
     */
    public void addTab(Tab tab) {

        tab.tabView = createTabView(tab);
        mTabContainer.addView(tab.tabView);
        // The tab is added before its tag is read, so size - 1 is its own index. The click
        // listener relies on this Integer tag.
        mTabs.add(tab);
        tab.tabView.setTag(mTabs.size() - 1);
        tab.tabView.setOnClickListener(mOnTabClickListenerInternal);
        // Every tab has weight 1, so a weight sum equal to the tab count gives each tab an equal
        // share of the width.
        mTabContainer.setWeightSum(mTabs.size());
    }

    /**
     * Creates tab view from readed layout.
     *
     * @param tab tab to create the view for
     */
    private TextView createTabView(Tab tab) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so any layout params from the XML are replaced by the
        // zero-width, weighted params below.
        TextView view = (TextView) inflater.inflate(R.layout.layout_stacked_tab, null);
        view.setText(tab.name);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        view.setLayoutParams(lp);

        // A resource id of 0 means none was set, so the default look is kept.
        if (mTabAppearance > 0) {
            view.setTextAppearance(getContext(), mTabAppearance);
        }
        if (mTabBackground > 0) {
            view.setBackgroundResource(mTabBackground);
        }
        return view;
    }

    /**
     * Draws the tab selector if exist.
     */
    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        // Drawn after super.draw so the bar sits on top of the tabs. The size check skips drawing
        // when there are no tabs, or when the stored position is past the end after the tabs were
        // rebuilt. The paint is non-null whenever the selector is enabled.
        if (mTabSelectorEnabled && mTabSelectorPosition < mTabs.size()) {
            View tabView = mTabs.get(mTabSelectorPosition).tabView;

            // The tab's left edge is relative to the container, so the scroll view's left padding
            // is added to line the selector up with it. As the pager scrolls, the bar slides by
            // the fraction of the current tab's width that has already been passed.
            float offset = tabView.getWidth() * mTabSelectorOffset + getPaddingLeft();
            float nextOffset = 0;

            // The right edge also moves by the width difference to the next tab, times the same
            // fraction, so the bar's width morphs between the two tabs. Example: current width
            // 100, next width 140, offset 0.5 gives a left shift of 50 and a right shift of 70, so
            // the width is 120.
            if (mTabSelectorPosition < mTabs.size() - 1) {
                int nextWidth = mTabs.get(mTabSelectorPosition + 1).tabView.getWidth();
                int currentWidth = tabView.getWidth();
                nextOffset = nextWidth - currentWidth;
                nextOffset *= mTabSelectorOffset;
            }

            mTabSelectorRect.set(tabView.getLeft() + offset,
                    getHeight() - mTabSelectorHeight, tabView.getRight() + offset + nextOffset,
                    getHeight());
            canvas.drawRect(mTabSelectorRect, mPaint);
        }
    }

    /**
     * Sets the selector position to the specified tab.
     * Moves the selector according to the given offset.
     *
     * @param position       to select
     * @param positionOffset offset from the tab, range (0,1>
     */
    private void setTabSelectorPosition(int position, float positionOffset) {

        // Position must be a valid tab index when tabs exist; otherwise get() throws.
        if (mTabs.isEmpty()) {
            return;
        }

        mTabSelectorOffset = positionOffset;

        View tabView = mTabs.get(position).tabView;

        float offset = tabView.getWidth() * mTabSelectorOffset;
        offset = (float) tabView.getLeft() + offset;
        // Scrolls only by the change since the last call, so the view follows the selector.
        // Example: left 200, width 100, offset 0.3 gives a target of 230; if the previous target
        // was 200, this scrolls by 30.
        float scroll = offset - mGlobalSelectorOffset;
        mGlobalSelectorOffset = offset;

        scrollBy((int) scroll, 0);

        mTabSelectorPosition = position;
        invalidate();
    }

    /**
     * Connects tab bar with view pager.
     *
     * @param viewPager ViewPager
     * @param listener  ViewPager.OnPageChangeListener
     */
    public void connectViewPager(ViewPager viewPager, ViewPager.OnPageChangeListener listener) {

        mViewPager = viewPager;
        mOnPageChangeListener = listener;
        mInternalOnPageChangeListener = new InternalOnPageChangeListener();
        // This replaces any listener already set on the pager. The caller's listener still gets
        // every event through the internal delegate.
        viewPager.setOnPageChangeListener(mInternalOnPageChangeListener);

        if (viewPager.getAdapter() != null) {
            mTabContainer.removeAllViews();
            mTabs.clear();

            PagerAdapter adapter = viewPager.getAdapter();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                // Page titles must be String instances (or null); any other CharSequence fails
                // this cast. Without an adapter, the existing tabs are kept.
                Tab tab = new Tab((String) adapter.getPageTitle(i));
                addTab(tab);
            }

            // Passing false syncs the bar to the pager's current page without setting the page
            // back on the pager.
            if (count > 0) {
                setSelectedTabImpl(viewPager.getCurrentItem(), false);
            }
        }
    }

    /**
     * Sets tab text appearance.
     *
     * @param textAppearance int
     */
    public void setTabAppearance(int textAppearance) {
        // Applies only to tabs created after this call; existing tabs keep their appearance.
        mTabAppearance = textAppearance;
    }

    /**
     * Sets selected text appearance.
     *
     * @param textAppearance int
     */
    public void setTabSelectedAppearance(int textAppearance) {
        mTabSelectedAppearance = textAppearance;
    }

    /**
     * Enables divider between tabs.
     *
     * @param enable boolean
     */
    public void setTabDividerEnabled(boolean enable) {

        mTabDividerEnabled = enable;
        TabDividerEnabler tabDiv = TabDividerEnabler.createInstance();
        if (tabDiv != null) {
            if (enable) {
                tabDiv.enableDividers(mTabContainer, getResources().getDrawable(mTabDividerRef));
            } else {
                tabDiv.disableDividers(mTabContainer);
            }
        }
    }

    /**
     * Sets selector enabled state.
     *
     * @param enable boolean
     */
    public void setTabSelectorEnabled(boolean enable) {
        mTabSelectorEnabled = enable;

        if (!enable) {
            mPaint = null;
        } else {
            mPaint = new Paint();
            mPaint.setColor(mTabSelectorColor);
        }
        invalidate();
    }

    /**
     * Sets the selector color.
     *
     * @param color int
     */
    public void setTabSelectorColor(int color) {
        mTabSelectorColor = color;
        if (mPaint != null) {
            mPaint.setColor(mTabSelectorColor);
            invalidate();
        }
    }

    /**
     * Sets the selector height.
     *
     * @param height int
     */
    public void setTabSelectorHeight(int height) {
        // Height is in pixels.
        mTabSelectorHeight = height;
        if (mTabSelectorEnabled) {
            invalidate();
        }
    }

    /**
     * Sets the tab divider icon resource id. This icon is drawn between each two tabs.
     *
     * @param ref int
     */
    public void setTabDividerRef(int ref) {
        // Takes effect only the next time dividers are enabled.
        mTabDividerRef = ref;
    }

    /**
     * @return total count of tabs
     */
    public int getTabCount() {
        return mTabs.size();
    }

    /**
     * Sets the tab selection listener.
     *
     * @param listener OnTabSelectedListener
     */
    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mOnTabSelectedListener = listener;
    }

    /**
     * Tab structure.
     */
    public static class Tab {

        private String name;
        private TextView tabView;

        public Tab(String name) {
            this.name = name;
        }
    }

    /**
     * Click listener which switches to the clicked tab.
     */
    private class OnTabClickListenerInternal implements OnClickListener {

        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            setSelectedTab(index);
        }
    }

    /**
     * ViewPager page change listener. Updates the tab bar and delegates
     * events to the connected listener.
     */
    private class InternalOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // false here keeps the pager from being set again from inside its own callback.
            setSelectedTabImpl(position, false);

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Drives both the selector slide and the auto-scroll while the user swipes.
            setTabSelectorPosition(position, positionOffset);

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Tab selected listener.
     */
    public interface OnTabSelectedListener {
        void onTabSelectedListener(int selectedTab, View tabView);
    }

    /**
     * Works with android divider between views.
     */
    private static abstract class TabDividerEnabler {

        /**
         * Creates instance.
         *
         * @return TabDividerEnabler
         */
        public static TabDividerEnabler createInstance() {
            return new TabDividerEnabler11();
        }

        public abstract void enableDividers(LinearLayout layout, Drawable divider);

        public abstract void disableDividers(LinearLayout layout);
    }

    /**
     * Implementation for API 11 and higher.
     */
    private static class TabDividerEnabler11 extends TabDividerEnabler {

        private TabDividerEnabler11() {
            super();
        }

        @Override
        @TargetApi(11)
        public void enableDividers(LinearLayout layout, Drawable divider) {
            // Dividers are drawn only between tabs, not before the first or after the last.
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            layout.setDividerDrawable(divider);
        }

        @Override
        @TargetApi(11)
        public void disableDividers(LinearLayout layout) {
            // The divider drawable is left set, so enabling again reuses it unless replaced.
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
    }
}
