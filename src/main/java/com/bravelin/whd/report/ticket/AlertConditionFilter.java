/*
 * Wires an AlertConditionCategory into the AbstractCategoryFilter machinery as the category this
 * filter draws its items from. It also switches off locking the query to the current user's
 * values, so user-specific items never join this filter's selection.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

/**
 * Category filter provider.
 */

public class AlertConditionFilter extends AbstractCategoryFilter
	implements Serializable {

	private static final long serialVersionUID = 1L;

	public AlertConditionFilter() {
		super();
	}

	public AlertConditionFilter(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translations) {
		super(report, currentUser, translations);
	}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.report.ticket.AbstractCategoryFilter#createCategoryProvider()
	 */
	public CategoryProvider createCategoryProvider() {
		// A new category object is built on each call with its no-argument constructor, so it
		// starts without a report or user; CategoryProvider.init is the route by which those reach
		// a category.
		return new AlertConditionCategory();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bravelin.whd.report.ticket.CategoryFilterProvider#allowsLockingToUser()
	 */
	public boolean allowsLockingToUser() {
		// Returning false makes CategoryFilterSetting.isLockedToUser false whatever flag was set,
		// so current-user items are never merged into the selection.
		return false;
	}




}
