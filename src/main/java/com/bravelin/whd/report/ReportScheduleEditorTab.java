/*
 * Edits the report schedule currently selected in the inherited display group, as the "Schedule
 * Details" tab. Saving runs the base save, sorts the extra recipients, then computes and commits
 * the next trigger date. A successful commit updates the session subscriber's refresh flag.
 */
package com.bravelin.whd.report;

import com.bravelin.util.IntervalScheduleCalculator;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.ReportSchedule;
import com.bravelin.whd.Session;
import com.bravelin.whd.ui.DisplayGroupItemEditorComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class ReportScheduleEditorTab extends DisplayGroupItemEditorComponent {
	protected static Logger _logger = LoggerUtils.getLogger(ReportScheduleEditorTab.class);

	public ReportScheduleEditorTab(WOContext context) {
		super(context);
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}
	
	/**
	 * Returns null when nothing is missing, so a non-null message signals the blank schedule name.
	 */
	protected String requiredValuesMissingMessage() {
		String msg = null;
		if (MDSUtils.isEmptyOrNullString(reportSchedule().name())) msg = "Please provide a schedule name.";
		return msg;
	}
	
	/**
	 * Deletes and commits at once through the schedule's own editing context, not the handler's.
	 */
	public void deleteObject(Object object) {
		ReportSchedule reportSchedule = (ReportSchedule) object;
		EOEditingContext ec = reportSchedule.editingContext();
		ec.deleteObject(reportSchedule);
		MDSDatabaseUtils.saveChangesToDatabase(ec);
	}
	
	public ReportSchedule reportSchedule() {
		return (ReportSchedule) selectedObject();
	}

	public String defaultTabName() {
		return "Schedule Details";
	}

	public WOComponent saveAction() {
		WOComponent nextPage = super.saveAction();
		/*
		 * The comma-separated list of recipients is sorted alphabetically,
		 * case-insensitively by toString().
		 */
		if (!MDSUtils.isEmptyOrNullString(reportSchedule().otherRecipients())) {
			NSArray unsortedAddresses = MDSUtils.parseEmailAddressesFromDelimitedString(reportSchedule().otherRecipients());
			NSArray sortedAddresses = EOSortOrdering.sortedArrayUsingKeyOrderArray(
					unsortedAddresses,
					new NSArray(
							new EOSortOrdering("toString", EOSortOrdering.CompareCaseInsensitiveAscending)));
			reportSchedule().setOtherRecipients(sortedAddresses.componentsJoinedByString(", "));
		}
		// An error left by the base save keeps the tab in edit mode and skips the trigger-date
		// step and commit.
		if (dialogMessageObject().isShowingErrorMessage()) {
			displayGroupItemHandler().setEditMode(Boolean.TRUE);
		} else {
			// The next trigger is computed in the session preference's default business zone.
			IntervalScheduleCalculator calc = new IntervalScheduleCalculator(
					reportSchedule(),
					null,
					((Session) session()).aPreference().defaultBusinessZone());
			reportSchedule().setNextTriggerDate(calc.nextTriggerDate());
			try { displayGroupItemHandler().ec().saveChanges(); }
			catch (Exception anEx) {
				_logger.error("Could not save the report schedule's next trigger date.", anEx);
				dialogMessageObject().displayErrorMessage("An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(anEx));
				displayGroupItemHandler().setEditMode(Boolean.TRUE);
				// On a failed commit the refresh flag is not updated and the page stays editable.
				return nextPage;
			}
			// Reached only after the commit succeeds.
			RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session) session()).aPreference().subscriber());
		}
		return nextPage;
	}
}
