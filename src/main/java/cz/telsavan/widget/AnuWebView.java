package cz.telsavan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** A WebView that reports its scrolling to listeners and keeps its page clear of a header of the given height. */
public class AnuWebView extends WebView {

    private final List<OnViewScrollListener> mScrollListeners = new ArrayList<>();

    public AnuWebView(Context context) {
        super(context);
    }

    public AnuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnViewScrollListener(OnViewScrollListener listener) {
        mScrollListeners.add(listener);
    }

    /** The page's content starts this many pixels lower (applied to the page shown now). */
    public void setTopOffset(int px) {
        float cssPx = px / getResources().getDisplayMetrics().density;
        evaluateJavascript("document.body.style.paddingTop='" + cssPx + "px'", null);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        for (OnViewScrollListener listener : mScrollListeners) {
            listener.onScrollChanged(x, y, oldX, oldY);
        }
    }
}
