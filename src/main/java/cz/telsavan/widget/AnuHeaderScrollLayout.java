package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A FrameLayout whose first added child is the scrollable view and whose second is the header.
 * Because the header is added later, it is drawn on top. Any further children are ignored.
 * Removing a child does not clear these references.
 */
public class AnuHeaderScrollLayout extends FrameLayout {

	/**
	 * Constant to set that header won't scroll
	 */
	public final static int HEADER_NO_SCROLL = -1;
	/**
	 * Constant to set that header will be scrolled fully till gets hidden
	 */
	public final static int HEADER_FULLL_SCROLL = 0;

	private HeaderScroller mHeaderScroller;

	private View mScrollableView;
	private View mHeaderView;

	/**
	 * minimum height to what can header scroll
	 */
	private int mHeaderMinHeight = 0;

	/**
	 * max height of header
	 */
	private int mHeaderHeight = 0;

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
	 * {@link #setHeaderFronView(int)}
	 */
	private int mHeaderFrontViewRes;

	/**
	 * default constructor
	 * 
	 * @param context
	 */
	public AnuHeaderScrollLayout(Context context) {
		this(context, null);
	}

	/**
	 * default constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public AnuHeaderScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * default constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AnuHeaderScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHeaderScroller = HeaderScroller.createInstance(context);
		mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { Color.parseColor("#70000000"), Color.parseColor("#00000000") });

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mMaxScrollShadowHeight = (int) (mMaxScrollShadowHeight * dm.density);

		mOffsetHolderView = new View(context);

		// onChildViewAdded fires after the child is already counted, so a count of 1 means the
		// first child. Calling setOnHierarchyChangeListener again would replace this listener and
		// stop children being picked up.
		OnHierarchyChangeListener listener = new OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				// first child is the scrollable view, second one the header
				if (getChildCount() == 1) {
					setScrollableView(child);
				} else if (getChildCount() == 2) {
					setHeaderView(child);
				}
			}
		};
		setOnHierarchyChangeListener(listener);
	}

	/**
	 * header view - the second attached child
	 * 
	 * @param headerView
	 */
	private void setHeaderView(View headerView) {
		this.mHeaderView = headerView;
	}

	/**
	 * scrollable view - the first attached child
	 * 
	 * @param scrollableView
	 */
	private void setScrollableView(View scrollableView) {
		this.mScrollableView = scrollableView;
		// setup scrollable listener
		if (scrollableView instanceof ListView) {
			// Only ListView and AnuWebView get a scroll listener. With any other child, the header
			// never moves.
			setListViewScrollable((ListView) scrollableView);
		} else if (scrollableView instanceof AnuWebView) {
			setWebViewScrollable((AnuWebView) scrollableView);
		}
	}

	/**
	 * setup {@link ListView}s scrollable listener
	 * 
	 * @param listView
	 */
	private void setListViewScrollable(ListView listView) {
		// The constructor registers itself as the list's scroll listener, replacing any earlier
		// one.
		new ListViewScrollListener(listView);
		listView.addHeaderView(mOffsetHolderView);
	}

	/**
	 * setup {@link AnuWebView}s scrollable listener
	 * 
	 * @param webView
	 */
	private void setWebViewScrollable(AnuWebView webView) {
		// For a web view no holder row is added. measureHeader instead passes the header height to
		// setTopOffset.
		webView.addOnViewScrollListener(new ScrollListener());
	}

	/**
	 * set id of a view on header, where header will be scrolled to by 'pushed'
	 * back
	 * 
	 * @param headerFrontViewId
	 * @see #HEADER_FULLL_SCROLL
	 * @see #HEADER_NO_SCROLL
	 */
	public void setHeaderFronView(int headerFrontViewId) {
		// Takes effect on the next measure. Until this is called, the id is 0, which equals
		// HEADER_FULLL_SCROLL.
		mHeaderFrontViewRes = headerFrontViewId;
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
	 * get scrollable view, one that you see under a header
	 * 
	 * @return
	 */
	public View getScrollableView() {
		return mScrollableView;
	}

	/**
	 * measure header to know its height and scrolling offsets
	 */
	private void measureHeader() {
		// return if no header was found
		if (mHeaderView == null) {
			return;
		}

		mHeaderHeight = mHeaderView.getMeasuredHeight();
		// no scroll offset
		if (mHeaderFrontViewRes == HEADER_NO_SCROLL) {
			mMaxHeaderScrollHeight = 0;
			// full scroll offset
		} else if (mHeaderFrontViewRes == HEADER_FULLL_SCROLL) {
			mMaxHeaderScrollHeight = mHeaderHeight;
			// scroll until frontView
		} else {
			// The front view id must be found in this layout, or this throws.
			mHeaderMinHeight = findViewById(mHeaderFrontViewRes).getMeasuredHeight();
			mMaxHeaderScrollHeight = mHeaderHeight - mHeaderMinHeight;
		}

		// Only a ListView or an AnuWebView gets holder params; with any other scrollable child the
		// holder is not used and keeps none.
		ViewGroup.LayoutParams headerHolderParams = null;

		// if we have ListView we will use AbsListView.LayoutParams
		if (mScrollableView instanceof ListView) {
			headerHolderParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderHeight);
		} else if (mScrollableView instanceof AnuWebView) {
			headerHolderParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mHeaderHeight);
			AnuWebView webView = (AnuWebView) mScrollableView;
			webView.setTopOffset(mHeaderHeight);
		}

		if (headerHolderParams != null) {
			mOffsetHolderView.setLayoutParams(headerHolderParams);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOffsetHolderView.getMeasuredHeight() != mHeaderHeight) {
			// just ensure that the minimum height is set for super-size lists
			mOffsetHolderView.setMinimumHeight(mHeaderHeight);
			mOffsetHolderView.requestLayout();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// shadow can be shown for the header from a list scroll offset 0
		// (offset from a header front view id which is hidden, top of a list)
		if (mShadowOffset >= (mHeaderHeight - mHeaderMinHeight)) {
			// Same shadow rule as in AnuHeaderListView. With a range of 144, shadowOffset 150
			// gives a 6 px shadow, capped at mMaxScrollShadowHeight.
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
	 * get measured header height
	 * 
	 * @return
	 */
	public int getHeaderHeight() {
		// Stays 0 until a measure pass has run with a header present.
		return mHeaderHeight;
	}

	/**
	 * header scroller for various API
	 * 
	 */
	private static abstract class HeaderScroller {
		static HeaderScroller createInstance(Context context) {
			// Always returns the translation-based scroller.
			return new HeaderScroller11();
		}

		/**
		 * scroll header by
		 * 
		 * @param headerView
		 * @param scrollBy
		 */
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

	@SuppressWarnings("unused")
	private static class HeaderScroller9 extends HeaderScroller {
		@Override
		void scrollHeader(View headerView, int scrollBy) {
			// move the header by its top margin, gravity has to be set to top
			// as params are set from code
			FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) headerView.getLayoutParams();
			params.topMargin = scrollBy;
			params.gravity = Gravity.TOP;
			headerView.setLayoutParams(params);
			headerView.requestLayout();
			headerView.invalidate();
			headerView.getParent().requestLayout();
			((View) headerView.getParent()).invalidate();
		}
	}

	/**
	 * scroll listener for {@link ListView}
	 * 
	 */
	private class ListViewScrollListener implements AbsListView.OnScrollListener {

		private ListView mListView;

		public ListViewScrollListener(ListView listView) {
			this.mListView = listView;
			listView.setOnScrollListener(this);
		}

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
				shadowOffset = mHeaderHeight;// show shadow
			} else {
				// scroll offset from list top edge, till it goes off the screen
				if (mListView.getChildAt(0) != null) {
					// Child 0 is the holder while firstVisibleItem is 0. Its negative top is how
					// far the list has scrolled.
					int y = mListView.getChildAt(0).getTop();
					shadowOffset = -y;
					scrollTo = y;
					// don't scroll out
					if (scrollTo < -mMaxHeaderScrollHeight) {
						// Clamps so the front view stays visible. With a range of 144, y = -180
						// becomes -144.
						scrollTo = -mMaxHeaderScrollHeight;
					}
				} else {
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

	/**
	 * scroll listener for {@link AnuWebView}
	 * 
	 */
	private class ScrollListener implements OnViewScrollListener {
		@Override
		public void onScrollChanged(int x, int y, int oldX, int oldY) {

			// Here mHeaderOffset holds the translation itself, which is zero or negative. With a
			// range of 144, y = 300 gives -144 and an overscrolled y = -10 gives 0. Under
			// HEADER_NO_SCROLL the range is 0, so the header never moves.
			mHeaderOffset = -y;
			
			if (y > mMaxHeaderScrollHeight) {
				mHeaderOffset = -(mMaxHeaderScrollHeight);
			} else if (y < 0) {
				mHeaderOffset = 0;
			}
			mHeaderScroller.scrollHeader(mHeaderView, mHeaderOffset);
		}
	}
}
