package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;

import org.apache.log4j.Logger;

/**
 * PDF variant of the table. It swaps CSS class names for inline background colors and border
 * styles while reusing the parent's row logic.
 */
public class TicketReportTablePDF extends TicketReportTableHtml {
    private static Logger _logger = LoggerUtils.getLogger(TicketReportTablePDF.class);
    private static final String _SHADED_COLOR = "#ecf2fe";
    private static final String _UNSHADED_COLOR = "#fff";

    public TicketReportTablePDF(WOContext context) {
        super(context);
    }//ctor()

    public String tableWidth() {
        // Data columns plus one title column each for repeats, groups and majors.
        int colsTotal = ticketReportTable().colsTotal();
        if (ticketReportTable().catAccessor().hasRepeats())
            colsTotal++;
        if (ticketReportTable().catAccessor().hasGroups())
            colsTotal++;
        if (ticketReportTable().catAccessor().hasMajors())
            colsTotal++;
        
        //Scale colsTotal, min 2 and max 6
        int percent = 100 * Math.max(2, Math.min(colsTotal, 6)) / 6;
        // The count is clamped to 2..6 out of 6 using integer division: 1 column gives 33%, 5 give
        // 83%, 9 give 100%.
        return "" + percent + "%";
    }//tableWidth()

    public String backgroundColorForGroupTitle() {
        String backgroundColor = _UNSHADED_COLOR;
        // Only the last group title, the totals group, is shaded.
        if (ticketReportTable().groupIdx(rowIdx) == ticketReportTable().catAccessor().groupTitles().count() - 1)
            backgroundColor = _SHADED_COLOR;
        return backgroundColor;
    }//backgroundColorForGroupTitle()
    
    public String backgroundColorForRepeatTitle() {
        String backgroundColor = _UNSHADED_COLOR;
        if (ticketReportTable().repeatIdx(rowIdx) == ticketReportTable().catAccessor().repeatTitles().count() - 1)
            backgroundColor = _SHADED_COLOR;
        return backgroundColor;
    }//backgroundColorForRepeatTitle()
    
    public String backgroundColorForMajorTitle() {
        String backgroundColor;
        if (isTotalMajor()) {
            backgroundColor = _SHADED_COLOR;
        } else {
            // A non-total major title takes the color of its data row.
            backgroundColor = backgroundColorForRow();
        }//if
        return backgroundColor;
    }//backgroundColorForMajorTitle()
    
    public String backgroundColorForRow() {
        // Parity restarts in each group. A total major row is shaded whatever its parity.
        String backgroundColor = ((ticketReportTable().rowInGroup(rowIdx) % 2) == 1) ? _SHADED_COLOR : _UNSHADED_COLOR;

        //If the row is the end of group total row, use special style.
        if (isTotalMajor()) {
            backgroundColor = _SHADED_COLOR;

        }//if
        return backgroundColor;
    }//backgroundColorForRow()

    /** add left and right borders for row
     *  add solid top and bottom for last row
     *  returns "none solid none solid" for normal row
     *  returns "solid" for end of group total row
     */
    public String borderStyleForRow() {
        // CSS order is top, right, bottom, left, so a normal row gets side borders only.
        String str = "none solid none solid";

        //If the row is the end of group total row, use solid four sides border.
        if (isTotalMajor()) {
            str = "solid";
        }//if
        return str;
    }//borderStyleForRow()
}//TicketReportTablePDF
