/*
 * These JUnit tests cover signing in and out through the account library under Robolectric,
 * against the SignInServer that Servers.start launches. logIn plays the platform's and the
 * browser's part. It takes the login intent the host started for a result and builds
 * SznAccountActivity from it. It then fetches the redirect the login page answers with, feeds that
 * redirect to the page's WebViewClient, and hands the account activity's result back to the host.
 * The library keeps account managers and an account database in static maps that outlive each
 * test's application, so forgetAccounts clears them after every test. accountStoredByVersion
 * writes an older database file directly, to check that accounts stored that way still load.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import cz.obrirel.auth.SznAccountManager;
import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.auth.dimodule.ApplicationComponents;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.signin.SignInServer;

/** Signing in from the home screen through the account library and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Runs once per class. Servers.start also clears any account state left behind by earlier test
     * classes.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Servers.start();
    }

    /** The browser's part: the login page answers with a redirect to the app. */
    static String redirectOf(String loginUrl) throws Exception {
        // Redirects are not followed, so the 302 answer's Location header can be read and passed
        // on to the web view client.
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Logs in from an activity that asked for it, as the platform and the login page would. */
    static void logIn(Activity host) throws Exception {
        // Started intents are consumed in order, and the loop stops at the first one that names a
        // component. The host must already have started the login; otherwise no intent is left and
        // the loop fails.
        ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
        while (login.intent.getComponent() == null) { // the location permission's request
            login = shadowOf(host).getNextStartedActivityForResult();
        }
        try (ActivityController<SznAccountActivity> account =
                     Robolectric.buildActivity(SznAccountActivity.class, login.intent).setup()) {
            // The login fragment's view is the WebView whose last loaded URL is the login page.
            WebView page = (WebView) account.get().getSupportFragmentManager().findFragmentById(
                    cz.obrirel.auth.R.id.mainFragment).getView();
            String redirect = redirectOf(shadowOf(page).getLastLoadedUrl());
            // Passing the redirect to shouldOverrideUrlLoading acts as the browser following it.
            // The account activity then finishes, and its result is delivered to the host under
            // the original intent so the host sees the answer to its login request.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
            Wait.until(() -> account.get().isFinishing());
            shadowOf(host).receiveResult(login.intent, shadowOf(account.get()).getResultCode(),
                    shadowOf(account.get()).getResultIntent());
        }
    }

    /** A new user logs in from the home screen's menu. */
    static void logInNewUser(RealtyListActivity activity) throws Exception {
        // The nanosecond clock makes each user name unique, so every test signs in as a user the
        // server has not seen before.
        SignInServer.userName = "user" + System.nanoTime() + "@example.cz";
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_login, 0);
        logIn(activity);
    }

    /** The account managers outlive a test's application: the next test starts signed out. */
    @After
    public void forgetAccounts() throws Exception {
        // Both static maps are reached by reflection through private fields and cleared.
        // Servers.start calls this too, so the next application builds its own managers.
        for (Field field : new Field[] {SznAccountManager.class.getDeclaredField("sInstances"),
                ApplicationComponents.class.getDeclaredField("sAccountDatabase")}) {
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    @Test
    public void logInFromTheHomeScreenShowsTheUser() throws Exception {
        try (ActivityController<RealtyListActivity> controller = Robolectric.buildActivity(RealtyListActivity.class).setup()) {
            RealtyListActivity activity = controller.get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.action_login, 0);
            logIn(activity);
            assertNotNull(activity.getAccount());
            // The login item's title switches to the user's name once the account is active; the
            // test waits for that change instead of reading it at once.
            Wait.until(() -> toolbar.getMenu().findItem(R.id.action_login).getTitle().toString()
                    .equals(SignInServer.userName));
        }
    }

    @Test
    public void logOutThroughTheAccountDialog() throws Exception {
        SignInServer.userName = "leaving" + System.nanoTime() + "@example.cz";
        try (ActivityController<RealtyListActivity> controller = Robolectric.buildActivity(RealtyListActivity.class).setup()) {
            RealtyListActivity activity = controller.get();
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.action_login, 0);
            logIn(activity);
            Wait.until(() -> activity.getAccount() != null);

            // The same menu item, used while signed in, opens the account dialog instead of the
            // login.
            toolbar.getMenu().performIdentifierAction(R.id.action_login, 0);
            DialogFragment[] dialog = new DialogFragment[1];
            // Looks for a DialogFragment that already has its Dialog among the fragment manager's
            // fragments. The one-element array carries the find out of the lambda.
            Wait.until(() -> {
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                        dialog[0] = (DialogFragment) f;
                    }
                }
                return dialog[0] != null;
            });
            // The button acts once the dialog's model has the active account.
            Wait.until(() -> {
                // The log-out click is repeated on each pass until the activity has no account.
                // The null check skips a pass while the dialog has no Dialog.
                if (dialog[0].getDialog() != null) {
                    dialog[0].getDialog().findViewById(cz.obrirel.auth.R.id.logOut).performClick();
                }
                return activity.getAccount() == null;
            });
            Wait.until(() -> toolbar.getMenu().findItem(R.id.action_login).getTitle().toString()
                    .equals(activity.getString(R.string.txt_menu_login)));
        }
    }

    @Test
    public void aRefusedTokenOffersToLogInAgain() throws Exception {
        try (ActivityController<RealtyListActivity> controller = Robolectric.buildActivity(RealtyListActivity.class).setup()) {
            RealtyListActivity activity = controller.get();
            logInNewUser(activity);
            Wait.until(() -> activity.getAccount() != null);
            // From here the server refuses this user's tokens. The following steps rely on the
            // account dialog then offering a relogin button once the active account is clicked.
            SignInServer.ensureRunning().refuseTokensOf(SignInServer.userName);

            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_login, 0);
            android.view.ViewGroup[] active = new android.view.ViewGroup[1];
            // The latest dialog is looked up again on every pass, because it may not exist on the
            // first ones. Its activeAccount layout is kept in the array once it has a child to
            // click.
            Wait.until(() -> (active[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? null
                    : org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(cz.obrirel.auth.R.id.activeAccount)) != null
                    && active[0].getChildCount() > 0);
            active[0].getChildAt(0).performClick();
            android.view.View[] relogin = new android.view.View[1];
            Wait.until(() -> (relogin[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog()
                    .findViewById(cz.obrirel.auth.R.id.reloginButton)) != null);
            relogin[0].performClick();
            // Relogin starts the account activity for a result again, so the next started intent
            // must name SznAccountActivity.
            Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(SznAccountActivity.class.getName(), login.getComponent().getClassName());
        }
    }

    /** The account database as an older version of the app left it: one signed-in account. */
    private static void accountStoredByVersion(int version, String name) {
        // Writes the file named accountDatabase before any app of the test starts. The table has
        // the version 1 columns; version 2 adds expirationTime, lastDefaultTime and userInfoData.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                app.getDatabasePath("accountDatabase"), null)) {
            db.execSQL("CREATE TABLE AccountInfo (userId INTEGER NOT NULL, accountName TEXT NOT NULL, scopes TEXT NOT NULL,"
                    + " refreshToken TEXT NOT NULL, accessToken TEXT NOT NULL, createTime INTEGER NOT NULL,"
                    + " version INTEGER NOT NULL," + (version == 2 ? " expirationTime INTEGER NOT NULL,"
                    + " lastDefaultTime INTEGER NOT NULL, userInfoData TEXT NOT NULL," : "") + " PRIMARY KEY(userId))");
            // Inserts one row with userId 7 and the given name. The extra values fill the three
            // version 2 columns, so the number of values matches the table either way.
            db.execSQL("INSERT INTO AccountInfo VALUES (7, ?, 'r:sreality', 'refresh', 'access', 1, 1"
                    + (version == 2 ? ", 0, 1, ''" : "") + ")", new Object[] {name});
            // Sets SQLite's user version, the number that platform database helpers compare
            // against their own to decide whether to upgrade.
            db.setVersion(version);
        }
    }

    private static void theStoredAccountIsActiveAtTheStart(int version) {
        accountStoredByVersion(version, "version" + version + "@example.cz");
        try (ActivityController<RealtyListActivity> controller = Robolectric.buildActivity(RealtyListActivity.class).setup()) {
            // The stored account becomes active asynchronously, so the test waits for getAccount
            // to be non-null before comparing its name with the stored row.
            Wait.until(() -> controller.get().getAccount() != null);
            assertEquals("version" + version + "@example.cz", controller.get().getAccount().getAccountName());
        }
    }

    @Test
    public void anAccountStoredByTheFirstVersionIsActiveAfterTheUpdate() {
        theStoredAccountIsActiveAtTheStart(1);
    }

    @Test
    public void anAccountStoredByTheSecondVersionIsActiveAfterTheUpdate() {
        theStoredAccountIsActiveAtTheStart(2);
    }
}
