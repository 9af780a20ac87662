/*
 * Shows a client's helpdesk tickets as a paged list and lets the user open one for review or
 * update, take or view its survey, print an invoice, or resolve or reopen it from an emailed link.
 * search() combines the qualifiers into one AND and fetches JobTicket rows newest first. It then
 * filters by problem type in memory and loads listDG, paged by the user's maxTicketDisplay. On
 * each render, appendToResponse picks up the session's viewTicketId once and passes it to
 * showTicketForTicketId. That method checks the ticket, then acts on the session's resolveTicket
 * and takeSurvey flags. The action methods toggle showSurvey, viewSurveyOnly, editMode and list
 * visibility, which decide what the page shows.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import org.apache.log4j.Logger;

public class HelpHistory extends ListComponent {

	protected static Logger _logger = LoggerUtils.getLogger(HelpHistory.class);

	public Client 				aClient;
	public String 				callBackAction;
	public JobTicket 			aJobTicket;
	public WODisplayGroup		jobTicketDG;
	public JobTicket	 		aTicketToEdit;
	public boolean				editMode;
	public NSArray				clientTickets;
	public boolean				resetDetail;	
	/**
	 * Both field initializers read the session once, when the component is built, and keep those
	 * objects for the component's life.
	 */
	public Preference       	aPreference 			= ((Session)session()).aPreference();	
	public Client				currentUser 			= ((Session)session()).currentClient();
	public boolean				billingOptionsVisible;
	/**
	 * The base column count for full-width rows; search() rebuilds it from this same base on every
	 * run.
	 */
	public int					colspan 				= 6;
	public StatusType			aStatusType;
	public ProblemType			aProblemType;
	public ProblemType			selectedProblemType;
	public StatusType			selectedStatusType;
	public String				searchText;
	public String				lastName;
	public Integer				ticketNumber;
	public String				boxTopLabel;
	public boolean				editNote;

	/** Boolean to track if the "Reopen" action was triggered
		by an email notification link. */
	public boolean				settingUnresolvedFromEmailTicket = false;

	/**
	 * Holds the fetch specification built by the most recent search().
	 */
	public EOFetchSpecification ticketFetchSpec;

	public SurveyResponse		aSurveyResponse;
	/** Boolean used by the UI to show the SurveyResponseEdit component */
	public boolean 				showSurvey = false;
	public boolean 				viewSurveyOnly = false;

	
	/**
	 * The session's default editing context, captured at construction; the reopen branch of
	 * showTicketForTicketId writes its history entry here.
	 */
	private EOEditingContext 	_ec = session().defaultEditingContext();

  private NSDictionary _translationDict;

  /**
   * Fetched lazily from the session and cleared at the start of every appendToResponse, so each
   * render reads the session's current dictionary.
   */
  public NSDictionary translationDict()
  {
    if(_translationDict == null) {
      _translationDict = ((Session)session()).translationDict();
    }
    return _translationDict;
  }

	public HelpHistory(WOContext context) {
		super(context);
		// The first row of the list is drawn shaded.
		rowColorGenerator.setStartRowShaded(true);
	}

	public int	maxDisplay() {
		return currentUser.maxTicketDisplay().intValue();
	}

	/**
	 * Caps the preference at 100 rows: a preference of 250 gives 100, and 40 gives 40.
	 */
	public Number maxBatchSize() {
		Number prefMax = aPreference.maxBatchSize();
		return new Integer(Math.min(prefMax.intValue(), 100));
	}

	/**
	 * Saves only when the value really changes, so resubmitting the same page size does not write
	 * to the database; the save goes through the user's own editing context.
	 */
	public void	setMaxDisplay(Number value) {
		if (!currentUser.maxTicketDisplay().equals(value)) {
			currentUser.setMaxTicketDisplay(value);
			currentUser.editingContext().saveChanges();
		}
	}


	/**
	 * The cost column appears only for admins when billing is on, and then only if at least one
	 * admin location, or failing that one admin department, grants "costVisible".
	 */
	public boolean	showCostColumn() {
		boolean	showColumn = false;
		if (isAdmin() && aPreference.billingEnabledBoolean()) {
			NSMutableArray<Location> locationsWithPermissionEnabled = currentUser.adminContactLocationsWithPermissionEnabled("costVisible");
			if (locationsWithPermissionEnabled.count() > 0 ) {
				showColumn = true;
			} else {
				NSMutableArray<Department> departmentsWithPermissionEnabled = currentUser.adminContactDepartmentsWithPermissionEnabled("costVisible");
				if (departmentsWithPermissionEnabled.count() > 0) {
					showColumn = true;
				}
			}
		}
		return showColumn;
	}

	/**
	 * Checked per row: true when the ticket's location or its department is among those granting
	 * the current user "costVisible". Either match is enough, and a ticket with neither gives
	 * false.
	 */
	public boolean	costVisible() {
		boolean	costVisible = false;
		if (aJobTicket().location() != null) {
			NSMutableArray<Location> locationsWithPermissionEnabled = currentUser.adminContactLocationsWithPermissionEnabled("costVisible");
			if (MDSUtils.eoArrayContainsEo(locationsWithPermissionEnabled, aJobTicket().location())) {
				costVisible = true;
			}
		}
		if (aJobTicket().department() != null) {
			NSMutableArray<Department> departmentsWithPermissionEnabled = currentUser.adminContactDepartmentsWithPermissionEnabled("costVisible");
			if (MDSUtils.eoArrayContainsEo(departmentsWithPermissionEnabled, aJobTicket().department())) {
				costVisible = true;
			}
		}
		return costVisible;
	}

	public boolean	showTimeColumn() {
		// The location flag must equal exactly Integer 1; null or any other value hides the time
		// column.
		return (currentUser.location() != null) && (new Integer(1).equals(currentUser.location().noteTimeVisible()));
	}

	public boolean isAdmin() {
		return currentUser.isDepartmentAdminContact() || currentUser.isLocationAdminContact();
	}


	/**
	 * Computed once per component instance by clientTicketsHaveSurveys() and never reset, so the
	 * survey column decision holds for as long as the component lives.
	 */
	private Boolean _showSurveyColumn = null;
	private static final boolean _USE_CLIENT_SECONDARY_EMAIL = true;

	public boolean showSurveyColumn() {
		if (_showSurveyColumn == null) {
			_showSurveyColumn = new Boolean(clientTicketsHaveSurveys());
		}
		return _showSurveyColumn.booleanValue();
	}

	public void takeValuesFromRequest(WORequest request, WOContext context)
	{
		super.takeValuesFromRequest(request,context);
	}

	/**
	 * Loads and checks the requested ticket, then applies the session's resolve or reopen request.
	 * On any failure it shows a localized error and leaves aJobTicket null, so none of the later
	 * steps run.
	 */
	private void showTicketForTicketId(Number viewTicketId) {
		// Cleared first so that every failure path below ends with no ticket selected.
		aJobTicket = null;
		boolean foundTicket = false;
		if (viewTicketId != null) {
			try {
				// Any exception from the refreshed fetch is treated as "ticket not found" and
				// reported with the requested id.
				aJobTicket = JobTicket.refreshedJobTicketForId(ec(), viewTicketId.intValue());
				foundTicket = true;
			} catch (Exception e) {
				_logger.error("Error while fetching job ticket: " + e, e);
				String msg = (String)translationDict().objectForKey("login.msg.couldNotFindTicket");
				msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
				dialogMessageObject().displayErrorMessage(msg);
				aJobTicket = null;
			}
			if (foundTicket) {
				// Only a deleted value of exactly 1 counts as deleted; null or 0 lets the ticket
				// through.
				if (new Integer(1).equals(aJobTicket.deleted())) {
					String msg = (String)translationDict().objectForKey("login.msg.ticketDeleted");
					msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
					dialogMessageObject().displayErrorMessage(msg);
					aJobTicket = null;
				} else {
					Client currentUser = ((Session)session()).currentClient();
					// The reporter may always view their own ticket; anyone else needs admin scope
					// over the ticket's location or department.
					if (!currentUser.equals(aJobTicket.clientReporter())) {
						// Check to see if this admin has permission to look at tickets for the client who reported the fetched ticket.
						boolean hasPermissionToView = false;
						if (currentUser.isLocationAdminContact() && currentUser.adminContactLocations().containsObject(aJobTicket.location())) {
							hasPermissionToView = true;
						} else if (currentUser.isDepartmentAdminContact() && currentUser.adminContactDepartments().containsObject(aJobTicket.department())) {
							hasPermissionToView = true;
						}
						if (!hasPermissionToView) {
							String msg = (String)translationDict().objectForKey("login.msg.ticketBelongsToOtherClient");
							msg = LocalizationUtils.replaceVar(msg, 1, viewTicketId);
							dialogMessageObject().displayErrorMessage(msg);
							aJobTicket = null;
						}
					}
				}
			}
			// Three states: null means no status request, TRUE means close, and FALSE means
			// reopen. This block only picks and announces the action; the change itself happens in
			// the block below.
			Boolean resolveTicketObj = ((Session)session()).resolveTicket;
			final int ABORT = 1;
			final int REOPEN = 2;
			final int CLOSE = 3;
			int action = -1;
			// Decision table: a closed or cancelled ticket with TRUE gives CLOSE and clears the
			// flag, so it is not closed again. With FALSE it gives REOPEN if reopening is enabled,
			// otherwise ABORT. An open ticket gives CLOSE for TRUE and REOPEN for FALSE. Example:
			// a closed ticket, FALSE, reopen enabled gives REOPEN, and the flag stays set so the
			// status change below runs.
			if (aJobTicket != null && resolveTicketObj != null) {
				Preference aPreference = ((Session)session()).aPreference();
				final boolean reopenEnabled = (new Integer(1).equals(aPreference.ticketReopenEnabled()));
				boolean resolveTicket = resolveTicketObj.booleanValue();
				if (aJobTicket.isClosedOrCancelled()) {
					if (resolveTicket) {
						// The ticket is already closed. Clear the resolveTicket
						// flag so as not to result in an infinite loop.
						action = CLOSE;
						((Session)session()).resolveTicket = null;
					} else if (reopenEnabled) {
						action = REOPEN;
					} else {
						// Reopening of tickets won't work, abort the attempt.
						action = ABORT;
					}
				} else {
					if (resolveTicket) {
						// User wants to close the ticket, it's still open ...
						action = CLOSE;
					} else {
						action = REOPEN;
					}
				}
				// Each message takes the ticket id as placeholder 1 and a status name as
				// placeholder 2.
				String msg;
				switch (action) {
					case ABORT:
						msg = (String)translationDict().objectForKey("login.msg.ticketStatusChangeAbort");
						msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
						msg = LocalizationUtils.replaceVar(msg, 2, aJobTicket.statustype().statusTypeName());
						dialogMessageObject().displayErrorMessage(msg);
						((Session)session()).resolveTicket = null;
						// ABORT clears the flag, so the block below skips the status change and
						// falls through to the survey or edit path.
						break;
					case REOPEN:
						msg = (String)translationDict().objectForKey("login.msg.ticketStatusReopened");
						msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
						msg = LocalizationUtils.replaceVar(msg, 2, aPreference.ticketReopenStatus().statusTypeName());
						dialogMessageObject().displayInfoMessage(msg);
						break;
					case CLOSE:
						msg = (String)translationDict().objectForKey("login.msg.ticketStatusClosed");
						msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
						msg = LocalizationUtils.replaceVar(msg, 2, aPreference.statusTypeClosed().statusTypeName());
						dialogMessageObject().displayInfoMessage(msg);
						break;
				}
			}
		}
		// Does the actual status change when resolveTicket is still set. Otherwise it opens the
		// survey, or the ticket detail.
		if (aJobTicket != null) {
			Boolean resolveTicket = ((Session)session()).resolveTicket;
			if (resolveTicket != null) {
				// the user clicked on either a "resolve" or "reopen" link.
				if (resolveTicket.booleanValue()) {
					// The old status is captured before the change so the history entry can name
					// both statuses.
					StatusType statusTypeBeforeChange = aJobTicket.statustype();
					aJobTicket.setStatustype(aPreference.statusTypeClosed());
					aJobTicket.setLastUpdated(new NSTimestamp());
					aJobTicket.setCloseDateAndSurveyEligibility();
					aJobTicket.createHistoryEntry(ec(),
										"Status changed from " + statusTypeBeforeChange.statusTypeName() +
										" to " + aPreference.statusTypeClosed().statusTypeName(),
										currentUser);
					// Close any child tickets and add history entries for them.
					NSArray<JobTicket> closedChildTickets = aJobTicket.closeChildTicketsAndAddHistoryEntries(null);
					// The close and its history are saved before any email is sent, so a mail
					// failure, which is only logged, cannot undo the status change.
					ec().saveChanges();
					try {
						HelpdeskUser currentUser = ((Session)session()).currentUser();
						SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aJobTicket.problemtype());
						// The notification descriptor receives the session's current user cast to
						// Client.
						EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aJobTicket, (Client)currentUser, null), smtpServer);
						if (!MDSUtils.isEmptyOrNullArray(closedChildTickets)) {
							for (JobTicket childTicket : closedChildTickets) {
								EmailResults results = childTicket.sendEmail(null, false);
								EmailUtils.logEmailResults(results);
							}
						}
						// A second save stores any changes made while the notifications were sent.
						ec().saveChanges();
					} catch (Exception ex) {
						_logger.error("Could not send Email: ", ex);
					}
				} else {
					StatusType typeBeforeChange = aJobTicket.statustype();
					// A ticket with no status is described as coming from the closed status, for
					// the history text only.
					if (typeBeforeChange == null) {
						typeBeforeChange = aPreference.statusTypeClosed();						
					}
					// No save happens here; the reopen status and its history entry stay pending
					// in _ec while the ticket opens in edit mode with editNote set.
					aJobTicket.setStatustype(aPreference.ticketReopenStatus());
					aJobTicket.createHistoryEntry(_ec, "Status changed from " + typeBeforeChange.statusTypeName() +
											" to " + aPreference.ticketReopenStatus().statusTypeName(),
											currentUser);
					settingUnresolvedFromEmailTicket = true;
					editNote = true;
					_logger.debug("Setting resetDetail to true...");
					resetDetail = true;
					editTicket(aJobTicket);
				}
			} else if (((Session)session()).takeSurvey) {
				// A survey was requested: take it (a response made by the e-mail invitation is
				// reused), or view the completed response
				if (!aJobTicket.isSurveyCompleted()) {
					// An incomplete survey opens for answering, and a completed one opens
					// read-only.
					takeSurvey();
				} else {
					viewSurvey();
				}
			} else {
				editTicket(aJobTicket);
			}
		}
	}

	// Displays the ticket requested through the session, if any.
	public void appendToResponse(WOResponse response, WOContext context) {
		// Forces translationDict() to reread the session's dictionary on this render.
		_translationDict = null;
		Integer viewTicketId = ((Session)session()).viewTicketId;
		// The session's viewTicketId is cleared right after use, so reloading the page does not
		// repeat the lookup or the status change.
		if (viewTicketId != null) {
			showTicketForTicketId(viewTicketId);
			((Session)session()).viewTicketId = null;
		}
		super.appendToResponse(response, context);
	}

	public Client 				aClient() {
		return aClient;
	}
	public void setAClient(Client  newAClient) {
		aClient = newAClient;
	}

	/**
	 * Works as a one-shot trigger: setting it true shows the list, runs search() and resets the
	 * flag at once.
	 */
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		if (defaultAction) {
			setListVisible(true);
			search();
			defaultAction = false;
		}
	}

	/**
	 * Rebuilds qualifierArray from scratch on each call, so earlier search terms never carry over.
	 */
	public WOComponent search() {
		// A batch size of 0 turns paging off while the results are assembled; the user's page size
		// is applied again at the end.
		listDG.setNumberOfObjectsPerBatch(0);
		qualifierArray = new NSMutableArray();
		qualifierArray.addObject(ERXQ.equals("subscriber", ((Session)session()).subscriber()));
		// A null value or 0 both count as "not deleted", and the next line treats "isPrivate" the
		// same way.
		qualifierArray.addObject(ERXQ.or(new EOQualifier[]{ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0))}));
		qualifierArray.addObject(ERXQ.or(new EOQualifier[]{ERXQ.isNull("isPrivate"), ERXQ.equals("isPrivate", new Integer(0)) }));
		// Non-admins see only the tickets they reported themselves.
		if (!isAdmin()) {
			qualifierArray.addObject(ERXQ.equals("clientReporter", currentUser));
		}
		if (ticketNumber != null) {
			qualifierArray.addObject(ERXQ.equals("jobTicketId", ticketNumber));
		}
			if (selectedStatusType != null) {
				qualifierArray.addObject(ERXQ.equals("statustype", selectedStatusType));
			}
			if (searchText != null) {
				// Every word of searchText must appear in the question text, or every word in the
				// subject.
				EOQualifier searchTextQualifier = ERXQ.or(new EOQualifier[]{ERXQ.containsAll("questionText", searchText), ERXQ.containsAll("subject", searchText)});
				qualifierArray.addObject(searchTextQualifier);
			}
			if (lastName != null) {
				qualifierArray.addObject(ERXQ.contains("clientReporter.lastName", lastName));
			}

			// Each admin scope of aClient adds its own OR with "reported by current user". These
			// ORs are ANDed together, so a location admin who also has a role sees only tickets
			// that pass both scopes, apart from tickets they reported.
			if (aClient.isLocationAdminContact()) {
				qualifierArray.addObject(ERXQ.or(new EOQualifier[]{
					ERXQ.in("location", aClient.adminContactLocations()),
					ERXQ.equals("clientReporter", currentUser)
				}));
			}
			if (aClient.isDepartmentAdminContact() && aPreference.useDepartmentsBoolean()) {
				qualifierArray.addObject(ERXQ.or(new EOQualifier[]{
					ERXQ.in("department", aClient.adminContactDepartments()),
					ERXQ.equals("clientReporter", currentUser)
				}));
			}
			if (aClient.adminContactRole() != null) {
				qualifierArray.addObject(ERXQ.or(new EOQualifier[]{
					ERXQ.in("problemtype", aClient.adminContactRole().problemTypes()),
					ERXQ.equals("clientReporter", currentUser)
				}));
			}

		ERXAndQualifier fetchQualifier = new ERXAndQualifier(qualifierArray);
		ticketFetchSpec = new ERXFetchSpecification("JobTicket", fetchQualifier, null, false, false, null);
		ticketFetchSpec.setRefreshesRefetchedObjects(true);
		ticketFetchSpec.setPrefetchingRelationshipKeyPaths(new NSArray(new String[]{"technotes", "clientnotes"}));
		// Sorting by descending id before the fetch limit means the limit keeps the newest
		// tickets.
		EOSortOrdering ticketOrder = EOSortOrdering.sortOrderingWithKey("jobTicketId", EOSortOrdering.CompareDescending);
		NSArray<EOSortOrdering> orderings = new NSArray(ticketOrder);
		ticketFetchSpec.setSortOrderings(orderings);
		// Specify a maximum number of results.
		Number fetchLimit = ((Session)session()).aPreference().maxFetchResults();
		// With no maxFetchResults preference, no fetch limit is set.
		if (fetchLimit != null) {
			ticketFetchSpec.setFetchLimit(fetchLimit.intValue());
		}
		NSArray fetchResults = ec().objectsWithFetchSpecification(ticketFetchSpec);
		NSMutableArray clientTickets = fetchResults.mutableClone();
		// Rebuilt from 6 each time: +2 for admins and +1 for each optional column. Example: an
		// admin with cost and attachment columns gets 6+2+1+1 = 10.
		colspan = 6;
		if (isAdmin()) {
			colspan += 2;
		}
		if (showCostColumn()) {
			colspan++;
		}
		if (showTimeColumn()) {
			colspan++;
		}
		if (aPreference.ticketAttachmentsBoolean()) {
			colspan++;
		}
		if (showSurveyColumn()) {
			colspan++;
		}
		if (aPreference.showReferenceableUrlIconsBoolean()) {
			colspan++;
		}
		listDG.setObjectArray(clientTickets);
		// The list is loaded first and then read back through displayedObjects(). The problem-type
		// filter, which also matches child types, runs in memory after the fetch limit, so it can
		// return fewer rows than the limit.
		NSArray results = listDG.displayedObjects();
		if (selectedProblemType != null) {
			results = EOQualifier.filteredArrayWithQualifier(results, selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
		}
		listDG.setObjectArray(results);

		// sortDescending is reset before numberSort(), so every new search starts from the same
		// ticket-number ordering.
		sortDescending = false;
		numberSort();
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		rowColorGenerator.setStartRowShaded(true);
		return null;
	}

	/**
	 * Clears every filter and empties the list; no new fetch runs until the next search().
	 */
	public WOComponent clearSearchParameters() {
		searchText = null;
		selectedProblemType = null;
		selectedStatusType = null;
		lastName = null;
		ticketNumber = null;
		listDG.setObjectArray(NSArray.EmptyArray);
		return null;
	}

	public String	callBackAction() {
		return callBackAction;
	}
	public void setCallBackAction(String newCallBackAction) {
		callBackAction = newCallBackAction;
	}
	public JobTicket	aJobTicket() {
		return aJobTicket;
	}
	public void setAJobTicket(JobTicket  newAJobTicket) {
		aJobTicket = newAJobTicket;
	}
	public JobTicket	aTicketToEdit() {
		return aTicketToEdit;
	}
	public void setATicketToEdit(JobTicket  newATicketToEdit) {
		aTicketToEdit = newATicketToEdit;
	}
	/**
	 * The row action uses the ticket bound by the list repetition.
	 */
	public WOComponent editTicket() {
		return editTicket(aJobTicket());
	}

	/**
	 * Picks read-only or edit mode in this order. A closed ticket with reopening disabled is
	 * read-only. A ticket reported by someone else, compared by reference, is read-only unless its
	 * location or department grants "adminTicketEdit". A status that prompts for resolution
	 * confirmation is read-only with the confirmation label. Anything else opens in edit mode.
	 */
	public WOComponent editTicket(JobTicket aJobTicket) {
		boxTopLabel = (String)translationDict().objectForKey("lbl.ticketReview");
		if (aJobTicket.isClosedOrCancelled() && !new Integer(1).equals(aPreference.ticketReopenEnabled())) {
			setEditMode(false);
		} else if (aJobTicket.clientReporter() != ((Session)session()).currentUser()) {
			// Check here to see if the current user has admin permissions allowing ticket editing.
			setEditMode(false);
			if (aJobTicket.location() != null) {
				NSMutableArray<Location> locationsWithPermissionEnabled = currentUser.adminContactLocationsWithPermissionEnabled("adminTicketEdit");
				if (MDSUtils.eoArrayContainsEo(locationsWithPermissionEnabled, aJobTicket.location())) {
					setEditMode(true);
				}
			}
			if (aJobTicket.department() != null) {
				NSMutableArray<Department> departmentsWithPermissionEnabled = currentUser.adminContactDepartmentsWithPermissionEnabled("adminTicketEdit");
				if (MDSUtils.eoArrayContainsEo(departmentsWithPermissionEnabled, aJobTicket.department())) {
					setEditMode(true);
				}
			}
		} else if (aJobTicket.statustype().promptForResolutionConfirmationBoolean()) {
			setEditMode(false);
			boxTopLabel = (String)translationDict().objectForKey("lbl.confirmResolution");
		} else {
			setEditMode(true);
		}
		if (editMode()) {
			// Edit mode always ends with the update label, replacing the review or confirmation
			// label set above.
			boxTopLabel = (String)translationDict().objectForKey("lbl.ticketUpdate");
		}
		// The chosen label takes the ticket id as placeholder 1.
		boxTopLabel = LocalizationUtils.replaceVar(boxTopLabel, 1, aJobTicket.jobTicketId().toString());
		setATicketToEdit(aJobTicket);
		resetDetail = true;
		// Hides the list so the detail view for aTicketToEdit is shown.
		setListVisible(false);
    	return null;
	}


	public boolean editMode() {
		return editMode;
	}
	public void setEditMode(boolean newEditMode) {
		editMode = newEditMode;
	}

	public WOComponent	cancelConfirm(){
		// Hands control back to the parent through the action named in callBackAction.
		performParentAction(callBackAction);
	    return null;
	}

	/**
	 * Builds the Invoice page around a display group holding only this ticket; ticket 1042 gives
	 * the file name "Invoice_1042".
	 */
	public WOComponent invoicePDF(){
	    Invoice nextPage = (Invoice) pageWithName("Invoice");
		WODisplayGroup singleTicketDG = new WODisplayGroup();
		singleTicketDG.insertObjectAtIndex(aJobTicket(), 0);
		nextPage.setTicketDG(singleTicketDG);
		nextPage.setFileName("Invoice_" + aJobTicket.jobTicketId().toString());
		return nextPage;
	}

	/**
	 * Each sort action resets the column header flags and marks its own column. It sorts listDG by
	 * its key, some with reportDate as the second key, and then applies the user's page size
	 * again.
	 */
	public WOComponent	numberSort() {
		resetColumnHeaders();
		col1 = true;
		clientSort(listDG, "jobTicketId", null, null);
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}

	public WOComponent	dateSort() {
		resetColumnHeaders();
		col2 = true;
		clientSort(listDG, "reportDate", null, null);
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}

	public WOComponent	updateSort() {
		resetColumnHeaders();
		col5 = true;
		clientSort(listDG, "lastUpdated", null, null);
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}

	public WOComponent	statusSort() {
		resetColumnHeaders();
		col3 = true;
		clientSort(listDG, "statustype.displayOrder", "reportDate", null);
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}

	public WOComponent	clientSort() {
		resetColumnHeaders();
		col4 = true;
		clientSort(listDG, "clientReporter.lastName", "reportDate", null);
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}

	public WOComponent	timeSort() {
		resetColumnHeaders();
		col6 = true;
		clientSort(listDG, "jobTimeFromTechNotes", "reportDate", null);
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}

	public WOComponent	problemTypeSort() {
		resetColumnHeaders();
		col7 = true;
		clientSort(listDG, "problemtype.detailDisplayName", "reportDate", null);
		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}

	/** Called when the user clicks on the "Take Survey" link in
		a particular row.
	 */
	public WOComponent takeSurvey() {
		// An existing response, such as one started from the e-mail invitation, is reused;
		// otherwise a new unsaved one is created. Nothing is saved until submitSurveyResponse(),
		// and cancelSurveyResponse() discards it.
		Survey surveyForTicket = aJobTicket.survey();
		if (surveyForTicket != null) {
			aSurveyResponse = aJobTicket.surveyResponse();
			if (aSurveyResponse == null) {
				aSurveyResponse = createSurveyResponseForTicket(aJobTicket);
			}
			showSurvey = true;
			viewSurveyOnly = false;
			setListVisible(false);
			showMessage = false;
		} else {
			// The link should not be offered for a ticket without a survey.
			_logger.warn("INTERNAL ERROR: HelpHistory.takeSurvey() action called for a ticket without a survey.");
		}
		return null;
	}

	/**
	 * Inserts the response and links both sides of each relationship: the survey, the ticket, the
	 * session's current client and the ticket's clientTech. It starts with a deleted value of 0.
	 */
	private SurveyResponse createSurveyResponseForTicket(JobTicket jobTicket) {
		SurveyResponse surveyResponse = new SurveyResponse();
		surveyResponse.setDeleted(new Integer(0));
		ec().insertObject(surveyResponse);
		Survey surveyForTicket = jobTicket.survey();
		surveyForTicket.addToSurveyResponses(surveyResponse);
		surveyResponse.setSurvey(surveyForTicket);
		surveyResponse.setJobTicket(jobTicket);
		jobTicket.setSurveyResponse(surveyResponse);
		Client currentClient = ((Session)session()).currentClient();
		surveyResponse.setClient(currentClient);
		currentClient.addToSurveyResponses(surveyResponse);
		surveyResponse.setTech(jobTicket.clientTech());
		return surveyResponse;
	}

	/** Called when the user clicks on the "Change survey" link in
		a particular row.
	 */
	public WOComponent changeSurvey() {
		// Opens the ticket's existing response for editing rather than creating a new one.
		aSurveyResponse = aJobTicket.surveyResponse();
		showSurvey = true;
		viewSurveyOnly = false;
		setListVisible(false);
		return null;
	}

	/** Called when the user cancels the survey response.
	 */
	public WOComponent cancelSurveyResponse() {
		// Reverting discards every unsaved change in the editing context, not only the survey
		// response.
		ec().revert();
		showSurvey = false;
		viewSurveyOnly = false;
		setListVisible(true);
		showMessage = false;
		return null;
	}

	/** Called when the user clicks on the "Submit" button in
		the SurveyResponseEdit component.
	 */
	public WOComponent submitSurveyResponse() {
		// Saves every pending change in the editing context, including a newly created response
		// and its links.
		ec().saveChanges();
		showSurvey = false;
		viewSurveyOnly = false;
		setListVisible(true);
		showMessage = false;
		return null;
	}

	/** Called when the user clicks on the "View Survey" link in
		a particular row.
	 */
	public WOComponent viewSurvey() {
		aSurveyResponse = aJobTicket.surveyResponse();
		showSurvey = true;
		viewSurveyOnly = true;
		setListVisible(false);
		return null;
	}

	/** Called when the user clicks on the "OK" button in
		the SurveyResponseEdit component while in view-only mode.
	 */
	public WOComponent doneViewingSurvey() {
		showSurvey = false;
		viewSurveyOnly = false;
		setListVisible(true);
		showMessage = false;
		return null;
	}

	/** Utility method that executes a fetch using the EOModel-defined
		fetch spec "ClientTicketsWithSurveys" bound to aClient, to
		determine whether at least one matching ticket exists.
	 */
	public boolean clientTicketsHaveSurveys() {
		// Binds aClient under the key "client"; a null or empty result both mean the client has no
		// surveyed tickets.
		NSArray clientTicketsWithSurveys = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "JobTicket", "ClientTicketsWithSurveys", new NSDictionary(aClient, "client"));
		return (clientTicketsWithSurveys != null && clientTicketsWithSurveys.count() > 0);
	}


	public WOComponent dialogAction() {
		showMessage = false;
		return null;
	}

	public WOComponent cancelJob() {
		// Only shows the localized cancellation message with the ticket id and closes the detail
		// view; the ticket is not changed here.
		String	msg = (String)translationDict().objectForKey("history.msg.ticketHasBeenCancelled");
		msg = LocalizationUtils.replaceVar(msg, 1, "" + aJobTicket.jobTicketId());
		displayMessage(msg, 1, true);
		return hideDetail();
	}


	public boolean surveyOwner() {
		// True only when the session's current user equals the ticket's reporter.
		return ((Session)session()).currentUser().equals(aJobTicket.clientReporter());
	}


	private WorkCalendar _workCalendar = null;

	public WorkCalendar workCalendar() {
		// Built once from the user's resolved business zone and reused for the rest of the
		// component's life.
		if (_workCalendar == null) {
			_workCalendar = currentUser.resolvedBusinessZone().newWorkCalendar();
		}
		return _workCalendar;
	}



}
