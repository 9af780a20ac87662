/*
 * Drives the detail page for one job ticket. The ticket comes from the selection in the detail
 * display group, or is created with preference defaults when nothing is selected, and is edited in
 * this component's own editing context. On each render appendToResponse does three things: it runs
 * refreshTicketInfo on first view, takes or reports an editing lock based on the ticket's active
 * sessions and the lock preferences, and injects a script that sends periodic heartbeat requests
 * for the session and ticket. Save, escalate and delete actions all work on aJobTicket(), and a
 * TicketModificationHandler is rebuilt whenever that ticket changes. cancel, nextItem and
 * previousItem release the lock; the last two also set the firstView binding back to true so the
 * next render refreshes again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CollectionUtils;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketEscalationHandler;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketTaxRate;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUtils;

import org.apache.log4j.Logger;

import java.util.Objects;

public class Ticket extends DetailComponent {
  protected static Logger _logger = LoggerUtils.getLogger(Ticket.class);
  
  public boolean defaultAction;
  public String host;
  public Number id;
  public Number calendarType;
  public Number subscriberId;
  public NSTimestamp currentDate;
  public boolean clientEdit;
  public boolean assetEdit;
  public boolean jobEdit;
  public String saveMessage;
  public boolean clientVisible;             //  visible booleans
  public boolean assetVisible;
  public boolean jobVisible;
  public boolean showJobInfo;

  public Asset aAsset;
  public String hideDeletedTicket;
  /**
   * Read from the session once, when the component is constructed; every lock and save check below
   * consults this instance.
   */
  public Preference aPreference = ((Session)session()).aPreference();

  public boolean assetDefault;
  public boolean partsDefaultAction;
  public boolean hotTicketVisible;
  public Room selectedRoom;
  public boolean resetDetails;
  public NSArray problemTypesList;
  public boolean partsVisible;
  public boolean childrenVisible;

  public WODisplayGroup ticketDG;
  //  For editing of Notes
  public TechNote aTechNoteToEdit;
  
  public boolean assetFirstView;
  public boolean detailFirstView;
  public boolean billingFirstView;
  public boolean clientFirstView;

  public NSMutableArray quickTicketArray;
  
  public BulkActionSelector bulkActionSelectorInstance;

  public String ticketLockedMessage;
  /**
   * Recomputed from scratch on every render, and set true only when the block preference applies
   * and another session holds the ticket or the lock attempt fails.
   */
  public boolean blockTicketFromEditing;
  
  public DialogMessage quickTicketDialogMessageObject = new DialogMessage(this);
  
  /**
   * Set from isNew() at the start of each save and passed to the modification handler; refresh and
   * navigation reset it to false.
   */
  private boolean _isInitialCreationOfTicket = false;
  
  // Binding and key names
  private static final String _FIRST_VIEW_KEY          = "firstView";
  private static final String _INITIAL_NOTE_KEY        = "initialTechNote";
  private static final String _SHOW_QUICK_TICKET_KEY   = "showQuickTicket";
  private static final String _QUICK_TICKET_DG_KEY     = "quickTicketDG";
  
  // Properties
  public String clientInfoTab() { return ((Session)session()).translationDict().objectForKey("lbl.clientInfo"); }
  public String assetInfoTab()  { return ((Session)session()).translationDict().objectForKey("lbl.assetInfo"); }
  public String ticketDetailsTab() { return ((Session)session()).translationDict().objectForKey("lbl.ticketDetails"); }
  public String partsTab() { return ((Session)session()).translationDict().objectForKey("lbl.partsAndBilling"); } 

 
  public Ticket(WOContext context) {
    super(context);
  }
  
  
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	  // firstView() is true unless the binding is explicitly FALSE, so a missing binding also
	  // triggers the refresh.
	  if (firstView()) {
		  refreshTicketInfo();
	  	
          ((Session)session()).sessionManager().removeOldLingeringSessionsForSubscriber(subscriber());
	  }
	  
      // Cleared before the checks below so a message from the previously shown ticket never
      // carries over.
      blockTicketFromEditing = false;
      ticketLockedMessage = null;
      
      JobTicket selectedTicket = aJobTicket();
      // Unsaved tickets have no id to lock against, so they skip all lock handling.
      if(selectedTicket != null && ! selectedTicket.isNew() && selectedTicket.jobTicketId() != null) {
        NSArray<ActiveSession> activeSessions = selectedTicket.activeSessions();
        ActiveSession currentActiveSession = ((Session)session()).activeSessionRecord();
        
        // No session is on this ticket yet, so this session takes the lock.
        if(MDSUtils.isEmptyOrNullArray(activeSessions)) {
          lockTicketForEditing(selectedTicket, currentActiveSession);
        }
        else if(aPreference.warnIfTicketLockExists() || aPreference.blockIfTicketLockExists()) {
          NSArray<ActiveSession> techActiveSessionsForTicket = selectedTicket.activeSessionsForTech(currentTech());
          // If this session is already one of the current tech's sessions on the ticket, it is the
          // holder and no message is shown.
          if(! CollectionUtils.eoCollectionContainsEo(techActiveSessionsForTicket, currentActiveSession)) {
            String ticketLbl = translationDict().objectForKey("lbl.ticket");
            String msg;

            // The current tech holds the ticket in another session. For example, with sessions for
            // A (current), B and C, the other techs are B and C, and the names read "You, B, C".
            if (techActiveSessionsForTicket.count() >= 1) {
              if (techActiveSessionsForTicket.count() == activeSessions.count()) {
                msg = "You are already editing " + ticketLbl + " " + selectedTicket.jobTicketId() + " in another session.";
              }
              else {
                NSMutableArray<Tech> otherTechs = ((NSArray)activeSessions.valueForKey("tech")).mutableClone();
                CollectionUtils.remove(otherTechs, new CollectionUtils.EoEqualsEoPredicate<>(currentTech()));
                
                NSMutableArray<String> techNames = ((NSArray)otherTechs.valueForKey("displayName")).mutableClone();
                techNames.insertObjectAtIndex("You", 0);
                
                msg = MDSUtils.arrayToPrettyCommaSeparatedList(techNames) +" are already editing " + ticketLbl + " " + selectedTicket.jobTicketId() + " in other sessions.";
              }
            }
            else {
              // Only other techs hold the ticket, so every session's tech display name is listed.
              msg = ticketLbl + " " + selectedTicket.jobTicketId() + " is currently being edited by " +
              MDSUtils.arrayToPrettyCommaSeparatedList(activeSessions, "tech.displayName") +
              ".";
            }
            
            // Warn is checked before block, so when both preferences are set the user is warned
            // but not blocked.
            if(aPreference.warnIfTicketLockExists()) {
              msg += "<br><br>Making changes to the " + ticketLbl + " while it is being edited in other sessions can cause inconsistent results.";
              
              ticketLockedMessage = msg;
              blockTicketFromEditing = false;
            }
            else if(aPreference.blockIfTicketLockExists()) {
              msg += "<br><br>Please try again later.";
              
              ticketLockedMessage = msg;
              blockTicketFromEditing = true;
            }
          }
        }
      }
      
      // aJobTicket() creates a ticket when nothing is selected, and new tickets always open in
      // edit mode.
      if(aJobTicket().isNew()) {
        editMode = true;
      }

      ((Session)session()).setCurrentTicket(aJobTicket());
      super.appendToResponse(aResponse, aContext);
      
      AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/jquery.min.js");
      AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/jquery-ui-1.7.2.min.js");
      // Gives up the $ global; the heartbeat script below uses Ajax.Request rather than jQuery.
      AjaxUtils.addScriptCodeInHead(aResponse, aContext, "jQuery.noConflict();");
      AjaxUtils.addStylesheetResourceInHead(aContext, aResponse, "/helpdesk/css/modalDialog.css");
      
      
      // The script fires after 1 ms and then at each interval, stopping once maxHeartbeats
      // requests are sent since page load. For example, a 30 s interval and a maximum of 120 send
      // heartbeats for 60 minutes; a page refresh resets the count.
      if(! AppProperties.isSessionHeartbeatDisabled()) {
        
        StringBuilder sb = new StringBuilder();
        sb.append( "\nvar millisecondsBetweenHeartbeat = " + millisecondsBetweenHeartbeat() + ";");
        sb.append( "\nvar heartbeatsSincePageRefresh = 0;");
        sb.append( "\nvar maxHeartbeats = ").append(AppProperties.maxHeartbeatCount()).append(";");
        sb.append( "\nvar heartbeatUrl = '").append(sessionHeartbeatUrl()).append("';"); 
        
        sb.append( "\nfunction sendHeartbeat() {");
        sb.append( "\n  heartbeatsSincePageRefresh++;");
        sb.append( "\n  if ( heartbeatsSincePageRefresh <= maxHeartbeats ) {;");
        sb.append( "\n    new Ajax.Request(heartbeatUrl + '&heartbeatCount=' + heartbeatsSincePageRefresh, {");
        sb.append( "\n      method: 'get'");
        sb.append( "\n    });");
        sb.append( "\n    setTimeout('sendHeartbeat()', millisecondsBetweenHeartbeat);");
        sb.append( "\n  }");
        sb.append( "\n}");
        sb.append( "\nsetTimeout('sendHeartbeat()', 1);");
  
        AjaxUtils.addScriptCodeInHead(aResponse, aContext, sb.toString());

      }
  }


  private int millisecondsBetweenHeartbeat() {
    // Converts the configured seconds to the milliseconds setTimeout needs, e.g. 30 becomes 30000.
    return AppProperties.secondsBetweenHeartbeat() * 1000;
  }
  
  
  private String _sessionHeartbeatUrl;
  private Object _sessionHeartbeatTicketId;
  /**
   * Built from the active session and the selected ticket, and built again whenever the selected
   * ticket's id changes.
   */
  public String sessionHeartbeatUrl() {
    Object currentTicketId = aJobTicket().jobTicketId();
    // Objects.equals treats a null id as a value, so a new ticket (null id) that gets an id on
    // save causes a rebuild.
    if(_sessionHeartbeatUrl == null || ! Objects.equals(currentTicketId, _sessionHeartbeatTicketId)) {
      _sessionHeartbeatTicketId = currentTicketId;
      String activeSessionId = ((Session)session()).activeSessionRecord().primaryKey();
      // The session's primary key and the ticket id become the parameters of the processHeartbeat
      // direct action.
      NSDictionary<String, String> bindings = new NSMutableDictionary(activeSessionId, "sessionId");
      bindings.takeValueForKey(aJobTicket().jobTicketId(), "ticketId");
      
      _sessionHeartbeatUrl = MDSUtils.directActionURLForActionNamed(
          aPreference().httpProtocolStringForNonLoginPage(), 
          aPreference().hostAddressAndPortForLinks(), 
          aPreference().appUrl(),
          "processHeartbeat",
          bindings);
    }
    return _sessionHeartbeatUrl; 
  }
  

  /**
   * Locks through the root object store coordinator. Success clears any message and unblocks. Any
   * Throwable is logged and, depending on the preferences, turned into a warning or a block; with
   * neither preference set it is only logged.
   */
  private void lockTicketForEditing(JobTicket selectedTicket, ActiveSession currentActiveSession) {
    try {
      TicketLockManager.lockTicketForEditing(
          (EOObjectStoreCoordinator) ec().rootObjectStore(),
          selectedTicket,
          currentActiveSession);
      
      ticketLockedMessage = null;
      blockTicketFromEditing = false;
    }
    catch(Throwable e) {
      String ticketLbl = translationDict().objectForKey("lbl.ticket");
      String msg = "Unable to obtain lock for " + ticketLbl + " " + selectedTicket.jobTicketId();
      
      _logger.error(msg, e);
      
      if(aPreference.warnIfTicketLockExists() || aPreference.blockIfTicketLockExists()) {
        if(aPreference.warnIfTicketLockExists()) {

          ticketLockedMessage = msg;
        }
        else if(aPreference.blockIfTicketLockExists()) {

          ticketLockedMessage = msg;
          blockTicketFromEditing = true;
        }
      }
    }
  }
  
  @Override
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    ((Session)session()).setCurrentTicket(aJobTicket());
    
    super.takeValuesFromRequest(aRequest, aContext);
  }
  
  
  /**
   * Bindings are not synced automatically; firstView is read and written explicitly through
   * valueForBinding and setValueForBinding.
   */
  public boolean synchronizesVariablesWithBindings() { return false; }
  
  
  private EOEditingContext _quickTicketEc = null;
  
  /**
   * Kept separate from ec() so quick ticket actions are not mixed with the ticket's pending edits.
   */
  public EOEditingContext quickTicketEc() {
    if (_quickTicketEc == null) {
      _quickTicketEc = MDSEditingContext.newEditingContext("quickTicketEc");
    }
    return _quickTicketEc;
  }
  
  private WODisplayGroup _quickTicketDG = null;
  
  public WODisplayGroup quickTicketDG() {
    if (_quickTicketDG == null) {
      _initQuickTicketDG();
    }
    return _quickTicketDG;
  }
  
  /**
   * Fills the group with local copies of the session's quick ticket actions, with nothing
   * selected. It is built once, so later changes to the session's list are not picked up.
   */
  private void _initQuickTicketDG() {
    _quickTicketDG = new WODisplayGroup();
    _quickTicketDG.setObjectArray(MDSUtils.localInstancesOfObjects(quickTicketEc(),  ((Session)session()).quickTicketActions()));
    _quickTicketDG.setSelectedObject(null);
  }
  
  

  public String dummyAction;
  
  private EOEditingContext _ec = null;

  private HotTicket _hotTicketComponent;

  /**
   * A single lazily created context per component. The ticket, the modification handler, the hot
   * ticket component and escalation all use it, and revert() discards its unsaved edits.
   */
  @Override
  public EOEditingContext ec() {
    if (_ec == null) {
      _ec = MDSEditingContext.newEditingContext("ticketEditorEc");
    }
    return _ec;
  }
  
  /**
   * Created once and shares this component's display group, editing context and dialog, with this
   * component as parent.
   */
  public HotTicket hotTicketComponentInstance() {
    if(_hotTicketComponent == null) {
      _hotTicketComponent = new HotTicket(context(), detailItemDG(), ec(), dialogMessageObject(), this);
    }
    return _hotTicketComponent;
  }
  
  
  private JobTicket _aJobTicketLocalInstance = null;
  
  private Object _prevSelectedObject = null;
  public JobTicket aJobTicket() {
    Object selectedObject = detailItemDG().selectedObject();
    
    // _createNewTicket also selects the new ticket, so the next call sees it as the selection and
    // returns the cached ticket instead of creating another.
    if(selectedObject == null) {
      _aJobTicketLocalInstance = _createNewTicket();
      _prevSelectedObject = _aJobTicketLocalInstance;
    }
    else if(selectedObject != _prevSelectedObject) {
      _aJobTicketLocalInstance = MDSUtils.localInstanceOfObject(ec(), (JobTicket) selectedObject);
      _prevSelectedObject = selectedObject;
    }
    
    return _aJobTicketLocalInstance;
  }
  
  private TicketModificationHandler _ticketModificationHandler = null;
  private JobTicket _prevJobTicket = null;
  
  protected TicketModificationHandler _ticketModificationHandler() {
    JobTicket currentJobTicket = aJobTicket();
    
    // A new handler is built for each new ticket so its saved previous values and checks apply to
    // the ticket actually shown.
    if(currentJobTicket != _prevJobTicket) {
      _ticketModificationHandler = new TicketModificationHandler(ec(), currentJobTicket, currentUser);
      _prevJobTicket = currentJobTicket;
    }
    return _ticketModificationHandler;
  }
  
  private JobTicket _createNewTicket() {
    EOEditingContext ec = ec();
    // Reverting first discards any pending changes in the context, including an earlier unsaved
    // new ticket.
    ec.revert();
    
    Preference localPreference = MDSUtils.localInstanceOfObject(ec, ((Session)session()).aPreference());
    Subscriber localSubscriber = MDSUtils.localInstanceOfObject(ec, ((Session)session()).subscriber());
    Tech localTech = MDSUtils.localInstanceOfObject(ec, currentTech);
    
    JobTicket newTicket = new JobTicket();
    ec.insertObject(newTicket);
    
    newTicket.setUserLoggedBy(localTech);
    newTicket.setStatustype(localPreference.statusTypeOpen());
    newTicket.setMailPref((Integer) localPreference.defaultMailOption());
    newTicket.setSubscriber(localSubscriber);
    newTicket.setPrioritytype(localPreference.defaultPriority());
    newTicket.setTicketTaxRates(TicketTaxRate.ticketTaxRatesFromTaxRates(ec, ((Session)session()).taxRateArray()));
    
    // The initial note is linked to the ticket on both sides and later passed to pre-save
    // updating; its hidden flag comes from the note-visibility preference.
    _initialTechNote = new TechNote();
    ec.insertObject(_initialTechNote);
    
    _initialTechNote.addObjectToBothSidesOfRelationshipWithKey(newTicket, "jobticket");
    _initialTechNote.setClientTech(localTech);
    _initialTechNote.setDate(new NSTimestamp());
    _initialTechNote.setCreationDate(new NSTimestamp());
    _initialTechNote.setHidden(localPreference.noteVisibleDefault());
    
    detailItemDG().setSelectedObject(newTicket);

    return newTicket;
  }
  
  public boolean firstView() {
    // Only an explicit FALSE counts as not first view; null or TRUE both mean first view.
    return ! Boolean.FALSE.equals(valueForBinding(_FIRST_VIEW_KEY));
  }

  public boolean isQuickTicketEditorFirstView = false;
  public NSMutableArray entitiesForQuickTicketAction = new NSMutableArray();
  public boolean showQuickTicketEditor = false;
  
  /**
   * Returning null re-renders the same page with the quick ticket editor visible.
   */
  public WOComponent showQuickTicket() {
    _logger.debug("Ticket.showQuickTicket(): ec = " + ec());

    showQuickTicketEditor = true;
    isQuickTicketEditorFirstView = true;
    return null;
  }
  
  
  public WOComponent quickTicketEditorCancelAction() {
    _logger.debug("Ticket.quickTicketEditorCancelAction()...");
    showQuickTicketEditor = false;
    return null;
  }
  
  
  public WOComponent quickTicketProgressCompleteAction() {
    _logger.debug("Ticket.quickTicketProgressCompleteAction()...");
    selectedTabName = ticketDetailsTab();
    showQuickTicketEditor = false;
    _logger.debug("  aJobTicket().ec = " + aJobTicket().editingContext() +" isNew = " + aJobTicket().isNew());

    // Only a ticket that has been saved is added to the list.
    if(! aJobTicket().isNew()) {
      _insertTicketIntoListDGIfNecessary();
    }
    
    return null;
  }
  

  private TechNote _initialTechNote = null;
  
  /**
   * Assigned only in _createNewTicket and handed to performPreSaveTicketUpdating on save.
   */
  public TechNote initialTechNote() {
    return _initialTechNote;
  }
  
  private static final boolean _SEND_EMAIL = true;
  
  public boolean disablePartsAndBillingTab() {
    // Disabled for unsaved tickets and whenever billingEnabled is anything other than Integer 1,
    // including null.
    if(aJobTicket().isNew() || ! new Integer(1).equals(((Session)session()).aPreference().billingEnabled())) {
      return true;
    }
    else {
      return false;
    }
  }
  
  
  public void refreshTicketInfo() {
    _logger.debug("Ticket.refreshTicketInfo()...");
 
    _isInitialCreationOfTicket = false;
    
    if(aJobTicket().mailPref() == null) {
      aJobTicket().setMailPref((Integer) ((Session)session()).aPreference().defaultMailOption());
    }
      
    // Snapshots the current values before any edits on this view, so the handler can later tell
    // what changed.
    _ticketModificationHandler().updatePrevValuesDict();
    
    if(! aJobTicket().isNew()) {
      editMode = true;
      selectedTabName = ticketDetailsTab();
      
      // Saved tickets reload these relationships from the database, so changes made elsewhere
      // appear.
      MDSDatabaseUtils.refreshToManyRelationship(aJobTicket(), "ticketAttachments");
      MDSDatabaseUtils.refreshToManyRelationship(aJobTicket(), "technotes");
      MDSDatabaseUtils.refreshToManyRelationship(aJobTicket(), "clientnotes");
      MDSDatabaseUtils.refreshToManyRelationship(aJobTicket(), "childTickets");
    }
    else {
      editMode = true;
      selectedTabName = clientInfoTab();
    }
    
    // Sub-tabs see these flags as their own first view after a ticket change.
    assetFirstView = true;
    detailFirstView = true;
    billingFirstView = true;
    clientFirstView = true;
    
    quickTicketArray = new NSMutableArray(aJobTicket());
 
    hotTicketComponentInstance().resetSearchForm();
    
    // Clearing the binding keeps this method from running again until navigation sets it back to
    // true.
    setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
  }
  
  
  public WOComponent saveJobTicketAndSendEmail() {
    return _saveJobTicket(_SEND_EMAIL);
  }
  
  public WOComponent saveJobTicketNoEmail() {
    return _saveJobTicket(!_SEND_EMAIL);
  }
  
  public WOComponent continueAction() {
    _isInitialCreationOfTicket = true;
    return _saveJobTicket(!_SEND_EMAIL);
  }
  
  private WOComponent _saveJobTicket(boolean sendEmail) {
    // Captured before saveChanges, after which the ticket is no longer new.
    _isInitialCreationOfTicket = aJobTicket().isNew();
    
    dialogMessageObject().clearMessage();
    
    // First check to make sure all required fields are filled in.
    // If not, select the proper tab and display an error message.
    try {
      // Each kind of missing-value exception opens the tab holding that field and returns without
      // saving.
      _ticketModificationHandler().checkForRequiredValues(aPreference.ticketPermission(), ((Session)session()).translationDict());
    }
    catch (TicketModificationHandler.TicketDetailNotProvidedException e) {
      dialogMessageObject().displayErrorMessage(e.getMessage());
      selectedTabName = ticketDetailsTab();
      editMode = true;
      return null;
    }
    catch (TicketModificationHandler.AssetInfoNotProvidedException e) {
      dialogMessageObject().displayErrorMessage(e.getMessage());
      selectedTabName = assetInfoTab();
      editMode = true;
      return null;
    }
    catch (TicketModificationHandler.ClientInfoNotProvidedException e) {
      dialogMessageObject().displayErrorMessage(e.getMessage());
      selectedTabName = clientInfoTab();
      editMode = true;
      return null;
    }
    
    NSArray closedChildTickets;
    try {
      // Returns the child tickets closed by this update; they are passed to saveChanges.
      closedChildTickets = _ticketModificationHandler().performPreSaveTicketUpdating(initialTechNote(), dialogMessageObject(), _isInitialCreationOfTicket);
    }
    catch (TicketModificationHandler.IllegalTicketChangeException e) {
      dialogMessageObject().displayErrorMessage(e.getMessage());
      selectedTabName = ticketDetailsTab();
      editMode = true;
      return null;
    }
    
    // The ticket is still new here, so the default priority is applied and it is listed before the
    // save.
    if(_isInitialCreationOfTicket) {
      aJobTicket().updateWithDefaultPriorityType();
      _insertTicketIntoListDGIfNecessary();
    }
    
    _ticketModificationHandler().saveChanges(dialogMessageObject(), sendEmail, _isInitialCreationOfTicket, closedChildTickets);
    
    return null;
  }
  
  

  private void _insertTicketIntoListDGIfNecessary() {
    // Listed only when the ticket's assigned tech is the current tech; it goes to the top, and
    // duplicates are skipped.
    if(MDSUtils.eoEqualsEo(currentTech(), aJobTicket().clientTech())) {
      _logger.debug("Inserting ticket into detailItemDG...");
      if(! MDSUtils.eoArrayContainsEo(detailItemDG().allObjects(), aJobTicket())) {
        detailItemDG().insertObjectAtIndex(aJobTicket(), 0);
      }
    }   
  }

  
  private boolean escalationDisabled() {
    // Blocked only when all three hold: not admin, not the assigned tech, and techReassign is 0. A
    // non-admin with techReassign 1 may escalate others' tickets.
    if(! isAdmin() &&
        ! MDSUtils.eoEqualsEo(aJobTicket().clientTech(), currentUser) &&
        new Integer(0).equals(currentUser.techReassign())) {
      return true;
    }
    
    return false;
  }
  
  public WOComponent escalateTicket() {
    resetDialogType();

    dialogMessageObject().clearMessage();
    
    if(escalationDisabled()) {
      dialogMessageObject().displayErrorMessage("You can only escalate tickets that belong to you.");
      return null;
    }
    
    // Works in the same editing context as the editor, so escalation changes sit with the ticket's
    // other pending edits.
    TicketEscalationHandler ticketEscalationHandler = new TicketEscalationHandler(ec(), aJobTicket(), currentTech());
    ticketEscalationHandler.escalateTicket();
    
    return null;
  }
  
  public WOComponent deescalateTicket() {

    return null;
  }
  
  
  public WOComponent deleteTicket() {
    try {
      dialogMessageObject().clearMessage();
      // The exception's message is shown, and the removal from the list and cancel below still
      // run.
      _ticketModificationHandler.deleteTicket(dialogMessageObject());
      
    }catch (TicketModificationHandler.NoTechTicketDeleteException ex) {
      dialogMessageObject().displayErrorMessage(ex);
    }

    _logger.info("Ticket "+aJobTicket().jobTicketId()+" deleted by: " + currentUser.fullName());
    detailItemDG().deleteSelection();
    
    cancel();
    
    return null;
  }
  
  
  public WOComponent ignoreWarningAndEditTicket() {
    // Takes the lock directly, without the active session check; success clears the message and
    // lifts the block.
    lockTicketForEditing(aJobTicket(), ((Session)session()).activeSessionRecord());
    
    return null;
  }
  
  
  @Override
  public WOComponent cancel() {
    // Releases this session's lock before the parent's cancel runs.
    removeTicketLock();

    return super.cancel();
  }
  
  protected void removeTicketLock() {
    JobTicket jobTicket = aJobTicket();
    if(jobTicket != null) {
      try {
        // Unlocks the session's current ticket rather than aJobTicket(), then clears it; failures
        // are only logged so navigation continues.
        TicketLockManager.removeTicketLockForSession(
            (EOObjectStoreCoordinator) ec().rootObjectStore(),
            ((Session)session()).activeSessionRecord(),
            ((Session)session()).currentTicket());

        ((Session)session()).setCurrentTicket(null);
      }
      catch(Throwable e) {
      	_logger.error("Unable to remove lock for ticket " + jobTicket.jobTicketId(), e);
      }
    }
  }
  
  
  @Override
  public WOComponent nextItem() {
    removeTicketLock();

    // Marks the next render as first view so it refreshes and re-checks the lock for the newly
    // selected ticket.
    setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
    
    // Unsaved edits to the ticket being left are discarded.
    ec().revert();
    detailItemDG().selectNext();
  
    _isInitialCreationOfTicket = false;
    
    return null;
  }
  
  @Override
  public WOComponent previousItem() {
    removeTicketLock();

    // Same sequence as nextItem, selecting the previous item instead.
    setValueForBinding(Boolean.TRUE, _FIRST_VIEW_KEY);
    
    ec().revert();
    detailItemDG().selectPrevious();
    
    _isInitialCreationOfTicket = false;

    return null;
  }
  
  
  private NSArray _tabPanelArray = null;
  
  public NSArray tabPanelArray() {
    // Labels are translated once per component, in the same order as the tab label methods above.
    if(_tabPanelArray == null) {
      NSMutableArray tabPanelArray = new NSMutableArray();
      tabPanelArray.addObject(((Session)session()).translationDict().objectForKey("lbl.clientInfo"));
      tabPanelArray.addObject(((Session)session()).translationDict().objectForKey("lbl.assetInfo"));
      tabPanelArray.addObject(((Session)session()).translationDict().objectForKey("lbl.ticketDetails"));
      tabPanelArray.addObject(((Session)session()).translationDict().objectForKey("lbl.partsAndBilling"));
      
      _tabPanelArray = new NSArray(tabPanelArray);
    }
    return _tabPanelArray;
  }
  
  
 // Keeps a deleted assigned tech selectable for this ticket
 @Override
 public NSArray techArray() {
   // The deleted flag is Integer 1; the deleted tech is added at the end of an immutable copy, and
   // otherwise the parent's list is returned unchanged.
   if(aJobTicket().clientTech() != null && new Integer(1).equals(aJobTicket().clientTech().deleted())) {
     NSMutableArray techArrayWithDeletedTech = new NSMutableArray(super.techArray());
     techArrayWithDeletedTech.addObject(aJobTicket().clientTech());
     
     return techArrayWithDeletedTech.immutableClone();
   }
   else {
     return super.techArray();
   } 
 }
 
}
