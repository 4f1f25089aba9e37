/*
 * Waits for the filter, searches all new adverts and keeps the result ListView in a field once its
 * adapter holds at least 20 items; each test works on that list. Tests check the toolbar, tab and
 * price layout, loading the second page, opening a detail, sorting by price, and the broker banner
 * leading to the broker's page and a dial intent.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cz.obrirel.sreality.data.BannerSeller;
import cz.obrirel.sreality.data.Realty;
import cz.obrirel.sreality.fragment.DetailFragment;
import cz.obrirel.sreality.fragment.RealtyListFragment;
import cz.obrirel.sreality.fragment.SellerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The result list of a search and the detail it opens. */
@RunWith(RobolectricTestRunner.class)
public class ResultListTest extends AppTest {

    private ListView list;

    @Before
    public void searchEverything() {
        waitForTheFilter();
        activity.searchNewEstates();
        Wait.until(() -> current() instanceof RealtyListFragment && current().getView() != null);
        list = activity.findViewById(R.id.realty_list);
        // At least 20 items means the first page has loaded.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
    }

    @Test
    public void theScreenShowsItsWholeToolbarTwoEqualTabsAndEachRowsPrice() {
        Toolbar toolbar = current().getView().findViewById(R.id.toolbar);
        // The toolbar's top padding equals the status bar dimension, so its content sits below the
        // status bar.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.StatusBarHeigh), toolbar.getPaddingTop());
        // The height without that padding is 56 density units, within 1 pixel: 112 pixels at
        // density 2.
        assertEquals(56 * activity.getResources().getDisplayMetrics().density,
                toolbar.getHeight() - toolbar.getPaddingTop(), 1);
        // The tab views are the children of the sliding tabs' first child.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) current().getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        // Two tabs of equal width, each half the list's width within 1 pixel.
        assertEquals(list.getWidth() / 2, tabs.getChildAt(1).getWidth(), 1);
        // The first row after the headers; child index equals position while the list is
        // unscrolled.
        TextView price = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.realty_price);
        assertTrue(price.getText().toString(), price.getText().toString().endsWith(" Kč"));
        // The view is wider than the measured text, so the price is not cut off.
        assertTrue(price.getWidth() > price.getPaint().measureText(price.getText().toString()));
    }

    @Test
    public void scrollingToTheEndLoadsTheSecondPage() {
        // Selecting the last item scrolls to the end, which requests the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        Wait.until(() -> list.getAdapter().getCount() >= 26);
    }

    @Test
    public void anAdvertOpensItsDetail() {
        // The first position after the header views is the first advert.
        int position = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Wait.until(() -> current() instanceof DetailFragment && current().getView() != null);
        Wait.until(() -> activity.findViewById(R.id.realty_detail_title) != null
                && ((TextView) activity.findViewById(R.id.realty_detail_title)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.realty_detail_title)).getText().toString().startsWith("P"));
    }

    @Test
    public void sortingByPriceReloadsTheListCheapestFirst() {
        Toolbar toolbar = current().getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 in the sort dialog is price, and the filter's sort then becomes 1.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertEquals(1, ((SrealityApplication) activity.getApplication()).getFilter().getSort());
        // More than 20 items means the list has reloaded; its first advert must have the lowest
        // price among all loaded adverts.
        Wait.until(() -> list.getAdapter().getCount() > 20
                && ((Realty) list.getAdapter().getItem(list.getHeaderViewsCount())).getPrice() == cheapest());
    }

    private long cheapest() {
        // Starts at Long.MAX_VALUE, so with no Realty items cheapest returns that value.
        long min = Long.MAX_VALUE;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Realty) {
                min = Math.min(min, ((Realty) list.getAdapter().getItem(i)).getPrice());
            }
        }
        return min;
    }

    @Test
    public void theBrokerBannerOpensTheBrokersPageWithTheBrokersAdverts() {
        // Stays -1 when no banner is found; the loop keeps the position of the last banner.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof BannerSeller) {
                position = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Wait.until(() -> current() instanceof SellerFragment && current().getView() != null);
        ListView adverts = current().getView().findViewById(R.id.realty_list);
        Wait.until(() -> adverts.getAdapter() != null && adverts.getAdapter().getCount() > adverts.getHeaderViewsCount());
        // Adapter position 0 is the seller header with the name and the contact button.
        View header = adverts.getAdapter().getView(0, null, adverts);
        assertEquals("Jana Nováková", ((TextView) header.findViewById(R.id.seller_name)).getText().toString());
        header.findViewById(R.id.btn_seller_contact).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's scheme-specific part is the broker's phone number exactly as written.
        assertEquals("602 123 456", dial.getData().getSchemeSpecificPart());
    }
}
