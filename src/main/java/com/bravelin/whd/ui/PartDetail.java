/*
 * Detail editor for the Part selected in the detail display group, with save, save-and-new, soft
 * delete and helpers for the inventory history layout. aPart() reads the selection on each call,
 * so every action applies to whichever row is currently selected.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.Part;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSTimestamp;

public class PartDetail extends DetailComponent
{
	public Manufacturer aManufacturer;
	public Model aModel;


	/**
	 * Constructor
	 */
	public PartDetail(WOContext aContext) {
		super(aContext);
	}

	/**
	 * Overridden to default to editMode when adding a new part.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// A new part always opens in edit mode before the page is drawn.
		if (aPart().isNew())
			editMode = true;

		super.appendToResponse(aResponse, aContext);
	}

	public boolean synchronizesVariablesWithBindings() { return false; }

	public Part aPart() {
		return (Part)detailItemDG().selectedObject();
	}


	/**
	 * A part needs a number before anything is saved. saveChanges commits the whole editing
	 * context, and on failure the error is shown and the page stays put.
	 */
	public WOComponent save() {
		if(aPart().number() == null) {
        	dialogMessageObject().displayErrorMessage("The Part must have a number");
        	return null;
        }
		aPart().setLastUpdated(new NSTimestamp());
		_logger.debug("Customer cost = " + aPart().customerCost());
		try {
			ec().saveChanges();
		}
		catch (Exception ex) {
			_logger.error("PartDetail.save(): Problem saving the record: ", ex);
			dialogMessageObject().displayErrorMessage("Problem saving the record: " + ex);
			return null;
		}
		dialogMessageObject().displayInfoMessage("The Part was saved successfully.");
		return null;
	}

	public WOComponent saveAndNew() {
		save();
		// Detects a failed save by the error message that save() leaves showing.
		if(!dialogMessageObject().isShowingErrorMessage()) {
			newPart();
		    dialogMessageObject().appendInfoMessage("<br>Editing new Part.");
		}
		return null; 
	}
	
    public WOComponent newPart() {
    	Part aPart = new Part();
		ec().insertObject(aPart);
		aPart.setSubscriber(subscriber());
		// Inserting at index 0 and selecting the new part makes aPart() return it for the next
		// render.
		detailItemDG().insertObjectAtIndex(aPart, 0);
		detailItemDG().setSelectedObject(aPart);
		return null;
    }

	public WOComponent delete() {
		Number previousDeleted = aPart().deleted();
		// Soft delete: if the save fails, the previous value is restored so the in-memory part is
		// not left flagged as deleted.
		aPart().setDeleted(new Integer(1));
		try {
			ec().saveChanges();
		}
		catch (Exception ex) {
			aPart().setDeleted(previousDeleted);
			displayMessage("Problem saving the record: " + ex, 3, false);
			return null;
		}
		detailItemDG().deleteSelection();
		cancel();
		return null;
	}

	/**
	 *  Returns the rowspan to use in the inventory/usage history listing,
	 *  taking into account the base row count, any enabled custom fields,
	 *  and the alerts/recipient table
	 */
	public int inventoryHistoryRowSpan() {
		// Nine base rows, two more for alerts, plus one for each visible custom field. For
		// example, alerts enabled and three fields give 9 + 2 + 3 = 14.
		int rowspan = 9;
		if ((new Integer(1)).equals(aPart().inventoryAlertsEnabled() )) rowspan += 2;
		rowspan += aPart().customFieldHandler().readOnlyCustomFieldsFilteredForUser(((Session)session()).currentUser()).count();
		return rowspan;
	}
	
	public boolean inventoryIntervalIsSet() {
		Number interval = aPart().preference().inventoryAlertInterval();
		// An interval of 0 counts as set; a null or negative interval does not.
		return (interval != null && interval.intValue() >= 0);
	}
}
