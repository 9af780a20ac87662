/*
 * Binds the room filter to a new RoomCategory and reports that it cannot be locked to the report
 * user; all other filtering behaviour is inherited from AbstractCategoryFilter.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class RoomFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public RoomFilter() {
    }

    public RoomFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public CategoryProvider createCategoryProvider() {
        return new RoomCategory();
    }

    public boolean allowsLockingToUser() {
        return false;
    }
}
