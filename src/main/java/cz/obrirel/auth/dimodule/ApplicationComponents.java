/*
 * Builds the auth objects the app needs: a REST token provider over a per-client HTTP client and
 * OAuth URL builder, and account and user-info storages backed by a Room AccountDatabase.
 * Databases are cached in a static map keyed by client id, which is also the database name, so
 * both storages for one client id share a single instance for the rest of the process.
 */
package cz.obrirel.auth.dimodule;

import android.content.Context;

import androidx.room.Room;

import cz.obrirel.auth.SznAuthorizationInfo;
import cz.obrirel.auth.accountstorage.IAccountStorage;
import cz.obrirel.auth.accountstorage.sqlitestorage.AccountDatabase;
import cz.obrirel.auth.accountstorage.sqlitestorage.AccountDatabaseMigrations;
import cz.obrirel.auth.accountstorage.sqlitestorage.RoomAccountStorage;
import cz.obrirel.auth.okhttp.HttpClient;
import cz.obrirel.auth.profile.api.DatabaseUserInfoStorage;
import cz.obrirel.auth.profile.api.IUserInfoStorage;
import cz.obrirel.auth.token.ITokenProvider;
import cz.obrirel.auth.token.RestTokenProvider;
import cz.obrirel.auth.token.oauth.OAuthUrlBuilder;

import java.util.HashMap;

public class ApplicationComponents {
    // HashMap for caching AccountDatabase instances and dealing with synchronization on first
    // creation of singleton.
    private static final Object sAccountStorageMutex = new Object();
    /**
     * Keyed by client id; entries are added once and never removed here, so each database stays
     * open for the life of the process.
     */
    private static final HashMap<String, AccountDatabase> sAccountDatabase = new HashMap<>();


    /**
     * Api token provider.
     * @return Api token provider.
     */
    public static ITokenProvider provideTokenProvider(
            Context context,
            String clientId,
            SznAuthorizationInfo server
    ) {
        // A new provider is built on every call; only the HTTP client comes from the HttpClient
        // singleton, chosen by context and client id.
        return new RestTokenProvider(
                HttpClient.INSTANCE.getHttpClient(context, clientId),
                new OAuthUrlBuilder(server.getEnvironment())
        );
    }

    /**
     * Account storage object builder, backed by the cached account database.
     */
    public static IAccountStorage provideAccountStorage(Context applicationContext, String clientId) {
        // The same client id as in provideUserInfoStorage yields the same database instance.
        AccountDatabase accountDatabase = provideAccountDatabase(applicationContext, clientId);
        return new RoomAccountStorage(accountDatabase);
    }

    public static AccountDatabase provideAccountDatabase(Context applicationContext, String clientId) {
        // The map is only read under the lock, so two threads racing on first use build only one
        // database.
        synchronized (sAccountStorageMutex) {
            if (sAccountDatabase.get(clientId) == null) {
                // The client id doubles as the database file name; main-thread queries are
                // allowed, and an older on-disk database is upgraded step by step through the 1→2
                // and 2→3 migrations.
                AccountDatabase db = Room.databaseBuilder(
                        applicationContext,
                        AccountDatabase.class,
                        clientId
                ).allowMainThreadQueries()
                        .addMigrations(AccountDatabaseMigrations.INSTANCE.getMIGRATION_1_2(),
                                AccountDatabaseMigrations.INSTANCE.getMIGRATION_2_3())
                        .build();
                sAccountDatabase.put(clientId, db);
            }
            // Returns the cached instance, so later calls for this client id ignore the context
            // they pass.
            return sAccountDatabase.get(clientId);
        }
    }

    public static IUserInfoStorage provideUserInfoStorage(Context applicationContext, String clientId) {
        AccountDatabase accountDatabase = provideAccountDatabase(applicationContext, clientId);
        return new DatabaseUserInfoStorage(accountDatabase);
    }
}
