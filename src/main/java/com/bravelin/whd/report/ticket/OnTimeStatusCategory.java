/*
 * Splits records into two fixed report buckets by their isPastDue flag: past-due and on-time. Its
 * items are built directly from two qualifiers rather than from a fetch descriptor.
 * OnTimeStatusFilter creates it.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class OnTimeStatusCategory extends AbstractCategory {
    static final long serialVersionUID = 1L;

    public OnTimeStatusCategory() {
        super();
    }

    public OnTimeStatusCategory(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }

    @Override
    public int categoryId() {
        return 138;
    }

    @Override
    protected NSArray createCategoryItems() {
        Report report = report();
        // A report is required. Without one this throws, rather than building items that hold a
        // null report.
        if (report == null) {
            throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category " + this);
        }
        NSMutableArray catItems = new NSMutableArray();
        EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("isPastDue = %@", new NSArray(Boolean.TRUE));
        // The item id joins the category id and the flag, giving 138_true here and 138_false for
        // the on-time item below. The Boolean itself is the item's object.
        catItems.addObject(new CategoryItem(report, this, Boolean.TRUE, "Past-Due", qual, this.categoryId() + "_" + Boolean.TRUE.toString()));
        qual = EOQualifier.qualifierWithQualifierFormat("isPastDue = %@", new NSArray(Boolean.FALSE));
        catItems.addObject(new CategoryItem(report, this, Boolean.FALSE, "On-Time", qual, this.categoryId() + "_" + Boolean.FALSE.toString()));
        return catItems;
    }

    @Override
    public String name() {
        return "On-Time Status";
    }

    @Override
    public int sqlFetchPriority() {
        return 0;
    }

}
