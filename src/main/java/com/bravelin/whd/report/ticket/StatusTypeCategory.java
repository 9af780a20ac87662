/*
 * Supplies the status category for ticket reports. Its name is the fixed string "Status" rather
 * than a translated label. Its items come from one fetch of StatusType records through the shared
 * helper, using the overload that takes no label and no qualifier provider.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class StatusTypeCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public StatusTypeCategory() {
    }

    public StatusTypeCategory(Report report, HelpdeskUser helpdeskUser, NSDictionary<String, String> translationDict) {
        super(report, helpdeskUser, translationDict);
    }

    public String name() {
        return "Status";
    }

    public int categoryId() {
        return 101;
    }

    public int sqlFetchPriority() {
        return 2;
    }

    protected NSArray createCategoryItems() {
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("StatusType", "statusTypeName", "StatusTypes", "statustype"), false);
    }
}
