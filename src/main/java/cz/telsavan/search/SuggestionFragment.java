/*
 * Shows search suggestions in a list fragment that appears and disappears with a SearchView. The
 * nested helper listens to the search view: expanding it or gaining focus builds and configures a
 * fragment, then puts it in the container on the back stack; collapsing it or submitting a query
 * pops the back stack. Each fragment registers its inner listener with the view's suggestion
 * provider, so found suggestions refill its adapter, and list clicks go to the external listener
 * along with the current query. Helper and fragment share the current-fragment reference, and the
 * fragment's onDetach clears it so the helper can later show a new one.
 */
package cz.telsavan.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.LinkedList;
import java.util.List;

public class SuggestionFragment extends Fragment {

	public static class SuggestionFragmentHelper implements SearchView.OnVisibilityChangeListener, SearchView.OnQueryTextListener {

		private AppCompatActivity mActivity;
		private int mFragmentContainerId;
		private SearchView mSearchView;
		/**
		 * The fragment currently shown, or null; set when one is shown, and cleared on collapse,
		 * on submit, or by the fragment's own onDetach.
		 */
		private SuggestionFragment mSuggestionFragment;
		private SearchView.OnSuggestionListener mSuggestionListener;
		/**
		 * Layout settings copied into each new fragment; a list id of 0 means the layout's root
		 * view is the list itself.
		 */
		private int mSuggestionFragmentLayout = R.layout.fragment_suggestions;
		private int mSuggestionListViewId = 0;

		public SuggestionFragmentHelper(AppCompatActivity activity, SearchView searchView,
				AbstractSuggestionProvider suggestionProvider, int fragmentContainerId) {
			mActivity = activity;
			mFragmentContainerId = fragmentContainerId;
			setSearchView(searchView, suggestionProvider);
		}

		public void setSearchView(SearchView searchView, AbstractSuggestionProvider suggestionProvider) {
			mSearchView = searchView;
			mSearchView.setSuggestionProvider(suggestionProvider, null);
			// Add Suggestion Fragment on expanded
			mSearchView.setOnVisibilityChangeListener(this);
			// The helper receives both visibility and query events, and these drive every show and
			// remove below.
			mSearchView.setOnQueryTextListener(this);
		}

		@Override
		public void onCollapsed() {
			removeSuggestionFragment();
			mSuggestionFragment = null;
		}
		
		@Override
		public void onExpanded() {
			mSuggestionFragment = showSuggestionFragment();
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// NOP
			return false;
		}


		@Override
		public boolean onQueryTextSubmit(String query) {
			// Remove suggestion fragment
			removeSuggestionFragment();
			mSuggestionFragment = null;
			return false;
		}

		@Override
		public void onQueryCleared(boolean clearOnlyFocus) {
			// Keeping the suggestion fragment visible
			if (mSuggestionFragment != null) {
				// Only the list contents are emptied; the fragment stays on the back stack.
				mSuggestionFragment.clear();
			}
		}
		
		@Override
		public void onBackKeyClear() {
			
		}
		
		@Override
		public void onFocusCleared() {
			
		}
		
		@Override
		public void onQueryTextFocusCleared() {
			
		}

		@Override
		public void onFocusObtained() {
			// Show the suggestion fragment if none is shown yet
			if (mSuggestionFragment == null) {
				// The null check keeps repeated focus changes from stacking a second fragment over
				// one already shown.
				mSuggestionFragment = showSuggestionFragment();
			}
		}

		/**
		 * Add Suggestion fragment into the fragment container and onto the back stack.
		 */
		private SuggestionFragment showSuggestionFragment() {
			// Every setter runs before commit because onCreateView runs only after the transaction
			// executes, and it reads the layout ids and the adapter.
			SuggestionFragment sf = new SuggestionFragment();
			sf.setSuggestionAdapter(new SimpleSuggestionAdapter(mActivity, 0, new LinkedList<Suggestion>()));
			sf.setSearchView(mSearchView);
			sf.setOnSuggestionListener(mSuggestionListener);
			sf.setFragmentLayout(mSuggestionFragmentLayout, mSuggestionListViewId);
			sf.setHelper(this);
			
			FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
			// replace removes whatever fragment is in the container; popping this back stack entry
			// restores it.
			trans.replace(mFragmentContainerId, sf);
			trans.addToBackStack("suggestFragment");
			trans.commit();

			return sf;
		}

		/**
		 * Remove suggestion fragment by popping the back stack.
		 */
		private void removeSuggestionFragment() {
			// popBackStack is asynchronous and pops the top entry; the popped fragment's onDetach
			// then closes the search view.
			mActivity.getSupportFragmentManager().popBackStack();
		}

		/**
		 * The fragment already shown is updated too, because a fragment only receives the listener
		 * when it is created.
		 */
		public void setSuggestionListener(SearchView.OnSuggestionListener l) {
			mSuggestionListener = l;
			if (mSuggestionFragment != null) {
				mSuggestionFragment.setOnSuggestionListener(l);
			}
		}

		public SearchView getSearchView() {
			return mSearchView;
		}

		public SuggestionFragment getSuggestionFragment() {
			return mSuggestionFragment;
		}
		
		/**
		 * Sets the layout for the suggestion fragment container and the suggestions list
		 */
		public void setFragmentLayout(int layoutResId, int suggestionsListId) {
			// Affects only fragments created afterwards; a fragment already shown keeps the layout
			// it was inflated with.
			mSuggestionFragmentLayout = layoutResId;
			mSuggestionListViewId = suggestionsListId;
		}
	}
	
	
	
	private SuggestionFragmentHelper mHelper;
	private ListView mListView;
	private SimpleSuggestionAdapter mSuggestionAdapter;
	private SearchView mSearchView;
	private InternalSuggestionProviderListener mInternalSuggestionListener = new InternalSuggestionProviderListener();
	private SearchView.OnSuggestionListener mExternalSuggestionListener;
	private int mSuggestionFragmentLayout = R.layout.fragment_suggestions;
	private int mSuggestionListViewId = 0;
	private View mMainLayout;

	public SuggestionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the resource root's layout params are not
		// resolved against the container.
		mMainLayout = inflater.inflate(mSuggestionFragmentLayout, null);
		//If a custom layout has been set, look up the list view inside it; otherwise the layout is the list view itself.
		if(mSuggestionFragmentLayout != R.layout.fragment_suggestions && mSuggestionListViewId != 0) {
			mListView = (ListView) mMainLayout.findViewById(mSuggestionListViewId);
		} else {
			// With the default layout, or with a custom layout whose list id is 0, the root view
			// must itself be a ListView or this cast fails.
			mListView = (ListView) mMainLayout;
		}
		mListView.setAdapter(mSuggestionAdapter);
		mListView.setOnItemClickListener(mInternalSuggestionListener);
		
		return mMainLayout;
	}
	
	private void setFragmentLayout(int thisFragmentLayout, int listViewId) {
		mSuggestionFragmentLayout = thisFragmentLayout;
		mSuggestionListViewId = listViewId;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Detaching happens when the back stack entry is popped, including by the back key, so
		// closing the view here keeps it in step with the removed list.
		if (mSearchView != null) {
			mSearchView.close();
		}
		// The identity check stops an older fragment that detaches late from clearing the helper's
		// reference to a newer one.
		if (mHelper != null && mHelper.mSuggestionFragment == this) {
			mHelper.mSuggestionFragment = null;
		}
	}

	private void setSuggestionAdapter(SimpleSuggestionAdapter adapter) {
		mSuggestionAdapter = adapter;
		// With notify-on-change on, each add or clear refreshes the list at once.
		mSuggestionAdapter.setNotifyOnChange(true);
		if (mListView != null) {
			mListView.setAdapter(mSuggestionAdapter);
		}
	}
	
	public View getMainLayout() {
		return mMainLayout;
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	public void setSuggestions(List<Suggestion> suggestions) {
		if (mSuggestionAdapter == null) {
			return;
		}
		// The adapter is emptied and refilled one item at a time; if no adapter is set yet, the
		// results are dropped.
		mSuggestionAdapter.clear();
		for(Suggestion sugg : suggestions) {
			mSuggestionAdapter.add(sugg);
		}
	}

	public void clear() {
		mSuggestionAdapter.clear();
	}
	
	public void setSearchView(SearchView searchView) {
		mSearchView = searchView;
		mSearchView.setCloseOnBackKey(false);
		// Registers this fragment's inner listener with the search view's provider, so each
		// onSuggestionsFound result reaches setSuggestions.
		mSearchView.getSuggestionProvider().setSuggestionProviderListener(mInternalSuggestionListener);
	}
	
	private void setOnSuggestionListener(SearchView.OnSuggestionListener listener) {
		mExternalSuggestionListener = listener;
	}

	private void setHelper(SuggestionFragmentHelper helper) {
		mHelper = helper;
	}

	private class InternalSuggestionProviderListener implements AdapterView.OnItemClickListener, AbstractSuggestionProvider.SuggestionProviderListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Forward click events
			if (mExternalSuggestionListener != null) {
				// The click position indexes the adapter that backs this list.
				Suggestion suggestion = mSuggestionAdapter.getItem(position);
				mExternalSuggestionListener.onSuggestionClick(mSearchView.getQuery(), suggestion);
			}
		}

		@Override
		public void onSuggestionsFound(String query, List<Suggestion> suggestions) {
			setSuggestions(suggestions);
		}
	}

}
