/*
 * Sets up an image gallery page for the detail screen. Scaling and fit-to-view are switched on at
 * creation, and the large memory class is read and logged. The home menu item is reported as
 * handled without any further action.
 */
package cz.obrirel.sreality.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cz.telsavan.util.Log;
import cz.obrirel.sreality.widget.ImageGalleryFragment;

/**
 * Fragment containing image gallery
 */
public class DetailGalleryFragment extends ImageGalleryFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setImageScalingEnabled(true);
        setScaleImageToFit(true);

        // getActivity() is used without a null check; the fragment is attached by the time
        // onCreate runs.
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // The large memory class is the approximate heap limit in megabytes for an app that
        // requests a large heap; here it is only logged.
        int memClass = am.getLargeMemoryClass();
        Log.d("Memory", "memory %d", memClass);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isValid = false;
        // Returns true only for the home item, which stops that event here; any other item returns
        // false, so other handlers still get it.
        if (item.getItemId() == android.R.id.home) {
            isValid = true;
            /* Back navigation */
        }
        return isValid;
    }

    @Override
    public boolean onBack() {
        return super.onBack();
    }
}
