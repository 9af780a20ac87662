package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.SingleNoteTechUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.helper.TicketAttachmentHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * TechNoteEditor.
 *
 */
public class TechNoteEditor extends ERXComponent {

	/** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(TechNoteEditor.class);


    /** Save-changes flag (not read by this component). */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    /** Editing context binding key */
    private static final String _EC_KEY = "ec";
    /** Dialog message object key */
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    /** Tech note object key */
    private static final String _TECH_NOTE_KEY = "aTechNoteToEdit";
    /** Job ticket object key */
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    /** Edit note binding */
    private static final String _EDIT_NOTE_KEY = "editNote";
    /** Current tech binding */
    private static final String _CURRENT_TECH_KEY = "currentTech";
    /** InitEditor binding key, instructing the component to make a new peer EC, run all required initialization operations, and change this value to false once complete */
    private static final String _INIT_EDITOR_KEY = "initEditor";
    /** noteEditor binding */
    private static final String _NOTE_EDITOR = "noteEditor";

    /** Billing rate iterator */
    public BillingRate aBillingRate;
    /** Date override integer: if set to 1, a new note keeps its entered date instead of being stamped with the save time. */
    public Integer dateOverride;
    /** Row display type */
    public String rowDisplayType = "table-row";
    /** Browser info object */
    public MDSUtils.BrowserInfo browserInfo;

    /** Note date captured when the page is rendered, restored by dateOverrideAction() */
    private NSTimestamp noteDate;

    /** Peer editing context */
    EOEditingContext peerEc;

    
    /***************************** Constructor ********************************** */

    /** Constructor 
     * @param context the context */
    public TechNoteEditor(WOContext context) {
        super(context);
    }

    /**
     * Bindings are not synchronized automatically; they are read and written explicitly.
     * 
     * @return false
     **/
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Logs the validation error and applies the invalid value to the key path anyway.
     * 
     * @param aThrowable The validation error
     * @param aValue The value being entered that caused the error
     * @param aKeyPath The name of the attribute to apply the value to
     **/
    public void validationFailedWithException(Throwable aThrowable, Object aValue, String aKeyPath) {
        _logger.error(getClass().getName()+ ".validationFailedWithException(): "+aThrowable+ " (" +aKeyPath+ " = " +aValue+ ")");
        try { // to set the invalid value on the property listed by aKeyPath 
            // A failure here is logged and not rethrown, so request processing continues.
            takeValueForKeyPath(aValue, aKeyPath);
        } catch (IllegalArgumentException iae) {
            _logger.error("  " + getClass().getName()+ ".validationFailedWithException():" +
             " After receiving validation error, attempt to call takeValueForKeyPath() failed: " + iae, iae);
        }
    }

    /* .appendToResponse() **************************************************
    Initializes the editor when the initEditor binding is set, then 
    calls the superclass' appendToResponse() method which renders self.
    ********************************************************************** */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Cleared on every render so parentEc() reads the ec binding again instead of keeping a
    	// context from an earlier request.
    	_ecCache = null;
        // When the initEditor binding is TRUE, set up the peer editing context and local instances
        Boolean initEditor = (Boolean)valueForBinding(_INIT_EDITOR_KEY);
        // A null binding counts as false. After the first init the binding is reset, so later
        // renders keep the same peer context and local instances.
        if (Boolean.TRUE.equals(initEditor)) {
            // 1. Reset the initEditor binding to FALSE.
            setValueForBinding(Boolean.FALSE, _INIT_EDITOR_KEY);
            // 2. Set this core note editor UI component as the value of the NoteEditor binding.
            setValueForBinding(this, _NOTE_EDITOR);
            // 3. Grab a reference to the parent ec and create a peer editing context.
            _ecCache = (EOEditingContext) valueForBinding("ec");
            // All edits live in this peer context until peerEc.saveChanges(); cancelTechNote() and
            // cancelAction() discard them with revert().
            peerEc = MDSEditingContext.newEditingContext("TechNoteEc");
            // 4. Retrieve a peer EO for the current jobTicket, currentTech, and the entire list of billing rates.
            aJobTicketLocalInstance = EOUtilities.localInstanceOfObject(peerEc, aJobTicket());
            // A local instance in the new peer context reflects stored data, not unsaved changes
            // in the bound ticket's context, so a request type changed on the page is copied over
            // explicitly.
            if(!MDSUtils.eoEqualsEo(aJobTicketLocalInstance.problemtype(), aJobTicket().problemtype())) {
            	aJobTicketLocalInstance.setProblemtype(aJobTicket().problemtype() == null ? null : MDSUtils.localInstanceOfObject(peerEc, aJobTicket().problemtype()));
            }
            currentTechLocalInstance = MDSUtils.localInstanceOfObject(peerEc, (Tech)valueForBinding(_CURRENT_TECH_KEY));
            billingRateArrayLocalInstance = EOUtilities.localInstancesOfObjects(peerEc, ((Session)session()).billingRateArray());
            // If this is a note to be added, create a new note as aTechNoteToEdit.  Otherwise, the tech note is meant to be edited, so retrieve the peer EO for that object.
            TechNote aTechNoteToEdit = (TechNote)valueForBinding(_TECH_NOTE_KEY);
            if (aTechNoteToEdit == null) {
                // A null note binding means a new note is being added. Its hidden value comes from
                // the visibility default in the preferences.
                aTechNoteToEditLocalInstance =_createNewTechNote(peerEc, aJobTicketLocalInstance, currentTechLocalInstance, billingRateArrayLocalInstance, ((Session)session()).aPreference().noteVisibleDefault());
            } else {
                aTechNoteToEditLocalInstance = MDSUtils.localInstanceOfObject(peerEc, aTechNoteToEdit);
            }
            // Reset on every init so an override chosen for an earlier note does not carry over to
            // this one.
            dateOverride = new Integer(0);
        }
        // Re-read on every request. Once set to "block" for IE, rowDisplayType is never set back
        // to "table-row" by this component.
        browserInfo = MDSUtils.browserInfo(aContext.request());
        // Set the row display type based on the client browser being used
        if (browserInfo.isIE) {rowDisplayType = "block";}
        // Runs on every render, so the editor must have been initialised with initEditor TRUE at
        // least once before; otherwise the local note is still null. The date captured here is
        // what dateOverrideAction() later restores.
        this.noteDate = aTechNoteToEditLocalInstance.date();
        super.appendToResponse(aResponse, aContext);
    }


    /* .invokeAction() *************************************************************
    Delegates to the superclass.
    ********************************************************************** */
    @Override
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        return super.invokeAction(aRequest, aContext);
    }

    
    /* private static TechNote _createNewTechNote() ***************************
    Called when we need to populate a new object we own
    with some default values.
    ********************************************************************** */
    private static TechNote _createNewTechNote(EOEditingContext localEc, JobTicket aJobTicket, Tech currentTech, NSArray billingRateArray, Number noteVisibleDefault) {
        // create TechNote
        TechNote newTechNote = new TechNote();
        // Inserted first so the ticket relationship is set up between objects in the same context.
        // Setting both sides also adds the note to the ticket's technotes.
        localEc.insertObject(newTechNote);
        newTechNote.addObjectToBothSidesOfRelationshipWithKey(aJobTicket, "jobticket");
        newTechNote.setClientTech(currentTech);
        newTechNote.setHidden(noteVisibleDefault);
        // Check for a billing rate.
        if(aJobTicket.asset() != null) {
        	// The asset's rate, even if null, is tried first; the location's rate is used only
        	// when no rate was set.
        	newTechNote.setBillingRate(aJobTicket.asset().billingRate()); // -- use asset rate only if there is an associated asset
        }
        if(newTechNote.billingRate() == null && aJobTicket.location() != null && aJobTicket.location().billingRate() != null) { // -- if no asset rate was found, look to see if there is a billing rate for the location
            newTechNote.setBillingRate(aJobTicket.location().billingRate());
        }
        return newTechNote;
    }

    /* public .aJobTicket() *************************************************** */
    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    /* .takeValuesFromRequest() ***********************************************
    Delegates to the superclass.
    ********************************************************************** */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /* currentUserNotCreator ***************************************************
    Returns true if the currentUser is not also the creator of this note.
    ****************************************************************************/
    public boolean currentUserNotCreator() {
        // True whenever the creator differs from the current tech. saveTechNote() then writes an
        // edit entry to the ticket history.
        return !MDSUtils.eoEqualsEo(aTechNoteToEditLocalInstance.creatorObject(), currentTechLocalInstance);
    }

    /** Initializes the ivar on first reach with the value from the editNote binding. */
    Boolean _editNote = null;
    /**
     * Read once and cached for the component's life. Later changes to the binding, including the
     * FALSE written by this component, are not seen here.
     */
    public Boolean editNote() {
    	if (_editNote == null) {
        	_editNote = (Boolean)valueForBinding(_EDIT_NOTE_KEY);
        }
        return _editNote;
    }
    
    /** Retrieves the parent editing context from the component bindings. If no such editing context is provided, use the default editing context. */
    private EOEditingContext _ecCache = null;
    public EOEditingContext parentEc() {
    	// Cached until the next render, which clears it. With no ec binding, the session's default
    	// context is used.
    	if (_ecCache == null) {
        	_ecCache = (EOEditingContext)valueForBinding(_EC_KEY);
		    if (_ecCache == null) {
		        _logger.debug("TechNoteEditor: No 'ec' binding provided; using session-default editing context.");
		    	_ecCache = session().defaultEditingContext();
		    }
		}
    	return _ecCache;
    }

    /** DialogMessage Object Cache (DialogMessage objects are used to inform the user of processing errors)*/
    DialogMessage _dialogMessageObjectCache = null;
    /** Dialog message object */
    public DialogMessage dialogMessageObject() {
        // The bound message object is shared with the parent page when given; otherwise this
        // component keeps its own.
        if(_dialogMessageObjectCache == null) {
        	_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache == null) {
            	_dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        return _dialogMessageObjectCache;
    }

    /** Tech Note being edited, local to the peer editing context */
    public TechNote aTechNoteToEditLocalInstance;
    /** Job Ticket, local to the peer editing context */
    public JobTicket aJobTicketLocalInstance;
    /** Current Tech, local to the peer editing context */
    public Tech currentTechLocalInstance;
    /** Billing Rate Array. */
    public NSArray billingRateArrayLocalInstance;
    

    /** Checks the validity of the selected request type, then constructs the FAQ in a temporary ec, saves the note, and returns to the page. */
    public WOComponent createFAQFromNote() {
    	// Sync the local ticket's problem type with the bound ticket
		final JobTicket aJobTicket;
		// Reloaded here because the request type may have changed on the page since the editor was
		// initialised; the FAQ must use the current one.
		aJobTicketLocalInstance = EOUtilities.localInstanceOfObject(peerEc, aJobTicket());
		if(!MDSUtils.eoEqualsEo(aJobTicketLocalInstance.problemtype(), aJobTicket().problemtype())) {
        	aJobTicketLocalInstance.setProblemtype(aJobTicket().problemtype());
        }
		aJobTicket = aJobTicketLocalInstance;
		final TechNote aTechNoteToEditTempInstance = aTechNoteToEditLocalInstance;
		try {
			// Passes the peer context's coordinator so the temporary context shares its object
			// store. Any Throwable thrown inside, including the FAQ check, ends up in the catch
			// below, and the note is then not saved.
			TemporaryEditingContext.execute((EOObjectStoreCoordinator)peerEc.rootObjectStore(), new TemporaryEditingContext.Client() {
			
				public void executeWithEditingContext(EOEditingContext localEc) throws Throwable {
					JobTicket aJobTicketTempInstance = MDSUtils.localInstanceOfObject(localEc, aJobTicket);
					// A hideFromFaqs value of 1 blocks the FAQ before anything is inserted into
					// the temporary context.
					if (new Integer(1).equals(aJobTicketLocalInstance.problemtype().hideFromFaqs())) { // -- the problem type is hidden from FAQs
						throw new Throwable("The ticket's request type cannot be used in a FAQ.");
					}

					if(!MDSUtils.eoEqualsEo(aJobTicketLocalInstance.problemtype(), aJobTicketTempInstance.problemtype())) {
		            	aJobTicketTempInstance.setProblemtype(aJobTicketLocalInstance.problemtype());
		            }
					Subscriber subscriberTempInstance = MDSUtils.localInstanceOfObject(localEc, ((Session)session()).subscriber());
					// This note lives in peerEc, not localEc, so its cost change is saved later by
					// saveTechNote(). The ticket changes below are saved with the FAQ in localEc.
					aTechNoteToEditTempInstance.updateNoteCost();
		        	aJobTicketTempInstance.setLastUpdated(new NSTimestamp());
		        	aJobTicketTempInstance.updateJobTimeValue();
		        	FAQ aFAQ = new FAQ();
		        	localEc.insertObject(aFAQ);
		        	aFAQ.setQuestion(aJobTicketTempInstance.questionText());
		        	aFAQ.setAnswer(aTechNoteToEditTempInstance.noteText());
		        	aFAQ.setSubscriber(subscriberTempInstance);
		        	aFAQ.setProblemtype(aJobTicketTempInstance.problemtype());
		        	aFAQ.setDate(new NSTimestamp());
		        	aFAQ.setDeleted(new Integer(0));
		        	aFAQ.setTechCreator(aTechNoteToEditTempInstance.clientTech());
		        	// Set before the save; saveTechNote(false, false) below passes false so this
		        	// message is not cleared.
		        	dialogMessageObject().displayInfoMessage("The FAQ was created successfully -- Administrator approval is required before the FAQ is visible to Clients.");
		        	localEc.saveChanges();
				}
			
			});
		} catch (Throwable t) {
			dialogMessageObject().displayErrorMessage(t.getMessage());
			return null;
		}
		// The FAQ is saved first; the note is saved only if that succeeded.
		saveTechNote(false,false);
        return null;
    }
    
    /** Shows the FaqSearchPopup component. */
    public WOComponent showFaqPopupWindow() {
    	return (FaqSearchPopup)pageWithName("FaqSearchPopup");
    }

    /* public .cancelAction() *************************************************************
    Reverts the changes in the peer editing context and stays on this page.
    ********************************************************************** */
    public WOComponent cancelAction() {
        // Unlike cancelTechNote(), the editNote binding is left as is, so the editor stays open.
        peerEc.revert();
        return(null);
    }

    /* public .deleteTechNote() *************************************************************
    Records a history entry, removes the note from the job ticket and deletes it.
    ********************************************************************** */
    public WOComponent deleteTechNote() {
        _logger.info("Deleting Tech Note . . .");
        // Must run before the delete, while the note's date and creator can still be read.
        // creatorObject() is cast to Tech, so a creator of another type fails here.
        _makeTechNoteDeletedHistoryEntry(aTechNoteToEditLocalInstance.date(), ((Tech)aTechNoteToEditLocalInstance.creatorObject()).displayName(), currentTechLocalInstance.displayName());
        // Removing the note from the ticket's technotes before deleting keeps it out of the job
        // time recalculated below.
        aJobTicketLocalInstance.removeObjectFromBothSidesOfRelationshipWithKey(aTechNoteToEditLocalInstance, "technotes");
        // Remove the note reference from its file attachments
        TicketAttachmentHelper.removeAttachmentRefsFromTicketNote(aTechNoteToEditLocalInstance);
        peerEc.deleteObject(aTechNoteToEditLocalInstance);
        aJobTicketLocalInstance.updateJobTimeValue();
        peerEc.saveChanges();
        // Closes the editor only after a successful save; a failed save throws past this line.
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        return null;
    }

    /** Private helper method that inserts an entry into the job ticket history which indicates the details about a deleted tech note. */
    private void _makeTechNoteDeletedHistoryEntry(NSTimestamp noteCreationDate, String noteCreatedBy, String noteDeletedBy) {
    	// The note's creation time is shown in the session tech's business zone, not the server's.
    	String dateString = ((Session) session()).currentTech().resolvedBusinessZone().dateFormatter().format(noteCreationDate);
    	String timeString = ((Session) session()).currentTech().resolvedBusinessZone().timeFormatter().format(noteCreationDate);
    	aJobTicketLocalInstance.createHistoryEntry(peerEc, "The Tech Note created by " + noteCreatedBy + " on " + dateString + " at " + timeString + " was deleted by " + noteDeletedBy, currentTechLocalInstance);
    }

    /* public .cancelTechNote() *************************************************************
    Cancels editing: reverts the peer editing context and closes the editor.
    ********************************************************************** */
    public WOComponent cancelTechNote() {
        // Cleared before revert so the note is not left flagged as needing a save.
        aTechNoteToEditLocalInstance.setNeedsSave(false);
        peerEc.revert(); // cancel all changes to the page's ec
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY); // reset variable
        dialogMessageObject().clearMessage();             // clear message (if one was created)
        return null;
    }

    /* public .noAction() ***************************************************
    Stays on this page, taking no other action.
    ********************************************************************** */
    public WOComponent noAction() {
        return null;
    }

    /* public .saveTechNote() *************************************************************
    Calls .saveTechNote(boolean, boolean) with emailNote = false.
    ********************************************************************** */
    public WOComponent saveTechNote() {
    	return saveTechNote(false, true);
    }

    /* public .saveAndEmailTechNote() *************************************************************
    Calls .saveTechNote(boolean, boolean) with emailNote = true.
    ********************************************************************** */
    public WOComponent saveAndEmailTechNote() {
    	return saveTechNote(true, true);
    }
    
   /** saveTechNote() **************************************  
    Saves the tech note and updates the job ticket. A new, empty note is cancelled instead.
    The integer 'dateOverride' has a value of one when the date override is selected.
    @param doEmailNote Indicates whether a Tech Note should be emailed after saving.
    @param flushDialogMessage Specifies whether the dialog message is cleared before the save; callers that already set a message pass false to keep it.
    ********************************************************************** */
    public WOComponent saveTechNote(boolean doEmailNote, boolean flushDialogMessage) {
    	if (flushDialogMessage) {
    		dialogMessageObject().clearMessage();
    	}
    	// Cancel and return if a new tech note is empty
        if(aTechNoteToEditLocalInstance.isNew() && aTechNoteToEditLocalInstance.noteText() == null && aTechNoteToEditLocalInstance.billingMinutes().intValue() == 0) {
        	cancelTechNote();
        	return null;
        }
        // Now, do the save with error handling.
        _logger.info("Ticket " +aJobTicketLocalInstance.jobTicketId()+ ": Note #" +aTechNoteToEditLocalInstance.id()+ " Saved by: "+((Session)session()).currentUser().displayName());

        try {
            // Set timestamps and job ticket billing time
            aJobTicketLocalInstance.setLastUpdated(new NSTimestamp());
            // Mark the child tickets of a problem ticket as updated by tech when the note is visible
            if (!aTechNoteToEditLocalInstance.isHidden() && aJobTicketLocalInstance.isProblem() && aJobTicketLocalInstance.childTickets().count() > 0) {
                NSArray<JobTicket> childTickets = aJobTicketLocalInstance.childTickets();
                for (JobTicket childTicket : childTickets) {
                	childTicket.setLastUpdated(new NSTimestamp());
                	childTicket.setUpdatedByTechFlag(new Integer(1));
                }
            }
            aJobTicketLocalInstance.updateJobTimeValue();
            // Without the override (dateOverride of 1), a new note gets the save time as both
            // creation date and date, e.g. an entered date of yesterday is replaced by now.
            if(aTechNoteToEditLocalInstance.isNew() && !(new Integer(1)).equals(dateOverride)) {
                aTechNoteToEditLocalInstance.setCreationDate(new NSTimestamp());
                aTechNoteToEditLocalInstance.setDate(aTechNoteToEditLocalInstance.creationDate());
            }
            // Any note, new or edited, that still has no date gets the save time.
            if (aTechNoteToEditLocalInstance.date() == null) {    // if the date is null
                aTechNoteToEditLocalInstance.setDate(new NSTimestamp());
            }
            // The override flag is stored only when the kept date differs from the creation date,
            // so choosing the override without changing the date records nothing.
            if ((new Integer(1)).equals(dateOverride) && !aTechNoteToEditLocalInstance.date().equals(aTechNoteToEditLocalInstance.creationDate())) {
                aTechNoteToEditLocalInstance.setDateOverride(new Integer(1));	// -- this way, we don't set the date override if the user selects it, but doesn't change the date . . .
            }
            // We might possibly be editing someone else's note. We now have a history item that notes this change
            if (currentUserNotCreator()) {
                aJobTicketLocalInstance.createHistoryEntry(peerEc, ("Tech Note #"+aTechNoteToEditLocalInstance.id()+ " created by "+aTechNoteToEditLocalInstance.clientTech().displayName()+ " was edited by "+currentTechLocalInstance.displayName()), currentTechLocalInstance);
            }
            aTechNoteToEditLocalInstance.updateNoteCost();
            aTechNoteToEditLocalInstance.setNeedsSave(false); 
            aJobTicketLocalInstance.updateJobCost();
            // Flag the ticket as updated by a tech when the note isn't hidden
            aJobTicketLocalInstance.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_CLEARED));
            if (!aTechNoteToEditLocalInstance.isHidden()) {	aJobTicketLocalInstance.setUpdatedByTechFlag(new Integer(1));}
            // The first response date is set only once, by the first note saved on the ticket.
            if(aJobTicketLocalInstance.firstResponseDate() == null) {
                aJobTicketLocalInstance.setAndLogFirstResponseDate(new NSTimestamp());
            }
            peerEc.saveChanges();
            // Both objects are refreshed after the save so later renders use the stored values.
            peerEc.refreshObject(aTechNoteToEditLocalInstance);
            peerEc.refreshObject(aJobTicketLocalInstance);
        } catch (Exception e) {
            _logger.error("Error saving tech note: " +e, e);
            dialogMessageObject().displayErrorMessage("Error saving the tech note: " +e);
        }
        // The editor closes only when no error message is showing, including one set before this
        // save when the message was not flushed.
        if (!dialogMessageObject().isShowingErrorMessage()) {
            // Okay to proceed (no error(s))
            boolean isServiceTimeEnabled = ((Session)session()).aPreference().serviceTimeEnabledBoolean() && aJobTicketLocalInstance.serviceTimeEnabledBoolean();
            boolean isServiceTimeOverdrawn = aJobTicketLocalInstance.location() != null && aJobTicketLocalInstance.location().serviceTimeOverdrawn();
            // If billing hours are logged against this note but the location has no hours to burn, then hours were deducted but overdrawn
            if (aTechNoteToEditLocalInstance.billingMinutes().intValue() > 0 && isServiceTimeEnabled && isServiceTimeOverdrawn) {
                dialogMessageObject().displayWarningMessage(aJobTicketLocalInstance.location().locationName()+ " has no service time available, however time was still deducted.");
            }
            setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        }
        if (doEmailNote && !dialogMessageObject().isShowingErrorMessage()) {
        	if (aTechNoteToEditLocalInstance.isHidden()) {
        		_logger.error("Cannot email a hidden note to client");
        	} else {
                emailNote(aTechNoteToEditLocalInstance);
        		// A second save stores the status change and history entry that emailNote() may
        		// have made.
        		peerEc.saveChanges();
        	}
        }
        return null;
    }
    
    /** @param techNote the <code>TechNote</code> instance associated with the object that should be emailed. */
    private void emailNote(TechNote techNote) {
    	// Hidden notes are never emailed, even when this is called directly.
    	if (!techNote.isHidden()) {
    		final SingleNoteTechUpdateEmailMessageDescriptor descriptor = new SingleNoteTechUpdateEmailMessageDescriptor(techNote);
            SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(techNote.jobticket().problemtype());
            EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);
            emailResults.addResultsToDialogMessage(dialogMessageObject());
            // Check the preference to see if the ticket's status needs to be changed as a result of sending the note.
            if (!aJobTicketLocalInstance.needsApproval() && ((Session)session()).aPreference().techNoteEmailStatusType() != null && !MDSUtils.eoEqualsEo(((Session)session()).aPreference().techNoteEmailStatusType(), aJobTicketLocalInstance.statustype())) {
            	// only change the status if the existing status isn't the new status AND if the ticket doesn't need approval
            	String previousStatus = aJobTicketLocalInstance.statustype().statusTypeName();
            	// Only when the ticket needs no approval, a status is set in the preferences, and
            	// it differs from the current status. The old name is read before the change for
            	// the history text.
            	aJobTicketLocalInstance.setStatustype(((Session)session()).aPreference().techNoteEmailStatusType());
            	aJobTicketLocalInstance.createHistoryEntry(peerEc, ("Status changed from " + previousStatus + " to " + aJobTicketLocalInstance.statustype().statusTypeName()), currentTechLocalInstance);
            }
    	}
    }

    /** Restores the note date captured when the page was rendered */
    public WOComponent dateOverrideAction() {
        // Undoes date edits made since the last render by restoring the date captured in
        // appendToResponse().
        aTechNoteToEditLocalInstance.setDate(this.noteDate);
        return null;
    }

    /* public showAttachmentWindow() *************************************************************
    Opens the attachment component for this note, sharing the peer editing context.
    ********************************************************************** */
    public WOComponent showAttachmentWindow() {
        // initialize helper component
        TicketAttachmentComponent nextPage =  (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aJobTicketLocalInstance);
        nextPage.setTechNote(aTechNoteToEditLocalInstance);
        nextPage.setCurrentUser(currentTechLocalInstance);
        nextPage.setUpdateContainerIds("NoteAttachmentUpdateContainerDiv");
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        // Set EC in bindings
        MDSUtils.setComponentAssociations(nextPage, new NSDictionary(peerEc,_EC_KEY));
        return nextPage;
    }

    /** iterator */
    public TicketAttachment aTicketAttachment;

    /** deleteAttachment */
    public WOComponent deleteAttachment() {
        // Call our helper method to delete the attachment and save the ec changes
        TicketAttachmentHelper.deleteAttachment(aTicketAttachment, peerEc, aJobTicketLocalInstance, currentTechLocalInstance);
        return null;
    }
}
