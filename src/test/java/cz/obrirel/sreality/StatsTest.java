/*
 * These tests check that opening a listing's detail sends an inzerat-detail event to two places.
 * One is the ListingsApiServer, which collects posted events in its statsEvents list; the other is
 * FlurryAgent's recorded events. Each test clears the collected list first. collected copies that
 * list under its lock and returns the first event whose action matches, or null.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.listings.ListingsApiServer;
import stubs.signin.SignInServer;

/** The app's events through the stats library to both of its clients. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    /** The last event of that name the web-analytics collector stand-in got. */
    private static JSONObject collected(String action) {
        // The server's threads add events to this list, so the copy is taken while holding the
        // list's lock and the loop then walks the copy.
        synchronized (ListingsApiServer.shared().statsEvents) {
            for (JSONObject event : new ArrayList<>(ListingsApiServer.shared().statsEvents)) {
                if (event.optString("action").equals(action)) {
                    return event;
                }
            }
        }
        return null;
    }

    @Test
    public void anAdvertsDetailIsLoggedWithTheUserToBothClients() throws Exception {
        ListingsApiServer.shared().statsEvents.clear();
        try (ActivityController<RealtyListActivity> controller = Robolectric.buildActivity(RealtyListActivity.class).setup()) {
            RealtyListActivity activity = controller.get();
            SignInTest.logInNewUser(activity);
            // Calling the activity's map callback with a single estate path opens that listing's
            // detail, as a tap on the map would.
            activity.onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1001"), false, "");
            Wait.until(() -> collected("inzerat-detail") != null);
            JSONObject params = collected("inzerat-detail").getJSONObject("params");
            assertEquals("1001", params.getString("id"));
            // rus_id must carry the id the SignInServer gave the signed-in user.
            assertEquals(SignInServer.userId, params.getInt("rus_id"));
            // Robolectric's default screen, 320 x 470 dp, is a phone's.
            assertEquals("phone", collected("inzerat-detail").getString("device"));
            Wait.until(() -> FlurryAgent.events.stream().anyMatch(e -> e.name.equals("inzerat-detail")));
        } finally {
            // Clears the static account state even when an assertion fails, so later tests start
            // signed out.
            new SignInTest().forgetAccounts();
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w800dp-h1280dp-xhdpi") // 1600 x 2560 px at 320 dpi: 9.4 inches
    public void onALargeTabletTheEventsSayWhichDevice() throws Exception {
        ListingsApiServer.shared().statsEvents.clear();
        try (ActivityController<RealtyListActivity> controller = Robolectric.buildActivity(RealtyListActivity.class).setup()) {
            controller.get().onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1001"), false, "");
            Wait.until(() -> collected("inzerat-detail") != null);
            // No one is signed in here; the device value follows the screen qualifiers in the
            // Config annotation.
            assertEquals("tablet_10", collected("inzerat-detail").getString("device"));
        }
    }
}
