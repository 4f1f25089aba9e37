package cz.obrirel.sreality.fragment;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Description: abstract base fragment with support of <code>BaseFragment.onBackPressed()</code>
 * Dependencies: -
 * Usage: Replacement of Fragment class
 */
public abstract class BaseFragment extends Fragment {

    /**
     * What to do when user presses Android's back button
     */
    public boolean onBackPressed() {
        /* don't consume event */
        return false;
    }

    /**
     * Each subclass returns the toolbar from its own layout, so it is null until onCreateView has
     * run.
     */
    abstract public Toolbar getToolBar();

}
