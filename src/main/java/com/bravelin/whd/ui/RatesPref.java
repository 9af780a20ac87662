/*
 * Preference page for listing and editing the subscriber's billing rates. The inherited listDG
 * holds the rates. It is built on first render when empty and rebuilt after save, delete or
 * cancel. edit and newBillingRate choose aBillingRateToEdit and open the editor. save requires a
 * name that no other rate of the subscriber uses, saves the editing context, then clears the
 * session's cached rate array and updates the subscriber's refresh flag. delete marks the rate
 * deleted instead of removing it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class RatesPref extends DetailComponent {

	/**
	 * For logging
	 */
	protected static Logger _logger = LoggerUtils.getLogger(RatesPref.class);

	public BillingRate aBillingRateToEdit;
	public BillingRate aBillingRate;
	public Number aDisplayOrder;
	public Number displayOrderBeforeEditing;
	public boolean showEditor;
	
	public RatesPref(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		// The list is built only when empty, so an existing list, including an inserted new rate,
		// is kept between renders.
		if (MDSUtils.isEmptyOrNullArray(listDG.allObjects())) {
			buildList("BillingRate", "BillingRates", 10);
		}
		super.appendToResponse(response, context);
	}
	
	public NSArray displayOrders() {
		// Example: with 4 rates, editing a new one gives 5, so the choices are 1 to 5.
		int count = billingRateArray().count();
		if (isNew()) {
			count++;
		}
		NSMutableArray displayOrders = new NSMutableArray();
		for (int i=0; i < count; i++) {
			displayOrders.addObject(new Integer(i+1));
		}
		return displayOrders;
	}
		
	public void setABillingRateToEdit(BillingRate newABillingRateToEdit) {
		aBillingRateToEdit = newABillingRateToEdit;
	}
	
	public WOComponent edit() {
		// The current order is recorded before editing starts.
		displayOrderBeforeEditing = aBillingRate.displayOrder();
		aBillingRateToEdit = aBillingRate;
		showEditor = true;
		return null;
	}

	public WOComponent newBillingRate() {
		aBillingRateToEdit = new BillingRate();
		ec().insertObject(aBillingRateToEdit);
		aBillingRateToEdit.setSubscriber(subscriber());
		// The count serves as both index and order. With 3 rates, the new one gets displayOrder 4
		// and is placed at index 3, the end of the list.
		int maxDisplayOrder = billingRateArray().count();
		aBillingRateToEdit.setDisplayOrder(new Integer(maxDisplayOrder + 1));
		listDG.insertObjectAtIndex(aBillingRateToEdit, maxDisplayOrder);
		displayOrderBeforeEditing = aBillingRateToEdit.displayOrder();
		showEditor = true;
		return null;
	}

	public boolean isNew() {
		// Requires aBillingRateToEdit to be set.
		return aBillingRateToEdit.isNew();
	}

	public WOComponent save() {
		// A missing name stops the save before any fetch.
		if (aBillingRateToEdit.rateName() == null) {
			this.dialogMessageObject().displayErrorMessage("You must give the Billing Rate a name.");
			return null;
		}
		NSMutableDictionary stBindings = new NSMutableDictionary();
		stBindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
		stBindings.setObjectForKey(aBillingRateToEdit.rateName(), "rateName");
		try {
			// Looks up a rate with this name for the subscriber. A match that is not the edited
			// rate is a duplicate. If none exists, the fetch throws EOObjectNotAvailableException,
			// which is ignored.
			BillingRate rate = (BillingRate)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "BillingRate", "BillingRateWithName", stBindings);
			if (!MDSUtils.eoEqualsEo(rate, aBillingRateToEdit)) {
				this.dialogMessageObject().displayErrorMessage("Another Billing Rate already has this name.");
				// Reverting discards every unsaved change in the context, including the edits to
				// this rate.
				ec().revert();
				return null;
			}
		} catch (EOObjectNotAvailableException e) {
			// No Billing Rate with this name exists yet
		}
		try {
			// On failure the error is logged and shown, and the editor stays open.
			ec().saveChanges();
		} catch(Exception ex) {
			_logger.error("Problem saving the Billing Rate: " + ex, ex);
			this.dialogMessageObject().displayErrorMessage("Problem saving the Billing Rate: " + ex);
		 return null;
		}
		this.dialogMessageObject().displayInfoMessage("The Billing Rate was saved successfully.");
		// After success, the editor is hidden, the session's cached rates are cleared so they are
		// rebuilt, the refresh flag is updated and the list is rebuilt.
		setShowEditor(false);
		((Session)session())._billingRateArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(this.subscriber(), false);
		buildList("BillingRate", "BillingRates", 10);
		return null;
	}

	public WOComponent saveAndNew() {
		this.save();
		// save reports problems through the dialog instead of a return value, so the error state
		// decides whether a new rate is opened.
		if (!this.dialogMessageObject().isShowingErrorMessage()) {
			this.newBillingRate();
			// Appended after save's success message.
			this.dialogMessageObject().appendInfoMessage("<br>Editing new Billing Rate.");
		}
		return null;
	}

	public WOComponent delete() {
		try {
			// A soft delete through the deleted flag. The row stays in the database.
			aBillingRateToEdit.setDeleted(new Integer(1));
			ec().saveChanges();
		} catch(Exception ex) {
			_logger.error("Problem deleting the Billing Rate: " + ex, ex);
			this.dialogMessageObject().displayErrorMessage("Problem deleting the Billing Rate: " + ex);
			return null;
		}
		this.dialogMessageObject().displayInfoMessage("The Billing Rate was deleted successfully.");
		setShowEditor(false);
		((Session)session())._billingRateArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(this.subscriber(), false);
		buildList("BillingRate", "BillingRates", 10);
		return null;
	}

	public WOComponent cancel() {
		// Revert drops unsaved edits, including a newly inserted rate, and the rebuilt list no
		// longer shows it.
		ec().revert();
		showEditor = false;
		buildList("BillingRate", "BillingRates", 10);
		return null;
	}

	public void setShowEditor(boolean newShowEditor) {
		showEditor = newShowEditor;
	}

}
