/*
 * Binds search suggestions to a two-line row layout, reusing each row's child views through a
 * holder kept as the view's tag. Every suggestion shows a title. Only LocationSuggest items can
 * supply a second line, which is hidden when absent or empty so the row collapses to one line.
 */
package cz.obrirel.sreality.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.telsavan.search.SimpleSuggestionAdapter;
import cz.telsavan.search.Suggestion;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.search.LocationSuggest;

import java.util.List;

public class LocationSuggestAdapter extends SimpleSuggestionAdapter {

    private Context mContext;
    public LocationSuggestAdapter(Context context, int resId,
            List<Suggestion> objects) {
        super(context, resId, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Suggestion item = getItem(position);
        SuggestioViewHolder holder = null;

        String subTitle = null;

        // Recycled rows already hold their SuggestioViewHolder as tag; new rows are inflated with
        // no parent and get a fresh holder.
        if (convertView != null) {

            holder = (SuggestioViewHolder) convertView.getTag();

        } else {

            convertView = getLayoutInflater().inflate(R.layout.location_suggest_item_layout, null);
            holder = new SuggestioViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.location_suggest_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.location_suggest_subtitle);
            convertView.setTag(holder);
        }

        holder.title.setText(item.getTitle());

        // Plain Suggestion objects leave subTitle null, which takes the GONE branch below.
        if (item instanceof LocationSuggest) {
            subTitle = ((LocationSuggest) item).getSubtitle();
        }

        if (subTitle != null && subTitle.length() > 0) {
            holder.subtitle.setText(subTitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class SuggestioViewHolder {

        TextView title;
        TextView subtitle;
    }

}
