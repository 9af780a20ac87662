/*
 * Prepares help desk tickets for saving, saves them, deletes them and checks them for required
 * values and permitted edits, for one tech working in one editing context. updatePrevValuesDict
 * takes a snapshot of the ticket's tracked values. The pre-save pass, the save and the delete all
 * compare the ticket against that snapshot to build history entries, reject disallowed status or
 * assignment changes and decide which reassignment or escalation e-mails to send. The expected
 * order is updatePrevValuesDict, then performPreSaveTicketUpdating, then saveChanges with the
 * closed child tickets the pre-save pass returned. saveChanges refreshes the snapshot at its end
 * so the same handler can serve the next edit. Save and delete results and failures go to the user
 * through the DialogMessage passed in, while the pre-save and required-value checks throw checked
 * exceptions.
 */
package com.bravelin.util;

import com.bravelin.whd.Client;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.ui.TicketNewDetails;
import com.bravelin.whd.util.DeleteToTechOnlyEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailRecipientSettings;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.EscalationEmailMessageDescriptor;
import com.bravelin.whd.util.ReassignedEmailMessageDescriptor;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Collection;
import java.util.Enumeration;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
  * Deals with updating tickets before they are saved and saving
  * them.
  */
public class TicketModificationHandler {
	protected static Logger _logger = LoggerUtils.getLogger(TicketModificationHandler.class);
	
	/**
	 * Editing context shared by every insert, delete and save done here; saveChanges locks it
	 * around its database writes.
	 */
	private EOEditingContext _ec;
	private JobTicket _aJobTicket;
	private Tech _currentTech;
	private TicketApprovalHandler _ticketApprovalHandler;
	/**
	 * Snapshot of the ticket's tracked values, keyed by the constants below and filled by
	 * updatePrevValuesDict. It is null until that method runs, and the pre-save, save and delete
	 * paths all read from it.
	 */
	private NSMutableDictionary _prevValuesDict;
	
	private static Integer _trueInt = new Integer(1);

	/**
	 * Keys into the snapshot dictionary, which is also handed as a whole to each
	 * TicketHistoryCreator built here.
	 */
	public static final String SCHEDULED_WORK_TIME_KEY = "scheduledWorkTime";
	public static final String STATUS_KEY = "status";
	public static final String PRIORITY_KEY = "priority";
	public static final String DUE_DATE_KEY = "dueDate";
	public static final String TECH_KEY = "tech";
	public static final String TECH_GROUP_KEY = "techGroup";
	public static final String RESPONSIBLE_PARTY_KEY = "responsibleParty";
	public static final String CUSTOM_FIELDS_KEY = "customFields";
	public static final String TECH_GROUP_LEVEL_KEY = "techGroupLevel";
	public static final String PROBLEM_TYPE_KEY = "problemType";
	public static final String CREATOR_KEY = "creator";
	public static final String CLIENT_KEY = "client";
	private static final boolean _PERSONAL_NAME_ONLY = true;

//----------------------------------------------------------
	public TicketModificationHandler(EOEditingContext ec, JobTicket jobTicket, Tech currentTech) {
		_ec = ec;
		_aJobTicket = jobTicket;
		_currentTech = currentTech;
		// Built once per handler from the same context, ticket and tech, and used by
		// performPreSaveTicketUpdating.
		_ticketApprovalHandler = new TicketApprovalHandler(_ec, _aJobTicket, _currentTech);
	}
	
//----------------------------------------------------------
	public static class TicketModificationException extends Exception {
		public TicketModificationException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
//----------------------------------------------------------	
	/**
	  * Updates the previous values dictionary used for creating
	  * the ticket history entries.
	  */
	public void updatePrevValuesDict() {
		// A new dictionary is built on each call, so a key left out because its value is null does
		// not carry over from an earlier snapshot.
		_prevValuesDict = new NSMutableDictionary();
		_prevValuesDict.setObjectForKey(_aJobTicket.statustype(), STATUS_KEY);
		// Priority, creator and client are stored as display strings. Status, request type, tech,
		// tech group and level are stored as the objects themselves, so later checks compare
		// objects.
		_prevValuesDict.setObjectForKey(_aJobTicket.prioritytype().priorityTypeName(), PRIORITY_KEY);
		_prevValuesDict.setObjectForKey(_aJobTicket.dueDate(), DUE_DATE_KEY);
		_prevValuesDict.setObjectForKey(_aJobTicket.scheduledWorkTimeStr(), SCHEDULED_WORK_TIME_KEY);
		_prevValuesDict.setObjectForKey(_aJobTicket.userLoggedBy().fullName(), CREATOR_KEY);
		if (_aJobTicket.clientReporter() != null) {
			_prevValuesDict.setObjectForKey(_aJobTicket.clientReporter().fullName(), CLIENT_KEY);	
		}
		if (_aJobTicket.problemtype() != null) {
			_prevValuesDict.setObjectForKey(_aJobTicket.problemtype(), PROBLEM_TYPE_KEY);
		}
		if (_aJobTicket.clientTech() != null) {
			_prevValuesDict.setObjectForKey(_aJobTicket.clientTech(), TECH_KEY);
		}
		if (_aJobTicket.problemtype() != null && _aJobTicket.problemtype().techgroup() != null) {
			_prevValuesDict.setObjectForKey(_aJobTicket.problemtype().techgroup(), TECH_GROUP_KEY);
		}
		if (_aJobTicket.techGroupLevel() != null) {
			_prevValuesDict.setObjectForKey(_aJobTicket.techGroupLevel(), TECH_GROUP_LEVEL_KEY);
		}
		_prevValuesDict.setObjectForKey(_aJobTicket.responsibleParty(), RESPONSIBLE_PARTY_KEY);
		// Custom field values are captured as strings keyed by definition id, formatted with the
		// current tech's time zone provider, or with null when there is no current tech.
		_prevValuesDict.setObjectForKey(_aJobTicket.customFieldHandler().customFieldValueStringDictKeyedByDefId((_currentTech == null ? null : _currentTech.timeZoneProvider())),
				CUSTOM_FIELDS_KEY);
	}

//-----------------------------------------------------------------------
	public static class IllegalTicketChangeException extends TicketModificationException {
		public IllegalTicketChangeException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
//-----------------------------------------------------------------------
	/**
	  * Handles updating the ticket's relationships and values before it
	  * is saved. Does not do a final save of ec, that is done by
	  * saveChanges().
	  */
	public NSArray performPreSaveTicketUpdating(TechNote initialTechNote, DialogMessage dialogMessageObject, boolean isInitialCreationOfTicket) throws IllegalTicketChangeException {
		_logger.debug("TicketModificationHandler.performPreSaveTicketUpdating( initialTechNote = " + (initialTechNote == null ? "null" : "\"" + initialTechNote.noteText() + "\"") + ", isInitialCreationOfTicket = " + isInitialCreationOfTicket);
		NSArray closedChildTickets = null;
		
		// The history creator is built before any updating, so it holds the snapshot from before
		// this edit. For a ticket that is not new, the snapshot must already exist, because the
		// checks below read it.
		TicketHistoryCreator historyCreator = new TicketHistoryCreator(_ec, _prevValuesDict, _aJobTicket, _aJobTicket.techBusinessZone().dateTimeFormatter(), _currentTech);
		if (_aJobTicket.isNew()) {
			_performNewTicketUpdating(initialTechNote);
		}
		if (!_aJobTicket.isNew()) {
			// A non-new ticket is checked for disallowed changes before any history is written, so
			// a rejected edit leaves no history entries.
			if (_techPerformedIllegalStatusChange()) {
				throw new IllegalTicketChangeException("You can only change the status of tickets that belong to you.");
			}
			if (_techPerformedIllegalTicketReassignment()) {
				// The previous tech is put back before throwing, so the ticket in memory does not
				// keep the refused assignment. The status check above throws without restoring
				// anything.
				_aJobTicket.setClientTech((Tech) _prevValuesDict.objectForKey(TECH_KEY));
				throw new IllegalTicketChangeException("You may only re-assign tickets to yourself.");
			}
			historyCreator.createHistoryEntries();
			// Child tickets closed along with this one are returned to the caller, who passes them
			// to saveChanges so their e-mails go out after the save.
			closedChildTickets = _aJobTicket.closeChildTicketsAndAddHistoryEntries(_currentTech);
		}
		
		// Close date, job time, last-updated time and cost are recomputed on every pass, for new
		// and existing tickets alike.
		_setCloseDateValue();
		_aJobTicket.updateJobTimeValue();
		_aJobTicket.setLastUpdated(new NSTimestamp());
		_aJobTicket.updateJobCost();
	
		// Runs after the new-ticket steps, so a ticket already given a tech by the closed-status
		// or assignJob path is left alone.
		_assignTicketToLeadTechIfNecessary(dialogMessageObject);
	
		// isInitialCreationOfTicket is tracked apart from isNew; only edits after creation get an
		// assignment history entry.
		if (!isInitialCreationOfTicket) {
			historyCreator.makeAssignmentHistoryEntry();
		}
		_resetStatusNotificationDatesIfDueDateChanged();
		// The updated flag is cleared unless the ticket was just reassigned. The reassigned marker
		// is then cleared so it affects only this pass.
		if (!_aJobTicket.isReassigned) {
			_aJobTicket.resetUpdatedFlag();
		}
		_aJobTicket.isReassigned = false;
		
		//If the current tech created the ticket, then he
		//probably doesn't need the updated flag set.
		if (isInitialCreationOfTicket) {
			// Example: a tech creates a ticket assigned to another tech, so the flag is set to
			// new-or-updated, while a tech creating a ticket for themselves keeps the flag cleared
			// above. With no current tech the flag is always set.
			if (_currentTech == null || (_currentTech != null && !MDSUtils.eoEqualsEo(_currentTech, _aJobTicket.clientTech()))) {
				_logger.debug("This is a new ticket for someone other than the current tech (" + (_currentTech == null ? "null" : _currentTech.displayName()) + ").  Setting the updated flag...");
				_aJobTicket.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_NEW_OR_UPDATED));
			}
		}

		_ticketApprovalHandler.checkForExistingApprovalAndCreateIfNecessary();

		//Check if hidden fields.
		ProblemType problemtype = _aJobTicket.problemtype();
		// When the request type hides the subject or the detail, that value is cleared rather than
		// stored. NumberHelper.booleanValue reads the stored number as the flag.
		if (problemtype != null) {
			if (NumberHelper.booleanValue(problemtype.hideSubject())) {
				_aJobTicket.setSubject(null);
			}
			if (NumberHelper.booleanValue(problemtype.hideDetail())) {
				_aJobTicket.setQuestionText(null);
			}
		}
		return closedChildTickets;
	}
	
//-----------------------------------------------------------------------	
	private SurveyResponse createSurveyResponseForTicket(JobTicket aJobTicket) {
		// Creates a survey response and links it in both directions to the ticket's survey, ticket
		// and client, and also sets the assigned tech on it. It expects the ticket to have a
		// survey and a client reporter. Any failure, such as one of these being null, is rethrown
		// as a RuntimeException, which saveChanges catches and reports.
		SurveyResponse surveyResponse = null;
		try {
			surveyResponse = new SurveyResponse();
			surveyResponse.setDeleted(new Integer(0));
			_ec.insertObject(surveyResponse);
			Survey survey = aJobTicket.survey();
			survey.addToSurveyResponses(surveyResponse);
			surveyResponse.setSurvey(survey);
			surveyResponse.setJobTicket(aJobTicket);
			aJobTicket.setSurveyResponse(surveyResponse);
			Client currentClient = aJobTicket.clientReporter();
			surveyResponse.setClient(currentClient);
			surveyResponse.setTech(aJobTicket.clientTech());
			currentClient.addToSurveyResponses(surveyResponse);
		} catch (Throwable t) {
			throw new RuntimeException("Unable to prepare survey for client.", t);
		}
		return surveyResponse;
	}

//-----------------------------------------------------------------------
	/**
	  * Saves the changes for the ticket in ec.
	  */
	public void saveChanges(
			DialogMessage dialogMessageObject,
			boolean sendEmail,
			boolean isInitialCreationOfTicket,
			NSArray closedChildTickets)
	{
		// Shorthand that sends e-mail, if asked, to the ticket's normal recipients, with no
		// override.
		saveChanges(dialogMessageObject, sendEmail,
				isInitialCreationOfTicket, closedChildTickets, false, null);
	}
	
	public void saveChanges(
			DialogMessage dialogMessageObject,
			boolean sendEmail,
			boolean isInitialCreationOfTicket,
			NSArray closedChildTickets,
			boolean overrideRecipients,
			EmailRecipientSettings emailRecipientsOverride)
	{
		// Read before the save so the e-mail step knows whether this save is the one that created
		// the ticket.
		boolean sendTicketCreationEmail = _aJobTicket.isNew();
		try {
			_logger.debug("TicketModificationHandler.saveChanges(): Saving changes to ec: " + _ec + "...");
			try {
				// The context is locked only around the database writes, and the finally block
				// unlocks it even if a save throws.
				_ec.lock();
				MDSDatabaseUtils.saveChangesToDatabase(_ec);
				MDSDatabaseUtils.invalidateObject(_aJobTicket);
				if (isInitialCreationOfTicket) {
					// On creation, a trailing empty tech note is removed and deleted after the
					// first save, and a second save stores that removal.
					if(_aJobTicket.technotes().count() > 0 && ((TechNote) _aJobTicket.technotes().lastObject()).isEmpty()) {
						TechNote emptyNote = (TechNote) _aJobTicket.technotes().lastObject();
						_aJobTicket.removeFromTechnotes(emptyNote);
						_ec.deleteObject(emptyNote);
						MDSDatabaseUtils.saveChangesToDatabase(_ec);
					}
					// When the assign-to override is visible for this ticket, the creator's choice
					// is stored on the current tech as the latest assign-to selection, which needs
					// a further save.
					if(TicketNewDetails.overrideVisibleForTicket(_aJobTicket)) {
						_currentTech.setLatestAssignToSelection(_aJobTicket.assignToTechCreator());
						MDSDatabaseUtils.saveChangesToDatabase(_ec);
					}
				}
				
			} finally {
				_ec.unlock();
			}
			dialogMessageObject.appendMessage("Ticket " + _aJobTicket.jobTicketId()
					+ " was saved successfully.", 1, false);
			if (sendEmail) {
				EmailResults emailResults = _aJobTicket.sendEmail(
						_currentTech, overrideRecipients, emailRecipientsOverride,
						sendTicketCreationEmail);
				// A survey invitation is counted only when the ticket e-mail actually went to the
				// client's primary address. The first invitation creates the response and stamps
				// its e-mail invitation date. Every invitation updates the latest date and the
				// count, then saves.
				if(clientReceivedSurveyInvitation(emailResults.toRecipients())) {
					SurveyResponse surveyResponse = _aJobTicket.surveyResponse();
					if(surveyResponse == null) {
						surveyResponse = createSurveyResponseForTicket(_aJobTicket);
						surveyResponse.setEmailInvitationDate(new NSTimestamp());
					}
					surveyResponse.setLatestInvitationDate(new NSTimestamp());
					surveyResponse.incrementInvitationCount();
					MDSDatabaseUtils.saveChangesToDatabase(_ec);
				}
				emailResults.addResultsToDialogMessage(dialogMessageObject);
			}
			
			// The old responsible party comes from the snapshot taken before this edit, so the
			// comparisons below can detect reassignment and escalation. The snapshot must
			// therefore exist before saveChanges runs.
			JobTicket.ResponsibleParty oldResponsibleParty =
				(JobTicket.ResponsibleParty) _prevValuesDict.objectForKey(RESPONSIBLE_PARTY_KEY);
			
			JobTicket.ResponsibleParty newResponsibleParty = _aJobTicket.responsibleParty();
			//--------------------------------------
			//Do APN notifications if this is a new ticket
			if (isInitialCreationOfTicket) {
				// On initial creation only, each tech in the responsible party's e-mail list gets
				// a new-ticket push notification.
				for (Tech aTech : _aJobTicket.responsibleParty().emailTechs()) {
					APNDeviceManager.sharedManager().sendNewTicketNotificationForUser(aTech, _aJobTicket, null);
				}
			}

			//--------------------------------------
			//If the ticket was reassigned, then send out a notification e-mail:
			if (!isInitialCreationOfTicket) {
				// A change in responsible party sends the reassignment e-mail here only when the
				// ticket is not escalated. Escalated tickets get the escalation e-mail below
				// instead, so a single save never sends both.
				if (!oldResponsibleParty.equals(newResponsibleParty)) {
					//If the ticket was escalated, then we send the Escalation E-Mail
					//later instead.
					if(!_aJobTicket.isEscalated()) {
						ReassignedEmailMessageDescriptor descriptor = new ReassignedEmailMessageDescriptor(_aJobTicket, _currentTech,
								oldResponsibleParty, newResponsibleParty);
						EmailResults reassignmentEmailResults = com.bravelin.whd.util.EmailMessageController.sendMessagesForDescriptor(
								descriptor,
								com.bravelin.whd.SmtpServer.smtpServerForProblemType(_aJobTicket.problemtype()));
						NSArray recipients = reassignmentEmailResults.toRecipients();
						if (!MDSUtils.isEmptyOrNullArray(recipients)) {
							dialogMessageObject.appendMessage("An E-Mail was sent to " + EmailUtils.recipientNamesToHtmlString(recipients, true) + " to notify of ticket reassignment.",
									1, false);
						}
					}
				}
				// Task run completion is refreshed only for edits after creation.
				updateTaskRun(_aJobTicket, _ec);
			}
			//--------------------------------------
			//If the ticket was escalated, then we send the Escalation E-Mail
			if (!oldResponsibleParty.equals(newResponsibleParty)) {
				if(_aJobTicket.isEscalated()) {
					EscalationEmailMessageDescriptor descriptor = new EscalationEmailMessageDescriptor(_aJobTicket,
							oldResponsibleParty, newResponsibleParty);
					EmailResults escalationEmailResults = com.bravelin.whd.util.EmailMessageController.sendMessagesForDescriptor(
							descriptor,
							com.bravelin.whd.SmtpServer.smtpServerForProblemType(_aJobTicket.problemtype()));
					
					NSArray recipients = escalationEmailResults.toRecipients();
					if (!MDSUtils.isEmptyOrNullArray(recipients)) {
						dialogMessageObject.appendMessage("An E-Mail was sent to " + EmailUtils.recipientNamesToHtmlString(recipients, true) + " to notify of ticket escalation.",
								1, false);
					}
				}
			}
			//--------------------------------------
			//Send e-mail of all closed child tickets
			if (!MDSUtils.isEmptyOrNullArray(closedChildTickets)) {
				// Each closed child ticket gets its own heading in the dialog, followed by its
				// e-mail results.
				Enumeration ticketsEnum = closedChildTickets.objectEnumerator();
				while (ticketsEnum.hasMoreElements()) {
					JobTicket aChildTicket = (JobTicket) ticketsEnum.nextElement();
					dialogMessageObject.appendMessage("Closed child ticket " + aChildTicket.jobTicketId() + ":", 1, false);
					EmailResults emailResults = aChildTicket.sendEmail(_currentTech, false);
					emailResults.addResultsToDialogMessage(dialogMessageObject);
				}
			}
			
			// Escalation state is cleared only after both e-mail checks have read it, so it
			// applies to a single save.
			_aJobTicket.setIsEscalated(false);
			_aJobTicket.setOldTechGrouplevel(null);

			//Everything was saved successfully, in case the ticket is still being used,
			//update the previous values dictionary:
			updatePrevValuesDict();
		} catch(Exception ex) {
			// Any failure after the save began, including e-mail errors, is logged and shown as an
			// error message instead of propagating. The finally block has already unlocked the
			// context by then.
			_logger.error("ERROR while saving ticket: " + ex, ex);
			dialogMessageObject.displayErrorMessage("There was a problem saving ticket " 
				+ (_aJobTicket == null ? "null" : "" + _aJobTicket.jobTicketId()) + ": "
				+ MDSUtils.escapeHTML(ex.toString()));
		}
		
	}
	
//-----------------------------------------------------------------------
	
	private void updateTaskRun(JobTicket aJobTicket, EOEditingContext ec) {
		// Marks the task run complete when it has at least as many tickets as its element count
		// and every one of them is closed or deleted. Once the count is reached but a ticket is
		// still open, completion is cleared. Example: element count 3 with three tickets, two
		// closed and one open, clears completion; with all three closed it is set. An empty ticket
		// list also clears it. Below the count nothing changes, but the context is still saved.
		if(aJobTicket.taskRun() != null) {
			boolean taskTicketsClosed = false;
			if(aJobTicket.taskRunTickets().count() >= aJobTicket.taskRun().elementCount().intValue()) {
				Collection<JobTicket> taskRunTickets = aJobTicket.taskRunTickets();
				for(JobTicket aTicket : taskRunTickets) {
					if(!aTicket.isClosedOrDeleted()) {
						taskTicketsClosed = false;
						break;
					} else {
						taskTicketsClosed = true;
					}
				}
				if(taskTicketsClosed) {
					aJobTicket.taskRun().setIsComplete(new Integer(1));
					aJobTicket.taskRun().setCompletionDate(new NSTimestamp());	
				} else {
					aJobTicket.taskRun().setIsComplete(null);
					aJobTicket.taskRun().setCompletionDate(null);
				}
			}
			MDSDatabaseUtils.saveChangesToDatabase(ec);
		}
	}
	
	/**
	 * True only when the ticket has a client reporter, its survey can be taken and the client's
	 * primary e-mail is among the recipients.
	 */
	private boolean clientReceivedSurveyInvitation(NSMutableArray<InternetAddress> recipients) {
		Client client = _aJobTicket.clientReporter();
		if(client != null && _aJobTicket.isSurveyTakeable()) {
			return EmailUtils.addressListContainsUserPrimaryEmail(recipients, client);
		}
		return false;
	}
	
//--------------------------------------------------------------------
	public static class NoTechTicketDeleteException extends TicketModificationException {
		public NoTechTicketDeleteException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
//--------------------------------------------------------------------
	/**
	  * Marks the current ticket as deleted and does various other
	  * miscellaneous actions.
	  * 
	  * @param dialogMessageObject the DialogMessage to which
	  * the display message should be appended
	  */
	public void deleteTicket(DialogMessage dialogMessageObject) throws NoTechTicketDeleteException {
		try {
			// The permission failure is thrown inside the try, so the catch below reports it
			// through the dialog instead of passing it to the caller.
			if(!_currentTech.ticketDeleteBoolean()) {
				throw new NoTechTicketDeleteException("Sorry, you do not have permission to delete tickets.");
			}
			// The ticket is deleted by setting its deleted flag. The survey response and approvals
			// are flagged the same way, while approval steps are removed from the context
			// outright.
			_aJobTicket.setDeleted(new Integer(1));
			
			//Detach all child tickets
			if(_aJobTicket.childTickets() != null) {
				Enumeration enumerator = _aJobTicket.childTickets().objectEnumerator();
				while (enumerator.hasMoreElements()) {
					JobTicket aChildTicket = (JobTicket) enumerator.nextElement();
					_aJobTicket.removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
					aChildTicket.setParent(null);
				}
			}

			if(_aJobTicket.surveyResponse() != null) {
				_aJobTicket.surveyResponse().setDeleted(new Integer(1));
			}
			
			for(TicketApproval approval : _aJobTicket.ticketApprovals()) {
				approval.setDeleted(new Integer(1));
				for(TicketApprovalStep approvalStep : approval.ticketApprovalSteps()) {
					_ec.deleteObject(approvalStep);
				}
			}
			
			// The delete history entry is created before the save, so the same save stores it
			// together with the deleted flag.
			TicketHistoryCreator historyCreator = new TicketHistoryCreator(_ec, _prevValuesDict, _aJobTicket, _aJobTicket.techBusinessZone().dateTimeFormatter(), _currentTech);
			historyCreator.makeDeleteTicketHistoryEntry();
			
			MDSDatabaseUtils.saveChangesToDatabase(_ec);

			MDSDatabaseUtils.invalidateObject(_aJobTicket);
			
			//Assume successful save since no exception was thrown.
			dialogMessageObject.appendMessage("The ticket was deleted successfully.", 1, false);
			
			//--------------------------------------
			//Send e-mail to current tech if the Preference is set
			if(new Integer(1).equals(_aJobTicket.preference().emailDeleteConfirmation())) {
				SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(_aJobTicket.problemtype());
				EmailResults emailResults = com.bravelin.whd.util.EmailMessageController.sendMessagesForDescriptor(
						new DeleteToTechOnlyEmailMessageDescriptor(_aJobTicket, _currentTech),
						smtpServer);
				emailResults.addResultsToDialogMessage(dialogMessageObject);
			}
			//--------------------------------------
		} catch(Exception ex) {
			_logger.error("Problem deleting ticket " + ex);
			dialogMessageObject.appendMessage("There was a problem deleting the ticket: " +
					MDSUtils.beautifiedMessageForThrowable(ex), 3, false);
		}

	}
	
//--------------------------------------------------------------------
	public static class TicketDetailNotProvidedException extends TicketModificationException {
		public TicketDetailNotProvidedException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
	public static class AssetInfoNotProvidedException extends TicketModificationException {
		public AssetInfoNotProvidedException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
	public static class ClientInfoNotProvidedException extends TicketModificationException {
		public ClientInfoNotProvidedException(String msgForDialogMessageObj) {
			super(msgForDialogMessageObj);
		}
	}
	
//--------------------------------------------------------------------
	/**
	  * Checks for any required values that have not been set. Throws
	  * an exception that specifies the value that has needs to be
	  * set.
	  * 
	  * @param ticketPermission The TicketPermission instance to
	  * determine what values the current tech must set.
	  * 
	  * @param translationDict The TicketEditHandler translation
	  * dict used to figure out the names of the custom fields.
	  */
	public void checkForRequiredValues(TicketPermission ticketPermission, NSDictionary translationDict)
			throws TicketDetailNotProvidedException, AssetInfoNotProvidedException, ClientInfoNotProvidedException
	{
		//Check if there is a missing ticket detail:
		if (_aJobTicket.problemtype() == null) {
			// Checks run in a fixed order and the first missing value wins: request type, a leaf
			// sub-type for this client, tech, location and department, then room, request detail,
			// client, and finally the permission's own required fields.
			throw new TicketDetailNotProvidedException("You must assign a Request Type.");
		}
		if(_aJobTicket.problemtype() != null) {
			if(!_aJobTicket.problemtype().isLeafForClient(
					_aJobTicket.clientReporter(), _currentTech,
					_aJobTicket.location(), _aJobTicket.department(), false)) {
				throw new TicketDetailNotProvidedException("You must choose a Sub-Request Type.");
			}
		}
		
		if(_needsRoom()) {
			throw new TicketDetailNotProvidedException("You must supply a Room.");
		}

		// Detail is demanded when the request type's hide flag is anything but 1 and its required
		// flag is exactly 1.
		if(!new Integer(1).equals(_aJobTicket.problemtype().hideDetail())
				&& new Integer(1).equals(_aJobTicket.problemtype().descriptionRequired()) 
				&& _aJobTicket.questionText() == null) {
			throw new TicketDetailNotProvidedException("You must include a Request Detail.");
		}
		
		// A missing client is an error only when the preference requires one.
		if (_aJobTicket.clientReporter() == null
				&& _aJobTicket.preference().ticketClientRequired().equals(new Integer(1))) {
			throw new ClientInfoNotProvidedException("You must assign a Client.");
		}

		try {
			ticketPermission.validateRequiredFields(_currentTech, _aJobTicket, translationDict);
		} catch (Permission.RequiredAttributeNotProvidedException e) {
			// The permission's exception is wrapped in a detail exception that keeps its message,
			// so callers handle one exception type for every missing field.
			throw new TicketDetailNotProvidedException(e.getMessage());
		}
	}
	
//--------------------------------------------------------------------
	/**
	  * Indicates whether the current tech has permission to edit
	  * the ticket.
	  */
	public static boolean techHasEditPermissions(Tech currentTech, JobTicket aJobTicket) {
		// Admins may always edit. A non-admin may edit an unassigned ticket, or any ticket when
		// unassignedTicketEditBoolean is set; otherwise an assigned ticket is editable only by its
		// own tech. Example: non-admin B without that setting, opening a ticket assigned to A,
		// gets false.
		if (!currentTech.isAdmin()) {
			if (aJobTicket.isAssigned() && !currentTech.unassignedTicketEditBoolean()) {
				return MDSUtils.eoEqualsEo(aJobTicket.clientTech(), currentTech);
			}
			return true;
		}
		return true;
	}

//--------------------------------------------------------------------
	private boolean _needsRoom() {
		Preference preference = _aJobTicket.preference();
		// Rooms count as in use for any value other than 0, including null, but a room is required
		// only when requireRoom is exactly 1. Example: useRooms null, requireRoom 1 and no room
		// gives true.
		boolean useRooms = !new Integer(0).equals(preference.useRooms());
		return (useRooms
				&& new Integer(1).equals(preference.requireRoom())
				&& _aJobTicket.room() == null);
		
	}
//--------------------------------------------------------------------
	/**
	  * Indicates whether the tech should not be allowed to change
	  * the status of a ticket due to the fact that he is not part
	  * of the Admin group and cannot edit unassigned ticket.
	  */
	private boolean _techPerformedIllegalStatusChange() {
		// Status is compared with equals here, unlike the reference comparison in
		// _setCloseDateValue. The change is rejected only when a non-admin who lacks edit
		// permission actually changed the status.
		return (!_currentTech.isAdmin() && !_aJobTicket.statustype().equals(_prevValuesDict.objectForKey(STATUS_KEY))
				&& !techHasEditPermissions(_currentTech, _aJobTicket));
	}
	
//--------------------------------------------------------------------
	/**
	  * Sets the close date and/or Survey takeable value for the
	  * ticket.
	  */
	private void _setCloseDateValue() {
		// The comparison with the snapshot is by reference. A status newly set to closed sets the
		// close date and survey eligibility. A status newly set to cancelled stamps the close date
		// now. A closed or cancelled status that did not change keeps its date.
		if (_aJobTicket.statustype().isClosedStatusType()
				&& _aJobTicket.statustype() != _prevValuesDict.objectForKey(STATUS_KEY)) {
			_aJobTicket.setCloseDateAndSurveyEligibility();
		} else if (_aJobTicket.statustype().isCancelledStatusType()
				&& _aJobTicket.statustype() != _prevValuesDict.objectForKey(STATUS_KEY)) {
			_aJobTicket.setCloseDate(new NSTimestamp());
		} else if (!_aJobTicket.statustype().isClosedStatusType()
				&& !_aJobTicket.statustype().isCancelledStatusType()) {
			_aJobTicket.setCloseDate(null);	
		}
	}
	
//--------------------------------------------------------------------	
	private void _assignTicketToLeadTechIfNecessary(DialogMessage dialogMessageObject) {
		// A ticket without a request type is left alone. When the ticket has no tech and its
		// request type has no tech group, the ticket goes to the lead tech and the dialog says so.
		if (_aJobTicket.problemtype() == null) {
			return;
		}
		if (_aJobTicket.clientTech() == null && _aJobTicket.problemtype().techgroup() == null) {
			Tech leadTech = _aJobTicket.leadTech();
			_aJobTicket.setClientTech(leadTech);
			String assignedToLeadTechMessage = "There is no tech group for request type \"" + _aJobTicket.problemtype().problemTypeName() + ".\" Assigned the ticket to " + leadTech.displayName() + " (the lead technician for this request type).<br><br>";
			dialogMessageObject.appendMessage(assignedToLeadTechMessage, 1, false);
		}
	}
	
//--------------------------------------------------------------------
	private void _performNewTicketUpdating(TechNote initialTechNote) {
		_aJobTicket.setDepartmentFromAssetOrClient();
		
		_setInitialServiceTimeEnabledFlag();
		
		// A ticket created already closed is assigned to its creator, gets a history entry, and
		// receives its close date and survey eligibility right away. Any other new ticket without
		// a tech is assigned through assignJob.
		if (MDSUtils.eoEqualsEo(_aJobTicket.statustype(), _aJobTicket.preference().statusTypeClosed())) {
			//New ticket has closed status, we assign it to the creator:
			_aJobTicket.setClientTech(_currentTech);
			//Need to add the closed ticket assignment history entry:
			_aJobTicket.createHistoryEntry(_ec, "New ticket status was " + _aJobTicket.statustype().statusTypeName()
					+ " at creation. Automatically assigned to creator " + _aJobTicket.clientTech().firstInitialAndLastName(),
					null, HistoryEntry.TECH_ASSIGNMENT);
			_aJobTicket.setCloseDateAndSurveyEligibility();
		} else {
			if (_aJobTicket.clientTech() == null) {
				_aJobTicket.assignJob();
			}
		}
		_aJobTicket.setLastReminderDate(new NSTimestamp());
		_aJobTicket.updateTaxRates();
		// A non-empty initial note counts as the first response if none is recorded yet. It also
		// marks the ticket updated unless the note's tech is the assigned tech.
		if (initialTechNote != null && !initialTechNote.isEmpty()) {
			initialTechNote.updateNoteCost();
			if (_aJobTicket.firstResponseDate() == null) {
				_aJobTicket.setAndLogFirstResponseDate(new NSTimestamp());
			}
			
			if (_aJobTicket.clientTech() == null || !MDSUtils.eoEqualsEo(initialTechNote.clientTech(), _aJobTicket.clientTech())) {
				_aJobTicket.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_NEW_OR_UPDATED));
			}
		}
	}
	
//--------------------------------------------------------------------
	/**
	  * Determines whether the current tech attempted to
	  * reassign the ticket illegally according to the following criteria:
	  * <ul>
	  * <li>The new tech group level is different (as he/she may have forwarded it)
	  * <li>The current tech re-assigns the ticket from someone to no one. (if
	  * 	ticket was not originally assigned, doesn't matter).
	  * <li>The current tech attempts to assign the ticket to someone else,
	  * 	and the tech group does not have the "allow reassign" option checked.
	  * </ul>
	  */
	private boolean _techPerformedIllegalTicketReassignment() {
		// Admins and techs whose reassign setting is exactly 1 are never blocked. For other techs,
		// a change of tech group level is treated as a forward and allowed. Otherwise it is
		// illegal to clear an existing tech, or to move the ticket to a tech who is neither the
		// previous tech nor oneself. Example: on a ticket of A, non-admin B without reassign who
		// sets the tech to C at the same level gets true; setting it to B gets false.
		if (!_currentTech.isAdmin()) {
			if (!_allowTechReassign()) {
				Tech prevTech = (Tech) _prevValuesDict.objectForKey(TECH_KEY);
				TechGroupLevel prevLevel = (TechGroupLevel) _prevValuesDict.objectForKey(TECH_GROUP_LEVEL_KEY);
				TechGroupLevel currentLevel = _aJobTicket.techGroupLevel();
				if (!MDSUtils.eoEqualsEo(prevLevel, currentLevel)) {
					//Tech forwarded ticket.
					return false;
				}
				return ((_aJobTicket.clientTech() == null && prevTech != null)
					|| (_aJobTicket.clientTech() != null && !_aJobTicket.clientTech().equals(prevTech)
						&&  !MDSUtils.eoEqualsEo(_aJobTicket.clientTech(), _currentTech)));
			}
		}
		return false;
	}
	
//--------------------------------------------------------------------
	/**
	  * Resets the last yellow and/or red notification date if
	  * the due date has changed enough
	  * to make one of the previous notifications invalid.
	  */
	private void _resetStatusNotificationDatesIfDueDateChanged() {
		// The preference values are treated as hours and turned into milliseconds with long
		// arithmetic, so large values do not overflow an int. Each notification date is cleared
		// when the due date lies further out than now plus its interval. Example: a yellow
		// interval of 24 hours and a due date 30 hours away clears the yellow date.
		long reminderIntervalYellow = _aJobTicket.preference().statusYellow().intValue() * 60L * 60L * 1000L;
		long reminderIntervalRed = _aJobTicket.preference().statusRed().intValue() * 60L * 60L * 1000L;
		long currentTime = new NSTimestamp().getTime();
		
		long cutOffTime = currentTime + reminderIntervalYellow;
		if (cutOffTime < _aJobTicket.dueDate().getTime()) {
			_aJobTicket.setStatusYellowNotificationDate(null);
		}
		cutOffTime = currentTime + reminderIntervalRed;
		if (cutOffTime < _aJobTicket.dueDate().getTime()) {
			_aJobTicket.setStatusRedNotificationDate(null);
		}
	}
	
//-----------------------------------------------------------------------
	/**
	  * Indicates whether the tech group for the current tech allows
	  * the current tech to perform re-assignment on tickets.
	  */
	private boolean _allowTechReassign() {
		// Only an exact 1 allows reassigning; null or any other value does not.
		return new Integer(1).equals(_currentTech.techReassign());
	}
	
//--------------------------------------------------------------------
	private void _setInitialServiceTimeEnabledFlag() {
		// Service time is on only when the ticket has a location with time blocks and service time
		// enabled; otherwise it is set to 0 rather than left null.
		if(_aJobTicket.location() != null && _aJobTicket.location().hasTimeBlocksAndServiceTimeEnabled()) {
			_aJobTicket.setServiceTimeEnabled(new Integer(1));
		} else {
			_aJobTicket.setServiceTimeEnabled(new Integer(0));
		}
	}
}
