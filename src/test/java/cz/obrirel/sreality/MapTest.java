package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.MapHost;
import cz.obrirel.libmapy.SznMaps;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.sreality.fragment.RealityMapFragmet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.map.NativeMap;

/** The results on the map: clusters the listings API stand-in computes for the visible box and zoom. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private ActivityController<RealtyListActivity> controller;
    private RealtyListActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    @Before
    public void start() {
        controller = Robolectric.buildActivity(RealtyListActivity.class).setup();
        activity = controller.get();
        Wait.until(() -> ((SrealityApplication) activity.getApplication()).getFilter() != null);
    }

    @After
    public void stop() {
        controller.close();
    }

    private int mapObjects(MapContext context) {
        return NativeMap.model(context.getNativeMapController()).objects.size();
    }

    @Test
    public void resultsOnTheMapShowTheClustersOfTheVisibleBox() {
        assertTrue(SznMaps.isNativeLibrariesLoaded());
        activity.showMap(RealityMapFragmet.MapMode.MAPMODE_CLUSTER, false);
        MapContext context = activity.getMapFragment().getMapContext();
        MapHost.surfaceReady(context, 1080, 1920);
        context.getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(50.08, 14.42, 0), 10);
        Wait.until(() -> mapObjects(context) > 0);
        int prague = mapObjects(context);
        context.getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(49.2, 16.6, 0), 10);
        Wait.until(() -> mapObjects(context) != prague);
        assertFalse(mapObjects(context) == 0);
    }
}
