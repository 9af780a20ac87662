/*
 * Report filter for department groups. It supplies a new DepartmentGroupCategory as its provider
 * and allows locking to a user. It relates itself to tech and creator-tech container categories
 * through each tech's departmentGroups, and labels those related objects by groupName.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class DepartmentGroupFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public DepartmentGroupFilter() {
        super();
    }

    public DepartmentGroupFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    @Override
    public CategoryProvider createCategoryProvider() {
        // The provider is built with the no-argument constructor, so it gets no report or user
        // here.
        return new DepartmentGroupCategory();
    }

    @Override
    public boolean allowsLockingToUser() {
        return true;
    }

    @Override
    public boolean isContainerCategoryRelated(CategoryProvider containerCategory) {
        // True only for TechCategory or CreatorTechCategory containers; null and every other
        // category give false.
        return containerCategory != null &&
                (containerCategory instanceof TechCategory ||
                        containerCategory instanceof CreatorTechCategory);
    }

    @Override
    public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem catItemObject) {
        // Returns the same path for every container item, because the argument is never read.
        return "departmentGroups";
    }

    @Override
    public String labelKeyPathForRelatedObject(Object object) {
        return "groupName";
    }
}
