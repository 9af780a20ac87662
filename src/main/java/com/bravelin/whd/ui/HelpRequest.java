/*
 * Backs the form on which a client files a new help request. The ticket is built unsaved in an
 * editing context owned by this page, and its reporter, location, room, department and priority
 * are pre-filled from the client and the preferences. Each request pushes form values into the
 * ticket, reapplies the default priority when the problem type changes, and drops the cached
 * priority list when the location changes; each render clears the per-render caches. save runs a
 * chain of checks, then pre-save updates, the commit, push and e-mail notifications, and finally
 * passes the new ticket id to the parent and runs its callback. setAClient and
 * setDefaultAction(true) must run before the other methods, because they read aJobTicket.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.EmailNotificationManager;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Model;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketPermission;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUtils;
import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

public class HelpRequest extends DetailComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(HelpRequest.class);
    
    /**
     * The ticket being composed. Each setDefaultAction(true) replaces it with a fresh unsaved
     * instance.
     */
    public JobTicket aJobTicket;
	public boolean clientHasAssets;
	/**
	 * Set to true through setDefaultAction to start a new ticket. That same call resets it to
	 * false, so later requests see false.
	 */
	public boolean defaultAction;
	public Client aClient;
	public NSArray assetArray;
	public WODisplayGroup assetDG = new WODisplayGroup();
	public Asset selectedAsset;
    /**
     * Set to true on a new ticket, after lookupAsset attaches an asset, and from updateMyAssets;
     * nothing in this class sets it back to false.
     */
    public boolean refreshMyAssets = true;
    public String callBackAction;
    public Model aModel;
    public Location aLocation;
    public Department aDepartment;
    public Room aRoom;
    public NSArray roomArray = new NSArray();
    public NSMutableArray childList;
    /**
     * The room picked for the ticket. save copies its name into the ticket's room text, and
     * showMyAssets uses it to offer the room's assets.
     */
    public Room selectedRoom;
    
    /**
     * Read from the session once, when the component is created; unlike preference(), this field
     * is never cleared here.
     */
    public Preference aPreference = ((Session)session()).aPreference();
    
    //priorityType repetitions
    public WODisplayGroup priorityTypeDG;
	public PriorityType aPriorityType;
    
    //Asset repetition
    public boolean clientAssetRequired;                
    public AssetType aAssetType;
    public AssetType selectedAssetType;
    
    public String infoMessage;
    /**
     * Set by lookupAsset when the fetch throws, which switches infoMessage to the not-found text.
     * appendToResponse clears it after each render.
     */
    public boolean assetLookupError;
    public String assetNumber;
    
    /**
     * Models offered for the chosen asset type; rebuilt only when filterModels runs.
     */
    public NSArray filteredModelArray = new NSArray();
    
    public TicketAttachment aTicketAttachment;
    /**
     * Set by save when the chosen problem type still has subtypes to pick, and cleared once a leaf
     * type passes that check.
     */
    public boolean highlightProblemSubtype = false;
    
    /**
     * The problem type seen at the last request. takeValuesFromRequest compares it by reference to
     * detect a newly chosen type.
     */
    public ProblemType currentProblemType;

    public boolean showReportForOthersRow = false;

    /**
     * 1 means the ticket is for the logged-in client, 0 means for someone else. setDefaultAction
     * starts it at 1, and assignOtherClient sets it back to 1 when the client picks themselves.
     */
    public Integer createTicketFor;
    public Client otherClient;
    
    private static final boolean _USE_CLIENT_SECONDARY_EMAIL = true;
    

    ///////////////////////////////////////////////////////////////////////////////
    ///////////                   Constructor  ///////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
    
    public HelpRequest(WOContext context) {
        
        super(context);
    }    

    @Override
    public void appendToResponse (WOResponse aResponse, WOContext aContext){
        super.appendToResponse(aResponse, aContext);
        // The caches are dropped only after super has rendered the page, so the next request reads
        // the preference, permission and translations again from the session and rebuilds the
        // priority list.
        _preference = null;
        _ticketPermission = null;
        _translationDict = null;
        // The lookup error is shown in one render only; later renders show the normal hint unless
        // lookupAsset fails again.
        assetLookupError = false;
        _filteredPriorityTypes = null;
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/bbcode.js");
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/jquery.min.js");
        AjaxUtils.addScriptResourceInHead(aContext, aResponse, "/helpdesk/js/jquery-ui-1.7.2.min.js");

		// noConflict releases the $ name once jQuery has loaded, so other page scripts that use $
		// keep working.
		AjaxUtils.addScriptCodeInHead(aResponse, aContext, "jQuery.noConflict();");
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	 // The location is read before the form values are applied, so a change made by this
    	 // request can be detected afterwards.
    	 Location locationBefore = aJobTicket.location();
    	 super.takeValuesFromRequest(aRequest, aContext);
    	 // When the client may choose a priority, a newly chosen problem type resets the priority
    	 // to that type's default. When the picker is hidden, save applies the default instead.
    	 if (prioritySelectVisible() && currentProblemType != aJobTicket.problemtype()) {
    		 if (aJobTicket.problemtype() != null) {
    			 aJobTicket.updateWithDefaultPriorityType(); 
    		 }
    		 currentProblemType = aJobTicket.problemtype();    		 
    	 }
         Location locationAfter = aJobTicket.location();
         // This comparison is null-safe, so a move to or from no location also counts as a change.
         // The cached priority list is then rebuilt for the new location on its next read.
         if (!ObjectUtils.equals(locationBefore, locationAfter)) {
             _filteredPriorityTypes = null;                 
         }
         // If the form says the ticket is for the current client but a different reporter is still
         // set (after assignOtherClient), the reporter is switched back and the location, room and
         // department are derived again. This is skipped during setup and when no reporter is set.
         if (new Integer(1).equals(createTicketFor) && !defaultAction && aJobTicket.clientReporter() != null && !aJobTicket.clientReporter().equals(currentClient)) {
             aJobTicket.setClientReporter(currentClient);
             this.updateLocationRoomAndDepartmentForCurrentClient(aJobTicket);
         }
    }

    
    /*
     * The HelpRequest page uses its own editing context, created on first use.
     */
    
    private EOEditingContext _ecCache = null;

    @Override    
    public EOEditingContext ec() {
        // Created once per component and then reused, so the unsaved ticket and its edits persist
        // across requests until save commits them or setDefaultAction reverts them.
        if (_ecCache == null) {
            _ecCache = MDSEditingContext.newEditingContext("helpRequestEc");
        }
        return _ecCache;
    }

	private Preference _preference = null;
    private TicketPermission _ticketPermission;

    public Preference preference() {
        // Cached until the next appendToResponse; kept separate from the aPreference field, which
        // stays as it was read when the component was created.
        if (_preference == null) {
            _preference = ((Session)session()).aPreference();
        }
        return _preference;
    }
    
    public TicketPermission ticketPermission () {
        if (_ticketPermission == null) {
            _ticketPermission = preference().ticketPermission();
        }
        return _ticketPermission;
    }
    
    private NSDictionary _translationDict;
    
    @Override
    public NSDictionary translationDict() {
        // Cached only for the current request-response cycle, like preference() and
        // ticketPermission().
        if (_translationDict == null) {
            _translationDict = ((Session)session()).translationDict();
        }
        return _translationDict;
    }
	
	public boolean locationLocked() {		
		return aPreference.lockTicketLocationBoolean();
	}

    public boolean showMyAssets() {
        // True when the reporter owns at least one asset. Otherwise, when showRoomAssets is 1, it
        // is true when the selected room holds assets for the client. Expects a reporter to be
        // set.
        if (aJobTicket.clientReporter().assetArray().count() > 0) {
            return true;
        } else {
        	if (new Integer(1).equals(aPreference.showRoomAssets()) && selectedRoom != null && selectedRoom.assetArrayForClient().count() > 0) {
        		return true;
        	} else {
        		return false;
        	}
        }
    }
	
	public boolean showInfoMessage() {
		return infoMessage() != null; 
	}	
	
	public String infoMessage () {
		
        // Recomputed on every call and stored in the field, so showInfoMessage and the template
        // see the same text. Stays null when the problem type does not require a model, or has no
        // model flag.
        infoMessage = null;
        if (!this.assetLookupError) {
    		if (aJobTicket.problemtype() != null && new Integer(1).equals(aJobTicket.problemtype().modelRequired())) { 
    			if (aJobTicket.clientReporter() != null && showMyAssets()) {
    				if (!clientAssetRequired) {
    					// Later assignments win, so with clientAssetNumber set to 1 the
    					// asset-number search hint replaces the select hint.
    					if (!locationLocked()) infoMessage = (String)translationDict().objectForKey("request.msg.selectAssetOrModel");				
    					if (locationLocked()) infoMessage = (String)translationDict().objectForKey("request.msg.selectAssetOrModel");
    					if (new Integer(1).equals(aPreference.clientAssetNumber())) infoMessage = (String)translationDict().objectForKey("request.msg.searchByAssetNumber");
    				} else {
    					// Assets are mandatory and the client has some to show, so the client is
    					// asked to pick one.
    					infoMessage = (String)translationDict().objectForKey("request.msg.selectAsset");
    				}
    			} else {
    				// Either no reporter is set or there are no assets to show.
    				if (!clientAssetRequired) {
    					if (!locationLocked()) infoMessage = (String)translationDict().objectForKey("request.msg.selectModel");				
    					if (locationLocked()) infoMessage = (String)translationDict().objectForKey("request.msg.selectModel");
    					if (new Integer(1).equals(aPreference.clientAssetNumber())) infoMessage = (String)translationDict().objectForKey("request.msg.searchByAssetNumber");
    				} else {
    					// Assets are mandatory but none can be shown, so this problem type cannot
    					// be reported.
    					infoMessage = (String)translationDict().objectForKey("request.msg.cannotReportProblemType");
    				}
    			}
			}
        } else {
			// The number the client typed fills the first placeholder of the not-found text. When
			// the ticket has a location, the at-location text is appended and filled with the
			// location's name.
			infoMessage = (String)translationDict().objectForKey("request.msg.noAssetFound");
			infoMessage = LocalizationUtils.replaceVar(infoMessage,1, assetNumber);
			if (aJobTicket.location() != null) {
				infoMessage += " " + (String)translationDict().objectForKey("request.msg.atLocation");
				infoMessage = LocalizationUtils.replaceVar(infoMessage,1, aJobTicket.location().locationName());
			}	
        }
		return infoMessage;
	}
	
    @Override
    public void setDefaultAction(boolean newDefaultAction) {        
        defaultAction = newDefaultAction;
        // new jobTicket object for the client
        if (defaultAction) {
        	// Reverting discards any unsaved ticket, attachments or client changes left in this
        	// page's context before the new ticket is inserted. The current client is then
        	// re-fetched into that context so that it can be changed and saved along with the
        	// ticket.
        	ec().revert();
		    currentClient = EOUtilities.localInstanceOfObject(ec(), currentClient);

	    	aJobTicket = new JobTicket();
            ec().insertObject(aJobTicket);
            // The reporter comes from aClient, so setAClient must run before a new ticket is
            // started.
            aJobTicket.setClientReporter(aClient);
            aJobTicket.setStatustype(aPreference.statusTypeOpen());
            
            aJobTicket.setReportDate(new NSTimestamp());
	        aJobTicket.setMailPref(new Integer(2));
	        aJobTicket.setSubscriber(subscriber());
	        aJobTicket.setDeleted(new Integer(0));
	        aJobTicket.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_NEW_OR_UPDATED));
            aJobTicket.setChildType(null);
            aJobTicket.setUseDueDateOverride(false);
            // When client CC is enabled, the CC list saved on the client by an earlier save is
            // copied to the ticket.
            if(new Integer(1).equals(aPreference.clientCCEnabled())) {
                aJobTicket.setCcAddressesForClient(aClient.ticketCC());
            }


            // Location, room and department depend on the reporter, so this call comes after
            // setClientReporter. The default priority is applied after these are filled in.
            this.updateLocationRoomAndDepartmentForCurrentClient(aJobTicket);
            aJobTicket.updateWithDefaultPriorityType();

	      this.setIsNew(true);
          this.refreshMyAssets = true;
          this.selectedAsset = null;
          // This recursive call passes false, so it only stores the flag and skips the new-ticket
          // branch.
          this.setDefaultAction(false);
          this.selectedAssetType = null;
          // A useMyAssets value of 1 makes attaching an asset mandatory when the problem type
          // requires a model.
          this.clientAssetRequired = new Integer(1).equals(aPreference.useMyAssets());
          // The report-for-others row is shown when the client holds the admin permission at
          // either a location or a department.
          showReportForOthersRow = aClient.permissionEnabledAtLocation("adminReportForOthers") ||
          							aClient.permissionEnabledAtDepartment("adminReportForOthers");
          createTicketFor = new Integer(1);
          assetNumber = null;
          currentProblemType = null;
        } 
    }
    
    /**
     * @param newAClient The aClient to set.
     */
    public void setAClient(Client newAClient) {
        aClient = newAClient;
    }
    
    private void updateLocationRoomAndDepartmentForCurrentClient(JobTicket aJobTicket) {
        // If the reporter has exactly one location, the ticket takes it, plus the reporter's own
        // room if one is set. When the preference locks the ticket location, the reporter's
        // primary location overrides this, or the first listed location when there is no primary,
        // and a single department is filled in. For example, locations [A, B] with primary B and
        // the lock on give B; without the lock they set nothing.
        if (aJobTicket.clientReporter().locations().count() == 1) {
            aJobTicket.setLocation((Location)aJobTicket.clientReporter().locations().objectAtIndex(0));
            if (aJobTicket.clientReporter().room() != null) {
                this.selectedRoom = aJobTicket.clientReporter().room();
                aJobTicket.setRoom(aJobTicket.clientReporter().room().roomName());
            }
        }
            
        if (aPreference().lockTicketLocationBoolean()) {
                if (aJobTicket.clientReporter().locations().count() > 0) {
                    if (aJobTicket.clientReporter().location() != null) {
                        aJobTicket.setLocation(aJobTicket.clientReporter().location());
                        if (aJobTicket.clientReporter().room() != null) {
                            this.selectedRoom = aJobTicket.clientReporter().room();                        
                            aJobTicket.setRoom(aJobTicket.clientReporter().room().roomName());
                        }
                    } else {
                        aJobTicket.setLocation((Location)aJobTicket.clientReporter().locations().objectAtIndex(0));
                    }
                }
                if (aJobTicket.clientReporter().departments().count() == 1) {
                        aJobTicket.setDepartment((Department)aJobTicket.clientReporter().departments().objectAtIndex(0));
                }               
            }
    }
    
    public String  callBackAction() {
        return callBackAction;
    }
    
    public void setCallBackAction(String newCallBackAction) {        
        callBackAction = newCallBackAction;
    }

    public NSArray roomArray() {
    	// Without the lock, all rooms of the ticket's location are offered. With the lock, only
    	// the client's own rooms at that location are offered, or all of the location's rooms when
    	// the client has none. With no location, the result is empty. For example, client rooms R1
    	// at A and R2 at B, with location A and the lock on, give [R1].
    	NSArray roomArray = new NSArray();
        if (aJobTicket.location() != null && !locationLocked()) {
            roomArray = aJobTicket.location().sortedRooms();
        } else {
            if (aJobTicket.location() != null && locationLocked()) {
                NSMutableArray clientRooms = new NSMutableArray();
                if(aClient.rooms().count() != 0) {
                	for (Room aRoom: aClient.rooms()) {
                		if (MDSUtils.eoEqualsEo(aRoom.location(), aJobTicket.location()))
                			clientRooms.addObject(aRoom);
                	}
                	roomArray = clientRooms.immutableClone();
                } else {
                	roomArray = aJobTicket.location().sortedRooms();
                }
    		}
        }
        return roomArray;
    }

	private NSArray<PriorityType> _filteredPriorityTypes;

	public NSArray<PriorityType> filteredPriorityTypeArray() {
		// Built from priorityTypeArray filtered for this ticket and subscriber. It is cached until
		// the location changes in takeValuesFromRequest or the page renders.
		if (_filteredPriorityTypes == null) {
			_filteredPriorityTypes = PriorityType.filteredPriorityTypesForTicket(aJobTicket, ec(), subscriber(), priorityTypeArray());
		}
		return _filteredPriorityTypes;
	}
    
    @Override
    public WOComponent cancel() {
        // Reverts every unsaved edit and starts a fresh ticket; returning null keeps the same
        // page.
        this.setDefaultAction(true);
		return null;
	}
    
    public WOComponent filterModels() {
        // With no asset type chosen, every model is offered.
        if (this.selectedAssetType != null)
            this.filteredModelArray = this.selectedAssetType.sortedModels();
        else this.filteredModelArray = this.modelArray();
        return null;
    }
	


	// **************************************************************************
	// Save & notification
	// **************************************************************************

    // A new jobTicket is saved.
	@Override
	public WOComponent save() {
        
        // Problem Type
	    if (aJobTicket.problemtype() == null ) {
			// Each check below shows a dialog message and returns null, so the page stays up with
			// its input kept and nothing is saved.
			String msg = (String)translationDict().objectForKey("request.msg.selectProblemType");
	        dialogMessageObject().displayMessage(msg,3,false);
			return null;
	    }

	    // The chosen type must be a leaf for this reporter, location and department; otherwise the
	    // subtype selector is highlighted.
	    if (aJobTicket.problemtype() != null && !aJobTicket.problemtype().isLeafForClient(aJobTicket.clientReporter(), null, aJobTicket.location(), aJobTicket.department(), true)) {
	    	String msg = (String)translationDict().objectForKey("request.msg.selectProblemSubType");
	        dialogMessageObject().displayMessage(msg,3,false);
	        highlightProblemSubtype = true;
	       	return null;
	    } else {
	    	highlightProblemSubtype = false;
	    }
       
        
        // Description
        if (new Integer(0).equals(aJobTicket.problemtype().hideDetail()) && new Integer(1).equals(aJobTicket.problemtype().descriptionRequired()) && MDSUtils.isEmptyOrNullString(aJobTicket.questionText())) {
            // Detail text is required only when the problem type shows detail (hideDetail 0) and
            // requires a description (descriptionRequired 1).
            String msg = (String)translationDict().objectForKey("request.msg.provideDetail");
            dialogMessageObject().displayMessage(msg,3,false);
            return null;                    
        }
        
        try {
            // Pushes the current question text through the key-path validation, so a value
            // rejected by the ticket's validation shows as an error.
            this.validateTakeValueForKeyPath(aJobTicket.questionText(), "aJobTicket.questionText");
        } catch (Exception e) {
            dialogMessageObject().displayErrorMessage(e);
            return null;
        }
        
        TicketPermission ticketPermission = aPreference.ticketPermission();
        try {
            // Checks the fields that the ticket permission marks as required for the current user;
            // the exception message is shown as is.
            ticketPermission.validateRequiredFields(((Session)session()).currentUser(), aJobTicket, this.translationDict());
        } catch (Permission.RequiredAttributeNotProvidedException e) {
            dialogMessageObject().displayMessage(e.getMessage(), 3, false);
            return null;
        }
		
		// Asset required ?
		if (clientAssetRequired && this.aJobTicket.assets().count() == 0 && new Integer(1).equals(aJobTicket.problemtype().modelRequired())) {
        	// Reached only when assets are mandatory, none is attached, and the problem type
        	// requires a model.
        	String msg = (String)translationDict().objectForKey("request.msg.selectAsset");
            dialogMessageObject().displayMessage(msg,3,false);
            return null;
		}
		
        // Location
        if (aJobTicket.location() == null && this.locationArray().count() > 0 && !this.locationLocked()) {
			// A missing location blocks saving only when locations exist to pick from and the
			// location is not locked.
			String msg = (String)translationDict().objectForKey("request.msg.selectLocation");
            dialogMessageObject().displayMessage(msg,3,false);
			return null;
        }
		// The selected room's name is copied before the room check, so the free-text branch of
		// that check sees it.
		if (this.selectedRoom != null) aJobTicket.setRoom(this.selectedRoom.roomName());
		
		// Room
		if (((Session)session()).useRooms() &&  new Integer(1).equals(aPreference.requireRoom()) && this.aJobTicket.assets().count() == 0 &&
				(
						(aPreference.roomPopup() && selectedRoom == null && aJobTicket.location() != null && aJobTicket.location().rooms().count() != 0) ||
						(!aPreference.roomPopup() && aJobTicket.room() == null)
				)
			) {
        	// Applies when rooms are in use, a room is required and no asset is attached. In popup
        	// mode a room must be picked when the location has rooms; otherwise the room text must
        	// be filled.
        	String msg = (String)translationDict().objectForKey("request.msg.selectRoom");
            dialogMessageObject().displayMessage(msg,3,false);
            return null;
		}
        // When clients cannot pick a priority, the problem type's default is applied here.
        if(!prioritySelectVisible()) aJobTicket.updateWithDefaultPriorityType();
        aJobTicket.setIpAddress(MDSUtils.ipAddressFromRequest(context().request()));
        // Service time is enabled only when the ticket's location has time blocks with service
        // time turned on.
        if(aJobTicket.location()!=null && aJobTicket.location().hasTimeBlocksAndServiceTimeEnabled())
        	aJobTicket.setServiceTimeEnabled(new Integer(1));
        else
        	aJobTicket.setServiceTimeEnabled(new Integer(0));
        
        aJobTicket.setLastReminderDate(new NSTimestamp());
        
        // Stores the typed CC list on the client, where setDefaultAction reads it back for the
        // next ticket. The list is kept on the ticket only when sendToClientCcList is 1.
        this.currentClient.setTicketCC(aJobTicket.ccAddressesForClient());
        if(!new Integer(1).equals(aJobTicket.sendToClientCcList())) {
            aJobTicket.setCcAddressesForClient(null);
        }
        this.currentClient.setLastActivity(new NSTimestamp());
        
        // Problem types that hide detail never keep question text.
        if (NumberHelper.booleanValue(aJobTicket.problemtype().hideDetail())) {
        	aJobTicket.setQuestionText(null);
        }

        
        // Runs the shared pre-save ticket updates; a change they reject aborts the save with
        // nothing committed.
        TicketModificationHandler ticketModificationHandler = new TicketModificationHandler(this.ec(), aJobTicket, null);
		try {
			ticketModificationHandler.performPreSaveTicketUpdating(null, dialogMessageObject(), true);
        } catch (TicketModificationHandler.IllegalTicketChangeException e) {
            dialogMessageObject().displayErrorMessage(e.getMessage());
            return null;
        }
        
		
		try {
			// Commits the ticket, the client changes and any attachments together. On failure the
			// message includes the exception text, and the edits stay in the context for another
			// try.
			ec().saveChanges();
		} catch(Exception ex) {
			_logger.error("ERROR while saving ticket: "+ex, ex);
			
			String msg = (String)translationDict().objectForKey("request.msg.problemSavingTicket");
			msg = LocalizationUtils.replaceVar(msg,1, ex.toString());
			dialogMessageObject().displayMessage(msg,3,false);
            return null;
		}
        
		try {
			// Notifications run after the commit, so a failure here is only logged and the ticket
			// stays saved. A missing subscriber is taken from the client first.
			if (aJobTicket.subscriber() == null) {
				_logger.error("subscriber was null for: "+aJobTicket.jobTicketId() + " trying to use client subscriber");
				aJobTicket.setSubscriber(currentClient.subscriber());
			}
        
			// Sends a push notification to each e-mail tech of the responsible party. Only the
			// first e-mail exception is logged below.
			for (Tech aTech : aJobTicket.responsibleParty().emailTechs()) {
				APNDeviceManager.sharedManager().sendNewTicketNotificationForUser(aTech, aJobTicket, ((Session)session()).translationDict());
			}
	        EmailResults emailResults = EmailNotificationManager.sendCreationNotificationsForTicket(aJobTicket, currentClient); 

	        if (!MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
	        	Exception e = emailResults.exceptions().objectAtIndex(0).exception;
	        	_logger.error("Email could not be sent: ", e);
	        }
		} catch (Exception ex) {
			_logger.error("Email could not be sent: ", ex);
		}
        
        
        // The parent receives the new id under the key newTicketId before its callback action
        // runs.
        parent().takeValueForKey(aJobTicket.jobTicketId(), "newTicketId");
                 
        performParentAction( callBackAction );
        return null;
    }
    
    public WOComponent showAttchmentWindow() {
        // The attachment page gets this page's editing context, so uploads join the unsaved ticket
        // and are committed by save.
        TicketAttachmentComponent nextPage = (TicketAttachmentComponent) pageWithName("TicketAttachmentComponent");
        nextPage.setAJobTicket(aJobTicket);
        MDSUtils.setComponentAssociations(nextPage, new NSDictionary(this.ec(), "ec"));
        nextPage.setUploadComplete(false);
        nextPage.setDefaultAction(true);

        return nextPage;
    }
    
    public WOComponent deleteAttachment() {
    	// The attachment is detached on both sides and then deleted, which takes effect in the
    	// database only when save commits.
    	aJobTicket.removeObjectFromBothSidesOfRelationshipWithKey(this.aTicketAttachment, "ticketAttachments");
    	ec().deleteObject(aTicketAttachment);
    	return null;
    }
    
	public WOComponent lookupAsset(){
		// Fetches by asset number, and by the ticket location when one is set. A found asset that
		// is not yet attached is added and the typed number cleared. Any exception sets the lookup
		// error instead.
		this.assetLookupError = false;
		if (assetNumber != null){
			// Starts from a mutable copy of bindings() and adds the search number and location.
			NSMutableDictionary bindings = new NSMutableDictionary(bindings());
			
			bindings.setObjectForKey(this.assetNumber, "searchNumber");
			if(this.aJobTicket.location() != null) bindings.setObjectForKey(this.aJobTicket.location(), "location");
			try{
			this.selectedAsset = ((Asset)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Asset", "MyAssetsFetch", bindings));
			
				if ( selectedAsset != null && !MDSUtils.eoArrayContainsEo(aJobTicket.assets(),selectedAsset)) {
					aJobTicket.addObjectToBothSidesOfRelationshipWithKey(selectedAsset, "assets");
					this.refreshMyAssets = true;
					assetNumber = null;
				}
			} catch (Exception ex){
				this.selectedAsset = null;
				this.assetLookupError = true;
			}
		} 
		return null;
	}
	
	public boolean prioritySelectVisible() {
		// A preference of 0 hides the priority picker, 1 shows it, and 2 shows it only to location
		// or department admin contacts. Any other value hides it.
		switch(this.aPreference().clientPrioritySelect().intValue()) {
        case 0:
            return false;
        case 1:
            return true;
        case 2:
            return currentClient.isLocationAdminContact() || currentClient.isDepartmentAdminContact();
        default:
            return false;
            
        }

	}
	
	public boolean otherClientAssigned() {
		// True once another client has been chosen while reporting for others; showClientSelector
		// covers the state before that choice is made.
		return new Integer(0).equals(createTicketFor) && !MDSUtils.eoEqualsEo(aJobTicket.clientReporter(), currentClient);
	}
	public boolean showClientSelector() {	
		return new Integer(0).equals(createTicketFor) && aJobTicket.clientReporter().equals(currentClient);
	}

	public WOComponent assignOtherClient() {
		// Picking oneself switches back to reporting for oneself.
		if (otherClient.equals(currentClient)) {
			createTicketFor = new Integer(1);
			aJobTicket.setClientReporter(currentClient);
			return null;
		}
		aJobTicket.setClientReporter(otherClient);

		// fix location
		if (currentClient.locations().count() != 0 && otherClient.locations().count() != 0) {
			NSArray<Location> commonLocations = ERXArrayUtilities.intersectingElements(currentClient.locations(), otherClient.locations());
			if (commonLocations.count() != 0) {
			aJobTicket.setLocation(ERXArrayUtilities.firstObject(commonLocations));
			} else {
				aJobTicket.setLocation((Location)ERXArrayUtilities.firstObject(otherClient.locations()));
			}
		}
		// fix room
		if (((Session)session()).useRooms() && aJobTicket.location() != null && otherClient.rooms().count() != 0) {
			// Takes the first of the other client's rooms at the ticket's location. If none
			// matches, selectedRoom becomes null and the room text is left unchanged.
			NSArray<Room> potentialRooms = ERXQ.filtered(otherClient.rooms(), ERXQ.equals("location", aJobTicket.location()));
			selectedRoom = ERXArrayUtilities.firstObject(potentialRooms);
			if (selectedRoom != null) {
				aJobTicket.setRoom(selectedRoom.roomName());
			}
		}
		// fix department
		if (currentClient.departments().count() != 0 && otherClient.departments().count() != 0) {
			// Departments follow the same rule as locations: the first shared department,
			// otherwise the other client's first.
			NSArray<Department> commonDepartments = ERXArrayUtilities.intersectingElements(currentClient.departments(), otherClient.departments());
			if (commonDepartments.count() != 0) {
			aJobTicket.setDepartment(ERXArrayUtilities.firstObject(commonDepartments));
			} else {
				aJobTicket.setDepartment((Department)ERXArrayUtilities.firstObject(otherClient.departments()));
			}
		}
		return null;
	}
	
	public WOComponent removeClient() {
		// Only the reporter is reset; createTicketFor keeps its value, so takeValuesFromRequest
		// does not act on this.
		aJobTicket.setClientReporter(currentClient);
		return null;
	}
	
	public boolean showLocationRow() {
		boolean showRow = true;
		
		// Shown when any locations exist, and either the location is not locked or the reporter
		// has locations to pick from.
		showRow = locationArray().count() != 0 && ( !aPreference().lockTicketLocationBoolean() || aJobTicket.clientReporter().locations().count()!=0 );
		
		return showRow;
	}
	
	public WOComponent updateMyAssets() {
		// Only sets the flag; returning null keeps the page so the asset list reloads on the next
		// render.
		refreshMyAssets = true;
		return null;
	}
	
}
