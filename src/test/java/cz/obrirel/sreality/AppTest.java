package cz.obrirel.sreality;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
}
