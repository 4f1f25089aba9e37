package cz.obrirel.sreality;

import stubs.listings.ListingsApiServer;
import stubs.signin.SignInServer;

/** Starts the stand-in servers once for the test run and points the app's settings at them. */
public final class Servers {
    private Servers() {}

    public static void start() throws Exception {
        ListingsApiServer.ensureRunning();
        SignInServer.ensureRunning();
    }
}
