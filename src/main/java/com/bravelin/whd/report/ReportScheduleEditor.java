package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Editor tab for one report schedule. It keeps the subscriber's reports cached until the next
 * first view.
 */
public class ReportScheduleEditor
    extends ReportScheduleEditorTab
{
    protected static Logger _logger = LoggerUtils.getLogger(ReportScheduleEditor.class);

	/**
	 * Current items for the page's repetitions. aClientRecipient is the client that the add and
	 * remove actions act on.
	 */
	public Tech aTechRecipient;
	public Report aReport;
	public Client aClientRecipient;

	private NSArray _filteredReports;

	/**
	 * Default constructor.
	 * @param context the context to use.
	 */
    public ReportScheduleEditor(WOContext context)
    {
        super(context);
    }

    @Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
    	super.appendToResponse(aResponse, aContext);
    }

    @Override
    protected void checkFirstView() {
		boolean isFirstView = Boolean.TRUE.equals(valueForBinding("firstView"));

		// Read the binding before the inherited method runs, since that method may reset it.
		super.checkFirstView();

    	// If this is our first view, clear our cache of filtered reports.
    	if (isFirstView) {
    		_filteredReports = null;
    	}
    }

    /**
     * Returns a filtered list of <code>Report</code>s (filtered based
     * on the subscriber id of the <code>ReportSchedule</code> this editor
     * refers to).
     * @return a list of all reports for the subscriber this schedule is for.
     */
    public NSArray filteredReports() {
    	// Fetched once and then reused, so reports added elsewhere appear only after the next
    	// first view clears the cache.
    	if (_filteredReports == null) {
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(reportSchedule().subscriberId(), "subscriberId");
			_filteredReports = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(reportSchedule().editingContext(), "Report", "Reports", bindings);
    	}
		return _filteredReports;
    }

    /**
     * Returns the techs that may receive the reports (the session's techs), as instances of the
     * schedule's editing context, so the chosen ones can join the schedule's techs.
     * @return the techs to choose the tech recipients from.
     */
    public NSArray availableTechs() {
    	return MDSUtils.localInstancesOfObjects(reportSchedule().editingContext(), ((Session) session()).techArray());
    }

	/**
	 * Removes the current client from the list of report schedule recipients.
	 */
	public WOComponent removeClientRecipient() {
		// Both sides of the clients relationship are updated in the editing context. Nothing is
		// saved here.
		reportSchedule().removeObjectFromBothSidesOfRelationshipWithKey(aClientRecipient, "clients");
		return null;
	}

	/**
	 * Adds the current client to the list of recipients to receive copies
	 * of reports for this report schedule.
	 */
	public WOComponent addClientRecipient()
	{
		// Failures are logged and shown in the dialog rather than thrown, so the page still
		// renders.
		try {
			reportSchedule().addObjectToBothSidesOfRelationshipWithKey(aClientRecipient, "clients");
		} catch (Exception ex) {
			_logger.error("Error while adding client to report schedule: " + ex, ex);
			dialogMessageObject().displayErrorMessage("Encountered error while adding the client: " + ex);
		}
		return null;
	}

}
