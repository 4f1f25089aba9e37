/*
 * Shows a home page list of stacks loaded from the server, with a search button that shows the
 * result count, a login or logout footer button and a location permission prompt. getAuthorizedHP
 * builds a GET request to AnucDefine.URL plus "/cs/v2/hp" and adds the last search as an escaped
 * cookie. It runs the request on the io scheduler and handles the parsed struct on the main
 * thread, where it replaces mStacks and mResultCount and calls setStacks to rebuild the list and
 * the search button. mStacks survives recreation through the saved-instance bundle, while view
 * fields are nulled and pending requests disposed in onDestroyView. Login, logout, onResume and
 * account changes all end in reloadHp.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.auth.SznUser;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.HomePageAdapter;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.Filter;
import cz.obrirel.sreality.data.Stack;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.stats.StatEvents;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HomeFragment extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    private ListView mListView;
    /**
     * Stacks from the last successful load, or from the saved bundle; null means nothing is loaded
     * yet, which makes onCreateView and doOnSubscribe show the refresh spinner.
     */
    private List<BaseObject> mStacks;

    private View mFooterView;
    private View mMainLayout;
    private View mCoordinateLayout;
    private SwipeRefreshLayout mSwipe;
    private MenuItem mItem;
    private ImageViewLoader mImageLoader;
    /**
     * Holds every home page request started by getAuthorizedHP; clearing it in onDestroyView
     * disposes them, so their callbacks stop once the view fields are nulled.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * The result_size value from the last response; 0 leaves the bold count out of the search
     * button text.
     */
    private long mResultCount = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the list saved by onSaveInstanceState, so onCreateView can show it before the
        // network answers.
        if (savedInstanceState != null) {
            mStacks = savedInstanceState.getParcelableArrayList("stacks");
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_login:
                if (((RealtyListActivity) getActivity()).getAccount() == null) {
                    // Dropping the stacks makes the next load show the spinner again instead of
                    // the old list.
                    mStacks = null;
                    ((RealtyListActivity) getActivity()).login();
                } else {
                    ((RealtyListActivity) getActivity()).logout();
                    reloadHp();
                }
                return true;

            case R.id.action_feedback:
                ((RealtyListActivity) getActivity()).sendEmail("info@company.example", getAppInfo());
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (outState != null && mStacks != null) {
            // The cast requires mStacks to be an ArrayList at runtime; the key matches the one
            // read in onCreate.
            outState.putParcelableArrayList("stacks", (ArrayList<BaseObject>) mStacks);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Both fields point at the same inflated root; setStacks looks up the search button and
        // permission views through mCoordinateLayout.
        mMainLayout = mCoordinateLayout = inflater.inflate(R.layout.fragment_main, null);

        SwipeRefreshLayout mSwipe = (SwipeRefreshLayout) mMainLayout.findViewById(R.id.refreshble_layut);
        // The local variable shadows the field, so it is copied here for the request callbacks and
        // for onDestroyView.
        this.mSwipe = mSwipe;
        mSwipe.setColorSchemeResources(R.color.seznam_red);
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               // Pull to refresh starts a new home page request; doFinally in getAuthorizedHP
               // stops the spinner.
               getAuthorizedHP(true);
            }
        });

        mImageLoader = ((RealtyListActivity) getActivity()).getImageViewLoader();

        Toolbar mToolBar = (Toolbar) mMainLayout.findViewById(R.id.toolbar);
        mToolBar.setOnMenuItemClickListener(this);
        mToolBar.setNavigationOnClickListener(this);
        mToolBar.setTitle("Listings.example");
        mToolBar.setNavigationIcon(null);
        mToolBar.setBackgroundResource(R.color.seznam_red);
        mToolBar.inflateMenu(R.menu.main);
        mItem = mToolBar.getMenu().findItem(R.id.action_login);
        SznUser account = ((RealtyListActivity) getActivity()).getAccount();
        if (account != null) {
            mItem.setTitle(account.getAccountName());
        } else {
            mItem.setTitle(R.string.txt_menu_login);
        }
        // The top padding equals the status bar dimension, which keeps the toolbar content below
        // the status bar.
        int statusBarHeight = (int) getResources().getDimension(R.dimen.StatusBarHeigh);
        mToolBar.setPadding(0, statusBarHeight, 0, 0);

        // List View
        mListView = (ListView) mMainLayout.findViewById(R.id.stacks_list);

        // Button
        mMainLayout.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((RealtyListActivity) getActivity()).showFilter(true);
            }
        });

        // Login Button
        mFooterView = inflater.inflate(R.layout.login_button_layout, null);
        mFooterView.findViewById(R.id.hp_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (((RealtyListActivity) getActivity()).getAccount() == null) {
                    ((RealtyListActivity) getActivity()).login();
                } else {
                    ((RealtyListActivity) getActivity()).logout();
                    reloadHp();
                }
            }
        });

        SznUser user = ((RealtyListActivity) getActivity()).getAccount();
        if (user != null) {
            ((Button) mFooterView.findViewById(R.id.hp_login)).setText(user.getAccountName());
        } else {
            ((Button) mFooterView.findViewById(R.id.hp_login)).setText(getString(R.string.txt_menu_login));
        }
        // The login button sits as a footer row below the stacks, and the item click listener in
        // setStacks ignores it.
        mListView.addFooterView(mFooterView);

        if (mStacks != null) {
            // Shows the restored stacks at once, so the screen isn't empty while the refresh runs.
            setStacks(mStacks);
        }

        if (!mSwipe.isRefreshing()) {
            if (mStacks == null) {
                // The post delays the spinner until the layout has been attached; it is shown only
                // when there is no list to display.
                mSwipe.post(new Runnable() {
                    @Override
                    public void run() {
                        if (HomeFragment.this.mSwipe != null) {
                            HomeFragment.this.mSwipe.setRefreshing(true);
                        }
                    }
                });
            }

            // onResume also calls reloadHp, so a newly created view sends this request and then a
            // second one.
            getAuthorizedHP(mStacks == null);
        }
        ((SrealityApplication) getActivity().getApplication()).getAccountController().getActiveAccount()
                .observe(getViewLifecycleOwner(), this::onAccountObtained);
        return mMainLayout;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_login:
                if (((RealtyListActivity) getActivity()).getAccount() == null) {
                    mStacks.clear();
                    ((RealtyListActivity) getActivity()).login();
                } else {
                    ((RealtyListActivity) getActivity()).logout();
                    reloadHp();
                }
                return true;

            case R.id.action_feedback:
                ((RealtyListActivity) getActivity()).sendEmail("info@company.example", getAppInfo());
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so a login or logout done in another screen shows up in the
        // list and the menu title.
        reloadHp();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stack setter.
     *
     * @param stacks Stack list.
     */
    public void setStacks(final List<BaseObject> stacks) {
        if (mMainLayout != null) {
            // Shows the list container and hides the error view, looking it up by whichever of its
            // two ids the tree holds.
            mMainLayout.findViewById(R.id.messageListRefreshContainer).setVisibility(View.VISIBLE);
            if (mMainLayout.findViewById(R.id.stacksLoadError) == null) {
                mMainLayout.findViewById(R.id.stacksLoadErrorStub).setVisibility(View.GONE);
            } else {
                mMainLayout.findViewById(R.id.stacksLoadError).setVisibility(View.GONE);
            }
        }

        if (stacks != null && getActivity() != null && mListView != null) {
            // Zkontrolujme jeslti nechci zobrazit Atractive offer.
            for (BaseObject stack: stacks) {
                // Each element is cast to Stack; the statistics event is logged at most once per
                // call, for the first attractive offer found.
                if ("attractiveoffer".equals(((Stack)stack).getType())) {
                    StatEvents.logShowAttractiveOffer();
                    break;
                }
            }

            // The scroll position is read before the adapter is replaced and restored after it;
            // for example item 3 scrolled 40 px above the top gives getTop() -40, and
            // setSelectionFromTop(3, -40) puts it back.
            int firstVisible = mListView.getFirstVisiblePosition();
            View firstVisibleView = mListView.getChildAt(0);
            int firstVisibleOffset = 0;
            if (firstVisibleView != null) {
                firstVisibleOffset = firstVisibleView.getTop();
            }

            mListView.setAdapter(new HomePageAdapter(getActivity(), 0, stacks, mImageLoader));
            mListView.setSelectionFromTop(firstVisible, firstVisibleOffset);

            // Listener on item click event.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    RealtyListActivity rla = (RealtyListActivity) getActivity();
                    Object object = parent.getItemAtPosition(position);
                    // Rows that are not a Stack, such as the login footer, are ignored.
                    if (rla != null && (object instanceof Stack)) {
                        rla.onStackSelected((Stack) object);
                    }
                }
            });
        }

        if (mMainLayout != null) {
            View searcheButton = mCoordinateLayout.findViewById(R.id.btn_search_layout);
            TextView button = (TextView) searcheButton.findViewById(R.id.btn_search_title);
            if (button != null) {
                   DecimalFormatSymbols myDecimalStyle = new DecimalFormatSymbols();
                   myDecimalStyle.setGroupingSeparator(' ');
                   // The pattern with a space as grouping separator turns 1234567 into "1 234
                   // 567".
                   NumberFormat myFormat = new DecimalFormat("###,###", myDecimalStyle);

                // The count is wrapped in bold tags, inserted into the search_btn_txt format and
                // rendered as HTML; with 0 an empty string is inserted.
                String bold = (mResultCount == 0) ? "" : "<b>" + myFormat.format(mResultCount) + "</b>";
                button.setText(Html.fromHtml(String.format(getResources().getString(R.string.search_btn_txt),
                                                           bold)));
            }
            // This call may itself request the location permission when no rationale needs to be
            // shown.
            boolean show = showLocationPermissionMessage();
            View errorPermission = mCoordinateLayout.findViewById(R.id.location_permission_layout);
            if (errorPermission != null) {
                errorPermission.setVisibility(show ? View.VISIBLE : View.GONE);

                if (show) {
                    errorPermission.findViewById(R.id.accept_location_permission).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (getActivity() != null) {
                                ((RealtyListActivity) getActivity()).requestLocationPermission();
                                ((View) v.getParent()).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            // Only a hidden search button slides in, moving from its measured height below its
            // place up to 0 over 300 ms; it is made visible right after the start so the motion
            // can be seen.
            if (searcheButton.getVisibility() != View.VISIBLE) {
                PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat("translationY",
                             searcheButton.getMeasuredHeight(),
                             0);
                ObjectAnimator objAnimator = ObjectAnimator.ofPropertyValuesHolder(searcheButton, pvhTranslateX);
                objAnimator.setDuration(300);
                objAnimator.start();
                objAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(final Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(final Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(final Animator animator) {
                        }
                });
                searcheButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Image loaded setter.
     *
     * @param imageLoader ImageLoader class.
     */
    public void setImageLoader(final ImageViewLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    /**
     * Reload hp.
     */
    public void reloadHp() {
        // Starts a fresh request and then sets the menu title from the current account, the
        // account name or the login text.
        getAuthorizedHP(true);
        SznUser user = ((RealtyListActivity) getActivity()).getAccount();
        if (user != null) {
            mItem.setTitle(user.getAccountName());
        } else {
            mItem.setTitle(R.string.txt_menu_login);
        }
    }

    private void getAuthorizedHP(final boolean resetCookie) {
        //get http client
        SrealityApplication app = (SrealityApplication) getActivity().getApplication();
        // The filter is read from storage the first time it is needed.
        if (app.getFilter() == null) {
            app.readFilter();
        }
        OkHttpClient httpClient = app.getAuthorizedHttpClient();
        SznUser sznUser = app.getAccountController().getSznUser();

        String url = AnucDefine.URL;
        String path = "/cs/v2/hp";

        Request.Builder requestBuilder = new Request.Builder().url(url + path).get();

        // Get latest search from preference.
        String lastSearch = Filter.getLastSearch(getActivity());
        // The last search is escaped with forJSON2 and wrapped in double quotes inside the
        // lastsrch cookie; for example a"b becomes lastsrch="a\"b";.
        if (lastSearch != null && !lastSearch.isEmpty()) {
                    lastSearch = forJSON2(lastSearch);
            requestBuilder.addHeader("Cookie", "lastsrch=" + "\"" + lastSearch + "\"" + ";");
        }

        Request request = requestBuilder.build();
        // The HTTP status is checked first, then the body is parsed as a JSON object and turned
        // into a JsonAnucStruct; network work runs on io and the results run on the main thread.
        mDisposables.add(OkHttpRx.from(httpClient, request)
                .map(OkHttpRxExtensions.checkHttpStatus())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // The spinner is shown only while a view exists and there is no list to show.
                    if (mMainLayout != null && mStacks == null) {
                        mSwipe.post(() -> {
                            if (mSwipe != null) {
                                mSwipe.setRefreshing(true);
                            }
                        });
                    }
                })
                .doFinally(() -> {
                    // doFinally stops the spinner after success, error or disposal alike.
                    if (mSwipe != null) {
                        mSwipe.setRefreshing(false);
                    }
                })
                .subscribe(jsonObject -> {
                    if (sznUser != null && jsonObject != null) {
                       // A user signed in locally whom the server reports as not logged in, or
                       // whose response has no logged_in flag, is logged out and the menu goes
                       // back to the login text.
                       if (!jsonObject.getBoolean("logged_in", false)) {
                         ((RealtyListActivity) getActivity()).logout();
                          mItem.setTitle(R.string.txt_menu_login);
                        }
                     }
                    mStacks = Stack.createFromAnucStruct(jsonObject);
                    // The new count is stored before setStacks, which reads it for the search
                    // button text.
                    mResultCount = jsonObject.getLong("result_size", 0);
                    setStacks(mStacks);
                }, throwable -> {
                    Log.e("HomeFragment", "getAuthorizedHP error.", throwable);
                    // After onDestroyView mMainLayout is null, so a late error only logs.
                    if (mMainLayout != null) {
                        showErrorLayout();
                    }
                }));
    }

    /**
     * Returns a String that is suitable for use as an attribute value in a JSON document.
     *
     * @param  aText  any String
     *
     * @return  String that is suitable for use as an attribute value in a JSON document
     */
    public static String forJSON(final String aText) {
        final StringBuilder result = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(aText);
        char character =  iterator.current();

        while (character != StringCharacterIterator.DONE){
                 if (character == '"') {
                     result.append("\\\"");
                }
                 else if (character == '\\') {
                     result.append("\\\\");
                }
                 else if (character == '/') {
                     result.append("\\/");
                }
                 else if (character == '\b') {
                     result.append("\\b");
                }
                 else if (character == '\f') {
                     result.append("\\f");
                }
                 else if (character == '\n') {
                     result.append("\\n");
                }
                 else if (character == '\r') {
                     result.append("\\r");
                }
                 else if (character == '\t') {
                     result.append("\\t");
                }
                 else if (character == ',') {
                     result.append("\\054");
                }
                 else {
                    //the char is not a special one
                    //add it to the result as is
                    result.append(character);
                }
                character = iterator.next();
        }

        return result.toString();
    }

    /**
     * Returns a String that is suitable for use as an attribute value in a JSON document.
     *
     * @param  aText  any String
     *
     * @return  String that is suitable for use as an attribute value in a JSON document
     */
    public static String forJSON2(final String aText) {
        final StringBuilder result = new StringBuilder();

        for (int i = 0, len = aText.length(); i < len; ++i) {
            final char c = aText.charAt(i);
            switch (c) {
            case '"':
                result.append("\\\"");
                break;

            case '\\':
                result.append("\\\\");
                break;

            case '/':
                result.append("\\/");
                break;

            case '\b':
                result.append("\\b");
                break;

            case '\f':
                result.append("\\f");
                break;

            case '\n':
                result.append("\\n");
                break;

            case '\r':
                result.append("\\r");
                break;

            case '\t':
                result.append("\\t");
                break;

            default:
                // Control characters without their own case, such as 0x01, are below 127 and pass
                // through unescaped.
                if (c <= 127) {
                    result.append(c);
                    break;
                }
                result.append(String.format("\\u%04x", (int)c));
                break;
            }
        }
        return result.toString();
    }


    /**
     * Trims the string, then replaces characters below 32 and the characters + % = ; with a
     * percent sign and two lowercase hex digits of the character's low byte.
     */
    public static String escape(final String str) {
        String trimmed = str.trim();
        StringBuffer result = new StringBuffer();
        int len = trimmed.length();
        for (int i = 0; i < len; i++) {
            char c = trimmed.charAt(i);

            if ((c >= 32) && (c != '+') && (c != '%') && (c != '=') && (c != ';')) {
                result.append(c);
            } else {
                result.append('%');
                // The high and low nibbles become the two digits; for example ';' (0x3b) gives %3b
                // and a tab (0x09) gives %09.
                result.append(Character.forDigit((char) (c >>> 4 & 0xF), 16));
                result.append(Character.forDigit((char) (c & 0xF), 16));
            }
        }
        return result.toString();
    }

    /**
     * Called by the account observer; null means no account, so the title goes back to the login
     * text.
     */
    private void onAccountObtained(@Nullable final SznUser sznUser) {

        reloadHp();

        if (sznUser != null) {
            mItem.setTitle(sznUser.getAccountName());
        } else {
            mItem.setTitle(R.string.txt_menu_login);
        }
    }

    /**
     * Clears the list and shows the spinner with the error view hidden; the retry button calls it
     * before a new request.
     */
    private void showProgress() {
        // Alway clear list
        mListView.setAdapter(null);
        mMainLayout.findViewById(R.id.messageListRefreshContainer).setVisibility(View.VISIBLE);
        mSwipe.setRefreshing(true);
        if (mMainLayout.findViewById(R.id.stacksLoadError) == null) {
            mMainLayout.findViewById(R.id.stacksLoadErrorStub).setVisibility(View.GONE);
        } else {
            mMainLayout.findViewById(R.id.stacksLoadError).setVisibility(View.GONE);
        }
    }

    private void hideProgress() {
        mMainLayout.findViewById(R.id.messageListRefreshContainer).setVisibility(View.VISIBLE);
    }

    private void showErrorLayout() {
        // Hides the list container and shows the error view under whichever of its two ids the
        // tree holds.
        mMainLayout.findViewById(R.id.messageListRefreshContainer).setVisibility(View.GONE);
        if (mMainLayout.findViewById(R.id.stacksLoadError) == null) {
            mMainLayout.findViewById(R.id.stacksLoadErrorStub).setVisibility(View.VISIBLE);
        } else {
            mMainLayout.findViewById(R.id.stacksLoadError).setVisibility(View.VISIBLE);
        }
        mMainLayout.findViewById(R.id.btn_error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The retry clears the list and shows the spinner before the request, so the error
                // view disappears at once.
                showProgress();
                getAuthorizedHP(true);
            }
        });

        String text;

        // Shows the general error message only when the connectivity object exists and reports a
        // connection; otherwise, including when it is null, the no-connection message is shown.
        if (((RealtyListActivity) getActivity()) != null && ((RealtyListActivity) getActivity()).getConnectivity() != null
                && ((RealtyListActivity) getActivity()).getConnectivity().isConnected()) {
            text = getString(R.string.error_message);
        } else {
            text = getString(R.string.error_message_no_connection);
        }

        TextView errorTextView = (TextView) mMainLayout.findViewById(R.id.error_message_text);
        errorTextView.setText(text);
    }

    private String getAppInfo() {
        // Three leading newlines leave empty lines above the app version, Android release and
        // device lines in the feedback email body.
        String appInfo = "";

        appInfo += "\n\n";
        appInfo += "\n";
        appInfo += "Verze aplikace: " + getVersionName() + "\n";
        appInfo += "Android: " + Build.VERSION.RELEASE + "\n";
        appInfo += "Telefon: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";

        return appInfo;
    }

    private String getVersionName() {
        try {
            String pkgname = getActivity().getPackageName();
            // Looks up the app's own package name; the catch turns the checked exception into an
            // AssertionError.
            return getActivity().getPackageManager().getPackageInfo(pkgname, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(); // can't happen - it's us
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes pending requests before the view fields are nulled, so no callback reaches a
        // destroyed view tree.
        mDisposables.clear();

        mListView = null;
        mMainLayout = null;
        mSwipe = null;
        mCoordinateLayout = null;
        mFooterView = null;
        mImageLoader = null;
        mItem = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {

    }

    private boolean showLocationPermissionMessage() {
        // Returns true only when the permission is missing and a rationale should be shown; when
        // it is missing with no rationale it requests the permission right away and returns false.
        if (getActivity() != null && !((RealtyListActivity) getActivity()).isLocationPermissionGranted()) {
           if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
               return true;
           } else {
               ((RealtyListActivity) getActivity()).requestLocationPermission();
           }
        }

        return false;
    }
}
