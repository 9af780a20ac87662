/*
 * Binds the tech group filter to a new TechGroupCategory and allows locking to the report user. It
 * also relates itself to technician containers: when the container's category is a TechCategory or
 * a CreatorTechCategory, it reaches the groups through the "techGroups" key path and labels each
 * one by "name".
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class TechGroupFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public TechGroupFilter() {
    }

    public TechGroupFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public CategoryProvider createCategoryProvider() {
        return new TechGroupCategory();
    }

    public boolean allowsLockingToUser() {
        return true;
    }

    public boolean isContainerCategoryRelated(CategoryProvider containerCategory) {
        // A null category counts as unrelated instead of failing.
        return (containerCategory != null) && ((containerCategory instanceof TechCategory) || (containerCategory instanceof CreatorTechCategory));
    }

    public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem catItem) {
        return "techGroups";
    }

    public String labelKeyPathForRelatedObject(Object object) {
        return "name";
    }

}
