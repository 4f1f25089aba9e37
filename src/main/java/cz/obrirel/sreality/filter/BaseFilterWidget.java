/*
 * Contract for filter widgets: bind a FilterItem with its preselection, and register a click
 * listener.
 */
package cz.obrirel.sreality.filter;

public interface BaseFilterWidget {

    public void setFilterItem(FilterItem filterItem, Object[] selectedSpec);

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener);

}
