/*
 * Signs a new user in before each test, then works with the home screen's list of stacks. row
 * finds the adapter position of the Stack with a given type, and openStack waits for that row and
 * clicks it. Tests cover the help screen for empty favourites, adding a favourite, pinning and
 * unpinning a search, and pinning on a phone without Play services.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import cz.obrirel.sreality.data.Stack;
import cz.obrirel.sreality.fragment.HelpFragment;
import cz.obrirel.sreality.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The signed-in user's own lists: favourites and saved searches, each test with a new user. */
@RunWith(RobolectricTestRunner.class)
public class OwnListsTest extends AppTest {

    @Before
    public void logIn() throws Exception {
        SignInTest.logInNewUser(activity);
    }

    /** Back on the home screen, opens the stack of that type once the reloaded list shows it. */
    private void openStack(String type) {
        // The home list reloads after each return, so openStack waits for the row and then looks
        // its position up again.
        Wait.until(() -> current() instanceof HomeFragment && row(type) >= 0);
        ListView stacks = activity.findViewById(R.id.stacks_list);
        int row = row(type);
        // performItemClick needs a row view, so one is built from the adapter without a recycled
        // view.
        stacks.performItemClick(stacks.getAdapter().getView(row, null, stacks), row, 0);
    }

    private int row(String type) {
        ListView stacks = activity.findViewById(R.id.stacks_list);
        // Checks the list and its adapter on every pass and returns -1 when either is missing, so
        // row can be polled before the home screen is shown.
        for (int i = 0; stacks != null && stacks.getAdapter() != null && i < stacks.getAdapter().getCount(); i++) {
            Object item = stacks.getAdapter().getItem(i);
            if (item instanceof Stack && type.equals(((Stack) item).getType())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void emptyFavouritesShowHelp() {
        openStack("favourite");
        Wait.until(() -> current() instanceof HelpFragment);
    }

    @Test
    public void aFavouriteAdvertIsListedInTheFavourites() {
        activity.addToFavourite("1001", "/cs/v2/favourite/1001", false);
        // The toast signals that adding the favourite has finished.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // Pauses and resumes the activity; the wait then expects the favourite stack to report one
        // result.
        controller.pause().resume();
        Wait.until(() -> row("favourite") >= 0 && ((Stack) ((ListView) activity.findViewById(R.id.stacks_list))
                .getAdapter().getItem(row("favourite"))).getResultSize() == 1);
        openStack("favourite");
        ListView list = resultList();
        // Header views are subtracted, so only advert rows are counted.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void aPinnedSearchIsAStackOnTheHomeScreenUntilUnpinned() {
        pinSearch(false);
        Wait.until(() -> "Hledání bylo připnuto".equals(ShadowToast.getTextOfLatestToast()));

        activity.onBackPressed();
        openStack("user");
        // Adapter position 0 is the header that holds the watchdog switch.
        View header = resultList().getAdapter().getView(0, null, null);
        Wait.until(() -> header.findViewById(R.id.watchdog_setter).getVisibility() == View.VISIBLE);
        ((Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        Wait.until(() -> "Hledání bylo odepnuto".equals(ShadowToast.getTextOfLatestToast()));

        activity.onBackPressed();
        // With no pinned search left, the home screen shows a stack of type user_empty.
        Wait.until(() -> current() instanceof HomeFragment && row("user_empty") >= 0);
    }

    @Test
    public void pinningWithNewAdvertsOnAPhoneWithoutPlayServicesOffersThemAndRegistersNothing() {
        android.app.Dialog save = pinSearch(true);
        // Play services' own dialog (install them) follows; no registration starts.
        org.junit.Assert.assertNotSame(save, ShadowDialog.getLatestDialog());
        org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedService());
    }
}
