package cz.obrirel.sreality;

import stubs.listings.ListingsApiServer;
import stubs.signin.SignInServer;

/** Starts the stand-in servers once for the test run and points the app's settings at them. */
public final class Servers {
    private Servers() {}

    public static void start() throws Exception {
        ListingsApiServer.ensureRunning();
        SignInServer.ensureRunning();
        // An app of an earlier test may have started before the settings pointed at the stand-ins: its account
        // managers go, so the next app makes its own.
        new SignInTest().forgetAccounts();
    }
}
