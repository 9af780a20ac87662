/*
 * Report filter for priority types. Its provider is a new PriorityTypeCategory and it refuses
 * locking to a user, leaving all other behaviour to AbstractCategoryFilter.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class PriorityTypeFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public PriorityTypeFilter() {
        super();
    }

    public PriorityTypeFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    @Override
    public CategoryProvider createCategoryProvider() {
        // Each call makes a fresh provider without a report or user.
        return new PriorityTypeCategory();
    }

    @Override
    public boolean allowsLockingToUser() {
        return false;
    }
}
