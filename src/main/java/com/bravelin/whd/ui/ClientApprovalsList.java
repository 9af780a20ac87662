/*
 * A web component that lists one client's ticket approval votes, with text and problem-type
 * filtering, column sorting and paging. search() is the main path: it discards unsaved edits and
 * fetches the client's votes through one of two named fetch specifications. It keeps only votes
 * tied to a live ticket, narrows them by searchText and selectedProblemType, and sorts them by
 * ticket number into listDG. Each column action then re-sorts listDG and restores the page size
 * taken from the current client's stored preference.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Collection;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ClientApprovalsList extends ListComponent {

	protected static Logger _logger = LoggerUtils.getLogger(ClientApprovalsList.class);

	/** Holds value of property aClient. */
	
	public Client aClient;

	/** Holds value of property callBackAction. */
	
	public String callBackAction;

	/**
	 * Ticket acted on by invoicePDF, cancelJob and surveyOwner; each of them fails with a
	 * NullPointerException if it is unset.
	 */
	public JobTicket aJobTicket;

	private EOEditingContext _ec;
 

	/** Holds value of property jobTicketDG. */
	public WODisplayGroup jobTicketDG;

	/** Holds value of property aTicketToEdit. */
	public JobTicket aTicketToEdit;

	/** Holds value of property editMode. */
	public boolean editMode;

	public NSArray clientTickets;

	public boolean resetDetail;
	
	/**
	 * Field initializers run after super(context), so the session must already be reachable when
	 * the component is built.
	 */
	public Preference aPreference = ((Session) session()).aPreference();

	public Client currentUser = ((Session) session()).currentClient();
	
	public boolean billingOptionsVisible;
	
	/**
	 * Table column count: 8 while votes needing action are shown, 7 otherwise, kept in step by
	 * toggleVoteView.
	 */
	public int colspan = 8;

	public StatusType aStatusType;
	public ProblemType aProblemType;

	private NSDictionary _translationDict;

	/**
	 * Caches the session's dictionary on first use, so later changes to the session's dictionary
	 * are not picked up by this component.
	 */
	public NSDictionary translationDict() {
		if (_translationDict == null) {
			_translationDict = ((Session) session()).translationDict();
		}
		return _translationDict;
	}

	public ProblemType selectedProblemType;
	
	public String searchText;
	
	public String boxTopLabel;

    public boolean editNote;

	public boolean settingUnresolvedFromEmailTicket = false;
	
	public boolean showTicketsNeedingVotes = true;
	
	public TicketApprovalStepClientVote aVote;

    public ClientApprovalsList(WOContext context) {
        super(context);
        
        _ec = session().defaultEditingContext();
        rowColorGenerator.setStartRowShaded(true);
    }

    /**
     * Requires maxTicketDisplay to be non-null, otherwise unboxing throws.
     */
    public int maxDisplay(){
    	return currentUser.maxTicketDisplay().intValue();
    }
    
    /**
     * Caps the preference at 100; a preference of 250 gives 100, and 40 gives 40.
     */
    public Number maxBatchSize() {
    	Number prefMax = aPreference.maxBatchSize();
		return new Integer(Math.min(prefMax.intValue(), 100));
    }

    public void setMaxDisplay(Number value){
    	// Saves only on a real change; saveChanges commits every pending change in the client's
    	// editing context, not just this value.
    	if(!currentUser.maxTicketDisplay().equals(value)){
    		currentUser.setMaxTicketDisplay(value);
    		currentUser.editingContext().saveChanges();
    	}
    }

	public MDSUtils.BrowserInfo browserInfo;

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		// Captured before super so that bindings pushed during request processing can already read
		// it.
		browserInfo = MDSUtils.browserInfo(request);

		super.takeValuesFromRequest(request, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {

		super.appendToResponse(response, context);
	}

	/**
	 * Setting true acts as a trigger that shows the list and runs a search, then clears itself so
	 * later renders do not search again.
	 */
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		if (defaultAction) {
			setListVisible(true);
			search();
			
			defaultAction = false;
		}
	}

    public WOComponent toggleVoteView(){
    	showTicketsNeedingVotes = !showTicketsNeedingVotes;
    	
    	colspan = showTicketsNeedingVotes ? 8:7;
    	
    	return search();
    }
     
	public WOComponent search() {

		// Reverting first makes the fetched votes reflect stored data rather than leftover unsaved
		// edits.
		ec().revert();
		NSMutableArray ticketArray = new NSMutableArray();
		
		// A batch size of 0 puts every object in displayedObjects during filtering, not just the
		// first page; the page size is restored at the end.
		listDG.setNumberOfObjectsPerBatch(0);

		Collection<TicketApprovalStepClientVote> clientVotes;
		
		if(showTicketsNeedingVotes){
			clientVotes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "TicketApprovalStepClientVote",
				"VotesForClientNeedingVote", new NSDictionary(aClient, "client"));
		}else{
			clientVotes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "TicketApprovalStepClientVote",
					"VotesForClient", new NSDictionary(aClient, "client"));			
		}
		
		for (TicketApprovalStepClientVote aVote : clientVotes) {
			// A vote is kept when it has a job ticket and either has no approval step or its
			// approval's deleted flag is not 1; a deleted value of null or 0 keeps it.
			if(aVote.jobTicket() != null &&
					(aVote.ticketApprovalStep() == null || !new Integer(1).equals(aVote.ticketApprovalStep().ticketApproval().deleted()))){
				aVote.resetComponent = true;
				ticketArray.addObject(aVote);
			}
		}

		listDG.setObjectArray(ticketArray);
		_logger.debug("HelpHistory.search(): added ticketArray to listDG. " + "Size of listDG before filtering: " + listDG.displayedObjects().count());

		// Subject matches are found first, then questionText matches among only the rest, so a
		// vote matching both appears once.
		if (searchText != null) {
			WODisplayGroup subjectResults = new WODisplayGroup();
			subjectResults.setObjectArray(listDG.displayedObjects());
			subjectResults.queryOperator().setObjectForKey("contains", "subject");
			subjectResults.queryMatch().setObjectForKey(searchText, "subject");
			subjectResults.qualifyDisplayGroup();
			WODisplayGroup detailResults = new WODisplayGroup();
			NSMutableArray detailSearch = new NSMutableArray(listDG.displayedObjects());
			detailSearch.removeObjectsInArray(subjectResults.displayedObjects());
			detailResults.setObjectArray(detailSearch);
			detailResults.queryOperator().setObjectForKey("contains", "questionText");
			detailResults.queryMatch().setObjectForKey(searchText, "questionText");			
			
			detailResults.qualifyDisplayGroup();
			NSMutableArray combinedSearch = new NSMutableArray(subjectResults.displayedObjects());
			combinedSearch.addObjectsFromArray(detailResults.displayedObjects());
			listDG.setObjectArray(combinedSearch);
		}

		// Filter ticket with selected problemtype.
		listDG.qualifyDisplayGroup();
		// Problem-type filtering is applied after the text search and includes child problem types
		// through the "problemtype" key.
		NSArray results = listDG.displayedObjects();
		if (selectedProblemType != null) {
			results = EOQualifier.filteredArrayWithQualifier(results,
					selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
		}
		listDG.setObjectArray(results);
		// Every search ends in ascending ticket-number order, whatever column was sorted before.
		sortDescending = false;
		numberSort();

		listDG.setNumberOfObjectsPerBatch(maxDisplay());
		return null;
	}  

	/**
	 * Getter for property callBackAction.
	 * 
	 * @return Value of property callBackAction.
	 */
	public String callBackAction() {
		return callBackAction;
	}

	/**
	 * Setter for property callBackAction.
	 * 
	 * @param newCallBackAction
	 *            New value of property callBackAction.
	 */
	public void setCallBackAction(String newCallBackAction) {

		callBackAction = newCallBackAction;
	}

	/**
	 * Getter for property aJobTicket.
	 * 
	 * @return Value of property aJobTicket.
	 */
	public JobTicket aJobTicket() {

		return aJobTicket;
	}

	/**
	 * Setter for property aJobTicket.
	 * 
	 * @param newAJobTicket
	 *            New value of property aJobTicket.
	 */
	public void setAJobTicket(JobTicket newAJobTicket) {

		aJobTicket = newAJobTicket;
	}

	/**
	 * Getter for property aTicketToEdit.
	 * 
	 * @return Value of property aTicketToEdit.
	 */
	public JobTicket aTicketToEdit() {

		return aTicketToEdit;
	}

	/**
	 * Setter for property aTicketToEdit.
	 * 
	 * @param newATicketToEdit
	 *            New value of property aTicketToEdit.
	 */
	public void setATicketToEdit(JobTicket newATicketToEdit) {

		aTicketToEdit = newATicketToEdit;
	}

	/**
	 * Getter for property editMode.
	 * 
	 * @return Value of property editMode.
	 */
	public boolean editMode() {

		return this.editMode;
	}

	/**
	 * Setter for property editMode.
	 * 
	 * @param newEditMode
	 *            New value of property editMode.
	 */
	public void setEditMode(boolean newEditMode) {

		this.editMode = newEditMode;
	}

	public WOComponent cancelConfirm() {

		// Hands control back to the parent through the action name it bound.
		performParentAction(callBackAction);

		return null;

	}

	public WOComponent invoicePDF() {

		// Wraps the one ticket in its own display group; ticket 1234 yields the file name
		// "Invoice_1234".
		Invoice nextPage = (Invoice)pageWithName("Invoice");
		
		WODisplayGroup singleTicketDG = new WODisplayGroup();
		singleTicketDG.insertObjectAtIndex(aJobTicket(), 0);
		
		nextPage.setTicketDG(singleTicketDG);
		nextPage.setFileName("Invoice_" + aJobTicket.jobTicketId().toString());
		
		return nextPage;
	}
	
	/**
	 * Each sort action clears the header flags, marks its own column (col1 number, col2 date, col3
	 * status, col4 client, col5 update, col6 time, col7 problem type) and sorts by a key path
	 * taken from the vote.
	 */
	public WOComponent numberSort() {

		resetColumnHeaders();
		col1 = true;

		clientSort(listDG, "jobTicket.jobTicketId", null, null);

		// Sorting resets the page size to the client's preference, since search may have left it
		// at 0.
		listDG.setNumberOfObjectsPerBatch(maxDisplay());

		return null;
	}

	public WOComponent dateSort() {

		resetColumnHeaders();
		col2 = true;

		clientSort(listDG, "ticketApprovalStep.creationDate", null, null);
		
		listDG.setNumberOfObjectsPerBatch(maxDisplay());

		return null;
	}

	public WOComponent updateSort() {
		
		resetColumnHeaders();
		col5 = true;

		clientSort(listDG, "jobTicket.lastUpdated", null, null);
		
		listDG.setNumberOfObjectsPerBatch(maxDisplay());

		return null;
	}
	
	public WOComponent statusSort() {

		resetColumnHeaders();
		col3 = true;

		// Tickets with equal status order fall back to report date.
		clientSort(listDG, "jobTicket.statustype.displayOrder", "jobTicket.reportDate", null);
		
		listDG.setNumberOfObjectsPerBatch(maxDisplay());

		return null;
	}

	/**
	 * This no-argument action shares its name with the inherited four-argument sort it calls; it
	 * sorts by reporter last name, then by approval step creation date.
	 */
	public WOComponent clientSort() {

		resetColumnHeaders();
		col4 = true;

		clientSort(listDG, "jobTicket.clientReporter.lastName", "ticketApprovalStep.creationDate", null);
		
		listDG.setNumberOfObjectsPerBatch(maxDisplay());

		return null;
	}

	public WOComponent timeSort() {

		resetColumnHeaders();
		col6 = true;

		clientSort(listDG, "jobTicket.jobTimeFromTechNotes", "jobTicket.reportDate", null);
		
		listDG.setNumberOfObjectsPerBatch(maxDisplay());

		return null;
	}
	
	public WOComponent problemTypeSort() {

		resetColumnHeaders();
		col7= true;

		clientSort(listDG, "jobTicket.problemtype.detailDisplayName", "ticketApprovalStep.creationDate", null);
		
		listDG.setNumberOfObjectsPerBatch(maxDisplay());

		return null;
	}
	
	public WOComponent dialogAction() {
		showMessage = false;
		return null;
	}

	public WOComponent cancelJob() {

		// Fills the message's first placeholder with the ticket id, shows it, then closes the
		// detail view.
		String msg = (String)translationDict().objectForKey("history.msg.ticketHasBeenCancelled");

		msg = LocalizationUtils.replaceVar(msg, 1, "" + aJobTicket.jobTicketId());

		displayMessage(msg, 1, true);

		return hideDetail();
	}

	public boolean surveyOwner() {

		// True only when the session's current user equals the ticket's reporting client.
		return ((Session)session()).currentUser().equals(aJobTicket.clientReporter());
  	}
	
	private WorkCalendar _workCalendar = null;
	/**
	 * Built once from the current client's business zone and reused for the component's lifetime.
	 */
	public WorkCalendar workCalendar() {
		if (_workCalendar == null) {
			_workCalendar = currentUser.resolvedBusinessZone().newWorkCalendar();
		}
		return _workCalendar;
	}
	
}
