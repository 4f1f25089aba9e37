/*
 * Extends the view pager adapter with lifecycle hooks, so that a hosting fragment can pass its own
 * start, resume, pause, stop, destroy, configuration and state-saving events on to the adapter.
 */
package cz.obrirel.sreality.fragment;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Base class for PageViewAdapter class in detail screen.
 */
public abstract class CustomPagerAdapter extends PagerAdapter {

    public abstract void onConfigurationChanged(Configuration newConfig);

    /**
     * The host puts its own keys (list, type, count, startPos) into this same Bundle first, so an
     * implementation must use other keys.
     */
    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onLoadInstanceState(Bundle savedInstanceState);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroyView();

    public abstract void onResume();

    public abstract void onDestroy();

    public abstract void onPause();
}
