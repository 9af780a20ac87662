/*
 * List-and-detail editor for manufacturers. appendToResponse fills the list lazily while it is
 * visible. Edit and new actions select a manufacturer and switch to the detail view, and
 * hideDetail switches back and rebuilds the list.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

/**
 * Implement a list mode component to list the manufacturers in the database.
 */
public class AllManufacturers extends ListComponent {
	
	public Manufacturer aManufacturerToEdit, aManufacturer;

	public AllManufacturers(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	private EOEditingContext _ec = null;

	@Override
	public EOEditingContext ec() {
		// Created on first use and then reused, so new manufacturers are all inserted into one
		// context.
		if (_ec == null) {
			_ec = MDSEditingContext.newEditingContext("manufacturerEc");
		}
		return _ec;
	}
	

	@Override
	public void appendToResponse(WOResponse res, WOContext context) {
		
		if (listVisible()) {
			// The list is rebuilt only when the display group is null-or-empty, so each render
			// does not refetch.
			if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
				buildList("Manufacturer", 
				"Manufacturers", 25);
			}
			// The panel is built once and kept for later renders.
			if (listPanel == null){
				listPanel = new ListPanel("Manufacturers", 
						currentTech(),
					listDG(), (Session)session());
			}
		}
		super.appendToResponse(res, context);
	}

	public WOComponent editManufacturer() {
			setListVisible(false);
		listDG.setSelectedObject(aManufacturer);
		return null;
	}
	
	public WOComponent newManufacturer() {

		// insert a manufacturer in ec
		aManufacturerToEdit = new Manufacturer();
		ec().insertObject(aManufacturerToEdit);
		aManufacturerToEdit.setSubscriber(subscriber);
		
		listDG().setSelectedObject(aManufacturerToEdit);

		setListVisible(false);
		return null;
	}
	
	@Override
	public WOComponent hideDetail() {

		setListVisible(true);

		// Rebuilding after leaving the detail view makes new or edited manufacturers show in the
		// list.
		buildList("Manufacturer", 
				"Manufacturers", 25);

		return null;
	}
	public void refreshList() {

		buildList("Manufacturer", 
				"Manufacturers", 25);
		// Restarts the alternating shading so the first row is unshaded.
		rowColorGenerator.setStartRowShaded(false);

	}
	public WOComponent filterManufacturers() {
		this.refreshList();
		listDG().qualifyDisplayGroup();
		return null;
	}
}
