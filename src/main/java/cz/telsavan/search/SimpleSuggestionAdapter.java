package cz.telsavan.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for providing suggestions to auto complete suggestion view.
 *
 *
 */
public class SimpleSuggestionAdapter extends ArrayAdapter<Suggestion> {

    private LayoutInflater mInflator;

    public SimpleSuggestionAdapter(Context context, int textViewResourceId,
                                   List<Suggestion> objects) {
        super(context, textViewResourceId, objects);
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Suggestion sg = getItem(position);
        TextView row;

        // Try getting existing view, use it or inflate new one
        if (convertView != null) {
            // Recycled rows are reused as they are, so the layout root must be a TextView.
            row = (TextView) convertView;
        } else {
            row = (TextView) mInflator.inflate(R.layout.list_simple_suggestion, null);
        }

        // Set the label and return row
        row.setText(sg.getTitle());
        return row;
    }

    /**
     * Overriding this forces the listview to always display the
     * suggestions list no matter what string is in the view edit
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Reports the current count without touching the items, so typed text never
                // narrows the list. The shown items are exactly what the adapter holds.
                filterResults.count = getCount();
                return filterResults;
            }

            // Nothing to publish, because filtering never changes the data set.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
    }

    /**
     * Getter to layoutinflater for heritance purpose
     * @return Layout inflater
     */
    public LayoutInflater getLayoutInflater() {
        return mInflator;
    }

}
