/*
 * Location-group tab of the technician editor. It lists the groups the technician is not yet in,
 * lets the user pick groups to add, and saves them. It can also remove an existing assignment. It
 * reuses aTechnician() and refreshLocationGroups() from TechEditor, but overrides ec() so those
 * work in the context passed through the 'ec' binding, or in the session default. Each render
 * rebuilds the filtered list and then drops the cached context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.LocationGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechLocationGroups extends TechEditor {

	protected static Logger _logger = LoggerUtils.getLogger(TechLocationGroups.class);
	
	public LocationGroup aLocationGroup;

	public LocationGroup aLocationGroupToAdd;
	
	/**
	 * Whether we should show the editor (or just the group list and
	 * 'Add group...' button).
	 */
	public boolean showEditor;
	
	/**
	 * The first list is rebuilt on every render by qualifyLocationGroups(). The second is replaced
	 * by addGroup() and read by save().
	 */
	public NSMutableArray filteredLocationGroups;
	public NSMutableArray selectedLocationGroups;
	
	public TechLocationGroups(WOContext aContext) {
		super(aContext);
		
	}
	

	/**
	 * @see		com.bravelin.whd.ui.DetailComponent
	 */

	private EOEditingContext _ec = null;
	public EOEditingContext ec() {
		if (_ec == null) {
			// The binding is read once and then cached until appendToResponse clears _ec.
			_ec = (EOEditingContext)valueForBinding("ec");
			if (_ec == null) {
				_logger.debug("TechLocationGroups: No 'ec' binding provided; using session-default editing context.");
				_ec = session().defaultEditingContext();
			}
		}

		return _ec;

	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		qualifyLocationGroups();
		// Clearing the cache here makes the next ec() call read the binding again, including the
		// calls made during the render below.
		_ec = null;
		
		// resetEditor is set when the selected technician changes or the user navigates, so the
		// add editor is closed once and the flag is cleared.
		if (resetEditor) {
			showEditor = false;
			resetEditor = false;
		}
		super.appendToResponse(aResponse, aContext);

	}

	public WOComponent addGroup() {
		selectedLocationGroups = new NSMutableArray();
		showEditor = true;
		return null;
	}

	/**
	 * Adds the technician to each selected location group and saves.
	 */
	public WOComponent save() {
		// Any failure while relating or saving is logged and shown. showEditor stays true so the
		// user can retry, and the refresh runs only after a successful save.
		try {
			Enumeration eachLocationGroup = selectedLocationGroups.objectEnumerator();
			while (eachLocationGroup.hasMoreElements()) {
				LocationGroup aLocationGroup = (LocationGroup)eachLocationGroup.nextElement();
				aTechnician().addObjectToBothSidesOfRelationshipWithKey(aLocationGroup, "locationGroups");
			}
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Error inserting Tech Group: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		
		refreshLocationGroups();
		showEditor = false;
		return null;
	}
	
	

	
	/**
	 *	deleteGroup
	 *	
	 *	Delete the Location Group from the administrator's "assigned" 
	 * 	location list
	 */
	public WOComponent deleteGroup() {
		try {
			// aLocationGroup is the group currently held in the public field. After saving, the
			// technician is refreshed so its relationships are re-read.
			aLocationGroup.removeObjectFromBothSidesOfRelationshipWithKey(aTechnician(), "clients");
			ec().saveChanges();
			ec().refreshObject(aTechnician());
		} catch (Exception ex) {
			_logger.error("Error deleting Location group: " + ex);
			displayMessage("Error: " + ex, 3, false);
			return null;
		}
		
		refreshLocationGroups();
		return null;
	}



	public WOComponent cancelAdd() {
		showEditor = false;
		return null;
	}

	public void qualifyLocationGroups() {
		filteredLocationGroups = new NSMutableArray();
		
		Enumeration eachLocationGroup = locationGroupArray().objectEnumerator();
		while (eachLocationGroup.hasMoreElements()) {
			LocationGroup aLocationGroup = EOUtilities.localInstanceOfObject(ec(), (LocationGroup)eachLocationGroup.nextElement());
			// For example, with groups A, B and C, where only B's clients contain the technician,
			// the filtered list is A and C.
			if (!aLocationGroup.clients().containsObject(aTechnician()))
				filteredLocationGroups.addObject(aLocationGroup);
		}
		
	}

}
