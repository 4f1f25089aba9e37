package cz.obrirel.sreality.filter;

import android.widget.Checkable;

/**
 * Checkable filter element whose label text can also be set.
 */
public interface BaseFilterItem extends Checkable {

    public void setText(CharSequence text);

}
