/*
 * Splits tickets into three category items by the isHot attribute: null is "Service Request", 1 is
 * "Problem" and 2 is "Incident". Each item carries its qualifier, a matching value and a key built
 * from the category id plus a suffix. The items are built only on request and need the report to
 * be set first. The category's display name comes from the translation dictionary.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

/** Ticket Type category implementation. */
public class TicketTypeCategory extends AbstractCategory {
    static final long serialVersionUID = 1L;

/*** Constructors ***/
    public TicketTypeCategory() {
    }//noargs constructor

    public TicketTypeCategory(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
        super( report, currentUser, translationDict);
    }//ctor()

/*** CategoryProvider interface ***/

    /** Overridden from {@link AbstractCategory} */
    @Override
    public int categoryId() {
        // Also the prefix of every item key, e.g. "139_request".
        return 139;
    }//categoryId()

/*** Startup ***/

    @Override
    protected NSArray createCategoryItems() {

        Report report = report();
        // Fails fast when no report is set, e.g. when the category was created with the
        // no-argument constructor and never given one.
        if (report == null)
            throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category " + this);

        NSMutableArray catItems = new NSMutableArray();
        EOQualifier qual;

        //Request category item:  all tickets where isHot = NULL
        qual = ERXQ.isNull("isHot");
        catItems.addObject( new CategoryItem(
                                report, this, 
                                null, 
                                "Service Request",
                                qual, 
                                categoryId() + "_" + "request"));

        //Problem category item:  all tickets where isHot = 1
        qual = ERXQ.equals("isHot", new Integer(1));
        catItems.addObject( new CategoryItem(
                                report, this, 
                                new Integer(1), 
                                "Problem",
                                qual, 
                                categoryId() + "_" + "problem"));

        //Incident category item:  all tickets where isHot = 2
        qual = ERXQ.equals("isHot", new Integer(2));
        catItems.addObject( new CategoryItem(
                                report, this, 
                                new Integer(2), 
                                "Incident",
                                qual, 
                                categoryId() + "_" + "incident"));

        return catItems;
    }//createCategoryItems()

/*** CategoryProvider interface ***/

    /** docs inherited */
    @Override
    public String name() {
        // Read from the translation dictionary under "lbl.ticketType", so a missing entry gives
        // null.
        return translationDict().objectForKey("lbl.ticketType");
    }//name()

    /** Overridden from {@link AbstractCategory} */
    @Override
    public int sqlFetchPriority() {
        return 1;
    }//sqlFetchPriority()

}//class TicketTypeCategory
