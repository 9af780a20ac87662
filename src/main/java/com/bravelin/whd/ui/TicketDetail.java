/*
 * Shows one job ticket to a client and lets the client add notes and attachments, change the
 * client Cc settings, close the ticket or cancel it. The parent first sets the ticket through
 * setATicketToEdit(), which snapshots the custom field values for history entries, then sets
 * defaultAction, which records the note count, the attachment count and the Cc values as a
 * baseline. save() compares the ticket against that baseline through cached checks, adjusts the
 * status, saves the editing context, and then sends push notifications and the client update
 * email. appendToResponse() clears every per-request cache, so each request recomputes these
 * checks.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.util.TicketHistoryCreator;
import com.bravelin.whd.Asset;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketNote;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.util.AttachmentLinkFormatter;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUtils;

import java.text.Format;

import org.apache.log4j.Logger;

public class TicketDetail extends DetailComponent {
    /**
     * Shared by all instances; save, email and push failures are logged here rather than thrown.
     */
    protected static Logger _logger = LoggerUtils.getLogger(TicketDetail.class);
    
    // Whether to send update emails to the client's secondary email address.
    private static final boolean _USE_CLIENT_SECONDARY_EMAIL = true;

    /** Name of action to be performed when job is cancelled. */
    private static final String _CANCEL_JOB_ACTION = "cancelJobAction";
    
    /**
     * Assigning this field directly skips the custom field snapshot that setATicketToEdit() takes,
     * and save() depends on that snapshot.
     */
    public JobTicket aTicketToEdit;
    public TechNote aTechNote;
    public boolean techNotes;
    /**
     * Taken from the session when the component is built; it supplies the closed, cancelled,
     * reopen and client-update status types.
     */
    public Preference aPreference = ((Session)session()).aPreference();

    public TicketNote aNote;
    
    /**
     * Created by newNote() and visible through aClientNoteToEdit() only while editNote is true.
     */
    public ClientNote aClientNoteToEdit;
    
    public NSArray techNotesArray;
    /**
     * True while the note editor is open; cancel(), cancelNote(), save() and setDefaultAction()
     * clear it, and a failed save sets it again so the editor stays open.
     */
    public boolean editNote;
    
    // Used to verify that notes and attachments to an existing ticket have been saved
    public int noteCount = 0;
    public int attachmentCount = 0;
    /**
     * Baseline Cc text recorded by setDefaultAction(); _ccFieldChanged() moves it to the current
     * value once it detects a change.
     */
    public String oldClientCcField = null;
    public Number oldClientCcCheckbox = null;

    public boolean firstView = true;
    
    public boolean defaultAction;
    public TicketAttachment aTicketAttachment;
    public String boxTopLabel;
    /**
     * True when the ticket's status asks for a resolution confirmation and the editMode binding is
     * false; editTicket() clears it.
     */
    public boolean resolutionMode;
    
    /**
     * When set, the next default action opens the ticket editor and the
     * flag is reset.
     */
    public boolean settingUnresolvedFromEmailTicket = false;

    public String cancelJobAction;
    /**
     * Holds the custom field value strings under the key "customFields"; it is rebuilt only when a
     * different ticket object is set.
     */
    private NSMutableDictionary _prevValuesDict;
    /**
     * Compared by identity, so setting the same ticket object again keeps the existing snapshot
     * and history creator.
     */
    private JobTicket _prevJobTicket;
    /**
     * save() calls makeCustomFieldHistoryEntries() on it and reads customFieldsUpdated, so a
     * non-null ticket must have been set before save() runs.
     */
    private TicketHistoryCreator _historyCreator;
    /**
     * Alternates shaded and white rows when displaying notes.
     */
    public RowColorGenerator rowColorGenerator;
    public DialogMessage dialogMessageObject;

    private NSDictionary _translationDict;

    @Override
    public NSDictionary translationDict(){
        if(_translationDict == null)
            _translationDict = ((Session)session()).translationDict();

        return _translationDict;
    }

    
    public TicketDetail(WOContext context) {
        super(context);
        // The two strings are the alternating row styles for the note list.
        rowColorGenerator = new RowColorGenerator("shadedWithBorder", "whiteWithBorder");
    }

    
    @Override
    public void appendToResponse(WOResponse response, WOContext context) {
        // Clearing these caches lets the next request compute the permission, dictionary, change
        // checks and note list afresh instead of reusing values from this render.
        _ticketPermission = null;
        _translationDict = null;
        _notesOrAttachmentsChangedCache = null;
        _ccFieldChangedCache = null;
        _remainingNotesCount = null;
        _mostRecentTicketNotes = null;
        // Resets the alternation so the first note row is white on every render.
        rowColorGenerator.setStartRowShaded(false);
        // Adds the bbcode.js script to the page head before the component renders.
        AjaxUtils.addScriptResourceInHead(context, response, "/helpdesk/js/bbcode.js");
        super.appendToResponse(response, context);
    }
    
    private TicketPermission _ticketPermission;
    /**
     * The ticketPermission is cached until the next appendToResponse().
     */
    public TicketPermission ticketPermission() {
        if(_ticketPermission == null) {
            _ticketPermission = ((Session)session()).aPreference().ticketPermission();
        }
        return _ticketPermission;
    }
    
    public JobTicket aTicketToEdit() {
        return aTicketToEdit;
    }

    /**
     * Sets the ticket shown in the details view. When a different ticket is
     * set, the current custom field values are recorded so that history
     * entries can be created in save().
     */
    public void setATicketToEdit(JobTicket newATicketToEdit) {
        // A null ticket leaves the previous snapshot, history creator and _prevJobTicket
        // untouched.
        aTicketToEdit = newATicketToEdit;
        
        if(aTicketToEdit != null) {
            // techNotes becomes true when at least one note is visible to the client.
            if(aTicketToEdit.notesVisibleToClient().count() > 0) {
                setTechNotes(true);
            } else {
                setTechNotes(false);
            }
            
            /*
             * Clear the updated-by-tech flag and persist immediately.
             */
            if(aTicketToEdit.isUpdatedByTechFlagSet()) {
                // only when the current client is the ticket's reporter
                if(MDSUtils.eoEqualsEo(currentClient, aTicketToEdit.clientReporter())) {
                    // The flag is saved here at once rather than in save(). Viewing the ticket
                    // clears it even if the client later cancels, because a later revert cannot
                    // undo changes that are already saved.
                    aTicketToEdit.setUpdatedByTechFlag(new Integer(0));
                    aTicketToEdit.editingContext().saveChanges();
                }
            }
            
            // Only get the history info when the ticket is changed or the TicketDetail is first displayed
            if(aTicketToEdit != _prevJobTicket){
                // A fresh dictionary keyed by custom field definition id, so history entries
                // compare against the values the ticket had when it was opened.
                _prevValuesDict = new NSMutableDictionary();
                _prevValuesDict.setObjectForKey(CustomFieldUtils.customFieldValueStringDictKeyedByDefId(aTicketToEdit.customFieldHandler()), "customFields");

                // Dates in history entries are formatted with the formatter of the tech business
                // zone attached to the ticket.
                _historyCreator = new TicketHistoryCreator(ec(), _prevValuesDict, aTicketToEdit, aTicketToEdit.techBusinessZone().dateTimeFormatter(), currentClient);
            }
            _prevJobTicket = aTicketToEdit;
        }
    }
    
    private NSArray _mostRecentTicketNotes = null;
    
    /**
     * @return The most recently created notes of aTicketToEdit for the client;
     *          if the number of notes exceeds the collapsing threshold of the
     *          preference, only a certain number of most recently created notes
     *          will be returned.
     */
    public NSArray mostRecentTicketNotes() {
        if(_mostRecentTicketNotes == null) {
            // The threshold comes from the ticket's own preference, not from the session's
            // aPreference.
            _mostRecentTicketNotes = aTicketToEdit().mostRecentTicketNotesForClient(aTicketToEdit().preference().noteCollapsingTresholdForClients().intValue());
        }
        return _mostRecentTicketNotes;
    }
    
    private Integer _remainingNotesCount = null;
    
    public Integer remainingNotesCount() {
        if(_remainingNotesCount == null && mostRecentTicketNotes() != null) {
            // Total client notes minus the notes shown; for example, 12 notes with 5 returned
            // gives 7. A result of 0 becomes null, meaning no notes are hidden.
            _remainingNotesCount = new Integer(aTicketToEdit().ticketNoteCountForClient() - mostRecentTicketNotes().count());
            if(_remainingNotesCount.intValue() == 0) {
                _remainingNotesCount = null;
            }
        }
        return _remainingNotesCount;
    }
    
    @Override
    public WOComponent cancel() {
        // The revert discards all unsaved edits, including a note inserted by newNote(); the
        // parent is then asked to hide the detail view.
        ec().revert();
        editNote = false;
        setShowMessage(false);
        performParentAction(
            hideDetail);
        return null;
    }
    
    public boolean techNotes() {
        return techNotes;
    }
    
    public void setTechNotes(boolean newTechNotes) {
        techNotes = newTechNotes;
    }
    
    public WOComponent editTicket() {
        editMode = true;
        resolutionMode = false;
        boxTopLabel = (String)translationDict().objectForKey("lbl.ticketUpdate");
        // Replaces variable 1 of the label with the ticket id, so ticket 42 produces an update
        // label containing 42.
        boxTopLabel = LocalizationUtils.replaceVar(boxTopLabel, 1, aTicketToEdit.jobTicketId().toString());
        // Opens the editor with a blank note already attached to the ticket.
        newNote();
        return null;
    }

    public WOComponent closeTicket() {
    	// The old status is captured first so that the history entry can name both the old and the
    	// new status.
    	StatusType statusTypeBeforeChange = aTicketToEdit.statustype();
        aTicketToEdit.setStatusTypeWithoutSettingFirstResponseDate(aPreference.statusTypeClosed());
        aTicketToEdit.setLastUpdated(new NSTimestamp());
        aTicketToEdit.setCloseDateAndSurveyEligibility();
    	aTicketToEdit.createHistoryEntry(ec(), "Status changed from " + statusTypeBeforeChange.statusTypeName() + " to " + aPreference.statusTypeClosed().statusTypeName(), currentClient);
        // Closes the child tickets and returns them, so they can be emailed only after the save
        // succeeds.
        NSArray<JobTicket> closedChildTickets = aTicketToEdit.closeChildTicketsAndAddHistoryEntries(null);
        try {
            // On failure the method logs the error, shows a message and returns without sending
            // email or hiding the detail; the changes stay in the editing context.
            ec().saveChanges();
        } catch (Exception ex){
            String msg = (String)translationDict().objectForKey("td.msg.problemSavingTicket");
            msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
            displayMessage(msg, 3, false);
            _logger.error("Problem saving job ticket update " + ex);
            return null;
        }
        try {
            // The SMTP server is chosen by problem type, and only the first send exception is
            // logged.
            SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aTicketToEdit.problemtype());
            EmailResults emailResults =
                EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aTicketToEdit, currentClient, null), smtpServer);
            if(!MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
                Exception e = emailResults.exceptions().objectAtIndex(0).exception;
                _logger.error("Could not send Email: ", e);
            }
            //send new emails for the child tickets.
            if(!MDSUtils.isEmptyOrNullArray(closedChildTickets)) {
                // Each closed child ticket sends its own email, and the results are logged.
                for (JobTicket childTicket : closedChildTickets) {
                    EmailResults results = childTicket.sendEmail(null, false);
                    EmailUtils.logEmailResults(results);
                }
            }
            try {
                // A second save persists any changes made during sending; if it fails, the failure
                // is only logged.
                ec().saveChanges();
            }catch (Exception ex) {
                _logger.error("Could not save changes after sending Email: ", ex);
            }
        } catch (Exception ex) {
            _logger.error("Could not send Email: ", ex);
        }
        // Email failures never undo the close, and the detail is hidden in every case that got
        // past the first save.
        setShowMessage(false);
        performParentAction(
            hideDetail);
        return null;
    }

    
    public boolean usingModelOnly () {
        // True only when the ticket has no assets but does have a model.
        boolean assetsEmpty = aTicketToEdit.assets() == null || aTicketToEdit.assets().count() == 0;
        return (assetsEmpty && aTicketToEdit.model() != null);
    }
   
    /**
     * Set when save() fails. _notesOrAttachmentsChanged() has already advanced noteCount and
     * attachmentCount during the failed attempt, so without this flag a retry would see no change
     * and skip the update, the status change and the notifications.
     */
    private boolean _errorOccurredLastRequest = false;
    
    /**
     * Saves the ticket.
     * 
     */
    @Override
    public WOComponent save() {
        // Captured before it is cleared, so that a save with no changes closes the detail only
        // when the note editor was not open.
        boolean wasInNoteEditor = editNote;
        editNote = false;

        boolean sendNotification = false;
        // Discard an empty note so that it is not saved uninitialized.
        insertNote();
        currentClient.setLastActivity(new NSTimestamp());
        
        // History entries are made first because customFieldsUpdated is read just below.
        _historyCreator.makeCustomFieldHistoryEntries();
        
        if(_ticketChanged() || _errorOccurredLastRequest) {
            // A change that touches only the Cc settings is saved here without changing
            // lastUpdated or the status and without any notification.
            if(_notesOrAttachmentsChanged() || _historyCreator.customFieldsUpdated || _errorOccurredLastRequest) {
                aTicketToEdit.setLastUpdated(new NSTimestamp());
                aTicketToEdit.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_NEW_OR_UPDATED));
                sendNotification = true;
                
                //The ticket should be reopened or updated because of the note or attachment
                if(aTicketToEdit.statustype().isHiddenFromHomeListView()) {
                	// hidden (e.g. closed) tickets get re-opened
                    aTicketToEdit.createHistoryEntry(ec(), "Status changed from " + aTicketToEdit.statustype().statusTypeName() + " to " + aPreference.ticketReopenStatus().statusTypeName(), currentClient);
                    aTicketToEdit.setStatusTypeWithoutSettingFirstResponseDate(aPreference.ticketReopenStatus());
                } else if(aPreference.clientUpdateStatusType() != null &&
                          !aPreference.clientUpdateStatusType().equals(aTicketToEdit.statustype()))
                {
                    if(aTicketToEdit.needsApproval()) {
                    	// status stays unchanged while approval is pending; only a warning is logged
                        _logger.warn(currentClient.displayName() + " updated ticket " + aTicketToEdit.jobTicketId()
                                + ", but ticket status was not changed to " + aPreference.clientUpdateStatusType().statusTypeName()
                                + " (the client-update status type)"
                                + " because the ticket is still pending approval.");
                    }
                    else {
                        aTicketToEdit.createHistoryEntry(ec(), "Status changed from " + aTicketToEdit.statustype().statusTypeName() + " to " + aPreference.clientUpdateStatusType().statusTypeName(), currentClient);
                        aTicketToEdit.setStatusTypeWithoutSettingFirstResponseDate(aPreference.clientUpdateStatusType());
                    }
                }                
            }
            
            try {
                ec().saveChanges();
                /*
                 * Only send one push notification per tech, per save.
                 */
                if(sendNotification) {
                    try {
                        for (Tech aTech : aTicketToEdit.responsibleParty().emailTechs()) {
                            APNDeviceManager.sharedManager().sendUpdatedTicketNotificationForUser(aTech, aTicketToEdit, translationDict());
                        }
                    } catch (Exception ex) {
                        _logger.error("Could not send push notification: ", ex);
                    }
                }
                _errorOccurredLastRequest = false;
            } catch (Exception ex) {
                _logger.error("Problem saving job ticket update " + ex, ex);
                String msg = (String)translationDict().objectForKey("request.msg.problemSavingTicket");
                msg = LocalizationUtils.replaceVar(msg, 1, MDSUtils.beautifiedMessageForThrowable(ex));
                dialogMessageObject().displayErrorMessage(msg);
                editNote = true;
                _errorOccurredLastRequest = true;
                return null;
            }
            
            EmailResults emailResults = null;
            // These calls return the cached results, so they agree with the check above. A change
            // that touches only the Cc settings sends no email.
            if(_notesOrAttachmentsChanged() || _historyCreator.customFieldsUpdated) {
                try {
                    SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aTicketToEdit.problemtype());
                    emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aTicketToEdit, currentClient, null), smtpServer);
                    if(!MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
                        Exception e = emailResults.exceptions().objectAtIndex(0).exception;
                        _logger.error("Could not send Email: ", e);
                    }
                } catch (Exception ex) {
                    _logger.error("Could not send Email: ", ex);
                }
            }
            
            /*
             * The text of the alert depends on whether a copy of the email
             * has been sent to the client's primary or secondary address.
             */
            boolean emailSentToPrimaryOrSecondary = false;
            NSArray toRecipients = null;
            if(emailResults != null) {
                toRecipients = emailResults.toRecipients();
            }
            // If the email went only to Cc addresses or was not sent, the "NoEmail" message is
            // shown instead.
            if(toRecipients != null &&
               (toRecipients.containsObject(currentClient.internetAddress()) ||
                toRecipients.containsObject(currentClient.secondaryInternetAddress()))) 
            {
                emailSentToPrimaryOrSecondary = true;
            }
            
            String msg;
            if(emailSentToPrimaryOrSecondary) {
                msg = (String)translationDict().objectForKey("td.msg.ticketUpdatedSuccessfully");
            } else {
                msg = (String)translationDict().objectForKey("td.msg.ticketUpdatedSuccessfullyNoEmail");
            }
            dialogMessageObject().displayInfoMessage(msg);
            return null;
        }
        
        // With nothing changed, the detail closes unless the save came from the note editor; in
        // that case only the editor closes.
        if(!wasInNoteEditor) {
            cancel();
        }
        return null;
    }
    
    private boolean _ticketChanged () {
        return _ccFieldChanged() || _notesOrAttachmentsChanged() || _historyCreator.customFieldsUpdated;
    }
    
    private Boolean _ccFieldChangedCache = null;
    public Asset aAsset;

    /**
     * When a change is detected, the baseline is moved to the current value, so a second uncached
     * call would report false; the cache keeps the answer stable until appendToResponse(). A null
     * baseline counts as changed when the current value is non-null.
     */
    private boolean _ccFieldChanged() {
        if(_ccFieldChangedCache == null) {
            boolean clientCcFieldChanged, clientCcCheckboxChanged;

            if(oldClientCcField != null) {
                clientCcFieldChanged = !oldClientCcField.equals(aTicketToEdit.ccAddressesForClient());
            } else {
                /* Keep track of whether the Cc field is initially null or
                 * non-null.
                 */
                clientCcFieldChanged = aTicketToEdit.ccAddressesForClient() != null;
            }
            if(oldClientCcCheckbox != null) {
                clientCcCheckboxChanged = !oldClientCcCheckbox.equals(aTicketToEdit.sendToClientCcList());
            } else {
                /* Keep track of whether the Cc checkbox is initially null or
                 * non-null.
                 */
                clientCcCheckboxChanged = aTicketToEdit.sendToClientCcList() != null;
            }
            if(clientCcFieldChanged) {
                oldClientCcField = aTicketToEdit.ccAddressesForClient();
            }
            if(clientCcCheckboxChanged) {
                oldClientCcCheckbox = aTicketToEdit.sendToClientCcList();
            }
            boolean z = clientCcFieldChanged || clientCcCheckboxChanged;
            
            _ccFieldChangedCache = new Boolean(z);
        }
        return _ccFieldChangedCache;
    }
    
    private Boolean _notesOrAttachmentsChangedCache = null;
    // Compares the current note and attachment counts with those recorded in
    // setDefaultAction(); the result is cached until the next appendToResponse().
    private boolean _notesOrAttachmentsChanged() {
        // A count is compared only when its collection is non-null, and any difference counts as a
        // change, a decrease included. For example, a baseline of 3 notes and 4 now gives true and
        // sets noteCount to 4.
        if(_notesOrAttachmentsChangedCache == null) {
            boolean notesOrAttachmentsChanged = false;
            
            if(aTicketToEdit.clientnotes() != null && 
                    aTicketToEdit.clientnotes().count() != noteCount) {
                noteCount = aTicketToEdit.clientnotes().count();
                notesOrAttachmentsChanged = true;
            }
            if(aTicketToEdit.ticketAttachments() != null &&
                    aTicketToEdit.ticketAttachments().count() != attachmentCount) {
                attachmentCount = aTicketToEdit.ticketAttachments().count();
                notesOrAttachmentsChanged = true;
            }
            _notesOrAttachmentsChangedCache = new Boolean(notesOrAttachmentsChanged);
        }
        return _notesOrAttachmentsChangedCache;
    }
    
    public WOComponent cancelJob () {
    	// The history entry is written before the status is set so it names the previous status;
    	// the close date and survey eligibility are then set as for a closed ticket.
    	aTicketToEdit.createHistoryEntry(ec(), "Status changed from " + aTicketToEdit.statustype().statusTypeName() + " to " + aPreference.statusTypeCancelled().statusTypeName(), currentClient);
    	aTicketToEdit.setStatusTypeWithoutSettingFirstResponseDate(aPreference.statusTypeCancelled());
        aTicketToEdit.setCloseDateAndSurveyEligibility();
        currentClient.setLastActivity(new NSTimestamp());
        try {
            // A failed save is logged, the unsaved changes are reverted, a message is shown and the detail stays open.
            ec().saveChanges();
        } catch (Exception ex){
            _logger.error("Problem cancelling job ticket " + ex);
            ec().revert();
            String msg = (String)translationDict().objectForKey("td.msg.problemSavingTicket");
            msg = LocalizationUtils.replaceVar(msg, 1, ex.toString());
            displayMessage(msg, 3, false);
            return null;
        }
        try {
            // The email is sent only after a successful save; email failures are logged and do not
            // undo the cancellation.
            SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aTicketToEdit.problemtype());
            EmailResults emailResults =
                EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aTicketToEdit, currentClient, null), smtpServer);
            if(!MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
                Exception e = emailResults.exceptions().objectAtIndex(0).exception;
                _logger.error("Could not send Email: ", e);
            }
        } catch (Exception ex) {
            _logger.error("Could not send Email: ", ex);
        }
        String msg = (String)translationDict().objectForKey("history.msg.ticketHasBeenCancelled");
        // Variable 1 of the message becomes the ticket id.
        msg = LocalizationUtils.replaceVar(msg, 1, "" + aTicketToEdit.jobTicketId());
        dialogMessageObject().displayInfoMessageWithButtons(msg);

        // cancel() then closes the editor and hides the detail; its revert runs after the save, so
        // the cancellation stays stored.
        cancel();
        return null;
    }
    
    public TicketNote aClientNoteToEdit() {
        // Returns null whenever the editor is closed, so callers such as
        // showNoteAttachmentWindow() get null outside note editing.
        return !editNote ? null : aClientNoteToEdit;
    }
    
    /**
     * Creates a new client note, adds it to this ticket, and
     * switches to note editing.
     * 
     */
    public WOComponent newNote() {
        // The note is inserted into the editing context at once, so any revert, as in cancel(),
        // cancelNote() or insertNote(), discards it; both sides of the ticket relationship are
        // set.
        aClientNoteToEdit = new ClientNote();
        ec().insertObject(aClientNoteToEdit);
        aTicketToEdit.addToClientnotes(aClientNoteToEdit);
        aClientNoteToEdit.setJobticket(aTicketToEdit);
        
        aClientNoteToEdit.setClient(currentClient);
        
        editNote = true;
        return null;
    }
    
    public WOComponent cancelNote() {
        // The revert discards the new note and every other unsaved edit, but the detail view stays
        // open.
        editNote = false;
        ec().revert();
        return null;
    }
    
    /**
     * Reverts the editing context when the note being edited has no text,
     * so that an empty note is not added to the history.
     * 
     */
    public void insertNote() {
        if(aClientNoteToEdit != null) {
            if(aClientNoteToEdit.noteText() == null || aClientNoteToEdit.noteText().trim().equals("")) {
                ec().revert();
            }
        }
    }
    
    @Override
    public void setDefaultAction(boolean newDefaultAction) {
        // Acts as an initialisation hook: when the value is true, it reverts pending edits, closes
        // the editor and records the baseline that save() compares against, and then sets
        // defaultAction back to false.
        defaultAction = newDefaultAction;
        if (defaultAction) {
            _logger.info("in defaultAction");
            ec().revert();
            editNote = false;
            // The editMode binding must hold a Boolean; a missing value would fail when it is
            // unboxed.
            boolean editMode = ((Boolean)valueForBinding("editMode")).booleanValue();
            resolutionMode = aTicketToEdit.statustype().promptForResolutionConfirmationBoolean() && !editMode;
            _logger.info("resolutionMode is: " + resolutionMode);
            // A null collection gives a baseline of 0.
            if(aTicketToEdit.clientnotes() != null) {
                noteCount = aTicketToEdit.clientnotes().count();
            } else {
                noteCount = 0;
            }
            if(aTicketToEdit.ticketAttachments() != null) {
                attachmentCount = aTicketToEdit.ticketAttachments().count();
            } else {
                attachmentCount = 0;
            }
            oldClientCcField = aTicketToEdit().ccAddressesForClient();
            oldClientCcCheckbox = aTicketToEdit().sendToClientCcList();
            
            // The flag opens the editor once and is then cleared.
            if (settingUnresolvedFromEmailTicket) {
                editTicket();
                settingUnresolvedFromEmailTicket = false;
            }
            
            defaultAction = false;
        }
    }
    
    @Override
    public boolean defaultAction() {
        return this.defaultAction;
    }
    
   
    public WOComponent showAttchmentWindow() {
        // The attachment page gets the ticket, the client and the dictionary, and it starts with a
        // default action and an unfinished upload.
        TicketAttachmentComponent nextPage = (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aTicketToEdit);
        nextPage.setCurrentUser(currentClient);
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        nextPage.setTranslationDict(translationDict());
        return nextPage;
    }
    
    public WOComponent showNoteAttachmentWindow() {
        TicketAttachmentComponent nextPage = (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aTicketToEdit);
        // The note is null when the editor is closed; the container id names the part of the page
        // to refresh after upload.
        nextPage.setClientNote((ClientNote)aClientNoteToEdit());
        nextPage.setUpdateContainerIds("NoteAttachmentContainerDiv");
        nextPage.setCurrentUser(currentClient);
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        nextPage.setTranslationDict(translationDict());
        return nextPage;
    }
    
    public DownloadFile downloadAttachment () {
        DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
        // Uses the attachment currently bound in aTicketAttachment.
        nextPage.setFilename(aTicketAttachment.fileName());
        nextPage.setData(aTicketAttachment.fileData());
        return nextPage;
    }
    
    /**
     * Decides whether to display the row that shows the client under which
     * the ticket is currently displayed, if that client is not the ticket
     * reporter.
     * 
     */
    public boolean showOtherClientRow() {
        // False when the ticket has no reporter or when the reporter is the current client.
        return (aTicketToEdit.clientReporter() != null) && (!aTicketToEdit.clientReporter().equals(currentClient));
    }
    
    /**
     * Answers the message confirming the resolution of a ticket.
     */
    public String resolutionConfirmationMsg() {
        // The status type supplies its own confirmation message or falls back to a default from
        // the dictionary.
        return aTicketToEdit().statustype().resolutionConfirmationMsgOrDefault(
        		translationDict());
    }
    
    public String formattedQuestionText() {
        String questionText = aTicketToEdit().questionText();
        Format bbCodeFormatter = ((Application) application()).bbCodeFormatter();
        AttachmentLinkFormatter<TicketAttachment> attachmentFormatter =  attachmentFormatter();
        // BBCode is formatted first, and attachment links are then applied to that output.
        return attachmentFormatter.format(bbCodeFormatter.format(questionText));
    }
    
    
    private AttachmentLinkFormatter<TicketAttachment> attachmentFormatter() {
        // Builds a new formatter on every call over the ticket's client attachments that do not
        // belong to notes.
        NSArray attachments = aTicketToEdit().nonNoteClientTicketAttachments();
        return new AttachmentLinkFormatter<TicketAttachment>(
                aPreference(), 
                1, 
                attachments,
                false);
    }


}
