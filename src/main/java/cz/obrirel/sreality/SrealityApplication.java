package cz.obrirel.sreality;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.auth.SznAuthMethod;
import cz.obrirel.auth.SznUser;
import cz.obrirel.libmapy.SznMaps;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.account.AccountController;
import cz.obrirel.sreality.account.SznAccountManagerProvider;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.net.AnucDefine;
import cz.obrirel.sreality.net.NotificationChannels;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.stats.StatEvents;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;

/**
 * The app: the shared estate and project filters, the locality names found for gps positions, the notes written
 * in this run, the signed-in account and the HTTP client of the listings API that carries its authorization.
 * At start it sets up Firebase, the statistics, the notification channels and the map component, and loads the
 * account.
 */
public class SrealityApplication extends Application {

    private static final String PREFERENCES = "sreality";

    private Filter mFilter;
    private ProjectFilter mProjectFilter;
    private final Map<String, String> mLocalities = new HashMap<>();
    private final Map<String, String> mTempNotes = new HashMap<>();
    private OkHttpClient mHttpClient;
    private AccountController mAccountController;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        StatEvents.INSTANCE.setup(this);
        NotificationChannels.CHANNEL_NEW_ADVERTS.getRegisteredNotificationChannelId(this);
        SznMaps.create(this);
        mAccountController = new AccountController(this);
        mAccountController.loadAccount();
    }

    public AccountController getAccountController() {
        return mAccountController;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public Filter getFilter() {
        return mFilter;
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
    }

    public ProjectFilter getProjectFilter() {
        return mProjectFilter;
    }

    public void setProjectFilter(ProjectFilter projectFilter) {
        mProjectFilter = projectFilter;
    }

    /** Loads the estate filter from the API into {@link #getFilter()}; a failure leaves it as it was. */
    public void readFilter() {
        OkHttpRx.get(getAuthorizedHttpClient(), AnucDefine.URL + AnucDefine.BASE_URL + "filters")
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .map(Filter::createFromAnucStruct)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setFilter, error -> {
                });
    }

    /** The client of the listings API: with a signed-in account, it sends the account's access token. */
    public OkHttpClient getAuthorizedHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = AnucDefine.getDefaultOkHttpClient();
        }
        SznUser user = mAccountController == null ? null : mAccountController.getSznUser();
        if (user == null) {
            return mHttpClient;
        }
        return SznAccountManagerProvider.Companion.getInstance(this)
                .authorizeHttpClient(mHttpClient, user, "r:sreality", SznAuthMethod.Bearer, false);
    }

    /** The address found for a "lat|lon" position, or null. */
    public String getLocality(String gps) {
        return mLocalities.get(gps);
    }

    public void addLocality(String gps, String name) {
        mLocalities.put(gps, name);
    }

    public String getTempNote(String realtyId) {
        return mTempNotes.get(realtyId);
    }

    public void setTempNote(String realtyId, String note) {
        mTempNotes.put(realtyId, note);
    }

    public void removeTempNote(String realtyId) {
        mTempNotes.remove(realtyId);
    }
}
