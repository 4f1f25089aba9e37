/*
 * Builds a share control from two image buttons on an AnuActivityChooserModel. The first button
 * starts the model's activity at index 0. It shows only when enabled and when the model has
 * activities. The second button opens a popup that lists every activity by label. Both go through
 * start, which asks the model for the intent and then refreshes the first button.
 */
package cz.obrirel.sreality.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.view.ActionProvider;

import cz.telsavan.widget.AnuActivityChooserModel;

/**
 * The share button of the action bar: the most used share target (when shown) and an overflow button that lists
 * all targets of the chooser model; a pick starts that target.
 */
public class CustomActivityChooserView extends LinearLayout {

    private final ImageButton mDefaultButton;
    private final ImageButton mExpandButton;
    private AnuActivityChooserModel mModel;
    private boolean mShowDefaultActivity;
    private ActionProvider mProvider;

    public CustomActivityChooserView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mDefaultButton = new ImageButton(context);
        mExpandButton = new ImageButton(context);
        mDefaultButton.setBackground(null);
        mExpandButton.setBackground(null);
        addView(mDefaultButton);
        addView(mExpandButton);
        mDefaultButton.setVisibility(GONE);
        // Index 0 is the activity whose icon updateDefault puts on this button.
        mDefaultButton.setOnClickListener(v -> start(0));
        mExpandButton.setOnClickListener(v -> showTargets());
    }

    public void setActivityChooserModel(AnuActivityChooserModel model) {
        mModel = model;
        updateDefault();
    }

    public void setProvider(ActionProvider provider) {
        mProvider = provider;
    }

    public void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
        mExpandButton.setImageDrawable(drawable);
    }

    public void setDefaultActionButtonContentDescription(int resId) {
        mDefaultButton.setContentDescription(getContext().getString(resId, ""));
    }

    public void setExpandActivityOverflowButtonContentDescription(int resId) {
        mExpandButton.setContentDescription(getContext().getString(resId));
    }

    public void setShowDefaultActivity(boolean show) {
        mShowDefaultActivity = show;
        updateDefault();
    }

    private void updateDefault() {
        // The button hides when it is turned off, when there is no model, or when the model is
        // empty.
        boolean show = mShowDefaultActivity && mModel != null && mModel.getActivityCount() > 0;
        mDefaultButton.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            PackageManager pm = getContext().getPackageManager();
            mDefaultButton.setImageDrawable(mModel.getActivity(0).loadIcon(pm));
        }
    }

    private void showTargets() {
        if (mModel == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(getContext(), mExpandButton);
        PackageManager pm = getContext().getPackageManager();
        for (int i = 0; i < mModel.getActivityCount(); i++) {
            // The item id is the model index, so the click listener can pass it straight to start.
            menu.getMenu().add(0, i, i, mModel.getActivity(i).loadLabel(pm));
        }
        menu.setOnMenuItemClickListener(item -> {
            start(item.getItemId());
            return true;
        });
        menu.show();
    }

    private void start(int index) {
        // mModel is not null here: the first button is visible only when a model is set, and the
        // popup is built only from one.
        Intent intent = mModel.chooseActivity(index);
        if (intent != null) {
            // When the task is reset, the started target is cleared from it, so coming back to the
            // app doesn't show the target again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            getContext().startActivity(intent);
        }
        // Refreshed after each pick, so the first button matches the model's index 0 after the
        // pick.
        updateDefault();
    }
}
