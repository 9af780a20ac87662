/*
 * Shows the tech group currently selected in the inherited detailItemDG, working on a local
 * instance in the inherited ec(). Previous and next actions discard unsaved edits before moving
 * the selection and set resetEditor for the next render. refreshTechs invalidates the cached
 * technicians and the current group in the editing context's root coordinator. A newly created
 * group always opens on the group info tab.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechGroupContainer extends DetailComponent {

	/**
	 * 
	 * @param aContext
	 * @see <code>DetailComponent</code>
	 */
	public TechGroupContainer(WOContext aContext) {
		super(aContext);
	}


	protected static Logger _logger = LoggerUtils.getLogger(TechGroupContainer.class);
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	public boolean resetEditor;
	// ACCESSORS	
	

	
	/**
	 * Default API override to set some parameters before rendering the UI.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		/* A new tech group opens on the group info tab */
		if (aTechGroup() != null && aTechGroup().isNew()) {
			// The tab label is looked up in the session's translation dictionary, and index 1 is
			// set to match it.
			selectedTabName = ((Session)session()).translationDict().objectForKey("lbl.techGroupInfo");
			selectedTabIndex = 1;
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	
	/**
	 * Bindings are not synchronized automatically.
	 * 
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}


	//--------------------

	public TechGroup aTechGroup() {
		// This returns null when nothing is selected, so callers check for null. Each call repeats
		// the local-instance lookup.
		if (detailItemDG().selectedObject() != null)
			return EOUtilities.localInstanceOfObject(ec(), (TechGroup)detailItemDG().selectedObject());
		else
			return null;
	}
		
	public WOComponent previousGroup() {
		// Reverting first drops any pending edits, so they are not carried over to the next
		// selection.
		ec().revert();
		detailItemDG().selectPrevious();
		resetEditor = true;
		return null;
	}

	public WOContext nextGroup() {
		ec().revert();
		detailItemDG().selectNext();
		resetEditor = true;
		return null;
	}

	/**
	 * 	Invalidate the cached <code>Tech</code> definitions and the current tech group.
	 */
	public void refreshTechs() {
		// The cast throws ClassCastException if the context's root store is not an
		// EOObjectStoreCoordinator.
		EOObjectStoreCoordinator osc = 
			(EOObjectStoreCoordinator)ec().rootObjectStore();
	
		NSMutableArray globalIds = new NSMutableArray();
		
		Enumeration eachTech = techArray().objectEnumerator();
		// The lock is held while global IDs are gathered and invalidated. The finally block
		// releases it even when a lookup throws.
		osc.lock();
		try {
				while (eachTech.hasMoreElements()) {
					Tech aTech = (Tech)eachTech.nextElement();
					globalIds.addObject(ec().globalIDForObject(
							EOUtilities.localInstanceOfObject(ec(), aTech)
						));
				}
				
				if (aTechGroup() != null)
					globalIds.addObject(ec().globalIDForObject(
						EOUtilities.localInstanceOfObject(ec(), aTechGroup())));
				

				/* Invalidate the techs and the group */
				osc.invalidateObjectsWithGlobalIDs(globalIds);
			
		} finally {
			osc.unlock();
		}
	}



}
