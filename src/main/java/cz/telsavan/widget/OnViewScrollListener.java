package cz.telsavan.widget;

/** Told when a view's content scrolls, with the new and the old scroll position. */
public interface OnViewScrollListener {
    void onScrollChanged(int x, int y, int oldX, int oldY);
}
