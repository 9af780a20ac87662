package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Department;
import com.bravelin.whd.EmailPreview;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketNote;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUtils;
import er.extensions.eof.ERXSortOrdering;
import er.extensions.foundation.ERXArrayUtilities;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * <p/>
 * View used to view & edit job tickets.
 * <p/>
 */
public class JobDetails extends DetailComponent {
    protected static Logger _logger = LoggerUtils.getLogger(JobDetails.class);
    public ProblemType aProblemType;
    public boolean setupDefault;
    public Tech aTechnician;
    public String messageVisible;
    public String assetError;
    public String hideMessage;
    public String techNoteError;
    public PriorityType aPriorityType;
    public boolean displayParentJob;
    public Department aDepartment;
    public NSArray problemTypeList;
    public NSMutableArray childList;
    /** Are the immediate children visible or not. */
    public boolean childrenVisible;
    public boolean resetDetails;
    public boolean firstView;
    /** Used when editing the Open Date */
    public boolean editOpenDateBoolean;
    /** Used when editing the Closed Date */
    public boolean editClosedDateBoolean;
    /** Overrides problem lock */
    public boolean editProblemBoolean;
    /** Unlocks the client CC list for editing */
    public boolean editClientCcList;
    public JobTicket aChildTicket;
    public TicketAttachment aTicketAttachment;
    public BillingRate aBillingRate;
    public ProblemType currentProblemType;
    /**
     * This is kept as a string, "true" or "false", as exchanged with the page.
     */
    public String noteListCollapsed = "true";
    /** Tells whether or not to show the note editor */
    public boolean editNote = false;
    /**
     * Tells the note editor to first load the note in
     * aTechNoteToEdit or aTicketNoteToEdit; which ever is
     * the one used!
     */
    public boolean initNoteEditor = false;
    /** Used for viewing/editing an existing note */
    public TechNote aTechNoteToEdit;
    /**
     * This is used when viewing a ticket note to use the tech
     * note dialog to copy/cut/paste on
     */
    public TicketNote aTicketNoteToEdit;
    /** Main note editor; will be either a ClientNoteEditor or TechNoteEditor */
    public WOComponent noteEditor = null;
    public boolean roomFirstView;
    public String formSubmitActionMethodName;
    public BulkActionSelector bulkActionSelectorInstance;
    public TicketApproval aTicketApproval;
    public MDSUtils.BrowserInfo browserInfo;
    /**
     * This is set by _resetEditor and cleared after the next render.
     */
    public boolean isFirstViewAfterReset = false;

    /*----------------------------------------------------------------------------------------
    * Ticket Details UI Toggles
    *----------------------------------------------------------------------------------------*/
    public boolean detailsPanelVisible = true;
    public boolean datesPanelVisible = true;
    public boolean linkedTicketsPanelVisible = true;
    public boolean notesPanelVisible = true;
    public boolean historyPanelVisible = true;
    public boolean customFieldsPanelVisible = true;
    /**
     * This holds customFieldsPanelVisible as it stood at the end of the previous render, so a
     * change to the panel during a request can be detected.
     */
    public boolean customFieldsPanelVisibleThisRequest = false;
    public boolean statusPanelVisible = true;
    public boolean recipientsPanelVisible = true;
    public boolean taskTicketsPanelVisible = true;

    /**
     * Handles messages that come up over the Tech Note dialog
     */
    public DialogMessage techNoteDialogMessage = new DialogMessage(this);
    /** Binds to the Embed All Attachments checkbox */
    public boolean embedAllAttachments = false;

    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _DETAIL_FIRST_VIEW_KEY = "detailFirstView";
    private static final String _INITIAL_TECH_NOTE_KEY = "initialTechNote";
    private static final String _REFRESH_TICKET_INFO_KEY = "refreshTicketInfo";
    private static final String _ESCALATE_ACTION_KEY = "escalateAction";
    private static final String _DEESCALATE_ACTION_KEY = "deescalateAction";
    private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
    private static final String _QUICK_TICKET_ARRAY_KEY = "quickTicketArray";

    public void setNoteListCollapsed(String newValue) {
        _logger.debug("Setting noteListCollapsed to " + newValue);
        this.noteListCollapsed = newValue;
    }
    
    /*---------------------------------------------------------------------------------
    * Setup
    *---------------------------------------------------------------------------------*/

    public JobDetails(WOContext context) {
        super(context);
    }

    /*----------------------------------------------------------------------------------------
    * Request Response Cycle Handling
    *----------------------------------------------------------------------------------------*/
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // The assigned tech is read before the form values are applied, so a change of assignment
        // in this request can be told apart from an existing assignment.
        Tech _prevTech = aJobTicket().clientTech();
        browserInfo = MDSUtils.browserInfo(aRequest);
        super.takeValuesFromRequest(aRequest, aContext);
        // only check when the user selects another technician
        if (!MDSUtils.eoEqualsEo(_prevTech, aJobTicket().clientTech())) {
            // warn if the newly selected tech is not available
            if (aJobTicket().clientTech() != null && !aJobTicket().clientTech().isAvailable()) {
                String reason = "not scheduled";
                // These checks run in order and the last match wins. An inactive tech is reported
                // as inactivated even when also on vacation, and "not scheduled" is only the
                // fallback.
                if (new Integer(1).equals(aJobTicket().clientTech().onVacation())) reason = "on vacation";
                if (new Integer(1).equals(aJobTicket().clientTech().inactive())) reason = "inactivated";
                dialogMessageObject().displayWarningMessage("Technician "+aJobTicket().clientTech().displayName()+" is "+reason+".");
            }
        }
        // The priority choices depend on the ticket's assignment, so the cache is dropped after
        // every form submit.
        _filteredPriorityTypes = null;  // reset priorities, as they might be impacted by the change in the ticket assignment
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _logger.debug("Setting customFieldsPanelVisibleThisRequest = " + this.customFieldsPanelVisibleThisRequest);
        // Handle setting status from the login screen (or wherever else) before rendering so that the status change is
        // obvious to the end user (prior to save).
        Boolean resolveTicket = ((Session) session()).resolveTicket;
        // resolveTicket is three-valued. Null means no request, true means resolve and false means
        // reopen. It is cleared below whatever the outcome, so the request is acted on for one
        // render only.
        if (resolveTicket != null) {
            JobTicket aJobTicket = aJobTicket();
            boolean isResolutionCanceled = false;
            Preference aPreference = ((Session) session()).aPreference();
            // Do not change the status type of this ticket if it is not promptable for resolution, e.g. because it
            // has already been resolved by another user, or by an email notification.
            if (!aJobTicket.statustype().promptForResolutionConfirmationBoolean()) {
                String msg =
                  "The status of ticket " + aJobTicket.jobTicketId() +
                  " has already been changed to " + aJobTicket.statustype().statusTypeName() + ".";
                dialogMessageObject().displayWarningMessage(msg);
                _logger.info(msg);
                editMode = true;
                isResolutionCanceled = true;
            }
            else {
                StatusType newStatusType;
                // set the status appropriate to either resolving or reopening the ticket
                if (resolveTicket) {
                    newStatusType = aPreference.statusTypeClosed();
                }
                else {
                    newStatusType = aPreference.ticketReopenStatus();
                }
                String msg =
                  "The status of ticket " + aJobTicket.jobTicketId() +
                  " will be changed from " + aJobTicket.statustype().statusTypeName() +
                  " to " + newStatusType.statusTypeName() +
                  ". Click 'Save' to confirm the change.";
                dialogMessageObject().displayInfoMessage(msg);
                _logger.info(msg);
                editMode = true;
            }
            // Update the ticket status we were passed, and let the user save
            // it as they see fit.
            if (!isResolutionCanceled) {
                if (resolveTicket) {
                    aJobTicket.setStatustype(((Session) session()).aPreference().statusTypeClosed());
                }
                else {
                    aJobTicket.setStatustype(((Session) session()).aPreference().ticketReopenStatus());
                }
            }
        }
        // the status change request is handled only once
        ((Session) session()).resolveTicket = null;
        // Refresh
        _initialTechNote = null;
        // These per-render caches are cleared before every render. The accessors then read their
        // bindings again, so a different ticket or edit mode chosen by the parent shows up at
        // once.
        _aJobTicket = null;
        _editMode = null;
        _remainingNotesCount = null;
        _remainingHistoryEntriesCount = null;
        _mostRecentTicketNotes = null;
        _mostRecentHistoryEntries = null;
        _subjectEditable = null;
        _bulkActionDG = null;
        formSubmitActionMethodName = null;
        _filteredPriorityTypes = null;

        // Code to run before rendering
        // Adds the proto.menu css in the head
        AjaxUtils.addStylesheetResourceInHead(aContext,
                                              aResponse,
                                              "/helpdesk/css/proto.menu.0.6.css");
        this.bulkActionTrigger();
        this.initializeTechNoteWithBillingRateIfNew();
        // This must run before super.appendToResponse, so an editor reset on the first view of a
        // ticket is reflected in the page being drawn.
        this.checkFirstView();

        super.appendToResponse(aResponse, aContext);

        // isFirstViewAfterReset is true for exactly one render after _resetEditor, and is cleared
        // once that render has been written.
        this.isFirstViewAfterReset = false;
        // remember the status of the custom fields panel for this request to see if it's changed at all during it
        this.customFieldsPanelVisibleThisRequest = this.customFieldsPanelVisible;
    }
    
    /*----------------------------------------------------------------------------------------
    * UI Accessors
    *----------------------------------------------------------------------------------------*/
    public int dataCellColspan() {
        return 5;
    }

    public int saveOptionsColspan() {
       // This is one column wider than the data cells, 6 with the current colspan of 5.
       return dataCellColspan() + 1;
    }

    /**
     * <p/>
     * Bindings are read explicitly through valueForBinding().
     * <p/>
     */
    @Override public boolean synchronizesVariablesWithBindings() {
        // Bindings are pulled lazily through valueForBinding and pushed with setValueForBinding,
        // never synchronized automatically.
        return false;
    }

    /*----------------------------------------------------------------------------------------
    * Bulk Operations
    *---------------------------------------------------------------------------------------*/
    private WODisplayGroup _bulkActionDG = null;

    /**
     * <p/>
     * Initilizes _bulkActionDG. If it is not already set by the object's creator, it instantiates a new one.
     * <p/>
     */
    public WODisplayGroup bulkActionDG() {
        if (_bulkActionDG == null) {
            // A display group supplied through the binding takes precedence. Otherwise this
            // component builds its own from the session's bulk actions.
            _bulkActionDG = (WODisplayGroup) valueForBinding(_BULK_ACTION_DG_KEY);
            if (_bulkActionDG == null) _initBulkActionDG();
        }
        return _bulkActionDG;
    }
    
    /**
     * <p/>
     * Initilizes this component's WODisplayGroup instance.
     * <p/>
     */
    private void _initBulkActionDG() {
        _bulkActionDG = new WODisplayGroup();
        // The new group starts with no action selected.
        _bulkActionDG.setObjectArray(((Session) session()).ticketBulkActions());
        _bulkActionDG.setSelectedObject(null);
    }

    /*----------------------------------------------------------------------------------------
    * Instance Accessors (pertinent to this window)
    *----------------------------------------------------------------------------------------*/
    private JobTicket _aJobTicket = null;

    public JobTicket aJobTicket() {
        if (_aJobTicket == null) {
            _aJobTicket = (JobTicket) valueForBinding(_JOB_TICKET_KEY);
        }
        return _aJobTicket;
    }

    private Boolean _editMode = null;

    /**
     * <p/>
     * Controls if the currently selected ticket is to be viewed in edit mode or not.
     * <p/>
     */
    @Override
    public boolean editMode() {
        if (_editMode == null) {
            _editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
        }
        // The editMode binding must yield a non-null Boolean, because the cached value is unboxed
        // on return.
        return _editMode;
    }

    /**
     * <p/>
     * Resets the editor when the current ticket is being viewed for the first time
     * <p/>
     */
    public void checkFirstView() {
        // Reset Note Editor if first view
        Boolean _detailFirstView = (Boolean) valueForBinding(_DETAIL_FIRST_VIEW_KEY);
        // The detailFirstView binding must supply a non-null Boolean here, because it is unboxed
        // directly.
        if (_detailFirstView) {
            this._resetEditor();
            // The flag is written back as false so the editor is reset only once per ticket, not
            // on every render.
            setValueForBinding(Boolean.FALSE, _DETAIL_FIRST_VIEW_KEY);
        }
    }

    TechNote _initialTechNote = null;
    private TicketPermission _ticketPermission;
    private NSArray<PriorityType> _filteredPriorityTypes;

    public TechNote initialTechNote() {
        if (_initialTechNote == null) {
            _initialTechNote = (TechNote) valueForBinding(_INITIAL_TECH_NOTE_KEY);
        }
        return _initialTechNote;
    }

    /**
     * Unlike the caches cleared in appendToResponse, this one is kept for the life of the
     * component.
     */
    public TicketPermission ticketPermission() {
        if (this._ticketPermission == null) {
            this._ticketPermission = ((Session) session()).aPreference().ticketPermission();
        }
        return this._ticketPermission;
    }

    public NSArray<PriorityType> filteredPriorityTypeArray() {
        if (this._filteredPriorityTypes == null) {
            this._filteredPriorityTypes =
              PriorityType.filteredPriorityTypesForTicket(this.aJobTicket(), ec(), subscriber(), priorityTypeArray());

            PriorityType priorityType = this.aJobTicket().prioritytype();
            // The ticket's current priority is added back even when the filter excludes it, so the
            // popup can still show the stored value. The list is then re-sorted by displayOrder
            // ascending. For example, a filtered list Low(1), High(3) on a ticket at Medium(2)
            // becomes Low, Medium, High.
            if (priorityType != null && !MDSUtils.eoArrayContainsEo(this._filteredPriorityTypes, priorityType)) {
                this._filteredPriorityTypes = this._filteredPriorityTypes.mutableClone();
                this._filteredPriorityTypes.add(priorityType);
                ERXArrayUtilities.sortArrayWithKey(
                  (NSMutableArray)this._filteredPriorityTypes, "displayOrder", ERXSortOrdering.CompareAscending
                );
            }
        }
        return this._filteredPriorityTypes;
    }

    private String _escalateAction = null;

    public String escalateAction() {
        if (_escalateAction == null) {
            _escalateAction = (String) valueForBinding(_ESCALATE_ACTION_KEY);
        }
        return _escalateAction;
    }

    private String _deescalateAction = null;
    private Boolean _subjectEditable;

    public String deescalateAction() {
        if (_deescalateAction == null) {
            _deescalateAction = (String) valueForBinding(_DEESCALATE_ACTION_KEY);
        }
        return _deescalateAction;
    }

    /**
     * <p/>
     * Gets the billing rates available for this Ticket.
     * <p/>
     */
    @Override
    public NSArray billingRateArray() {
        return ((Session) session()).billingRateArray();
    }

    /*---------------------------------------------------------------------------------
    * Interface Actions
    *---------------------------------------------------------------------------------*/
    /**
     * <p/>
     * <b>EVENT</b>:
     * Awakens the delegate's escalate action method
     * <p/>
     */
    public WOComponent escalateTicket() {
        performParentAction(escalateAction());
        return null;
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * Awakens the delegate's de-escalate action method
     * <p/>
     */
    public WOComponent deescalateTicket() {
        performParentAction(deescalateAction());
        return null;
    }

    /**
     * EVENT: Opens the print view for the current ticket
     * @return The next component to render
     */
    public PrintView printView() {
        PrintView nextPage = (PrintView) pageWithName("PrintView");
        nextPage.setAJobTicket(aJobTicket());

        return nextPage;
    }

    /**
     * <p/>
     * Returns a list of itemes that work as quick tickets
     *
     * @return An array containting all the quick tickets
     */
    public NSArray quickTicketArray() {
        return (NSArray) valueForBinding(_QUICK_TICKET_ARRAY_KEY);
    }

    /**
     * <p/>
     * Controls if the user can edit the subject of the ticket.
     * <p/>
     */
    public boolean subjectEditable() {
        if (_subjectEditable == null) {
            _subjectEditable =
                    new Boolean
                            ((editMode())
                                     && (TicketModificationHandler.techHasEditPermissions(currentTech, aJobTicket())));
        }
        return _subjectEditable;
    }

    /**
     * <p/>
     * Changes the ticket to "hot" status so that it can have
     * children job tickets assigned
     * <p/>
     */
    public WOComponent makeItHot() {
        // Any non-null isHot value counts as hot. makeItCool sets it back to null, not to 0.
        if (aJobTicket().isHot() != null) {
            dialogMessageObject().displayErrorMessage("This is already a hot ticket.");
            return null;
        }
        // Linking is one level deep, so a ticket that already has a parent may not become a parent
        // itself.
        if (aJobTicket().parent() != null) {
            dialogMessageObject().displayErrorMessage
                    ("This ticket is already linked to a hot ticket...you cannot make it hot.");
            return null;
        }
        // Ensure that the linked tickets panel is expanded just in case it's not
        this.linkedTicketsPanelVisible = true;
        // Now make sure the ticket is hot.
        aJobTicket().setIsHot(new Integer(1));
        // Making a ticket hot is saved immediately, independent of the page's Save buttons.
        ec().saveChanges();
        return null;
    }

    /**
     * <p/>
     * Selecte the current tickets parent. Used
     * when the current ticket is a child ticket
     * to flip directly to the parent.
     * <p/>
     */
    public WOComponent viewParent() {
        // The parent ticket is selected in the detail display group, then the parent's refresh
        // action re-renders with it.
        detailItemDG().setSelectedObject(aJobTicket().parent());
        return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }

    /**
     * <p/>
     * EVENT: Essentially a hook to initialize the fields for the new TechNote
     * based on the instantiated state of the aJobTicket.  In particular, it sets the
     * BillingRate of the TechNote given the billing rates of the location and, if appropriate,
     * the asset of aJobTicket.
     * <p/>
     */
    public void initializeTechNoteWithBillingRateIfNew() {
        if ((this.aJobTicket().isNew()) &&
                (this.aJobTicket().location() != null) &&
                (this.aJobTicket().location().billingRate() != null) &&
                ((this.aJobTicket().asset() == null) ||
                        (this.aJobTicket().asset().billingRate() == null))) {
            // The location's rate is used only when the ticket is new and its asset has no rate of
            // its own. The initialTechNote binding must then supply a note.
            this.initialTechNote().setBillingRate(this.aJobTicket().location().billingRate());
        }
    }

    /**
     * <p/>
     * EVENT: Invokes the selected bulk action method on the BulkActionSelector
     * submitted from the bulk operations form.
     * <p/>
     */
    public WOComponent bulkActionTrigger() {
        _logger.debug("bulkActionTrigger: " + this.formSubmitActionMethodName);
        if ((this.bulkActionSelectorInstance != null) &&
       			(!MDSUtils.isEmptyOrNullString(this.formSubmitActionMethodName))) {
            try {
                // The submitted name is resolved by key-value coding on the selector. An unknown
                // key becomes a RuntimeException naming the method, so a bad name is not silently
                // ignored.
                WOComponent nextPage =
                  (WOComponent)this.bulkActionSelectorInstance.valueForKey(this.formSubmitActionMethodName);
                return nextPage;
            }
            catch (NSKeyValueCoding.UnknownKeyException e) {
                throw new RuntimeException
                        ("Attempt to call non-existent method: " + this.formSubmitActionMethodName + "() in BulkActionSelector.java.");
            }
       	}
        return null;
    }

    /**
     * <p/>
     * When set to true, triggers any pending bulk action, resets the editor and
     * sets the flag back to false.
     */
    public void setResetDetails(boolean newResetDetails) {
        this.resetDetails = newResetDetails;

        // This setter has side effects. Setting true runs any pending bulk action and resets the
        // editor, and the flag is then left false, so a true value never persists.
        if (this.resetDetails) {
            this.bulkActionTrigger();
            this.resetDetails = false;
            this._resetEditor();
        }
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <br>Allows the user to unlock the problem type
     * <p/>
     */
    public WOComponent unlockProblem() {
        editProblemBoolean = true;
        return null;
    }

    /**
     * <p/>
     * Selects a child ticket to be edited.
     * <p/>
     */
    public WOComponent viewChild() {
        // aChildTicket is the child from the current repetition row.
        detailItemDG().setSelectedObject(aChildTicket);
        return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }

    /**
     * <p/>
     * Cancels the "hot" status of the ticket and
     * simplye unlinks all the associated children
     * job ticket so that they can hang as normal
     * individual tickets
     * <p/>
     */
    public WOComponent makeItCool() {
        // First, unset the hot status
        aJobTicket().setIsHot(null);

        // Now, loop through all the children and remove them
        Enumeration enumerator = aJobTicket().childTickets().objectEnumerator();
        // Both sides of each link are cleared, the parent's childTickets and the child's parent,
        // before a single save at the end. Null entries are skipped.
        while (enumerator.hasMoreElements()) {
            JobTicket aChildTicket = (JobTicket) enumerator.nextElement();
            if (aChildTicket != null) {
                // Remove child ticket from the parent's children
                aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
                // Set the parent to be null
                aChildTicket.setParent(null);
            }
        }
        // Done; save the changes
        ec().saveChanges();
        return null;
    }

    /**
     * <p/>
     * Unlink the ticket from the current parent
     * <p/>
     */
    public WOComponent unlinkFromParent() {
        // Remove this ticket from the parent's children
        aJobTicket().parent().removeObjectFromPropertyWithKey
                (aJobTicket(), "childTickets");
        // Remove the parent from this current job ticket
        aJobTicket().setParent(null);

        // This assumes the ticket has a parent. The unlink is saved at once.
        ec().saveChanges();
        return null;
    }

    /**
     * <p/>
     * Unlinks the selected child ticket from the current ticket.
     * <p/>
     */
    public WOComponent removeChildTicket() {
        // aChildTicket must be set by the repetition that invoked this action. The change is saved
        // immediately.
        aJobTicket().removeObjectFromPropertyWithKey(aChildTicket, "childTickets");
        aChildTicket.setParent(null);

        ec().saveChanges();
        return null;
    }

    /**
     * <p/>
     * Opens up a new window where the user can attach a file to a job ticket.
     * <p/>
     */
    public WOComponent showAttachmentWindow() {
        TicketAttachmentComponent nextPage = (TicketAttachmentComponent) pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aJobTicket());
        // The current tech is handed over as an instance in this component's editing context, the
        // same context passed down below, so both objects live in one context.
        nextPage.setCurrentUser(MDSUtils.localInstanceOfObject(ec(), currentTech()));
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);

        // Pass the editing context down to the TicketAttachmentComponent
        MDSUtils.setComponentAssociations(nextPage, new NSDictionary(ec(), "ec"));

        return nextPage;
    }

    /**
     * <p/>
     * Returns a WOComponent that allows the user to download a job ticket attachment via a web page.
     * <p/>
     */
    public DownloadFile downloadAttachment() {
        DownloadFile nextPage = (DownloadFile) pageWithName("DownloadFile");
        nextPage.setFilename(aTicketAttachment.fileName());
        nextPage.setData(aTicketAttachment.fileData());

        return nextPage;
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Will swap in the editor for the Open Date
     * <p/>
     */
    public WOComponent editOpenDate() {
        editOpenDateBoolean = true;
        // Only one date editor is open at a time, so opening one closes the other.
        editClosedDateBoolean = false;
        return null;
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Will swap in the editor for the Closed Date
     * <p/>
     */
    public WOComponent editClosedDate() {
        editClosedDateBoolean = true;
        editOpenDateBoolean = false;
        return null;
    }

    /**
     * Checks to see is the curent tech should be able to edit the selected ticket.
     * This is controlled by the fact that the user <b>CANNOT</b> edit the following:
     * <ol>
     * <li>Ticket is assigned
     * <li>The tech is _not_ the one assigned the ticket
     * <li>The user is not an admin
     * <li>The user is not granted permission via the "unassignedTicketEdit" flag
     * </ol>
     *
     * @return True if the tech should be able to edit the current ticket
     */
    public boolean techCanEditTicket() {
        // Break down all the exceptions as to when a tech can edit the ticket
        // Admin can always edit the ticket
        if (currentUser.isAdmin()) return true;

        // Ticket is not assigned to _anyone_; thus allow
        if (!aJobTicket().isAssigned()) return true;

        // Ticket is assigned, and it is assigned to the tech; allow access
        if (MDSUtils.eoEqualsEo(aJobTicket().clientTech(), currentUser)) return true;

        // Check to see if the flag to edit unassigned tickets is set
        if (currentUser.unassignedTicketEditBoolean()) return true;

        return false;
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Saves the changes using the continueAction as the save action.
     *
     * @return Returns a WOComponent (e.g. OpenList)
     */
    public WOComponent continueAction() {
        // Reset the editor
        _resetEditor();
        // Mark the ticket as updated by a tech
        aJobTicket().setUpdatedByTechFlag(new Integer(1));
        // Now save
        setValueForBinding("continueAction", "saveAction");

        return parentSave();
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Save changes and remain in edit mode
     */
    @Override
    public WOComponent save() {
        // On this path the updated-by-tech flag is set only for new tickets.
        if (aJobTicket().isNew()) aJobTicket().setUpdatedByTechFlag(new Integer(1));
        // The note must be saved before _resetEditor runs, because _saveTechNote only acts while
        // editNote is true and _resetEditor sets it to false. The same order is needed in
        // saveAndSendEmail.
        _saveTechNote();
        _resetEditor();
        editNote = false;
        setValueForBinding("saveJobTicketNoEmail", "saveAction");
        return parentSave();
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Save changes and return to list.
     *
     * @return Returns a WOComponent (e.g. OpenList)
     */
    @Override public WOComponent saveAndReturnToList() {
        _logger.debug("Saving and returning to list...");
        save();

        // On an error the current page stays up, so the message and the unsaved edits remain
        // visible. Otherwise the page leaves as cancel does.
        return dialogMessageObject().isShowingErrorMessage() ? null : cancel();
    }


    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Save changes and send e-mail and remain in edit mode
     *
     * @return Returns a WOComponent (e.g. OpenList)
     */
    public WOComponent saveAndSendEmail() {
        // If the user wants to force sending all attachments with the current e-mail,
       	// we must spoof the "last email send date" to something in the very, very distant
        // past ;-)
        if (this.embedAllAttachments) {
            // DistantPast is earlier than any real send date. The flag is cleared at once, so
            // forcing every attachment applies to this send only.
            aJobTicket().setLastEmailSendDate(NSTimestamp.DistantPast);
            this.embedAllAttachments = false;
        }
       	if (aJobTicket().isNew()) aJobTicket().setUpdatedByTechFlag(new Integer(1));
        _saveTechNote();
        _resetEditor();
        setValueForBinding("saveJobTicketAndSendEmail", "saveAction");
        return parentSave();
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Save changes and send e-mail and close
     * @return Returns a WOComponent (e.g. OpenList)
     */
    public WOComponent saveAndSendEmailAndReturnToList() {
        _logger.debug("Saving, sending e-mail, and returning to list...");
        saveAndSendEmail();
        return dialogMessageObject().isShowingErrorMessage() ? null : cancel();
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Save changes and send e-mail and create a new one.
     * @return Returns a WOComponent (e.g. OpenList)
     */
    public WOComponent saveAndSendEmailAndNew() {
        _logger.debug("Saving, sending e-mail, and creating new ticket...");
        saveAndSendEmail();
        if (!dialogMessageObject().isShowingErrorMessage()) {
            // Release the lock on the ticket
            removeTicketLock();
            // Create a new object, and then return
            detailItemDG().setSelectedObject(null);
            // The text is appended to the save message and carries a line break as HTML.
            dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
            return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
        }
        return null;
    }

    /**
     * Removes a lock on a Job Ticket.
     */
    protected void removeTicketLock() {
        JobTicket jobTicket = aJobTicket();
        if (jobTicket != null) {
            try {
                // The lock is removed for the session's current ticket, not for jobTicket, which
                // is used only in the log message. Any failure is logged and not rethrown, so the
                // save-and-new flow still goes on.
                TicketLockManager.removeTicketLockForSession
                  (
                    (EOObjectStoreCoordinator) ec().rootObjectStore(),
                    ((Session) session()).activeSessionRecord(),
                    ((Session) session()).currentTicket()
                  );
                ((Session) session()).setCurrentTicket(null);
            }
            catch (Throwable e) {
                _logger.error("Unable to remove lock for ticket " + jobTicket.jobTicketId(), e);
            }
        }
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Save changes and return and create a new one.
     *
     * @return Returns a WOComponent (e.g. OpenList)
     */
    public WOComponent saveAndNew() {
        // Save the ticket
        save();
        // The lock is released and a new ticket selected only when the save showed no error, so a
        // failed save keeps the ticket locked and open.
        if (!dialogMessageObject().isShowingErrorMessage()) {
            // Release the lock on the ticket
            removeTicketLock();
            // Create a new object, and then return
            detailItemDG().setSelectedObject(null);
            dialogMessageObject().appendInfoMessage("<br>Editing new Ticket.");
            return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
        }
        // Error so far; so return nothing for now
        return null;
    }

    private void _saveTechNote() {
        // Nothing is saved unless the editor is shown and present. Any editor type other than the
        // two handled here is an error, not a no-op.
        if ((editNote) && (noteEditor != null)) {
            if (noteEditor instanceof TechNoteEditor) {
                // Cast as a TechNoteEditor; save the note
                ((TechNoteEditor) noteEditor).saveTechNote();
            }
            else
            if (noteEditor instanceof ClientNoteEditor) {
                ((ClientNoteEditor) noteEditor).saveClientNote();
            }
            else {
                throw new RuntimeException(
                        "INTERNAL ERROR: Unrecognized note editor component: " +
                        noteEditor.getClass().getName());
            }
        }
    }

    /**
     * <p/>
     * <b>ACCESSOR</b>:
     * <p/>
     * Is this installation in test mode?  If so, it will be shown to the tech!
     *
     * @return True if in test mode; false otherwise
     */
    public boolean testMode() {
        return AppProperties.isTestMode();
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Shows the email preview in a different window
     */
    public EmailPreview showEmailPreview() {
        EmailPreview nextPage = (EmailPreview) pageWithName("EmailPreview");
        nextPage.setAJobTicket(aJobTicket());

        return nextPage;
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Shows the survey
     */
    public WOComponent showSurvey() {
        SurveyPopupPage nextPage = (SurveyPopupPage) pageWithName("SurveyPopupPage");
        nextPage.initIsTechView(new Boolean(true));
        nextPage.initEc(ec());
        nextPage.initTicket(aJobTicket());
        return nextPage;
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Select an existing tech note to edit.  This sets up the view to expand the
     * selected technote into the rich text component.
     * <p/>
     */
    public WOComponent editTechNoteAction() {
        // Without a selected tech note the editor opens a new note.
        aTechNoteToEdit = null;
        if ((aTicketNoteToEdit != null) && (aTicketNoteToEdit.isTechNote())) {
            // First, check to see if the tech has authority to edit this tech note
            // Ensure we can edit the tech note; basically, if this is not an Admin
            // then we must verify that the editing tech is the creator tech of
            // the tech note and allow access. Otherwise, it is not allowed.
            if (!currentTech.isAdmin()) {
                // Non-admins may edit only the tech notes they created. Admins skip this check.
                if (!MDSUtils.eoEqualsEo(aTicketNoteToEdit.creatorObject(), currentTech)) {
                    dialogMessageObject().displayErrorMessage("You cannot edit a Tech Note you did not create.");
                    return null;
                }
            }

            aTechNoteToEdit = (TechNote) aTicketNoteToEdit;
            // A null hidden flag is stored as 0 so the editor has a definite value.
            if (aTechNoteToEdit.hidden() == null) aTechNoteToEdit.setHidden(new Integer(0));
            aTechNoteToEdit.setNeedsSave(true);
        }
        editNote = true;
        initNoteEditor = true;
        return null;
    }

    private NSArray _mostRecentHistoryEntries = null;

    /**
     * <p/>
     * Returns the most recent N history entries.
     * The number of history entries to be shown is set in the preferences.
     * <p/>
     * @return Becomes history entries to show
     */
    public NSArray mostRecentHistoryEntries() {
        if (_mostRecentHistoryEntries == null) {
            // The tech's history threshold is unboxed here, so it must be non-null. Like the other
            // caches, the result is kept until the next render.
            _mostRecentHistoryEntries = aJobTicket().mostRecentHistoryEntries(currentTech.historyCollapsingTreshold().intValue());
        }
        return _mostRecentHistoryEntries;
    }

    private Integer _remainingHistoryEntriesCount = null;

    /**
     * <p/>
     * Controls how many history items are remaining.  On initial
     * access, it will call mostRecentHistoryEntries, which initializes
     * the cache for that variable
     * <p/>
     * @return An integer containing the number of entries left
     */
    public Integer remainingHistoryEntriesCount() {
        if (_remainingHistoryEntriesCount == null) {
            NSArray entries = aJobTicket().historyentries();
            if ((entries != null) && (mostRecentHistoryEntries() != null)) {
                // The remainder is all history entries minus those shown. For example, 25 entries
                // with a threshold of 10 gives 15. A remainder of 0 is stored as null, which makes
                // historyIsTooLarge false.
                _remainingHistoryEntriesCount = new Integer(entries.count() - mostRecentHistoryEntries().count());
                if (_remainingHistoryEntriesCount.intValue() == 0) _remainingHistoryEntriesCount = null;
            }
        }
        return _remainingHistoryEntriesCount;
    }

    /**
     * <p/>
     * Is the history too large?
     * <p/>
     * @return True if yes; false otherwise
     */
    public boolean historyIsTooLarge() {
        // Non-null means more history entries exist than the tech's threshold shows.
        return (remainingHistoryEntriesCount() != null) ? true : false;
    }

    private NSArray _mostRecentTicketNotes = null;

    /**
     * <p/>
     * Returns the most recent N ticket notes.
     * The number of notes to be shown is set in the preferences.
     * <p/>
     * @return Becomes ticket notes to show
     */
    public NSArray mostRecentTicketNotes() {
        if (_mostRecentTicketNotes == null) {
            // The tech's note threshold is unboxed here, so it must be non-null.
            _mostRecentTicketNotes = aJobTicket().mostRecentTicketNotes(currentTech.noteCollapsingTreshold().intValue());
        }
        return _mostRecentTicketNotes;
    }

    private Integer _remainingNotesCount = null;

    /**
     * <p/>
     * Controls how many notes are remaining.  On initial
     * access, it will call mostRecentTicketNotes, which initializes
     * the cache for that variable
     * <p/>
     * @return An integer containing the number of notes left
     */
    public Integer remainingNotesCount() {
        if ((_remainingNotesCount == null) && (mostRecentTicketNotes() != null)) {
            // This uses the ticket's note count rather than the size of a fetched array. A
            // remainder of 0 becomes null, so tooManyNotes is false.
            _remainingNotesCount = new Integer(aJobTicket().ticketNoteCount() - mostRecentTicketNotes().count());
            if (_remainingNotesCount.intValue() == 0) _remainingNotesCount = null;
        }
        return _remainingNotesCount;
    }

    /**
     * <p/>
     * Are there too many notes?
     * <p/>
     * @return True if yes; false otherwise
     */
    public boolean tooManyNotes() {
        return (remainingNotesCount() != null) ? true : false;
    }

    /**
     * <p/>
     * Returns true if the notes should be sorted in an ascending fashion.
     * <p/>
     * @return boolean Determines the order of sorting
     */
    public boolean noteOrderAscending() {
        return ((Session)session()).aPreference().noteOrderAscending();
    }

    /**
     * Are client CCs enabled for this instance?
     * @return True if true; false otherwise.
     */
    public boolean clientCcEnabled() {
        // Both the global client CC preference and the ticket's own flag must equal 1. Null counts
        // as off.
        return (new Integer(1).equals(((Session) session()).aPreference().clientCCEnabled())) &&
               (new Integer(1).equals(aJobTicket().sendToClientCcList()));
    }

    /**
     * This clears the edit toggles only. initNoteEditor, noteEditor and the note being edited are
     * left as they are.
     */
    private void _resetEditor() {
        editNote = false;
        editClientCcList = false;
        editProblemBoolean = false;
        roomFirstView = true;
        isFirstViewAfterReset = true;
        editOpenDateBoolean = false;
        editClosedDateBoolean = false;
        this.embedAllAttachments = false;
    }

    /**
     * EVENT: Is called when a job is auto-assigned.  It simply calls autoAssignJob()
     * in TicketAssignmentHandler.java.
     *
     * @return WOComponent
     */
    public WOComponent autoAssign() {
        TicketAssignmentHandler ticketAssignmentHandler = new TicketAssignmentHandler(ec(), aJobTicket());
        // The auto-assignment is attributed to the current tech. No save is made here.
        ticketAssignmentHandler.autoAssignJob(currentTech());

        return null;
    }

    /**
     * Returns the selectable techs; a deleted tech assigned to the current ticket is
     * added to the list so that it can still be displayed.
     * @return NSArray Techs that are available to be selected.
     */
    @Override
    public NSArray techArray() {
        // Include the deleted tech if the ticket is assigned to that tech
        if ((aJobTicket().clientTech() != null) &&
            (new Integer(1).equals(aJobTicket().clientTech().deleted()))) {
            // A deleted assigned tech is appended after the normal list so the assignment still
            // shows in the popup. The returned array is immutable in either branch.
            NSMutableArray techArrayWithDeletedTech = new NSMutableArray(super.techArray());
            techArrayWithDeletedTech.addObject(aJobTicket().clientTech());

            return techArrayWithDeletedTech.immutableClone();
        }
        else {
            return super.techArray();
        }
    }

    /**
     * Returns the statuses selectable for the current ticket.  For closed tickets, the statuses
     * without the approval statuses are returned; a ticket in the approved or approval denied
     * status gets that status added to those.
     * @return The list of statuses which are selectable, in the above context.
     */
    public NSArray<StatusType> ticketStatusTypeArray()
    {
        // Closed tickets never get approval statuses. A ticket already in Approved or Approval
        // Denied keeps that one status, appended after the non-approval statuses. Every other
        // ticket gets the session's full list.
        if (aJobTicket().statustype().isClosedStatusType())
        {
            // Closed tickets are offered the statuses without the approval statuses:
            return super.noApprovalStatusTypesArray();
        }
        else
        {
            if (MDSUtils.eoEqualsEo(aJobTicket().statustype(), aPreference().statusTypeApproved()))
            {
                // In this case, we are able to add approved to a list which does not include it:
                NSMutableArray statusArrayWithApprovedStatusType = new NSMutableArray(super.noApprovalStatusTypesArray());
                statusArrayWithApprovedStatusType.addObject(aPreference().statusTypeApproved());
                return statusArrayWithApprovedStatusType;
            }
            else if (MDSUtils.eoEqualsEo(aJobTicket().statustype(), aPreference().statusTypeApprovalDenied()))
            {
                // Similarly, for the case where the ticket has status "ApprovalDenied":
                NSMutableArray statusArrayWithApprovalDeniedStatusType = new NSMutableArray(super.noApprovalStatusTypesArray());
                statusArrayWithApprovalDeniedStatusType.addObject(aPreference().statusTypeApprovalDenied());
                return statusArrayWithApprovalDeniedStatusType;
            }
            else
            {
                // Finally, for all other cases, we defer to the session's list:
                return ((Session) session()).ticketStatusTypeArray();
            }
        }
    }

    /*----------------------------------------------------------------------------------------
    * Ticket Detail UI Methods
    *----------------------------------------------------------------------------------------*/
    /**
     * <p/>
     * Tells if the ticket has visible custom fields or not.
     * <p/>
     * @return boolean True if true; false otherwise
     */
    public boolean hasVisibleCustomFields() {
        // The panel shows only when the current user can see at least one custom field.
        return aJobTicket().customFieldHandler().readOnlyCustomFieldsFilteredForUser(((Session) session()).currentUser()).count() > 0;
    }

    /**
     * <p/>
     * Tells if this ticket has one or more linked tickets or not
     * <p/>
     * @return boolean True if true; false otherwise
     */
    public boolean hasLinkedTickets() {
        // A ticket has linked tickets when it is hot or has a parent. Having children alone is not
        // checked.
        return (aJobTicket().isHotBoolean() ||
                aJobTicket().parent() != null);
    }

    /*----------------------------------------------------------------------------------------
    * Interface Methods
    *----------------------------------------------------------------------------------------*/
    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * Toggle the current ticket's security.  So, if the selected ticket is not "private",
     * we should mark it private and visa versa.  This functionality is on a per-ticket
     * basis.
     * <p/>
     * @return Next page to show
     */
    public WOComponent toggleSecurity() {
        // If we have the private flag on, then toggle it Off, and visa versa
        if (new Integer(1).equals(aJobTicket().isPrivate())) {
            // Only a value of exactly 1 counts as private, so null or any other value toggles to
            // private. Going private also locks the CC list editor.
            aJobTicket().setIsPrivate(new Integer(0));
        }
        else {
            aJobTicket().setIsPrivate(new Integer(1));
            // And, while we are in here, turn off the edit cc mode
            editClientCcList = false;
        }

        // No user interface to return
        return null;
    }

    /**
     * <p/>
     * <b>EVENT</b>:
     * <p/>
     * So that a component can refresh the ticket info.
     * <p/>
     * @return Next page to show
     */
    public WOComponent refreshTicketInfo() {
        return (WOComponent) valueForBinding(_REFRESH_TICKET_INFO_KEY);
    }

    /**
     * <p/>
     * Label of the linked tickets panel.
     * <p/>
     * @return String Translated label depending on whether the ticket is hot
     */
    public String linkedTicketsPanelLabel() {
        return (aJobTicket().isHotBoolean()) ?
               ((Session)session()).translationDict().valueForKey("lbl.linkedIncidents").toString() :
               ((Session)session()).translationDict().valueForKey("lbl.linkedProblem").toString();
    }

    /**
     * <p/>
     * Allows this page to know whether delete ticket option can be disabled or not.
     * @return returns whether the delete ticket option is disabled
     */
    public boolean disableDeleteOption() {
        // The option is disabled whenever the current tech lacks the ticket-delete permission,
        // admins included.
        return !currentTech().ticketDeleteBoolean();
    }

    /**
     * Method to unlock the client cc recipient list.
     *
     * @return null value.
     */
    public WOComponent unlockClientCcList() {
    	this.editClientCcList = true;
    	return null;
    }
    
    /**
     * Cancels a ticket and clears the dialog box so error messages are not shown more than
     * once.
     *
     * @return null value
     */
    public WOComponent cancelAndClearDialog() {
       	// The dialog is hidden before cancel so its message is not shown again. The page returned
       	// by cancel is discarded and null is returned.
       	dialogMessageObject().showMessage = false;
        cancel();
        return null;
    }

    /**
     * Whether the current tech may change the ticket's status.
     * @return Returns if ticket status can be changed
     */
    public boolean statusIsEditable() {

        // Unlike techCanEditTicket, an unassigned ticket gives no extra right here. Only admins,
        // techs with the unassigned-edit flag, or the assigned tech may change the status.
        return currentTech().isAdmin() || currentTech().unassignedTicketEditBoolean()
          || MDSUtils.eoEqualsEo(aJobTicket().clientTech(), currentTech());
    }
}
