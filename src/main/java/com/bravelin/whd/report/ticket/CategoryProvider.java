package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/**
 * A pluggable component for providing categories for fetching and filtering data.    For
 * example, a category provider would provide categories like priority, status, date,
 * scheduled date, etc.
 */

public interface CategoryProvider {

	/**
	 * Date types returned by dateType().
	 */
	public static final int HOUR = 1;
	public static final int DAY = 2;
	public static final int WEEK = 3;
	public static final int MONTH = 4;
	public static final int YEAR = 5;
	
	public void init(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict);

	public String name();
	/**
	 * AlertLevelCategory also uses this as the prefix of its item ids, e.g. "109_0".
	 */
	public int categoryId();
	/**
	 * @return fetch priority for this item
	 */
	public int sqlFetchPriority();

	/**
	 * @return CategoryItems to use in filtering and setting organization
	 */
	public NSArray categoryItems();
	
	/**
	 * @return whether this is a date-based category
	 */
	public boolean isDateCategory();
	/**
	 * @return the date type, e.g., month, day, hour
	 */
	public int dateType();
	/**
	 * @return 'true' if this category uses a histogram-style presentation
	 */
	public boolean isHistogramStyle();
	
	/**
	 * Merged into the selection by CategoryFilterSetting when a filter is locked to the current
	 * user.
	 */
	public NSArray categoryItemsForCurrentUser();
	public NSArray unfilteredCategoryItems();
	
	public void clearCategoryItemsCache();

}
