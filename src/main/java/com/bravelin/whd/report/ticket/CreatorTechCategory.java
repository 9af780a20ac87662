package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Ticket report category which partitions report results according to the 
 * tech who logged the ticket.
 */
public class CreatorTechCategory extends AbstractCategory implements Serializable {
  private static transient Logger _logger = LoggerUtils.getLogger(CreatorTechCategory.class);
  private static final long serialVersionUID = 1L;
  
  public CreatorTechCategory() {
    super();
  }
  
  public CreatorTechCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
    super(report, currentUser, translationDict);
  }
  
  @Override
  public String name() {
    return "Creator";
  }

  @Override
  public int categoryId() {
    return 112;
  }
  
  @Override
  public int sqlFetchPriority() {
    return 2;
  }
  
  /**
   * Non-tech users get null.
   */
  @Override
  protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
    NSArray objects = null;
    if (user instanceof Tech)
      objects = new NSArray(user); // a tech is locked to just themselves
    _logger.debug("TechCategory.categoryItemObjectsLockedToUser(): user: " + user + " objects: " + objects);
    
    return objects;
  }
  
  /**
   * Items are matched through techLoggedBy and labelled by fullName.
   */
  @Override
  protected NSArray createCategoryItems() {
    // Tickets not logged by a tech are grouped under the "Clients" label.
    return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("Tech", "fullName", 
        "Technicians", "techLoggedBy"), true, "Clients");
  }

}
