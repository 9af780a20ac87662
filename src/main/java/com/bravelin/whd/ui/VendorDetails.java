package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.Vendor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * VendorDetails is used to edit the attributes of a WHD Vendor and can
 * be used for both new Vendors and existing Vendors. 
 */
public class VendorDetails extends DetailComponent {
	protected static Logger _logger = LoggerUtils.getLogger(VendorDetails.class);

	public VendorDetails(WOContext context) {
        super(context);
    }

	/**
	 * @see com.brimemex.appserver.WOComponent#synchronizesVariablesWithBindings()
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/**
	 * If new, turns on edit mode.
	 * @see com.brimemex.appserver.WOComponent#appendToResponse(com.brimemex.appserver.WOResponse, com.brimemex.appserver.WOContext)
	 */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if(isNew()){ editMode = true;	} 
        super.appendToResponse(aResponse, aContext);
    }
    
    /**
    * @see DetailComponent#isNew()
    */
	public boolean isNew(){
		return aVendorToEdit().isNew();
	}

	/**
	 * Marks the Vendor as deleted, saves and then cancels out of the Edit.
	 * @return null
	 */
	public WOComponent deleteVendor(){
		aVendorToEdit().setDeleted(new Integer(1));  // marks the vendor as deleted
		ec().saveChanges();
		((Session)session())._vendorArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		cancel();
		return null;
	}
	
	/**
	 * Saves all changes in the edit form to the database.
	 * @return Nothing, this should stay on the page.
	 */
	public WOComponent save(){
		//validate the vendor
		if(aVendorToEdit().vendorName() == null){
			dialogMessageObject().displayErrorMessage("You must include a Vendor Name.");
			return null;
		}
		
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error( ex);
			dialogMessageObject().displayErrorMessage("Changes could not be saved.");
			return null;
		}
		dialogMessageObject().displayInfoMessage("Changes were saved.");
		((Session)session())._vendorArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false); // flag for data refresh
		return null;
	}
	
	/**
	 * Vendor from the detailDG.
	 * @return aVendorToEdit - selectedObject from detailDG.
	 */
	public Vendor aVendorToEdit(){
		return (Vendor)detailItemDG().selectedObject();
	}
	
	
	/**
	 * Saves the current vendor and opens a new one for editing.
	 */
	 public WOComponent saveAndNew(){
		 save();  // call the save method to run validation and save changes.
		 
		 // If the save was error free, we open a new Vendor.
		 if(!dialogMessageObject().isShowingErrorMessage()){
			 Vendor aVendor = new Vendor();
			 ec().insertObject(aVendor);
			 aVendor.setSubscriber(subscriber());
			 detailItemDG().setSelectedObject(aVendor);
			 dialogMessageObject().appendInfoMessage("<br>Editing new Vendor.");
		 }
		 return null;  // stay on the current page
	 }
}
