/*
 * Backs a detail page that shows one Manufacturer at a time, taken from the selection of the
 * display group returned by detailItemDG(). Moving to the next or previous item first reverts the
 * editing context returned by ec(), then moves the selection and sets the public resetEditor flag.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Manufacturer;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

public class ManufacturerContainer extends DetailComponent {
    
    /**
	   Default constructor.
	   @param context
 	*/
	public ManufacturerContainer(WOContext context) {
	    super(context);
	}


	/* ===========================================================================================
		Page Scope Methods
	=========================================================================================== */

	protected static Logger _logger = LoggerUtils.getLogger(ManufacturerContainer.class);
    
	/**
	 * Returning false turns off automatic binding synchronization, so binding values are read only
	 * when code asks for them.
	 */
	public boolean synchronizesVariablesWithBindings() { return false; }

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    // State
    public boolean resetEditor;
    
    /* ===========================================================================================
        Override Methods
    =========================================================================================== */
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    /**
     * Discards pending edits and selects the next Manufacturer.
     */
    @Override
    public WOComponent nextItem() {
        // Reverting before the selection moves drops unsaved edits to the current manufacturer, so
        // they are not left pending once another item is shown.
        ec().revert();
        detailItemDG().selectNext();
        // Set only after the selection has moved; nothing in this class clears it again.
        resetEditor = true;
        // A null result keeps the current page rather than navigating elsewhere.
        return null;
    }
    
    /**
     * Discards pending edits and selects the previous Manufacturer.
     */
    @Override
    public WOComponent previousItem() {
        ec().revert();
        detailItemDG().selectPrevious();
        resetEditor = true;
        return null;
    }
    
    @Override
    public boolean isNew() {
        // If the display group has no selected object, aManufacturer() returns null and this call
        // throws NullPointerException.
        return aManufacturer().isNew();
    }

    
    
    /* ===========================================================================================
		Public Methods
	=========================================================================================== */
    
    /**
     * @return    The currently selected Manufacturer.
     */
    public Manufacturer aManufacturer() {
        return (Manufacturer)detailItemDG().selectedObject();
    }
}
