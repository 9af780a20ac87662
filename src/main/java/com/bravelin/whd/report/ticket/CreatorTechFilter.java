/*
 * Filter on the tech who logged a ticket, built on CreatorTechCategory; it can be locked to the
 * report user, with its own label for that choice.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class CreatorTechFilter extends AbstractCategoryFilter implements Serializable {
  private static final long serialVersionUID = 1L;

  public CreatorTechFilter() {
    super();
  }
  
  public CreatorTechFilter(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
    super(report, currentUser, translationDict);
  }

  @Override
  public CategoryProvider createCategoryProvider() {
    return new CreatorTechCategory();
  }
  
  @Override
  public boolean allowsLockingToUser() {
    return true;
  }
  
  /**
   * Overrides the base filter's locking label with a fixed text.
   */
  @Override
  public String lockingToUserLabel() {
    return "Report user";
  }

}
