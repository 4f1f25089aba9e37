package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.obrirel.sreality.fragment.FilterCategoryFragment;
import cz.obrirel.sreality.fragment.FilterMainFragment;
import cz.obrirel.sreality.fragment.ProjectFilterMainFragment;
import cz.obrirel.sreality.fragment.RealtyListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The search flow from the home screen: category, criteria with the stand-in's count, and the result list. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ActivityController<RealtyListActivity> controller;
    private RealtyListActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        Servers.start();
    }

    @Before
    public void openFilter() {
        controller = Robolectric.buildActivity(RealtyListActivity.class).setup();
        activity = controller.get();
        Wait.until(() -> ((SrealityApplication) activity.getApplication()).getFilter() != null);
        activity.findViewById(R.id.btn_search).performClick();
        Wait.until(() -> current() instanceof FilterCategoryFragment && current().getView() != null);
    }

    @After
    public void stop() {
        controller.close();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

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
        row("Byty").performClick();
        Wait.until(() -> current() instanceof FilterMainFragment && current().getView() != null);
        Button show = activity.findViewById(R.id.show_estates);
        Wait.until(() -> show.getText().toString().contains("inzerát"));
        assertEquals("Zobrazit 16 inzerátů", show.getText().toString());
        show.performClick();
        Wait.until(() -> current() instanceof RealtyListFragment && current().getView() != null);
        android.widget.ListView list = activity.findViewById(R.id.realty_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 16);
        assertTrue(((SrealityApplication) activity.getApplication()).getFilter().selectedValuesToString()
                .contains("category_main_cb=1"));
    }

    @Test
    public void theProjectsRowLeadsToTheProjectFilter() {
        row("Projekty").performClick();
        Wait.until(() -> current() instanceof ProjectFilterMainFragment);
        assertTrue(current() instanceof ProjectFilterMainFragment);
    }
}
