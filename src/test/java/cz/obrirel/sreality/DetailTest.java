/*
 * Checks an advert's detail screen, reached either by searching and tapping the first result or
 * directly through onMapEstateSelected with an estate path. The helpers reach into the detail
 * fragment's ViewPager, then into a page's detail list, to get that advert's header or footer
 * view. They return null or an empty title until everything is loaded, so the tests can poll them
 * with Wait.until. Further tests parse price rows, round-trip a detail through a Parcel, and
 * compare toolbar icon pixels under native graphics.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.lib_player.PlayerActivity;
import cz.obrirel.sreality.adapter.ProjectFragmentAdapter;
import cz.obrirel.sreality.adapter.RealtyFragmentAdapter;
import cz.obrirel.sreality.data.RealtyDetail;
import cz.obrirel.sreality.fragment.DetailFragment;
import cz.obrirel.sreality.fragment.DetailGalleryFragment;
import cz.obrirel.sreality.fragment.RealtyDetailFragment;
import cz.obrirel.sreality.filter.DetailItem;
import cz.obrirel.sreality.fragment.RealtyListFragment;
import cz.obrirel.sreality.widget.CustomFragment;

import java.util.Collections;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.listings.ListingsApiServer;

/** An advert's detail, opened from the result list of a search. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTest {

    @Before
    public void start() {
        // Every test first waits for the filter the app loads at its start.
        waitForTheFilter();
    }

    private void logIn() throws Exception {
        // The favourite and note tests sign in first; the others run signed out.
        SignInTest.logInNewUser(activity);
    }

    /**
     * Performs the toolbar menu item on whichever screen is current, as a tap would.
     */
    private void detailMenu(int item) {
        ((Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private void openFirstAdvert() {
        activity.searchNewEstates();
        Wait.until(() -> current() instanceof RealtyListFragment && current().getView() != null);
        ListView list = current().getView().findViewById(R.id.realty_list);
        // The list must hold more than one row before an advert row is tapped.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        // The first row after the headers is the first advert.
        int position = list.getHeaderViewsCount();
        // The row view is built fresh from the adapter and passed to performItemClick, so the
        // click carries that position's data without needing on-screen rows.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Wait.until(() -> current() instanceof DetailFragment && current().getView() != null);
        // The detail counts as open only once its first page shows a title.
        Wait.until(() -> title(0).length() > 0);
    }

    /** The header (0) or the footer (1) of the advert detail on that page of the shown detail screen, once loaded. */
    static View detailPart(RealtyListActivity activity, int page, int which) {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(current instanceof DetailFragment) || current.getView() == null) {
            return null;
        }
        ViewPager pager = current.getView().findViewById(R.id.viewpager);
        CustomFragment detail = ((RealtyFragmentAdapter) pager.getAdapter()).getItemOnPosition(page);
        ListView list = detail == null || detail.getView() == null ? null : detail.getView().findViewById(R.id.detail_list);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        // Page 0 of the list is the header and the last position is the footer; with 12 rows, for
        // example, the footer is position 11.
        return list.getAdapter().getView(which == 0 ? 0 : list.getAdapter().getCount() - 1, null, list);
    }

    private View part(int page, int which) {
        return detailPart(activity, page, which);
    }

    private String title(int page) {
        View header = part(page, 0);
        TextView title = header == null ? null : header.findViewById(R.id.realty_detail_title);
        // An empty string stands for "not loaded", so a title length above zero is the loaded
        // test.
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void swipingShowsTheNextAdvert() {
        openFirstAdvert();
        String first = title(0);
        ((ViewPager) current().getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        Wait.until(() -> title(1).length() > 0);
        assertNotEquals(first, title(1));
    }

    @Test
    public void theSellerIsCalledAndEmailed() {
        openFirstAdvert();
        View footer = part(0, 1);
        footer.findViewById(R.id.seller_mob_layout).performClick();
        // getNextStartedActivity takes the oldest started intent not yet read, so the dial and
        // mail intents are read in order.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces are removed so a grouped number still matches, and endsWith accepts any prefix
        // before the digits.
        assertTrue(dial.getData().getSchemeSpecificPart().replace(" ", "").endsWith("602123456"));
        footer.findViewById(R.id.seller_email_layout).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("jana.novakova@reality.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void theGalleryShowsThePhotosAndOpensOne() {
        openFirstAdvert();
        part(0, 0).findViewById(R.id.layout_small_images).performClick();
        Wait.until(() -> current() instanceof DetailGalleryFragment && current().getView() != null);
        GridView grid = current().getView().findViewById(R.id.photoGalleryGrid);
        // The advert has three photos, and clicking the second one (index 1) must open the
        // full-size pager at that same index.
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        View photo = current().getView().findViewById(R.id.photoGalleryDetail);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(1, ((ViewPager) photo).getCurrentItem());
    }

    /** The bar's icons show on its light background before scrolling and on red after, the favourite in both states. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFavouriteIsAddedAndRemoved() throws Exception {
        logIn();
        openFirstAdvert();
        Toolbar bar = current().getView().findViewById(R.id.toolbar);
        // The icon is read before adding, so both the plain and the chosen favourite icon are
        // tested.
        Drawable favourite = bar.getMenu().findItem(R.id.action_add_favourite).getIcon();
        detailMenu(R.id.action_add_favourite);
        Wait.until(() -> activity.getString(R.string.favourite_added).equals(ShadowToast.getTextOfLatestToast()));
        Drawable chosen = bar.getMenu().findItem(R.id.action_add_favourite).getIcon();
        // Two backgrounds are used: the bar's own, and the red it takes after scrolling.
        for (Drawable background : new Drawable[] {bar.getBackground(), new ColorDrawable(activity.getResources().getColor(R.color.seznam_red))}) {
            for (Drawable icon : new Drawable[] {bar.getNavigationIcon(), favourite, chosen, bar.getMenu().findItem(R.id.menu_share).getIcon()}) {
                // Each icon drawn over a background must differ visibly from the background alone.
                assertTrue(shows(onto(background, null), onto(background, icon)));
            }
            // The chosen icon must also look different from the plain one on both backgrounds.
            assertTrue(shows(onto(background, favourite), onto(background, chosen)));
        }
        // Tapping again removes the favourite, which the second toast confirms.
        detailMenu(R.id.action_add_favourite);
        Wait.until(() -> activity.getString(R.string.favourite_removed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The bar's background on white, with the icon drawn over it at its own size (32 px). */
    private static Bitmap onto(Drawable background, Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White comes first so that a transparent background looks as it would over a white
        // screen.
        canvas.drawColor(Color.WHITE);
        background.setBounds(0, 0, 32, 32);
        background.draw(canvas);
        if (icon != null) {
            icon.setBounds(0, 0, 32, 32);
            icon.draw(canvas);
        }
        return bitmap;
    }

    /** Whether some pixel differs between the two by at least 150 in its red, green and blue summed. */
    private static boolean shows(Bitmap a, Bitmap b) {
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                // Alpha is ignored and the three channel differences are summed out of at most
                // 765; white against grey 200 gives 165 and counts, while grey 210 gives 135 and
                // does not.
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) >= 150) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aNoteIsSavedAndRemoved() throws Exception {
        logIn();
        openFirstAdvert();
        // The note menu item opens the note editor inside the detail header.
        detailMenu(R.id.action_add_note);
        View header = part(0, 0);
        ((EditText) header.findViewById(R.id.realty_detail_note)).setText("Volat večer");
        header.findViewById(R.id.note_add).performClick();
        // The toast text is compared as a literal Czech string, not as a resource.
        Wait.until(() -> "Poznámka byla uložena".equals(ShadowToast.getTextOfLatestToast()));
        ViewPager pager = current().getView().findViewById(R.id.viewpager);
        // The note is stored under the id of the advert on the first page.
        String id = ((RealtyDetailFragment) ((RealtyFragmentAdapter) pager.getAdapter()).getItemOnPosition(0)).getDetail().id;
        assertEquals("Volat večer", ((SrealityApplication) activity.getApplication()).getTempNote(id));
        // Cancelling the note deletes it, confirmed by the removal toast.
        header.findViewById(R.id.note_cancel).performClick();
        Wait.until(() -> "Poznámka byla odstraněna".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPriceRowWithASingleNoteShowsTheNote() throws Exception {
        DetailItem price = DetailItem.createFromStruct(JsonAnucStruct.fromJsonObject(new JSONObject(
                "{\"name\":\"Cena\",\"type\":\"price\",\"value\":\"100\",\"currency\":\"Kč\",\"unit\":\"za m²\",\"notes\":\"vč. DPH\"}")));
        // The row joins value, currency and unit with spaces and appends the single note after a
        // comma.
        assertEquals("100 Kč za m², vč. DPH", price.getValue());
    }

    @Test
    public void aDetailPassedThroughAParcelKeepsItsFlagsPlacesAndShapes() throws Exception {
        RealtyDetail detail = RealtyDetail.getDetailFromStruct(JsonAnucStruct.fromJsonObject(new JSONObject(
                "{\"_embedded\":{\"favourite\":{\"is_favourite\":true},\"images\":[]},\"is_topped\":true,\"is_topped_today\":true,"
                        + "\"poi\":[{\"name\":\"Škola\",\"description\":\"ZŠ\",\"distance\":120}],"
                        + "\"map\":{\"lat\":50.08,\"lon\":14.42,\"geometry\":[{\"type\":\"polygon\",\"data\":[[1,2],[3,4]]}]}}")));
        Parcel parcel = Parcel.obtain();
        detail.writeToParcel(parcel, 0);
        // The read position is rewound to 0, since writing left it at the end of the data.
        parcel.setDataPosition(0);
        RealtyDetail back = RealtyDetail.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool only after the detail has been read out of it.
        parcel.recycle();
        assertTrue(back.isFavourite && back.isTop && back.isTopToday);
        assertEquals("Škola", back.pois[0].name);
        assertEquals(120, back.pois[0].distance);
        assertEquals("polygon", back.mapGeometries.get(0).type);
        // The second point of the polygon is [3,4], so its x must be exactly 3.
        assertEquals(3, back.mapGeometries.get(0).points.get(1).getX(), 0);
    }

    @Test
    public void shareSendsTheAdvertsLink() {
        openFirstAdvert();
        Toolbar toolbar = current().getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser whose EXTRA_INTENT holds the actual send intent with the
        // link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/detail/"));
    }

    @Test
    public void withoutAConnectionTheErrorSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, and it is set before the detail starts
        // loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1018"), false, "");
        // The error text is looked up only after the detail screen exists and shows it.
        Wait.until(() -> current() instanceof DetailFragment && current().getView() != null
                && current().getView().findViewById(R.id.error_message_text) != null);
        TextView message = current().getView().findViewById(R.id.error_message_text);
        assertEquals(activity.getString(R.string.error_message_no_connection), message.getText().toString());
    }

    @Test
    public void anAdvertThatIsGoneShowsItsMessage() {
        // With a connection, this estate path yields the removed-advert message.
        activity.onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1018"), false, "");
        Wait.until(() -> current() instanceof DetailFragment && current().getView() != null
                && current().getView().findViewById(R.id.error_message_text) != null);
        TextView message = current().getView().findViewById(R.id.error_message_text);
        assertEquals(activity.getString(R.string.error_remove_message), message.getText().toString());
        // No retry button is shown for this error.
        assertEquals(View.GONE, current().getView().findViewById(R.id.btn_error).getVisibility());
    }

    @Test
    public void aProjectOpensItsDetailAndOneOfItsFlats() {
        activity.showProjectFilterFragment();
        // The search opens the projects once the live count has come.
        Wait.until(() -> {
            View search = activity.findViewById(R.id.show_projects);
            if (search != null) {
                search.performClick();
            }
            return current() instanceof RealtyListFragment;
        });
        ListView projects = resultList();
        int first = projects.getHeaderViewsCount();
        // Tapping the first project row opens the project's detail.
        projects.performItemClick(projects.getAdapter().getView(first, null, projects), first, 0);

        Wait.until(() -> current() instanceof DetailFragment && current().getView() != null);
        ViewPager pager = current().getView().findViewById(R.id.viewpager);
        // The flats are read only once the project page has listed them.
        Wait.until(() -> flats(pager) != null);
        ListView flats = flats(pager);
        int flat = flats.getHeaderViewsCount();
        flats.performItemClick(flats.getAdapter().getView(flat, null, flats), flat, 0);
        // A ViewPager other than the project's shows that a new detail screen replaced it, and its
        // title shows that the flat has loaded.
        Wait.until(() -> current().getView() != null
                && current().getView().findViewById(R.id.viewpager) != pager && title(0).length() > 0);
    }

    /** The flats of the project on the pager's first page, once loaded. */
    private static ListView flats(ViewPager pager) {
        CustomFragment project = ((ProjectFragmentAdapter) pager.getAdapter()).getItemOnPosition(0);
        ListView list = project == null || project.getView() == null ? null : project.getView().findViewById(R.id.project_list);
        // Returns null until the list holds more rows than its headers, so it can be polled.
        return list != null && list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() ? list : null;
    }

    @Test
    public void theHeaderOfAnAdvertWithAVideoOpensThePlayerWithItsPlaylist() throws Exception {
        activity.onMapEstateSelected(Collections.singletonList("/cs/v2/estates/1002"), false, "");
        // The header counts only once its video indicator is visible.
        Wait.until(() -> videoHeader(activity) != null);
        videoHeader(activity).findViewById(R.id.image).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the listings server's base URL followed by "/spl/v1/".
        assertEquals(ListingsApiServer.ensureRunning() + "/spl/v1/", player.getStringExtra("mIncompleteSplUrl"));
    }

    private static View videoHeader(RealtyListActivity activity) {
        View header = detailPart(activity, 0, 0);
        return header != null && header.findViewById(R.id.has_video).getVisibility() == View.VISIBLE ? header : null;
    }
}
