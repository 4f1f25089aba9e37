/*
 * Shows a realty location on the activity's shared map in detail mode, under a toolbar whose
 * navigation button goes back. When an external map application with the package cz.obrirel.mapy
 * is installed, a menu item opens it at the same place. Location and zoom come from setDetail or
 * from the saved bundle, and are read when showMap is called in onCreateView and onResume; onPause
 * hides the map again. If the map is not ready on resume, a listener shows it once the controller
 * exists.
 */
package cz.obrirel.sreality.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.data.RealtyDetail;

public class MapDetailFragment extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    private RealityMapFragmet mMapFragment;
    /**
     * True when the external map package is installed; only then is the open-in-app menu inflated.
     */
    private boolean mIsMapInstalled;
    private Toolbar mToolBar;

    /**
     * Set by setDetail before the view is created, or restored from the saved bundle in
     * onCreateView.
     */
    private AnuLocation mLocation;
    private int mZoom;




    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.map_detail_layout, null);
        RealtyListActivity activity = (RealtyListActivity) getActivity();

        mIsMapInstalled = RealtyListActivity.isApplication(getActivity(), "cz.obrirel.mapy");

        // Toolbar.
        mToolBar = (Toolbar) layout.findViewById(R.id.toolbar);
        mToolBar.setOnMenuItemClickListener(this);
        mToolBar.setNavigationOnClickListener(this);

        // Only if the map application is installed.
        if (mIsMapInstalled) {
            mToolBar.inflateMenu(R.menu.map_detail_menu);
        }

        mToolBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.progress_backgroud));
        mToolBar.setNavigationIcon(R.drawable.ic_arrow_back);    // Back button.
        int statusBarHeight = (int) getResources().getDimension(R.dimen.StatusBarHeigh);
        mToolBar.setPadding(0, statusBarHeight, 0, 0);

        // Restored values replace those from setDetail and are read before the first showMap call
        // below.
        if (savedInstanceState != null) {
            mLocation = (AnuLocation) savedInstanceState.getParcelable("location");
            mZoom = savedInstanceState.getInt("zoom");
        }

        ((RealtyListActivity) getActivity()).showMap(RealityMapFragmet.MapMode.MAPMODE_DETAIL,
                                                           mLocation,
                                                           mZoom,
                                                           false);
        mMapFragment = ((RealtyListActivity) getActivity()).getMapFragment();

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((RealtyListActivity) getActivity()).hideMap();
    }

    @Override
    public void onResume() {
        super.onResume();

            if (mMapFragment != null) {
                // A ready map is shown at once; otherwise the listener below sets the location and
                // zoom and then shows it.
                if (mMapFragment.mapReady()) {
                    ((RealtyListActivity) getActivity()).showMap(RealityMapFragmet.MapMode.MAPMODE_DETAIL,
                                                                mLocation,
                                                                mZoom,
                                                                false);
                } else {
                    mMapFragment.setOnMapControllerListener(() -> {
                        // The checks skip the work when the fragment has lost its map reference or
                        // its activity before the map becomes ready.
                        if (mMapFragment != null && getActivity() != null) {
                            mMapFragment.getMapContext().getMapSpaceController().setLocation(mLocation, mZoom);
                            ((RealtyListActivity) getActivity()).showMap(RealityMapFragmet.MapMode.MAPMODE_DETAIL, mLocation, mZoom, false);
                        }
                    });
                }
            }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.map_detail_open: {
                RealtyListActivity activity = (RealtyListActivity) getActivity();
                // Opens the external map application at the same location and zoom shown here.
                RealtyListActivity.openApp(getActivity(), "cz.obrirel.mapy", mLocation, mZoom);
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        // The toolbar's back arrow pops this fragment from the back stack.
        getFragmentManager().popBackStack();
    }

    /**
     * Real estate detailsetter.
     *
     * @param detail Real estate detail.
     */
    public void setDetail(final RealtyDetail detail) {
        mLocation = detail.mapLocation;
        // The (int) cast narrows the detail's map zoom to the int kept in mZoom.
        mZoom = (int) detail.mapZoom;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones read back in onCreateView.
        outState.putParcelable("location", mLocation);
        outState.putInt("zoom", mZoom);
    }


}
