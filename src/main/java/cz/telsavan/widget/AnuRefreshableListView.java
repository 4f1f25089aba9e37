/*
 * Extends ListView with a pull-to-refresh header and an optional pinned section header. A
 * LinearLayout holding the inflated refresh header is added as the list's first header, and
 * onLayout hides it with a negative top margin. onTouchEvent watches each drag: once the list is
 * at its top and the finger has moved down past a density-scaled threshold, further moves go to
 * onPullToRefresh, which opens or closes the header and reports progress to OnRefreshListListener.
 * On release, checkRefreshableHeaderState either starts refresh() or animates the header away, and
 * the animation's end resets it. When a SectionListAdapter is set and section drawing is on,
 * draw() paints the current section header over the top row.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view s možností implementovat hlavičku obnovy seznamu.
 * Hlavička obnovy seznamu může obsahovat element s id podle atributu anuRefreshHeaderTitle,
 * na základě tohoto elementu se vypočítá výška, o kterou bude hlavička posunuta nahoru.
 */
public class AnuRefreshableListView extends ListView {

    /**
     * Pull distance in dp that the finger must travel down from the touch start before moves
     * switch from scrolling the list to moving the refresh header; init scales it by display
     * density.
     */
    private static final int PULL_TO_REFRESH_TRASHOLD = 40;
    /**
     * Offset o který se posouvá hlavička obnovy seznamu
     */
    private int mRefreshHeaderOffset = 0;
    /**
     * Layout obsahující hlavičku obnovy seznamu.
     */
    private LinearLayout mRefreshHeaderContainer;
    private int mMaxHiddenHeight = 0;
    /**
     * Pixels of the refresh header kept hidden. It is measured once in onLayout or supplied by
     * setInvisibleRefresh, and zero means not yet measured.
     */
    private int mRefreshHeaderHeight = 0;
    /**
     * Y of the previous touch event; each ACTION_MOVE measures its step against it.
     */
    private float mScrollY = 0;
    /**
     * Threshold in pixels, for example 40 dp at density 2.0 gives 80 px.
     */
    private float mPullToRefreshTrashhold = 0;
    /**
     * Y where the current gesture began, used for the threshold test.
     */
    private float mTouchStartY = 0;
    /**
     * Id of a view inside the header whose height is left out of the hidden part, so it stays on
     * screen; 0 hides the whole header.
     */
    private int mRefreshHeaderTitle;
    /**
     * SM_Extended lets the list scroll normally; SM_Own sends every move to onPullToRefresh until
     * the finger lifts or the gesture is cancelled.
     */
    private ScrollMode mScrollMode = ScrollMode.SM_Extended;
    /**
     * Once cleared by a move made away from the list's top, it stays false for the rest of that
     * gesture, so that gesture can't start a pull; up and cancel set it back to true.
     */
    private boolean mTopPosition = true;
    private boolean mPullToRefreshEnabled = true;
    /**
     * View pro hlavičku seznamu
     */
    private View mRefreshHeaderView;
    private OnRefreshListListener mOnRefreshListListener;
    /**
     * Set by refresh() and cleared only by resetRefreshHeader; while it is true, a full pull on
     * release does not call refresh again.
     */
    private boolean mRefreshing = false;
    /**
     * Je zamknuta hlavička po zarolování
     */
    private boolean mLockHeaderOnRefresh = true;
    /**
     * Obnova seznamu bez zobrazení hlavičky
     */
    private boolean mInvisibleRefresh = false;
    private RefreshHeaderListener mRefreshHeaderListener;
    /**
     * Pozice aktuálního záhlaví sekce
     */
    private int mSectionHeaderPosition = -2;
    /**
     * Záhlaví seznamu
     */
    private View mSectionHeaderView;
    /**
     * Šířka záhlaví seznamu
     */
    private int mSectionHeaderWidth;
    /**
     * Výška záhlaví seznamu
     */
    private int mSectionHeaderHeight;
    /**
     * Výška oddělovací čáry
     */
    private int mDividerHeight = 0;
    /**
     * Korekce výšky dělící čáry
     */
    private int mDividerCorrection = -1;
    /**
     * Zda má SectionListAdapter
     */
    private boolean mHasSectionListAdapter = false;
    /**
     * Zda se mají kreslit nadpisy seznamu
     */
    private boolean mDrawSectionHeader = false;
    /**
     * Doba animace hlavičky obnovy seznamu
     */
    public static final int REFRESH_HEADER_ANIMATION_DURATION = 250;
    /**
     * Layout inflated as the refresh header. The one-argument constructor uses the default layout,
     * and the others read it from anuRefreshHeader.
     */
    private int mRefreshHeaderRes;

    public AnuRefreshableListView(Context context) {
        super(context);
        mRefreshHeaderRes = R.layout.layout_refresh_header;
        init(context);
    }

    public AnuRefreshableListView(Context context,
                                  AttributeSet attrs) {
        super(context, attrs);
        // Must run before init, because init inflates mRefreshHeaderRes.
        readStyleParameters(context, attrs);
        init(context);
    }

    public AnuRefreshableListView(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        readStyleParameters(context, attrs);
        init(context);
    }

    /**Načítá parametry vlastního stylu*/
    private void readStyleParameters(final Context context, final AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnuRefreshableListView);
        try {
            mRefreshHeaderRes = a.getResourceId(R.styleable.AnuRefreshableListView_anuRefreshHeader, R.layout.layout_refresh_header);
            mRefreshHeaderTitle = a.getResourceId(R.styleable.AnuRefreshableListView_anuRefreshHeaderTitle, 0);
            // Defaults to false here, so the field's initial true applies only to the one-argument
            // constructor.
            mLockHeaderOnRefresh = a.getBoolean(R.styleable.AnuRefreshableListView_anuLockHeaderOnRefresh, false);
        } finally {
            // Recycled in finally, so the TypedArray is returned even if a lookup throws.
            a.recycle();
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPullToRefreshTrashhold = PULL_TO_REFRESH_TRASHOLD * getResources().getDisplayMetrics().density;

        mRefreshHeaderContainer = new LinearLayout(context);
        // Inflated without a parent, so list-item layout params are set on it before it is added.
        mRefreshHeaderView = inflater.inflate(mRefreshHeaderRes, null);
        mRefreshHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mRefreshHeaderContainer.addView(mRefreshHeaderView);
        // Added as a non-selectable header, so it sits at list position 0, and any adapter set
        // later is wrapped in a HeaderViewListAdapter.
        addHeaderView(mRefreshHeaderContainer, null, false);
    }

    /**
     * Decides when a drag at the list's top turns into moving the refresh header. Every event is
     * still passed on to ListView, so normal scrolling and clicks keep working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPullToRefreshEnabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mScrollY = ev.getY();
                    mTouchStartY = mScrollY;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Positive dy means the finger moved up; for example, previous Y 300 and
                    // current Y 320 give dy -20, a 20 px pull down.
                    int dy = (int) (mScrollY - ev.getY());
                    mScrollY = ev.getY();
                    if (mScrollMode == ScrollMode.SM_Extended) {
                        // The list is at its top only when position 0 is the first child and
                        // starts at the view's top edge.
                        if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0) {
                            mTopPosition &= true;
                        } else {
                            mTopPosition = false;
                        }

                        if (mTopPosition) { // Je v horní části listu
                            // The switch needs a downward step and a total drag of at least the
                            // threshold: start 100, now 190 and threshold 80 pass. The scroll bar
                            // is hidden while the header is dragged.
                            if (dy < 0 && mScrollY - mTouchStartY >= mPullToRefreshTrashhold) {
                                setVerticalScrollBarEnabled(false);
                                mScrollMode = ScrollMode.SM_Own;
                            }
                        }
                    } else {
                        // In SM_Own every move, up or down, goes to the header.
                        onPullToRefresh(dy);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Checked before the mode is reset, so a released pull can trigger a refresh
                    // or hide the header.
                    checkRefreshableHeaderState();
                    mScrollMode = ScrollMode.SM_Extended;
                    mTopPosition = true;
                    setVerticalScrollBarEnabled(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture never triggers a refresh. A partly shown header is
                    // animated away unless a refresh is running.
                    if (!mRefreshing && mRefreshHeaderOffset > 0) {
                        hideRefreshHeader();
                    }
                    mScrollMode = ScrollMode.SM_Extended;
                    mTopPosition = true;
                    setVerticalScrollBarEnabled(true);
                    break;
            }
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Kontroluje zda zarolovat hlavičku obnovy list
     * Pokud je plně zobrazená hlavička, tak se seznam obnovuje
     * Pokud je zobrazený pouze kousek hlavičky, tak se hlavička schová
     * Pokud je hlavička schovaná, nic se neprovádí.
     */
    protected void checkRefreshableHeaderState() {
        // Refresh needs the offset to equal the hidden height exactly; onPullToRefresh clamps it
        // to that value, so a full pull reaches it.
        if (mRefreshHeaderOffset == mRefreshHeaderHeight) { // Nastal povel k obnovení
            // Voláme obnovení seznamu
            if (!mRefreshing) {
                refresh();
            }
            if (!mLockHeaderOnRefresh) { // Pokud není zamknutá hlavička, tak ji znovu zarolujeme
                hideRefreshHeader();
            }
        } else if (mRefreshHeaderOffset > 0) { // Uvolnil se dotyk a hlavička obnovení seznamu je zobrazená jen částečně
            hideRefreshHeader();
        }
    }

    /**
     * Measures the refresh header after the first layout and hides it with a negative top margin.
     * It also drops the cached section header, so drawHeader measures it again at the new size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // In invisible mode the height comes from setInvisibleRefresh, so it is not measured; the
        // header view is collapsed to zero height instead.
        if (mRefreshHeaderHeight == 0 && !mInvisibleRefresh) { // Ještě není nastavená výška hlavičky obnovení
            if (mRefreshHeaderTitle > 0) {
                View refreshTitleView = findViewById(mRefreshHeaderTitle);
                // For example, a 120 px header with a 40 px title view hides 80 px and leaves 40
                // px on screen.
                mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight() - refreshTitleView.getMeasuredHeight();
            } else {
                mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight();
            }
            MarginLayoutParams layoutParams = (MarginLayoutParams) mRefreshHeaderView.getLayoutParams();
            // Includes any offset already pulled, so a header measured during a drag keeps its
            // shown part.
            layoutParams.setMargins(0, -(mRefreshHeaderHeight - mRefreshHeaderOffset), 0, 0);
            mRefreshHeaderView.setLayoutParams(layoutParams);
        } else if (mInvisibleRefresh) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) mRefreshHeaderView.getLayoutParams();
            layoutParams.height = 0;
            mRefreshHeaderView.setLayoutParams(layoutParams);
        }
        // The value -2 marks no cached section header, which makes drawHeader rebuild it; draw
        // then compares against -1, so it hides no row.
        mSectionHeaderPosition = -2;
        mSectionHeaderView = null;
        mSectionHeaderHeight = 0;
        mSectionHeaderWidth = 0;
        mDividerHeight = getDividerHeight();
        mDividerCorrection = mDividerHeight == -1 ? -1 : 0;
    }

    /**
     * Passes zero as both maximum overscroll distances, so the list never overscrolls; pulling
     * past the top is shown by the refresh header instead.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 0, 0, isTouchEvent);
    }

    /**Vnitřní metoda zarolování hlavičky seznemu*/
    private void onPullToRefresh(int dy) {
        // Moves only while the header can still open (pulling down, not yet full) or close
        // (pushing up, still partly open). For example, height 80, offset 70 and dy -20 give 90,
        // which is clamped to 80.
        if (mRefreshHeaderOffset < mRefreshHeaderHeight && dy < 0 || mRefreshHeaderOffset > 0 && dy > 0) {
            mRefreshHeaderOffset += -dy;
            if (mRefreshHeaderOffset >= mRefreshHeaderHeight) { // Hlavička obnovení seznamu je už celá zobrazená
                mRefreshHeaderOffset = mRefreshHeaderHeight;
            } else if (mRefreshHeaderOffset < 0) {
                mRefreshHeaderOffset = 0;
            }

            if (!mInvisibleRefresh) {
                // The margin is minus the part still hidden: offset 30 of 80 gives a top margin of
                // -50.
                setHeaderOffset(-(mRefreshHeaderHeight - mRefreshHeaderOffset));
            }
            if (mOnRefreshListListener != null) {
                // Progress is the shown fraction (30 of 80 gives 0.375), and canRefresh is passed
                // as false.
                mOnRefreshListListener.onPullToRefresh((float) mRefreshHeaderOffset / mRefreshHeaderHeight, mRefreshHeaderOffset, false);
            }
        }
        // Keeps the list on its first row on each pulled move, so the drag moves the header
        // instead of scrolling the rows.
        setSelection(0);
    }

    /**
     * Startuje metodu pro obnovu seznamu
     */
    public final void refresh() {
        // Set before the listener runs, so a later release cannot start a second refresh until
        // resetRefreshHeader clears it.
        mRefreshing = true;
        if (mOnRefreshListListener != null) {
            mOnRefreshListListener.onRefresh();
        }
    }

    /**
     * Nastaví horní okraj hlavičky obnovy seznamu
     */
    private void setHeaderOffset(int top) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) mRefreshHeaderView.getLayoutParams();
        layoutParams.setMargins(0, top, 0, 0);
        mRefreshHeaderView.setLayoutParams(layoutParams);
        // Requesting layout on the container makes the new margin take effect.
        mRefreshHeaderContainer.requestLayout();
    }

    /**
     * Closes the header without animation, clears the refreshing flag and zeroes the offset. The
     * hide animation ends here too.
     */
    public void resetRefreshHeader() {
        if (!mInvisibleRefresh) {
            setHeaderOffset(-mRefreshHeaderHeight);
        }
        mRefreshing = false;
        mRefreshHeaderOffset = 0;
    }

    /**
     * Enables refresh without a visible header. headerHeight becomes the pull distance needed to
     * reach a refresh, onLayout collapses the header view and margin updates are skipped.
     */
    public void setInvisibleRefresh(int headerHeight) {
        mInvisibleRefresh = true;
        mRefreshHeaderHeight = headerHeight;
    }

    /**
     * Animates only when the header container is the first child on screen; otherwise it resets at
     * once. The whole list slides up by the shown offset, and the listener resets the margin at
     * the end.
     */
    public final void hideRefreshHeader() {
        if (mRefreshHeaderContainer == getChildAt(0) && !mInvisibleRefresh) {
            Animation animation = new TranslateAnimation(0, 0, 0, -mRefreshHeaderOffset);
            animation.setDuration(REFRESH_HEADER_ANIMATION_DURATION);
            animation.setAnimationListener(new HeaderAnimationListener());
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(false);
            animation.setFillBefore(true);
            animation.setFillEnabled(true);
            startAnimation(animation);
        } else { // Pro jistotu
            resetRefreshHeader();
        }
    }

    /**
     * For the length of the slide, it enlarges the list's own height by the shown header offset,
     * then restores the saved height when the slide ends.
     */
    private class HeaderAnimationListener implements Animation.AnimationListener {
        private int mOriginHeight;

        @Override
        public void onAnimationStart(Animation animation) {
            ViewGroup.LayoutParams params = getLayoutParams();
            mOriginHeight = params.height;
            // For example, an 800 px list with 80 px of header shown becomes 880 px while it
            // slides up 80 px.
            params.height = getHeight() + mRefreshHeaderOffset;
            setLayoutParams(params);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setSelection(0);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = mOriginHeight;
            setLayoutParams(params);
            // The height is restored and the header reset before the hide listener runs, so the
            // listener sees the closed state.
            resetRefreshHeader();
            if (mRefreshHeaderListener != null) {
                mRefreshHeaderListener.onRefreshHeaderHide();
            }
        }
    }

    public void setOnRefreshListListener(OnRefreshListListener listener) {
        mOnRefreshListListener = listener;
    }

    public void enablePullToRefresh(boolean enabled) {
        mPullToRefreshEnabled = enabled;
    }

    public boolean isPullToRefreshEnabled() {
        return mPullToRefreshEnabled;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Records whether drawHeader may cast the wrapped adapter to SectionListAdapter.
        if (adapter instanceof SectionListAdapter) {
            mHasSectionListAdapter = true;
        }
    }

    /**
     * Hides the row just after the cached section header while the list draws, so it is not
     * painted under the pinned copy. Scroll bars are left out of super.draw and drawn last, so
     * they stay above the pinned header.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mHasSectionListAdapter && mDrawSectionHeader) {
            int position = getFirstVisiblePosition();
            if (position == mSectionHeaderPosition + 1) {
                getChildAt(0).setVisibility(View.INVISIBLE);
            }
            setVerticalScrollBarEnabled(false);
            super.draw(canvas);
            drawHeader(canvas);
            if (position == mSectionHeaderPosition + 1) {
                getChildAt(0).setVisibility(View.VISIBLE);
            }
            setVerticalScrollBarEnabled(true);
            onDrawScrollBars(canvas);
        } else {
            super.draw(canvas);
        }
    }

    private void drawHeader(Canvas canvas) {
        // The cast relies on the refresh header having been added, which makes getAdapter return a
        // HeaderViewListAdapter.
        final SectionListAdapter sectionAdapter = (SectionListAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter();
        if (sectionAdapter.isEmpty()) {
            mSectionHeaderPosition = -2;
            return;
        }
        int firstVisibleItem = getFirstVisiblePosition();
        // List position 0 is the refresh header, so no section header is pinned over it.
        if (firstVisibleItem == 0) {//Zobrazuje se začátek seznamu
            mSectionHeaderPosition = -2;
            return;
        }
        // Subtracting 1 turns the list position into a position in the wrapped adapter; -1 means
        // no section header comes before it.
        int position = sectionAdapter.getHeaderForPosition(firstVisibleItem - 1);
        if (position == -1) {
            mSectionHeaderPosition = -2;
            return;
        }

        // Builds and measures the header view only when the section changes, and reuses it on
        // later frames.
        if (mSectionHeaderPosition != position) {
            mSectionHeaderPosition = position;
            mSectionHeaderView = sectionAdapter.getView(position, null, null);
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT,
                    MeasureSpec.UNSPECIFIED);
            mSectionHeaderView.measure(widthMeasureSpec, heightMeasureSpec);

            mSectionHeaderWidth = mSectionHeaderView.getMeasuredWidth();
            mSectionHeaderHeight = mSectionHeaderView.getMeasuredHeight() + mDividerCorrection;
            mSectionHeaderView.layout(0, 0, mSectionHeaderWidth, mSectionHeaderHeight);
        }
        int top = mDividerCorrection;
        int nextSectionPosition = firstVisibleItem;
        if (nextSectionPosition < getAdapter().getCount()) {
            View nextSectionHeaderView = getChildAt(0);

            // The wrapped position firstVisibleItem is the row just below the top row. When that
            // row starts a new section, the pinned header is pushed up: a top-row bottom of 30
            // with a 50 px header gives top -20.
            SectionListItem nextSectionHeaderData = (SectionListItem) sectionAdapter.getItem(nextSectionPosition);
            if (nextSectionHeaderData.isSectionHeader()) {
                /**
                 * Pokud se záhlaví dalšího bloku dostává do pole zobrazování,
                 * potom je nutné aktuální záhlaví posunout nahoru
                 */
                int dy = nextSectionHeaderView.getBottom();
                if (dy < mSectionHeaderView.getHeight()) {
                    top = dy - mSectionHeaderView.getHeight();
                }
            }
        }
        // When the top row is the section header itself and still sits lower than the edge, the
        // pinned copy follows it down.
        if (position == firstVisibleItem - 1) {
            View view = getChildAt(0);
            int dy = view.getTop();
            if (dy > 0) {
                top = dy;
            }
        }

        canvas.save();
        canvas.translate(0, top);
        // The clip keeps drawing within the measured header size.
        canvas.clipRect(0, 0, mSectionHeaderWidth, mSectionHeaderHeight);
        mSectionHeaderView.draw(canvas);
        canvas.restore();
    }

    /**
     * Získat původní adaptér bez hlavičky v pozici nula
     *
     * @return Adaptér původní data
     */
    public ListAdapter getOriginalAdapter() {
        ListAdapter listAdapter = getAdapter();
        if (listAdapter instanceof HeaderViewListAdapter) {
            listAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        }
        return listAdapter;
    }

    public void setRefreshHeaderListener(RefreshHeaderListener refreshHeaderListener) {
        mRefreshHeaderListener = refreshHeaderListener;
    }

    public interface RefreshHeaderListener {

        void onRefreshHeaderHide();
    }

    public interface OnRefreshListListener {

        void onRefresh();

        void onReset();

        /**
         * progress is offset divided by the hidden header height, and offset is the number of
         * header pixels shown.
         */
        void onPullToRefresh(float progress, int offset, boolean canRefresh);
    }

    private enum ScrollMode {

        SM_Extended, SM_Own
    }
}
