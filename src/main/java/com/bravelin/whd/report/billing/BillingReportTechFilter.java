/*
 * Technician filter for billing reports that keeps TechFilter's behaviour and swaps in
 * BillingReportTechCategory as its category provider.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.ticket.CategoryProvider;
import com.bravelin.whd.report.ticket.TechFilter;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class BillingReportTechFilter extends TechFilter implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public BillingReportTechFilter() { }
    
    public BillingReportTechFilter(
              Report report
            , HelpdeskUser currentUser
            , NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict); }
    
    /**
     * Create and return the CategoryProvider used by this filter.
     */
    public CategoryProvider createCategoryProvider() {
        // Each call makes a new provider through the no-argument constructor, so no report, user
        // or translation dictionary is passed to it.
        return new BillingReportTechCategory();
    }
    
}
