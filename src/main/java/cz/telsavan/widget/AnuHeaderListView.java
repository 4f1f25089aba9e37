package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * Holds a ListView with the header laid over it. The list's first item is an empty holder view as
 * tall as the header, so the first real row starts just below the header. As the list scrolls, the
 * header is moved up until only its minimum height is left.
 */
public class AnuHeaderListView extends RelativeLayout {

	/**
	 * Constant to set that header won't scroll
	 */
	public final static int HEADER_NO_SCROLL = -1;
	/**
	 * Constant to set that header will be scrolled fully till gets hidden
	 */
	public final static int HEADER_FULLL_SCROLL = 0;

	private HeaderScroller mHeaderScroller;

	private ListView mListView;
	private View mHeaderView;

	/**
	 * minimum height to what can header scroll
	 */
	private int mHeaderMinHeight = 0;

	/**
	 * max height of header
	 */
	private int mHeaderMaxHeight = 0;

	/**
	 * until which offset header can scroll back
	 */
	private int mMaxHeaderScrollHeight;

	/**
	 * if scrolled, you'll see shadow on top edge of {@link mHeaderMinHeight}
	 */
	private GradientDrawable mShadowDrawable;

	/**
	 * height of the shadow at the bottom you'll see till list won't be scrolled
	 * for {@link mMaxScrollShadowHeight} pixels
	 */
	private int mMaxScrollShadowHeight = 7;// dps

	/**
	 * final header offset, how much is the header scrolled down, 0 - unscrolled
	 */
	private int mHeaderOffset;

	/**
	 * top offset for a shadow to be all the time shown on the bottom of the
	 * header, shadow will be shown after extending the list some offset (
	 * {@link mMaxScrollShadowHeight})
	 */
	private int mShadowOffset = 0;

	/**
	 * holder for a ListView, offsets the ListView under the header, to we'ill
	 * see the header in front of a list
	 */
	private View mOffsetHolderView;

	/**
	 * id of a view on header, where holder can be pinned to by
	 * {@link #setHeader(View, int)}
	 */
	private int mHeaderFrontViewRes;

	/**
	 * default constructor
	 * 
	 * @param context
	 */
	public AnuHeaderListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * default constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public AnuHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * default constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AnuHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * init views, assign {@link HeaderScroller}, create shadow drawable gradient
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// createInstance always returns HeaderScroller11, so the header is moved by translation.
		mHeaderScroller = HeaderScroller.createInstance(context);
		mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { Color.parseColor("#70000000"), Color.parseColor("#00000000") });

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts the shadow height from dp to pixels, truncating. For example, 7 dp at density
		// 2.0 gives 14 px.
		mMaxScrollShadowHeight = (int) (mMaxScrollShadowHeight * dm.density);

		mOffsetHolderView = new View(context);

		mListView = new ListView(context);
		// The holder takes list position 0, so firstVisibleItem is 0 exactly while the holder is
		// still on screen.
		mListView.addHeaderView(mOffsetHolderView);
		mListView.setOnScrollListener(new ScrollListener());

		// The list is added first, so a header added later by setHeader is drawn on top of it.
		addView(mListView);
	}

	/**
	 * set header view, scroller will be working when scrolling list with fixed
	 * header height till you'll get to the {@code headerFrontViewId}
	 * 
	 * @param headerView
	 * @param headerFrontViewId
	 *            id of a view, where header will be scrolled to by 'pushed' back
	 * @see #HEADER_FULLL_SCROLL
	 * @see #HEADER_NO_SCROLL
	 */
	public void setHeader(View headerView, int headerFrontViewId) {
		// The sizes of the header and front view are not known until the next measure pass, which
		// runs measureHeader.
		mHeaderView = headerView;
		mHeaderFrontViewRes = headerFrontViewId;
		addView(headerView);
	}

	/**
	 * set minimum height for a header, how much can header scroll from full to
	 * minimum
	 * 
	 * @param pixels
	 */
	public void setMinHeaderHeight(int pixels) {
		mHeaderMinHeight = pixels;
		// Uses mHeaderMaxHeight as it stands now, which is 0 before the first measure.
		// measureHeader recomputes mMaxHeaderScrollHeight on every measure, but it only overwrites
		// mHeaderMinHeight when a front view id is set.
		mMaxHeaderScrollHeight = mHeaderMaxHeight - mHeaderMinHeight;
	}

	/**
	 * get ListView which scrolls under the header
	 * 
	 * @return
	 */
	public ListView getListView() {
		return mListView;
	}

	/**
	 * get header view, the one scrolled up/down
	 * 
	 * @return
	 */
	public View getHeaderView() {
		return mHeaderView;
	}

	/**
	 * measure header to know its height and scrolling offsets
	 */
	private void measureHeader() {
		// return if no header was found
		if (mHeaderView == null) {
			return;
		}

		// Runs after super.onMeasure, so the header's measured height is current.
		mHeaderMaxHeight = mHeaderView.getMeasuredHeight();
		// no scroll offset
		if (mHeaderFrontViewRes == HEADER_NO_SCROLL) {
			mMaxHeaderScrollHeight = 0;
			// full scroll offset
		} else if (mHeaderFrontViewRes == HEADER_FULLL_SCROLL) {
			mMaxHeaderScrollHeight = mHeaderMaxHeight;
			// scroll until frontView
		} else {
			// The front view id must exist in this layout's tree; otherwise findViewById returns
			// null and this throws. For example, a 200 px header with a 56 px front view gives a
			// scroll range of 144 px.
			mHeaderMinHeight = findViewById(mHeaderFrontViewRes).getMeasuredHeight();
			mMaxHeaderScrollHeight = mHeaderMaxHeight - mHeaderMinHeight;
		}

		// The holder is as tall as the full header, so the list content starts right under it.
		AbsListView.LayoutParams headerHolderParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mHeaderMaxHeight);
		mOffsetHolderView.setLayoutParams(headerHolderParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Applies the header height again as a minimum if the holder's measured height has drifted
		// from it.
		if (mOffsetHolderView.getMeasuredHeight() != mHeaderMaxHeight) {
			// just ensure that the minimum height is set for super-size lists
			mOffsetHolderView.setMinimumHeight(mHeaderMaxHeight);
			mOffsetHolderView.requestLayout();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// The shadow is painted after the children, so it lies over both the header and the list.
		super.draw(canvas);

		// shadow can be shown for the header from a list scroll offset 0
		// (offset from a header front view id which is hidden, top of a list)
		if (mShadowOffset >= (mHeaderMaxHeight - mHeaderMinHeight)) {
			// The shadow height is how far the list has scrolled past the header's scroll range,
			// capped at mMaxScrollShadowHeight. With a range of 144, shadowOffset 150 gives 6 px;
			// 200 gives 14 px at density 2.0.
			int maxScrollTo = mShadowOffset - mMaxHeaderScrollHeight;
			// maximum offset
			maxScrollTo = maxScrollTo >= mMaxScrollShadowHeight ? mMaxScrollShadowHeight : maxScrollTo;

			mShadowDrawable.setBounds(0, mHeaderMinHeight, getWidth(), mHeaderMinHeight + maxScrollTo);
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureHeader();
	}

	/**
	 * header scroller for various API
	 * 
	 */
	private static abstract class HeaderScroller {
		static HeaderScroller createInstance(Context context) {
			return new HeaderScroller11();
		}

		abstract void scrollHeader(View headerView, int scrollBy);
	}

	@SuppressLint("NewApi")
	private static class HeaderScroller11 extends HeaderScroller {
		@Override
		void scrollHeader(View headerView, int scrollBy) {
			if (headerView != null) {
				headerView.setTranslationY(scrollBy);
			}
		}
	}

	private static class HeaderScroller9 extends HeaderScroller {
		@Override
		void scrollHeader(View headerView, int scrollBy) {
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) headerView.getLayoutParams();
			// move the header by its top margin instead of translation
			params.setMargins(0, scrollBy, 0, 0);
			headerView.requestLayout();
		}
	}

	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			float scrollTo;
			int shadowOffset = 0;
			// first visible item is behind header
			if (firstVisibleItem != 0) {
				scrollTo = -mMaxHeaderScrollHeight;// hide with shadow
				shadowOffset = mHeaderMaxHeight;// show shadow
			} else {
				// scroll offset from list top edge, till it goes off the screen
				if (mListView.getChildAt(0) != null) {
					// While it is visible, child 0 is the holder. Its top becomes negative as the
					// list moves up, so y = -50 moves the header up 50 px.
					int y = mListView.getChildAt(0).getTop();
					shadowOffset = -y;
					scrollTo = y;
					// don't scroll out
					if (scrollTo < -mMaxHeaderScrollHeight) {
						// Clamps at the scroll range so the minimum height stays visible. With a
						// range of 144, y = -180 becomes -144.
						scrollTo = -mMaxHeaderScrollHeight;
					}
				} else {
					// No child has been laid out yet, so the header stays at rest.
					scrollTo = 0;
				}
			}

			// scroll the header
			mHeaderScroller.scrollHeader(mHeaderView, (int) scrollTo);
			// keep track of the header offset
			if (mHeaderOffset != -scrollTo) {
				mHeaderOffset = -(int) scrollTo;
			}

			// check if shadow offset changed,then redraw the list
			if (shadowOffset != mShadowOffset) {
				mShadowOffset = shadowOffset;
				invalidate();
			}
		}

	}
}
