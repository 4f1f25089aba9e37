/*
 * Signs a new user in through the app before each test, then calls the account library's
 * suspending APIs directly from Java and blocks on each one to check its result against the
 * sign-in server. Setup fills the shared fields in order: sign in, wait until the activity holds
 * the account, then fetch the app's account manager and that user. Each test then checks one
 * library job, such as scopes, revocation, copying, the account dialog, the content provider or
 * the profile. AppTest's teardown signs the user out again after every test.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import cz.obrirel.auth.CheckedVersions;
import cz.obrirel.auth.SznAccountManager;
import cz.obrirel.auth.SznUser;
import cz.obrirel.auth.VersionCompatibilityCheck;
import cz.obrirel.auth.app.accountdialog.viewmodel.AccountDialogViewModel;
import cz.obrirel.auth.profile.UserInfo;
import cz.obrirel.auth.profile.UserProfileProvider;
import cz.obrirel.sreality.account.SznAccountManagerProvider;

import java.io.File;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.signin.SignInServer;

/** The account library's jobs that the app doesn't call, for an account signed in from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountLibraryTest extends AppTest {

    private SrealityApplication app;
    private SznAccountManager manager;
    private SznUser user;

    @Before
    public void logIn() throws Exception {
        SignInTest.logInNewUser(activity);
        // Signing in finishes asynchronously, so the account is read only after the activity
        // reports it.
        Wait.until(() -> activity.getAccount() != null);
        app = (SrealityApplication) activity.getApplication();
        manager = SznAccountManagerProvider.Companion.getInstance(app);
        user = activity.getAccount();
    }

    /** A suspending call of the library, waited for. */
    private static <T> T await(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        // runBlocking runs a block whose continuation is handed straight to the suspending Java
        // call; if the call suspends, runBlocking waits for that continuation to resume and
        // returns its value.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    @Test
    public void removedScopesAreGoneOnTheServerToo() throws Exception {
        // The scope is confirmed present first, so its absence afterwards proves that the removal
        // did something.
        assertTrue(((String) await(c -> manager.getScopes(user, c))).contains("r:sreality"));
        // removeScopes returns the scopes that remain, and that string doubles as the failure
        // message.
        String left = await(c -> manager.removeScopes(user, "r:sreality", c));
        assertFalse(left, left.contains("r:sreality"));
        // Asking the server for the refresh token's own scopes checks the removal beyond the local
        // account.
        String refreshToken = await(c -> manager.getRefreshToken(user, c));
        assertFalse(((String) await(c -> manager.getRefreshTokenScopes(refreshToken, c))).contains("r:sreality"));
    }

    @Test
    public void aRevokedAccountIsNoLongerAuthorized() throws Exception {
        await(c -> manager.revokeAuthorization(user, c));
        // isAccountAuthorized declares IOException, which a Function1 lambda can't throw, so it is
        // rethrown unchecked as a test failure.
        assertFalse((Boolean) await(c -> {
            try {
                return manager.isAccountAuthorized(user, c);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }));
        // After revocation the account must hold no tokens as well as no authorization.
        assertFalse((Boolean) await(c -> manager.hasAuthorizationTokens(user, c)));
    }

    @Test
    public void anAccountCopiedToAnotherManagerIsFoundThere() throws Exception {
        // A manager under a different name keeps its accounts apart, so finding the user here
        // proves the copy.
        SznAccountManager other = SznAccountManager.getInstance(app, "otherAccounts", new CheckedVersions(VersionCompatibilityCheck.V917.INSTANCE));
        await(c -> other.copyAccount(manager, user, c));
        assertEquals(user.getAccountName(), ((SznUser) await(c -> other.findAccountByUserId(user.getUserId(), c))).getAccountName());
    }

    @Test
    public void theAccountDialogOfAManagerWithoutAccountsStopsLoading() {
        // A manager name under which nothing was ever stored gives a dialog with no accounts to
        // list.
        SznAccountManager empty = SznAccountManager.getInstance(app, "noAccounts", new CheckedVersions(VersionCompatibilityCheck.V917.INSTANCE));
        AccountDialogViewModel model = new AccountDialogViewModel(app, empty, null);
        // Loading must end even with nothing to load, and then no account is active.
        Wait.until(() -> !model.isLoadingAccounts().getValue());
        assertNull(model.getActiveAccount().getValue());
    }

    @Test
    public void theContentProviderListsTheAccountsForOtherApps() {
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor accounts = app.getContentResolver().query(
                Uri.parse("content://cz.obrirel.sreality.sznaccounts/accounts?env=Prod"), null, null, null, null)) {
            assertNotNull(accounts);
            assertTrue(accounts.moveToFirst());
            assertEquals(user.getAccountName(), accounts.getString(accounts.getColumnIndexOrThrow("accountName")));
        }
    }

    @Test
    public void theProfileAndItsPageComeFromTheServer() throws Exception {
        UserProfileProvider profiles = UserProfileProvider.Companion.createInstance(app);
        UserInfo info = await(c -> profiles.getUserInfo(user, c));
        assertEquals(SignInServer.userName, info.getAccountDisplayName());
        // The profile page URL ends with the signed-in user's id after "/profile/".
        assertTrue(((String) await(c -> profiles.getUserProfileUrl(user, c))).endsWith("/profile/" + SignInServer.userId));
    }

    @Test
    public void theAvatarIsDownloadedIntoAFile() throws Exception {
        UserProfileProvider profiles = UserProfileProvider.Companion.createInstance(app);
        // FlowKt.first suspends until the flow emits once and takes that value, which is a local
        // file path.
        String avatar = await(c -> FlowKt.first(profiles.obtainUserAvatarUrl(user), c));
        // A non-empty file at that path shows that the avatar bytes were saved, and the path is
        // the failure message.
        assertTrue(avatar, new File(avatar).length() > 0);
    }
}
