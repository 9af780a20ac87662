/*
 * Splits tickets by alert condition into four fixed items: one for tickets with no condition, then
 * one for each condition type 1 to 3. Each item's qualifier tests the ticket's condition
 * relationship, and its id joins the category id 110 with the type, or with -1 for the no-alert
 * item. The report must be set before the items are built.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.Condition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;

public class AlertConditionCategory extends AbstractCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	// CONSTRUCTOR(S)
	
	public AlertConditionCategory() { super(); }

    public AlertConditionCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public String name() { return "Alert Condition"; }

    /**
     * Used as the prefix of every item id, for example "110_-1" for "No Alert" and "110_2" for
     * type 2.
     */
    public int categoryId() { return 110; }

    public int sqlFetchPriority() { return 0; }
    
    protected NSArray createCategoryItems() {

        Report report = this.report();
        // throw exception if a report has not been set yet...
        if (report == null) 
            throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without "+
                    "setting report for category "+this);
        
        NSMutableArray catItems = new NSMutableArray();
        // add first item -- No Alert
        catItems.addObject(new CategoryItem(report, this, 
                null, "No Alert", EOQualifier.qualifierWithQualifierFormat("condition = nil", null), categoryId()+"_"+new Integer(-1)
                ));
        
        // one item per condition type 1 to 3
        for (int conditionType = 1; conditionType <= 3; conditionType++) {
            // The Integer type number is the item's object, and it is also placed directly into
            // the qualifier text as "condition.conditionType = 2".
            Number conditionInteger = new Integer(conditionType);
            String conditionLabel = Condition.labelForConditionType(conditionInteger);
            EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("condition.conditionType = "+conditionInteger, null);
            catItems.addObject(new CategoryItem(report, this, 
                        conditionInteger, conditionLabel, qual, categoryId()+"_"+conditionInteger));
        }
    
        return catItems;
    }

}
