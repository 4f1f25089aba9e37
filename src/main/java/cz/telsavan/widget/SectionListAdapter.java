/*
 * Keeps one flat list of header and item rows in insertion order. Whether a row is a header comes
 * from the row itself, not from the insert method that added it. That flag picks the view type,
 * disables headers and routes getView to getHeaderView or getItemView. Each change notifies the
 * list.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections: header rows, each followed by its items, in the order they are inserted. Subclasses draw the
 * two kinds of row.
 */
public abstract class SectionListAdapter extends BaseAdapter {

    /**
     * Both values must stay below getViewTypeCount, because the list recycles a convertView only
     * between rows of the same type.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final List<SectionListItem> mItems = new ArrayList<>();

    public SectionListAdapter(Context context) {
    }

    public abstract View getHeaderView(int position, SectionListItem item, View convertView);

    public abstract View getItemView(int position, SectionListItem item, View convertView);

    /**
     * Both insert methods append, so a header inserted after items starts a new section below
     * them.
     */
    public void insertSectionHeader(SectionListItem header) {
        mItems.add(header);
        notifyDataSetChanged();
    }

    public void insertSectionItem(SectionListItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removal goes by equals and drops only the first match, and nothing is notified when nothing
     * was removed.
     */
    public void remove(SectionListItem item) {
        if (mItems.remove(item)) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /** The position of the header of the section the row at this position belongs to, or -1 before the first header. */
    public int getHeaderForPosition(int position) {
        // Walks back from the position, clamped to the last row. With rows [H, i, i, H, i],
        // position 2 gives 0 and position 4 gives 3; an empty list gives -1.
        for (int i = Math.min(position, mItems.size() - 1); i >= 0; i--) {
            if (mItems.get(i).isSectionHeader()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift with every insert and removal.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).isSectionHeader() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return !mItems.get(position).isSectionHeader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionListItem item = mItems.get(position);
        return item.isSectionHeader() ? getHeaderView(position, item, convertView) : getItemView(position, item, convertView);
    }
}
