package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.util.helper.TicketAttachmentHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Edits one ClientNote in a private peer editing context. Saves, deletes and reverts act on
 * peerEc, never on the bound ec.
 */
public class ClientNoteEditor extends ERXComponent {

    protected static Logger _logger = LoggerUtils.getLogger(ClientNoteEditor.class);

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    public BillingRate aBillingRate;

    private NSTimestamp noteDate;

    // Binding Keys
    // ------------
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _CLIENT_NOTE_KEY = "aNoteToEdit";
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _EDIT_NOTE_KEY = "editNote";
    private static final String _CURRENT_TECH_KEY = "currentTech";
    private static final String _INIT_EDITOR_KEY = "initEditor";
    private static final String _NOTE_EDITOR = "noteEditor";

    // Ivars
    // -----
    
    /** A separate editing context used while editing the note, so that the bound
     * editing context is not dirtied by the edit.
     */
    EOEditingContext peerEc;

    public ClientNoteEditor(WOContext context) {
        super(context);
    }
    
    // Access Methods
    // --------------

    /**
     * This component does not synchronize variables with bindings from parent components.
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Logs the validation error and tries to apply the rejected value anyway.
     */
    public void validationFailedWithException(Throwable t, Object value, String keyPath) {
        _logger.error(getClass().getName() + ".validationFailedWithException(): " + t + " (" + keyPath + " = " + value + ")");
        
        try {
            takeValueForKeyPath(value, keyPath);
        } catch (IllegalArgumentException e) {
            _logger.error("  " + getClass().getName() + ".validationFailedWithException(): After receiving validation error, " + 
                        "attempt to call takeValueForKeyPath() failed: " + e, e);
        }
    }

    public boolean overrideDate;
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Cleared on every render so parentEc() reads the ec binding again instead of reusing an
        // earlier render's context.
        _ecCache = null;
        
        // On the first render after initEditor is set, create the peer EC and
        // local instances of the bound objects in it.
        Boolean initEditor = (Boolean)valueForBinding(_INIT_EDITOR_KEY);
        // An unbound or null initEditor counts as false. Every render until the first initialising
        // one will fail at the date() call below, because the local note instance is still null.
        if (Boolean.TRUE.equals(initEditor)) {
            // -immediately reset the initEditor binding so this only happens once
            setValueForBinding(Boolean.FALSE, _INIT_EDITOR_KEY);
            
            // -hand this editor back to the parent through the noteEditor binding
            setValueForBinding(this, _NOTE_EDITOR);
            
            // (1) Establish our peer EC and then make local instances connected to that EC.
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY); 
            // Each initialisation creates a fresh peer context, so uncommitted changes in the
            // previous peerEc are no longer reachable from this component.
            peerEc = MDSEditingContext.newEditingContext("ClientNoteEc");
                        
            JobTicket aTicket = (JobTicket)valueForBinding(_JOB_TICKET_KEY);
            // The ticket, tech and note must all live in peerEc, so relationship edits and history
            // entries made below save together in one saveChanges.
            aJobTicketLocalInstance = EOUtilities.localInstanceOfObject(peerEc, aTicket);
            
            // Keep the local ticket's problem type in step with the bound ticket.
            if (!MDSUtils.eoEqualsEo(aJobTicketLocalInstance.problemtype(), aTicket.problemtype()))
                aJobTicketLocalInstance.setProblemtype(aTicket.problemtype() == null ? null : MDSUtils.localInstanceOfObject(peerEc, aTicket.problemtype()));

            // The currentTech binding must be set. currentUserCanEditClientNote() and both history
            // entries dereference this instance.
            currentTechLocalInstance = MDSUtils.localInstanceOfObject(peerEc, (Tech)valueForBinding(_CURRENT_TECH_KEY));
            
            // Make a local instance of the note being edited in the peer EC.
            ClientNote aNoteToEdit = (ClientNote)valueForBinding(_CLIENT_NOTE_KEY);
            aNoteToEdit.date();
            aNoteToEditLocalInstance = MDSUtils.localInstanceOfObject(peerEc, aNoteToEdit);
            aNoteToEditLocalInstance.date();
            
            // Each new edit starts with the date override switched off.
            overrideDate = false;
        
        } 
        // Runs on every render, so noteDate always holds the note's date as shown by the last
        // render. overrideDateAction() applies that value.
        noteDate = aNoteToEditLocalInstance.date();
        
        super.appendToResponse(aResponse, aContext);
    }
    
    @Override
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
        WOActionResults actionResults = super.invokeAction(aRequest, aContext);
        
        return actionResults;
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    // -whether the current tech is allowed to edit client notes
    public boolean currentUserCanEditClientNote() { return currentTechLocalInstance.clientNoteEditBoolean(); }

    Boolean _editNote = null;
    /**
     * Read from the binding once and then kept. Nothing in this class clears it, including the
     * setValueForBinding calls that end edit mode.
     */
    public Boolean editNote() {
        if (_editNote == null)
            _editNote = (Boolean)valueForBinding(_EDIT_NOTE_KEY);
        return _editNote;
    }
        
    private EOEditingContext _ecCache = null;
    /**
     * When no ec is bound, this falls back to the session's default editing context.
     */
    public EOEditingContext parentEc() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext)valueForBinding(_EC_KEY);

            if (_ecCache == null) {
                _logger.debug("ClientNoteEditor: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }    
    
    DialogMessage _dialogMessageObjectCache = null;
    /**
     * When no dialog object is bound, messages go to one owned by this component. It is created
     * once and reused.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            
            // If none was provided, we'll use a message object owned by this component.
            if (_dialogMessageObjectCache == null)
                _dialogMessageObjectCache = new DialogMessage(this);
        }
        return _dialogMessageObjectCache;
    }

    public ClientNote aNoteToEditLocalInstance;
    public JobTicket aJobTicketLocalInstance;
    public Tech currentTechLocalInstance;
    
    /**
     * Discards unsaved peer changes without touching the bound ec. Unlike cancelClientNote(), this
     * leaves edit mode unchanged.
     */
    public WOComponent cancelAction() { 
        peerEc.revert();
        return null;
    }
    
    /**
     * The history entry is written first, while the note's id, date and creator can still be read.
     * The note is unlinked from the ticket before it is deleted. One saveChanges then commits the
     * entry, the unlink and the deletion together.
     */
    public WOComponent deleteClientNote() {
        _logger.info("Deleting Client Note . . .");
        
        // Create a history entry for this note deletion.
        _makeClientNoteDeletedHistoryEntry(aNoteToEditLocalInstance.date(), aNoteToEditLocalInstance.creator(HelpdeskUser.displayName), currentTechLocalInstance.fullName());

        // Remove note from jobticket locally
        aJobTicketLocalInstance.removeObjectFromBothSidesOfRelationshipWithKey(aNoteToEditLocalInstance, "clientnotes");

        // Delete the note locally.
        peerEc.deleteObject(aNoteToEditLocalInstance);

        // Save the Client Note deletion.
        peerEc.saveChanges();

        // UI-
        // -reset the edit mode state
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        // -show a confirmation message
        dialogMessageObject().displayInfoMessage("The client note has been deleted.");

        return null;
    }
    
    private void _makeClientNoteDeletedHistoryEntry(NSTimestamp noteCreationDate, String noteCreatedBy, String noteDeletedBy) {
        // For example: "Client Note #12 created by A was deleted by B". It is recorded in peerEc,
        // so it is saved only with the deletion.
        String clientNote = "Client Note #" + aNoteToEditLocalInstance.id() + " created by " + noteCreatedBy + " was deleted by " + noteDeletedBy;
        aJobTicketLocalInstance.createHistoryEntry(peerEc, clientNote, currentTechLocalInstance);
    }

    private void _makeClientNoteModifiedHistoryEntry(NSTimestamp noteCreationDate, String noteCreatedBy, String noteModifiedBy) {
        String clientNote = "Client Note #" + aNoteToEditLocalInstance.id() + " created by " + noteCreatedBy + " was edited by " + noteModifiedBy;
        aJobTicketLocalInstance.createHistoryEntry(peerEc, clientNote, currentTechLocalInstance);
    }
    
    public WOComponent cancelClientNote() {
        peerEc.revert();
        
        // UI-
        // -reset the edit mode state
        setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);

        return null;
    }
    
    public TicketAttachment aTicketAttachment;
        
    /**
     * The history entry is added before the save so it commits in the same transaction. If the
     * save throws, edit mode stays on and the entry stays pending in peerEc, so a second attempt
     * adds another one.
     */
    public WOComponent saveClientNote() {
        try {
            // -create a history record for this edit
            _makeClientNoteModifiedHistoryEntry(aNoteToEditLocalInstance.date(), aNoteToEditLocalInstance.creator(HelpdeskUser.displayName), currentTechLocalInstance.fullName());
            
            // dateOverride is set only when the user asked for an override and the date really
            // differs from creationDate.
            if (overrideDate && !aNoteToEditLocalInstance.date().equals(aNoteToEditLocalInstance.creationDate()))
                aNoteToEditLocalInstance.setDateOverride(new Integer(1));
            
            // -save the peer EC's changes
            peerEc.saveChanges();
    
            // -refresh the saved note and ticket in the peer editing context
            peerEc.refreshObject(aNoteToEditLocalInstance);
            // Refreshing after the save makes the local instances show the stored values,
            // including any set by the database.
            peerEc.refreshObject(aJobTicketLocalInstance);
            
            // -reset the edit mode state
            setValueForBinding(Boolean.FALSE, _EDIT_NOTE_KEY);
        } catch (Exception e) {
            // Nicely catch exceptions like deliberately thrown validation errors and
            // other more runtime-type problems
            _logger.error("Error saving client note: " + e, e);
            dialogMessageObject().displayErrorMessage("Error saving the client note: " + e);
        }
        
        // returning nothing will stay on the current page
        return null;
    }

    // Action to launch Ticket Attachment popup window; returns target page, which can then be configured.
    public WOComponent showAttachmentWindow() {
        // The popup works on the peer-context objects and gets peerEc as its ec, so attachments
        // join the same pending edit.
        TicketAttachmentComponent nextPage = (TicketAttachmentComponent)pageWithName("TicketAttachmentComponent");
    
        nextPage.setAJobTicket(aJobTicketLocalInstance);
        nextPage.setClientNote(aNoteToEditLocalInstance);
        nextPage.setCurrentUser(currentTechLocalInstance);
        nextPage.setUpdateContainerIds("NoteAttachmentUpdateContainerDiv");
    
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);
        
        MDSUtils.setComponentAssociations(nextPage, new NSDictionary(peerEc, "ec"));
    
        return nextPage;
    }

    public WOComponent deleteAttachment() {
        TicketAttachmentHelper.deleteAttachment(aTicketAttachment, peerEc, aJobTicketLocalInstance, currentTechLocalInstance);
        return null;
    }
    
    public WOComponent overrideDateAction() {
        // The date goes back to the value captured at the last render. The first override also
        // stores it as originalCreationDate, and later overrides keep that first value.
        aNoteToEditLocalInstance.setDate(noteDate);
        
        if (aNoteToEditLocalInstance.originalCreationDate() == null)
            aNoteToEditLocalInstance.setOriginalCreationDate(noteDate);
        
        return null; 
    }
    
}
