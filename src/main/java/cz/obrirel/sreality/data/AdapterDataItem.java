/*
 * Pairs a fragment adapter with the index of its selected page so the pair can be kept across
 * parcelling. Only selectedPage is written to the parcel, so an instance rebuilt from a Parcel has
 * a null adapter and callers must attach one again before relying on getAdapter.
 */
package cz.obrirel.sreality.data;

import android.os.Parcel;
import android.os.Parcelable;

import cz.obrirel.sreality.adapter.BaseFragmentAdapter;

public class AdapterDataItem implements Parcelable {

    public BaseFragmentAdapter adapter;

    public int selectedPage;

    public AdapterDataItem(BaseFragmentAdapter adapter, int selectedPage) {
        this.adapter = adapter;
        this.selectedPage = selectedPage;
    }

    /**
     * Reads the single int written by writeToParcel; the adapter stays null here.
     */
    protected AdapterDataItem(Parcel in) {
        selectedPage = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selectedPage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdapterDataItem> CREATOR = new Creator<AdapterDataItem>() {
        @Override
        public AdapterDataItem createFromParcel(Parcel in) {
            return new AdapterDataItem(in);
        }

        @Override
        public AdapterDataItem[] newArray(int size) {
            return new AdapterDataItem[size];
        }
    };

    public BaseFragmentAdapter getAdapter() {
        return adapter;
    }
}
