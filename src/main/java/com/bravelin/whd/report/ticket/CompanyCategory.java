/*
 * Supplies the company category's name, identifier, fetch priority, company items and the
 * companies a tech user is limited to.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

/**
 * Ticket report category which partitions report results according to the
 * company of the ticket's location.
 */
public class CompanyCategory extends AbstractCategory implements Serializable {
  private static final long serialVersionUID = 1L;

  public CompanyCategory() {
    super();
  }
  
  public CompanyCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
    super(report, currentUser, translationDict);
  }
  

  public String name() {
    return "Company";
  }

  public int categoryId() {
    return 141;
  }

  public int sqlFetchPriority() {
    return 0;
  }

  /**
   * A Tech is limited to the companies returned by its companies() method; any other kind of user
   * gets null.
   */
  protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
    NSArray objects = null;
    if (user instanceof Tech)
      objects = ((Tech) user).companies();
    
    return objects;
  }
  
  @Override
  protected NSArray createCategoryItems() {
    // Items come from Company records labeled by companyName and matched through each ticket's
    // location.company key path; the final string matches tickets with no location or no company
    // at their location.
    return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("Company", 
        "companyName", "Companies", "location.company", "(location = nil) or (location.company = nil)"),
        true);
  }

}
