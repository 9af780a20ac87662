/*
 * Binds the tech group level filter to a new TechGroupLevelCategory and reports that it cannot be
 * locked to the report user; all other filtering is inherited from AbstractCategoryFilter.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class TechGroupLevelFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public TechGroupLevelFilter() {
    }

    public TechGroupLevelFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public CategoryProvider createCategoryProvider() {
        return new TechGroupLevelCategory();
    }

    public boolean allowsLockingToUser() {
        return false;
    }

}
