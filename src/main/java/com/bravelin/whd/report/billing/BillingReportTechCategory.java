/*
 * Defines the Technician grouping for billing reports: it gives the category its name, id and
 * fetch priority. Its items are built by fetching Tech records reached from each job ticket
 * through the clientTech relationship. A user who is a Tech is locked to a list holding only that
 * user; any other user gets null. The per-item qualifier provider always returns null, so item
 * fetches carry no extra per-item qualifier.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.bravelin.whd.report.ticket.AbstractCategory;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

import org.apache.log4j.Logger;

/** Category for grouping on Tech. */
public class BillingReportTechCategory extends AbstractCategory implements Serializable {
    
    private static transient Logger _logger = LoggerUtils.getLogger(BillingReportTechCategory.class);
    
    //SERIAL
    private static final long serialVersionUID = 1L;
    
    /**
     * Leaves the report, user and translations unset; BillingReportTechFilter creates its provider
     * through this constructor.
     */
    public BillingReportTechCategory() { }
    
    public BillingReportTechCategory(
              Report report  
            , HelpdeskUser currentUser
            , NSDictionary<String, String> translationDict) {
        
        super(report, currentUser, translationDict);
        
    }
    
    public String name() { return "Technician"; }

    public int categoryId() { return 104; }

    public int sqlFetchPriority() { return 2; }

    protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
        NSArray objects = null;
        if (user instanceof Tech) {
            objects = new NSArray(user); 
        }
        _logger.debug("TechCategory.categoryItemObjectsLockedToUser(): user: " + user + " objects: " + objects);
        return objects;
    }
    
    private static transient final EOQualifier _qual = EOQualifier.qualifierWithQualifierFormat("jobTicketId = jobTicketId", null);
    
    // Provider that supplies no per-item qualifier.
    private static transient CategoryItemQualifierProvider _dummyCategoryItemQualifierProvider = new CategoryItemQualifierProvider() {

        public EOQualifier qualifierForDescriptorAndObject(CategoryItemFetchDescriptor descriptor, Object object) {
            return null;
        } };
    
    /**
     * Create and return an array of CategoryItem for the Tech entity,
     * reached from JobTicket through the clientTech relationship.
     */
    protected NSArray createCategoryItems() {
        boolean fetchPersistentEntities = true;
        // Persistent entities are fetched, the third argument is null, and the no-op qualifier
        // provider is supplied. Items therefore come straight from the descriptor's entity, label
        // key and relationship.
        return fetchCategoryItemsForFetchDescriptor(
              new CategoryItemFetchDescriptor(
                    "Tech" // entityName
                    , "fullName"
                    , "Technicians"
                    , "clientTech" // relationship from JobTicket
                )
            , fetchPersistentEntities
            , null
            , _dummyCategoryItemQualifierProvider 
        );
    }

}
