package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.MapHost;
import cz.obrirel.libmapy.SznMaps;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.sreality.fragment.FilterMainFragment;
import cz.obrirel.sreality.fragment.MapDetailFragment;
import cz.obrirel.sreality.fragment.MapDistanceFragment;
import cz.obrirel.sreality.fragment.RealityMapFragmet;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.map.NativeMap;

/** The map: the clusters the listings API stand-in computes for the visible box, and an advert's place. */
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

    @Test
    public void anAdvertsPlaceOpensOnTheMapAndInTheMapsApp() {
        // A phone with the maps app installed.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "cz.obrirel.mapy";
        shadowOf(activity.getPackageManager()).installPackage(maps);

        activity.onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1001"), false, "");
        View[] header = new View[1];
        Wait.until(() -> (header[0] = DetailTest.detailPart(activity, 0, 0)) != null && header[0].findViewById(R.id.realty_detail_title) != null
                && ((TextView) header[0].findViewById(R.id.realty_detail_title)).getText().length() > 0);
        header[0].findViewById(R.id.realty_detail_map).performClick();
        Wait.until(() -> current() instanceof MapDetailFragment && current().getView() != null);

        ((Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.map_detail_open, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("cz.obrirel.mapy", open.getPackage());
        assertTrue(open.getDataString(), open.getDataString().startsWith("geo:50.069430,14.440680"));
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theRadiusSetOnTheMapGoesIntoTheFilter() {
        activity.showFilterFragment(false);
        Wait.until(() -> current() instanceof FilterMainFragment);
        activity.showMapDistanceFragment(AnuLocation.createLocationFromWGS(50.08, 14.42, 0));
        Wait.until(() -> current() instanceof MapDistanceFragment && current().getView() != null);
        MapHost.surfaceReady(activity.getMapFragment().getMapContext(), 1080, 1920);

        ((Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.map_filter_item_done, 0);
        Wait.until(() -> current() instanceof FilterMainFragment);
        String query = ((SrealityApplication) activity.getApplication()).getFilter().selectedValuesToString();
        assertTrue(query, query.contains("distance="));
        assertTrue(query, query.contains("gps="));
    }
}
