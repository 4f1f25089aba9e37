/*
 * Runs the player library's PlayerActivity against a ListingsApiServer started once for the class,
 * and checks playback by the file names the server records in videoRequests. The shadow keeps the
 * video surface unavailable. The @After hook stops the cast manager's pending thread and nulls the
 * cast and media-router singletons, so each test builds new ones. Each activity is built in
 * try-with-resources, so its controller is closed when the block ends. Tests cover the quality
 * chosen from settings and from the dialog, the fallback to a simple URL, JSON subtitles written
 * as SubRip, and a pre-roll advert.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

import cz.obrirel.lib_player.PlayerActivity;
import cz.obrirel.lib_player.PlayerMedia;
import cz.obrirel.lib_player.advert.Advert;
import cz.obrirel.lib_player.cast.Cast;
import cz.obrirel.lib_player.cast.ChromeCastManager;
import cz.obrirel.lib_player.preferences.PlayerPreferences;
import cz.obrirel.lib_player.spl.QualityType;

import org.junit.After;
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
import org.robolectric.util.ReflectionHelpers;

import stubs.listings.ListingsApiServer;

/**
 * The player library on an advert's playlist. No video decodes under Robolectric: the test stops at the MP4 file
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
            // Reports every VideoSurfaceView as not yet available, as a device's surface is before
            // it is created.
            return false;
        }
    }

    /** Its own listings stand-in: this test runs in a sandbox of its own, apart from the other tests' servers. */
    private static ListingsApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; tests build their URLs from baseUrl.
        server = ListingsApiServer.start(0);
    }

    /**
     * Robolectric resets the framework's media router after each test, while androidx's router, the cast manager and
     * the player's Cast, singletons that hold on to it, live on in the sandbox: each test starts with new ones, as a new
     * process does. The closed player's pending stop of the device search is dropped with them; the old Cast's own would
     * reach the reset router once a test runs past its 1.2 s.
     */
    @After
    public void dropTheMediaRouters() throws InterruptedException {
        if (ChromeCastManager.getInstance() != null) {
            // A private field read by reflection, null when no stop is pending.
            Thread pendingStop = ReflectionHelpers.getField(ChromeCastManager.getInstance(), "mStopThread");
            if (pendingStop != null) {
                pendingStop.interrupt();
                // join waits for the interrupted thread to end, so it cannot touch the singletons
                // after they are nulled below.
                pendingStop.join();
            }
        }
        ReflectionHelpers.setStaticField(Cast.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ChromeCastManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
    }

    @Test
    @Config(qualifiers = "w800dp-h450dp-xhdpi") // a screen 900 pixels high: up to 720p
    public void thePlayerPlaysThePlaylistsFileOfTheQualityTheSettingsAskForAndChangesItFromTheDialog() throws Exception {
        // Set before the activity is built, so the first file requested reflects 720p.
        PlayerPreferences.setCurrentVideoQuality(RuntimeEnvironment.getApplication(), QualityType.P720);
        // The server lives for the whole class, so the requests of earlier tests are cleared
        // first.
        server.videoRequests.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("mIncompleteSplUrl", server.baseUrl() + "/spl/v1/");
        try (ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup()) {
            Wait.until(() -> !server.videoRequests.isEmpty());
            // The first file requested is the 720p one chosen by the preference.
            assertEquals("v1-720p.mp4", server.videoRequests.get(0));
            assertEquals(QualityType.P720, player.get().getPlayer().getSetQuality());

            // The settings dialog: 360p, done.
            player.get().findViewById(cz.obrirel.lib_player.R.id.btn_settings).performClick();
            Wait.until(() -> player.get().findViewById(cz.obrirel.lib_player.R.id.dialog_resolution_container) != null);
            ViewGroup qualities = player.get().findViewById(cz.obrirel.lib_player.R.id.dialog_resolution_container);
            for (int i = 0; i < qualities.getChildCount(); i++) {
                // Tags are compared by identity, which matches for enum constants; each child
                // tagged P360 is clicked.
                if (qualities.getChildAt(i).getTag() == QualityType.P360) {
                    qualities.getChildAt(i).performClick();
                }
            }
            player.get().findViewById(cz.obrirel.lib_player.R.id.dialog_button_done).performClick();
            // contains and not index 0, because the list still holds the earlier 720p request.
            Wait.until(() -> server.videoRequests.contains("v1-360p.mp4"));
            // Confirming the dialog also stores the new quality in the preferences.
            assertEquals(QualityType.P360, PlayerPreferences.getCurrentVideoQuality(player.get()));
        }
    }

    @Test
    public void anUnreachablePlaylistFallsBackToTheSimpleUrl() {
        server.videoRequests.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("mIncompleteSplUrl", server.baseUrl() + "/nowhere/")
                .putExtra("mSimpleUrl", server.baseUrl() + "/spl/v1/v1-360p.mp4");
        try (ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup()) {
            Wait.until(() -> !server.videoRequests.isEmpty());
            // The first file requested comes from the simple URL.
            assertEquals("v1-360p.mp4", server.videoRequests.get(0));
        }
    }

    @Test
    public void jsonSubtitlesBecomeASubRipFileAndSwitchOnAndOff() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("mIncompleteSplUrl", server.baseUrl() + "/spl/v1/")
                .putExtra("mSubtitlesUri", server.baseUrl() + "/spl/v1/subtitles.json");
        try (ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup()) {
            File[] subRip = new File[1];
            // A one-element array so the lambda can hand back the file; waits until it exists and
            // is not empty.
            Wait.until(() -> (subRip[0] = subRipFile(player.get())) != null && subRip[0].length() > 0);
            String text = new String(Files.readAllBytes(subRip[0].toPath()), StandardCharsets.UTF_8);
            // The SubRip text numbers cues from 0 and writes times as
            // hours:minutes:seconds,milliseconds.
            assertTrue(text, text.startsWith("0\n00:00:01,000 --> 00:00:02,500\nDobrý den\n"));
            assertTrue(text, text.contains("1\n00:00:03,000 --> 00:00:04,200\nByt má balkon"));

            player.get().getPlayer().toggleSubtitles(true);
            // Switching on is checked on the player's flag, and switching off on the stored
            // preference.
            assertTrue(player.get().getPlayer().isSubtitlesEnabled());
            player.get().getPlayer().toggleSubtitles(false);
            assertFalse(PlayerPreferences.getSubtitlesEnabled(player.get()));
        }
    }

    private static File subRipFile(PlayerActivity activity) {
        // listFiles returns null when the directory cannot be listed; the first .txt file found is
        // taken.
        File[] files = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".txt"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void aCallersPreRollAdvertIsPreparedBeforeTheVideo() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("mIncompleteSplUrl", server.baseUrl() + "/spl/v1/");
        try (ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup()) {
            Wait.until(() -> !server.videoRequests.isEmpty());
            // Cleared once the main video is requested, so the next request seen must come from
            // the advert.
            server.videoRequests.clear();
            Advert advert = new Advert.AdvertBuilder().url(server.baseUrl() + "/spl/ad/ad-360p.mp4")
                    .skippableAfter(0).duration(5000).build();
            // The advert list is passed with the media, so its file is requested before the main
            // video.
            player.get().getPlayer().setMedia(new PlayerMedia.PlayerMediaBuilder().splUrl(server.baseUrl() + "/spl/v1/").build(),
                    Collections.singletonList(advert));
            Wait.until(() -> !server.videoRequests.isEmpty());
            assertEquals("ad-360p.mp4", server.videoRequests.get(0));
        }
    }
}
