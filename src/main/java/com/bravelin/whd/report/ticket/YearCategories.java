package com.bravelin.whd.report.ticket;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.bravelin.util.MDSCalendarUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

/** DateIntervalCategory implementations that break a report interval by years. */
public class YearCategories {

    /** Abstract category class that is shared by the various year category implementations. */
    public abstract static class YearCategory extends AbstractDateCategory {
        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public YearCategory() {
        }//noargs constructor

        public YearCategory(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
        @Override
        protected abstract String attributeForQualifier();

        @Override
        public abstract String name();

        @Override
        public abstract int categoryId();

        @Override
        protected String itemLabelForIntervalStartDate(NSTimestamp startDate) {
            // The label is the four-digit year only.
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            // Format in the report's time zone so an interval start close to midnight on 1 January
            // is not shown as a different year.
            format.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(report().timeZoneProvider().timeZoneObject()));
            return format.format(startDate);
        }//itemLabelForIntervalStartDate()

        /*** DateIntervalCategory interface ***/
        /** Overridden from {@link AbstractCategory} */
        @Override
        public int sqlFetchPriority() {
            // Same priority as the week categories; ticket type returns 1.
            return 2;
        }//sqlFetchPriority()

        /*** DateIntervalCategory subclass hook ***/
        @Override
        protected void rewindCalendarToIntervalStart(Calendar cal) {
            // Day 1 then midnight, so 14 March 15:40 becomes 1 January 00:00:00.000 of the same
            // year.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }//rewindCalendarToIntervalStart()
    }//class YearCategory

    /** Implementation of year category that filters by the date the ticket was closed during the
     *  year category item's interval.
     */
    public static class YearClosedCategory extends YearCategory {
        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public YearClosedCategory() {
        }//noargs constructor

        public YearClosedCategory(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
        @Override
        protected String attributeForQualifier() {
            return "closeDate";
        }//attributeForQualifier()

        @Override
        public String name() {
            return "Year Closed";
        }//name()

        @Override
        public int categoryId() {
            // Year variants use ids 121 to 123, apart from the week ids 133 to 136.
            return 121;
        }//categoryId()
    }//class YearClosedCategory

    /** Implementation of year category that filters by the date the ticket was first entered into
     *  the database during the year category item's interval.
     */
    public static class YearOpenedCategory extends YearCategory {
        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public YearOpenedCategory() {
        }//noargs constructor

        public YearOpenedCategory(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
        @Override
        protected String attributeForQualifier() {
            return "reportDate";
        }//attributeForQualifier()

        @Override
        public String name() {
            return "Year Opened";
        }//name()

        @Override
        public int categoryId() {
            return 122;
        }//categoryId()
    }//class YearOpenedCategory

    /** Implementation of year category that filters by the date TechNote records were entered
     *  during the year category item's interval.
     */
    public static class YearWorkedOnCategory extends YearCategory {
        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public YearWorkedOnCategory() {
        }//noargs constructor

        public YearWorkedOnCategory(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
        @Override
        protected String attributeForQualifier() {
            // A key path through the ticket's tech notes, so a ticket qualifies by any of its
            // notes' dates.
            return "technotes.date";
        }//attributeForQualifier()

        @Override
        public String name() {
            return "Year Worked On";
        }//name()

        @Override
        public int categoryId() {
            return 123;
        }//categoryId()
    }//class YearWorkedOnCategory
}//YearCategories
