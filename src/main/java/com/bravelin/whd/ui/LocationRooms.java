/*
 * Lists the selected location's rooms, 25 per batch, with an inline editor shown while showEditor
 * is true. All room work goes through a private editing context created on first use. The selected
 * location is copied into that context as a local instance, so room saves and reverts stay apart
 * from other editing contexts. aRoom is the row an action targets, and aRoomToEdit is the room
 * bound to the editor.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.bravelin.whd.Room;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class LocationRooms extends DetailComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(LocationRooms.class);
    public NSArray roomArray;
    public Room aRoom;
    public Room aRoomToEdit;
    public boolean showEditor;

    public LocationRooms(WOContext context) {
        super(context);
        listDG.setNumberOfObjectsPerBatch(25);        
    }

    public boolean synchronizesVariablesWithBindings() { return false; }

    /**
     * Created once per component instance and then reused, so every insert, save and revert here
     * shares one context.
     */
    private EOEditingContext _ecCache = null;
    
    public EOEditingContext ec() {
    	if (_ecCache == null)
    		_ecCache = MDSEditingContext.newEditingContext("locationRoomsEc");    		
        return _ecCache;
    }


    ListPanel _listPanel = null;
    public Client aClient;
    public Asset aAsset;
    
    public ListPanel listPanel() {
    	if (_listPanel == null)
    		_listPanel = new ListPanel( "LocationRooms", currentTech(), listDG, (Session)session() );
    	return _listPanel;
    }
    
    
    /**
     * Holds the local copy of the selection, with the selection it was made from kept for an
     * identity comparison.
     */
    private Location _selectedLocationLocalInstance = null;
    private Object _prevSelectedObject = null;
    
    /**
     * Makes a new local instance only when the selected object differs by reference from the last
     * one. It also closes the editor then, so an edit started for one location does not stay open
     * for another.
     */
    public Location aLocation() {
        Object selectedObject = detailItemDG().selectedObject();
        if ( selectedObject != _prevSelectedObject ) {
        	_selectedLocationLocalInstance = MDSUtils.localInstanceOfObject(ec(), (Location)selectedObject );
        	_prevSelectedObject = selectedObject;
        	showEditor = false;
        }
        return _selectedLocationLocalInstance; 
    }

    /**
     * Reloads the location's sorted rooms every time the list is requested, so adds and deletes
     * appear on the next render.
     */
    public WODisplayGroup listDG() {
        listDG.setObjectArray(aLocation().sortedRooms());
        return listDG;
    }

    /**
     * Marks the room deleted with flag 1 instead of deleting it. A failed save reverts every
     * pending change in this context and reports through displayMessage instead of the dialog
     * object.
     */
    public WOComponent deleteRoom() {
        aRoom.setDeleted(new Integer(1));    
        try {
            ec().saveChanges();           
        } catch (Exception ex) {
            System.out.println("can't delete room: " + ex);
            ec().revert();
            showEditor = false;
                displayMessage("There was a problem deleting the Room: " + ex,3,false);
            return null;
        }
        showEditor = false;
        rowColorGenerator.setStartRowShaded(false);        
        return null;
    }

    /**
     * A null name is rejected. A failed save leaves the editor open with the edits still pending,
     * so the user can correct them and retry.
     */
    public WOComponent save() {        
        if (aRoomToEdit.roomName() == null) {
            dialogMessageObject().displayErrorMessage("You must provide a Room Name.");
            return null;
        }
        
        aRoomToEdit.isNew();
        
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("Problem saving room " + ex);
                dialogMessageObject().displayErrorMessage("Problem saving the room: " + ex);
            return null;
        }

        
        showEditor = false;
        rowColorGenerator.setStartRowShaded(false);        
        return null;
    }
    
    /**
     * A blank room is started only when save left no error message showing.
     */
    public WOComponent saveAndNew() {
        save();        
        if (!dialogMessageObject().isShowingErrorMessage()) {
            newRoom();
        }
        return null;        
    }


    /**
     * Revert drops everything uncommitted in this private context, including a room inserted by
     * newRoom.
     */
    public WOComponent cancelEdit()    {
        ec().revert();
        showEditor = false;
        return null;
    }


    /**
     * The blank room is linked on both sides to the local location instance and gets the
     * subscriber; it is stored only when save() runs.
     */
    public WOComponent newRoom() {
        aRoomToEdit = new Room();
        ec().insertObject(aRoomToEdit);
        aRoomToEdit.addObjectToBothSidesOfRelationshipWithKey(aLocation(),"location");
        aRoomToEdit.setSubscriber(subscriber());
        showEditor = true;
        return null;
    }

    /**
     * Invalidating the room makes the context refetch it, so the editor starts from the stored
     * values.
     */
    public WOComponent editRoom() {
        aRoomToEdit = aRoom;
        ec().invalidateObjectsWithGlobalIDs(new NSArray(ec().globalIDForObject(aRoomToEdit)));
        showEditor = true;
        return null;
    }
    
}
