/*
 * Holds four report filters, one for each hour-of-day category: opened, worked on, scheduled and
 * closed. Each filter creates the matching HourOfDayCategories subclass through its no-argument
 * constructor and refuses locking to a user. Everything else comes from AbstractCategoryFilter.
 * The outer class only groups the nested filters.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;

import java.io.Serializable;

public class HourOfDayFilters {

    private static final long serialVersionUID = 1L;

    /**
     * Pairs with HourOfDayCategories.Opened, which buckets by the hour of reportDate.
     */
    public static class Opened extends AbstractCategoryFilter implements Serializable {
        private static final long serialVersionUID = 1L;

        public Opened() {
            super();
        }

        public Opened(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
            super(report, currentUser, translationDict);
        }

        @Override
        public boolean allowsLockingToUser() {
            return false;
        }

        @Override
        public CategoryProvider createCategoryProvider() {
            // Each call makes a fresh provider without a report or user.
            return new HourOfDayCategories.Opened();
        }
    }

    /**
     * Pairs with HourOfDayCategories.WorkedOn, which reads technotes.date.
     */
    public static class WorkedOn extends AbstractCategoryFilter implements Serializable {
        private static final long serialVersionUID = 1L;

        public WorkedOn() {
            super();
        }

        public WorkedOn(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
            super(report, currentUser, translationDict);
        }

        @Override
        public boolean allowsLockingToUser() {
            return false;
        }

        @Override
        public CategoryProvider createCategoryProvider() {
            return new HourOfDayCategories.WorkedOn();
        }
    }

    /**
     * Pairs with HourOfDayCategories.Scheduled, which reads workStartDate.
     */
    public static class Scheduled extends AbstractCategoryFilter implements Serializable {
        private static final long serialVersionUID = 1L;

        public Scheduled() {
            super();
        }

        public Scheduled(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
            super(report, currentUser, translationDict);
        }

        @Override
        public boolean allowsLockingToUser() {
            return false;
        }

        @Override
        public CategoryProvider createCategoryProvider() {
            return new HourOfDayCategories.Scheduled();
        }
    }

    /**
     * Pairs with HourOfDayCategories.Closed, which reads closeDate.
     */
    public static class Closed extends AbstractCategoryFilter implements Serializable {
        private static final long serialVersionUID = 1L;

        public Closed() {
            super();
        }

        public Closed(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
            super(report, currentUser, translationDict);
        }

        @Override
        public boolean allowsLockingToUser() {
            return false;
        }

        @Override
        public CategoryProvider createCategoryProvider() {
            return new HourOfDayCategories.Closed();
        }
    }
}
