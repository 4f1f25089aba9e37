/*
 * Runs the map library's location, connectivity, motion-activity and zoom-slider services under
 * Robolectric and drives each one through Android shadows instead of real hardware. The location
 * and connectivity tests push a system event: a simulated GPS fix, or a changed active network
 * followed by its broadcast. They then idle the main looper so that queued callbacks reach the
 * observers before the assertions run. The zoom test gives the slider a fixed layout so its track
 * has pixel positions, then replays a touch gesture and records what its listener receives.
 */
package cz.obrirel.libmapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import cz.obrirel.libmapy.connectivity.ConnectivityInfo;
import cz.obrirel.libmapy.connectivity.ConnectivityService;
import cz.obrirel.libmapy.connectivity.IConnectivityService;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.LocationService;
import cz.obrirel.libmapy.motionactivity.MotionActivityService;
import cz.obrirel.libmapy.widget.ZoomLevelWidget;

import io.reactivex.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The map library's services that the app does not call, each doing its job for a caller. */
@RunWith(RobolectricTestRunner.class)
public class MapServicesTest {

    /**
     * JUnit creates a new test instance for each method, so every test reads the application
     * afresh from the runtime environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theLocationServiceHandsOnTheDevicesFixes() {
        // The permission and the enabled GPS provider are set up before the service is
        // constructed, so the service starts with both already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = new LocationService(app);
        List<AnuLocation> seen = new ArrayList<>();
        // observeForever attaches an observer with no lifecycle, so every value the LiveData emits
        // is appended to seen.
        service.getLocation().observeForever(seen::add);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.19);
        fix.setLongitude(16.61);
        fix.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listeners registered with the manager.
        shadowOf(manager).simulateLocation(fix);
        // Runs the work queued on the main looper so the fix reaches the observer before the
        // checks.
        ShadowLooper.idleMainLooper();

        assertTrue(service.isGpsProviderEnabled());
        // Exactly one value shows that the observer got nothing before the fix and got the fix
        // only once.
        assertEquals(1, seen.size());
        // The 1e-9 tolerance means the coordinates must arrive unchanged, for example 49.19 in and
        // 49.19 out.
        assertEquals(49.19, seen.get(0).getLatitude(), 1e-9);
        assertEquals(16.61, seen.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void theConnectivityServiceReportsTheNetworkAndItsLoss() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, Wi-Fi as the type, subtype 0, available, and
        // connected; this is set before the service exists so it reads Wi-Fi when created.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ConnectivityService service = new ConnectivityService(app);
        assertTrue(service.isConnected());
        assertEquals(IConnectivityService.ConnectionType.Wifi, service.getCurrentConnectionType());

        // Subscribing here yields the current connected state as the first value, which is why two
        // values are expected after a single change.
        TestSubscriber<ConnectivityInfo> events = service.getConnectivityChangeFlowable().test();
        // A null active network means no connection, and the CONNECTIVITY_ACTION broadcast
        // announces the change to receivers.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        events.assertValueCount(2);
        assertTrue(events.values().get(0).connected);
        ConnectivityInfo lost = events.values().get(1);
        assertFalse(lost.connected);
        // The loss event still carries Wi-Fi as the last active type, while the service's current
        // type drops to None.
        assertEquals(ConnectivityManager.TYPE_WIFI, lost.lastActiveConnectionType);
        assertEquals(IConnectivityService.ConnectionType.None, service.getCurrentConnectionType());
    }

    @Test
    public void motionActivityNeedsPlayServices() {
        // This machine, like a phone without Google Play services, can't recognise motion.
        assertFalse(new MotionActivityService(app).isAvailable());
    }

    @Test
    public void draggingTheZoomSliderReportsTheOldAndNewScale() {
        // Measuring and laying out at exactly 200 by 800 gives the slider real bounds, so its
        // track top and bottom used below have values.
        ZoomLevelWidget slider = new ZoomLevelWidget(app);
        slider.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 200, 800);
        slider.setIndicatorPositionPercent(0.64f);
        // Arrays let the anonymous listener write results back, because locals it captures must be
        // effectively final.
        float[] changed = new float[2];
        boolean[] ended = new boolean[1];
        slider.setZoomListener(new ZoomLevelWidget.ZoomListener() {
            @Override
            public void onZoomChanged(float oMeters, float iMeters) {
                changed[0] = oMeters;
                changed[1] = iMeters;
            }

            @Override
            public void onZoomEnd(float scale) {
                ended[0] = true;
            }

            @Override
            public void onZoomStart() {
            }
        });
        // The touch lands halfway down the slider's track and then moves 60 pixels lower.
        float y = (slider.getSliderTop() + slider.getSliderBottom()) / 2f;
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y + 60, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, y + 60, 0));

        // The first argument is the scale before the drag, 0.64 as set above; the second is the
        // scale after it.
        assertEquals(0.64f, changed[0], 1e-4);
        assertTrue("dragging down zooms out", changed[1] < changed[0]);
        assertTrue(ended[0]);
    }
}
