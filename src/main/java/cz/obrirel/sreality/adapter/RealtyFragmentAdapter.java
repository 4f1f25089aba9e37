/*
 * Pager adapter that builds and manages RealtyDetailFragment pages itself, without a fragment
 * manager. instantiateItem creates a page for a position or reuses a live one, inflates its view
 * with the given inflater, adds it to the container and tags the view with the fragment, so
 * isViewFromObject can match them. Because these fragments are not managed, the host must forward
 * lifecycle events through the matching methods here. Pages created while started or resumed get
 * onStart and onResume replayed, tracked by mStarted and mResumed. destroyItem stores a page's
 * state under its position, and instantiateItem hands that state back when the page is rebuilt;
 * onLoadInstanceState takes effect only for pages created after it is called.
 */
package cz.obrirel.sreality.adapter;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.util.Log;
import cz.obrirel.sreality.data.RealtyDetail;
import cz.obrirel.sreality.fragment.BaseFragment;
import cz.obrirel.sreality.fragment.CustomPagerAdapter;
import cz.obrirel.sreality.fragment.DetailFragment;
import cz.obrirel.sreality.fragment.RealtyDetailFragment;
import cz.obrirel.sreality.widget.CustomFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealtyFragmentAdapter extends CustomPagerAdapter {
	
	/**
	 * Weak reference to the host fragment; once it has been collected, get() returns null and
	 * pages receive null as their host.
	 */
	private WeakReference<BaseFragment> mFragment;
    private Map<Integer,RealtyDetail> mDetails = new HashMap<Integer,RealtyDetail>();
    
    /**
     * Only the start position's URL is stored, in the constructor; lookups for any other position
     * return null.
     */
    private Map<Integer,String> mUrls = new HashMap<Integer,String>();
    
    private ImageViewLoader mImageLoader;
    
    
    private OnLoadDetail mListener = new OnLoadDetail();
    
    private LayoutInflater mLayoutInflater;
    private Bundle mSavedState = new Bundle();
    /**
     * Live pages by position: instantiateItem adds entries and destroyItem removes them.
     */
    private Map<Integer, CustomFragment> mCustomFragments = new HashMap<Integer, CustomFragment>();
    
    
   
    
    DetailFragment.DT_TYPE mType = DetailFragment.DT_TYPE.DT_ESTATES;
    
    private int mCount;
    private int mStartPosition;
    

    private boolean mResumed;
	private boolean mStarted;

    /**
     * Create fragment adapter
     * 
     * @param inflater layout inflater
     */
    public RealtyFragmentAdapter(LayoutInflater inflater, BaseFragment fragment, ImageViewLoader imageLoader, List<String> urls,int count,int startPosition,DetailFragment.DT_TYPE type,String id) {
        super();
        mLayoutInflater = inflater;
        mImageLoader = imageLoader;
        // urls must contain an entry at startPosition, or get throws.
        mUrls.put(startPosition, urls.get(startPosition));
        mFragment  = new  WeakReference<BaseFragment>(fragment);
        mCount = count;
        mStartPosition=startPosition;
        mType = type;
    }
    
    public CustomFragment getItem(int position) {
    	return getFragmentBasedOnPosition(position);
    }
    
    /**
     * Returns the live page for position when there is one; otherwise it returns a new page that
     * is not stored in mCustomFragments and has no view yet. In both cases the host, loader,
     * listener and detail are bound again.
     */
    private CustomFragment getFragmentBasedOnPosition (int position) {
    	CustomFragment customFragment;
    	//znovu pouziju fragment vytvoreny pro dany index
    	if((customFragment =mCustomFragments.get(position))==null){
    		customFragment = new RealtyDetailFragment();
    	} else {
        	Log.d("RealtyAdapter", "reuse fragment %s", customFragment.toString());    		
    	}
    	customFragment.setFragment(mFragment.get());
    	((RealtyDetailFragment)customFragment).setImageLoader(mImageLoader);
    	((RealtyDetailFragment)customFragment).setOnLoadDetailListener(mListener);
    	((RealtyDetailFragment)customFragment).setDetail(mUrls.get(position),mDetails.get(position),position,mType);
    	return customFragment;
    }
    
    public RealtyDetail getDetail(int position) {
    	return mDetails.get(position);
    }
    
    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity match: instantiateItem sets each page view's tag to the fragment object it
        // returns.
        return view.getTag() == object;
    }
    
    @Override
	public int getItemPosition(Object object) {

		RealtyDetailFragment f = ((RealtyDetailFragment)object);
    	Log.d("RealtyDetail", "getItemDetail %s",f.toString());
    	// Before the default position result is returned, the page is bound again to the URL and
    	// detail stored for its own position.
    	int position = f.getPosition();
    	f.setDetail(mUrls.get(position),mDetails.get(position),position,mType);
		return super.getItemPosition(object);
	}
    
  
    
    public CustomFragment getItemOnPosition(int position) {
    	return (RealtyDetailFragment)mCustomFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	//zkusi najitit uz vytvoreny fragmen pro dany index
    	
    	RealtyDetailFragment fragment;
    	if (mCustomFragments != null && mCustomFragments.get(position) != null) {

    		// Reusing a live page re-adds its existing view instead of inflating a new one.
    		fragment = (RealtyDetailFragment)mCustomFragments.get(position);
    		View view = fragment.getView();
        	view.setTag(fragment);

            container.addView(view);
    	} else {
    		fragment = new RealtyDetailFragment();
    		((RealtyDetailFragment)fragment).setImageLoader(mImageLoader);
    		((RealtyDetailFragment)fragment).setOnLoadDetailListener(mListener);
    		((RealtyDetailFragment)fragment).setDetail(mUrls.get(position),mDetails.get(position),position,mType);

    		Bundle state = null;
    		if (mSavedState != null) {
    			// The stashed state is removed once it is taken, so it is applied to only one
    			// rebuild of the page.
    			state = mSavedState.getBundle(String.valueOf(position));
    			mSavedState.remove(String.valueOf(position));
    		}
        	fragment.setFragment(mFragment.get());
    		View view = fragment.onCreateView(mLayoutInflater, null, state);
        	mCustomFragments.put(position, fragment);
        	view.setTag(fragment);

            container.addView(view);
    	}
    	// u takto vysobekoveho fragmentu musime thit metody
    	// zivotniho cyklu
    	if (mStarted)
    		fragment.onStart();
    	if (mResumed)
    		fragment.onResume();
    	
    	Log.d("RealtyDetail"," xxx init Detail %d %s",position,fragment.toString());
        return fragment;
    }
    
    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		
		Log.d("RealtyFragmentAdapter","xxx destroy fragment %d %s",position,object.toString());
		CustomFragment fragment = (CustomFragment) object;
		// ulozime jeho state
		if (mSavedState != null) {
			Bundle state = new Bundle();
			fragment.onSaveInstanceState(state);
			mSavedState.putBundle(String.valueOf(position), state);
		}

		fragment.onPause();
		fragment.onStop();
        fragment.onDestroyView();
        // a spucime na gc
		mCustomFragments.remove(position);
		View view = ((RealtyDetailFragment)fragment).getView();
		// The view may be null after onDestroyView, so it is checked before untagging it and
		// removing it from the container.
		if (view != null) {
			view.setTag(null);
			Log.d("RealtyFragmentAdapter","destroy remove from contaier fragment %d %s",position,object.toString());
			 container.removeView(view);
		}
    }

    /**
     * Notify all fragments about onResume event
     */
    public void onResume() {
    	mResumed = true;
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onResume();
        }
    }

    /**
     * Notify all fragments about onPause event
     */
    public void onPause() {
    	mResumed = false;
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onPause();
        }
    }

    /**
     * Notify all fragments about onStart event
     */
    public void onStart() {
    	mStarted = true;
    	for (CustomFragment fragment : mCustomFragments.values()) {
    		fragment.onStart();
    	}
    }

    /**
     * Notify all fragments about onStop event
     */
    public void onStop() {
    	mStarted = false;
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onStop();
        }
    }

    /**
     * Notify all fragments about onSaveInstanceState event
     */
    public void onSaveInstanceState(Bundle outState) {
        // Stashed pages go first and live pages overwrite them; the fragment's own keys are left
        // alone.
        if (mSavedState != null)
            for (String key : mSavedState.keySet())
                if (TextUtils.isDigitsOnly(key))
                    outState.putBundle(key, mSavedState.getBundle(key));
        // Live pages use the same decimal position keys as destroyItem, so onLoadInstanceState can
        // pass this bundle straight back as the stash.
        for (Map.Entry<Integer,CustomFragment> entry : mCustomFragments.entrySet()) {
            Bundle state = new Bundle();
            entry.getValue().onSaveInstanceState(state);
            outState.putBundle(String.valueOf(entry.getKey()), state);
        }
    }

    /**
     * Notify all fragments about onLoadInstanceState event
     */
    public void onLoadInstanceState(Bundle savedInstanceState) {
    	// The bundle given becomes the stash itself; its digit keys are read back as page states,
    	// and other keys are never looked up.
    	if (savedInstanceState == null)
    		mSavedState = new Bundle();
    	else
    		mSavedState = savedInstanceState;
    }

    /**
     * Notify all fragments about onDestroyView event
     */
    public void onDestroyView() {
    	for (CustomFragment fragment : mCustomFragments.values()) {
    		fragment.onDestroyView();
    	}
    }

    /**
     * Notify all fragments about onDestroy event
     */
    public void onDestroy() {
    	for (CustomFragment fragment : mCustomFragments.values()) {
    		fragment.onDestroy();
    	}
    }

    /**
     * Notify all fragments about onConfigurationChanged event
     */
    public void onConfigurationChanged(Configuration newConfig) {
        for (CustomFragment fragment : mCustomFragments.values()) {
            fragment.onConfigurationChanged(newConfig);
        }
    }

	/**
     * Get fragment corresponding to current index
     */
    public CustomFragment getFragment(int currentItem) {
    	return mCustomFragments.get(currentItem);
    }
    
	    public boolean onBackPressed() {
	        // Always false, so back presses are never consumed here.
	        return false;
	    }
	    
	   
	    
	    /**
	     * Listener handed to every page; both of its callbacks are empty.
	     */
	    private class OnLoadDetail implements RealtyDetailFragment.OnLoadDetailListener {

	        public  synchronized void  onLoadSuccess(int p,RealtyDetail detail) {
	        }

			@Override
			public void onLoadIteratorSuccess(int position, String prevItem,
					String selectID, String nextItem, String estateHash) {
			}
	    }
}
