/*
 * Holds the Java side of a native map, owning the render and the map-space, map-object and
 * style-set controllers. setup creates an NMapControl and connects every controller to it, and
 * each onPause saves a MapState, disconnects the controllers and drops the control. The expected
 * order is construct, setup, onResume, onPause, and setup again before the next onResume. Render
 * stop requests pass through RenderStateController and reach RenderListener only when no draw is
 * pending or locked. An internal LifecycleOwner goes CREATED on construction, STARTED on resume,
 * and RESUMED once the render viewport reports a size. Native click callbacks become
 * OnMapClickListener calls, and connectivity broadcasts become network-type notifications unless
 * offline mode is on.
 */
package cz.obrirel.libmapy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cz.obrirel.libmapy.controller.INativeController;
import cz.obrirel.libmapy.controller.MapObjectController;
import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.controller.StyleSetController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NRenderInfo;
import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.core.jni.poi.MapPoiPoiArray;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.state.MapState;
import cz.obrirel.libmapy.util.DebugInfo;
import cz.obrirel.libmapy.util.SystemUtils;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MapContext {

    public static final String LOGTAG = "MapContext";
    /**
     * Draw request and lock bookkeeping, shared with MapSpaceController through its constructor
     * and read by requestRenderStop.
     */
    private RenderStateController mRenderStateController = new RenderStateController();
    /**
     * While set, the native side is told network type 0 whatever mConnectionType holds, and
     * connectivity broadcasts are ignored.
     */
    private boolean mOfflineMode;
    private float mDensity;
    private Context mContext;
    private InternalRenderStateListener mRenderStateListener;
    private final MapRender mMapRender;
    /**
     * Null before setup and again after each onPause; methods that can run at those times check
     * for null first.
     */
    private NMapControl mMapControl;
    private final MapSpaceController mMapSpaceController;
    /**
     * Snapshot taken in onPause; loadMapState applies it on the next resume and then clears it.
     */
    private MapState mSavedState;
    private RenderListener mRenderListener;

    private BroadcastReceiver mConnectivityReceiver = new ConnectivityReceiver();
    private final MapObjectController mMapObjectController;
    private DrawRequestHandler mRequestDrawHandler;
    private InternalNativeMapListener mNativeMapListener;
    /**
     * Last type seen by ConnectivityReceiver, 0 or 2; it stays 0 until the first broadcast
     * arrives.
     */
    private int mConnectionType;
    private PoiVisibilityController mPoiVisibilityController = new PoiVisibilityController();
    private OnMapClickListener mOnMapClickListener;
    private String mAppLocale = "en";
    private final MutableLiveData<MapContextState> mMapContextState = new MutableLiveData<>(MapContextState.Paused);
    private final MapControllerLifecycleOwner mLifecycleOwner = new MapControllerLifecycleOwner();

    /**
     * Starts uninitialized at 0x0; InternalRenderStateListener posts new values whenever the
     * render surface is sized or destroyed.
     */
    private final MutableLiveData<MapViewportState> mMapViewportState = new MutableLiveData<>(new MapViewportState(false, 0, 0));
    /**
     * Moves the lifecycle to RESUMED only when a viewport update arrives already initialized while
     * the lifecycle is STARTED, that is, after onResume.
     */
    private final Observer<MapViewportState> mViewportStateObserver = state -> {
        if (state.initialized && mLifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
            mLifecycleOwner.handleEvent(Lifecycle.Event.ON_RESUME);
        }
    };
    /**
     * Its order is the order in which setup connects the controllers and clearNativeComponents
     * disconnects them.
     */
    private final LinkedList<INativeController> mNativeControllers = new LinkedList<>();
    private final StyleSetController mStyleSetController;

    /**
     * observeForever must be called on the main thread, so the constructor must run there too.
     */
    MapContext(Context context) {

        mContext = context;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;

        mNativeMapListener = new InternalNativeMapListener();

        mRequestDrawHandler = new DrawRequestHandler();
        mRenderStateListener = new InternalRenderStateListener();
        mMapRender = new MapRender(mRequestDrawHandler, mRenderStateListener);

        mMapSpaceController = new MapSpaceController(mDensity, mRenderStateController);

        mMapObjectController = new MapObjectController();
        mStyleSetController = new StyleSetController();


        mNativeControllers.add(mMapRender);
        mNativeControllers.add(mMapSpaceController);
        mNativeControllers.add(mMapObjectController);
        mNativeControllers.add(mStyleSetController);

        mMapViewportState.observeForever(mViewportStateObserver);

        // Moves the lifecycle owner to CREATED.
        mLifecycleOwner.handleEvent(Lifecycle.Event.ON_CREATE);
    }

    /**
     * Removing the forever observer ends the LiveData's reference to this context; mMapControl is
     * left untouched here.
     */
    public void destroy() {
        mMapViewportState.removeObserver(mViewportStateObserver);
        mLifecycleOwner.handleEvent(Lifecycle.Event.ON_DESTROY);
        mContext = null;
        mNativeMapListener = null;
        mRenderStateListener = null;
    }

    public void setAppLocale(String appLocale) {
        mAppLocale = appLocale;
    }

    /**
     * Must run before onResume, which reads the hidden POI list from the control created here.
     */
    void setup(String databasePath) {
        int cacheSize = getRecommendedCacheSizeByRAM();
        mMapControl = new NMapControl(mContext, databasePath, cacheSize, mAppLocale);
        for (INativeController controller : mNativeControllers) {
            controller.connectMapControl(mMapControl);
        }

        // Native clicks go to InternalNativeMapListener, which forwards them to
        // mOnMapClickListener.
        mMapControl.setOnMapClickListener(mNativeMapListener);
    }

    /**
     * 256 MB of RAM gives 5 MB, 512 MB or 1 GB gives 24 MB, and 2 GB gives 50 MB.
     */
    private int getRecommendedCacheSizeByRAM() {
        long memory = SystemUtils.getTotalRAM();
        //up to 256MB
        if (memory <= 268435456L) {
            return 5 * 1024 * 1024; //default 5MB;
        } else if (memory <= 536870912L || memory <= 1073741824L) {
            return 24 * 1024 * 1024; //24MB
        } else {
            return 50 * 1024 * 1024; //50MB
        }
    }

    MapRender getRender() {
        return mMapRender;
    }

    public MapSpaceController getMapSpaceController() {
        return mMapSpaceController;
    }

    public MapObjectController getMapObjectController() {
        return mMapObjectController;
    }

    public StyleSetController getStyleSetController() {
        return mStyleSetController;
    }

    public NMapControl getNativeMapController() {
        return mMapControl;
    }

    /**
     * Expects a connected control; the click listener is cleared first so no callbacks arrive
     * while the controllers disconnect.
     */
    private void clearNativeComponents() {
        //remove listeners to stop receiving native callbacks
        mMapControl.setOnMapClickListener(null);

        for (INativeController controller : mNativeControllers) {
            controller.disconnectMapControl(mMapControl);
        }

        mMapControl = null;
    }

    /**
     * Runs on resume after setup has connected the controllers, so the restored position reaches
     * the new native control.
     */
    private void loadMapState() {
        if (mSavedState != null) {

            mMapSpaceController.setLocation(mSavedState.location);
            mMapSpaceController.setRotation(mSavedState.rotation);
            mMapSpaceController.setMercatorsPerPx(mSavedState.metersPerPx);

            mSavedState = null;
        }
    }

    /*************************************************************************************************/
    /*                                       Lifecycle                                               */
    /*************************************************************************************************/

    void onResume() {
        mPoiVisibilityController.onResume(mMapControl.getHiddenPoiList());
        // Registered here and unregistered in onPause; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so the two calls must
        // stay paired.
        mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        loadMapState();

        // With offline mode on, the native side gets 0 instead of the last known connection type.
        if (mMapControl != null) {
            // network type 0: no network
            mMapControl.notifyNetworkTypeChanged(mOfflineMode ? 0 : mConnectionType);
        }

        // Registration lets StartRenderEvent reach onEventMainThread; onPause undoes it.
        SznMaps.EVENT_BUS.register(this);

        // Only STARTED here; RESUMED follows through mViewportStateObserver once the viewport is
        // initialized.
        mLifecycleOwner.handleEvent(Lifecycle.Event.ON_START);
        mMapContextState.setValue(MapContextState.Resumed);
    }

    void onPause() {
        // The state becomes Paused and the lifecycle falls to CREATED before the native parts are
        // torn down, so observers react while the control is still connected.
        mMapContextState.setValue(MapContextState.Paused);

        mLifecycleOwner.handleEvent(Lifecycle.Event.ON_PAUSE);
        mLifecycleOwner.handleEvent(Lifecycle.Event.ON_STOP);

        mPoiVisibilityController.onPause();

        mContext.unregisterReceiver(mConnectivityReceiver);
        // The snapshot is built from this context before clearNativeComponents runs, while the
        // controllers are still connected.
        mSavedState = new MapState(this);
        clearNativeComponents();

        SznMaps.EVENT_BUS.unregister(this);
    }

    public float getDensity() {
        return mDensity;
    }

    void onClick(float x, float y) {
        if (mMapControl != null) {
            mMapControl.onClick(x, y);
        }
    }

    void onLongClick(float x, float y) {
        if (mMapControl != null) {
            mMapControl.onLongClick(x, y);
        }
    }

    /*************************************************************************************************/
    /*                                       Debug Info                                              */
    /*************************************************************************************************/

    public synchronized DebugInfo getRenderDebugInfo() {
        // Without a control, for example while paused, an empty DebugInfo is returned.
        if (mMapControl != null) {
            NRenderInfo nri = mMapControl.getMapRenderInfo();
            DebugInfo debugInfo = new DebugInfo();
            debugInfo.fps = mMapRender.getFps();
            debugInfo.nativeFps = nri.getFps();
            debugInfo.drawCount = nri.getDrawCount();
            debugInfo.renderObjects = nri.getRenderObjectCount();
            debugInfo.triangles = nri.getTriangleCount();


            MapSpaceInfo spaceInfo = mMapSpaceController.getMapSpaceInfo();
            // The scale is the reciprocal of meters per pixel: 0.5 m/px gives 2.0.
            debugInfo.scale = 1.0f / spaceInfo.getMetersPerPx();
            debugInfo.zoom = spaceInfo.getZoom();

            return debugInfo;
        } else {
            return new DebugInfo();
        }
    }

    /*************************************************************************************************/
    /*                                       Draw Render Sheduling                                   */
    /*************************************************************************************************/

    public synchronized void requestRenderDraw() {
        mRenderStateController.requestRenderDraw();
    }

    /**
     * The stop reaches the listener only when consumeRenderDraw reports no pending draw request
     * and no lock is held.
     */
    public synchronized void requestRenderStop() {
        if (mRenderListener != null) {
            boolean neededDraw = mRenderStateController.consumeRenderDraw();
            boolean penningLocked = mRenderStateController.isRenderDrawLocked();

            if (!neededDraw && !penningLocked) {
                mRenderListener.onRenderStop();
            }
        }
    }

    /**
     * Render should not be stopped until rendering is not unlocked using
     * {@link #unlockRenderDraw()}.
     */
    public void lockRenderDraw() {
        mRenderStateController.lockRenderDraw();
    }

    public void unlockRenderDraw() {
        mRenderStateController.unlockRenderDraw();
    }

    /**
     * The same listener is handed to RenderStateController, so both paths report to one receiver.
     */
    void setRenderListener(RenderListener listener) {
        mRenderListener = listener;
        mRenderStateController.setRenderListener(mRenderListener);
    }

    public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
        mOnMapClickListener = onMapClickListener;
    }

    /*************************************************************************************************/
    /*                                        Eventbus Events                                        */
    /*************************************************************************************************/

    public void onEventMainThread(StartRenderEvent event) {
        // EventBus calls this on the main thread for every posted StartRenderEvent, and it only
        // requests a draw.
        requestRenderDraw();
    }

    public static class StartRenderEvent {
    }

    /*************************************************************************************************/
    /*                                       Map State - SavedMapState                                              */
    /*************************************************************************************************/
    public PoiVisibilityController getPoiVisibilityController() {
        return mPoiVisibilityController;
    }

    /**
     * Applied at once when a control exists; otherwise the next onResume sends the matching type.
     */
    public void setOfflineMode(boolean offlineMode) {
        mOfflineMode = offlineMode;
        if (mMapControl != null) {
            if (offlineMode) {
                mMapControl.notifyNetworkTypeChanged(0);
            } else {
                mMapControl.notifyNetworkTypeChanged(mConnectionType);
            }
        }
    }

    public MapState getSavedState() {
        return mSavedState;
    }

    /** Forgets the state kept at the last pause, so the next resume starts from the defaults. */
    void clearSavedState() {
        mSavedState = null;
    }

    /*************************************************************************************************/
    /*                                       Listeners                                              */
    /*************************************************************************************************/

    public interface OnMapSpaceChangedListener {
        void onMapSpaceChanged(MapSpaceInfo mapSpaceInfo);
    }


    interface RenderListener {
        void onRenderStart();

        void onRenderStop();
    }

    public interface OnMapClickListener {
        void onPoisClick(List<MapPoi> pois, AnuLocation anuLocation);

        void onVoidClick(AnuLocation anuLocation);

        void onMapLongClick(double gpsX, double gpsY);
    }

    /**
     * Its callbacks route draw and stop requests into the synchronized scheduling methods of the
     * enclosing context.
     */
    @NativeCallbackClass
    public class DrawRequestHandler {
        public void requestDraw() {
            requestRenderDraw();
        }

        public void requestRenderStop() {
            MapContext.this.requestRenderStop();
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // While offline, broadcasts are dropped and mConnectionType is not updated, so
                // going back online sends the type seen before offline mode began.
                if (!mOfflineMode) {
                    int networkType = resolveConnectionType(intent);
                    // The native side is told only about changes, so a broadcast that again yields
                    // 2 sends nothing; the receiver is registered only between onResume and
                    // onPause, and onPause unregisters it before dropping mMapControl.
                    if (networkType != mConnectionType) {
                        mMapControl.notifyNetworkTypeChanged(networkType);
                    }
                    mConnectionType = networkType;
                }
            }
        }

        public int resolveConnectionType(Intent intent) {
            // A missing EXTRA_NO_CONNECTIVITY extra reads as false and gives type 2.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // network type 0: no network, 2: connected
            if (noConnectivity) {
                return 0;
            } else {
                return 2;
            }
        }
    }

    /**
     * Represents the public information of the {@link MapContext}'s
     * object lifecycle associated with life cycle of containing view.
     */
    public enum MapContextState {
        /**
         * The {@code MapContext} is in the resumed state.
         */
        Resumed,

        /**
         * The {@code MapContext} is in the paused state.
         */
        Paused
    }

    /**
     * Uses postValue, which LiveData accepts from any thread, so these callbacks need not run on
     * the main thread.
     */
    private class InternalRenderStateListener implements MapRender.IRenderStateListener {

        @Override
        public void onRenderSizeChanged(int width, int height) {
            mMapViewportState.postValue(new MapViewportState(true, width, height));
        }

        @Override
        public void onRenderDestroyed() {
            mMapViewportState.postValue(new MapViewportState(false, 0, 0));
        }

    }

    private class InternalNativeMapListener implements NMapControl.OnMapClickListener {

        @Override
        public void onPoiClick(MapPoiPoiArray mapPois, double gpsX, double gpsY) {
            if (mOnMapClickListener != null) {
                int count = mapPois.size();
                ArrayList<MapPoi> out = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    MapPoi poi = mapPois.getPoiAt(i);
                    out.add(poi);
                }

                // The list is built only when a listener is set, so no copying happens without
                // one.
                mOnMapClickListener.onPoisClick(out, AnuLocation.createLocationFromWGS(gpsX, gpsY, 0));
            }
        }

        @Override
        public void onVoidClick(double gpsX, double gpsY) {
            if (mOnMapClickListener != null) {
                mOnMapClickListener.onVoidClick(AnuLocation.createLocationFromWGS(gpsX, gpsY, 0));
            }
        }

        @Override
        public void onMapLongClick(double gpsX, double gpsY) {
            // Unlike the other clicks, a long click passes the raw coordinates without building an
            // AnuLocation.
            if (mOnMapClickListener != null) {
                mOnMapClickListener.onMapLongClick(gpsX, gpsY);
            }
        }

    }

    /**
     * Gives observers a lifecycle driven by this context's resume, pause and viewport events
     * instead of by any host component.
     */
    private static class MapControllerLifecycleOwner implements LifecycleOwner {
        private LifecycleRegistry mRegistry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return mRegistry;
        }

        private void handleEvent(Lifecycle.Event event) {
            mRegistry.handleLifecycleEvent(event);
        }
    }

    public LiveData<MapContextState> getMapContextState() {
        return mMapContextState;
    }

    public LiveData<MapViewportState> getMapViewportState() {
        return mMapViewportState;
    }

    /**
     * Observers tied to this owner see RESUMED only while the context is resumed and the viewport
     * has a size.
     */
    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

}
