/*
 * Keeps a list of the AnuFragments currently attached, which AnuFragment fills and empties from
 * its onAttach and onDetach. The back key is offered first to the visible attached fragments in
 * attach order, then to an optional FragmentFlowController, and only then to the default handling.
 * Configuration changes are passed on to the controller before super. Started and resumed flags
 * follow the lifecycle callbacks, and the log helpers tag each message with the runtime subclass's
 * simple name.
 */
package cz.telsavan.app;

import android.content.res.Configuration;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import cz.telsavan.util.Log;

import java.util.LinkedList;

public class AnuActivity extends AppCompatActivity {

	/**
	 * Attach order decides which fragment gets the back key first; getAttachedFragments returns
	 * this same list, not a copy.
	 */
	private LinkedList<AnuFragment> mAttachedFragments;
	private FragmentFlowController mFragmentFlowController;
	private boolean mResumed;
	private boolean mStarted;
	
	public AnuActivity() {
		mAttachedFragments = new LinkedList<>();
	}

	protected void onAttachedAnuFragment(AnuFragment fragment) {
		mAttachedFragments.add(fragment);

		// The options menu is rebuilt only when the fragment adds menu items.
		if (fragment.hasOptionsMenu()) {
			supportInvalidateOptionsMenu();
		}
	}

	protected void onDetachedAnuFragment(AnuFragment fragment) {
		mAttachedFragments.remove(fragment);

		if (fragment.hasOptionsMenu()) {
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			for (AnuFragment f : mAttachedFragments) {
				// Hidden fragments are skipped; the first fragment whose onBack returns true
				// consumes the key.
				if (f.isVisible() && f.onBack()) {
					return true;
				}
			}

			// The controller's back() returns false once its back stack is empty, so the key then
			// falls through to super.
			if (mFragmentFlowController != null && mFragmentFlowController.back()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void performFragmentFlowControllerBack() {}

	public void setFragmentFlowController(FragmentFlowController controller) {
		mFragmentFlowController = controller;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mFragmentFlowController != null) {
			// The controller keeps a copy of the configuration so fragments later popped from its
			// back stack receive it.
			mFragmentFlowController.onConfigurationChanged(newConfig);
		}

		super.onConfigurationChanged(newConfig);
	}

	public void log_v(String format, Object... args) {
		Log.v(getClass().getSimpleName(), format, args);
	}

	public void log_d(String format, Object... args) {
		Log.d(getClass().getSimpleName(), format, args);
	}

	public void log_i(String format, Object... args) {
		Log.i(getClass().getSimpleName(), format, args);
	}

	public void log_w(String format, Object... args) {
		Log.w(getClass().getSimpleName(), format, args);
	}

	public void log_e(String format, Object... args) {
		Log.e(getClass().getSimpleName(), format, args);
	}

	LinkedList<AnuFragment> getAttachedFragments() {
		return mAttachedFragments;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set after super returns and cleared after super.onPause, so it is true only between
		// those calls.
		mResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStarted = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStarted = false;
	}

	public boolean isActivityResumed() {
		return mResumed;
	}

	public boolean isActivityStarted() {
		return mStarted;
	}
}
