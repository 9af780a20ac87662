package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

/** Filter that provides {@link TicketTypeCategory} instances to the report. */
public class TicketTypeFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

/*** Constructors ***/
    public TicketTypeFilter() {
    }//noargs constructor

    public TicketTypeFilter(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
        super(report, currentUser, translationDict);
    }//ctor()


/*** Subclass hooks ***/

    /** docs inherited */
    @Override
    public CategoryProvider createCategoryProvider() {
        // The category is built with the no-arg constructor, so it has no report until one is set.
        // createCategoryItems throws without one.
        return new TicketTypeCategory();
    }//createCategoryProvider()

/*** Tweak superclass values ***/

    @Override
    public boolean allowsLockingToUser() {
        // Locking to a user is turned off for this filter.
        return false;
    }//allowsLockingToUser()

}//class TicketTypeFilter
