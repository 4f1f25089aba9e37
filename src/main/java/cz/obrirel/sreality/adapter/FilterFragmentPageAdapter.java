/*
 * Pages a list of CustomFragment objects in a ViewPager without a FragmentManager. Each page's
 * view is built once through the object's own onCreateView, tagged with that object and added to
 * the container. The host forwards its lifecycle calls here. Start, resume, pause, stop,
 * configuration changes and view teardown reach only pages that have views, while state save,
 * state load and destroy reach every added page. mStarted and mResumed hold the last start and
 * resume state, so a page built later is brought up to it.
 */
package cz.obrirel.sreality.adapter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import cz.obrirel.sreality.widget.CustomFragment;

import java.util.ArrayList;
import java.util.LinkedList;

public class FilterFragmentPageAdapter extends PagerAdapter {

    private ArrayList<CustomFragment> mPages = new ArrayList<>();
    /**
     * Pages whose views exist in the container. The contains check in instantiateItem uses this
     * list, and onDestroyView empties it.
     */
    private LinkedList<CustomFragment> mActivePages = new LinkedList<>();
    private LayoutInflater mLayoutInflater;
    private boolean mResumed;
    private boolean mStarted;

    public FilterFragmentPageAdapter(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
    }

    public void addFragment(CustomFragment fragment) {
        mPages.add(fragment);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Matches by reference against the tag set in instantiateItem, so a view belongs only to
        // its own page object.
        return view.getTag() == o;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return mPages.indexOf(object);
    }

    public CustomFragment getItemOnPosition(int postition){
        return mPages.get(postition);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // pages stay attached once instantiated
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        CustomFragment fragment = mPages.get(position);
        // destroyItem leaves views attached, so a position the pager instantiates again keeps its
        // first view instead of getting a second one.
        if (!mActivePages.contains(fragment)) {
            View view = fragment.onCreateView(mLayoutInflater, null, null);
            view.setTag(fragment);
            container.addView(view);
            // A page built while the host is already started or resumed is caught up in the same
            // order the host uses, start before resume.
            if (mStarted) {
                fragment.onStart();
            }
            if (mResumed) {
                fragment.onResume();
            }
            mActivePages.add(fragment);
        }
        return fragment;
    }

    public void onResume() {
        mResumed = true;
        for (CustomFragment fragment : mActivePages) {
            fragment.onResume();
        }
    }

    public void onPause() {
        mResumed = false;
        for (CustomFragment fragment : mActivePages) {
            fragment.onPause();
        }
    }

    public void onStart() {
        mStarted = true;
        for (CustomFragment fragment : mActivePages) {
            fragment.onStart();
        }
    }

    public void onStop() {
        mStarted = false;
        for (CustomFragment fragment : mActivePages) {
            fragment.onStop();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (CustomFragment fragment : mPages) {
            fragment.onSaveInstanceState(outState);
        }
    }

    public void onLoadInstanceState(Bundle savedInstanceState) {
        for (CustomFragment fragment : mPages) {
            fragment.onLoadInstanceState(savedInstanceState);
        }
    }

    public void onDestroyView() {
        for (CustomFragment fragment : mActivePages) {
            fragment.onDestroyView();
        }
        // After this, instantiateItem builds fresh views for the same page objects.
        mActivePages.clear();
    }

    public void onDestroy() {
        for (CustomFragment fragment : mPages) {
            fragment.onDestroy();
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        for (CustomFragment fragment : mActivePages) {
            fragment.onConfigurationChanged(configuration);
        }
    }

    public CustomFragment getFragment(int position) {
        return mPages.get(position);
    }
}
