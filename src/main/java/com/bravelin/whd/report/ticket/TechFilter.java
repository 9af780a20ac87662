/*
 * Binds the technician filter to a new TechCategory and allows locking to the report user. The
 * locking label is a fixed English string, unlike the translated category names.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class TechFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public TechFilter() {
    }

    public TechFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public CategoryProvider createCategoryProvider() {
        return new TechCategory();
    }

    public boolean allowsLockingToUser() {
        return true;
    }

    public String lockingToUserLabel() {
        return "Report user";
    }
}
