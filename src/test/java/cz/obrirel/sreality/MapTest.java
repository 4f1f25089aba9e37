/*
 * Drives the app's map screens on the activity from AppTest, moves the map's viewport and checks
 * what the native map model then holds. The helper shown keeps only the model's image objects that
 * lie inside the current map space, so an image counts only while it sits in the box the camera
 * sees. The tests call surfaceReady before they move or read the viewport. They then check
 * clusters per box, an advert's place in the detail map and in the maps app, the radius picker
 * writing into the filter, taps on balloons, centring a list row, and keeping the viewport across
 * recreation.
 */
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

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.MapHost;
import cz.obrirel.libmapy.SznMaps;
import cz.obrirel.libmapy.core.jni.mapobject.NImageObject;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.sreality.fragment.FilterMainFragment;
import cz.obrirel.sreality.fragment.MapDetailFragment;
import cz.obrirel.sreality.fragment.MapDistanceFragment;
import cz.obrirel.sreality.fragment.RealityMapFragmet;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.map.NativeMap;

/** The map: the clusters the listings API stand-in computes for the visible box, and an advert's place. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {

    @Before
    public void start() {
        waitForTheFilter();
    }

    /** The images on the visible part of the map (the clusters; the position marks wait at 0,0 for a position). */
    private java.util.List<NImageObject> shown(MapContext context) {
        // A new list on every call, because Wait.until polls mapObjects and each poll needs a
        // fresh count.
        java.util.List<NImageObject> out = new java.util.ArrayList<>();
        cz.obrirel.libmapy.core.RectD space = context.getMapSpaceController().getMapSpaceInfo().getMapSpace();
        // Iterates an array taken from the model's objects and not the collection itself; each
        // element is cast only after the instanceof check.
        for (Object o : NativeMap.model(context.getNativeMapController()).objects.toArray()) {
            // x and y are mercator coordinates (pixelOfCluster passes them to
            // convertMercatorToPx), tested against the map space rectangle; images outside the box
            // are dropped.
            if (o instanceof NImageObject && space.contains(((NImageObject) o).x, ((NImageObject) o).y)) {
                out.add((NImageObject) o);
            }
        }
        return out;
    }

    /** The render surface comes up, and the map fragment sees its viewport ready. */
    private void surfaceReady() {
        // Hands the map context a surface 1080 pixels wide and 1920 high, then blocks until the
        // fragment's mapReady returns true.
        MapHost.surfaceReady(activity.getMapFragment().getMapContext(), 1080, 1920);
        Wait.until(() -> activity.getMapFragment().mapReady());
    }

    private int mapObjects(MapContext context) {
        // The count is recomputed from the model on every call, so a wait on it follows viewport
        // changes.
        return shown(context).size();
    }

    @Test
    public void resultsOnTheMapShowTheClustersOfTheVisibleBox() {
        // The map fragment needs the native libraries, so this fails first and clearly if they did
        // not load.
        assertTrue(SznMaps.isNativeLibrariesLoaded());
        activity.showMap(RealityMapFragmet.MapMode.MAPMODE_CLUSTER, false);
        MapContext context = activity.getMapFragment().getMapContext();
        surfaceReady();
        context.getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(50.08, 14.42, 0), 10);
        // Zoom 10 over Prague; waits until at least one image lies in this box.
        Wait.until(() -> mapObjects(context) > 0);
        // Brno's box: only clusters fetched for it lie there.
        context.getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(49.2, 16.6, 0), 10);
        // Prague's images now fall outside the map space and shown drops them, so this wait passes
        // only once images inside Brno's box appear.
        Wait.until(() -> mapObjects(context) > 0);
    }

    @Test
    public void anAdvertsPlaceOpensOnTheMapAndInTheMapsApp() {
        // A phone with the maps app installed.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "cz.obrirel.mapy";
        // With this package installed, the package manager can resolve the intent that is
        // addressed to it at the end of the test.
        shadowOf(activity.getPackageManager()).installPackage(maps);

        activity.onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1001"), false, "");
        // A one-element array, because the lambda below must assign the header and a lambda can
        // only capture effectively final locals.
        View[] header = new View[1];
        // A title with text means the advert's detail has loaded; until then detailPart may return
        // null or a header without a title.
        Wait.until(() -> (header[0] = DetailTest.detailPart(activity, 0, 0)) != null && header[0].findViewById(R.id.realty_detail_title) != null
                && ((TextView) header[0].findViewById(R.id.realty_detail_title)).getText().length() > 0);
        // The map strip in the detail header opens MapDetailFragment, which the next wait expects.
        header[0].findViewById(R.id.realty_detail_map).performClick();
        Wait.until(() -> current() instanceof MapDetailFragment && current().getView() != null);

        ((Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.map_detail_open, 0);
        // getNextStartedActivity returns the intent the menu action started, or null when none was
        // started.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("cz.obrirel.mapy", open.getPackage());
        // The data string is the assert message, so a failure prints the whole geo URI; the
        // advert's place is written with six decimals.
        assertTrue(open.getDataString(), open.getDataString().startsWith("geo:50.069430,14.440680"));
    }

    @Test
    public void theRadiusSetOnTheMapGoesIntoTheFilter() {
        activity.showFilterFragment(false);
        Wait.until(() -> current() instanceof FilterMainFragment);
        android.widget.Button show = activity.findViewById(R.id.show_estates);
        // The button shows 26 adverts before any radius is set, which is the baseline for the
        // count checked at the end.
        Wait.until(() -> show.getText().toString().equals("Zobrazit 26 inzerátů"));
        activity.showMapDistanceFragment(AnuLocation.createLocationFromWGS(50.08, 14.42, 0));
        Wait.until(() -> current() instanceof MapDistanceFragment && current().getView() != null);
        surfaceReady();
        // Advances the main looper by 200 ms and runs the tasks that fall due in that time, so the
        // map fragment's delayed work is done before the done action is pressed.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        ((Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.map_filter_item_done, 0);
        Wait.until(() -> current() instanceof FilterMainFragment);
        // The filter's query string, in which the radius and the centre show up as distance= and
        // gps=.
        String query = ((SrealityApplication) activity.getApplication()).getFilter().selectedValuesToString();
        assertTrue(query, query.contains("distance="));
        assertTrue(query, query.contains("gps="));
        // Captures two unsigned decimal numbers separated by a literal pipe: group 1 is latitude
        // and group 2 is longitude.
        java.util.regex.Matcher gps = java.util.regex.Pattern.compile("gps=([0-9.]+)\\|([0-9.]+)").matcher(query);
        assertTrue(query, gps.find());
        // The map opened on the place it was given.
        assertEquals(50.08, Double.parseDouble(gps.group(1)), 1e-6);
        assertEquals(14.42, Double.parseDouble(gps.group(2)), 1e-6);
        // The count follows: the adverts within the radius around Prague (not Brno's).
        Wait.until(() -> ((android.widget.Button) activity.findViewById(R.id.show_estates)).getText().toString().equals("Zobrazit 21 inzerátů"));
    }

    @Test
    public void theDoneOfTheMapsOwnMenuInRadiusModeReadsTheRadiusSwitch() {
        activity.showMapDistanceFragment(AnuLocation.createLocationFromWGS(50.08, 14.42, 0));
        Wait.until(() -> current() instanceof MapDistanceFragment && current().getView() != null);
        surfaceReady();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        // The options panel (a menu key) holds the map fragment's done item.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(R.id.map_filter_item_done));
        String query = ((SrealityApplication) activity.getApplication()).getFilter().selectedValuesToString();
        assertTrue(query, query.contains("distance="));
    }

    /** A finger's tap on the map view at screen pixels. */
    private void tap(double[] px) {
        View map = activity.getMapFragment().getView();
        // Both events share one down time; the up event comes 50 ms after the down event at the
        // same point, so the view sees a tap and not a drag.
        long now = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, (float) px[0], (float) px[1], 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, (float) px[0], (float) px[1], 0));
    }

    /** A point on the balloon of a cluster (a single advert's balloon or not), which stands above the place it points at. */
    private double[] pixelOfCluster(MapContext context, Object singleBalloon, boolean single) {
        // Stays null when no image matches, and the dereference below then throws, so callers
        // first wait until a matching image is shown.
        NImageObject cluster = null;
        for (NImageObject image : shown(context)) {
            // Compares textures by reference identity with the single advert's balloon; the loop
            // keeps the last match, not the first.
            if ((image.texture == singleBalloon) == single) {
                cluster = image;
            }
        }
        double[] place = context.getMapSpaceController().convertMercatorToPx(cluster.x, cluster.y);
        // Lifts the point 16 density units above the anchor, onto the balloon: at density 3 an
        // anchor at (540, 960) becomes the tap point (540, 912).
        return new double[]{place[0], place[1] - 16 * context.getMapSpaceController().getDensity()};
    }

    @Test
    public void tappingAClusterZoomsInAndASingleAdvertShowsItsCardWhichOpensTheDetail() {
        activity.searchNewEstates();
        Wait.until(() -> current() instanceof cz.obrirel.sreality.fragment.RealtyListFragment && current().getView() != null);
        cz.telsavan.widget.TabBarWidget tabs = activity.findViewById(R.id.sliding_tabs);
        // Tab index 1 is the second tab; the test then works with the map fragment's context.
        tabs.setSelectedTab(1);
        MapContext context = activity.getMapFragment().getMapContext();
        surfaceReady();
        // A street in Kladno with one advert: its balloon is the single advert's.
        AnuLocation street = AnuLocation.createLocationFromWGS(50.14306, 14.10179, 0);
        context.getMapSpaceController().setLocation(street, 17);
        // At zoom 17 this street shows exactly one image, whose texture is taken as the single
        // advert's balloon.
        Wait.until(() -> mapObjects(context) == 1);
        Object single = shown(context).get(0).texture;

        context.getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(50.08, 14.42, 0), 10);
        // More than two images means clusters as well as single balloons, so pixelOfCluster can
        // find a cluster to tap.
        Wait.until(() -> mapObjects(context) > 2);
        tap(pixelOfCluster(context, single, false));
        // Tapping a cluster raises the zoom above the 10 set just before.
        Wait.until(() -> context.getMapSpaceController().getMapSpaceInfo().getZoom() > 10);

        context.getMapSpaceController().setLocation(street, 17);
        // The texture check is by identity, so the balloon shown must be the single-advert one
        // seen before.
        Wait.until(() -> mapObjects(context) == 1 && shown(context).get(0).texture == single);
        tap(pixelOfCluster(context, single, true));
        View card = activity.findViewById(R.id.info_layout);
        TextView title = card.findViewById(R.id.info_map_title);
        // The card and its title turn visible after the tap; the title then holds the advert's
        // name.
        Wait.until(() -> card.getVisibility() == View.VISIBLE && title.getVisibility() == View.VISIBLE);
        assertEquals("Prodej bytu 1+kk 95 m²", title.getText().toString());
        card.performClick();
        Wait.until(() -> current() instanceof cz.obrirel.sreality.fragment.DetailFragment);
    }

    @Test
    public void aListRowShownOnTheMapCentresItsPlace() {
        activity.searchNewEstates();
        Wait.until(() -> current() instanceof cz.obrirel.sreality.fragment.RealtyListFragment && current().getView() != null);
        android.widget.ListView list = activity.findViewById(R.id.realty_list);
        // Child view 1 is the row at position 1 only while the list is unscrolled, which holds
        // right after the search.
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.show_map_btn) != null);
        cz.obrirel.sreality.data.BaseObject row = (cz.obrirel.sreality.data.BaseObject) list.getItemAtPosition(1);
        surfaceReady();
        list.getChildAt(1).findViewById(R.id.show_map_btn).performClick();
        // Checked at once after the click: the map container is visible without any wait.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_container).getVisibility());
        MapContext context = activity.getMapFragment().getMapContext();
        // Showing a row on the map sets zoom 15 and centres the map on that row's location, within
        // 1e-4 degrees.
        Wait.until(() -> context.getMapSpaceController().getMapSpaceInfo().getZoom() == 15);
        assertEquals(row.getLocation().getLatitude(), context.getMapSpaceController().getMapSpaceInfo().getLat(), 1e-4);
        assertEquals(row.getLocation().getLongitude(), context.getMapSpaceController().getMapSpaceInfo().getLon(), 1e-4);
    }

    @Test
    public void theMapKeepsItsPlaceWhenTheAppIsRecreated() {
        activity.showMap(RealityMapFragmet.MapMode.MAPMODE_CLUSTER, false);
        surfaceReady();
        activity.getMapFragment().getMapContext().getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(49.2, 16.6, 0), 12);
        // recreate builds a new activity instance, so the field is reassigned and the map context
        // is read again from the new fragment.
        controller.recreate();
        activity = controller.get();
        MapContext context = activity.getMapFragment().getMapContext();
        // The new fragment has a new surface, which must be reported again before the viewport is
        // read.
        surfaceReady();
        // The zoom of 12 and the place set before recreation come back, within 1e-3 degrees.
        Wait.until(() -> context.getMapSpaceController().getMapSpaceInfo().getZoom() == 12);
        assertEquals(49.2, context.getMapSpaceController().getMapSpaceInfo().getLat(), 1e-3);
        assertEquals(16.6, context.getMapSpaceController().getMapSpaceInfo().getLon(), 1e-3);
    }
}
