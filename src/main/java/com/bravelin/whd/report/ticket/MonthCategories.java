/*
 * Builds month report categories on top of AbstractDateCategory. The abstract MonthCategory moves
 * an interval start back to midnight on the first of its month. It labels each interval with an
 * abbreviated month and a two-digit year in the report's time zone. Four subclasses pick the date
 * attribute (closeDate, reportDate, technotes.date or workStartDate), the name and the fixed id.
 * How intervals are stepped and queried is left to AbstractDateCategory.
 */
package com.bravelin.whd.report.ticket;

import com.ibm.icu.util.Calendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSTimestamp;

import java.text.SimpleDateFormat;

public class MonthCategories {

    public static abstract class MonthCategory extends AbstractDateCategory {

        public static final long serialVersionUID = 1L;

        public MonthCategory() {
            super();
        }

        public MonthCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        /**
         * Key path of the date each month bucket qualifies on; every subclass returns a different
         * one.
         */
        @Override
        protected abstract String attributeForQualifier();

        @Override
        public abstract String name();

        @Override
        public abstract int categoryId();

        @Override
        protected String itemLabelForIntervalStartDate(NSTimestamp startDate) {
            // A new SimpleDateFormat on each call means no formatter object is shared between
            // calls. The "MMM yy" pattern gives a short month name and the year's last two digits,
            // for example Mar followed by 07.
            SimpleDateFormat format = new SimpleDateFormat("MMM yy"); //$NON-NLS-0$
            // Formats in the report's time zone. In a JVM default zone behind it, a start at local
            // midnight on the 1st could render as the previous month.
            format.setTimeZone(report().timeZoneProvider().timeZoneObject());
            return format.format(startDate);
        }

        @Override
        public int sqlFetchPriority() {
            return 2;
        }

        @Override
        protected void rewindCalendarToIntervalStart(final Calendar cal) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }

    }

    /**
     * Buckets by the month of closeDate.
     */
    public static class MonthClosedCategory extends MonthCategory {

        public static final long serialVersionUID = 1L;

        public MonthClosedCategory() {
            super();
        }

        public MonthClosedCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        protected String attributeForQualifier() {
            return "closeDate";
        }

        @Override
        public String name() {
            return "Month Closed";
        }

        @Override
        public int categoryId() {
            return 115;
        }

    }

    /**
     * Buckets by the month of reportDate.
     */
    public static class MonthOpenedCategory extends MonthCategory {

        public static final long serialVersionUID = 1L;

        public MonthOpenedCategory() {
            super();
        }

        public MonthOpenedCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        protected String attributeForQualifier() {
            return "reportDate";
        }

        @Override
        public String name() {
            return "Month Opened";
        }

        @Override
        public int categoryId() {
            return 116;
        }

    }

    /**
     * Buckets by the month of the technotes.date key path.
     */
    public static class MonthWorkedOnCategory extends MonthCategory {

        public static final long serialVersionUID = 1L;

        public MonthWorkedOnCategory() {
            super();
        }

        public MonthWorkedOnCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        protected String attributeForQualifier() {
            return "technotes.date";
        }

        @Override
        public String name() {
            return "Month Worked On";
        }

        @Override
        public int categoryId() {
            return 117;
        }

    }

    /**
     * Buckets by the month of workStartDate.
     */
    public static class MonthScheduledCategory extends MonthCategory {

        public static final long serialVersionUID = 1L;

        public MonthScheduledCategory() {
            super();
        }

        public MonthScheduledCategory(Report report, HelpdeskUser currentUser) {
            super(report, currentUser);
        }

        @Override
        protected String attributeForQualifier() {
            return "workStartDate";
        }

        @Override
        public String name() {
            return "Month Scheduled";
        }

        @Override
        public int categoryId() {
            return 125;
        }

    }

}
