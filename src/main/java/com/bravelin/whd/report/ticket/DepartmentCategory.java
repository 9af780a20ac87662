/*
 * Supplies the department category's name, identifier, fetch priority and the department items
 * tickets are grouped under.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

/**
 * Ticket report category which partitions report results according to their
 * department.
 *
 */
public class DepartmentCategory extends AbstractCategory implements Serializable {
  private static final long serialVersionUID = 1L;
  
  public DepartmentCategory() {
    super();
  }

  public DepartmentCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
    super(report, currentUser, translationDict);
  }
  
  public String name() {
    return "Department";
  }

  public int categoryId() {
    return 108;
  }
  
  public int sqlFetchPriority() {
    return 2;
  }

  /**
   * Items come from Department records labeled by name and matched through each ticket's
   * department key path; unlike the company category, no extra qualifier string is passed.
   */
  @Override
  protected NSArray createCategoryItems() {
    return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("Department", 
        "name", "Departments", "department"),true);
  }

}
