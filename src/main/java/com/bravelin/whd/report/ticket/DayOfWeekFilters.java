/*
 * Report filters on the weekday of a ticket's reported, worked-on, scheduled or closed date. Each
 * nested filter creates the matching DayOfWeekCategories provider, and none of them can be locked
 * to the report user.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

/**
 * Only a holder for the nested filter classes; it is not itself a filter.
 */
public class DayOfWeekFilters {
  private static final long serialVersionUID = 1L;
  
  public static class Opened extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public Opened() {
      super();
    }
    
    public Opened(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    /**
     * Weekday filters cannot be tied to a user; each of the four returns false here.
     */
    public boolean allowsLockingToUser() {
      return false;
    }
    
    /**
     * Returns a new provider from its no-argument constructor on each call, not one built with
     * this filter's report.
     */
    public CategoryProvider createCategoryProvider() {
      return new DayOfWeekCategories.Opened();
    }
    
  }
  
  public static class WorkedOn extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public WorkedOn() {
      super();
    }
    
    public WorkedOn(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    public boolean allowsLockingToUser() {
      return false;
    }
    
    /**
     * Uses the tech-note based category, so filtering follows note dates instead of a ticket date
     * field.
     */
    public CategoryProvider createCategoryProvider() {
      return new DayOfWeekCategories.WorkedOn();
    }
    
  }
  
  public static class Scheduled extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public Scheduled() {
      super();
    }
    
    public Scheduled(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    public boolean allowsLockingToUser() {
      return false;
    }
    
    public CategoryProvider createCategoryProvider() {
      return new DayOfWeekCategories.Scheduled();
    }
    
  }
  
  public static class Closed extends AbstractCategoryFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    public Closed() {
      super();
    }
    
    public Closed(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
      super(report, currentUser, translationDict);
    }

    public boolean allowsLockingToUser() {
      return false;
    }
    
    public CategoryProvider createCategoryProvider() {
      // Pairs with DayOfWeekCategories.Closed, which works on closeDate.
      return new DayOfWeekCategories.Closed();
    }
    
  }
}
