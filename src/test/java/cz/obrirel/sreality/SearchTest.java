/*
 * These JUnit tests run the app's search screens under Robolectric. Each test starts on the
 * category list that openFilter reaches and picks a row by its visible title. It then follows the
 * criteria page, the locality pages or the result list. Any step that waits on posted work or
 * network answers goes through Wait.until, which idles the main looper until current() or a view
 * reaches the expected state. The filter held by the application is read back through
 * selectedValuesToString to see which query parameters a choice produced.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.obrirel.sreality.fragment.FilterCategoryFragment;
import cz.obrirel.sreality.fragment.FilterMainFragment;
import cz.obrirel.sreality.fragment.MapDistanceFragment;
import cz.obrirel.sreality.fragment.ProjectFilterMainFragment;
import cz.obrirel.sreality.fragment.RealtyListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search flow from the home screen: category, criteria with the stand-in's count, and the result list. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    /**
     * Runs before every test, so each one begins on the category list. The wait checks both the
     * fragment type and its view, because row() looks views up by id straight afterwards.
     */
    @Before
    public void openFilter() {
        waitForTheFilter();
        activity.findViewById(R.id.btn_search).performClick();
        Wait.until(() -> current() instanceof FilterCategoryFragment && current().getView() != null);
    }

    /**
     * Finds a category row by the exact text of its category_name view, scanning children in
     * order, and returns the first match. A missing title fails the test with an AssertionError,
     * so callers never get null.
     */
    private View row(String name) {
        ViewGroup rows = activity.findViewById(R.id.filter_category_item_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.category_name);
            if (title.getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void aCategoryShowsTheCountAndSearchOpensTheResults() {
        // Picking the Byty row moves to the criteria page. There, show_estates only gets its
        // counted label once the count has arrived, so the test waits for the word in the label
        // before asserting the exact text.
        row("Byty").performClick();
        Wait.until(() -> current() instanceof FilterMainFragment && current().getView() != null);
        Button show = activity.findViewById(R.id.show_estates);
        Wait.until(() -> show.getText().toString().contains("inzerát"));
        assertEquals("Zobrazit 16 inzerátů", show.getText().toString());
        show.performClick();
        Wait.until(() -> current() instanceof RealtyListFragment && current().getView() != null);
        android.widget.ListView list = activity.findViewById(R.id.realty_list);
        // The wait accepts any adapter count from 16 up; it does not require an exact match with
        // the number on the button.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 16);
        assertTrue(((SrealityApplication) activity.getApplication()).getFilter().selectedValuesToString()
                .contains("category_main_cb=1"));
    }

    /**
     * Index of the visible page in the current fragment's ViewPager. The tests use it to tell the
     * criteria page (0), the locality page (1) and the district page (2) apart.
     */
    private int page() {
        return ((androidx.viewpager.widget.ViewPager) current().getView().findViewById(R.id.viewpager)).getCurrentItem();
    }

    /** Opens the flats' criteria and their locality page. */
    private void locality() {
        row("Byty").performClick();
        Wait.until(() -> current() instanceof FilterMainFragment && current().getView() != null);
        android.widget.ListView criteria = activity.findViewById(R.id.filter_item_list);
        Wait.until(() -> criteria.getAdapter() != null);
        // Scrolls the criteria list to position 3 so that the row holding select_locality_btn gets
        // created. A ListView only builds rows near its visible part, hence the wait for the
        // button before clicking it.
        criteria.setSelection(3);
        Wait.until(() -> activity.findViewById(R.id.select_locality_btn) != null);
        activity.findViewById(R.id.select_locality_btn).performClick();
        // The locality page counts as ready once the pager shows page 1 and its tile layout has at
        // least one child.
        Wait.until(() -> page() == 1 && ((ViewGroup) activity.findViewById(R.id.filter_locality_item_layout)).getChildCount() > 0);
    }

    @Test
    public void aTypedPhraseOffersSuggestionsAndAPickOpensTheRadiusMap() {
        locality();
        View search = activity.findViewById(R.id.locality_search_view);
        // The search view may start collapsed behind its button. The click runs only when the
        // button is visible, so the test works from either state.
        View button = search.findViewById(cz.telsavan.search.R.id.searchViewButton);
        if (button.getVisibility() == View.VISIBLE) {
            button.performClick();
        }
        TextView input = search.findViewById(cz.telsavan.search.R.id.searchViewInput);
        input.performClick();
        // Setting the text starts the suggestion lookup. The wait expects exactly two suggestions
        // for this phrase before the one at position 1 is picked.
        input.setText("Brno");
        android.widget.ListView suggestions = activity.findViewById(R.id.suggest_listview);
        Wait.until(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 2);
        // performItemClick with a null view still calls the list's item click listener, with
        // position 1 and id 0.
        suggestions.performItemClick(null, 1, 0);
        Wait.until(() -> current() instanceof MapDistanceFragment);
    }

    @Test
    public void aRegionTileListsItsDistrictsAndTheTickedOnesAreSearched() {
        locality();
        ViewGroup tiles = activity.findViewById(R.id.filter_locality_item_layout);
        // The first region tile opens page 2. Its regions_layout must hold three district rows
        // before the third one is used.
        tiles.getChildAt(0).performClick();
        Wait.until(() -> page() == 2 && ((ViewGroup) activity.findViewById(R.id.regions_layout)).getChildCount() == 3);
        ViewGroup districts = activity.findViewById(R.id.regions_layout);
        android.widget.CheckBox praha6 = districts.getChildAt(2).findViewById(R.id.region_checkbox);
        assertEquals("Praha 6", praha6.getText().toString());
        // Ticking the district and then firing the toolbar's action_select item applies the
        // choice. The pager then returns to page 0 and the button's count becomes 3.
        praha6.performClick();
        ((androidx.appcompat.widget.Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_select, 0);
        Button show = activity.findViewById(R.id.show_estates);
        Wait.until(() -> page() == 0 && show.getText().toString().startsWith("Zobrazit 3 "));
        // The ticked district's id appears among the filter's selected values.
        assertTrue(((SrealityApplication) activity.getApplication()).getFilter().selectedValuesToString()
                .contains("locality_district_id=5006"));
        show.performClick();
        Wait.until(() -> current() instanceof RealtyListFragment && current().getView() != null);
        android.widget.ListView list = activity.findViewById(R.id.realty_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
    }

    @Test
    public void theCurrentPositionShowsItsAddressAndOpensTheRadiusMap() {
        // The permission, an enabled GPS provider and a last known location are all set before
        // locality(), so the locality page can read the position as soon as it opens.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(50.1005);
        here.setLongitude(14.3950);
        android.location.LocationManager manager = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        org.robolectric.Shadows.shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        locality();
        TextView address = activity.findViewById(R.id.current_location);
        // Waits for the address view to become visible and non-empty before comparing its text.
        Wait.until(() -> address.getVisibility() == View.VISIBLE && address.getText().length() > 0);
        assertEquals("Jugoslávských partyzánů 995/21, Praha", address.getText().toString());
        address.performClick();
        Wait.until(() -> current() instanceof MapDistanceFragment);
        // Picking the current position puts its latitude into the filter as the gps parameter.
        assertTrue(((SrealityApplication) activity.getApplication()).getFilter().selectedValuesToString()
                .contains("gps=50.1005"));
    }

    @Test
    public void aSearchThatFindsNothingStaysOnTheCriteria() {
        // With the Domy row the count on the button is zero.
        row("Domy").performClick();
        Wait.until(() -> current() instanceof FilterMainFragment && current().getView() != null);
        Button show = activity.findViewById(R.id.show_estates);
        Wait.until(() -> show.getText().toString().contains("inzerát"));
        assertEquals("Zobrazit 0 inzerátů", show.getText().toString());
        show.performClick();
        // A condition that is true at once makes Wait.until idle the main looper for a single 50
        // ms slice. That runs the work the click posted before the test checks that the criteria
        // page is still showing.
        Wait.until(() -> true);
        assertTrue(current() instanceof FilterMainFragment);
    }

    @Test
    public void theProjectsRowLeadsToTheProjectFilter() {
        // The Projekty row leads to a different fragment type than the other rows, and the wait
        // ends as soon as it is current.
        row("Projekty").performClick();
        Wait.until(() -> current() instanceof ProjectFilterMainFragment);
        assertTrue(current() instanceof ProjectFilterMainFragment);
    }
}
