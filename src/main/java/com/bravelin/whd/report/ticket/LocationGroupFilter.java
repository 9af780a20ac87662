/*
 * Report filter for location groups. It supplies a new LocationGroupCategory and allows locking to
 * a user. It relates itself to tech and creator-tech container categories through each tech's
 * locationGroups, and labels those related objects by name.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class LocationGroupFilter extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public LocationGroupFilter() {
        super();
    }

    public LocationGroupFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    @Override
    public CategoryProvider createCategoryProvider() {
        return new LocationGroupCategory();
    }

    @Override
    public boolean allowsLockingToUser() {
        return true;
    }

    @Override
    public boolean isContainerCategoryRelated(CategoryProvider containerCategory) {
        // Only TechCategory and CreatorTechCategory count as related; null yields false.
        return containerCategory != null &&
                (containerCategory instanceof TechCategory ||
                        containerCategory instanceof CreatorTechCategory);
    }

    @Override
    public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem catItemObject) {
        // The path is fixed; the container item passed in does not change it.
        return "locationGroups";
    }

    @Override
    public String labelKeyPathForRelatedObject(Object object) {
        // Related location groups are always labelled by their name attribute, whatever object is
        // passed.
        return "name";
    }
}
