/*
 * Decides, while TicketCategoryResultsBuilder trims its results tree, whether a results container
 * is kept. A container is kept only if every filter setting passed to the constructor accepts it.
 * The first-pass hook does nothing, so every decision rests on isContainerAllowed.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.brimemex.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

class ReportFiltersTrimmer implements TicketCategoryResultsBuilder.CategoryResultsTreeTrimmer {
    private static Logger _logger = LoggerUtils.getLogger(ReportFiltersTrimmer.class);

    /**
     * The constructor stores the caller's array reference. Each element is cast to
     * CategoryFilterSetting, so any other element type fails with a ClassCastException.
     */
    private NSArray _filterSettings;

    public ReportFiltersTrimmer(NSArray filterSettings) {
        _filterSettings = filterSettings;
    }

    public boolean isContainerAllowed(CategoryResultsContainer container, String containerTrail) {
        boolean isAllowed = true;
        for(Enumeration filterEnum = _filterSettings.objectEnumerator(); filterEnum.hasMoreElements();) {
            CategoryFilterSetting aFilterSetting = (CategoryFilterSetting)filterEnum.nextElement();
            _logger.debug("TicketCategoryResultsBuilder._trimFilteredContainers(): " +
                         "Checking if " + containerTrail + ":" + container.categoryItem() +
                         " container is allowed by " + aFilterSetting.provider().category() + " filter... ");
            // Stops at the first setting that rejects the container. An empty settings array
            // allows every container.
            if (!aFilterSetting.isCategoryResultsContainerAccepted(container)) {
                isAllowed = false;
                _logger.debug("   TicketCategoryResultsBuilder._trimFilteredContainers(): Filter does NOT allow this container.");
                break;
            }
        }
        return isAllowed;
    }

    public void inspectContainerInFirstPassTraversal(CategoryResultsContainer container) {
        // Do nothing
    }
}
