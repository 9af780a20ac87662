/*
 * Detail component for one department group, taken from the detail display group's current
 * selection. refreshGroupEOs collects global IDs for the group and its techs, then has the object
 * store coordinator invalidate them, so they are refetched with current relationships on next
 * access.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class DepartmentGroupContainer extends DetailComponent {
    
    public DepartmentGroupContainer(WOContext aContext) {
        super(aContext);
    }

	protected static Logger _logger = LoggerUtils.getLogger( DepartmentGroupContainer.class );

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

    @Override
    public void appendToResponse( WOResponse aResponse, WOContext aContext )
    {
        super.appendToResponse( aResponse, aContext );
    }
    
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

    public DepartmentGroup aDepartmentGroup() {
		return (DepartmentGroup) detailItemDG().selectedObject();
    }
    
    //Invalidate the techs and the group so they are refetched with their current relationships
    public void refreshGroupEOs() {
    	// The cast requires the editing context's root object store to be a coordinator; any other
    	// store throws ClassCastException here.
    	EOObjectStoreCoordinator coordinator = (EOObjectStoreCoordinator) ec().rootObjectStore();
    	NSMutableArray globalIds = new NSMutableArray();
    	// Objects are brought into ec() first so globalIDForObject can resolve each one in this
    	// editing context.
    	NSArray<Tech> localTechs = MDSUtils.localInstancesOfObjects( ec(), techArray() );
    	for ( Tech aTech : localTechs ) {
    		globalIds.addObject( ec().globalIDForObject( aTech ) );
    	}
    	globalIds.addObject( ec().globalIDForObject( MDSUtils.localInstanceOfObject( ec(), aDepartmentGroup() ) ) );
    	// Invalidation goes through the coordinator, so it reaches every editing context sharing
    	// it, not only ec().
    	coordinator.invalidateObjectsWithGlobalIDs( globalIds );
    }

}
