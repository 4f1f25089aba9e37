/*
 * Shows a single dot image at the last position given. setPosition stores latitude, longitude and
 * accuracy; if the dot already exists, it also moves the dot, rescales it and asks for a frame.
 * onCreateNativeObjects builds a fresh dot from the stored values each time the native objects are
 * made.
 */
package cz.obrirel.libmapy.mapmodule;

import android.content.Context;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NImageObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.maps.R;

import java.util.Collections;
import java.util.List;

/** The user's position on the map: a dot, scaled up as the fix gets less accurate. */
public class GpsLocationModule extends MapModule {

    private final Context mContext;
    private final MapContext mMapContext;
    private double mLat;
    private double mLon;
    private float mAccuracy;
    private NImageObject mDot;

    public GpsLocationModule(Context context, MapContext mapContext) {
        mContext = context.getApplicationContext();
        mMapContext = mapContext;
    }

    public void setPosition(double lat, double lon, float accuracy) {
        mLat = lat;
        mLon = lon;
        mAccuracy = accuracy;
        if (mDot != null) {
            AnuLocation location = AnuLocation.createLocationFromWGS(lat, lon, 0);
            mDot.setPosition(location.getMercatorX(), location.getMercatorY());
            // The scale grows linearly from 1 at 0 m to 3 at 200 m and stays at 3 beyond that; 50
            // m gives 1.5.
            mDot.setScale(1f + Math.min(accuracy, 200f) / 100f);
            // The native change shows up only on a rendered frame, so a draw is requested.
            mMapContext.requestRenderDraw();
        }
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    @Override
    protected List<NMapObject> onCreateNativeObjects(NMapControl mapControl) {
        NTexture texture = new NTexture(mContext, R.drawable.map_location_dot, "GpsLocation");
        AnuLocation location = AnuLocation.createLocationFromWGS(mLat, mLon, 0);
        // Anchored at the centre of the texture, so the dot is centred on the position.
        mDot = new NImageObject(texture, location.getMercatorX(), location.getMercatorY(),
                texture.getWidth() / 2f, texture.getHeight() / 2f);
        mDot.setScale(1f + Math.min(mAccuracy, 200f) / 100f);
        return Collections.singletonList(mDot);
    }

    @Override
    protected double[] getClickPosition() {
        // Reports the module's stored position, not the point that was tapped.
        return new double[]{mLat, mLon};
    }
}
