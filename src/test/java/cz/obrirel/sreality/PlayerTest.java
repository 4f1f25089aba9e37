package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import cz.obrirel.lib_player.PlayerActivity;
import cz.obrirel.lib_player.preferences.PlayerPreferences;
import cz.obrirel.lib_player.spl.QualityType;
import cz.obrirel.sreality.adapter.RealtyFragmentAdapter;
import cz.obrirel.sreality.fragment.DetailFragment;
import cz.obrirel.sreality.widget.CustomFragment;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.listings.ListingsApiServer;

/**
 * An advert's video in the player library. No video decodes under Robolectric: the tests stop at the MP4 file
 * that the player's media source asks the stand-in for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.SurfaceNotCreatedYet.class, instrumentedPackages = "cz.obrirel.lib_player")
public class PlayerTest {

    /** Robolectric's surface holder has no Surface at all; a device's has one that is not valid until created. */
    @Implements(className = "cz.obrirel.lib_player.VideoSurfaceView")
    public static class SurfaceNotCreatedYet extends ShadowSurfaceView {
        @Implementation
        protected boolean isAvailable() {
            return false;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Servers.start();
    }

    @Test
    public void theHeaderOfAnAdvertWithAVideoOpensThePlayerWithItsPlaylist() throws Exception {
        try (ActivityController<RealtyListActivity> controller = Robolectric.buildActivity(RealtyListActivity.class).setup()) {
            RealtyListActivity activity = controller.get();
            activity.onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1002"), false, "");
            Wait.until(() -> header(activity) != null);
            header(activity).findViewById(R.id.image).performClick();
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(ListingsApiServer.ensureRunning() + "/spl/v1/", player.getStringExtra("mIncompleteSplUrl"));
        }
    }

    private static View header(RealtyListActivity activity) {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(current instanceof DetailFragment) || current.getView() == null) {
            return null;
        }
        ViewPager pager = current.getView().findViewById(R.id.viewpager);
        CustomFragment detail = ((RealtyFragmentAdapter) pager.getAdapter()).getItemOnPosition(0);
        ListView list = detail == null || detail.getView() == null ? null : detail.getView().findViewById(R.id.detail_list);
        View header = list == null || list.getAdapter() == null ? null : list.getAdapter().getView(0, null, list);
        return header != null && header.findViewById(R.id.has_video).getVisibility() == View.VISIBLE ? header : null;
    }

    @Test
    @Config(qualifiers = "w800dp-h450dp-xhdpi") // a screen 900 pixels high: up to 720p
    public void thePlayerPlaysThePlaylistsFileOfTheQualityTheSettingsAskFor() throws Exception {
        PlayerPreferences.setCurrentVideoQuality(RuntimeEnvironment.getApplication(), QualityType.P720);
        ListingsApiServer.shared().videoRequests.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("mIncompleteSplUrl", ListingsApiServer.ensureRunning() + "/spl/v1/");
        try (ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup()) {
            Wait.until(() -> !ListingsApiServer.shared().videoRequests.isEmpty());
            assertEquals("v1-720p.mp4", ListingsApiServer.shared().videoRequests.get(0));
            assertEquals(QualityType.P720, player.get().getPlayer().getSetQuality());
        }
    }
}
