/*
 * Renders a mixed home-page list in which each row is bound according to the runtime class of its
 * item: Stack rows, Estate rows and DefaultHomepageItem rows. getItemViewType maps the item class
 * to a type number. getView switches on that number to inflate or recycle the matching layout,
 * caching the layout's child views in a holder stored as the row's tag. Stack rows pick a bundled
 * icon from the stack's type string or fall back to a remote image, and estate rows load their
 * picture by URL. Both remote loads go through the shared ImageViewLoader, which may be null.
 */
package cz.obrirel.sreality.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.data.BaseObject;
import cz.obrirel.sreality.data.DefaultHomepageItem;
import cz.obrirel.sreality.data.Estate;
import cz.obrirel.sreality.data.Stack;

import java.util.List;

public class HomePageAdapter extends ArrayAdapter<BaseObject> {

    private Context mContext;
    /**
     * Optional; when null, no remote image is ever requested and rows that need one get no load
     * started.
     */
    private ImageViewLoader mImageLoader;

    public HomePageAdapter(Context context, int textViewResourceId,
            List<BaseObject> objects, ImageViewLoader imageViewLoader) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mImageLoader = imageViewLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseObject item = getItem(position);

        StackHolder stackHolder = null;
        EstateHolder estateHolder = null;
        DefaultItemHolder defaultHolder = null;
        // The list only hands back a convertView created for the same type number, so the tag cast
        // in each case matches the holder class that case creates.
        int type = getItemViewType(position);

        switch (type) {

            case 0:

                // A recycled row already carries its StackHolder as tag; otherwise the layout is
                // inflated once and its child views are looked up and cached in the holder.
                if (convertView != null) {
                    stackHolder = (StackHolder) convertView.getTag();
                } else {

                    stackHolder = new StackHolder();
                    convertView = View.inflate(getContext(), R.layout.list_stack_item, null);

                    stackHolder.title = (TextView) convertView.findViewById(R.id.stack_title);
                    stackHolder.subtitle = (TextView) convertView.findViewById(R.id.stack_subtitle);
                    stackHolder.stackImage = (ImageView) convertView.findViewById(R.id.stack_image);
                    stackHolder.resultSizeText = (TextView) convertView.findViewById(R.id.stack_number_of_r);

                    convertView.setTag(stackHolder);
                }

                Stack stack = (Stack) item;
                if (stack != null) {
                    // getTitle() must not be null. An empty title clears the text of the recycled
                    // row.
                    if (stack.getTitle().length() > 0) {
                        stackHolder.title.setText(stack.getTitle());
                    } else {
                        stackHolder.title.setText("");
                    }
                    // GONE rather than INVISIBLE lets the row collapse when the subtitle is null
                    // or empty.
                    if (stack.getSubtitle() != null && stack.getSubtitle().length() > 0) {
                        stackHolder.subtitle.setText(stack.getSubtitle());
                        stackHolder.subtitle.setVisibility(View.VISIBLE);
                    } else {
                        stackHolder.subtitle.setVisibility(View.GONE);
                    }
                    // INVISIBLE keeps the badge's space in the layout while hiding it for counts
                    // of zero or below; a count of 5 shows the text "5".
                    if (stack.getNewestResultSize() > 0) {
                        String result = String.valueOf(stack.getNewestResultSize());
                        stackHolder.resultSizeText.setText(result);
                        stackHolder.resultSizeText.setVisibility(View.VISIBLE);
                    } else {
                        stackHolder.resultSizeText.setVisibility(View.INVISIBLE);
                    }
                    // getType() must not be null. Each known type string maps to a bundled icon,
                    // and each branch also puts a string tag on the image view.
                    if (stack.getType().equals("projects")) {
                        stackHolder.stackImage.setImageResource(R.drawable.content_ic_project);
                        stackHolder.stackImage.setTag("content_ic_project");

                    }  else if (stack.getType().equals("favourite")) {
                        stackHolder.stackImage.setImageResource(R.drawable.content_ic_favourite);
                        stackHolder.stackImage.setTag("content_ic_project");

                    } else if (stack.getType().equals("lastsrch")) {
                        stackHolder.stackImage.setImageResource(R.drawable.content_ic_last_srch);
                        stackHolder.stackImage.setTag("content_ic_last_srch");

                    } else if (stack.getType().equals("abroad")) {
                        stackHolder.stackImage.setImageResource(R.drawable.content_ic_abroard);
                        stackHolder.stackImage.setTag("content_ic_abroard");

                    } else if (stack.getType().equals("arroud")) {
                        stackHolder.stackImage.setImageResource(R.drawable.content_ic_arround);
                        stackHolder.stackImage.setTag("content_ic_arround");

                    } else if (stack.getType().equals("user") || stack.getType().equals("user_empty")){
                        stackHolder.stackImage.setImageResource(R.drawable.content_ic_saved);
                        stackHolder.stackImage.setTag("content_ic_saved");

                    } else {
                        // Any other type first clears the icon left from a recycled row, then
                        // loads the company image only when both a URL and a loader exist;
                        // otherwise the image stays empty.
                        stackHolder.stackImage.setImageDrawable(null);
                        if (stack.getCompanyUrl() != null) {
                            if (mImageLoader != null) {
                                mImageLoader.loadImageAtUrl(stack.getCompanyUrl(), stackHolder.stackImage);
                            }
                        }
                    }
                }
                break;
            case 1:

                if (convertView != null) {
                    estateHolder = (EstateHolder) convertView.getTag();
                } else {
                    estateHolder = new EstateHolder();
                    convertView = View.inflate(getContext(), R.layout.list_estate_item, null);

                    estateHolder.estateTitle =
                            (TextView) convertView.findViewById(R.id.estate_title);
                    estateHolder.estateImage =
                            (ImageView) convertView.findViewById(R.id.estate_image);

                    convertView.setTag(estateHolder);

                }

                    estateHolder.estateImage.setTag(null);

                // The cast relies on getItemViewType having returned 1 for this position.
                Estate estate = (Estate) item;
                if (estate != null && estate.getTitle().length() > 0) {
                    estateHolder.estateTitle.setText(estate.getTitle());
                }
                if (estate != null) {

                    String url = estate.getUrl();

                    if (!url.equals(estateHolder.estateImage.getTag())) {
                        estateHolder.estateImage.setImageBitmap(null);
                    }

                    // getUrl() must not be null. The URL is stored as the image tag before the
                    // load starts, so the view carries the URL it was last asked to show; an empty
                    // URL or a missing loader starts no load.
                    if (mImageLoader != null && url.length() > 0) {
                        estateHolder.estateImage.setTag(url);
                        mImageLoader.loadImageAtUrl(url, estateHolder.estateImage);
                    }
                }
                break;
            case 2:
                if (convertView != null) {
                    defaultHolder = (DefaultItemHolder) convertView.getTag();
                } else {
                    convertView = View.inflate(this.getContext(), R.layout.list_default_item, null);
                    defaultHolder = new DefaultItemHolder();
                    defaultHolder.title = (TextView) convertView.findViewById(R.id.default_item_title);
                    defaultHolder.image = (ImageView) convertView.findViewById(R.id.default_item_image);
                    convertView.setTag(defaultHolder);
                }
                DefaultHomepageItem item1 = (DefaultHomepageItem) item;
                if (item1 != null) {
                    defaultHolder.title.setText(item1.getTitle());

                }
                // Every default row shows the same bundled icon, whatever its item.
                defaultHolder.image.setImageResource(R.drawable.content_ic_arround);
                break;

        }

        return convertView;
    }

    private class DefaultItemHolder {
        public ImageView image;
        public TextView title;
    }

    private class StackHolder {

        public TextView title;
        public TextView subtitle;
        public ImageView stackImage;
        public TextView resultSizeText;
    }

    private class EstateHolder {

        public TextView estateTitle;
        public ImageView estateImage;
    }


    /**
     * Matches the three type numbers getItemViewType returns for known items (0, 1, 2), so the
     * list keeps a separate pool of recycled rows for each layout.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Chosen by instanceof on the item at the position; any other class yields -1.
     */
    @Override
    public int getItemViewType(int position) {

        BaseObject item = getItem(position);

        if (item instanceof Stack) {
            return 0;
        } else if (item instanceof Estate) {
            return 1;
        } else if (item instanceof DefaultHomepageItem) {
            return 2;
        }

        return -1;
    }
}
