package cz.obrirel.sreality.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.fragment.BaseFragment;

/**
 * A page of a pager: not a framework fragment, but an object whose lifecycle and menu calls the pager adapter
 * forwards by hand. It lives inside its host {@link BaseFragment}, which gives it the activity and resources.
 */
public abstract class CustomFragment {

    private BaseFragment mFragment;
    private View mView;
    /** Set by pages that build their layout once and keep it across onCreateView calls. */
    protected boolean mAlreadyCreatedLayout;

    public void setFragment(BaseFragment fragment) {
        mFragment = fragment;
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public Activity getActivity() {
        return mFragment == null ? null : mFragment.getActivity();
    }

    public Resources getResources() {
        return mFragment.getResources();
    }

    public SrealityApplication getSrealityApplication() {
        Activity activity = getActivity();
        return activity == null ? null : (SrealityApplication) activity.getApplication();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mView;
    }

    public View getView() {
        return mView;
    }

    public abstract String getTitle();

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLoadInstanceState(Bundle savedInstanceState) {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public void onPrepareOptionsMenu(Menu menu) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /** The page became the pager's current one. */
    public void onPageSelected() {
    }

    /** Another page became the current one. */
    public void onPageDeselected() {
    }

    /** The page goes back to its first state (the filter was reset). */
    public void onPageResetSetting() {
    }
}
