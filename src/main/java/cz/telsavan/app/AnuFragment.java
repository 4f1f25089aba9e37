/*
 * Registers the fragment with its AnuActivity host on attach and unregisters it on detach, so the
 * activity can route the back key to it and refresh the options menu. onBack returns false by
 * default, which lets the key pass on.
 */
package cz.telsavan.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class AnuFragment extends Fragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof AnuActivity) {
			((AnuActivity) activity).onAttachedAnuFragment(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (getActivity() instanceof AnuActivity) {
			((AnuActivity) getActivity()).onDetachedAnuFragment(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressWarnings("unchecked")
	public <T> T getParentActivity() {
		// Unchecked cast; a wrong T fails with ClassCastException where the result is assigned.
		return (T) getActivity();
	}

	public <T extends View> T findView(int id) {
		// Valid only while the fragment has a view, because getView() is null otherwise.
		return getView().findViewById(id);
	}

	public boolean onBack() {
		return false;
	}

	public ActionBar getActionBar() {
		FragmentActivity activity = getActivity();
		if (activity instanceof AppCompatActivity) {
			return ((AppCompatActivity)activity).getSupportActionBar();
		}

		// The host is not an AppCompatActivity.
		return null;
	}
}
