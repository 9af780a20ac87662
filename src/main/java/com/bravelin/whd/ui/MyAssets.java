package com.bravelin.whd.ui;

import com.bravelin.whd.Asset;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Room;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.foundation.ERXArrayUtilities;

public class MyAssets extends ListComponent {

	/**
     * Bindings:
     * 
     * @binding aJobTicket: JobTicket
     * @binding refreshAssignedAssetsList: Boolean
     * @binding selectedRoom: Room
     */
	
	
	
	public MyAssets(WOContext context) {
		super(context);
		// Rows alternate shading every single row, starting shaded.
		rowColorGenerator.setNumberOfRowsBetweenColorChanges(1);
		rowColorGenerator.setStartRowShaded(true);
	}

    

    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _REFRESH_ASSETS_KEY = "refreshAssignedAssetsList";
    private static final String _SELECTED_ROOM_KEY = "selectedRoom";


    
	public Asset aAsset;

	

    /**
     * Overridden to refresh the list of assets if necessary
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	checkForAssetListRefresh();
    	super.appendToResponse(aResponse, aContext);
    }

    

    /**
     * Overridden to turn off automatic synchronization with the variables.
     * We "pull" the values in our key value bindings rather than have
     * them "pushed" to us
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    

    
    public JobTicket aJobTicket() {
        return (JobTicket) valueForBinding(_JOB_TICKET_KEY);
    }


    
    public WOComponent assignAsset() {
        // An asset already on the ticket is ignored, and the refresh flag is not set.
        if (aJobTicket().assets().containsObject(aAsset))
        	return null;
        
        aJobTicket().addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
        
        // Because the count is taken after the add, this runs only for the ticket's first asset.
        // Later assets never change location, room or department.
        if (aJobTicket().assets().count() == 1) { // if we have one, then we will check if other settings need updating
            if (aAsset.location() != null)
                aJobTicket().setLocation(aAsset.location());
            if (aAsset.room() != null)
                setSelectedRoom(aAsset.room());
            if (aAsset.department() != null)
                aJobTicket().setDepartment(aAsset.department());
        }
        
        // The list rebuilds on the next render.
        setValueForBinding(Boolean.TRUE, _REFRESH_ASSETS_KEY);
        
		return null;
    }
    


    public Room selectedRoom() {
    	return (Room) valueForBinding(_SELECTED_ROOM_KEY);
    }


    
    public void setSelectedRoom(Room newRoom) {
        setValueForBinding(newRoom, _SELECTED_ROOM_KEY);
    }


    
    public void checkForAssetListRefresh() {
        // Refresh if the binding is TRUE *or* null
        if (!Boolean.FALSE.equals((Boolean)valueForBinding(_REFRESH_ASSETS_KEY))) {
            // The list shows the client's assets. When rooms and room assets are both enabled
            // (value 1) and a room is selected, that room's client assets are added without
            // duplicates.
            NSArray<Asset> assetArray = aJobTicket().clientReporter().assetArray();
            
            if (new Integer(1).equals(aPreference.useRooms()) && new Integer(1).equals(aPreference.showRoomAssets()) && selectedRoom() != null)
                assetArray = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(assetArray, selectedRoom().assetArrayForClient());
            
            listDG.setObjectArray(assetArray);
            // The list shows 30 assets per page.
            listDG.setNumberOfObjectsPerBatch(30);
            
            // The flag is set to FALSE so later renders keep this list until a refresh is
            // requested.
            setValueForBinding(Boolean.FALSE, _REFRESH_ASSETS_KEY);
        }
    }
}
