package cz.obrirel.libmapy.core.jni;

import android.content.Context;

import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.poi.MapPoiPoiArray;
import cz.obrirel.libmapy.core.jni.poi.NPoiIconResolver;
import cz.obrirel.libmapy.core.jni.poi.NSyncedPoiList;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import java.util.Locale;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;
import org.bytedeco.javacpp.annotation.SharedPtr;

/**
 * Java wrapper of the native map control.
 */
@Name("MapControl::Android::CAndroidMapControl")
@Platform(include = "Android/MapControl/CAndroidMapControl.h", library = "mapcontrol_jni")
@NativeCallbackClass
public class NMapControl extends Pointer {

    /**
     * Connection states passed to allocate() as connectionState. Only these three values are
     * defined here.
     */
    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_SLOW = 1;
    public static final int CONNECTION_FAST = 2;

    /**
     * Passed as rpcHost to the native allocate() by every instance; there is no per-instance
     * override.
     */
    public static final String FRPC_HOST = "http://maprpc.example/RPC2";

    private float mDensityScale;

    private OnMapClickListener mMapClickListener;
    private OnMapSpaceChangedListener mOnMapSpaceChangedListener;

    public NMapControl(
        final Context context,
        final String dataDir,
        final int connectionState,
        final String apiKey
    ){
        // Must run before the handler registration below, which calls into the native object.
        // Density and language are read once here, so a later locale or display change is not
        // passed to this object. "1.0.0" goes in as clientId.
        this.allocate(dataDir, FRPC_HOST, "1.0.0", context.getResources().getDisplayMetrics().density, connectionState, Locale.getDefault().getLanguage(), apiKey);

        // Registers this object as the target for native click and map-space callbacks. The
        // private on* methods have no Java callers.
        this.setPoiClickHandler(this);
        this.setMapSpaceChangedHandler(this);
    }

    /**
     * Handle click on an empty map place.
     */
    private void onVoidClick(double screenX, double screenY) {
        // With no listener set, the click is dropped silently.
        if (this.mMapClickListener != null){
            this.mMapClickListener.onVoidClick(screenX, screenY);
        }
    }

    /***
     * Picks up clicked POIs and executes callback with them.
     */
    private void onPoisClicked(double screenX, double screenY){
        // The clicked POIs are fetched before the listener check, so they are picked up even when
        // no listener is set.
        MapPoiPoiArray pois = this.pickupClickedPois();
        if (this.mMapClickListener != null){
            this.mMapClickListener.onPoiClick(pois, screenX, screenY);
        }
    }

    /**
     * Handle map long click action
     */
    private void onMapLongClick(double screenX, double screenY) {
        if (this.mMapClickListener != null){
            this.mMapClickListener.onMapLongClick(screenX, screenY);
        }
    }

    /*
     * Called when map space changes.
     */
    private void onMapSpaceChanged() {
        // With no listener set, the change is dropped silently.
        if (this.mOnMapSpaceChangedListener != null){
            this.mOnMapSpaceChangedListener.onMapSpaceChanged();
        }
    }

    /**
     * Method for querying POIs clicked during the last click.
     */
    private native MapPoiPoiArray pickupClickedPois();

    private native @Raw void setPoiClickHandler(Object javaRefToClose);

    private native @Raw void setMapSpaceChangedHandler(Object javaRefToClose);

    public interface OnMapSpaceChangedListener {
        /**
         * Called when map space changes.
         */
        void onMapSpaceChanged();
    }

    public interface OnMapClickListener {
        /**
         * Called when click was registered on POI markers.
         */
        void onPoiClick(MapPoiPoiArray pois, double screenX, double screenY);

        /**
         * Called when click was registered somewhere on map.
         * Coordinates are local in screen view, not the map position.
         */
        void onVoidClick(double screenX, double screenY);

        /**
         * Called when click was registered somewhere on map for long enough to be registered as a long click.
         * Coordinates are local in screen view, not the map position.
         */
        void onMapLongClick(double screenX, double screenY);
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null stops all click callbacks.
     */
    public void setOnMapClickListener(OnMapClickListener mapClickListener){
        this.mMapClickListener = mapClickListener;
    }

    /**
     * Only one listener is kept; null stops space-change callbacks.
     */
    public void setOnMapSpaceChangedListener(OnMapSpaceChangedListener listener){
        this.mOnMapSpaceChangedListener = listener;
    }

    /**
     * Must be called java side explicitly.
     */
    public void destroy(){
        // Listeners stay referenced here; only the native side is released.
        this.deallocate(true);
    }

    /**
     * Argument order must match the call in the constructor, which passes FRPC_HOST as rpcHost and
     * the display density as densityScale.
     */
    private native void allocate(
        final String basePath,
        final String rpcHost,
        final String clientId,
        float densityScale,
        int connectionState,
        final String language,
        final String apiKey
    );

    /**
     * Takes float screen coordinates, but the callbacks report them as doubles.
     */
    public native void onClick(float screenX, float screenY);

    public native void onLongClick(float screenX, float screenY);

    public native void notifyNetworkTypeChanged(int connectionType);

    public native @ByVal StyleSetCfg getDefaultStyleSet();

    public native NRenderInfo getMapRenderInfo();

    public native void addMapObject(final NMapObject object);

    public native void removeMapObject(final NMapObject object);

    public native @ByVal NStyleSetVector getAvailableStyleSets();

    public native @ByVal StyleSetCfg getCurrentStyleSet();

    public native void setStyleSet(@ByVal StyleSetCfg styleSetCfg);

    public native NMapControlCore getMapControl();

    public native NMapRender getMapRender();

    /**
     * Returned by reference to the list the native object holds, not as a copy.
     */
    public native @ByRef
    NSyncedPoiList getHiddenPoiList();

    /**
     * Passed as a shared pointer, so the native side shares ownership of the resolver.
     */
    public native void setPoiIconResolver(final @SharedPtr NPoiIconResolver poiIconResolver);
}
