/*
 * Binds the status filter to a new StatusTypeCategory and reports that it cannot be locked to the
 * report user; everything else is inherited from AbstractCategoryFilter.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class StatusTypeFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public StatusTypeFilter() {
    }

    public StatusTypeFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public CategoryProvider createCategoryProvider() {
        return new StatusTypeCategory();
    }

    public boolean allowsLockingToUser() {
        return false;
    }
}
