/*
 * Lays a flat sequence of items out as list rows, packing consecutive items of the same column
 * type into one row until that type's column count is reached. Each added item goes through
 * pushRow, which either appends it to mLastRow or starts a new row. mFlatItems keeps item order,
 * mLinkToRow maps each item to its row, and deleteItem uses that map to find a row and drop it
 * once it is empty. getView builds each row's layout from subclass column views and reuses a
 * recycled row only for the same row type. Items act as hash keys, so equal items share one map
 * entry.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ColumnListAdapter<T> extends ArrayAdapter<ColumnListAdapter.ListRow<T>> {

    /**
     * One adapter entry: a row type plus the items shown side by side in it. The list capacity is
     * only a hint; pushRow keeps a row's size at most getColumnCount(rowTypeId).
     */
    protected static final class ListRow<T> {
        public final int rowTypeId;
        public ArrayList<T> items;

        public ListRow(int rowTypeId, int size) {
            this.rowTypeId = rowTypeId;
            this.items = new ArrayList<>(size);
        }
    }

    /**
     * Holds items in insertion order across all rows; putItem(item, i) indexes into this list.
     */
    private ArrayList<T> mFlatItems = new ArrayList<>();
    /**
     * Maps each item to its row, for deleteItem and for positional inserts that must find a row.
     */
    private HashMap<T, ListRow<T>> mLinkToRow = new HashMap<>();
    /**
     * The row that the next appended item may join. It is null after clear or after this row is
     * deleted, which forces a new row.
     */
    private ListRow<T> mLastRow;
    private LayoutInflater mLayoutInflater;

    public ColumnListAdapter(Context context, int resource) {
        super(context, resource);
        mLayoutInflater = LayoutInflater.from(context);
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }


    /**
     * Appends at the end, joining the last row when it has the same type and a free column.
     */
    public void putItem(T item) {
        pushRow(item);
    }

    /**
     * i is the index in mFlatItems; a new row started for the item goes before the row holding the
     * item that was at i.
     */
    public void putItem(T item, int i) {
        // When pushRow creates no row, the item goes into mLastRow rather than into the row at i.
        pushRow(item, i);
    }

    /**
     * Adds the row and remembers it as the last row.
     */
    @Override
    public final void add(ListRow<T> item) {
        super.add(item);
        mLastRow = item;
    }

    /**
     * Adds rows that already contain their items.
     */
    @Override
    public final void addAll(Collection<? extends ListRow<T>> collection) {
        super.addAll(collection);
        // Rows are registered in order, so mLastRow ends as the collection's final row; an empty
        // collection keeps the previous mLastRow.
        for (ListRow<T> row : collection) {
            if (row.items != null) {
                for (T item : row.items) {
                    mFlatItems.add(item);
                    mLinkToRow.put(item, row);
                }
            }
            mLastRow = row;
        }
    }

    @Override
    public final void addAll(ListRow<T>... items) {
        addAll(Arrays.asList(items));
    }

    @Override
    public final void remove(ListRow<T> item) {
        // Unlinks every item of the row and empties it, but leaves mFlatItems unchanged;
        // deleteItem removes the item from mFlatItems itself before calling here.
        super.remove(item);
        for (T t: item.items) {
            mLinkToRow.remove(t);
        }
        item.items.clear();
    }

    @Override
    public void clear() {
        super.clear();
        // Resets the last row, the flat list and the map together, so the next item starts a fresh
        // row.
        if (mLastRow != null) {
            mLastRow.items.clear();
            mLastRow = null;
        }
        mFlatItems.clear();
        mLinkToRow.clear();
    }

    public ArrayList<T> getFlatItems() {
        // Returns the live list, so outside changes to it bypass the row bookkeeping.
        return mFlatItems;
    }

    public void putItems(Collection<? extends T> collection) {
        //for a single column type just fill the rows directly
        if (getColumnTypeCount() < 2) {
            Iterator<? extends T> iterator = collection.iterator();
            // numberOfRow is the ceiling of size over the column count: 7 items in 3 columns give
            // 7/3 = 2, plus 1 for the remainder, so rows of 3, 3 and 1. A column count of 0 would
            // throw ArithmeticException. These rows never join an existing mLastRow; the last,
            // partly filled row becomes mLastRow, so a later putItem fills its free columns.
            int numberOfRow = (collection.size() - 0) / getColumnCount(0)
                    + ((collection.size() - 0) % getColumnCount(0) == 0 ? 0 : 1);
            for (int i = 0; i < numberOfRow; i++) {
                ListRow<T> row = new ListRow<>(0, getColumnCount(0));
                for (int z = 0; z < getColumnCount(0) && iterator.hasNext(); z++) {
                    T t = iterator.next();
                    row.items.add(t);
                    mLinkToRow.put(t, row);
                    mFlatItems.add(t);
                }
                add(row);
            }
        } else {
            //add items one by one so rows are built per column type
            for (T t : collection) {
                putItem(t);
            }
        }
    }

    private void pushRow(T item, int pos) {
        // A new row goes before the row that holds the item now at pos, or last past the end.
        int rowPos = pos < mFlatItems.size() ? getPosition(mLinkToRow.get(mFlatItems.get(pos))) : getCount();
        mFlatItems.add(pos, item);
        if (isNewRowNeeded(item)) {
            int type = getColumnType(item);
            mLastRow = new ListRow<>(type, getColumnCount(type));
            // Unlike add, insert does not set mLastRow, which is why it is assigned on the line
            // above.
            insert(mLastRow, rowPos);
        }
        mLastRow.items.add(item);
        mLinkToRow.put(item, mLastRow);
    }

    private void pushRow(T item) {
        mFlatItems.add(item);
        if (isNewRowNeeded(item)) {
            int type = getColumnType(item);
            mLastRow = new ListRow<T>(type, getColumnCount(type));
            add(mLastRow);
        }
        mLastRow.items.add(item);
        mLinkToRow.put(item, mLastRow);
    }

    public void deleteItem(T item) {
        // Removes the first equal item from mFlatItems. An item that was never added has no row,
        // and the next line throws NullPointerException.
        mFlatItems.remove(item);
        ListRow<T> row = mLinkToRow.get(item);
        row.items.remove(item);
        //delete the row once it is empty
        if (row.items.size() <= 0) {
            // remove(row) also unlinks this item. Clearing mLastRow makes the next appended item
            // start a new row instead of joining a detached one.
            remove(row);
            if (mLastRow == row) {
                mLastRow = null;
            }
        } else {
            // Only this item is unlinked; the row stays with its remaining items.
            mLinkToRow.remove(item);
        }
    }


    private boolean isNewRowNeeded(T item) {
        // A new row starts when there is none to join, when the type changes, or when the current
        // row is full: with 3 columns, the fourth consecutive item of the same type opens a new
        // row.
        int type = getColumnType(item);
        return (mLastRow == null || mLastRow.rowTypeId != type
                || mLastRow.items.size() >= getColumnCount(type));
    }


    /**
     * Number of column types; less than two means all rows share one type.
     **/
    public abstract int getColumnTypeCount();

    /**
     * Number of columns for the given row type.
     *
     * @param i row type
     */
    public abstract int getColumnCount(int i);

    /**
     * Get type of item
     **/
    public abstract int getColumnType(T item);

    @Override
    public final int getItemViewType(int position) {
        // The row type doubles as the list view type, so types must lie between 0 and
        // getColumnTypeCount() - 1. A recycled convertView then always comes from a row of the
        // same type, which keeps the holders array the right length.
        return getItem(position).rowTypeId;
    }

    @Override
    public final int getViewTypeCount() {
        // ListView requires at least one view type, so getColumnTypeCount must return 1 or more
        // even when all rows share one type.
        return getColumnTypeCount();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ListRow<T> listRow = getItem(position);
        ItemsHolder holder;
        int i = 0;
        if (convertView != null) {
            holder = (ItemsHolder)convertView.getTag();
            ((LinearLayout) convertView.findViewById(R.id.column_adapter_row_container))
                    .setGravity(getRowAlignment(position));
            for (T item : listRow.items) {
                // The returned view is stored and made visible but is not added to the layout, so
                // only a view already inside convertView at that column shows up.
                View linearLayoutItem = getColumnView(item, i, convertView);
                holder.holders[i] = linearLayoutItem;
                linearLayoutItem.setVisibility(View.VISIBLE);
                i++;
            }
            // Unused columns become INVISIBLE rather than GONE, so they keep their width and the
            // filled columns stay aligned.
            while (i < getColumnCount(listRow.rowTypeId)) {
                holder.holders[i].setVisibility(View.INVISIBLE);
                i++;
            }
        } else {
            convertView = mLayoutInflater.inflate(R.layout.column_adapter_list_item, null);
            holder = new ItemsHolder(listRow.rowTypeId);

            View divider = convertView.findViewById(R.id.column_adapter_divider);
            holder.divider = divider;
            LinearLayout row = (LinearLayout) convertView.findViewById(R.id.column_adapter_row_container);
            // Gravity is set when the view is inflated and again each time it is recycled.
            row.setGravity(getRowAlignment(position));

            for (T item : listRow.items) {
                View linearLayoutItem = getColumnView(item, i, convertView);
                holder.holders[i] = linearLayoutItem;
                row.addView(linearLayoutItem);
                i++;
            }
            while (i < getColumnCount(listRow.rowTypeId)) {
                // Placeholder columns are built from the first item and then hidden, so they take
                // the same width. This needs a row with at least one item, because get(0) throws
                // on an empty row.
                View linearLayoutItem = getColumnView(listRow.items.get(0), i, convertView);
                linearLayoutItem.setVisibility(View.INVISIBLE);
                holder.holders[i] = linearLayoutItem;
                row.addView(linearLayoutItem);

                i++;
            }

            //take the horizontal padding of the first column view
            int paddingLeft = holder.holders[0].getPaddingLeft();
            int paddingRight = holder.holders[0].getPaddingRight();
            //align the divider margins with the column padding
            android.widget.RelativeLayout.LayoutParams p
                    = (android.widget.RelativeLayout.LayoutParams)divider.getLayoutParams();
            p.setMargins(paddingLeft, 0, paddingRight, 0);
            divider.setLayoutParams(p);

            //set bg rows
            int backgroundResId = getRowBackgroundResourceId();
            // The background is set only on inflation; recycled views keep the one they already
            // have.
            convertView.setBackgroundResource(backgroundResId);
        }

        // Divider visibility is applied on every bind, because a recycled view still carries the
        // previous row's setting.
        if (showDivider(position)) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        convertView.setTag(holder);
        return convertView;
    }

    public abstract View getColumnView(T item, int index, View convertView);


    protected boolean showDivider(int position) {
        return false;
    }

    public int getRowBackgroundResourceId() {
        return  android.R.color.transparent;
    }

    public int getRowAlignment(int position) {
        return Gravity.CENTER_HORIZONTAL;
    }


    /**
     * Holds one row's column views. It is not static, so it can size its array from
     * getColumnCount(rowType).
     */
    protected class ItemsHolder {
        public final View[] holders;
        public View divider;
        public final int rowType;

        public ItemsHolder(int rowType) {
            this.rowType = rowType;
            this.holders = new View[getColumnCount(rowType)];
        }
    }
}
