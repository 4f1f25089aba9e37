/*
 * Screens call this activity's public methods; each builds a fragment, hands it the shared image
 * loader, filter or account, and replaces fragment_container with it, adding it to the back stack.
 * The map fragment lives in its own container and is shown or hidden rather than replaced, with
 * rendering switched on or off to match. Platform location updates run from onStart to onStop and
 * are passed to the map fragment and to every registered listener. Favourite changes go over the
 * application's authorized HTTP client on an IO thread, and the result is reported on the main
 * thread.
 */
package cz.obrirel.sreality;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cz.obrirel.auth.SznUser;
import cz.obrirel.lib_player.PlayerActivity;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.data.BannerSeller;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.data.RealtyDetail;
import cz.obrirel.sreality.data.Stack;
import cz.obrirel.sreality.data.Video;
import cz.obrirel.sreality.fragment.BaseFragment;
import cz.obrirel.sreality.fragment.DetailFragment;
import cz.obrirel.sreality.fragment.DetailGalleryFragment;
import cz.obrirel.sreality.fragment.FilterCategoryFragment;
import cz.obrirel.sreality.fragment.FilterMainFragment;
import cz.obrirel.sreality.fragment.HelpFragment;
import cz.obrirel.sreality.fragment.HomeFragment;
import cz.obrirel.sreality.fragment.MapDetailFragment;
import cz.obrirel.sreality.fragment.MapDistanceFragment;
import cz.obrirel.sreality.fragment.ProjectFilterMainFragment;
import cz.obrirel.sreality.fragment.RealityMapFragmet;
import cz.obrirel.sreality.fragment.RealtyListFragment;
import cz.obrirel.sreality.fragment.SellerFragment;
import cz.obrirel.sreality.net.AnucDefine;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.stats.StatEvents;
import cz.obrirel.sreality.widget.CustomImageGalleryItem;
import cz.obrirel.sreality.widget.ImageGalleryFragment;
import cz.obrirel.stats.connectivity.Connectivity;
import cz.telsavan.imageviewloader.ImageViewLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's one activity. It hosts the home screen first and opens every other screen in its container (each on
 * the back stack), keeps the persistent map fragment, the image loader and the connectivity watch, hands the
 * current location to the screens that ask for it, and signs the user in and out through the AccountController.
 */
public class RealtyListActivity extends AppCompatActivity {

    /** The kinds of stacks of the home page. */
    public enum StackType {
        ST_PROJECT, ST_FAVOURITE, ST_LAST_SEARCH, ST_ABROAD, ST_USER, ST_USER_EMPTY, ST_UNKNOWN
    }

    /** Receives the positions the platform reports. */
    public interface ILocationChangedListener {
        void onLocationChanged(AnuLocation location);
    }

    /** The tile image of each region (kraj), by its id. */
    public static final Map<String, Integer> REGION_IMAGES = new HashMap<>();

    static {
        // Region ids are the 1-based positions in this array: i = 0 stores "1" for region_1, and i
        // = 13 stores "14" for region_14.
        int[] tiles = {R.drawable.region_1, R.drawable.region_2, R.drawable.region_3, R.drawable.region_4,
                R.drawable.region_5, R.drawable.region_6, R.drawable.region_7, R.drawable.region_8, R.drawable.region_9,
                R.drawable.region_10, R.drawable.region_11, R.drawable.region_12, R.drawable.region_13,
                R.drawable.region_14};
        for (int i = 0; i < tiles.length; i++) {
            REGION_IMAGES.put(String.valueOf(i + 1), tiles[i]);
        }
    }

    /** Replacements of "{width},{height}" in image links. */
    public static final String IMAGE_SIZE = "625,450";
    public static final String IMAGE_SMALL_SIZE = "200,150";

    /** The request code of the sign-in screen (SznAccountManager.login starts it with 0). */
    private static final int REQUEST_LOGIN = 0;
    /**
     * The request code for the location permission dialog, checked in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * The tag under which the map fragment is added and found again after the activity is
     * recreated.
     */
    private static final String TAG_MAP = "map";

    private ImageViewLoader mImageViewLoader;
    private Connectivity mConnectivity;
    private RealityMapFragmet mMapFragment;
    private AnuLocation mCurrentLocation;
    /**
     * Screens that want position updates. onLocation notifies a copy of this list, so a listener
     * may remove itself during its callback.
     */
    private final List<ILocationChangedListener> mLocationListeners = new ArrayList<>();
    /**
     * One listener instance is needed so that onStop can unregister exactly what
     * startLocationUpdates registered.
     */
    private final LocationListener mLocationListener = location -> onLocation(location);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mImageViewLoader = new ImageViewLoader();
        mConnectivity = new Connectivity(this);
        // After recreation the fragment manager has already restored the map fragment, so it is
        // looked up by tag instead of being created again.
        mMapFragment = (RealityMapFragmet) getSupportFragmentManager().findFragmentByTag(TAG_MAP);
        // Only a first start adds the fragments. commitNow attaches them synchronously, so hideMap
        // below already sees the map fragment as added and stops its rendering.
        if (savedInstanceState == null) {
            mMapFragment = new RealityMapFragmet();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.map_container, mMapFragment, TAG_MAP)
                    .add(R.id.fragment_container, new HomeFragment())
                    .commitNow();
        }
        // The map starts hidden on every create; showMap makes it visible when a screen needs it.
        hideMap();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Acquired here and released in onStop, so connectivity is watched only while the activity
        // is visible.
        mConnectivity.acquire();
        startLocationUpdates();
    }

    @Override
    protected void onStop() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        mConnectivity.release();
        super.onStop();
    }

    private SrealityApplication app() {
        return (SrealityApplication) getApplication();
    }

    /**
     * Every screen replaces the current one and goes on the back stack, so back returns to the
     * previous screen; the map container is not touched.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The current screen handles back first (a filter page goes back a page, the gallery closes its photo). */
    @Override
    public void onBackPressed() {
        Fragment current = currentFragment();
        // A BaseFragment gets the first chance to handle back, then an image gallery. Only if
        // neither consumes it does the fragment manager pop the back stack.
        if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) {
            return;
        }
        if (current instanceof ImageGalleryFragment && ((ImageGalleryFragment) current).onBack()) {
            return;
        }
        super.onBackPressed();
    }

    public ImageViewLoader getImageViewLoader() {
        return mImageViewLoader;
    }

    public Connectivity getConnectivity() {
        return mConnectivity;
    }

    // ------------------------------------------------------------------------------------------ account

    public SznUser getAccount() {
        return app().getAccountController().getSznUser();
    }

    public void login() {
        app().getAccountController().login(this);
    }

    public void logout() {
        app().getAccountController().logout(this);
    }

    /** The sign-in screen's result: the signed-in user becomes the active account. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in that returns data is handled; a cancelled or empty result
        // leaves the account as it was.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            // The signed-in user comes back as a Parcelable under the "sznUser" extra.
            SznUser user = data.getParcelableExtra("sznUser");
            if (user != null) {
                app().getAccountController().setActiveAccount(user);
            }
        }
    }

    // ------------------------------------------------------------------------------------------ contact

    private void startIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Runs when no installed app can handle the e-mail or dial intent, instead of the
            // activity crashing.
            Toast.makeText(this, R.string.error_no_application, Toast.LENGTH_SHORT).show();
        }
    }

    /** Feedback: an e-mail with the app's info as its text. */
    public void sendEmail(String to, String text) {
        // The subject is the app's name.
        sendEmail(to, getString(R.string.sreality_app_name), text);
    }

    public void sendEmail(String to, String subject, String body) {
        // A mailto: SENDTO intent is offered only to e-mail apps. A null subject or body is simply
        // left out of the extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        StatEvents.logSendEmail(to);
        startIntent(intent);
    }

    public void call(String phone) {
        StatEvents.logCall(phone);
        // ACTION_DIAL only fills in the number in the dialler, so no call permission is needed.
        startIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
    }

    /** No contact form is in the app: the seller's number is dialled. */
    public void showContactActivity(long id, String tel) {
        StatEvents.logSendContactFormular();
        call(tel);
    }

    /** No contact form is in the app: the broker's number is dialled. */
    public void showSellerContactActivity(String phone, long id, long orderId) {
        StatEvents.logSendContactFormular();
        call(phone);
    }

    // ------------------------------------------------------------------------------------------ search

    /** The search: from the category choice when reset, otherwise straight to the criteria. */
    public void showFilter(boolean reset) {
        // With reset, the category screen opens, prefilled from the shared filter if one exists.
        // Otherwise the criteria screen opens directly, without resetting the filter.
        if (reset) {
            FilterCategoryFragment fragment = new FilterCategoryFragment();
            if (app().getFilter() != null) {
                fragment.setCategoryFilterItem(app().getFilter());
            }
            showFragment(fragment);
        } else {
            showFilterFragment(false);
        }
    }

    public void showFilterFragment(boolean reset) {
        FilterMainFragment fragment = new FilterMainFragment();
        // The criteria screen gets the shared image loader, the reset flag and the application's
        // current filter.
        fragment.setImageViewLoader(mImageViewLoader, reset, app().getFilter());
        showFragment(fragment);
    }

    public void showProjectFilterFragment() {
        showFragment(new ProjectFilterMainFragment());
    }

    private void showRealtyList(String url, String type, Stack stack) {
        RealtyListFragment fragment = new RealtyListFragment();
        fragment.setImageLoader(mImageViewLoader);
        // The list fetches from the given relative url. The type string and the stack decide what
        // kind of list it is, and the account is passed for user-specific data.
        fragment.setUrl(url, type, getAccount(), stack);
        showFragment(fragment);
    }

    /** The adverts of the shared filter; the search is remembered as the last one. */
    public void searchNewEstates() {
        // Expects the application's filter to be set. Its selected values become the query string
        // that is stored as the last search and appended to the estates url.
        Filter filter = app().getFilter();
        String query = filter.selectedValuesToString();
        filter.setLastSearch(this, query);
        showRealtyList("/cs/v2/estates" + query, "estates", null);
    }

    public void searchNewProjects(ProjectFilter projectFilter) {
        // The project filter is stored in the application first, so later screens read the same
        // criteria.
        app().setProjectFilter(projectFilter);
        showRealtyList("/cs/v2/estates" + projectFilter.selectedValuesToString(), "projects", null);
    }

    /** A home-page stack opens its list, or the help of an empty favourites or saved-searches list. */
    public void onStackSelected(Stack stack) {
        String type = stack.getType();
        // An empty saved-searches stack has nothing to list, so it shows the help on saving
        // searches instead.
        if ("user_empty".equals(type)) {
            showHelp(HelpFragment.H_TYPE.HT_SAVE);
            return;
        }
        if ("favourite".equals(type)) {
            StatEvents.logShowFavourite();
            // A favourites stack with no results shows the favourites help rather than an empty
            // list.
            if (stack.getResultSize() == 0) {
                showHelp(HelpFragment.H_TYPE.HT_FAVOURITE);
                return;
            }
        } else if ("lastsrch".equals(type)) {
            StatEvents.logShowLastSearch();
        } else if ("user".equals(type)) {
            // The saved-searches count is logged as an int.
            StatEvents.logShowSaved((int) stack.getResultSize());
        } else if ("attractiveoffer".equals(type)) {
            StatEvents.logClickToAttractiveOffer();
        }
        // Every other stack opens the list at its own link, with its type string and the stack
        // itself.
        showRealtyList(stack.getSelf(), type, stack);
    }

    private void showHelp(HelpFragment.H_TYPE type) {
        HelpFragment fragment = new HelpFragment();
        fragment.setHelpType(type);
        showFragment(fragment);
    }

    /** The sort of a list: written into the filter, and the list reloads. */
    public void showSortDialog(Stack stack) {
        Filter filter = app().getFilter();
        // Without a shared filter there is nothing to write the sort into, so no dialog appears.
        if (filter == null) {
            return;
        }
        // Sort codes run parallel to the names below: newest 0, cheapest 1, most expensive 2,
        // nearest 4.
        final int[] sorts = {0, 1, 2, 4};
        String[] names = {getString(R.string.sort_newest_txt), getString(R.string.sort_cheapest_txt),
                getString(R.string.sort_most_expensive_txt), getString(R.string.sort_nearest_txt)};
        int checked = 0;
        // Preselects the entry matching the filter's current sort; a code not in the list leaves
        // the first entry checked. Example: sort 4 checks index 3, "nearest".
        for (int i = 0; i < sorts.length; i++) {
            if (sorts[i] == filter.getSort()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.txt_sort_title)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // Only the nearest sort passes the current position, which may still be null
                    // if no location has arrived yet.
                    filter.setSort(sorts[which], sorts[which] == 4 ? mCurrentLocation : null);
                    StatEvents.logSort(filter.getSortToLog(this));
                    dialog.dismiss();
                    Fragment current = currentFragment();
                    if (current instanceof RealtyListFragment) {
                        RealtyListFragment list = (RealtyListFragment) current;
                        // A list opened from a stack keeps its own url. A search list gets its url
                        // rebuilt from the filter, so the new sort reaches the query before the
                        // reload.
                        if (stack == null) {
                            list.setUrl("/cs/v2/estates" + filter.selectedValuesToString(), "estates", getAccount(), null);
                        }
                        list.reload();
                    }
                })
                .show();
    }

    // ------------------------------------------------------------------------------------------ detail

    /** An advert or project opens its detail (swiping through the list), a banner seller the broker's page. */
    public void onEstateSelected(BaseObject object, int index, List<String> urls, int count,
                                 DetailFragment.DT_TYPE type, String selectedFilter, int bannerSellerCount) {
        // A banner seller in the list opens the broker's page instead of an advert detail.
        if (object instanceof BannerSeller) {
            StatEvents.logDetailBannerSeller();
            SellerFragment fragment = new SellerFragment();
            fragment.setImageLoader(mImageViewLoader);
            BannerSeller seller = (BannerSeller) object;
            // The broker's page lists the adverts of the broker's company.
            fragment.setSeller(seller, "/cs/v2/estates?company_id=" + seller.mPremiseId);
            showFragment(fragment);
            return;
        }
        DetailFragment fragment = new DetailFragment();
        // The url list is copied so the detail keeps its own list. Banner sellers are subtracted
        // from the total: 20 items with 2 banners give a count of 18 adverts to swipe through.
        fragment.setData(mImageViewLoader, new ArrayList<>(urls), index, type, count - bannerSellerCount, selectedFilter);
        showFragment(fragment);
    }

    public void onMapEstateSelected(List<String> urls, boolean project, String selectedFilter) {
        DetailFragment fragment = new DetailFragment();
        // A map selection always starts at the first url, and the count is the number of urls
        // given.
        fragment.setData(mImageViewLoader, new ArrayList<>(urls), 0,
                project ? DetailFragment.DT_TYPE.DT_PROJECT : DetailFragment.DT_TYPE.DT_ESTATES, urls.size(), selectedFilter);
        showFragment(fragment);
    }

    public void showGallery(CustomImageGalleryItem[] items, boolean showDetail) {
        StatEvents.logShowGallery();
        DetailGalleryFragment fragment = new DetailGalleryFragment();
        fragment.setPhotos(items);
        fragment.showFirstDetail(showDetail);
        showFragment(fragment);
    }

    public void showVideo(Video video) {
        StatEvents.logShowVideo();
        // The player activity gets the video's splUrl under the "mIncompleteSplUrl" extra.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("mIncompleteSplUrl", video.splUrl));
    }

    /** Adds the advert to the favourites on the server, or removes it; without an account it asks for login. */
    public void addToFavourite(String id, String favouriteLink, boolean isFavouriteNow) {
        // Without an account the change is not sent; the sign-in screen opens instead, and the
        // user has to tap again after signing in.
        if (getAccount() == null) {
            login();
            return;
        }
        Request.Builder request = new Request.Builder().url(AnucDefine.URL + favouriteLink);
        if (isFavouriteNow) {
            // DELETE removes the advert from the favourites, and PUT with an empty body adds it,
            // both at the advert's favourite link on the API host.
            request.delete();
        } else {
            request.put(RequestBody.create(null, ""));
        }
        // The call runs on an IO thread and any HTTP error status becomes an error, while the
        // toast and list updates run on the main thread.
        OkHttpRx.from(app().getAuthorizedHttpClient(), request.build())
                .map(OkHttpRxExtensions.checkHttpStatus())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The response body is not needed, so the response is closed right away to
                    // free its connection.
                    response.close();
                    Toast.makeText(this, isFavouriteNow ? R.string.favourite_removed : R.string.favourite_added,
                            Toast.LENGTH_SHORT).show();
                    // Only a removal changes the lists: every attached list fragment drops the
                    // advert, while an addition just shows the toast.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (isFavouriteNow && fragment instanceof RealtyListFragment) {
                            ((RealtyListFragment) fragment).onRemoveFromFavourite(id);
                        }
                    }
                }, error -> Toast.makeText(this, R.string.error_message, Toast.LENGTH_SHORT).show());
    }

    // ------------------------------------------------------------------------------------------ map

    public RealityMapFragmet getMapFragment() {
        return mMapFragment;
    }

    public void showMap(RealityMapFragmet.MapMode mode, boolean project) {
        // The map container is shown first. The fragment then gets its mode and the filter menu
        // container, and only after that is rendering turned on.
        findViewById(R.id.map_container).setVisibility(View.VISIBLE);
        mMapFragment.setMapMode(mode, (ViewGroup) findViewById(R.id.map_filter_menu), project);
        mMapFragment.enableRendering(true);
    }

    public void showMap(RealityMapFragmet.MapMode mode, AnuLocation location, int zoom, boolean project) {
        showMap(mode, project);
        // Moves the map to the place at the given zoom; the leading 0 and the two nulls are passed
        // as they are to setLocation.
        mMapFragment.setLocation(0, null, null, location, zoom, project);
    }

    public void hideMap() {
        findViewById(R.id.map_container).setVisibility(View.GONE);
        // Rendering is stopped only when the fragment is attached, because hideMap can run before
        // the map fragment has been added.
        if (mMapFragment != null && mMapFragment.isAdded()) {
            mMapFragment.enableRendering(false);
        }
    }

    /** A list row shown on the map: the map opens around its place. */
    public void showItemOnMap(BaseObject object, View view, int top, int left) {
        // A row without a position does nothing; otherwise the detail map opens at zoom 15 around
        // it.
        if (object.getLocation() != null) {
            showMap(RealityMapFragmet.MapMode.MAPMODE_DETAIL, object.getLocation(), 15, false);
        }
    }

    public void addInfoView(AnuLocation location, long id) {
        Fragment current = currentFragment();
        // Only a list screen shows info views; on any other screen the call is ignored.
        if (current instanceof RealtyListFragment) {
            ((RealtyListFragment) current).addInfoView(location, id);
        }
    }

    public void removeInfoView() {
        Fragment current = currentFragment();
        if (current instanceof RealtyListFragment) {
            ((RealtyListFragment) current).removeInfoView();
        }
    }

    /** The radius chosen on the map goes back to the filter screen that asked for it. */
    public void onDistanceSelected(AnuLocation centre, String distanceKm) {
        StatEvents.logSetDistance(distanceKm);
        // The locality is stored as a "latitude|longitude" key with a label such as "5 km".
        // Locale.ROOT keeps the label's formatting the same in every locale.
        app().addLocality(centre.getLatitude() + "|" + centre.getLongitude(),
                String.format(Locale.ROOT, "%s km", distanceKm));
        // The chosen radius is handed back through the application's localities, and the map hides
        // again.
        hideMap();
    }

    public void showMapDistanceFragment(AnuLocation location) {
        MapDistanceFragment fragment = new MapDistanceFragment();
        // The distance screen shares the one persistent map fragment rather than creating its own.
        fragment.setMapFragment(mMapFragment, location);
        showFragment(fragment);
    }

    public void showMapDetailFragment(RealtyDetail detail) {
        StatEvents.logShowMapFromDetail();
        MapDetailFragment fragment = new MapDetailFragment();
        fragment.setDetail(detail);
        showFragment(fragment);
    }

    /** Whether an app of that package is installed. */
    public static boolean isApplication(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when no package of that name is
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the maps app of that package at the place (a geo: link it handles). */
    public static void openApp(Context context, String packageName, AnuLocation location, int zoom) {
        // Locale.ROOT keeps '.' as the decimal separator, and %f writes six decimals: 50.0875,
        // 14.4213 at zoom 15 gives "geo:50.087500,14.421300?z=15".
        Uri uri = Uri.parse(String.format(Locale.ROOT, "geo:%f,%f?z=%d", location.getLatitude(),
                location.getLongitude(), zoom));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When that app is not installed the package is left unset, so any app that handles geo:
        // links may open the place.
        if (isApplication(context, packageName)) {
            intent.setPackage(packageName);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_no_application, Toast.LENGTH_SHORT).show();
        }
    }

    // ------------------------------------------------------------------------------------------ location

    public boolean isLocationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestLocationPermission() {
        // Fine and coarse location are requested together, while isLocationPermissionGranted
        // checks only fine.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Runs whatever the user chose, because startLocationUpdates checks the permission
            // itself and returns when it is missing.
            startLocationUpdates();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        // Without permission nothing is registered, and getCurrentLocation stays as it was.
        if (!isLocationPermissionGranted()) {
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            // Last-known positions seed the current location only while none exists, so the first
            // enabled provider with a position wins.
            if (last != null && mCurrentLocation == null) {
                onLocation(last);
            }
            // Updates come at most every 10 seconds and after a move of at least 50 metres, on
            // each enabled provider, all to the single listener.
            manager.requestLocationUpdates(provider, 10_000, 50, mLocationListener);
        }
    }

    private void onLocation(Location location) {
        // Each update replaces the stored position, whichever provider sent it.
        mCurrentLocation = new AnuLocation(location);
        if (mMapFragment != null && mMapFragment.isAdded()) {
            // The map fragment gets the position only while attached, as it may not be added yet.
            mMapFragment.setCurrentLocation(mCurrentLocation, false);
        }
        for (ILocationChangedListener listener : new ArrayList<>(mLocationListeners)) {
            listener.onLocationChanged(mCurrentLocation);
        }
    }

    /** The last position the platform reported, or null. */
    public AnuLocation getCurrentLocation() {
        return mCurrentLocation;
    }

    public void addLocationListener(ILocationChangedListener listener) {
        mLocationListeners.add(listener);
        // Registering a listener also starts updates, so a screen that just received permission
        // begins getting positions without waiting for onStart.
        startLocationUpdates();
    }

    public void removeLocationListener(ILocationChangedListener listener) {
        // Removing a listener does not stop the platform updates, which keep running until onStop.
        mLocationListeners.remove(listener);
    }
}
