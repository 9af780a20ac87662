/*
 * Builds hour-of-day report categories. A private abstract base produces 24 category items, one
 * for each hour from 0 to 23. The four public subclasses differ only in name, fixed id and the
 * date attribute the hour is read from: reportDate, technotes.date, workStartDate or closeDate.
 * Each item pairs a time label, formatted by the report's time zone provider, with a
 * CalendarPropertyQualifier on that attribute's HOUR_OF_DAY field and the hour as an Integer.
 * HourOfDayFilters creates these subclasses.
 */
package com.bravelin.whd.report.ticket;

import com.ibm.icu.util.Calendar;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.text.Format;

import org.apache.log4j.Logger;

public class HourOfDayCategories {
    static final long serialVersionUID = 1L;
    protected static transient Logger _logger = LoggerUtils.getLogger(HourOfDayCategories.class);

    private static abstract class AbstractHourOfDayCategory extends AbstractCategory {

        @Override
        public abstract String name();

        @Override
        public abstract int categoryId();

        public AbstractHourOfDayCategory() {
            super();
        }

        public AbstractHourOfDayCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        /**
         * Key path of the date whose hour of day each item matches; every subclass returns its own
         * path.
         */
        protected abstract String dateAttributeName();

        @Override
        protected NSArray createCategoryItems() {
            NSMutableArray catItems = new NSMutableArray();
            // report() must be set before items are built, because it is dereferenced here. The
            // calendar starts at the current moment in the report's time zone.
            WorkCalendar cal = report().timeZoneProvider().newWorkCalendarForTimestamp(new NSTimestamp());
            Format formatter = report().timeZoneProvider().timeFormatter();
            // Minutes and seconds are zeroed so each label shows a whole hour. For example, with i
            // = 14 the formatter renders 14:00 on the current day rather than the current minute.
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // Hours 0 through 23 give exactly 24 items. The Integer i passed last ties each item
            // to its hour.
            for (int i = 0; i < 24; i++) {
                cal.set(Calendar.HOUR_OF_DAY, i);
                // The label is read from the calendar right after HOUR_OF_DAY is set to i, before
                // the next pass changes it again.
                catItems.addObject(new CategoryItem(report(), this, null, formatter.format(new NSTimestamp(cal.getTime())),
                        new CalendarPropertyQualifier(dateAttributeName(), i, cal, Calendar.HOUR_OF_DAY), new Integer(i)));
            }
            return catItems;
        }

        @Override
        public int sqlFetchPriority() {
            return 0;
        }

    }

    /**
     * Buckets by the hour of reportDate.
     */
    public static class Opened extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public Opened() {
            super();
        }

        public Opened(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        public int categoryId() {
            return 129;
        }

        @Override
        public String name() {
            return "Hour of Day Opened";
        }

        @Override
        protected String dateAttributeName() {
            return "reportDate";
        }
    }

    /**
     * Buckets by the hour of the technotes.date key path.
     */
    public static class WorkedOn extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public WorkedOn() {
            super();
        }

        public WorkedOn(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        public int categoryId() {
            return 130;
        }

        @Override
        public String name() {
            return "Hour of Day Worked On";
        }

        @Override
        protected String dateAttributeName() {
            return "technotes.date";
        }
    }

    /**
     * Buckets by the hour of workStartDate.
     */
    public static class Scheduled extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public Scheduled() {
            super();
        }

        public Scheduled(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        public int categoryId() {
            return 131;
        }

        @Override
        public String name() {
            return "Hour of Day Scheduled";
        }

        @Override
        protected String dateAttributeName() {
            return "workStartDate";
        }
    }

    /**
     * Buckets by the hour of closeDate.
     */
    public static class Closed extends AbstractHourOfDayCategory {
        static final long serialVersionUID = 1L;

        public Closed() {
            super();
        }

        public Closed(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        public int categoryId() {
            return 132;
        }

        @Override
        public String name() {
            return "Hour of Day Closed";
        }

        @Override
        protected String dateAttributeName() {
            return "closeDate";
        }
    }
}
