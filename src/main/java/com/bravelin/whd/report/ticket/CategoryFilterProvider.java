package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/**
 * A pluggable component providing filters for a category.
 */

public interface CategoryFilterProvider {


	/**
	 * Initializes the filter.
	 * 
	 * @param report
	 * @param currentUser
	 * @param translationDict
	 */
	public void init(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict);
	/**
	 * CategoryFilterSetting treats a null category as having no selectable items.
	 */
	public CategoryProvider category();

	/**
	 * @return whether this filter provider allows locking the query to the current user's
	 * values, e.g., not showing data for other users.
	 */
	public boolean allowsLockingToUser();

	public String lockingToUserLabel();

	public NSArray filteredCategoryItems(CategoryFilterSetting categoryFilterSetting);
	/**
	 * CategoryFilterSetting.isCategoryResultsContainerAccepted delegates here, passing itself as
	 * the setting.
	 */
	public boolean isContainerAccepted(CategoryResultsContainer container, CategoryFilterSetting setting);

}
