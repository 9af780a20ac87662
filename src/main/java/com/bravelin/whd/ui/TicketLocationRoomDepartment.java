/*
 * Edits a ticket's location, room and department. The ticket, editing context and dialog object
 * come from bindings. The ticket stores its room as a name string while the form works with a Room
 * object. On the first view updateRoomValue fetches the Room matching that name, and both each
 * render and roomAction copy the selected room's name back onto the ticket. The location and
 * department choice lists gain the ticket's current value when it is absent, so that value stays
 * selectable.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Department;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class TicketLocationRoomDepartment extends DetailComponent {
	 protected static Logger _logger = LoggerUtils.getLogger(TicketLocationRoomDepartment.class);

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	public Location aLocation;
	public Room selectedRoom;
	public Department aDepartment;
	public Room aRoom;
	
	private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _JOB_TICKET_KEY = "aJobTicket";
	private static final String _ROOM_FIRST_VIEW_KEY = "roomFirstView";
	
	public TicketLocationRoomDepartment(WOContext context) {
        super(context);
    }
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	@Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// clear cached values
    	_ecCache = null;
    	// The first-view check runs before the name is copied back, so on the first render
    	// selectedRoom is loaded from the ticket before being written to it.
    	checkFirstView();
        if(selectedRoom != null)
            aJobTicket().setRoom(selectedRoom.roomName());    	
        super.appendToResponse(aResponse, aContext);
    }
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
	
	public boolean assetWithLocationAssigned() {
		return (aJobTicket().asset() != null &&
				aJobTicket().asset().location() != null);
	}
	
	public void checkFirstView() {
		final Boolean _detailFirstView = (Boolean)valueForBinding(_ROOM_FIRST_VIEW_KEY);

		if (_detailFirstView) {
			updateRoomValue();
			// Setting the binding to false after one load lets later renders keep the user's
			// selection instead of refetching it.
			setValueForBinding(Boolean.FALSE, _ROOM_FIRST_VIEW_KEY);
		}
	}
	
	public WOComponent roomAction() {
        // With no selection, the ticket's room name is cleared.
        if(selectedRoom != null)
            aJobTicket().setRoom(selectedRoom.roomName());
        else
            aJobTicket().setRoom(null);    
        return null;
    }
    
	public void updateRoomValue() {
        // A lookup runs only when the ticket has a room name and the room popup preference is on.
        // It matches by name and subscriber, plus location when the ticket has one. A failed fetch
        // leaves selectedRoom null and logs the error. With a name but the popup off, selectedRoom
        // is left unchanged.
        if(aJobTicket().room() != null && ((Session)session()).aPreference().roomPopup()) {
            NSMutableDictionary roomDict = new NSMutableDictionary();
            roomDict.setObjectForKey(aJobTicket().room(),"roomName");
            roomDict.setObjectForKey(subscriber(), "subscriber");
            if(aJobTicket().location() != null)
                roomDict.setObjectForKey(aJobTicket().location(), "location");
            try {
                selectedRoom = (Room)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Room", "RoomForName", roomDict);                
            }
            catch (Exception ex) {
                selectedRoom = null;
                _logger.error("Unable to fetch room '" + aJobTicket().room() + "' for ticket.", ex);
            }
        }
        else if (aJobTicket().room() == null)
            selectedRoom = null;
    }

	public int departmentDataColspan() {
		int colspan = 3;

		return colspan;
	}
	
	public int locationTdColspan() {
		// Without rooms, the location cell spans 3 columns and is 600 wide; with rooms, it spans 1
		// column and is 250 wide.
		return (((Session)session()).aPreference().useRoomsBoolean() ? 1 : 3);
	}
	
	public int locationColWidth() {
	    return (((Session)session()).aPreference().useRoomsBoolean() ? 250 : 600);
	}
	
    public JobTicket aJobTicket(){
    	return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }
	
	private Boolean _editMode = null;
    public boolean editMode() {
    	// The value is cached for the life of the component, since appendToResponse does not reset
    	// _editMode.
    	if (_editMode == null)
    		_editMode = (Boolean)valueForBinding("editMode");
    	return _editMode;
    }
    
    private EOEditingContext _ecCache = null;
 	public EOEditingContext ec() {
 		// The session's default editing context is used when none is bound. The cache is cleared
 		// on each render.
 		if (_ecCache == null) {
 			_ecCache = (EOEditingContext)valueForBinding(TicketLocationRoomDepartment._EC_KEY);
 			if (_ecCache == null) {
 				_logger.debug("TicketLocationAndDepartment: No 'ec' binding provided; using session-default editing context.");
 				_ecCache = session().defaultEditingContext();
 			}
 		}
 		return _ecCache;
 	}
 	
 	 DialogMessage	_dialogMessageObjectCache = null;
     public DialogMessage dialogMessageObject() {
    	 // When no dialog object is bound, one is created for this component and kept for its
    	 // lifetime.
    	 if (_dialogMessageObjectCache == null) {
    		 _dialogMessageObjectCache = (DialogMessage)valueForBinding(TicketLocationRoomDepartment._DIALOG_MESSAGE_OBJECT_KEY);
    		 if (_dialogMessageObjectCache == null)
    			 _dialogMessageObjectCache = new DialogMessage(this);
    	 }
    	 return _dialogMessageObjectCache;
   }


	public NSArray locationArray() {
		// A mutable copy is returned with the ticket's location added, leaving the superclass
		// array untouched. Membership here uses eoArrayContainsEo, while departmentArray uses
		// containsObject.
		if (aJobTicket().location() != null &&
				!MDSUtils.eoArrayContainsEo(super.locationArray(), aJobTicket().location())) {
			NSMutableArray locationArray = super.locationArray().mutableClone();
			locationArray.addObject(aJobTicket().location());
			return locationArray;
		}
		else
			return super.locationArray();
	}

	public NSArray departmentArray() {
		if (aJobTicket().department() != null &&
				!super.departmentArray().containsObject(aJobTicket().department())) {
			NSMutableArray departmentArray = super.departmentArray().mutableClone();
			departmentArray.addObject(aJobTicket().department());
			return departmentArray;
		}
		else
			return super.departmentArray();
	}

}
