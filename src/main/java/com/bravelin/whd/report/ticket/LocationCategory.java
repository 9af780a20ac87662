/*
 * Report category that groups by location. It has a fixed name, id and fetch priority 2, and
 * builds its items from a fetch descriptor naming Location, locationName, Locations and the
 * location key. LocationFilter creates it.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;

import java.io.Serializable;

public class LocationCategory extends AbstractCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    public LocationCategory() {
        super();
    }

    public LocationCategory(Report report, HelpdeskUser currentUser) {
        super(report, currentUser);
    }

    @Override
    public String name() {
        return "Location";
    }

    @Override
    public int categoryId() {
        return 106;
    }

    @Override
    public int sqlFetchPriority() {
        return 2;
    }

    @Override
    protected NSArray createCategoryItems() {
        // Uses the four-argument descriptor with no qualifier for a nil location, unlike the
        // department-group and location-group categories.
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("Location", "locationName", "Locations", "location"), true);
    }
}
