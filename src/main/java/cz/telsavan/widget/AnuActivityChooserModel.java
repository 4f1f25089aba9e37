package cz.telsavan.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that can handle an intent (a share), ordered by how often each was chosen before; the choices
 * are kept in a history of that name. One model per history.
 */
public class AnuActivityChooserModel {

    /** Asked before a chosen activity is started; true when it handled the choice itself. */
    public interface OnChooseActivityListener {
        boolean onChooseActivity(AnuActivityChooserModel host, Intent intent);
    }

    private static final Map<String, AnuActivityChooserModel> sModels = new HashMap<>();

    private final Context mContext;
    private final SharedPreferences mHistory;
    private final List<ResolveInfo> mActivities = new ArrayList<>();
    private Intent mIntent;
    private OnChooseActivityListener mListener;

    private AnuActivityChooserModel(Context context, String historyFileName) {
        mContext = context.getApplicationContext();
        mHistory = mContext.getSharedPreferences(historyFileName, Context.MODE_PRIVATE);
    }

    public static AnuActivityChooserModel get(Context context, String historyFileName) {
        synchronized (sModels) {
            AnuActivityChooserModel model = sModels.get(historyFileName);
            if (model == null) {
                model = new AnuActivityChooserModel(context, historyFileName);
                sModels.put(historyFileName, model);
            }
            return model;
        }
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
        sort();
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setOnChooseActivityListener(OnChooseActivityListener listener) {
        mListener = listener;
    }

    private static String key(ResolveInfo info) {
        return info.activityInfo.packageName + "/" + info.activityInfo.name;
    }

    private void sort() {
        mActivities.clear();
        if (mIntent != null) {
            mActivities.addAll(mContext.getPackageManager().queryIntentActivities(mIntent, 0));
        }
        mActivities.sort((a, b) -> Integer.compare(mHistory.getInt(key(b), 0), mHistory.getInt(key(a), 0)));
    }

    public int getActivityCount() {
        return mActivities.size();
    }

    public ResolveInfo getActivity(int index) {
        return mActivities.get(index);
    }

    /** The intent that starts the chosen activity, or null when the listener handled the choice. */
    public Intent chooseActivity(int index) {
        ResolveInfo info = mActivities.get(index);
        Intent choice = new Intent(mIntent);
        choice.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        if (mListener != null && mListener.onChooseActivity(this, new Intent(choice))) {
            return null;
        }
        mHistory.edit().putInt(key(info), mHistory.getInt(key(info), 0) + 1).apply();
        sort();
        return choice;
    }
}
