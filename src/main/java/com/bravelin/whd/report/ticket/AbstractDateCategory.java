/*
 * Splits a report's date range into consecutive time intervals, newest first, with one category
 * item per interval. Subclasses define the interval by rewinding a calendar to an interval start,
 * and they also supply the label and the date attribute. createCategoryItems walks backward from
 * the report end date, or now, toward the start date, or the earliest ticket's report date. The
 * walk stops at a cap and then adds one catch-all item for whatever range remains.
 */
package com.bravelin.whd.report.ticket;

import com.ibm.icu.util.Calendar;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public abstract class AbstractDateCategory extends AbstractCategory {

	private static final long serialVersionUID = 1L;

    protected transient static Logger _logger = LoggerUtils.getLogger(MonthCategories.class);

    /**
     * The loop applies this cap whether or not the report has a start date.
     */
    private static final int _MAX_ITEMS = 100;
    
	public AbstractDateCategory() {
		super();
	}

	public AbstractDateCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

	public AbstractDateCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
		super(report, currentUser, translationDict);
	}
	
	public abstract int categoryId();
	
	public abstract String name();
	
	public abstract int sqlFetchPriority();

    protected abstract String itemLabelForIntervalStartDate(NSTimestamp intervalStartDate);
    
    protected abstract String attributeForQualifier();

    protected int maxItemsIfUnspecifiedStartDate() { return _MAX_ITEMS; }
    
    protected abstract void rewindCalendarToIntervalStart(Calendar cal);

    /**
     * The range is half-open, start inclusive and end exclusive, so adjacent intervals sharing a
     * boundary never overlap.
     */
    private CategoryItem _catItemForDateRange(String label, String attributeNameForDates, NSTimestamp startDate, NSTimestamp endDate) {
        EOQualifier monthQual = EOQualifier.qualifierWithQualifierFormat("(" + attributeNameForDates + " >= %@) and (" + attributeNameForDates + " < %@) ", new NSArray(
                new Object[] {
                        startDate,
                        endDate
                }));  
        _logger.debug("MonthCategory.createCategoryItems(): qual = " + monthQual);
        // Date items carry no object, and the interval start date serves as their id.
        return new CategoryItem(this.report(), this, null, label, monthQual, startDate);  
    }
    
    private NSTimestamp _earliestTicketReportDate() {
        // Starts as now, so with no matching ticket the range begins at the current time.
        NSTimestamp reportDate = new NSTimestamp();
        // fetch only the earliest non-deleted ticket of the subscriber
        EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("(deleted=0 or deleted=nil) and (subscriberId = %@) and not(reportDate = nil)", new NSArray(report().subscriberId()));
        EOFetchSpecification spec = new EOFetchSpecification("JobTicket", qual, new NSArray(new EOSortOrdering("reportDate", EOSortOrdering.CompareAscending)));
        spec.setFetchLimit(1);
        // Refreshing makes sure values already held in the editing context are replaced by the
        // fetched ones.
        spec.setRefreshesRefetchedObjects(true);
        NSArray earliestTicketArray = report().editingContext().objectsWithFetchSpecification(spec);
        if (earliestTicketArray.count() > 0) {
            reportDate = ((JobTicket)earliestTicketArray.objectAtIndex(0)).reportDate();
        }
        return reportDate;
    }

    protected NSArray createCategoryItems() {

        Report report = this.report();
        // throw exception if a report has not been set yet...
        if (report == null) {
            throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without " + "setting report for category " + this);
        }

        TicketReport ticketReport = new TicketReport(report(), currentUser(), translationDict());
        NSTimestamp startDate = report().startDate();
        NSTimestamp endDate = report().endDate();
        // set start and end dates if these do not exist
        if (startDate == null) {
            startDate = _earliestTicketReportDate();
        }
        if (endDate == null) {
            endDate = new NSTimestamp();
        }
        // init categories iteration variables
        WorkCalendar curCal = report().timeZoneProvider().newWorkCalendarForTimestamp(endDate);
        NSTimestamp prevLoopDate = endDate;
        // The first item runs from the start of the interval containing endDate up to endDate
        // itself, so it may be a partial interval.
        this.rewindCalendarToIntervalStart(curCal);
        NSTimestamp loopDate = new NSTimestamp(curCal.getTime());
        // Loop from the current interval back to the interval containing startDate
        NSMutableArray catItems = new NSMutableArray();
        int itemCount = 0;
        // The counter is incremented even on the failing check; after 100 items itemCount reaches
        // 101, which is what the label test below relies on.
        while (itemCount++ < this.maxItemsIfUnspecifiedStartDate() && loopDate.after(startDate)) {
            _logger.debug("AbstractDateCategory.createCategoryItems(): From: " + loopDate + " To: " + prevLoopDate);
            catItems.addObject(_catItemForDateRange(this.itemLabelForIntervalStartDate(loopDate), this.attributeForQualifier(), loopDate, prevLoopDate));
            // rewind one interval...
            curCal.add(Calendar.MINUTE, -1); // step back one minute into the previous interval
            this.rewindCalendarToIntervalStart(curCal); // return to the start of that interval
            prevLoopDate = loopDate;
            loopDate = new NSTimestamp(curCal.getTime());
        }
        // add catch-all item for the remaining range
        if (prevLoopDate.after(startDate)) {
            // "Earlier" labels the remainder only when the items added reached the cap.
            String label = itemCount > this.maxItemsIfUnspecifiedStartDate() ? "Earlier" : this.itemLabelForIntervalStartDate(startDate);
            // This item's qualifier uses TicketReport's date attribute, while the interval items
            // use attributeForQualifier().
            catItems.addObject(_catItemForDateRange(label, ticketReport.attributeNameForDates(), startDate, prevLoopDate));
        }
        return catItems;
    }
    
}
