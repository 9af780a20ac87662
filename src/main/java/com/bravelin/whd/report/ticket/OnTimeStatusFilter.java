/*
 * Report filter for on-time status that creates a new OnTimeStatusCategory as its provider and
 * refuses locking to a user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class OnTimeStatusFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public OnTimeStatusFilter() {
        super();
    }

    public OnTimeStatusFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    @Override
    public CategoryProvider createCategoryProvider() {
        // Created without a report, and OnTimeStatusCategory throws if its items are built while
        // report() is still null.
        return new OnTimeStatusCategory();
    }

    @Override
    public boolean allowsLockingToUser() {
        return false;
    }
}
