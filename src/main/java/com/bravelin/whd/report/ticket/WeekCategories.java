package com.bravelin.whd.report.ticket;

import com.ibm.icu.util.Calendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

/** DateIntervalCategory implementations that break a report interval by weeks. */
public class WeekCategories {

    /** Abstract category class that is shared by the various week category implementations. */
    public abstract static class WeekCategory extends AbstractDateCategory {
        public static final long serialVersionUID = 1L;

    /*** Constructors ***/
        public WeekCategory() {
        }//noargs constructor

        public WeekCategory(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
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
            // Each label is the interval's start date, formatted with the report time zone's date
            // formatter.
            return report().timeZoneProvider().dateFormatter().format(startDate);
        }//itemLabelForIntervalStartDate()

    /*** DateIntervalCategory interface ***/
        /** Overridden from {@link AbstractCategory} */
        @Override
        public int sqlFetchPriority() {
            // Same priority as the year categories; ticket type returns 1.
            return 2;
        }//sqlFetchPriority()

    /*** DateIntervalCategory subclass hook ***/
        @Override
        protected void rewindCalendarToIntervalStart(Calendar cal) {
            // The calendar's own first day of the week is used, so the day never moves forward.
            // With Sunday first, a Wednesday 15:40 becomes the Sunday before at 00:00:00.000.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            // Clearing the time fields maps every date in a week to one identical start instant.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }//rewindCalendarToIntervalStart()
    }//class WeekCategory

    /** Implementation of week category that filters by the date the ticket was closed during the
     *  week category item's interval.
     */
    public static class Closed extends WeekCategory {

        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public Closed() {
        }//noargs constructor

        public Closed(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
            @Override
            protected String attributeForQualifier() {
                return "closeDate";
            }//attributeForQualifier()

            @Override
            public String name() {
                return "Week Closed";
            }//name()

            @Override
            public int categoryId() {
                // Each week variant has its own id, 133 to 136, apart from the year ids 121 to 123
                // and ticket type 139.
                return 133;
            }//categoryId()
    }//class Closed

    /** Implementation of week category that filters by the date the ticket was first entered into
     *  the database during the week category item's interval.
     */
    public static class Opened extends WeekCategory {
        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public Opened() {
        }//noargs constructor

        public Opened(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
        @Override
        protected String attributeForQualifier() {
            // reportDate is the ticket's first entry date, unlike closeDate in Closed and
            // workStartDate in Scheduled.
            return "reportDate";
        }//attributeForQualifier()

        @Override
        public String name() {
            return "Week Opened";
        }//name()

        @Override
        public int categoryId() {
            return 134;
        }//categoryId()
    }//class Opened

    /** Implementation of week category that filters by the date TechNote records were entered
     *  during the week category item's interval.
     */
    public static class WorkedOn extends WeekCategory {
        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public WorkedOn() {
        }//noargs constructor

        public WorkedOn(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
        @Override
        protected String attributeForQualifier() {
            // A key path through the ticket's tech notes, so a ticket qualifies by any of its
            // notes' dates rather than a single ticket date.
            return "technotes.date";
        }//attributeForQualifier()

        @Override
        public String name() {
            return "Week Worked On";
        }//name()

        @Override
        public int categoryId() {
            return 135;
        }//categoryId()
    }//class WorkedOn

    /** Implementation of week category that filters by the date tickets are scheduled to work on
     *  during the week category item's interval.
     */
    public static class Scheduled extends WeekCategory {
        public static final long serialVersionUID = 1L;

        /*** Constructors ***/
        public Scheduled() {
        }//noargs constructor

        public Scheduled(Report report, HelpdeskUser currentUser, NSDictionary<String,String> translationDict) {
            super( report, currentUser, translationDict);
        }//ctor()

        /*** Subclass Hooks ***/
        @Override
        protected String attributeForQualifier() {
            // workStartDate drives this variant, so a ticket with no scheduled start date falls
            // into no week.
            return "workStartDate";
        }//attributeForQualifier()

        @Override
        public String name() {
            return "Week Scheduled";
        }//name()

        @Override
        public int categoryId() {
            return 136;
        }//categoryId()
    }//class Scheduled
}//WeekCategories
