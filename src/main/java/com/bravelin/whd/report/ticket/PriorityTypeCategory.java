/*
 * Report category that groups by priority type. It has a fixed name, id and fetch priority 2, and
 * builds its items from a fetch descriptor naming PriorityType, priorityTypeName, PriorityTypes
 * and the prioritytype key. PriorityTypeFilter creates it.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;

import java.io.Serializable;

public class PriorityTypeCategory extends AbstractCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    public PriorityTypeCategory() {
        super();
    }

    public PriorityTypeCategory(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }

    @Override
    public String name() {
        return "Priority";
    }

    @Override
    public int categoryId() {
        return 103;
    }

    @Override
    public int sqlFetchPriority() {
        return 2;
    }

    @Override
    protected NSArray createCategoryItems() {
        // Passes false as the last fetch argument, where the location and group categories pass
        // true.
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("PriorityType", "priorityTypeName", "PriorityTypes",
                "prioritytype"), false);
    }
}
