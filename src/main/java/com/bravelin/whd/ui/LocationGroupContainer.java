/*
 * Detail component that shows the location group selected in its detail display group, and can
 * invalidate the shared snapshots of that group and the techs in techArray() in the default object
 * store coordinator so they are reloaded on next access.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LocationGroupContainer extends DetailComponent {
    public LocationGroupContainer(WOContext context) {
        super(context);
    }
    
    protected static Logger _logger = LoggerUtils.getLogger(LocationGroupContainer.class);
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) { 
        super.appendToResponse(aResponse, aContext);
    } 

    /**
     * Returning false stops WebObjects from pushing and pulling binding values automatically, so
     * bound values must be read explicitly.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    /**
     * Casts the selection directly, so a selected object that is not a LocationGroup throws
     * ClassCastException.
     */
    public LocationGroup aLocationGroup() {
        return (LocationGroup)detailItemDG().selectedObject();     
    }
    
    // Invalidates the cached techs and the selected group so other editing contexts refetch them
    public void refreshGroupEOs() {
            EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();        
            NSMutableArray globalIds = new NSMutableArray();
            Enumeration enumerator = techArray().objectEnumerator();
    
            while(enumerator.hasMoreElements()) {
                // Each tech is first brought into ec(), so its global ID is looked up in the same
                // context as the group's.
                Tech aTech = EOUtilities.localInstanceOfObject(ec(), (Tech)enumerator.nextElement());
                globalIds.addObject(ec().globalIDForObject(aTech));
            }
            
            globalIds.addObject(ec().globalIDForObject(aLocationGroup()));
            
            // Invalidation acts at coordinator level, affecting every editing context that shares
            // this coordinator.
            coordinator.invalidateObjectsWithGlobalIDs(globalIds);
    }
    
}
