/*
 * Defines the location-group report category. It has a fixed name and id, builds its items from a
 * fetch descriptor naming LocationGroup, name, LocationGroups and the location.locationgroup path,
 * and for tech users supplies the location groups the user may be locked to. LocationGroupFilter
 * creates it.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;

import java.io.Serializable;

public class LocationGroupCategory extends AbstractCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    public LocationGroupCategory() {
        super();
    }

    public LocationGroupCategory(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }

    @Override
    public String name() {
        return "Location Group";
    }

    @Override
    public int categoryId() {
        return 107;
    }

    @Override
    public int sqlFetchPriority() {
        return 0;
    }

    @Override
    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
        NSArray objects = null;
        if (user instanceof Tech) {
            objects = ((Tech) user).locationGroups();
        }
        return objects;
    }

    @Override
    protected NSArray createCategoryItems() {
        // The last descriptor argument matches a nil location or a location with a nil
        // locationgroup.
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("LocationGroup", "name", "LocationGroups",
                "location.locationgroup", "(location = nil) or (location.locationgroup = nil)"), true);
    }
}
