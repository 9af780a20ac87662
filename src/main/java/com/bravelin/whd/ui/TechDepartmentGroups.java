/*
 * Lets a page add and remove department groups for the technician being edited. Each render
 * rebuilds filteredDepartmentGroups as the groups that do not yet list this technician, clears the
 * cached editing context, and hides the editor when resetEditor is set. addGroup opens the editor
 * with an empty selection. save links each selected group and commits, undoing the links if the
 * commit fails. deleteGroup unlinks one group. Both successful paths then call
 * refreshDepartmentGroups.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.DepartmentGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechDepartmentGroups extends TechEditor {
	protected static Logger _logger = LoggerUtils.getLogger(TechDepartmentGroups.class);
	public DepartmentGroup aDepartmentGroup;
	public DepartmentGroup aDepartmentGroupToAdd;
	public boolean showEditor;
	/**
	 * Rebuilt on every render by qualifyDepartmentGroups.
	 */
	public NSMutableArray filteredDepartmentGroups;
	/**
	 * Emptied by addGroup and read by save.
	 */
	public NSMutableArray selectedDepartmentGroups;


	public TechDepartmentGroups(WOContext context) {
		super(context);
	}

	// Editing Context
	private EOEditingContext _ec = null;

	/**
	 * Same binding-then-session fallback as the other tech editors. appendToResponse clears it
	 * after each render.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding("ec");
			if (_ec == null) {
				_logger.debug("TechDepartmentGroups: No 'ec' binding provided; using session-default editing context.");
				_ec = session().defaultEditingContext();
			}
		}
		return _ec;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Filtering runs before _ec is cleared, so it uses the context of the current request; the
		// next request reads the binding again.
		qualifyDepartmentGroups();
		_ec = null;
		if (resetEditor) {
			showEditor = false;
			resetEditor = false;
		}
		super.appendToResponse(aResponse, aContext);
	}

	public WOComponent addGroup() {
		selectedDepartmentGroups = new NSMutableArray();
		showEditor = true;
		return null;
	}

	/**
	 * Linking through both sides updates the technician's departmentGroups and each group's
	 * inverse relationship together. Any failure unlinks every selected group again, so the
	 * unsaved additions do not stay in memory, and the editor stays open.
	 */
	public WOComponent save() {
		try {
			Enumeration enumerator = selectedDepartmentGroups.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				DepartmentGroup aDepartmentGroup = (DepartmentGroup) enumerator.nextElement();
				aTechnician().addObjectToBothSidesOfRelationshipWithKey(aDepartmentGroup, "departmentGroups");
			}
			ec().saveChanges();
		} catch (Exception ex) {
			if (selectedDepartmentGroups != null) {
				Enumeration added = selectedDepartmentGroups.objectEnumerator();
				while (added.hasMoreElements()) {
					aTechnician().removeObjectFromBothSidesOfRelationshipWithKey((DepartmentGroup) added.nextElement(), "departmentGroups");
				}
			}
			_logger.error("Error inserting Tech Group: " + ex);
			dialogMessageObject().displayErrorMessage("Error: " + ex);
			return null;
		}
		refreshDepartmentGroups();
		showEditor = false;
		return null;
	}

	/**
	 * The technician is refreshed after the commit so its relationships are reloaded from the
	 * store.
	 */
	public WOComponent deleteGroup() {
		try {
			aDepartmentGroup.removeObjectFromBothSidesOfRelationshipWithKey(aTechnician(), "techs");
			ec().saveChanges();
			ec().refreshObject(aTechnician());
		} catch (Exception ex) {
			_logger.error("Error deleting Department group: " + ex);
			displayMessage("Error: " + ex, 3, false);
			return null;
		}
		refreshDepartmentGroups();
		return null;
	}

	public WOComponent cancelAdd() {
		showEditor = false;
		return null;
	}

	public void qualifyDepartmentGroups() {
		filteredDepartmentGroups = new NSMutableArray();
		Enumeration enumerator = departmentGroupArray().objectEnumerator();
		while (enumerator.hasMoreElements()) {
			// Groups are localized into this editing context so containsObject compares objects
			// from the same context. Example: of groups A and B where only A lists this
			// technician, only B is offered for adding.
			DepartmentGroup aDepartmentGroup = EOUtilities.localInstanceOfObject(ec(), (DepartmentGroup) enumerator.nextElement());
			if (!aDepartmentGroup.techs().containsObject(aTechnician())) {
				filteredDepartmentGroups.addObject(aDepartmentGroup);
			}
		}
	}

}
