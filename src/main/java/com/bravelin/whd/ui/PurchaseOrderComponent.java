/*
 * Drives a page for editing one purchase order, which is always the object selected in
 * detailItemDG() and lives in the editing context ec(). Most actions return null so the same page
 * redraws with a message; showAttchmentWindow and downloadAttachment instead return other pages.
 * save() checks the PO number and vendor, rejects a number already used by another PO, then
 * commits, and saveAndNew() runs save and inserts a fresh PO only when no error message is
 * showing. Originator and deliver-to lookups fill their own display groups from the "Clients"
 * fetch, and flags tell the page which lookup panel is open.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.LeaseType;
import com.bravelin.whd.POAttachment;
import com.bravelin.whd.POItem;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Vendor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Collection;

public class PurchaseOrderComponent extends DetailComponent {
	public Vendor aVendor;
	public PurchaseOrder tempPO;
	public boolean originatorLookup;
	public Client aClientOriginator;
	public Client aClient;
	public Client tempOriginator;
	public boolean showLineItemEditor;
	public boolean deliverToLookup;
	public Client aDeliverToClient;
	public boolean lineItemDefaultAction;
	public boolean displayLeaseTypes;
	public LeaseType aLeaseType;
	public String originatorLastName;
	public String deliverToLastName;
	public NSArray originatorArray;
	public NSArray deliverToArray;
	public WODisplayGroup originatorDG = new WODisplayGroup();
	public WODisplayGroup deliverToDG = new WODisplayGroup();
	public POAttachment aPOAttachment;
	public boolean editingLineItem;
	
    public PurchaseOrderComponent(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
    	// Variables are not synchronized with bindings automatically
        return false;
    }
    
    /**
     * Runs before each render: lease types are shown only when the type equals 2, which is the
     * value toggleAction switches to, and a new PO is forced into edit mode so it opens editable.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	if( new Integer(2).equals(aPurchaseOrder().type()) == true )
    		displayLeaseTypes = true;
    	else
    		displayLeaseTypes = false;
    	
    	if( isNew() == true )
    		editMode = true;
    	
    	super.appendToResponse(aResponse, aContext);
    }
    
    public PurchaseOrder aPurchaseOrder() {
    	return (PurchaseOrder)detailItemDG().selectedObject();
    }
    
    // Helper method for save and saveAndNew
    public boolean duplicatePurchaseOrder() {
    	PurchaseOrder tempPO = new PurchaseOrder();
    	boolean duplicate = false;
    	
    	try {
	    	NSMutableDictionary bindings = new NSMutableDictionary(bindings());
	    	bindings.setObjectForKey(aPurchaseOrder().purchaseOrderNumber(), "purchaseOrderNumber");
	    	
	    	tempPO = (PurchaseOrder)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "PurchaseOrder", "PurchaseOrders", bindings);
	    	if( tempPO != null && aPurchaseOrder().equals(tempPO) == false )
	    		duplicate = true;
    	}
    	
    	catch(EOObjectNotAvailableException ex) {duplicate = false;}
    	
    	catch(Exception ex) {
    		_logger.error("ERROR while checking for duplicate PO: " + ex, ex);
    		duplicate = true;
    	}
    	
    	// No match is not a duplicate; any other exception during the lookup sets this true, so
    	// save does not go ahead.
    	return duplicate;
    }
    
    /**
     * Every path returns null, so the outcome reaches the user only through dialogMessageObject();
     * saveAndNew depends on that message to know whether the save failed.
     */
    public WOComponent save() {
    	// Make sure both the purchase order number and vendor have been supplied
    	if( aPurchaseOrder().purchaseOrderNumber() == null || aPurchaseOrder().vendor() == null ) {
    		dialogMessageObject().displayErrorMessage("You must supply both a PO Number and a Vendor.");
    		return null;
    	}

    	// Make sure a purchase order with this PO number doesn't already exist
    	if( duplicatePurchaseOrder() == true ) {
    		dialogMessageObject().displayErrorMessage("A PO with this number already exists.");
    		return null;
    	}
    	
    	// If we got this far, we should be fine
        try {
            ec().saveChanges();
        }

        catch (Exception ex) {
            _logger.error("ERROR while saving record: " + ex, ex);
			dialogMessageObject().displayErrorMessage("There was a problem saving the record: "+ex);
			return null;
        }
		
		dialogMessageObject().displayInfoMessage("The PO was saved successfully.");
    	return null;
    }
    
    public WOComponent saveAndNew() 
    {
    	// The return value of save() is always null, so success is judged from whether an error
    	// message is showing.
    	save();
    	if ( dialogMessageObject().isShowingErrorMessage() == false ) 
    	{
        	PurchaseOrder aPurchaseOrder = new PurchaseOrder();
        	ec().insertObject(aPurchaseOrder);
        	// The subscriber is set on the new object before it becomes the selection that the
        	// page edits.
        	aPurchaseOrder.setSubscriber(subscriber());

          	detailItemDG().setSelectedObject(aPurchaseOrder);
  	
	    	dialogMessageObject().appendInfoMessage("<br>Editing new Purchase Order.");
    	}
    	
    	return null;
    }
    
    public boolean isNew() {
    	return aPurchaseOrder().isNew();
    }
    
    public void setIsNew(boolean newIsNew) {
    	isNew = newIsNew;
    }
    
    public boolean defaultAction() {
    	return defaultAction;
    }
    
    /**
     * Earlier query matches are cleared first; the lastName binding is added only when a name was
     * typed, otherwise the fetch runs with the base bindings alone. Results are shown 100 per
     * batch.
     */
    public WOComponent lookupOriginator() {
		originatorLookup = true;
		originatorDG.queryMatch().removeAllObjects();
		NSMutableDictionary searchBindings = new NSMutableDictionary(bindings());
		if (originatorLastName != null) {
			searchBindings.setObjectForKey(originatorLastName, "lastName");
		}
		originatorDG.setObjectArray(EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "Client", "Clients", searchBindings));
		originatorDG.setNumberOfObjectsPerBatch(100);
		return null;
    }
    
    public WOComponent closeOriginatorLookup() {
    	originatorLookup = false;
    	return null;
    }
    
    /**
     * Closes the lookup panel and assigns whatever client aClient holds as the originator; the
     * change is not saved until save() runs.
     */
    public WOComponent resetOriginator() {
    	originatorLookup = false;
    	aPurchaseOrder().setOriginatorclient(aClient);
    	return null;
    }
    
    /**
     * Deletion is soft: each item's asset link is cleared on both sides so no asset still points
     * at the PO, then the PO is marked deleted with 1 and saved.
     */
    public WOComponent deletePurchaseOrder() {
    	try {
    		// Need to un-associate the assets for this PO
	    	Collection<POItem> poItems = aPurchaseOrder().poItems();
	    	for( POItem aPOItem : poItems ) {
	    		if( aPOItem.asset() != null ) {
	    			aPOItem.asset().setPoItem(null);
	    			aPOItem.setAsset(null);
	    		}
	    	}
    		
	    	aPurchaseOrder().setDeleted(new Integer(1));
	    	ec().saveChanges();
    	}
    	catch(Exception ex) {
    		dialogMessageObject().displayErrorMessage("Problem deleting: " + ex);
    		return null;
    	}

    	// Need to remove from DG as well
    	detailItemDG().deleteSelection();
    	
		cancel();
		return null;
    }
    
    /**
     * Unlike lookupOriginator, this does not clear the display group's query match before loading.
     */
    public WOComponent lookupDeliverTo() {
    	deliverToLookup = true;
		NSMutableDictionary searchBindings = new NSMutableDictionary(bindings());
		if (deliverToLastName != null) {
			searchBindings.setObjectForKey(deliverToLastName, "lastName");
		}
		deliverToDG.setObjectArray(EOUtilities.objectsWithFetchSpecificationAndBindings(ec(), "Client", "Clients", searchBindings));
		deliverToDG.setNumberOfObjectsPerBatch(100);
		return null;
    }
    
    public WOComponent resetDeliverTo() {
    	deliverToLookup = false;
    	aPurchaseOrder().setDelivertoclient(aDeliverToClient);
    	return null;
    }
    
    public WOComponent closeDeliverToLookup() {
    	deliverToLookup = false;
    	return null;
    }
    
    /**
     * Type 1 becomes 2; any other value, null included, becomes 1 and drops the lease type.
     */
    public WOComponent toggleAction() {
    	if( new Integer(1).equals(aPurchaseOrder().type()) == true )
    		aPurchaseOrder().setType(new Integer(2));
    	else {
    		aPurchaseOrder().setType(new Integer(1));
    		// By switching back to a regular PO, we want to clear out any lease type that might have been associated
    		aPurchaseOrder().setLeasetype(null);
    	}

    	return null;
    }
    
    public WOComponent showAttchmentWindow() {
    	POAttachmentComponent nextPage = (POAttachmentComponent)pageWithName("POAttachmentComponent");
    	nextPage.setAPurchaseOrder(aPurchaseOrder());
    	nextPage.setUploadComplete(false);
    	nextPage.setDefaultAction(true);
    	
    	// Passes this component's editing context to the attachment page, so attachments added
    	// there join the same unsaved changes.
    	MDSUtils.setComponentAssociations(nextPage, new NSDictionary(ec(), "ec"));
    	return nextPage;
    }
    
    /**
     * The attachment is unlinked from both sides and deleted only in ec(); nothing is written
     * until the next save.
     */
    public WOComponent deleteAttachment() {
    	aPurchaseOrder().removeObjectFromBothSidesOfRelationshipWithKey(aPOAttachment, "poAttachments");
    	ec().deleteObject(aPOAttachment);
    	
    	return null;
    }
    
    public DownloadFile downloadAttachment() {
    	DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
    	nextPage.setFilename(aPOAttachment.fileName());
    	nextPage.setData(aPOAttachment.fileData());
    	
    	return nextPage;
    }

}
