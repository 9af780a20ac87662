/*
 * Company filter for ticket reports, built on CompanyCategory and allowed to lock to the report
 * user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class CompanyFilter extends AbstractCategoryFilter implements Serializable {
  private static final long serialVersionUID = 1L;

  public CompanyFilter() {
    super();
  }
  
  public CompanyFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
    super(report, currentUser, translationDict);
  }

  public CategoryProvider createCategoryProvider() {
    return new CompanyCategory();
  }
  
  public boolean allowsLockingToUser() {
    return true;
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
   * Ignores its argument: every related container item is filtered through its companies key path.
   */
  public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem catItemObject) {
    return "companies";
  }
  
  /**
   * Every related object is labeled by its companyName, whatever its type.
   */
  public String labelKeyPathForRelatedObject(Object object) {
    return "companyName";
  }
  
}
