/*
 * Callback through which the filter widgets report changes; the widgets shown here call only
 * onFilterItemClick, passing item, value, key, encoded value, index and checked state.
 */
package cz.obrirel.sreality.filter;

public interface OnFilterItemClickListener {
	public void onFilterItemClick(FilterItem filterItem, FilterValue filterValue, String key, String value, int page, boolean isChecked);
	public void selectRegion(FilterItem filterItem, FilterValue filterValue);
	public void onGetCout();
	public void setLocalityRegion(FilterItem filterItem, FilterValue filterValue);
	public void onLocalityItemmClick();
}
