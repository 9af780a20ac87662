/*
 * Wires an AlertLevelCategory into the AbstractCategoryFilter machinery, so the alert levels 0 to
 * 3 become the selectable filter items. Locking to the current user is switched off, so
 * user-specific items never join this filter's selection.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

/**
 * Category filter provider.
 */

public class AlertLevelFilter extends AbstractCategoryFilter
	implements Serializable {

	private static final long serialVersionUID = 1L;

	public AlertLevelFilter() {
		super();
	}

	public AlertLevelFilter(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translations) {
		super(report, currentUser, translations);
	}

	/* (non-Javadoc)
	 * @see com.bravelin.whd.report.ticket.AbstractCategoryFilter#createCategoryProvider()
	 */
	public CategoryProvider createCategoryProvider() {
		// The category is created without a report, so createCategoryItems throws until a report
		// is supplied through init.
		return new AlertLevelCategory();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bravelin.whd.report.ticket.CategoryFilterProvider#allowsLockingToUser()
	 */
	public boolean allowsLockingToUser() {
		// Returning false makes CategoryFilterSetting.isLockedToUser false whatever flag was set.
		return false;
	}




}
