package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ClientType;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechEditor extends DetailComponent {


	/**
	 * 
	 * @param aContext
	 * @see <code>DetailComponent</code>
	 */
	public TechEditor(WOContext aContext) {
		super(aContext);
	}


	protected static Logger _logger = LoggerUtils.getLogger(TechEditor.class);
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	// ACCESSORS	

	public boolean resetEditor;
	//--------------------
	

	
	
	// INITIALIZATION / SYNCHRONIZATION
	/**
	 * Default API override to set some parameters before rendering the UI.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		/* If we are creating a new technician, then we are editing */
		if (aTechnician().isNew())
			editMode = true;
		else {
			/* Look to make sure if the 'editMode' binding is set,
			 * or if we are just editing the tech
			 */
			Boolean editModeBinding = (Boolean)valueForBinding("editMode");
			// A missing editMode binding means view mode.
			if (editModeBinding == null)
				editModeBinding = Boolean.FALSE;
			
			editMode = editModeBinding;
		}

		
		super.appendToResponse(aResponse, aContext);
	}
	
	
	
	/**
	 * @see		com.bravelin.whd.ui.DetailComponent
	 */
	
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are read and written by hand: editMode in appendToResponse and invokeAction,
		// and ec in subclasses.
		return false;
	}

	

	private EOEditingContext _ec = null;
	public EOEditingContext ec() {
		if (_ec == null) {
			// Created once per component and kept across requests, so unsaved edits to the
			// technician survive until they are saved or reverted.
			_ec = MDSEditingContext.newEditingContext("techEditorEc");
		}

		return _ec;

	}


	/**
	 * Simple local cache for speedy access.
	 * Most methods that are expected to be accessed multiple times
	 * in a single WO request loop should be populated in a local
	 * variable.
	 */
	private Tech _aTechnicianLocalInstance = null;
	/**
	 * The last selection seen by aTechnician(). An identity comparison against it decides whether
	 * the cached local instance is still valid.
	 */
	private Object _prevSelectedObject = null;
	
	/**
	 * This has side effects. With no selection it creates, inserts and selects a new Tech, so even
	 * the isNew() check at render time can create one. Repeated calls for the same selection
	 * return the cached instance.
	 */
	public Tech aTechnician() {
		Object selectedObject = detailItemDG().selectedObject();
		
		if (selectedObject == null) {
			// We're adding a new tech.
			_aTechnicianLocalInstance = new Tech();

			// Add it to the current editing context.
			ec().insertObject(_aTechnicianLocalInstance);

			// The subscriber relationship needs the subscriber in this editing context, and the id
			// is copied as well.
			_aTechnicianLocalInstance.setSubscriber(MDSUtils.localInstanceOfObject(ec(), ((Session)session()).subscriber()));
			_aTechnicianLocalInstance.setSubscriberId(((Session)session()).subscriber().id());
			// A new technician starts with the client type that the AdminType fetch specification
			// returns.
			_aTechnicianLocalInstance.setClienttype((ClientType)EOUtilities.objectWithFetchSpecificationAndBindings(ec(), "ClientType", "AdminType", null));
			
			// Selecting the new tech means later calls match neither branch and reuse this
			// instance.
			detailItemDG().setSelectedObject(_aTechnicianLocalInstance);
			_prevSelectedObject = _aTechnicianLocalInstance;
			selectedTabName = "Account Info";
			
			
		} else if (selectedObject != _prevSelectedObject) {
			// The selection changed: work on a copy in this editing context and flag subclasses to
			// reset their editor state.
			_aTechnicianLocalInstance = MDSUtils.localInstanceOfObject(ec(), (Tech)selectedObject);
			_prevSelectedObject = selectedObject;
			resetEditor = true;
		}
		
		return _aTechnicianLocalInstance;
			
	}
		
	/**
	 * Revert first, so unsaved edits are dropped rather than carried to the next technician.
	 */
	public WOComponent previousTech() {
		/* Refresh / revert the technician */
		ec().revert();
		resetEditor = true;
		detailItemDG().selectPrevious();
		return null;
	}

	/**
	 * Same steps as previousTech(), moving forward instead.
	 */
	public WOContext nextTech() {
		/* Refresh / revert the technician */
		ec().revert();
		resetEditor = true;
		detailItemDG().selectNext();
		return null;
	}

	/**
	 * 	Invalidate the cached <code>TechGroup</code> definitions and the current technician.
	 */
	public void refreshTechGroups() {
		// Invalidation goes through the default coordinator, so every editing context sharing it
		// refetches these objects on next access.
		EOObjectStoreCoordinator osc = EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();

		Enumeration eachTechGroup = techGroupArray().objectEnumerator();
		while (eachTechGroup.hasMoreElements()) {
			TechGroup aTechGroup = (TechGroup)eachTechGroup.nextElement();
			aTechGroup = EOUtilities.localInstanceOfObject(ec(), aTechGroup);
			// Objects with no global ID are left out of the list.
			if (ec().globalIDForObject(aTechGroup) != null)
				globalIds.addObject(ec().globalIDForObject(aTechGroup));
			
		}
		
		/* Invalidate the current tech as well */
		globalIds.addObject(ec().globalIDForObject(aTechnician()));
		
		osc.invalidateObjectsWithGlobalIDs(globalIds);
		
	}

	/**
	 * 	Invalidate the cached <code>LocationGroup</code> definitions and the current technician.
	 */
	public void refreshLocationGroups() {
		EOObjectStoreCoordinator osc = EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();

		Enumeration eachLocationGroup = locationGroupArray().objectEnumerator();
		while (eachLocationGroup.hasMoreElements()) {
			LocationGroup aLocationGroup = (LocationGroup)eachLocationGroup.nextElement();
			aLocationGroup = EOUtilities.localInstanceOfObject(ec(), aLocationGroup);
			if (ec().globalIDForObject(aLocationGroup) != null)
				globalIds.addObject(ec().globalIDForObject(aLocationGroup));
			
		}
		
		/* Invalidate the current tech as well */
		globalIds.addObject(ec().globalIDForObject(aTechnician()));
		
		osc.invalidateObjectsWithGlobalIDs(globalIds);
		
	}
	

	/**
	 * 	Invalidate the cached <code>DepartmentGroup</code> definitions and the current technician.
	 */
	public void refreshDepartmentGroups() {
		EOObjectStoreCoordinator osc = EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();

		Enumeration eachDepartmentGroup = departmentGroupArray().objectEnumerator();
		while (eachDepartmentGroup.hasMoreElements()) {
			DepartmentGroup aDepartmentGroup = (DepartmentGroup)eachDepartmentGroup.nextElement();
			aDepartmentGroup = EOUtilities.localInstanceOfObject(ec(), aDepartmentGroup);
			if (ec().globalIDForObject(aDepartmentGroup) != null)
				globalIds.addObject(ec().globalIDForObject(aDepartmentGroup));
			
		}
		
		/* Invalidate the current tech as well */
		globalIds.addObject(ec().globalIDForObject(aTechnician()));
		
		osc.invalidateObjectsWithGlobalIDs(globalIds);
		
	}

	

	public boolean showDepartmentGroupsTab() {
		return ((Session)session()).useDepartments() && departmentGroupArray().count() > 0;
	}
	

	
	/**
	 * The action runs first, then editMode is written back, so a change an action makes to
	 * editMode reaches the parent.
	 */
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOActionResults result = super.invokeAction(aRequest, aContext);

		/* Push editMode back to the binding so the page doesn't lose its state */
		setValueForBinding(new Boolean(editMode), "editMode");
		return result;
		
	}
	
	
	
}
