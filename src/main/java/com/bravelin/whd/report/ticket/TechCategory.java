/*
 * Report category whose items are technicians, fetched from the Tech entity through a
 * CategoryItemFetchDescriptor and labelled with the translated assigned-tech text. A user who is a
 * Tech is locked to a category holding only themself, and other users get no locked objects.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class TechCategory extends AbstractCategory implements Serializable {
    private static transient Logger _logger = LoggerUtils.getLogger(TechCategory.class);
    private static final long serialVersionUID = 1L;


    public TechCategory() {
    }

    public TechCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public String name() {
        return translationDict().objectForKey("lbl.assignedTech");
    }

    public int categoryId() {
        return 104;
    }

    public int sqlFetchPriority() {
        return 2;
    }

    /**
     * Returns a one-element array holding the user when the user is a Tech, and null for any other
     * kind of user. The result is logged at debug level.
     */
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
        NSArray objects = null;
        if (user instanceof Tech) {
            objects = new NSArray(user);
        }
        _logger.debug("TechCategory.categoryItemObjectsLockedToUser(): user: " + user + " objects: " + objects);
        return objects;
    }

    protected NSArray createCategoryItems() {
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("Tech", "fullName", "Technicians", "clientTech"), true);
    }
}
