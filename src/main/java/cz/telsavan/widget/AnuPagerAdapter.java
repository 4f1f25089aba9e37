/*
 * Forwards ViewPager's PagerAdapter callbacks for the page count, page creation and page
 * destruction unchanged to the abstract anu* methods.
 */
package cz.telsavan.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/** A PagerAdapter whose pages are views: subclasses make and drop them through the anu* methods. */
public abstract class AnuPagerAdapter extends PagerAdapter {

    public abstract int getPageCount();

    public abstract Object anuInstantiateItem(ViewGroup container, int position);

    public abstract void anuDestroyItem(ViewGroup container, int position, Object object);

    @Override
    public int getCount() {
        return getPageCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return anuInstantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        anuDestroyItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity check: the object returned by anuInstantiateItem must be the page view itself,
        // or the pager cannot match the page to its view.
        return view == object;
    }
}
