package cz.telsavan.app;

import android.app.Activity;
import android.content.res.Configuration;

public abstract class FlowFragment extends AnuFragment {

	private Configuration mLastConfiguration;
	private boolean mPropagateConfigurationOnAttach = false;

	/**
	 * Should this fragment be kept in back stack when another fragment is shown.
	 *
	 * @return true if fragment should be kept in back stack
	 */
	public boolean keepInBackStack() {
		// When this returns false, showFragment does not push the fragment, so going back skips
		// over it.
		return true;
	}

	/**
	 * Should we keep this fragment in Android's fragment manager back stack. Usually fragments
	 * are always kept only by {@link FragmentFlowController}, but if you want to control
	 * transactions by yourself, then you should return true.
	 *
	 * @return true if we should keep this fragment also in {@link androidx.fragment.app.FragmentManager}
	 */
	public boolean keepInFragmentManager() {
		// When this returns false, the fragment's FragmentManager entry is popped as soon as
		// another fragment is shown, unless it is the main fragment.
		return false;
	}

	/**
	 * Returns whether this fragment is unique. Unique means, that there is only one this fragment
	 * in back stack at one moment.
	 *
	 * @return true if is unique
	 */
	public boolean isUnique() {
		return false;
	}

	/**
	 * Called when fragment is shown by {@link FragmentFlowController#showFragment}.
	 */
	public void onShow() {}

	/**
	 * If fragment pushed its context to back stack, then this method should return it.
	 * This method will be called just before pushing fragment to back stack.
	 *
	 * @return any object set as a context
	 */
	public Object getBackStackContext() {
		return null;
	}

	/**
	 * We are pushing this fragment to back stack.
	 */
	public void onBackStackPush() {}

	/**
	 * We are popping this fragment from back stack.
	 *
	 * @param context context set by {@link FlowFragment#getBackStackContext()}
	 */
	public void onBackStackPop(Object context) {}

	/**
	 * We are removing fragment from back stack.
	 */
	public void onBackStackRemove() {}

	/**
	 * {@link FragmentFlowController} is dismissing this fragment, either by going back or by
	 * {@link FragmentFlowController#clearBackStack()}.
	 */
	public void onFlowControllerDismiss() {}

	/**
	 * Called on configuration change, or on attach if the change arrived while the fragment
	 * was not attached to an activity.
	 *
	 * @param configuration current configuration
	 */
	public void onAnuConfigurationChanged(Configuration configuration) {}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		// Stored even when delivered directly, so that it can be replayed on a later attach.
		mLastConfiguration = newConfig;

		if (getActivity() == null) {
			// The flow controller may call this on a back stack fragment that is currently
			// detached. The call is therefore deferred to onAttach.
			mPropagateConfigurationOnAttach = true;

		} else {
			onAnuConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The flag is cleared, so a deferred configuration is delivered on one attach only.
		if (mPropagateConfigurationOnAttach) {
			mPropagateConfigurationOnAttach = false;
			onAnuConfigurationChanged(mLastConfiguration);
		}
	}
}
