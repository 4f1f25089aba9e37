package cz.obrirel.sreality;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.obrirel.sreality.fragment.RealtyListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A test of the app from its start: the stand-ins run and the launcher activity is up; each test ends signed out. */
public abstract class AppTest {

    protected ActivityController<RealtyListActivity> controller;
    protected RealtyListActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(RealtyListActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        controller.close();
        new SignInTest().forgetAccounts();
    }

    /** The filter the app loads at its start. */
    protected void waitForTheFilter() {
        Wait.until(() -> ((SrealityApplication) activity.getApplication()).getFilter() != null);
    }

    /** The screen in the fragment container. */
    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The result list on screen, once it shows adverts. */
    protected ListView resultList() {
        Wait.until(() -> current() instanceof RealtyListFragment && current().getView() != null);
        ListView list = current().getView().findViewById(R.id.realty_list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list;
    }

    /** Searches the filter's adverts and pins the search from the list's save dialog, with or without push. */
    protected Dialog pinSearch(boolean push) {
        activity.searchNewEstates();
        resultList();
        ((Toolbar) current().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        Dialog save = ShadowDialog.getLatestDialog();
        ((CheckBox) save.findViewById(R.id.aggree_new_estates)).setChecked(push);
        save.findViewById(R.id.save_filter).performClick();
        return save;
    }
}
