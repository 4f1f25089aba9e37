/*
 * Starts the app, waits until the home screen's stack list has filled, and then checks what that
 * screen shows and what its controls open. One test checks the total count on the search button
 * and a stack's subtitle. Others check that a stack opens a result list, that the search button
 * opens the filter, and that feedback sends an email with app information. The last confirms that
 * the home screen asks for fine location.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.obrirel.sreality.fragment.FilterCategoryFragment;
import cz.obrirel.sreality.fragment.RealtyListFragment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the home screen from the listings API stand-in, and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTest {

    private ListView stacks;

    @Before
    public void start() {
        stacks = activity.findViewById(R.id.stacks_list);
        // The stacks load asynchronously, so every test waits until at least one row has arrived.
        Wait.until(() -> stacks.getAdapter() != null && stacks.getAdapter().getCount() > 0);
    }

    /** The position of the stack row with that title. */
    private int row(String title) {
        // Only rows that are laid out are scanned, so the index found is a child index, which
        // matches the adapter position as long as the list is not scrolled.
        for (int i = 0; i < stacks.getChildCount(); i++) {
            TextView text = stacks.getChildAt(i).findViewById(R.id.stack_title);
            if (text != null && text.getText().toString().equals(title)) {
                return i;
            }
        }
        // A missing title fails the test with a message that names it.
        throw new AssertionError("no stack " + title);
    }

    @Test
    public void listsTheStacksWithTheTotalCountOnTheSearchButton() {
        TextView search = activity.findViewById(R.id.btn_search_title);
        // 26 is the total number of adverts across the stacks.
        assertEquals("Hledat 26 inzerátů", search.getText().toString());
        assertEquals("Vybrané inzeráty", ((TextView) stacks.getChildAt(row("Nabídka Reality Centrum s.r.o."))
                .findViewById(R.id.stack_subtitle)).getText().toString());
    }

    @Test
    public void aStackOpensItsResultList() {
        int offer = row("Nabídka Reality Centrum s.r.o.");
        // The laid-out row is clicked at its own index with id 0.
        stacks.performItemClick(stacks.getChildAt(offer), offer, 0);
        Wait.until(() -> current() instanceof RealtyListFragment);
    }

    @Test
    public void theSearchButtonOpensTheFilter() {
        activity.findViewById(R.id.btn_search).performClick();
        Wait.until(() -> current() instanceof FilterCategoryFragment);
    }

    @Test
    public void feedbackSendsAnEmailWithTheAppInfo() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_feedback, 0);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@company.example", mail.getData().getSchemeSpecificPart());
        // The mail body includes an "Android: " line among the app information.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));
    }

    @Test
    public void theHomeScreenAsksForTheLocationPermission() {
        // The permission request made at startup must include fine location.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
