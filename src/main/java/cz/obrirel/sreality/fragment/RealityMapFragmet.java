/*
 * A map screen that shows listing clusters as balloon images and keeps them in step with the
 * camera. Once the viewport is initialized, each camera change reaches CameraAnimationListener,
 * which calls getClusters. getClusters asks the cluster service only when the view has moved or
 * zoomed enough, and its result goes to addSearchItems. addSearchItems compares the result with
 * mVisiblePoi, pops new balloons in with an animation and drops ones no longer in view. Clicks
 * either zoom into a group cluster or enlarge a final one and open its info view. mPoiAnimMap
 * holds the running scale animations, and code that touches it synchronizes on it. Detail mode
 * turns off cluster loading.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.telsavan.util.Log;
import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.MapFragmentV4;
import cz.obrirel.libmapy.MapViewportState;
import cz.obrirel.libmapy.controller.MapObjectController;
import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.GeoMath;
import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.GpsLocationModule;
import cz.obrirel.libmapy.mapmodule.LocationArrowModule;
import cz.obrirel.libmapy.mapmodule.MapModule;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.mapmodule.image.ImageModule;
import cz.obrirel.libmapy.mapmodule.image.ItemImageGroup;
import cz.obrirel.libmapy.mapmodule.image.ResourceTextureSource;
import cz.obrirel.libmapy.popup.PopupBuilder;
import cz.obrirel.libmapy.util.MapSpaceUtils;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.data.Cluster;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.MapSaveState;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.net.provider.ClustersProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import static cz.obrirel.sreality.fragment.RealityMapFragmet.MapMode.MAPMODE_CLUSTER;
import static cz.obrirel.sreality.fragment.RealityMapFragmet.MapMode.MAPMODE_DETAIL;
import static cz.obrirel.sreality.fragment.RealityMapFragmet.MapMode.MAPMODE_FILTER_DISTANCE;
import static cz.obrirel.sreality.fragment.RealityMapFragmet.MapMode.MAPMODE_NONE;

public class RealityMapFragmet extends MapFragmentV4 implements MapModule.OnMapModuleClickListener {
	/**
	 * Margin in Mercator units added to each side of the visible rectangle when cluster bounds are
	 * requested.
	 */
	private static int MAPSPACE_OFFEST;
	private AnuLocation mCurrentLocation;
	private CompoundButton mSwitch;
	private CameraAnimationListener mListener;
	private double mX;
	private double mY;
	/**
	 * Zoom saved by setLocation and passed to the external map app by the detail menu item.
	 */
	private int mZoom;
	private Activity mActivity;
	/**
	 * Map space and zoom of the last cluster response that was applied; isMapSpaceChanged compares
	 * against them, and null forces a reload.
	 */
	private MapSpaceInfo mLastMapSpace;
	private int mLastMapZoom;
	/**
	 * The cluster request in flight; it is disposed before a new one starts and on destroy, and
	 * doFinally sets it back to null.
	 */
	private Disposable mClustersDisposable;


	/**
	 * Source tag put on every cluster image, so removeItemsWithSource can clear them all in one
	 * call.
	 */
	private static String clusterSourceId = "clusterId";
	private GpsLocationModule mGpsLoacationModule;
	private LocationArrowModule mLocationArrowModule;
	private MapSaveState mMapState;
	private ItemImageGroup<Cluster> mPoiImageGroupModule;
	private OnMapControllerListener mOnMapControllerListener;
	/**
	 * True from viewport initialization until the viewport is lost; location updates, cluster
	 * loading and the controller callback all wait for it.
	 */
	private boolean mMapReady = false;
	/**
	 * The cluster whose balloon is shown enlarged to 1.5; addSearchItems keeps it on the map even
	 * when it leaves the response.
	 */
	private Cluster mSelectedSearchItem;
	/**
	 * Balloon textures for final clusters and for group clusters; showClusterItem picks one per
	 * cluster through isFinal.
	 */
	private ResourceTextureSource mTextureBalloonSingle;
	private ResourceTextureSource mTextureBalloonMultiple;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			mMapState = savedInstanceState.getParcelable(MAP_SAVE_STATE);
			Serializable s = savedInstanceState.getSerializable(VISIBLE_POIS);
			if (s != null) {
				// The map was saved as a HashMap by onSaveInstanceState, so the unchecked cast
				// matches what was stored.
				mVisiblePoi = (HashMap<Long, Cluster>)s;
			}
			mSelectedSearchItem = savedInstanceState.getParcelable(SELECTED_POI);
			mIsProject = savedInstanceState.getBoolean(IS_PROJECT, false);
		}
	}


	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(MAP_SAVE_STATE, mMapState);
		outState.putSerializable(VISIBLE_POIS, mVisiblePoi);
		outState.putParcelable(SELECTED_POI, mSelectedSearchItem);
		outState.putBoolean(IS_PROJECT, mIsProject);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mClustersDisposable != null) {
			mClustersDisposable.dispose();
		}
	}


	private static final String MAP_SAVE_STATE = "mapState";
	private static final String VISIBLE_POIS = "visiblePois";
	private static final String SELECTED_POI = "selectedPoi";
	private static final String IS_PROJECT = "isProject";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		// The listener is created here but only registered in onResume, and onPause unregisters
		// it, so no cluster requests are made while paused.
		mListener = new CameraAnimationListener();
		mLastMapSpace = getMapContext().getMapSpaceController().getMapSpaceInfo();
		mMapReady = true;


		// The modules and textures must exist before saved clusters are drawn, because
		// showClusterItem adds images to mPoiImageGroupModule with these textures.
		showLocationRenderModule();
		showSideArrowRenderModule();
		showPoiGroupImageModule();


		// These are the same keys onCreate reads, so this bundle's values replace anything set
		// since onCreate.
		if (savedInstanceState != null) {
			mMapState = savedInstanceState.getParcelable(MAP_SAVE_STATE);

			Serializable s = savedInstanceState.getSerializable(VISIBLE_POIS);
			if (s != null) {
				mVisiblePoi = (HashMap<Long, Cluster>)s;
			}
			mSelectedSearchItem = savedInstanceState.getParcelable(SELECTED_POI);
			mIsProject = savedInstanceState.getBoolean(IS_PROJECT, false);
		}
		// Every remembered cluster is drawn again without animation. The restored selection is
		// replaced, matched by id, with the instance that was just drawn, so later image lookups
		// use the object the image group holds.
		if (mVisiblePoi != null) {
			for (Cluster vpoi : mVisiblePoi.values()) {
				showClusterItem(vpoi);
				if (mSelectedSearchItem != null && mSelectedSearchItem.getId() == vpoi.getId()) {
					mSelectedSearchItem = vpoi;
				}
			}
		}

		// The selection gets its enlarged look back; a null selection makes this return at once.
		setItemImageScale(mSelectedSearchItem, 1.5f);

		// The observer is bound to this fragment's lifecycle and drives mMapReady, rendering and
		// the location arrow's obstacles.
		getMapContext().getMapViewportState().observe(this, this::onMapViewportState);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}



	@Override
	public void onResume() {
		super.onResume();

		mActivity = getActivity();



		// The camera saved in onPause is restored once: position from latitude and longitude,
		// scale from meters per pixel. The state is then cleared so later resumes don't jump back
		// to it.
		if (mMapState != null) {
			MapSpaceController c = getMapContext().getMapSpaceController();
			c.setLocation(AnuLocation.createLocationFromWGS(mMapState.mapSpaceInfo.getLat(), mMapState.mapSpaceInfo.getLon(),
					0f));
			c.setMercatorsPerPx(mMapState.mapSpaceInfo.getMetersPerPx());
			mMapState = null;
		}

		getMapContext().getMapSpaceController().addOnMapSpaceChangedListener(mListener);
		getMapContext().setOnMapClickListener(new OnMapClickListener());

	}

	@Override
	public void onPause() {
		// The map's place is read while the map still runs: super.onPause stops it.
		if (getMapContext() != null) {
			// The map space is read here because super.onPause stops the map.
			mMapState = new MapSaveState(getMapContext().getMapSpaceController().getMapSpaceInfo());
		}
		super.onPause();

		// Copied into a list because Animator.cancel also fires onAnimationEnd, and
		// PoiAnimListener removes that entry from mPoiAnimMap there.
		synchronized (mPoiAnimMap) {
			List<Animator> l = new ArrayList<>(mPoiAnimMap.values());
			for (Animator ani : l) {
				ani.cancel();
			}
		}

		getMapContext().getMapSpaceController().removeOnMapSpaceChangedListener(mListener);
		getMapContext().setOnMapClickListener(null);
		mActivity = null;
	}

	/**
	 * When the map is ready, the flag is applied to the map view now. Otherwise onMapViewportState
	 * applies mEnableRendering once the viewport is initialized.
	 */
	public void enableRendering(boolean enable) {
		mEnableRendering = enable;
		if (mMapReady) {
			getMapView().enableRendering(enable);
		} else {
			mEnableRendering = enable;
		}
	}

	private boolean mEnableRendering = false;

	@Override
	public void onDestroyView() {
		// The modules are detached and the fields set to null, so the show*Module methods build
		// fresh ones when the next view is created.
		MapContext mapContext = getMapContext();
		MapObjectController moc = mapContext.getMapObjectController();

		moc.removeMapModule(mLocationArrowModule);
		moc.removeMapModule(mGpsLoacationModule);

		mPoiImageGroupModule.removeItemsWithSource(clusterSourceId);

		mLocationArrowModule = null;
		mPoiImageGroupModule = null;
		mGpsLoacationModule = null;

		super.onDestroyView();
	}


	/**
	 * onMapControllerCreated runs on viewport initialization, or straight away from
	 * setOnMapControllerListener if the map is already ready.
	 */
	public interface OnMapControllerListener {
		void onMapControllerCreated();
	}


	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu,
			@NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is rebuilt for each mode. Filter-distance mode gets the filter menu, detail
		// mode gets the detail menu only when mIsMapInstalled is set, and every other mode gets no
		// items.
		menu.clear();
		if (getActivity() == null) {
			return;
		}
		if (MAPMODE_FILTER_DISTANCE == mMode) {
			inflater.inflate(R.menu.map_filter_menu, menu);
		} else {
			if (mMode == MAPMODE_DETAIL && mIsMapInstalled) {
				inflater.inflate(R.menu.map_detail_menu, menu);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case R.id.map_filter_item_done:
				// The width of the visible map space divided by 1000 is written with at most one
				// decimal; for example, a width of 12340 gives 12.34 and the text "12.3".
				double val = getMapContext()
						.getMapSpaceController()
						.getMapSpaceInfo()
						.getMapSpace().width() / 1000;

				DecimalFormat df = new DecimalFormat("#.#");
				DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

				// The dot separator is forced so the text is the same in every locale, for
				// instance in locales that use a comma.
				dfs.setDecimalSeparator('.');
				df.setDecimalFormatSymbols(dfs);

				String distance = df.format(val);
				// With the switch on, the distance goes into the filter; with it off, the distance
				// value is removed. In both cases the map center and distance are passed to the
				// activity.
				if (mSwitch.isChecked()) {
					((SrealityApplication)getActivity().getApplication())
							.getFilter()
							.addSelectedValues("distance", new String[]{distance});
				} else {
					((SrealityApplication)getActivity().getApplication())
							.getFilter()
							.removeSelectedValues("distance");
				}

				AnuLocation center = AnuLocation.createLocationFromMercator(getMapContext()
								.getMapSpaceController()
								.getMapSpaceInfo()
								.getMapSpace().centerX(),
						getMapContext().getMapSpaceController().getMapSpaceInfo().getMapSpace().centerY(), 0);
				((RealtyListActivity)getActivity()).onDistanceSelected(center,
						distance);

				return true;
			case R.id.map_detail_open:
				RealtyListActivity a = (RealtyListActivity)getActivity();
				// Opens the external map app at the last location and the zoom saved by
				// setLocation.
				RealtyListActivity.openApp(getActivity(), "cz.obrirel.mapy", mCurrentLocation, mZoom);
				return true;
			default:
		}
		return false;
	}


	private void onMapViewportState(MapViewportState mapViewportState) {
		if (mapViewportState.initialized) {
			mMapReady = true;
			getMapView().enableRendering(mEnableRendering);
			if (mOnMapControllerListener != null) {
				mOnMapControllerListener.onMapControllerCreated();
			}
		} else {
			// When the viewport is lost, cluster loading stops by unregistering the camera
			// listener; onResume registers it again.
			mMapReady = false;
			getMapContext().getMapSpaceController().removeOnMapSpaceChangedListener(mListener);
		}

		// The arrow's screen bounds are rebuilt on every viewport change from its width and
		// height. The top two corners are moved down by the status bar and tab padding so the
		// arrow stays below them.
		if (mLocationArrowModule != null) {
			int handlePadding = (int)getResources().getDimension(R.dimen.PaddingWithStatusBaraTab);

			mLocationArrowModule.clearObstacles();
			mLocationArrowModule.addObstacle(0, handlePadding);
			mLocationArrowModule.addObstacle(mapViewportState.width, handlePadding);
			mLocationArrowModule.addObstacle(mapViewportState.width, mapViewportState.height);
			mLocationArrowModule.addObstacle(0, mapViewportState.height);
		}
	}

	public void setOnMapControllerListener(OnMapControllerListener onMapControllerLis) {
		mOnMapControllerListener = onMapControllerLis;

		// A listener set after the map is ready is called at once, because onMapViewportState has
		// already fired.
		if (mMapReady && onMapControllerLis != null) {
			onMapControllerLis.onMapControllerCreated();
		}
	}

	public boolean mapReady() {
		return mMapReady;
	}

	/**
	 * Runs only once while the module exists. The arrow stays disabled until setCurrentLocation
	 * gets a valid fix, and a click on it moves the camera to mCurrentLocation.
	 */
	public void showSideArrowRenderModule() {
		if (mLocationArrowModule != null) {
			return;
		}

		mLocationArrowModule = new LocationArrowModule(mActivity);
		mLocationArrowModule.setOnMapModuleClickListener(new MapModule.OnMapModuleClickListener() {
			@Override
			public boolean onClick(MapModule mapModule, double v, double v1) {
				MapSpaceController c = getMapContext().getMapSpaceController();
				if (mCurrentLocation != null && c != null) {
					c.moveTo(mCurrentLocation);
				}
				return true;
			}

			@Override
			public boolean onLongClick(MapModule mapModule, double v, double v1) {
				return false;
			}
		});

		MapObjectController moc = getMapContext().getMapObjectController();
		if (moc != null) {
			moc.addMapModule(mLocationArrowModule);
		}
		mLocationArrowModule.disable();
	}

	private void showLocationRenderModule() {
		if (mGpsLoacationModule != null) {
			return;
		}
		// Added disabled, like the arrow, so nothing is drawn until setCurrentLocation gives a
		// position.
		mGpsLoacationModule = new GpsLocationModule(mActivity, getMapContext());
		getMapContext().getMapObjectController().addMapModule(mGpsLoacationModule);
		mGpsLoacationModule.disable();
	}

	private void showPoiGroupImageModule() {
		if (mPoiImageGroupModule == null) {
			mPoiImageGroupModule = new ItemImageGroup<>(getMapContext().getMapObjectController());

			// Offsets are given in dp and multiplied by density; at density 2.0 the single
			// balloon's offset becomes 22 x 67 px.
			Context ctx = getContext();
			float density = getResources().getDisplayMetrics().density;

			mTextureBalloonSingle = new ResourceTextureSource(ctx, R.drawable.balonek, "Balonek");
			mTextureBalloonSingle.setOffset(11.0f * density, 33.5f * density);

			mTextureBalloonMultiple = new ResourceTextureSource(ctx, R.drawable.vice_balonu, "Balonky");
			mTextureBalloonMultiple.setOffset(15.0f * density, 33.5f * density);

		}
	}


	public void setCurrentLocation(AnuLocation location, boolean init) {
		// A null location, a zero latitude or longitude, or a map that isn't ready leaves both
		// modules and mCurrentLocation unchanged.
		if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0 && mMapReady) {
			if (mLocationArrowModule != null) {
				mLocationArrowModule.enable();
				mLocationArrowModule.setPosition(location.getLatitude(), location.getLongitude());
			}
			if (mGpsLoacationModule != null) {
				mGpsLoacationModule.enable();
				mGpsLoacationModule
						.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
			}
			mCurrentLocation = location;
		}

	}

	/**
	 * Clusters now on the map, keyed by cluster id; the key set is what addSearchItems compares
	 * new results against.
	 */
	private HashMap<Long, Cluster> mVisiblePoi = new HashMap<>();

	/**
	 * Ignored until the map and image group exist, and ignored in detail mode, where only the
	 * single pinned item is shown.
	 */
	public void addSearchItems(@NonNull List<Cluster> items, @NonNull MapSpaceInfo newMapSpace, int zoomm) {
		if (!mMapReady || getMapView() == null || getMapContext() == null || mPoiImageGroupModule == null) {
			return;
		}
		if (mMode == MAPMODE_DETAIL) {
			return;
		}

		synchronized (mPoiAnimMap) {

			RectD mapSpace = newMapSpace.getMapSpace();

			Map<Long, Cluster> newItems = new HashMap<>();

			// Only clusters with a position inside the requested map space and at the requested
			// zoom are kept. If two share a cluster id, the later one wins.
			for (Cluster item : items) {
				if (item.mPosition != null && mapSpace.contains(item.mPosition.getMercatorX(), item.mPosition.getMercatorY()) &&
						item.getZoom() == zoomm) {
					newItems.put(item.getClusterId(), item);
				}
			}

			// A visible cluster missing from the new set is removed, unless it is the selected
			// one. Its image is removed only if the group still holds it, but the id is always
			// dropped from mVisiblePoi.
			Iterator<Entry<Long, Cluster>> itVisiPoi = mVisiblePoi.entrySet().iterator();
			while (itVisiPoi.hasNext()) {
				Entry<Long, Cluster> entry = itVisiPoi.next();
				if (!newItems.containsKey(entry.getKey())) {
					if (mSelectedSearchItem != null && mSelectedSearchItem.getId() == entry.getValue().getId()) {
						//Selected Poi do not remove
						continue;
					}

					if (mPoiImageGroupModule.getItemImage(clusterSourceId, entry.getValue()) != null) {
						removeExtraPoi(entry.getValue());
					}
					itVisiPoi.remove();
				}
			}

			// Only ids not already shown are added, so clusters present in both sets keep their
			// images and are not animated again.
			for (Entry<Long, Cluster> entry : newItems.entrySet()) {
				if (!mVisiblePoi.containsKey(entry.getKey())) {
					addExtraPoi(entry.getValue());
					mVisiblePoi.put(entry.getKey(), entry.getValue());
				}

			}
		}
	}

	/**
	 * Reports a change when there is no baseline, the zoom differs, the center moved more than
	 * half a viewport, or the map-space width changed by more than half a viewport in pixels. For
	 * example, with a viewport 1080 px wide and 10 m/px, a move of 6000 m is 600 px, which is more
	 * than 540, so it counts as changed.
	 */
	private boolean isMapSpaceChanged(MapSpaceInfo newMapSpace, int zoomm) {

		if (mLastMapSpace == null || mLastMapZoom != zoomm) {
			cz.telsavan.util.Log.d("lastmapspace", "zoom not change  %");
			return true;
		}

		Location oldLoc = AnuLocation.createLocationFromWGS(mLastMapSpace.getLat(), mLastMapSpace.getLon(), 0);
		Location newLoc = AnuLocation.createLocationFromWGS(newMapSpace.getLat(), newMapSpace.getLon(), 0);

		double meterDistance = Math.abs(oldLoc.distanceTo(newLoc));
		double mpPx = newMapSpace.getMetersPerPx();

		if (meterDistance / mpPx > newMapSpace.getViewportWidth() / 2) {
			return true;
		}

		double oldMapSpaceWidth = Math.abs(mLastMapSpace.getMapSpace().width() - newMapSpace.getMapSpace().width());
		if (oldMapSpaceWidth / mpPx > newMapSpace.getViewportWidth() / 2) {
			return true;
		}

		return false;
	}

	private void getClusters(MapSpaceInfo mapSpaceInfo, int zoom) {
		if (!mMapReady || mActivity == null) {
			return;
		}
		if (mClustersDisposable != null) {
			// Only the newest request may deliver; disposing the old one also runs its doFinally.
			mClustersDisposable.dispose();//cancel the pending request
		}

		RectD mapSpace = mapSpaceInfo.getMapSpace();
		// The corners use the rectangle's left/top and right/bottom, cut to int and widened by
		// MAPSPACE_OFFEST, then turned into WGS coordinates for the query.
		Location leftBottom = AnuLocation.createLocationFromMercator((int)mapSpace.left - MAPSPACE_OFFEST,
				(int)mapSpace.top - MAPSPACE_OFFEST, 0);
		Location rightTop = AnuLocation.createLocationFromMercator((int)mapSpace.right + MAPSPACE_OFFEST,
				(int)mapSpace.bottom + MAPSPACE_OFFEST, 0);

		SrealityApplication app = ((SrealityApplication)mActivity.getApplication());

		if (isMapSpaceChanged(mapSpaceInfo, zoom)) {
			String bnb = "&leftBottomBounding=" + String.valueOf(leftBottom.getLongitude()) + "|" + String
					.valueOf(leftBottom.getLatitude());
			bnb += "&rightTopBounding=" + String.valueOf(rightTop.getLongitude()) + "|" + String
					.valueOf(rightTop.getLatitude());
			bnb += "&zoom=" + zoom;
			cz.telsavan.util.Log.d("MapFragment", "cluster bounds %s", bnb);
			StringBuilder bb = new StringBuilder();
			// Project mode uses the project filter and other modes the listing filter. If that
			// filter is missing, no request is made.
			if (mIsProject) {
				ProjectFilter b = ((SrealityApplication)mActivity.getApplication()).getProjectFilter();
				if (b != null) {
					bb.append(b.selectedValuesToString());
				} else {
					return;
				}
			} else {
				Filter b = ((SrealityApplication)mActivity.getApplication()).getFilter();
				if (b != null) {
					bb.append(b.selectedValuesToString());
				} else {
					return;
				}
			}
			// The URL is the base address plus the clusters path, the filter's selected values,
			// then the bounds and zoom parameters.
			String url = AnucDefine.URL + "/cs/v2/clusters" + bb.toString() + bnb;

			// The download runs on the IO scheduler and the result is handled on the main thread.
			// The baseline is updated only on success, so after an error the next camera move asks
			// again.
			mClustersDisposable = new ClustersProvider()
					.getClusters(app, url, zoom)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.doFinally(() -> mClustersDisposable = null)
					.subscribe((clusters) ->
							{
								mLastMapZoom = zoom;
								mLastMapSpace = mapSpaceInfo;
								addSearchItems(clusters.clusters, mapSpaceInfo, zoom);
							},
							(t) -> {
							});
		}
	}

	/**
	 * Project flag and zoom are stored even when the map isn't ready. When it is ready, the camera
	 * is centred, detail mode is entered, all clusters are cleared and one final item is drawn.
	 */
	public void setLocation(long id, String title, String description, AnuLocation location, int zoom, boolean project) {
		mIsProject = project;
		mZoom = zoom;
		if (!mMapReady || getMapView() ==
				null || getMapContext() == null) {
			return;
		}
		getMapContext().getMapSpaceController().setLocation(location, zoom);

		mMode = MAPMODE_DETAIL;

		mPoiImageGroupModule.removeItemsWithSource(clusterSourceId);
		mSelectedSearchItem = null;
		Cluster pp = new Cluster(location, id, title, description, zoom, true, null, null);
		showClusterItem(pp);
	}

	public void clearAllSearch() {
		// Synchronized on mPoiAnimMap, like addSearchItems, so clearing can't interleave with a
		// diff. Running animations are cancelled before their entries are cleared.
		synchronized (mPoiAnimMap) {//should be here as addSearchItems
			List<Animator> l = new ArrayList<>(mPoiAnimMap.values());
			for (Animator ani : l) {
				ani.cancel();
			}
			mPoiAnimMap.clear();
			mSelectedSearchItem = null;
			if (mPoiImageGroupModule != null) {
				mPoiImageGroupModule.removeItemsWithSource(clusterSourceId);
			}
			if (mVisiblePoi != null) {
				mVisiblePoi.clear();
			}
		}
	}

	public boolean onSearchItemClick(Cluster poi) {
		if (getMapContext() == null) {
			return false;
		}
		MapSpaceController mapSpaceController = getMapContext().getMapSpaceController();

		// Tapping a group cluster zooms into its bounding points, keeping the status bar padding
		// clear, or, with no bounds, moves to it at the current zoom. It then returns false
		// without selecting it.
		if (!poi.isFinal()) {
			AnuLocation boundingLB = poi.getLeftBottomBounding();
			AnuLocation boundingTR = poi.getRightTopBounding();

			if (boundingLB != null && boundingTR != null) {
				float handlePadding = getResources().getDimension(R.dimen.PaddingWithStatusBaraTab);

				mapSpaceController.showViewportSpace(
						MapSpaceUtils.computeViewportSpace(mapSpaceController, poi.getBoundingPoints()),
						0, handlePadding, 0, 0);
			} else {
				MapSpaceInfo info = mapSpaceController.getMapSpaceInfo();
				mapSpaceController
						.moveTo(poi.getLocation(),
								(float)GeoMath.zoomToMercatorsPerPixel(info.getZoom()));
			}
			return false;
		}

		// The previous selection shrinks back to 1.0 and the new one grows to 1.5; null is ignored
		// by setItemImageScale.
		setItemImageScale(mSelectedSearchItem, 1.0f);
		mSelectedSearchItem = poi;
		setItemImageScale(mSelectedSearchItem, 1.5f);

		RealtyListActivity a = (RealtyListActivity)mActivity;
		a.addInfoView(poi.getLocation(), poi.getClusterId());
		getMapContext().requestRenderDraw();
		return true;
	}

	/**
	 * The running scale animation for each cluster. Entries are added when an animation starts and
	 * removed in PoiAnimListener.onAnimationEnd.
	 */
	private Map<Cluster, Animator> mPoiAnimMap = new HashMap<>();

	private class TexturedObjectAnimationWrapper {

		private WeakReference<ImageModule> mRef;
		private float mScale;

		public TexturedObjectAnimationWrapper(ImageModule object) {
			mRef = new WeakReference<>(object);
			mScale = object.getScale();
		}

		@Keep
		public void setScale(float scale) {
			mScale = scale;
			ImageModule to = mRef.get();
			if (to != null) {
				to.setScale(scale);
			}
		}

		public float getScale() {
			return mScale;
		}
	}

	/**
	 * Animates from the image's current scale to the target over 250 ms with an overshoot. Nothing
	 * happens if the cluster has no image.
	 */
	private void setItemImageScale(Cluster poi, float i) {
		if (poi == null) {
			return;
		}
		ImageModule img = mPoiImageGroupModule.getItemImage(clusterSourceId, poi);
		if (img != null) {
			float scale = img.getScale();
			ObjectAnimator ani = ObjectAnimator.ofFloat(new TexturedObjectAnimationWrapper(img),
					"scale", scale, i);
			ani.addListener(new PoiAnimListener(poi));
			ani.setDuration(250);
			ani.setInterpolator(new OvershootInterpolator());
			ani.start();
			mPoiAnimMap.put(poi, ani);
		}
	}

	private boolean showPopup(MapPoi poi) {
		getPopup().showPopup(new PopupBuilder(getMapContext(),
				getContext(), new PopupDescription(
				AnuLocation.createLocationFromMercator(poi.getLocationX(), poi.getLocationY(), 0),
				0,
				poi.getTitle(),
				poi.getSubtitle(),
				poi.getSubtitle2(),
				poi
		)));
		return true;
	}

	/**
	 * Also shrinks the selected balloon back to normal size; mSelectedSearchItem itself is kept.
	 */
	private boolean dismissPopup() {
		getPopup().hidePopup();
		setItemImageScale(mSelectedSearchItem, 1.0f);
		return true;
	}


	public enum MapMode {
		MAPMODE_DETAIL,
		MAPMODE_CLUSTER,
		MAPMODE_FILTER_DISTANCE,
		MAPMODE_NONE
	}

	private MapMode mMode = MAPMODE_NONE;


	/**
	 * Every mode change drops the selection and all cluster images. It also clears the baseline,
	 * so the next camera change always starts a cluster request.
	 */
	public void setMapMode(MapMode mode, ViewGroup filterMenu, boolean project) {
		mIsProject = project;

		mLastMapSpace = null;
		mMode = mode;
		mSelectedSearchItem = null;
		if (mPoiImageGroupModule != null) {
			mPoiImageGroupModule.removeItemsWithSource(clusterSourceId);
		}
		mVisiblePoi.clear();


		switch (mode) {
			case MAPMODE_DETAIL:

				break;
			case MAPMODE_CLUSTER:
				break;
			case MAPMODE_FILTER_DISTANCE:
				if (filterMenu != null) {
					filterMenu.setVisibility(View.VISIBLE);
				}
				// The radius screen's switch, which the done item of this menu reads.
				mSwitch = getActivity().findViewById(R.id.switch_distance);
				mVisiblePoi.clear();//clear for re-anim
				break;
		}

	}

	/**
	 * Calls getClusters on each camera change outside detail mode; getClusters decides whether the
	 * change is big enough to ask the server.
	 */
	class CameraAnimationListener implements MapContext.OnMapSpaceChangedListener {

		@Override
		public void onMapSpaceChanged(MapSpaceInfo mapSpaceInfo) {

			cz.telsavan.util.Log.d("ClusterManager", "map space change %d %f %f", mapSpaceInfo.getZoom(), mapSpaceInfo.getLat(),
					mapSpaceInfo.getLon());

			cz.telsavan.util.Log.d("ClusterManager", "map space get cluster not runnig");
			//clusters are not loaded in detail mode
			if (mMode != MAPMODE_DETAIL) {
				getClusters(mapSpaceInfo, mapSpaceInfo.getZoom());
			}
		}
	}

	/**
	 * Balloon clicks count only in cluster mode; each cluster image is expected to carry its
	 * Cluster as the module tag.
	 */
	@Override
	public boolean onClick(MapModule mapModule, double lat, double lon) {

		if (mMode == MAPMODE_CLUSTER) {
			return onSearchItemClick((Cluster)mapModule.getTag());
		}
		return false;
	}

	@Override
	public boolean onLongClick(MapModule mapModule, double v, double v1) {
		return false;
	}

	/**
	 * The map's render draw stays locked from start to end, so every frame of the animation is
	 * drawn. Because cancel also ends an animation, unlocking and removing the map entry happen on
	 * cancel too.
	 */
	private class PoiAnimListener implements Animator.AnimatorListener {

		private Cluster mPoi;

		private PoiAnimListener(Cluster poi) {
			mPoi = poi;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			getMapContext().lockRenderDraw();
			getMapContext().requestRenderDraw();
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			synchronized (mPoiAnimMap) {

				mPoiAnimMap.remove(mPoi);
			}
			getMapContext().unlockRenderDraw();
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}


	private boolean mIsMapInstalled = false;

	private boolean mIsProject = false;

	private class OnMapClickListener implements MapContext.OnMapClickListener, View.OnClickListener {

		@Override
		public void onPoisClick(List<MapPoi> pois, AnuLocation position) {
			// Only the first poi under the tap gets a popup.
			MapPoi poi = pois.get(0);

			showPopup(poi);
		}

		@Override
		public void onVoidClick(AnuLocation position) {
			// A tap on empty map closes the popup, shrinks the selected balloon and removes the
			// activity's info view.
			dismissPopup();
			((RealtyListActivity)getActivity()).removeInfoView();
			getMapContext().requestRenderDraw();
		}

		@Override
		public void onClick(View v) {
		}

		@Override
		public void onMapLongClick(double x, double y) {

		}
	}

	/**
	 * Called inside addSearchItems' lock. Cancelling runs onAnimationEnd, which takes the same
	 * lock again on this thread and removes the entry.
	 */
	private void removeExtraPoi(Cluster poi) {
		Animator anima = mPoiAnimMap.get(poi);
		if (anima != null) {
			anima.cancel();//it will be removed on onEnd
		}

		mPoiImageGroupModule.removeItem(poi, clusterSourceId);

		if (poi == mSelectedSearchItem) {
			mSelectedSearchItem = null;

			getPopup().hidePopup();
		}

	}

	/**
	 * Final clusters get the single balloon and groups get the multiple one, with this fragment as
	 * click listener, so onClick receives taps.
	 */
	private ImageModule showClusterItem(Cluster poi) {
		ResourceTextureSource textureRes = poi.isFinal() ? mTextureBalloonSingle : mTextureBalloonMultiple;

		ImageModule ret = mPoiImageGroupModule.addItem(poi, poi.getLocation(), textureRes, clusterSourceId);
		ret.setOnMapModuleClickListener(this);

		return ret;
	}

	/**
	 * New balloons pop in from scale 0 to 1 over 250 ms; the animation is tracked so removal or
	 * pause can cancel it.
	 */
	private void addExtraPoi(Cluster poi) {
		ImageModule img = showClusterItem(poi);

		if (img != null) {
			ObjectAnimator ani = ObjectAnimator
					.ofFloat(new TexturedObjectAnimationWrapper(img),
							"scale", 0.0f, 1.0f);
			ani.addListener(new PoiAnimListener(poi));
			ani.setDuration(250);
			ani.setInterpolator(new OvershootInterpolator());
			ani.start();
			mPoiAnimMap.put(poi, ani);
		}


	}
}
