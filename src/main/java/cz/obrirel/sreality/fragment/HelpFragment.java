/*
 * Help screen with its own toolbar that shows a title, text and image for either favourites or
 * saved items. The variant is set by setHelpType before the view is created. Any value other than
 * HT_FAVOURITE, including null, shows the save content. The back arrow pops the fragment back
 * stack.
 */
package cz.obrirel.sreality.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import cz.obrirel.sreality.R;

public class HelpFragment extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    public enum H_TYPE{
        HT_FAVOURITE,
        HT_SAVE
    };

    /**
     * Not saved with instance state, so it is null after recreation and the save variant is shown.
     */
    private H_TYPE mType;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Navigation click registered on the toolbar; pops the fragment back stack.
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_layout, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(this);
        toolbar.setBackgroundColor(getResources().getColor(R.color.seznam_red));
        // Top padding equal to the StatusBarHeigh dimension moves the toolbar content down by that
        // amount.
        toolbar.setPadding(0, (int) getResources().getDimension(R.dimen.StatusBarHeigh), 0, 0);
        // The title and the body below use the same check, so the toolbar title always matches the
        // help content.
        if(mType == H_TYPE.HT_FAVOURITE){
            toolbar.setTitle(R.string.txt_screen_title_favourites);
        }else{
            toolbar.setTitle(R.string.txt_screen_title_save);
        }
        TextView title = (TextView) view.findViewById(R.id.help_title);
        TextView text = (TextView) view.findViewById(R.id.help_text);
        ImageView image = (ImageView) view.findViewById(R.id.help_image);
        if(mType == H_TYPE.HT_FAVOURITE){
            title.setText(inflater.getContext().getResources().getString(R.string.help_favourite_title));
            text.setText(inflater.getContext().getResources().getString(R.string.help_favourite));
            image.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.oblibene));
        }else{
            title.setText(inflater.getContext().getResources().getString(R.string.help_save_title));
            text.setText(inflater.getContext().getResources().getString(R.string.help_save));
            image.setImageDrawable(inflater.getContext().getResources().getDrawable(R.drawable.ulozene));
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the menu so the host's options menu items are not shown over this screen.
        menu.clear();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Takes effect only if called before onCreateView, which reads mType once while building the
     * view.
     */
    public void setHelpType(H_TYPE type){
        mType = type;
    }


}
