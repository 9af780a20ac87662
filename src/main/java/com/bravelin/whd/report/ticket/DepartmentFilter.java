/*
 * Department filter for ticket reports, built on DepartmentCategory; unlike the company filter it
 * cannot be locked to the report user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class DepartmentFilter extends AbstractCategoryFilter implements Serializable {
  private static final long serialVersionUID = 1L;
  
  public DepartmentFilter() {
    super();
  }

  public DepartmentFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
    super(report, currentUser, translationDict);
  }
  
  public CategoryProvider createCategoryProvider() {
    return new DepartmentCategory();
  }
  
  public boolean allowsLockingToUser() {
    return false;
  }
  
  /**
   * Only tech and creator-tech container categories count as related; a null or any other category
   * gives false.
   */
  public boolean isContainerCategoryRelated(CategoryProvider containerCategory) {
    return (containerCategory != null && (containerCategory instanceof TechCategory ||
        containerCategory instanceof CreatorTechCategory));
  }
  
  /**
   * Ignores its argument: every related tech item is filtered through its departments key path.
   */
  public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem catItemObject) {
    return "departments";
  }
  
  /**
   * Every related object is labeled by its name, whatever its type.
   */
  public String labelKeyPathForRelatedObject(Object object) {
    return "name";
  }
  
}
