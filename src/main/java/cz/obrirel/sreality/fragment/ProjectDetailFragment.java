/*
 * Shows one development project as a list whose header holds its image, name, address, reformatted
 * dates, expandable descriptions, contacts and attribute tables, followed by the project's
 * listings. The detail comes from setDetail, from the saved state bundle, or from the network,
 * where an iterator request for the page position is followed by a request for the detail.
 * createProjectDetail then fills the header once, guarded by mAlreadyCreated. The first visible
 * row and its offset are recorded when the page is deselected or state is saved, and restored
 * after the list is built. While the page is selected, a scroll listener recolors the parent's
 * toolbar as the header scrolls away.
 */
package cz.obrirel.sreality.fragment;

import cz.obrirel.sreality.net.AnucDefine;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.widget.AnuTextView;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.adapter.RealtyAdapter;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.ProjectDetail;
import cz.obrirel.sreality.data.ProjectFilter;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;
import cz.obrirel.sreality.stats.StatEvents;
import cz.obrirel.sreality.widget.CustomFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ProjectDetailFragment extends CustomFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
    private LayoutInflater mInflater;
    private View mMainLayout;
    private ListView mListView;
    private LinearLayout mHeaderView;
    private ProjectDetail mDetail;
    private ImageView mImageView;
    private Toolbar mToolBar;
    private ImageViewLoader loader = null;
    /**
     * Zero-based page position of this project; the iterator request uses position + 1.
     */
    public int position;
    /**
     * Relative path of the detail request, without the base address. Once set, it carries
     * "?include_url=1" and any filter text.
     */
    private String mUrl;
    private String mIteratorUrl;
    /**
     * True from subscription to completion of the iterator request, so onPageSelected does not
     * start a second one.
     */
    private boolean mLoading;
    private Disposable mIteratorDisposable;
    /**
     * mIndex and mTop are the first visible list row and its pixel offset from the list's top
     * padding, later passed to setSelectionFromTop.
     */
    private int mIndex;
    private int mTop;
    /**
     * Query text appended to the detail URL and passed on when a listing is opened; it starts
     * empty, so nothing is added by default.
     */
    private String mSelectedFilterItem = "";
    /**
     * Set once the header and adapter are built. It blocks a second build and keeps
     * onScrollChanged idle until then.
     */
    private boolean mAlreadyCreated = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("url", mUrl);
        outState.putParcelable("detail", mDetail);

        if (mListView != null)
        {
            // The offset is taken against the top padding so setSelectionFromTop puts the row back
            // where it was. For example, a first child at top -40 with padding 0 stores top -40.
            final Parcelable state = mListView.onSaveInstanceState();

            final int index = mListView.getFirstVisiblePosition();
            final View topChild = mListView.getChildAt(0);
            final int top = topChild != null ? (topChild.getTop() - mListView.getPaddingTop()) : 0;
            outState.putInt("top", top);
            outState.putInt("index", index);
            outState.putParcelable("state", state);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        mInflater = inflater;
        // A fresh view tree is inflated here, so the "already created" flag is cleared to let the
        // new views be filled.
        mMainLayout = inflater.inflate(R.layout.fragment_project_layout, null);
        mAlreadyCreated = false;
        mListView = (ListView) mMainLayout.findViewById(R.id.project_list);

        // A restored bundle brings back the detail and scroll position, so no network load is
        // needed when the detail survived.
        if (savedInstanceState != null)
        {
            mUrl = savedInstanceState.getString("url");
            mDetail = (ProjectDetail) savedInstanceState.getParcelable("detail");
            mIndex = savedInstanceState.getInt("index", 0);
            mTop = savedInstanceState.getInt("top", 0);

        }

        // The loader is taken from the hosting activity only if setImageLoader has not already
        // supplied one; that cast requires the host to be a RealtyListActivity.
        if (loader == null)
            if (getActivity() != null)
                loader = ((RealtyListActivity) getActivity()).getImageViewLoader();


        // The header is added to the list before createProjectDetail sets the adapter, and all
        // header fields are looked up inside this view.
        mHeaderView = (LinearLayout) inflater.inflate(R.layout.project_detail_header_layout, null);
        mListView.addHeaderView(mHeaderView);

        // Tapping the main image opens the gallery, but only once a detail exists.
        mHeaderView.findViewById(R.id.main_project_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDetail != null)
                    ((RealtyListActivity)getActivity()).showGallery(mDetail.imageGalleryItems, true);
            }
        });

        // With a detail already at hand the views are built at once; otherwise loadProjectDetail
        // fetches one and builds the views on success.
        if (mDetail != null)
        {
            createProjectDetail();
        } else
            loadProjectDetail();

        return mMainLayout;
    }

    @Override
    public View getView()
    {
        // Returns the root inflated in onCreateView rather than the framework's stored view.
        return mMainLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares for the share item and then still lets the superclass handle the item.
        if (item.getItemId() == R.id.menu_project_share) {
            share();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is placed on the parent fragment's toolbar, not the passed menu. Clearing it
        // first replaces items left there by another page, and the navigation click is routed to
        // onClick to pop the back stack.
        mToolBar = getFragment().getToolBar();
        mToolBar.setTitle("");
        mToolBar.getMenu().clear();
        mToolBar.inflateMenu(R.menu.project_detail_menu);
        mToolBar.setOnMenuItemClickListener(this);
        mToolBar.setNavigationOnClickListener(this);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return null;
    }

    public ProjectDetail getDetail() {
        return mDetail;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Fills every header section from mDetail and attaches the listings adapter. It needs a
     * detail, an attached activity and not being built yet. Table rows are appended without
     * clearing, so the flag set at the end keeps a second call from adding them again.
     */
    public void createProjectDetail() {
        if (mDetail == null || getActivity() == null || mAlreadyCreated)
            return;

        // The list stays invisible until the saved scroll position is applied in the posted
        // runnable, so the user does not see it jump.
        if (mListView != null) {
            mListView.setVisibility(View.INVISIBLE);
        }

        mImageView = (ImageView) mHeaderView.findViewById(R.id.main_project_image);
        ImageViewLoader.ImageViewAttributes attr = new ImageViewLoader.ImageViewAttributes();
        attr.loadPlaceholderResId = R.drawable.placeholder_velky;
        attr.placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
        attr.bitmapScaleType = ImageView.ScaleType.CENTER_CROP;

        //imageURL
        String imageURL = null;
        // Only the first image URL is used. Its "{width},{height}" placeholder is replaced with
        // the activity's IMAGE_SIZE before loading.
        String[] images = mDetail.dynamicUpImageUrls;
        if (images != null && images.length > 0)
            imageURL = images[0];
        if (imageURL != null) {
            String size = RealtyListActivity.IMAGE_SIZE;
            imageURL = imageURL.replace("{width},{height}", size);

            if (loader != null)
                loader.loadImageAtUrl(imageURL, mImageView, attr, null, null);
        }

        //name
        if (mDetail.projectName != null) {
            mHeaderView.findViewById(R.id.project_detail_title).setVisibility(View.VISIBLE);
            ((TextView) mHeaderView.findViewById(R.id.project_detail_title)).setText(mDetail.projectName);
        } else
            mHeaderView.findViewById(R.id.project_detail_title).setVisibility(View.GONE);

        //address
        if (mDetail.fullAddress != null) {
            mHeaderView.findViewById(R.id.project_detail_address).setVisibility(View.VISIBLE);
            ((TextView) mHeaderView.findViewById(R.id.project_detail_address)).setText(mDetail.fullAddress);
        } else
            mHeaderView.findViewById(R.id.project_detail_address).setVisibility(View.GONE);

        //dateMove:
        String dateStr = null;
        // Dates arrive as yyyy-MM-dd and are shown as dd.MM.yyyy. A null date string makes parse
        // throw NullPointerException, and an unparsable one throws ParseException; either way
        // dateStr stays null and the row is hidden.
        SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat to = new SimpleDateFormat("dd.MM.yyyy");
        try {
            Date date = from.parse(mDetail.dateMove);
            dateStr = to.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
        }

        if (dateStr != null) {
            mHeaderView.findViewById(R.id.project_move_date_layout).setVisibility(View.VISIBLE);
            ((TextView) mHeaderView.findViewById(R.id.project_move_date)).setText(dateStr);
        } else
            mHeaderView.findViewById(R.id.project_move_date_layout).setVisibility(View.GONE);

        //dateConstructionComplete:
        dateStr = null;
        try {
            Date date = from.parse(mDetail.dateConstructionComplete);
            dateStr = to.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
        }

        if (dateStr != null) {
            mHeaderView.findViewById(R.id.project_construction_complete_layout).setVisibility(View.VISIBLE);
            ((TextView) mHeaderView.findViewById(R.id.project_construction_complete)).setText(dateStr);
        } else
            mHeaderView.findViewById(R.id.project_construction_complete_layout).setVisibility(View.GONE);

        //dateSale:
        dateStr = null;
        try {
            Date date = from.parse(mDetail.dateSale);
            dateStr = to.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
        }

        if (dateStr != null) {
            mHeaderView.findViewById(R.id.project_sale_layout).setVisibility(View.VISIBLE);
            ((TextView) mHeaderView.findViewById(R.id.project_sale_date)).setText(dateStr);
        } else
            mHeaderView.findViewById(R.id.project_sale_layout).setVisibility(View.GONE);

        //description
        if (mDetail.description != null) {
            AnuTextView textView = (AnuTextView) mHeaderView.findViewById(R.id.project_desc);
            textView.setText(mDetail.description);
            // The listener decides after layout whether the text was cut: if it was, the section
            // becomes clickable to expand; if not, the expand icon is hidden.
            textView.setOnEllipsizedListener(new CustomEllipsizedListener(mHeaderView, mHeaderView.findViewById(R.id.project_desc_layout), textView, R.id.project_desc_icon));
        } else
            mHeaderView.findViewById(R.id.project_desc_layout).setVisibility(View.GONE);

        //locality description
        if (mDetail.localityDescription != null) {
            AnuTextView textView = (AnuTextView) mHeaderView.findViewById(R.id.project_locality_desc);
            textView.setText(mDetail.localityDescription);
            textView.setOnEllipsizedListener(new CustomEllipsizedListener(mHeaderView, mHeaderView.findViewById(R.id.project_locality_desc_layout), textView, R.id.project_locality_desc_icon));
        } else {
            // Without a locality description, both its title and its body are hidden.
            mHeaderView.findViewById(R.id.project_locality_desc_title).setVisibility(View.GONE);
            mHeaderView.findViewById(R.id.project_locality_desc_layout).setVisibility(View.GONE);
        }

        //contact
        createContact(mDetail.developerName, mDetail.developerAddress, mDetail.rkName, mDetail.rkAddress);

        //structures
        LinearLayout buildingLayout = (LinearLayout) mHeaderView.findViewById(R.id.project_table_building_layout);
        createProjectTableItem(mDetail.building, "Stavba:", buildingLayout);

        LinearLayout constructionLayout = (LinearLayout) mHeaderView.findViewById(R.id.project_table_construction_layout);
        createProjectTableItem(mDetail.construction, "Konstrukční prvky nemovistosti:", constructionLayout);

        //realties
        final List<BaseObject> realties = mDetail.realties;

        // The clicked position includes header rows, so the header count is subtracted. With one
        // header, tapping list position 3 passes listing index 2, together with the detail's urls
        // and listing count.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null)
                    return;

                Object item = parent.getItemAtPosition(position);
                if (item != null && item instanceof BaseObject)
                    ((RealtyListActivity)getActivity()).onEstateSelected((BaseObject) item, position-mListView.getHeaderViewsCount(), mDetail.urls, mDetail.realties.size(), DetailFragment.DT_TYPE.DT_ESTATES, mSelectedFilterItem, 0);
            }
        });

        RealtyAdapter adapter = new RealtyAdapter(getActivity(), 0, realties, loader);
        mListView.setAdapter(adapter);
        // The listings title is shown only when there is at least one listing.
        if (realties.size() > 0)
            mHeaderView.findViewById(R.id.project_estates_title_layout).setVisibility(View.VISIBLE);
        else
            mHeaderView.findViewById(R.id.project_estates_title_layout).setVisibility(View.GONE);

        // Posting defers the restore until after the adapter's layout pass, when
        // setSelectionFromTop can place the row. Only then is the list made visible.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mListView != null)
                {
                    mListView.setSelectionFromTop(mIndex, mTop);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Hides the loading spinner, which stays visible until the first successful build.
        mMainLayout.findViewById(R.id.project_loading_progress).setVisibility(View.GONE);
        mAlreadyCreated = true;
    }

    /**
     * Re-passing the same detail instance is ignored. If the view has not been created yet, the
     * values are only stored, and onCreateView builds from them later.
     */
    public void setDetail(String urls, ProjectDetail detail, int pos, String filterRequest) {
        if (mDetail != null && mDetail == detail)
            return;

        mUrl = urls;
        mDetail = detail;
        position = pos;
        mSelectedFilterItem = filterRequest;
        if (mMainLayout == null)
            return;

        createProjectDetail();
    }

    /**
     * Adds one contact row each for developer and agency when their name is present, and hides the
     * whole section when both names are null. Old rows are removed first so a rebuild does not
     * duplicate them; a null address is passed straight to setText.
     */
    private void createContact(String devName, String devAddress, String rkName, String rkAddress) {
        LinearLayout layout = (LinearLayout) mHeaderView.findViewById(R.id.project_contact_layout);
        if (devName == null && rkName == null) {
            layout.setVisibility(View.GONE);
            return;
        }

        layout.setVisibility(View.VISIBLE);

        ViewGroup contactHolder = (LinearLayout) mHeaderView.findViewById(R.id.project_contact);
        contactHolder.removeAllViews();

        if (devName != null) {
            View contactItem = View.inflate(mHeaderView.getContext(), R.layout.project_contact_item, null);
            ((TextView) contactItem.findViewById(R.id.project_contact_type)).setText("Developer");
            ((TextView) contactItem.findViewById(R.id.project_contact_name)).setText(devName);
            ((TextView) contactItem.findViewById(R.id.project_contact_address)).setText(devAddress);
            contactHolder.addView(contactItem);
        }

        if (rkName != null) {
            View contactItem = View.inflate(mHeaderView.getContext(), R.layout.project_contact_item, null);
            ((TextView) contactItem.findViewById(R.id.project_contact_type)).setText("Realitní kancelář");
            ((TextView) contactItem.findViewById(R.id.project_contact_name)).setText(rkName);
            ((TextView) contactItem.findViewById(R.id.project_contact_address)).setText(rkAddress);
            contactHolder.addView(contactItem);
        }
    }

    /**
     * Builds a titled table from a struct whose entries are themselves structs holding "key" and
     * "val" strings. Entries that are not structs are skipped. A null struct, null layout or empty
     * key set leaves the layout as it was.
     */
    private void createProjectTableItem(AnucStruct struct, String title, LinearLayout layout) {
        if (struct == null || layout == null)
            return;

        Set<String> keys = struct.getKeys();
        if (keys.size() == 0)
            return;
        else
            layout.setVisibility(View.VISIBLE);

        ((TextView) layout.findViewById(R.id.project_table_title)).setText(title);

        for (String key : keys) {
            AnucStruct str = struct.getStruct(key, null);
            if (str == null)
                continue;

            TableLayout table = (TableLayout) layout.findViewById(R.id.project_table);

            TableRow row = (TableRow) mInflater.inflate(R.layout.detail_table_row_layout, null, false);
            ((TextView) row.findViewById(R.id.table_row_name)).setText(str.getString("key", null));
            ((TextView) row.findViewById(R.id.table_row_value)).setText(str.getString("val", null));

            table.addView(row);
        }
    }

    public void setImageLoader(ImageViewLoader imageLoader) {
        loader = imageLoader;
    }

    /**
     * Starts the detail request right away when only mUrl is known, then always asks the iterator
     * endpoint for the project at position + 1. From that response it follows the "prev" entry's
     * self link. For example, position 4 requests "/cs/v2/project-iterator/5" followed by the
     * filter's selected values.
     */
    private void loadProjectDetail() {
        if (getActivity() == null)
            return;

        if (mDetail == null && mUrl != null) {
            loadProjectDetail(mUrl);
        }

        SrealityApplication app = getSrealityApplication();
        ProjectFilter pf = app.getProjectFilter();
        if(pf !=null) {
            // The project filter's selected values are appended so the iterator counts positions
            // within the same filtered result set.
            mIteratorUrl = "/cs/v2/project-iterator/" + String.valueOf(getPosition() + 1) + pf.selectedValuesToString();
        }
        else
        {
            mIteratorUrl = "/cs/v2/project-iterator/" + String.valueOf(getPosition() + 1);
        }

        String url = AnucDefine.URL + mIteratorUrl;
        mIteratorDisposable = OkHttpRx
                .get(app.getAuthorizedHttpClient(), url)
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .doOnSubscribe(disposable -> mLoading = true)
                .doFinally(() -> {
                    mIteratorDisposable = null;
                    mLoading = false;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(struct -> {
                    // The embedded struct itself is handed to detailUrl, which looks for its
                    // "prev" child. A missing "_embedded" ends the chain without error.
                    AnucStruct embedded = struct.getStruct("_embedded", null);
                    if (embedded == null)
                        return;
                    AnucStruct prev = embedded;
                    loadProjectDetail(detailUrl("prev", prev));
                }, e -> {
                    // An iterator failure shows the error only when no direct detail URL was
                    // known; otherwise the direct request decides.
                    if (mUrl == null)
                        showErrorLayout();
                });
    }

    /**
     * Fetches and parses a project detail and builds the views. It does nothing if a detail
     * already exists or the URL is null, so the iterator chain cannot overwrite a loaded detail.
     */
    private void loadProjectDetail(String projectDetailUrl) {
        if (mDetail != null)
            return;

        if (projectDetailUrl == null)
            return;

        // "?include_url=1" and the filter text are appended only when the marker is missing. With
        // an empty filter, "/x" becomes "/x?include_url=1", and a URL already holding the marker
        // is kept as is.
        mUrl = projectDetailUrl.contains("?include_url=1") ? projectDetailUrl : projectDetailUrl + "?include_url=1" + mSelectedFilterItem;

        if (getActivity() == null)
            return;

        String url = AnucDefine.URL + mUrl;
        OkHttpRx
                .get(getSrealityApplication().getAuthorizedHttpClient(), url)
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .map(OkHttpRx.asJsonObject())
                .map(JsonAnucStruct::fromJsonObject)
                .map(ProjectDetail::getfromStruct)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(detail -> {
                    // Runs on the main thread because of observeOn, so the views can be touched
                    // directly.
                    mDetail = detail;
                    createProjectDetail();
                }, e -> {
                    showErrorLayout();
                });
    }

    private void showProgress() {
        mMainLayout.findViewById(R.id.project_list).setVisibility(View.GONE);
        mMainLayout.findViewById(R.id.project_loading_progress).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mMainLayout.findViewById(R.id.project_list).setVisibility(View.VISIBLE);
        mMainLayout.findViewById(R.id.project_loading_progress).setVisibility(View.GONE);
    }

    /**
     * Clears the built flag so a retry can rebuild, then shows the error view. Before the stub is
     * inflated only the stub id is found; after that the inflated view is shown under its own id.
     */
    private void showErrorLayout() {
        mAlreadyCreated = false;
        if (mMainLayout == null || getActivity() == null)
            return;

        mMainLayout.findViewById(R.id.project_loading_progress).setVisibility(View.GONE);

        if (mMainLayout.findViewById(R.id.projectDetailError) == null)
            mMainLayout.findViewById(R.id.projectDetailErrorStub).setVisibility(View.VISIBLE);
        else
            mMainLayout.findViewById(R.id.projectDetailError).setVisibility(View.VISIBLE);

        {
            View button = mMainLayout.findViewById(R.id.btn_error);
            // Retry hides the error view, shows the spinner and reruns the iterator load, which
            // also refetches the detail while it is still missing.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mMainLayout.findViewById(R.id.projectDetailError) == null)
                        mMainLayout.findViewById(R.id.projectDetailErrorStub).setVisibility(View.GONE);
                    else
                        mMainLayout.findViewById(R.id.projectDetailError).setVisibility(View.GONE);

                    mAlreadyCreated = false;
                    showProgress();
                    loadProjectDetail();
                }
            });

            // Decide which error message should be displayed to the user depending on device's connectivity.
            String message = ((RealtyListActivity)getActivity()).getConnectivity().isConnected() ? getResources().getString(R.string.error_message)
                    : getResources().getString(R.string.error_message_no_connection);
            TextView errorMessage = (TextView)mMainLayout.findViewById(R.id.error_message_text);
            errorMessage.setText(message);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_project_share) {
            share();
        }
        // Toolbar item clicks go through the same share handling as the options menu.
        return super.onOptionsItemSelected(item);

    }


    @Override
    public void onClick(View v) {
        // Used as the toolbar's navigation listener, so the back arrow pops the parent's back
        // stack.
        getFragment().getFragmentManager().popBackStack();
    }

    /**
     * Removes the line limit from the text view and, on the next pre-draw, slides every later
     * sibling of the section from its old position down to its new one. For example, growth from
     * 120 to 300 px starts the siblings 180 px higher and animates them to 0 over 250 ms.
     */
    public void expand(final ViewGroup mainLayout, View layout, AnuTextView textView) {
        final int startingHeight = textView.getHeight();
        final int index = mainLayout.indexOfChild(layout);
        final int childCount = mainLayout.getChildCount();
        final AnuTextView tv = textView;

        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int endingHeight = tv.getHeight();
                int distance = endingHeight - startingHeight;
                int start = index + 1;
                for (int i = start; i < childCount; i++) {
                    ObjectAnimator anim =
                            ObjectAnimator.ofFloat(mainLayout.getChildAt(i), "translationY", -distance, 0);
                    anim.setDuration(250);
                    anim.start();
                }
                // The listener removes itself so the animation runs only for the first frame after
                // expanding.
                mMainLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        };

        mMainLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setEllipsize(null);
    }

    /**
     * Connects an AnuTextView's ellipsis result to its section: a cut text makes the section
     * clickable to expand, and a text that fits loses its expand icon.
     */
    private class CustomEllipsizedListener implements AnuTextView.OnEllipsizedListener {

        private ViewGroup mMainLayout;
        private AnuTextView mTextView;
        private View mLayout;
        private int mExpandIconId;

        public CustomEllipsizedListener(ViewGroup mainLayout, View layout, AnuTextView textView, int expandIconId) {
            mMainLayout = mainLayout;
            mLayout = layout;
            mTextView = textView;
            mExpandIconId = expandIconId;
        }

        @Override
        public void onEllipsized(AnuTextView textView) {
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expand(mMainLayout, mLayout, mTextView);
                }
            });
        }

        @Override
        public void onNoEllipsized(AnuTextView textView) {
            mLayout.findViewById(mExpandIconId).setVisibility(View.GONE);
        }
    }

    /**
     * Sends "name, link" as the text and the name as the subject through a chooser. A missing
     * share link becomes empty text, and nothing happens without a detail.
     */
    private void share()
    {
        if (mDetail == null)
            return;

        Intent shareIntent = new Intent();
        String text = mDetail.shareLink;
        if (text == null)
            text = "";
        shareIntent.putExtra(Intent.EXTRA_TEXT, mDetail.projectName + ", " + text);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mDetail.projectName);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/*");
        shareIntent.setAction(Intent.ACTION_SEND);

        Intent chooser = Intent.createChooser(shareIntent, "Sdílet přes");
        // The chooser is started with a new-task flag.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getFragment().startActivity(chooser);

        StatEvents.logShare("");
    }

    /**
     * Cancels a running iterator request, stops toolbar recoloring and records the scroll
     * position, so the page can be restored when selected again.
     */
    @Override
    public void onPageDeselected()
    {
        super.onPageDeselected();

        if (mIteratorDisposable != null)
        {
            mIteratorDisposable.dispose();
            mIteratorDisposable = null;
            mLoading = false;
        }

        if(mListView != null) {
            mListView.setOnScrollListener(null);

            final View topChild = mListView.getChildAt(0);
            final int top = topChild != null ? (topChild.getTop() - mListView.getPaddingTop()) : 0;
            mTop = top;
            mIndex = mListView.getFirstVisiblePosition();
        }
    }

    /**
     * Reattaches the scroll listener and reapplies the toolbar color for the current offset. A
     * saved negative mTop is used first, otherwise the live first child's top. The detail is
     * loaded only if there is none and no iterator request is pending.
     */
    @Override
    public void onPageSelected()
    {
        super.onPageSelected();

        if(mListView != null) {
            mListView.setOnScrollListener(new ProjectDetailFragment.CustomOnScrollListener());
            if (mTop < 0)
                onScrollChanged(mTop);
            else if (mListView.getChildAt(0) != null)
                onScrollChanged(mListView.getChildAt(0).getTop());
        }

        if (mIteratorDisposable == null && !mLoading && (mDetail == null)) {
            loadProjectDetail();
        }
    }

    /**
     * Walks direction, then "_links", then "self", then "href". Any missing step yields null,
     * which loadProjectDetail(String) ignores.
     */
    private String detailUrl(String direction, AnucStruct struct) {
        AnucStruct prev = struct.getStruct(direction, null);
        if (prev == null)
            return null;
        AnucStruct links = prev.getStruct("_links", null);
        if (links == null)
            return null;
        AnucStruct self = links.getStruct("self", null);
        if (self == null)
            return null;
        return self.getString("href", null);
    }

    /**
     * Reads the "href" directly under the given direction entry, or null when that entry is
     * missing.
     */
    private String iteratorUrl(String direction, AnucStruct struct) {
        AnucStruct prev = struct.getStruct(direction, null);
        if (prev == null)
            return null;

        return prev.getString("href", null);
    }

    private void setToolbarBackGround(int color)
    {
        // The parent fragment must be a DetailFragment, because the cast fails otherwise.
        DetailFragment detail = (DetailFragment)getFragment();
        detail.setToolbarBackGround(color);
    }

    static TransitionDrawable tr;

    /**
     * Turns the toolbar solid once the header's top is more than 200 px above the list and
     * transparent while it is less. For example, -250 gives the red background and -100 the
     * transparent one; exactly -200 changes nothing. Nothing happens before the views are built.
     */
    public void onScrollChanged(int y)
    {
        if (!mAlreadyCreated)
            return;

        if(y < -200)
        {
            setToolbarBackGround(R.color.seznam_red);
        }

        if(y > -200)
        {
            setToolbarBackGround(R.color.seznam_transparent);
        }

    }

    private class CustomOnScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener
    {
        /**
         * Starts at -1, which differs from SCROLL_STATE_IDLE, so scroll events before the first
         * state change are still forwarded.
         */
        private int mScrollState = -1;

        public CustomOnScrollListener()
        {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Only while the header row is first visible does its top offset mean anything for the
            // toolbar color; the offset is forwarded only while the list is moving.
            if (firstVisibleItem != 0)
                return;
            if (view != null && view.getChildAt(0) != null)
            {
                final int top = view.getChildAt(0).getTop();
                if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    ProjectDetailFragment.this.onScrollChanged(top);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning false leaves the touch event for other handlers.
            return false;
        }
    }
}
