/*
 * Lists a subscriber's vendors and switches the page between that list and a detail view of one
 * vendor. editVendor and newVendor select a vendor in the list display group and hide the list,
 * while hideDetail shows the list again and rebuilds it. When the list is visible, each render
 * rebuilds it if it holds no objects and creates the list panel once. New vendors are inserted
 * into an editing context that is created on first use and kept by the component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

/**
 * Offers a simple way to edit Vendors for a subscriber.
 */
public class VendorEditor extends ListComponent {
	public Vendor aVendor;
	public Vendor aVendorToEdit;
	
    public VendorEditor(WOContext context) {
        super(context);
    }
    
    /**
     * Made lazily by ec() and then reused, so every later call gets the same context.
     */
    private EOEditingContext _ec = null;
    public EOEditingContext ec(){
    	if(_ec == null){
    		_ec = MDSEditingContext.newEditingContext("vendorEc");
    	}
    	return _ec;
    }
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    @Override
	public void appendToResponse(WOResponse res, WOContext context) {
		if (listVisible()) {
			// Rebuilds only when the display group holds no objects, so a list that is already
			// filled is kept across renders.
			if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
				rebuildList();
			}
			if (listPanel == null) {
				listPanel = new ListPanel("Vendors", currentTech(), listDG(), (Session) session());
			}
		}
		super.appendToResponse(res, context);
	}
    
    public WOComponent editVendor() {
		listDG.setSelectedObject(aVendor);
		setListVisible(false);
		return null;
	}
    
	public WOComponent hideDetail() {
		setListVisible(true);
		rebuildList();
		return null;
	}
    
    /**
	 * Creates a new vendor and edits it.
	 */
	public WOComponent newVendor(){
		aVendorToEdit = new Vendor();
		ec().insertObject(aVendorToEdit);
		// Sets the owner before the vendor is selected, so the detail view opens on a vendor
		// already tied to this subscriber.
		aVendorToEdit.setSubscriber(subscriber);
		listDG().setSelectedObject(aVendorToEdit);
		setListVisible(false);
		return null;
	}
    
    public void rebuildList() {
		buildList("Vendor", "Vendors", 25);
		rowColorGenerator.setStartRowShaded(false);
	}

	/**
	 * Causes the display group to filter on the new parms.
	 * 
	 * @return Nothing.
	 */
	public WOComponent filterVendors() {
		// Rebuilds first so that qualifyDisplayGroup filters the freshly built list.
		rebuildList();
		listDG().qualifyDisplayGroup();
		return null;
	}
}
