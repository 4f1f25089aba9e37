/*
 * Extends the fragment-state pager adapter with one abstract hook that each subclass implements to
 * answer a back press with a boolean.
 */
package cz.obrirel.sreality.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class BaseFragmentAdapter extends FragmentStatePagerAdapter {
    public BaseFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract boolean onBackPressed();
}
