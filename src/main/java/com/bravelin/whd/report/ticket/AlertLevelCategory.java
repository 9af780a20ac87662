/*
 * Offers ticket alert levels 0 through 3 as four category items, each paired with a qualifier that
 * matches objects whose alertLevel equals that number. Items are built on demand from the report
 * and take their ids from this category's fixed id.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;

/**
 *    Category provider for alert level.
 */

public class AlertLevelCategory extends AbstractCategory
	implements Serializable {

	private static final long serialVersionUID = 1L;

	public AlertLevelCategory() {
		super();
	}

	public AlertLevelCategory(Report report,
			HelpdeskUser currentUser, NSDictionary<String,String> translations) {
		super(report, currentUser, translations);
	}

	/**
	 * @return name
	 */
	public String name() {
		return "Alert Level";
	}

	/**
	 * @return category id
	 */
	public int categoryId() {
		// This fixed id also forms the prefix of every item id built in createCategoryItems.
		return 109;
	}

	/**
	 * @return priority
	 */
	public int sqlFetchPriority() {
		return 0;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.bravelin.whd.report.ticket.AbstractCategory#createCategoryItems()
	 */
	protected NSArray createCategoryItems() {
		Report report = report();
		if(report == null) {
			// Every item is constructed with the report, so asking for items before a report is
			// set is treated as an internal error rather than producing items with no report.
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting "
					+ "report for category " + this);
		}
		NSMutableArray catItems = new NSMutableArray();

		// Level 0 is labeled "No Alert" and the others "Level n". For example, alertLevel 2 yields
		// the label "Level 2", the qualifier "alertLevel = 2" and the id "109_2".
		for(int alertLevel = 0; alertLevel <= 3; alertLevel++) {
			Number alertLevelInteger = new Integer(alertLevel);
			String alertLevelLabel = (alertLevel == 0) ? "No Alert" : ("Level " + alertLevel);
			EOQualifier qual = EOQualifier.qualifierWithQualifierFormat(
					"alertLevel = " + alertLevelInteger, null);
	
			catItems.addObject(new CategoryItem(report,
					this,
					alertLevelInteger,
					alertLevelLabel,
					qual,
					categoryId() + "_" +
						alertLevelInteger));
		}

		return catItems;
	}

}
