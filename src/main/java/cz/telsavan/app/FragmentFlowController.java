package cz.telsavan.app;

import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.telsavan.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Keeps its own back stack alongside FragmentManager's. mFragmentBackStack holds only the
 * fragments below the current one, with the top at the end. The main fragment is never added by a
 * transaction, so it is expected to already be in the container.
 */
public class FragmentFlowController {

	private static final boolean LOGBACKSTACK = false;
	private static final String LOGTAG = "FragmentFlowController";

	private FlowFragment mMainFragment;
	private FlowFragment mCurrentFragment;
	private String mCurrentTag;
	private FragmentManager mFragmentManager;
	private AnuActivity mActivity;
	private int mFragmentContainerId;
	private ArrayList<BackStackEntry> mFragmentBackStack;
	/**
	 * Null until the first configuration change. Each back stack entry stores the value it had at
	 * push time.
	 */
	private Configuration mLastConfiguration;

	private int mDefaultEnterAnim = 0;
	private int mDefaultExitAnim = 0;

	private View mFragmentContainerLayout;

	public FragmentFlowController(AnuActivity activity, int container) {
		mActivity = activity;
		mFragmentManager = mActivity.getSupportFragmentManager();
		mFragmentContainerId = container;
		mFragmentBackStack = new ArrayList<>();
		// May be null if the container is not in the activity's current layout. Every use checks
		// for null.
		mFragmentContainerLayout = activity.findViewById(mFragmentContainerId);
	}
	
	public void setMainFragment(FlowFragment mainFragment, boolean show) {
		mMainFragment = mainFragment;

		if (show) {
			// With show false, the main fragment becomes current only later, through back() or
			// clearBackStack().
			mCurrentFragment = mainFragment;
		}
	}

	public FlowFragment getCurrentFragment() {
		return mCurrentFragment;
	}

	/**
	 * Shows fragment with default animations.
	 *
	 * @param fragment fragment
	 * @param tag custom tag for this fragment (null if not needed)
	 */
	public void showFragment(FlowFragment fragment, String tag) {
		showFragment(fragment, tag, mDefaultEnterAnim, mDefaultExitAnim);
	}

	/**
	 * Shows fragment with given animations. Animation might be 0 if there is no animation.
	 *
	 * @param fragment fragment
	 * @param tag custom tag for this fragment (null if not needed)
	 * @param enterAnim enter animation
	 * @param exitAnim exit animation
	 */
	public void showFragment(FlowFragment fragment, String tag, int enterAnim, int exitAnim) {
		
		// The entry captures the fragment's context and the current configuration at push time.
		if (mCurrentFragment != null && mCurrentFragment.keepInBackStack()) {
			mFragmentBackStack.add(new BackStackEntry(mCurrentFragment, mCurrentTag,
					mCurrentFragment.getBackStackContext(), mLastConfiguration));
			mCurrentFragment.onBackStackPush();
		}

		// Each shown non-main fragment adds one FragmentManager entry. Unless the old fragment
		// asks to stay there, its entry is popped before the new one is added.
		if (mCurrentFragment != mMainFragment && mCurrentFragment != null &&
				!mCurrentFragment.keepInFragmentManager()) {
			// pop old fragment
			mFragmentManager.popBackStack();
		}

		showFragmentImpl(fragment, tag, enterAnim, exitAnim);

		mCurrentTag = tag;
		mCurrentFragment = fragment;
		fragment.onShow();

		// All earlier entries of the same class are removed. removeDuplicates then also drops the
		// top entry if it has the current fragment's class.
		if (fragment.isUnique()) {
			Log.i(LOGTAG, "Fragment is unique");
			removeFragmentsFromBackStack(fragment.getClass());
		}
	}

	private void showFragmentImpl(FlowFragment fragment, String tag, int enterAnim, int exitAnim) {
		// The main fragment is not placed by a transaction. Only the container visibility is
		// restored for it.
		if (fragment != mMainFragment) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			// The same pair is used for pop animations, so going back reverses with the same
			// animations.
			ft.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
			ft.replace(mFragmentContainerId, fragment);
			ft.addToBackStack(tag);
			ft.commit();
		}

		if (mFragmentContainerLayout != null) {
			// it may become invisible
			if (mFragmentContainerLayout.getVisibility() == View.GONE) {
				mFragmentContainerLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Instead of directly popping fragment from Android's
	 * {@link androidx.fragment.app.FragmentManager}'s backstack, you can clear all fragments
	 * above defined fragment. If fragment is main fragment, then it will be shown. If main
	 * fragment does not exist, then layout with {@link FragmentFlowController} attached will
	 * be hidden.
	 *
	 * @param tag tag of the fragment
	 * @param inclusive whether this fragment should be popped
	 * @return false if there is no fragment in backstack, true otherwise
	 */
	public boolean back(String tag, boolean inclusive) {
		// With entries [A, B, C] and tag "B", the non-inclusive trim keeps [A, B], and back() then
		// shows B. The inclusive trim keeps [A], and back() shows A. The search runs from the top,
		// so the topmost matching tag wins. If the tag is not found, nothing is trimmed.
		mFragmentManager.popBackStack(tag, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);

		int popIndex = -1;
		boolean found = false;
		for (int i = mFragmentBackStack.size() - 1; i >= 0; --i) {
			if (tag.equals(mFragmentBackStack.get(i).tag)) {
				found = true;
				popIndex = i;
				if (inclusive) {
					--popIndex;
				}
				break;
			}
		}

		// remove from back stack
		if (found) {
			for (int i = mFragmentBackStack.size() - 1; i > popIndex; --i) {
				mFragmentBackStack.remove(i);
			}
		}

		return back();
	}

	/**
	 * Go back in fragment back stack.
	 *
	 * @return false if there is no fragment in back stack, true otherwise
	 */
	public boolean back() {
		// Clears the current fragment even when a main fragment exists. Returning false lets the
		// activity fall back to its default back handling.
		if (mFragmentBackStack.isEmpty()) {
			mCurrentFragment = null;
			mCurrentTag = null;

			if (mMainFragment == null) {
				// there is no main fragment and back stack is empty, hide layout so transparent
				// background will be shown
				if (mFragmentContainerLayout != null) {
					mFragmentContainerLayout.setVisibility(View.GONE);
				}
			}

			// there is no back stack, return false
			return false;
		}

		BackStackEntry entry = mFragmentBackStack.get(mFragmentBackStack.size() - 1);
		mFragmentBackStack.remove(mFragmentBackStack.size() - 1);

		FlowFragment oldFragment = mCurrentFragment;
		// The main fragment never got a FragmentManager entry, so there is nothing to pop for it.
		if (mCurrentFragment != mMainFragment) {
			// pop old fragment
			mFragmentManager.popBackStack();
		}

		backImpl(entry);

		// refresh options menu only if the shown fragment changed
		if (mCurrentFragment != oldFragment) {
			mActivity.supportInvalidateOptionsMenu();
		}

		return true;
	}

	private void backImpl(final BackStackEntry entry) {
		// Must run before mCurrentFragment is replaced, so that the outgoing fragment is the one
		// dismissed.
		mCurrentFragment.onFlowControllerDismiss();

		showFragmentImpl(entry.fragment, entry.tag, mDefaultEnterAnim, mDefaultExitAnim);

		mCurrentTag = entry.tag;
		mCurrentFragment = entry.fragment;
		mCurrentFragment.onBackStackPop(entry.context);

		// Compared by reference. onConfigurationChanged stores a new copy on every change, so a
		// different reference means a change happened since the push. FlowFragment defers the call
		// if the fragment is detached.
		if (entry.configuration != mLastConfiguration) {
			mCurrentFragment.onConfigurationChanged(mLastConfiguration);
		}
	}

	/**
	 * Currently does nothing.
	 *
	 * @param fragment given fragment
	 */
	public void removeFragmentFromBackStack(FlowFragment fragment) {
	}

	public void removeFragmentsFromBackStack(Class<?> fragmentClass) {
		if (mFragmentBackStack.isEmpty()) {
			return;
		}

		LinkedList<BackStackEntry> toRemove = new LinkedList<>();
		for (BackStackEntry entry : mFragmentBackStack) {
			// Exact class match, so subclasses are kept.
			if (entry.fragment.getClass() == fragmentClass) {
				toRemove.add(entry);
			}
		}

		for (BackStackEntry entry : toRemove) {
			mFragmentBackStack.remove(entry);
		}

		removeDuplicates();
	}

	public void removeFragmentsWithContextFromBackStack(Object context) {
		if (context == null) {
			return;
		}

		if (mFragmentBackStack.isEmpty()) {
			return;
		}

		LinkedList<BackStackEntry> toRemove = new LinkedList<>();
		for (BackStackEntry entry : mFragmentBackStack) {
			// Identity comparison, not equals().
			if (entry.context == context) {
				toRemove.add(entry);
			}
		}

		for (BackStackEntry entry : toRemove) {
			mFragmentBackStack.remove(entry);
		}

		removeDuplicates();
	}

	/**
	 * Method can be used before starting new "flow" so back stack is empty before entering
	 * this "flow".
	 */
	public void clearBackStack() {
		// inform current fragment it is being dismissed
		if (!mFragmentBackStack.isEmpty() ||
				(mCurrentFragment != null && mCurrentFragment != mMainFragment)) {
			// The current fragment is not in mFragmentBackStack, so it is told separately.
			mCurrentFragment.onFlowControllerDismiss();
		}

		for (BackStackEntry e : mFragmentBackStack) {
			e.fragment.onFlowControllerDismiss();
		}
		mFragmentBackStack.clear();

		// also remove fragments from Android's backstack
		int count = mFragmentManager.getBackStackEntryCount();
		for (int i = 0; i < count; ++i) {
			mFragmentManager.popBackStack();
		}

		if (mMainFragment != null) {
			// The main fragment is treated as popped back into view, with no context.
			mMainFragment.onBackStackPop(null);
			mCurrentFragment = mMainFragment;
			mCurrentTag = null;
		}

		if (mMainFragment == null) {
			// hide layout if there is no main fragment
			mCurrentFragment = null;
			mCurrentTag = null;
			if (mFragmentContainerLayout != null) {
				mFragmentContainerLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes neighbouring back stack entries with the same fragment and context, and the
	 * last entry if its fragment has the same {@link Class} as the current fragment.
	 */
	private void removeDuplicates() {
		// nothing to check in empty back stack
		if (mFragmentBackStack.isEmpty()) {
			return;
		}

		ArrayList<BackStackEntry> toRemove = new ArrayList<>();
		// Stops one short of the end so that i + 1 stays valid. From each equal adjacent pair the
		// lower entry goes, for example [A, A, B] becomes [A, B].
		for (int i = 0; i < mFragmentBackStack.size() - 1; ++i) {
			BackStackEntry a = mFragmentBackStack.get(i);
			BackStackEntry b = mFragmentBackStack.get(i + 1);
			if (a.fragment == b.fragment && a.context == b.context) {
				toRemove.add(mFragmentBackStack.get(i));
			}
		}

		for (BackStackEntry entry : toRemove) {
			mFragmentBackStack.remove(entry);
		}

		// last check between mFragmentBackStack.last() and mCurrentFragment
		if (!mFragmentBackStack.isEmpty()) {
			BackStackEntry entry = mFragmentBackStack.get(mFragmentBackStack.size() - 1);
			// Compares classes, not instances.
			if (entry.fragment.getClass() == mCurrentFragment.getClass()) {
				mFragmentBackStack.remove(entry);
			}
		}

	}

	private void printDebug() {
		Log.i(LOGTAG, "Back stack:");
		for (BackStackEntry e : mFragmentBackStack) {
			Log.i(LOGTAG, "- Fragment: %s (%s - %s)", e.fragment.getClass().getSimpleName(), e.tag,
					e.context);
		}
	}

	public int getBackStackSize() {
		return mFragmentBackStack.size();
	}

	public void setDefaultAnimations(int enterAnim, int exitAnim) {
		mDefaultEnterAnim = enterAnim;
		mDefaultExitAnim = exitAnim;
	}

	void onConfigurationChanged(Configuration configuration) {
		Log.d(LOGTAG, "New configuration: " + configuration);
		// Copied so that each change yields a new reference, which backImpl compares, and later
		// changes to the caller's object do not alter it.
		mLastConfiguration = new Configuration(configuration);
	}
	
	/**
	 * A snapshot taken when a fragment is pushed, restored by backImpl.
	 */
	private static class BackStackEntry {
		final FlowFragment fragment;
		final String tag;
		final Object context;
		final Configuration configuration;

		public BackStackEntry(FlowFragment fragmentClass, String tag, Object context,
							  Configuration configuration) {
			this.fragment = fragmentClass;
			this.tag = tag;
			this.context = context;
			this.configuration = configuration;
		}
	}
}
