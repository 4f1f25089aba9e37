/*
 * Shows date-stamped items as a list split into per-day sections under date headers.
 * mOriginalItems is the source list. addItems, removeItems and removeItem all clear the shown
 * entries and rebuild them by passing each source item through addItem. addItem inserts a
 * DateHeaderItem whenever the day changes from the previous header, then wraps the item. When
 * sorting is enabled, addItems orders the source list newest first before rebuilding. Subclasses
 * supply the views, and getHeaderView and getItemView route each entry to them by its wrapper
 * type.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class DateSectionListAdapter extends SectionListAdapter {
	
	// ================================================================================
	// DateSectionListAdapter inner classes
	// ================================================================================
	
	public interface DateSectionItemInterface {
		
		public Date getDate();
	}
	
	
	/**
	 * Wraps one source item as a list entry and carries its selection. Wrappers are recreated on
	 * every rebuild, so selection resets to false after addItems, removeItems or removeItem.
	 */
	public static class DateSectionItem implements SectionListItem, Selectable {
		
		private boolean mSelected = false;
		
		public final DateSectionItemInterface item;
		
		public DateSectionItem(DateSectionItemInterface item) {
			this.item = item;
		}

		@Override
		public boolean isSectionHeader() {
			return false;
		}

		@Override
		public boolean isSelected() {
			return mSelected;
		}

		@Override
		public void setSelected(boolean selected) {
			mSelected = selected;
		}

	}
	
	
	public static class DateHeaderItem implements SectionListItem {
		
		public final Date date;
		
		public DateHeaderItem(Date date) {
			this.date = date;
		}

		@Override
		public boolean isSectionHeader() {
			return true;
		}

	}
	
	
	public static class DateComparator implements Comparator<DateSectionItemInterface> {

		@Override
		public int compare(DateSectionItemInterface lhs, DateSectionItemInterface rhs) {
		    // The arguments are swapped, so later dates sort first: an item from the 5th comes
		    // before one from the 3rd.
		    return rhs.getDate().compareTo(lhs.getDate());
		}

	}
	
	// ================================================================================
	// DateSectionListAdapter implementation
	// ================================================================================
	
	private HashMap<DateSectionItemInterface, DateSectionItem> mDateItems = new HashMap<DateSectionItemInterface, DateSectionItem>();
	
	/**
	 * Date of the last header inserted. Each item is compared only with this date, so with sorting
	 * off, items of one day that are not adjacent get a new header each time that day returns.
	 */
	private Date mLastDate;
	/**
	 * The list that every rebuild starts from; getOriginalItems exposes it directly.
	 */
	private ArrayList<DateSectionItemInterface> mOriginalItems = new ArrayList<DateSectionItemInterface>();
	
	private boolean mHeadersEnabled = true;
	private boolean mSortByDateEnabled = true;
	
	public DateSectionListAdapter(Context context) {
		super(context);
	}

	// ================================================================================
	// Getters implementation
	// ================================================================================
	
	@Override
	public final View getHeaderView(int position, SectionListItem item, View convertView) {
		if (item instanceof DateHeaderItem) {
			return getDateHeaderView(((DateHeaderItem)item).date, position, convertView);
		}
		return getCustomHeaderView(position, item, convertView);
	}
	
	@Override
	public final View getItemView(int position, SectionListItem item, View convertView) {
		// Entries that addItem inserts as items are DateSectionItem wrappers, which this cast
		// expects.
		return getDateItemView(position, ((DateSectionItem)item).item, convertView);
	}
	
	
	// ================================================================================
	// Adapter API
	// ================================================================================
	
	public void addItems(List<? extends DateSectionItemInterface> items) {
		// New items join those already held, and the whole list is sorted again, so the rebuild
		// orders old and new items together.
		internalClear();
		mOriginalItems.addAll(items);
		if (mSortByDateEnabled) {
			Collections.sort(mOriginalItems, new DateComparator());
		}
		for (DateSectionItemInterface dsii : mOriginalItems) {
			addItem(dsii);
		}
	}
	
	public void removeItems(List<? extends DateSectionItemInterface> items) {
		internalClear();
		// removeAll drops every element equal to one in items. No sort follows, so the remaining
		// order is kept.
		mOriginalItems.removeAll(items);
		for (DateSectionItemInterface dsii : mOriginalItems) {
			addItem(dsii);
		}
	}
	
	public void removeItem(DateSectionItemInterface item) {
		internalClear();
		// Drops only the first equal element.
		mOriginalItems.remove(item);
		for (DateSectionItemInterface dsii : mOriginalItems) {
			addItem(dsii);
		}
	}
	
	public void addItem(DateSectionItemInterface item) {
		// Items added directly here are not stored in mOriginalItems, so the next rebuild leaves
		// them out.
		Date itemDate = item.getDate();
		// A header goes before the first item and before each item whose calendar day differs from
		// the previous header's day.
		if (mHeadersEnabled && (mLastDate == null || !isSameDay(mLastDate, itemDate))) {
			insertSectionHeader(new DateHeaderItem(itemDate));
			mLastDate = itemDate;
		}
		DateSectionItem dateSectionItem = new DateSectionItem(item);
		insertSectionItem(dateSectionItem);
		mDateItems.put(item, dateSectionItem);
	}
	
	public void remove(DateSectionItemInterface item) {
		// Removes only the wrapper. Its header stays, and mOriginalItems still holds the item, so
		// the next rebuild shows it again.
		DateSectionItem dateSectionItem = mDateItems.get(item);
		if (dateSectionItem != null) {
			remove(dateSectionItem);
			mDateItems.remove(item);
		}
	}
	
	public void clear() {
		internalClear();
		mOriginalItems.clear();
	}
	
	private void internalClear() {
		// Clears the shown entries and the header and wrapper state but keeps mOriginalItems,
		// which the rebuild methods then reuse.
		super.clear();
		mLastDate = null;
		mDateItems.clear();
	}
	
	public DateSectionItemInterface getDateItem(int position) {
		SectionListItem item = (SectionListItem) getItem(position);
		// Headers yield null.
		if (!item.isSectionHeader()) {
			return ((DateSectionItem) item).item;
		}
		return null;
	}

	public abstract View getCustomHeaderView(int position, SectionListItem item, View convertView);
	
	public abstract View getDateHeaderView(Date date, int position, View convertView);
	
	public abstract View getDateItemView(int position, DateSectionItemInterface item, View convertView);
	

	// ================================================================================
	// Date management
	// ================================================================================
	
	public static boolean isSameDay(Date d1, Date d2) {
		// Compares day of month, month and year in the default time zone; getYear counts from
		// 1900, which does not affect equality.
		return (d1.getDate() == d2.getDate() && d1.getMonth() == d2.getMonth() && d1.getYear() == d2.getYear());
	}
	
	public static boolean isYesterday(Date today, Date yesterday) {
		// True when the second date falls on the calendar day before the first, so the argument
		// order matters.
		return differenceInDays(today, yesterday) == 1;
	}
	
	public static boolean isDayBeforeYesterday(Date today, Date dayBeforeYesterday) {
		return differenceInDays(today, dayBeforeYesterday) == 2;
	}
	
	@SuppressWarnings("deprecation")
	public static int differenceInDays(Date date1, Date date2) {
		// Both dates are cut to local midnight. The millisecond difference is divided by
		// 86,400,000 and rounded. It is positive when date1 is later: the next day gives 1, the
		// same day gives 0.
		Date zeroDate1 = new Date(date1.getYear(), date1.getMonth(), date1.getDate());
		Date zeroDate2 = new Date(date2.getYear(), date2.getMonth(), date2.getDate());
		long millis = zeroDate1.getTime() - zeroDate2.getTime();
		// Rounding absorbs days that are not 24 hours long across daylight-saving changes: a
		// 23-hour gap gives 82,800,000 / 86,400,000 ≈ 0.96, which rounds to 1.
		return (int) Math.round(millis / (double) (1000 * 60 * 60 * 24));
	}
	
	public boolean isSelected(int position) {
		SectionListItem item = (SectionListItem) getItem(position);
		// Only item wrappers are Selectable, so headers always report false.
		if (item instanceof Selectable) {
			return ((Selectable) item).isSelected();
		}
		return false;
	}
	
	public void enableDateHeaders(boolean enable) {
		// Read only in addItem, so it affects only entries added after the change.
		mHeadersEnabled = enable;
	}
	
	public void enableSortByDate(boolean enable) {
		// Read only in addItems; removeItems and removeItem never sort again.
		mSortByDateEnabled = enable;
	}
	
	public boolean isSortByDateEnabled() {
		return mSortByDateEnabled;
	}
	
	public List<? extends DateSectionItemInterface> getOriginalItems() {
		// Returns the live list, so changing it alters what the next rebuild shows.
		return mOriginalItems;
	}
	
}
