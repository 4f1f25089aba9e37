package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.obrirel.sreality.fragment.DetailFragment;
import cz.obrirel.sreality.fragment.RealtyListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** The result list of a search and the detail it opens. */
@RunWith(RobolectricTestRunner.class)
public class ResultListTest {

    private ActivityController<RealtyListActivity> controller;
    private RealtyListActivity activity;
    private ListView list;

    @BeforeClass
    public static void startServer() throws Exception {
        Servers.start();
    }

    @Before
    public void searchEverything() {
        controller = Robolectric.buildActivity(RealtyListActivity.class).setup();
        activity = controller.get();
        Wait.until(() -> ((SrealityApplication) activity.getApplication()).getFilter() != null);
        activity.searchNewEstates();
        Wait.until(() -> current() instanceof RealtyListFragment && current().getView() != null);
        list = activity.findViewById(R.id.realty_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
    }

    @After
    public void stop() {
        controller.close();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void scrollingToTheEndLoadsTheSecondPage() {
        list.setSelection(list.getAdapter().getCount() - 1);
        Wait.until(() -> list.getAdapter().getCount() >= 26);
    }

    @Test
    public void anAdvertOpensItsDetail() {
        int position = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Wait.until(() -> current() instanceof DetailFragment && current().getView() != null);
        Wait.until(() -> activity.findViewById(R.id.realty_detail_title) != null
                && ((TextView) activity.findViewById(R.id.realty_detail_title)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.realty_detail_title)).getText().toString().startsWith("P"));
    }
}
