/*
 * Holds ticket totals for one category item: count, summed open, first-response and work minutes,
 * and their per-ticket averages. computeStatisticsForObjects fills the values from a ticket array,
 * and add folds another instance in and recomputes the averages. valueForMetric maps the integer
 * metric codes 1 to 7 onto these fields. Formatting, chart labels and the zero test all go through
 * that mapping. The metric list chosen at construction is the table metrics, or just the chart
 * metric for a chart; it decides which values isContainerValueZero checks.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMinutesFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.text.NumberFormat;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketStatistics implements CategoryResultsStatistics {
    private static Logger _logger = LoggerUtils.getLogger(TicketStatistics.class);

    private TicketReport _ticketReport;
    /**
     * Built once per instance from the minutes in a work day of the work calendar for the
     * construction time; used for every metric except the count.
     */
    private NumberFormat _minuteFormat;
    private CategoryItem _catItem;
    private int _dateAttribute;
    /**
     * Only these metrics are checked by isContainerValueZero, so a chart looks only at its single
     * chart metric.
     */
    private NSArray _metricsUsedByTicketReport;

    //Statistics for individual Category Items (optional, by Report settings)
    public Number count, openTime, avgOpenTime, firstResponseTime,
                    avgFirstResponseTime, workTime, avgWorkTime;

/*** Constructors ***/

    /** Creates a zero-value statistics instance without a category item */
    public TicketStatistics(TicketReport ticketReport) {
        this(ticketReport, null);
    }//ctor()

    /** Creates a statistics instance starting with values of 0 */
    public TicketStatistics(TicketReport ticketReport, CategoryItem catItem) {
        super( );

        _ticketReport = ticketReport;
        _catItem = catItem;
        count = new Integer(0);
        openTime = new Integer(0);
        avgOpenTime = new Float(0.0);
        firstResponseTime = new Integer(0);
        avgFirstResponseTime = new Float(0.0);
        workTime = new Integer(0);
        avgWorkTime = new Float(0.0);

        // The report, its time zone provider and its work calendar must all be available when the
        // instance is created, since the formatter is built here.
        _minuteFormat = new MDSMinutesFormatter(_ticketReport
                                                    .report()
                                                    .timeZoneProvider()
                                                    .newWorkCalendarForTimestamp(new NSTimestamp())
                                                    .minutesInWorkDay());

        if (!_ticketReport.isChart()) {
            _metricsUsedByTicketReport = _ticketReport.tableMetrics();
        } else {
            _metricsUsedByTicketReport = new NSArray(_ticketReport.chartMetric());
        }//if
    }//ctor()


    /** Return true if all values are zero, false if any are non-zero. */
    public boolean isContainerValueZero() {
        boolean zero = true;
        Number value = null;

        Enumeration metricEnum = _metricsUsedByTicketReport.objectEnumerator();
        int aMetric;
        Integer oAMetric;

        while (metricEnum.hasMoreElements()) {
            oAMetric = (Integer)metricEnum.nextElement();
            aMetric = oAMetric.intValue();

            value = valueForMetric(aMetric);
            // Any non-zero value, including a negative one, ends the loop early; an empty metric
            // list leaves the result true.
            if (value.floatValue() != 0) {
                zero = false;
                break;
            }//if
        }//while
        return zero;
    }//isContainerValueZero()

    public void add(CategoryResultsStatistics stats) {
        TicketStatistics statistics = (TicketStatistics)stats;

        // Counts and sums are added first and each average is recomputed from the new totals, not
        // by averaging averages. For example, 2 tickets with 60 open minutes plus 3 with 240 give
        // count 5, openTime 300 and avgOpenTime 60.
        count = _add(count, statistics.count);
        openTime = _add(openTime, statistics.openTime);
        avgOpenTime = new Float( (count.intValue() == 0) ? 0d:((float)openTime.intValue() / (float)count.intValue()) );
        firstResponseTime = _add(firstResponseTime, statistics.firstResponseTime);
        avgFirstResponseTime = new Float( (count.intValue() == 0) ? 0d:((float)firstResponseTime.intValue() / (float)count.intValue()) );
        workTime = _add(workTime, statistics.workTime);
        avgWorkTime = new Float( (count.intValue() == 0) ? 0d:((float)workTime.intValue() / (float)count.intValue()) );
    }//add()

    /** Returns the chart metric's value for this statistics instance */
    public Number valueForChart() {
        return valueForMetric(_ticketReport.chartMetric().intValue());
    }//valueForChart()
    
    /** Return the value for the metric */
    public Number valueForMetric( int metric) {
        // Code 1 is the count, 2 and 3 first-response sum and average, 4 and 5 open sum and
        // average, 6 and 7 work sum and average; any other code throws.
        Number value = null;
        switch (metric) {
            case 1:
                value = count; break;

            case 2:
                value = firstResponseTime; break;

            case 3:
                value = avgFirstResponseTime; break;

            case 4:
                value = openTime; break;

            case 5:
                value = avgOpenTime; break;

            case 6:
                value = workTime; break;

            case 7:
                value = avgWorkTime; break;

            default:
                throw new RuntimeException("INTERNAL ERROR: Unrecognized chart metric '" + _ticketReport.chartMetric() + "'.");
        }//switch

        return value;
    }//valueForMetric()

    public String formattedValueForMetric(int metric) {
        String strValue = "";

        Number value = valueForMetric(metric);
        NumberFormat valueFormat = valueFormatForMetric(metric);
        if (value != null) {
            // With no format, as for the count, plain toString is used; a null field gives an
            // empty string.
            strValue = (valueFormat == null) ?
                                value.toString() :
                                valueFormat.format(value);
        }//if
        return strValue;
    }//formattedValueForMetric

    /** Returns the label that should be used to describe the chart metric's value for this
     * statistics instance.
     */
    public String valueLabelForChart(NSDictionary<String,String> translationDict) {
        int metric = _ticketReport.chartMetric().intValue();
        String label = TicketReport.metricLabel(metric, translationDict);
        // Every metric but the count is shown in hours and minutes, matching
        // valueFormatForMetric's use of the minute formatter.
        if (metric != 1) {
            label += " (Hrs:Mins)";
        }//if
        
        return label;
    }//valueLabelForChart()

    public void computeStatisticsForObjects(NSArray objects) {
        // A null array leaves all current values unchanged, so a new instance stays at zero.
        if (objects != null) {
            int objCount = objects.count();
            count = new Integer(objCount);
            // Each sum is taken with the @sum key-path aggregate and cut to an int.
            openTime = new Integer( ( (Number)objects.valueForKeyPath("@sum.openMinutes")).intValue() );
            avgOpenTime = new Float( (objCount == 0) ? 0d:((float)openTime.intValue() / (float)objCount) );
            _logger.debug("TicketStatistics.computeStatisticsForObjects(): objects.count = " + objCount);
            
            // When the report dates by update, work time sums billingMinutes only over tech notes
            // dated inside the report's start and end dates. For example, a ticket with notes of
            // 30 and 45 minutes, only the first in range, adds 30.
            if (_ticketReport.attributeForDates().intValue() == TicketReport.DATE_UPDATED) {
                // Work Time = date range-bound sum of TechNote billingMinutes
                NSMutableArray techNotes = new NSMutableArray();
                Enumeration objEnum = objects.objectEnumerator();
                while (objEnum.hasMoreElements()) {
                    JobTicket ticket = (JobTicket)objEnum.nextElement();
                    techNotes.addObjectsFromArray(ticket.technotes());
                }//while
                _logger.debug("    techNotes.count = " + techNotes.count());

                // Filter techNotes in range
                EOQualifier dateRangeQual = MDSUtils.dateRangeQualifier("date", _ticketReport.report().startDate(), _ticketReport.report().endDate());
                NSArray techNotesWithinDateRange = EOQualifier.filteredArrayWithQualifier(techNotes, dateRangeQual);
                _logger.debug("    techNotesWithinDateRange.count = " + techNotesWithinDateRange.count());
                // Here the sum's Number is kept as returned, while the other branch converts it to
                // an Integer.
                workTime = (Number)techNotesWithinDateRange.valueForKeyPath("@sum.billingMinutes");
                _logger.debug("    workTime = " + workTime);

            } else {
                // Work Time = date range-unbound sum of the tickets' jobTimeFromTechNotes
                workTime = new Integer(((Number)objects.valueForKeyPath("@sum.jobTimeFromTechNotes")).intValue() );

            }//else

            // Averages divide by the ticket count, with 0 tickets giving 0 instead of dividing by
            // zero.
            avgWorkTime = new Float( (objCount == 0) ? 0d:((float)workTime.intValue() / (float)objCount) );
            firstResponseTime = new Integer( ( (Number)objects.valueForKeyPath("@sum.firstResponseTime")).intValue() );
            avgFirstResponseTime = new Float( (objCount == 0) ? 0d:((float)firstResponseTime.intValue() / (float)objCount) );
        }//if
    }//computeStatisticsForObjects()

    //Helper for add()
    private static Number _add(Number value1, Number value2) {
        // Null operands count as zero.
        value1 = (value1 == null) ? new Integer(0):value1;
        value2 = (value2 == null) ? new Integer(0):value2;

        Number result;
        // The result is a Float if either side is one: Integer 3 plus Float 1.5 gives Float 4.5,
        // while two Integers stay an Integer.
        if (value1 instanceof Float || value2 instanceof Float) {
            result = new Float(value1.floatValue() + value2.floatValue());
        } else {
            result = new Integer(value1.intValue() + value2.intValue());
        }//if
        return result;
    }//_add()

    /** docs inherited */
    public NumberFormat valueFormatForMetric(int metric) {
        NumberFormat format = null;

        if (metric != 1) {
            format = _minuteFormat;
        }//if
        return format;
    }//valueFormatForMetric()

    /** Returns the NumberFormatter that should be used to display the chart metric's value for this
     * statistics instance.
     */
    public NumberFormat valueFormatForChart() {
        return valueFormatForMetric(_ticketReport.chartMetric().intValue());
    }//valueFormatForChart()

    @Override
    public String toString() {
        // Only the count and open time are shown.
        return "Count: " + count + " Open Time: " + openTime;
    }//toString()
}//class TicketStatistics
