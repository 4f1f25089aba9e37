package cz.obrirel.libmapy;

import cz.obrirel.libmapy.core.jni.poi.NSyncedPoiList;

import java.util.LinkedHashSet;
import java.util.Set;

/** The map data POIs to hide (e.g. those the app draws itself); kept across pauses and handed to each renderer. */
public class PoiVisibilityController {

    private final Set<Long> mHidden = new LinkedHashSet<>();
    private NSyncedPoiList mList;

    void onResume(NSyncedPoiList list) {
        mList = list;
        list.clear();
        for (long id : mHidden) {
            list.add(id);
        }
    }

    void onPause() {
        mList = null;
    }

    public void hidePoi(long id) {
        mHidden.add(id);
        if (mList != null) {
            mList.add(id);
        }
    }

    public void showPoi(long id) {
        mHidden.remove(id);
        if (mList != null) {
            mList.remove(id);
        }
    }
}
