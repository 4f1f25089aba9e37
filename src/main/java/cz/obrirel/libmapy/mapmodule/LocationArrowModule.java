package cz.obrirel.libmapy.mapmodule;

import android.content.Context;
import android.graphics.Point;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NImageObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.maps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An arrow towards the user's position for when it is off the screen; a tap on it is reported to the listener (the
 * app moves the map back). The obstacles are the corners of the screen area the arrow stays inside.
 */
public class LocationArrowModule extends MapModule {

    private final Context mContext;
    private final List<Point> mObstacles = new ArrayList<>();
    private double mLat;
    private double mLon;
    private NImageObject mArrow;

    public LocationArrowModule(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setPosition(double lat, double lon) {
        mLat = lat;
        mLon = lon;
        if (mArrow != null) {
            AnuLocation location = AnuLocation.createLocationFromWGS(lat, lon, 0);
            mArrow.setPosition(location.getMercatorX(), location.getMercatorY());
        }
    }

    public void clearObstacles() {
        mObstacles.clear();
    }

    public void addObstacle(int x, int y) {
        mObstacles.add(new Point(x, y));
    }

    public List<Point> getObstacles() {
        return Collections.unmodifiableList(mObstacles);
    }

    @Override
    protected List<NMapObject> onCreateNativeObjects(NMapControl mapControl) {
        NTexture texture = new NTexture(mContext, R.drawable.map_location_arrow, "LocationArrow");
        AnuLocation location = AnuLocation.createLocationFromWGS(mLat, mLon, 0);
        mArrow = new NImageObject(texture, location.getMercatorX(), location.getMercatorY(),
                texture.getWidth() / 2f, texture.getHeight() / 2f);
        return Collections.singletonList(mArrow);
    }

    @Override
    protected double[] getClickPosition() {
        return new double[]{mLat, mLon};
    }
}
