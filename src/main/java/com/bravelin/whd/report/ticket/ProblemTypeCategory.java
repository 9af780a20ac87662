/*
 * Builds the "Request Type" report category, with one item per problem type fetched for the
 * report's subscriber and the current user when that user is a Tech. Each item carries a qualifier
 * that matches its problem type and that type's children. createCategoryItems produces the full
 * list, and unfilteredCategoryItems narrows it to leaf types through leafCategoryItems. A report
 * must be set before items are created.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Report;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

public class ProblemTypeCategory extends AbstractCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public ProblemTypeCategory() {
		super();
	}
	public ProblemTypeCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

	public String name() { return "Request Type"; }
	public int categoryId() { return 102; }
	public int sqlFetchPriority() { return 2; }

	/**
	 * @return only the leaf items of all category items
	 */
	public NSArray unfilteredCategoryItems() {
		// Narrows the inherited item list, so parent types, whose qualifiers also cover their
		// children, are left out.
		return ProblemTypeCategory.leafCategoryItems(this.categoryItems());
	}
	/**
	 * Given an array of category items whose objects are ProblemTypes, return an array containing only the items
	 * whose ProblemType is a leaf child.
	 */
	public static NSArray leafCategoryItems(NSArray categoryItems) {
		NSMutableArray leafItems = new NSMutableArray();
		if(categoryItems != null) {
			Enumeration objEnum = categoryItems.objectEnumerator();
			CategoryItem catItem;
			while(objEnum.hasMoreElements()) {
				// Every element must be a CategoryItem holding a ProblemType; any other element
				// makes a cast throw ClassCastException.
				catItem = (CategoryItem)objEnum.nextElement();
				ProblemType theProblemType = ((ProblemType)catItem.object());
				if(theProblemType.isLeafChild()) {
					leafItems.addObject(catItem);
				}
			}
		}
		return leafItems;
	}

	/**
	 * Creates category items for all existing PROBLEM TYPES.
	 */
	protected NSArray createCategoryItems() {
		final Report report = this.report();
		// An instance built with the no-argument constructor fails here until a report is set.
		if(report == null)
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report "
					+	"for category " + this);
		final Subscriber subscriber = report.subscriber();
		// When the current user is not a Tech, null is passed as the fetch's tech argument.
		final Tech currentTech = (this.currentUser() instanceof Tech) ? ((Tech)this.currentUser()) : null;
		
		NSArray problemTypeArray = ProblemType.problemTypeArrayForSubscriberId(report.editingContext(), subscriber.id(), false, currentTech);

		NSMutableArray catItems = new NSMutableArray();

		for(Enumeration typeEnum = problemTypeArray.objectEnumerator(); typeEnum.hasMoreElements(); ) {
			ProblemType aProblemType = (ProblemType)typeEnum.nextElement();
			// Make a qualifier for problemTypes matching the object and its children:
			EOQualifier qual = aProblemType.orQualifierForProblemTypeAndChildren("problemtype");
			// The primary key becomes the item's id, and the abbreviated and full email display
			// strings are passed as its two labels.
			final Object id = MDSDatabaseUtils.primaryKeyForObject(aProblemType);
			catItems.addObject(new CategoryItem(report, this, aProblemType, aProblemType.abbreviatedEmailDisplayString(),
					qual, id, aProblemType.emailDisplayString()));
		}
	
		return catItems;
	}
}
