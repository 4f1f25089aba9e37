package cz.obrirel.sreality.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

import cz.telsavan.widget.AnuActivityChooserModel;
import cz.obrirel.sreality.R;

/**
 * This is a provider for a share action. This class is responsible for
 * creating views for sharing within the action bar and expanded menu item.
 * The standard used to share via this provider is to call
 * {@link #setShareIntent(Intent)} with the fully configured intent object
 * that will be used for sharing.
 */
@SuppressLint("NewApi")
public class CustomShareProvider extends ActionProvider {
    // Constants ---------------------------------------------------------------

    /**
     * The default name for storing share history.
     */
    public static final String DEFAULT_SHARE_HISTORY_FILE_NAME = "share_history.xml";

    /**
     * The default number of activities shown in the sub-menu.
     */
    private static final int DEFAULT_INITIAL_ACTIVITY_COUNT = 5;

    // Member variables --------------------------------------------------------

    /**
     * Policy that forwards chosen activities to the share target listener.
     */
    private AnuActivityChooserModel.OnChooseActivityListener mOnChooseActivityListener;

    /**
     * Click listener for the sub-menu items. It opens an activity chooser for
     * the respective index given by the menu item.
     */
    private final MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new ShareMenuItemOnMenuItemClickListener();

    /**
     * Listener for selected share intent.
     */
    private OnShareTargetSelectedListener mOnShareTargetSelectedListener;

    /**
     * The maximum activities shown in the sub-menu.
     */
    private int mMaxShownActivityCount = DEFAULT_INITIAL_ACTIVITY_COUNT;

    /**
     * Context for accessing resources.
     */
    private final Context mContext;

    /**
     * Button for invoking share intent.
     */
    private CustomActivityChooserView mActivityChooserView;

    /**
     * File name for the share history file.
     */
    private String mShareHistoryFileName = DEFAULT_SHARE_HISTORY_FILE_NAME;

    /**
     * Whether the default activity is shown.
     */
    private boolean mShowDefaultActivity = true;

    /**
     * Icon for the overflow button; null means the action_bar_share drawable is used.
     */
    private Drawable mIcon;

    // Constructors ------------------------------------------------------------

    /**
     * Creates a new instance.
     * 
     * @param context
     *            Context for accessing resources.
     */
    public CustomShareProvider(Context context) {
        super(context);
        mContext = context;
    }

    // Public methods ----------------------------------------------------------

    /**
     * Sets a listener to be notified when a share target has been selected.
     * This callback allows a client to know what has been chosen for sharing
     * and act accordingly.
     * 
     * @param listener
     *            The listener to notify.
     * 
     * @see OnShareTargetSelectedListener
     * @see AnuActivityChooserModel#setOnChooseActivityListener
     * @see AnuActivityChooserModel.OnChooseActivityListener
     */
    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        mOnShareTargetSelectedListener = listener;
        // Installs the forwarding policy once a listener exists; while the listener is null no
        // policy is set.
        setActivityChooserPolicyIfNeeded();
    }

    @Override
    public View onCreateActionView() {
        // Create the view and set its data model.
        AnuActivityChooserModel dataModel = AnuActivityChooserModel.get(mContext, mShareHistoryFileName);
        // The created view is kept so later calls to the icon and show-default setters can update
        // it directly.
        mActivityChooserView = new CustomActivityChooserView(mContext);
        mActivityChooserView.setActivityChooserModel(dataModel);

        // Lookup and set the expand action icon.
        TypedValue outTypedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, outTypedValue, true);
        // A custom icon set earlier through setExpandActivityOverflowButtonDrawable takes
        // precedence over the default share drawable.
        Drawable drawable = (mIcon == null)? mContext.getResources().getDrawable(R.drawable.action_bar_share) : mIcon;
        mActivityChooserView.setExpandActivityOverflowButtonDrawable(drawable);
        mActivityChooserView.setProvider(this);

        // Set content description.
        mActivityChooserView.setDefaultActionButtonContentDescription(R.string.shareactionprovider_share_with_application);
        mActivityChooserView.setExpandActivityOverflowButtonContentDescription(R.string.shareactionprovider_share_with);

        // Applies a value that may have been set before this view existed.
        mActivityChooserView.setShowDefaultActivity(mShowDefaultActivity);

        return mActivityChooserView;
    }

    /**
     * Stores the icon so views created later use it, and updates the current view if one exists.
     */
    public void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
    	mIcon = drawable;
    	if (mActivityChooserView != null) {
    		mActivityChooserView.setExpandActivityOverflowButtonDrawable(mIcon);
    	}
    }
    
    /**
     * Rebuilds the sub-menu each time it is prepared. The first mMaxShownActivityCount targets are
     * listed directly, plus a see-all sub-menu when more exist.
     */
    @Override
    public void onPrepareSubMenu(final SubMenu subMenu) {
        // Clear since the order of items may change.
    	new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... arg0) {
	        subMenu.clear();
	
	        AnuActivityChooserModel dataModel = AnuActivityChooserModel.get(mContext, mShareHistoryFileName);
	        PackageManager packageManager = mContext.getPackageManager();
	        final int expandedActivityCount = dataModel.getActivityCount();
	        // Example: 8 matching activities with the limit of 5 give 5 direct items and a see-all
	        // entry holding all 8.
	        final int collapsedActivityCount = Math.min(expandedActivityCount, mMaxShownActivityCount);
	
	        // Populate the sub-menu with a sub set of the activities.
	        for (int i = 0; i < collapsedActivityCount; i++) {
	            ResolveInfo activity = dataModel.getActivity(i);
	            // Item ids equal the model index, which the click listener passes to
	            // chooseActivity.
	            subMenu.add(0, i, i, activity.loadLabel(packageManager)).setIcon(activity.loadIcon(packageManager)).setOnMenuItemClickListener(mOnMenuItemClickListener);
	        }
	
	        // The see-all entry takes id and order collapsedActivityCount, placing it after the
	        // direct items.
	        if (collapsedActivityCount < expandedActivityCount) {
	            // Add a sub-menu for showing all activities as a list item.
	            SubMenu expandedSubMenu = subMenu.addSubMenu(0, collapsedActivityCount, collapsedActivityCount,
	            mContext.getString(R.string.activity_chooser_view_see_all));
	            // The expanded list repeats the first items as well, so ids again match model
	            // indexes.
	            for (int i = 0; i < expandedActivityCount; i++) {
	                ResolveInfo activity = dataModel.getActivity(i);
	                expandedSubMenu.add(0, i, i, activity.loadLabel(packageManager))
	                        .setIcon(activity.loadIcon(packageManager)).setOnMenuItemClickListener(mOnMenuItemClickListener);
	            }
	        }
	        
			return null;
		}
		
	}.doInBackground();

    }

    /**
     * Sets the file name of a file for persisting the share history which
     * history will be used for ordering share targets.
     * <p>
     * <strong>Note:</strong> The history file name can be set any time, however
     * only the action views created by {@link #onCreateActionView()} after this
     * method was called will use the new share history file.
     * </p>
     * 
     * @param shareHistoryFile
     *            The share history file name.
     */
    public void setShareHistoryFileName(String shareHistoryFile) {
        mShareHistoryFileName = shareHistoryFile;
        // Models are looked up by file name, so the policy is registered again on the model for
        // the new name.
        setActivityChooserPolicyIfNeeded();
    }

    /**
     * Sets the share intent that should be invoked when an item in the
     * share history is clicked.
     * 
     * @param shareIntent
     *            The share intent.
     * 
     * @see Intent
     */
    public void setShareIntent(Intent shareIntent) {
        // Affects only the model looked up for the current history file name.
        AnuActivityChooserModel dataModel = AnuActivityChooserModel.get(mContext, mShareHistoryFileName);
        dataModel.setIntent(shareIntent);
    }

    /**
     * Sets if default activity should be shown to a user.
     * 
     * @param show
     *            <code>true</code> if default activity should be always shown
     *            to the user. <code>false</code> if it should not always be
     *            shown and the user should choose it explicitly.
     */
    public void setShowDefaultActivity(boolean show) {
        mShowDefaultActivity = show;
        if (mActivityChooserView != null) {
            mActivityChooserView.setShowDefaultActivity(show);
        }
    }

    // Overwritten ---------------------------------------------------------

    @Override
    public boolean hasSubMenu() {
        // Always reports a sub-menu so onPrepareSubMenu is called to fill it.
        return true;
    }

    // Private methods ---------------------------------------------------------

    private void setActivityChooserPolicyIfNeeded() {
        if (mOnShareTargetSelectedListener == null) {
            return;
        }

        // One policy instance is created lazily and reused for every model it is registered on.
        if (mOnChooseActivityListener == null) {
            mOnChooseActivityListener = new ShareAcitivityChooserModelPolicy();
        }

        AnuActivityChooserModel dataModel = AnuActivityChooserModel.get(mContext, mShareHistoryFileName);
        dataModel.setOnChooseActivityListener(mOnChooseActivityListener);
    }

    // Other classes -----------------------------------------------------------

    /**
     * Listens for the share target chosen by the user.
     */
    public interface OnShareTargetSelectedListener {

        /**
         * Called when a user chooses an activity to which the current share
         * intent should be delivered.
         * 
         * @param source
         *            The event source.
         * @param intent
         *            The intent with which to start the chosen activity.
         * @return Whether the event was handled.
         */
        public boolean onShareTargetSelected(CustomShareProvider source, Intent intent);
    }

    /**
     * Activity chooser policy implementation that notifies a
     * {@link OnShareTargetSelectedListener}.
     */
    private class ShareAcitivityChooserModelPolicy implements AnuActivityChooserModel.OnChooseActivityListener {

        @Override
        public boolean onChooseActivity(AnuActivityChooserModel host, Intent intent) {
            // The listener may have been cleared after this policy was registered.
            if (mOnShareTargetSelectedListener != null) {
                mOnShareTargetSelectedListener.onShareTargetSelected(CustomShareProvider.this, intent);
            }
            // The listener's return value is ignored; false is always returned to the model.
            return false;
        }
    }

    /**
     * Click listener for the sub-menu items.
     */
    private class ShareMenuItemOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            AnuActivityChooserModel dataModel = AnuActivityChooserModel.get(mContext, mShareHistoryFileName);

            final int itemId = item.getItemId();
            // The item id is the model index set in onPrepareSubMenu. A null intent launches
            // nothing, but the click still counts as handled.
            Intent launchIntent = dataModel.chooseActivity(itemId);
            if (launchIntent != null) {
                // The launched activity is cleared from this task when the task is reset, so
                // relaunching the app does not return to the share target.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                mContext.startActivity(launchIntent);
            }
            return true;
        }
    }
}
