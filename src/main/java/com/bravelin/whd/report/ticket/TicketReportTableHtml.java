/*
 * Renders one ticket report table in a component and answers the template's per-cell questions.
 * The table and report come from the "ticketReportTable" and "ticketReport" bindings and are
 * cached until the next render; the metric list is cached the same way. The public rowIdx, colIdx
 * and aMetric fields give the current position, and every display method reads them. Rows map
 * through the table to repeat, group and major titles, and columns map to minor titles and cells.
 * Those indexes also choose each row's CSS class. The one action opens a popup listing the tickets
 * behind the current cell.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class TicketReportTableHtml extends MDSPlugInComponent {
    private static Logger _logger = LoggerUtils.getLogger(TicketReportTableHtml.class);
    
    private static final String _TICKET_REPORT_TABLE_KEY = "ticketReportTable";
    private static final String _TICKET_REPORT_KEY = "ticketReport";
    
    /**
     * Cached binding values, filled on first access and cleared at the start of each render.
     */
    private TicketReportTable _ticketReportTable;
    private TicketReport _ticketReport;

    /**
     * Public so they can be assigned from outside the class; they must point at the current row
     * and column before any display method is called.
     */
    public int rowIdx, colIdx;
    public Number aMetric;

    private NSArray _tableMetrics;
    
    public TicketReportTableHtml(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Dropping the caches before rendering makes this pass re-read its bindings; otherwise a
        // reused instance would keep showing the previous table and metrics.
        _ticketReportTable = null;
        _ticketReport = null;
        _tableMetrics = null;

        super.appendToResponse(aResponse, aContext);
    }//appendToResponse()

    /**
     * Returning false stops automatic binding sync, so values are read only through
     * valueForBinding in the accessors below.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }

    public TicketReportTable ticketReportTable() {
        if (_ticketReportTable == null) {
            _ticketReportTable = (TicketReportTable)valueForBinding(_TICKET_REPORT_TABLE_KEY);
        }//if
        return _ticketReportTable;
    }//ticketReportTable()

    public TicketReport ticketReport() {
        if (_ticketReport == null) {
            _ticketReport = (TicketReport)valueForBinding(_TICKET_REPORT_KEY);
        }//if
        return _ticketReport;
    }//ticketReport()

    
///////////////////////////////////// Display Logic /////////////////////////////////////
    public boolean isFirstRepeat() {
        return ticketReportTable().isFirstRepeat(rowIdx);
    }//isFirstRepeat()

    public boolean isNewRepeat() {
        return ticketReportTable().isNewRepeat(rowIdx);
    }//isNewRepeat()

    public boolean isNewGroup() {
        return ticketReportTable().isNewGroup(rowIdx);
    }//isNewGroup()

    public boolean useHeaderRowsForRepeats() {
        // Row 0 always gets a header; after that, only repeats longer than 10 rows do. With
        // rowsPerRepeat 11 every row qualifies, and with 10 only row 0 does.
        return (rowIdx == 0 || ticketReportTable().rowsPerRepeat() > 10);
    }//useHeaderRowsForRepeats()

    public boolean  isTotalMajor() {
        // The last major title is treated as the total row: with 4 major titles, a row whose
        // majorIdx is 3 is a total.
        return (ticketReportTable().majorIdx(rowIdx) == ticketReportTable().catAccessor().majorTitles().count() - 1);
    }//isTotalMajor()

    public String repeatTitle() {
        return (String)ticketReportTable().catAccessor().repeatTitles().objectAtIndex(ticketReportTable().repeatIdx(rowIdx));
    }//repeatTitle()

    public String groupTitle() {
        return (String)ticketReportTable().catAccessor().groupTitles().objectAtIndex(ticketReportTable().groupIdx(rowIdx));
    }//groupTitle()
    
    public String majorTitle() {
        return (String)ticketReportTable().catAccessor().majorTitles().objectAtIndex(ticketReportTable().majorIdx(rowIdx));
    }//majorTitle()

    public String minorTitle() {
        // Unlike the row titles, minor titles are indexed by the column directly.
        return (String)ticketReportTable().catAccessor().minorTitles().objectAtIndex(colIdx);
    }//minorTitle()

    public TicketReportTableCell cell() {
        return ticketReportTable().cellAtRowAndCol(rowIdx, colIdx);
    }//cell()

    public NSArray tableMetrics() {
        if (_tableMetrics == null) {
            _tableMetrics = ticketReport().tableMetrics();
        }//if
        return _tableMetrics;
    }//tableMetrics

    public String metricLabel() {
        return TicketReport.metricShortLabel(aMetric.intValue(), translationDict());
    }//metricLabel()

    public String metricValueString() {
        String value = "";
        TicketReportTableCell cell = cell();
        // A position with no cell renders as an empty string.
        if (cell != null) {
            TicketStatistics statistics = (TicketStatistics)cell.statistics;
            value = statistics.formattedValueForMetric(aMetric.intValue());
        }//if
        return value;
    }//metricValueString()

    public boolean isMetricNonZero() {
        // A missing cell counts as zero; because the test is > 0, a negative value also reports
        // false.
        Number value = new Integer(0);
        TicketReportTableCell cell = cell();
        if (cell != null) {
            TicketStatistics statistics = (TicketStatistics)cell.statistics;
            value = statistics.valueForMetric(aMetric.intValue());
        }//if
        return value.doubleValue() > 0;
    }//isMetricNonZero();

    public String classNameForGroupTitle() {
        String className = "titleCell";
        // Only the last group title, the group total, gets the total style; repeat titles below
        // follow the same rule.
        if (ticketReportTable().groupIdx(rowIdx) == ticketReportTable().catAccessor().groupTitles().count() - 1)
            className = "totalTitleCell";
        return className;
    }//classNameForGroupTitle()
    
    public String classNameForRepeatTitle() {
        String className = "titleCell";
        if (ticketReportTable().repeatIdx(rowIdx) == ticketReportTable().catAccessor().repeatTitles().count() - 1)
            className = "totalTitleCell";
        return className;
    }//classNameForRepeatTitle()
    
    public String classNameForMajorTitle() {
        String className;
        if (isTotalMajor()) {
            // A total major row gets its own style; any other row reuses the row's shading class.
            className = "groupTotalTitleCell";
        } else {
            className = classNameForRow();
        }//if
        return className;
    }//classNameForMajorTitle()
    
    public String classNameForRow() {
        // Rows alternate by position within their group: even rows are white and odd rows shaded.
        // A new group takes precedence over a total row, giving e.g. "shadedNewGroup", so a total
        // row that starts a group keeps the new-group class.
        String className = ((ticketReportTable().rowInGroup(rowIdx) % 2) == 1) ? "shaded" : "white";

        //If the row is the first row in a new group, add 'NewGroup' to the classname to force borders.
        if (isNewGroup()) {
            className = className + "NewGroup";

        //If the row is the end of group total row, use special style.
        } else if (isTotalMajor()) {
            className = "groupTotalDataCell";

        }//else
        return className;
    }//classNameForRow()

    public boolean hasOneMetricOnly() {
        return (tableMetrics().count() == 1);
    }//hasOneMetricOnly()

    public boolean isPrintView() {
        NSDictionary userInfo = context().response().userInfo();
        // A missing dictionary, a missing key or a non-Boolean value all count as not print view.
        return (userInfo != null && Boolean.TRUE.equals(userInfo.objectForKey("isPrintView")));
    }//isPrintView()
    
///////////////////////////////////// end Display Logic /////////////////////////////////////

    private boolean _isReportHidingCanceled = false;

///////////////////////////////////////// Actions /////////////////////////////////////////
    public WOComponent showContributingTickets() {
        _isReportHidingCanceled = true;
        _logger.info("TicketReportTableHtml.showContributingTickets(): setting _isReportHidingCanceled = true");

        TicketReportListPopup nextPage = (TicketReportListPopup)pageWithName("TicketReportListPopup");
        // The cell passed is the one at the current rowIdx and colIdx, so they must identify the
        // clicked cell when this action runs; the report's current user must be a Tech or the cast
        // fails.
        nextPage.init(ticketReport(), cell(), (Tech)ticketReport().currentUser(), null);
        return nextPage;
    }//showContributingTickets()
///////////////////////////////////////// end Actions /////////////////////////////////////////

}//class TicketReportTableHtml
