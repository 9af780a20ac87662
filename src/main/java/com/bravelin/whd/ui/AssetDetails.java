/*
 * Extends the asset basics view with purchase, warranty, audit-date and attachment handling for
 * the asset it is given. Each render first clears cached values. When the assetDetailFirstView
 * binding is TRUE, it picks whether the purchase-date field or the PO-number field is shown, then
 * sets that binding to FALSE so this runs only once per refresh. The toggle actions switch between
 * the two fields and clear whichever value is being hidden.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.WarrantyType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class AssetDetails extends AssetBasics {

	/** protected static Logger */
	protected static Logger _logger = LoggerUtils.getLogger(AssetDetails.class);

	@Override
	public void appendToResponse(WOResponse r, WOContext c) {
		// clear cached values
		clearCaches();
		// Refresh component bound values if need be
		if (Boolean.TRUE.equals((Boolean) valueForBinding(_ASSET_DETAIL_FIRST_VIEW_KEY))) {
			onAssetDetailsFirstView();
		}
		super.appendToResponse(r, c);
	}

    public boolean showPurchaseDate;

    @Override
    public boolean editMode() { return ((AssetContainer) parent()).editMode(); }
    
    /** public instance variable(s) */

	public WarrantyType aWarrantyType;
    public String repairString;

	// Public variables for use by individual components to set
	// the bindings for the lookup components
    public NSMutableDictionary POBindings = new NSMutableDictionary();
    
    // Binding Keys
	private static final String _ASSET_DETAIL_FIRST_VIEW_KEY = "assetDetailFirstView";

    /** public constructor */
    public AssetDetails(WOContext context) { super(context); }

    @Override
    public boolean synchronizesVariablesWithBindings() { return false; }

    /** private instance variable(s) */
    NSMutableDictionary _boundObjectsCache = new NSMutableDictionary();

    // used in attachments
    public GenericAttachment aGenericAttachment;

    /** public instance method(s) */
    @Override
    public boolean hideToggle() { return (currentUser.assetEditBoolean() == true) ? false : true; }

    @Override
    public WOComponent save() {
    	return _saveChanges(true);
    }

	/** Refreshes certain values for the component as necessary */ 
	public void onAssetDetailsFirstView() {
		// Refresh any values necessary for the component
		_logger.debug("AssetDetails checkFirstView for " + this.aAsset().assetNumber());
		_logger.debug("purchaseorder is: " + this.aAsset().purchaseorder());
		_logger.debug("purchaseDate is: " + this.aAsset().purchaseDate());
		// The PO number is set from any linked purchase order first; the branch below can then
		// clear it.
		setAPurchaseOrderNumber(this.aAsset().purchaseorder() != null ? this.aAsset().purchaseorder().purchaseOrderNumber() : null);
		// The date field wins only when there is no purchase order and a date is set. A linked PO
		// always shows the PO field, even when a date is also set, and an asset with neither also
		// gets the PO field.
		if (this.aAsset().purchaseorder() == null && this.aAsset().purchaseDate() != null){
			_logger.debug("showing purchase Date");
			setAPurchaseOrderNumber(null);
			setShowPurchaseDate(true);
		}
		else {
			_logger.debug("showing PO number field");
			_logger.debug("  PO number = " + (this.aAsset().purchaseorder() == null ? "null" : this.aAsset().purchaseorder().purchaseOrderNumber()));
			setShowPurchaseDate(false);
		}

		// Set the component binding value so the component won't fire again
		setValueForBinding(Boolean.FALSE, _ASSET_DETAIL_FIRST_VIEW_KEY);		
	}
	
    public boolean showPurchaseDate(){ return this.showPurchaseDate; }
    public void setShowPurchaseDate(boolean newShowPurchaseDate){
		_logger.debug("in setter newShowPurchaseDate is: " + newShowPurchaseDate);
		this.showPurchaseDate = newShowPurchaseDate;
	}

    public WOComponent poToggle(){
		// Switching to the PO field clears the purchase date; switching to the date field drops
		// the PO item and the PO number.
		if(this.showPurchaseDate){
			this.setShowPurchaseDate(false);
			this.aAsset().setPurchaseDate(null);
		}
		else {
			_logger.debug("setting showPurchaseDate to true");
			this.setShowPurchaseDate(true);				
			this.aAsset().setPoItem(null);
			this.setAPurchaseOrderNumber(null);
		}
	    return null;
    }

    public WOComponent purchaseDateSwitch(){
		_logger.debug("In AssetDetails.purchaseDateSwitch()...");
		this.showPurchaseDate = true;
		this.setAPurchaseOrderNumber(null);
		
		// Both ends of the PO item link are cleared here, so the PO item no longer points at this
		// asset.
		if (this.aAsset().poItem() != null){
			this.aAsset().poItem().setAsset(null);
			this.aAsset().setPoItem(null);
		}
	
	    return null;
    }

    public WOComponent poNumberSwitch(){
		this.showPurchaseDate = false;
		this.aAsset().setPurchaseDate(null);
	
		return null;
    }
    
    public String repairString(){
		return this.repairString;
    }
    
    public void setRepairString(String newRepairString){
		this.repairString = newRepairString;
    }

    public WOComponent auditDateToday(){
		// A new NSTimestamp holds the current time, so the audit date becomes now.
		this.aAsset().setAuditDate(new NSTimestamp());
	
		return null;
    }


    public WOComponent showAttchmentWindow() {
	// The upload page gets this asset and this editing context, so attachments it adds belong to
	// the same unsaved changes as the asset.
	AssetAttachmentUpload nextPage = (AssetAttachmentUpload) pageWithName("AssetAttachmentUpload");
	nextPage.setAAsset(aAsset());
	nextPage.setEc(ec());
	nextPage.setUploadComplete(false);
	nextPage.setDefaultAction(true);
	return nextPage;
    }

    public WOComponent deleteAttachment() {
		// The attachment is taken off both sides of the relationship before it is deleted in the
		// editing context. Nothing is removed from storage until that context is saved.
		aAsset().removeObjectFromBothSidesOfRelationshipWithKey(aGenericAttachment, "genericAttachments");
		ec().deleteObject(aGenericAttachment);

		return null;
    }
}
