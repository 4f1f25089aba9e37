/*
 * Hosts a map view inside a fragment and ties it to the fragment's lifecycle. The view is created
 * in onCreateView, started and stopped in onResume/onPause, and torn down with its listeners in
 * onDestroyView. Map clicks come back through the click listener callbacks and show or hide a
 * lazily built popup. Work that needs a ready map goes through whenRenderReadyRun: it either runs
 * at once or waits in a queue until the viewport state reports initialized.
 */
package cz.obrirel.libmapy;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.popup.Popup;
import cz.obrirel.libmapy.popup.PopupBuilder;
import cz.obrirel.maps.R;

import java.util.LinkedList;
import java.util.List;

public class MapFragmentV4 extends Fragment implements MapContext.OnMapClickListener {

    private MapView mMapView;
    private Popup mPopup;

    private boolean mSaveMapState = true;

    //List of actions waiting for map to be ready (added to queue in render state)
    private LinkedList<Runnable> mGuardedActions = new LinkedList<>();

    /**
     * Runs on every viewport update whose initialized flag is true, and empties the queue after
     * running it, so each queued action runs once.
     */
    private Observer<MapViewportState> mViewportStateObserver = (state) -> {
        if (state.initialized) {
            for (Runnable runnable : mGuardedActions) {
                runnable.run();
            }
            mGuardedActions.clear();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any action queued through whenRenderReadyRun before onCreate is dropped here.
        this.mGuardedActions.clear();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        mMapView = new MapView(getActivity());
        // The flag is read only when a view is created, so setSaveMapState affects only views
        // created after it is called.
        mMapView.setSaveState(mSaveMapState);
        mMapView.getMapContext().setOnMapClickListener(this);

        // observeForever is not tied to any lifecycle, so the observer must be removed in
        // onDestroyView, or it would outlive the view.
        mMapView.getMapContext().getMapViewportState().observeForever(mViewportStateObserver);

        return mMapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.startMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.stopMap();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapContext mapContext = mMapView.getMapContext();
        mapContext.setOnMapClickListener(null);
        mapContext.getMapViewportState().removeObserver(mViewportStateObserver);
        mMapView.destroy();
        mMapView = null;
        // The popup was built against the old map context, so it is dropped; getPopup builds a new
        // one for the next view.
        mPopup = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mGuardedActions.clear();
    }

    protected void onMapComponentInitError() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.title_map_component_error)
                .setMessage(R.string.notify_map_component_init_error).show();
    }

    public MapView getMapView() {
        return mMapView;
    }

    /**
     * @note May be null if map is not initialized yet!
     * @see {@link MapFragmentV4#getMapView()}
     */
    public MapContext getMapContext() {
        // Null before the first onCreateView and between onDestroyView and the next onCreateView.
        if (mMapView != null) {
            return mMapView.getMapContext();
        }
        return null;
    }

    public Popup getPopup() {
        // Built with whatever getMapContext returns at first use; called while no view exists,
        // that is null.
        if (mPopup == null)
            mPopup = new Popup(getContext(), getMapContext());
        return mPopup;
    }

    @Override
    public void onPoisClick(List<MapPoi> pois, AnuLocation loc) {
        // Expects a non-empty list. Several POIs become one group popup placed at the first POI's
        // Mercator position, carrying the whole list. A single POI shows its own title and both
        // subtitles.
        if (pois.size() > 1) {
            MapPoi poi = pois.get(0);
            getPopup().showPopup(new PopupBuilder(getMapContext(), getContext(),
                new PopupDescription(AnuLocation.createLocationFromMercator(poi.getLocationX(), poi.getLocationY(), 0),
                    0, getString(R.string.caption_poi_group), "", "", pois)));
        } else {
            MapPoi poi = pois.get(0);
            getPopup().showPopup(
                new PopupBuilder(getMapContext(), getContext(), new PopupDescription(AnuLocation.createLocationFromMercator(poi.getLocationX(), poi.getLocationY(), 0), 0, poi.getTitle(),
                    poi.getSubtitle(), poi.getSubtitle2(), poi)));
        }
    }

    @Override
    public void onVoidClick(AnuLocation loc) {
        getPopup().hidePopup();
    }

    @Override
    public void onMapLongClick(double lon, double lat) {
        // Long clicks arrive as WGS longitude/latitude, unlike POI clicks, which use Mercator
        // coordinates.
        AnuLocation loc = AnuLocation.createLocationFromWGS(lon, lat, 0);
        getPopup().showPopup(new PopupBuilder(getMapContext(), getContext(), new PopupDescription(loc, 0,
            getString(R.string.poi_location), "", "",
            loc)));
    }

    /**
     * Checks the map context's lifecycle owner, not the fragment's own lifecycle. It returns true
     * when the action ran now, and false when it was queued for the viewport observer.
     */
    public synchronized boolean whenRenderReadyRun(Runnable runnable) {
        //If render is null or paused
        if (mMapView == null || !mMapView.getMapContext().getLifecycleOwner().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            this.mGuardedActions.add(runnable);
            return false;
        } else {
            runnable.run();
            return true;
        }
    }

    /**
     * @param saveMapState if true, map will be saved on exit and restored during initialization from last saved state
     */
    public void setSaveMapState(boolean saveMapState) {
        mSaveMapState = saveMapState;
    }

}
