/*
 * Report category whose items are tech groups, fetched from the TechGroup entity by name through
 * the base class's descriptor fetch. A Tech user is locked to the tech groups returned by
 * techGroups().
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class TechGroupCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public TechGroupCategory() {
    }

    public TechGroupCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public String name() {
        return translationDict().objectForKey("lbl.techGroup");
    }

    public int categoryId() {
        return 105;
    }

    public int sqlFetchPriority() {
        return 0;
    }

    /**
     * Unlike TechCategory, a Tech is locked to all of its own tech groups rather than to itself,
     * and non-Tech users get null.
     */
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
        NSArray objects = null;
        if (user instanceof Tech) {
            objects = ((Tech)user).techGroups();
        }
        return objects;
    }

    protected NSArray createCategoryItems() {
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("TechGroup", "name", "TechGroups", "problemtype.techgroup"), true);
    }
}
