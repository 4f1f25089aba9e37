package cz.obrirel.libmapy.mapmodule;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Something the app shows on the map: it makes its native objects when the map control exists and drops them
 * when it goes; it can be enabled and disabled, carries a tag and reports clicks on its objects.
 */
public abstract class MapModule {

    public interface OnMapModuleClickListener {
        boolean onClick(MapModule mapModule, double lat, double lon);

        boolean onLongClick(MapModule mapModule, double lat, double lon);
    }

    private final List<NMapObject> mNativeObjects = new ArrayList<>();
    private OnMapModuleClickListener mClickListener;
    private boolean mEnabled = true;
    private Object mTag;

    /** The native objects of this module for the map control (made again after each pause). */
    protected abstract List<NMapObject> onCreateNativeObjects(NMapControl mapControl);

    /** Where a click on the module happened, as latitude and longitude. */
    protected abstract double[] getClickPosition();

    public List<NMapObject> createNativeObjects(NMapControl mapControl) {
        destroyNativeObjects(mapControl);
        List<NMapObject> objects = onCreateNativeObjects(mapControl);
        for (NMapObject object : objects) {
            if (!mEnabled) {
                object.disable();
            }
            object.setOnNativeObjectClickListener(new NMapObject.OnNativeObjectClickListener() {
                @Override
                public boolean onClick(NMapObject o, double x, double y) {
                    double[] position = getClickPosition();
                    return mClickListener != null && mClickListener.onClick(MapModule.this, position[0], position[1]);
                }

                @Override
                public boolean onLongClick(NMapObject o, double x, double y) {
                    double[] position = getClickPosition();
                    return mClickListener != null && mClickListener.onLongClick(MapModule.this, position[0], position[1]);
                }
            });
        }
        mNativeObjects.addAll(objects);
        return objects;
    }

    public List<NMapObject> getNativeObjects() {
        return Collections.unmodifiableList(new ArrayList<>(mNativeObjects));
    }

    public void destroyNativeObjects(NMapControl mapControl) {
        for (NMapObject object : mNativeObjects) {
            object.destroy();
        }
        mNativeObjects.clear();
    }

    public void onAddedToMapControl() {
    }

    public void onRemovedFromMapControl() {
    }

    public void setOnMapModuleClickListener(OnMapModuleClickListener listener) {
        mClickListener = listener;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void enable() {
        mEnabled = true;
        for (NMapObject object : mNativeObjects) {
            object.enable();
        }
    }

    public void disable() {
        mEnabled = false;
        for (NMapObject object : mNativeObjects) {
            object.disable();
        }
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
