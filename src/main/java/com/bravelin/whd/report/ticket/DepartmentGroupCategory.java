/*
 * Defines the department-group report category. It has a fixed name and id, builds its items from
 * a fetch descriptor naming DepartmentGroup, groupName, DepartmentGroups and the
 * department.departmentGroup path, and for tech users supplies the groups the user may be locked
 * to. DepartmentGroupFilter creates it as its provider.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;

import java.io.Serializable;

public class DepartmentGroupCategory extends AbstractCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    public DepartmentGroupCategory() {
        super();
    }

    public DepartmentGroupCategory(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }

    @Override
    public String name() {
        return "Department Group";
    }

    @Override
    public int categoryId() {
        return 113;
    }

    @Override
    public int sqlFetchPriority() {
        return 0;
    }

    @Override
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
        NSArray objects = null;
        if (user instanceof Tech) {
            objects = ((Tech) user).departmentGroups();
        }
        return objects;
    }

    @Override
    protected NSArray createCategoryItems() {
        // The last descriptor argument is a qualifier string that matches a nil department or a
        // nil department.departmentGroup, so ungrouped rows have their own selection.
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("DepartmentGroup", "groupName", "DepartmentGroups",
                "department.departmentGroup", "(department = nil) or (department.departmentGroup = nil)"), true);
    }
}
