/*
 * Tab of the report schedule editor that shows a schedule's history entries and lets the user
 * delete them all at once.
 */
package com.bravelin.whd.report;

import com.bravelin.whd.ReportScheduleHistory;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class ReportScheduleHistoryTab extends ReportScheduleEditorTab {

	public ReportScheduleHistory aReportScheduleHistory;
	
	public ReportScheduleHistoryTab(WOContext context) { super(context); }
	
    public WOComponent clearHistory() {
    	try {
    		// Marks every history entry for deletion in the handler's editing context, then saves
    		// once; any failure is only logged, and the page stays.
    		for (ReportScheduleHistory aHistory : reportSchedule().reportScheduleHistories()) {
    			displayGroupItemHandler().ec().deleteObject(aHistory);
    		}
    		displayGroupItemHandler().ec().saveChanges();
    	} catch (Exception e) {
    		_logger.error(e, e);
    	}
    	return null;
    }

}
