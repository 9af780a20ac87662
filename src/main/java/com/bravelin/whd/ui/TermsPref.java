/*
 * Manages the subscriber's billing terms as a list in listDG plus an editor for one term at a
 * time. edit and newBillingTerm choose the term and show the editor. save rejects a missing or
 * duplicate name and then commits, while delete marks the term deleted instead of removing it.
 * After a save or delete, the session's billing term cache is cleared and the list rebuilt. cancel
 * reverts and rebuilds the list as well.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.BillingTerm;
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

public class TermsPref extends DetailComponent
{
  protected static Logger _logger = LoggerUtils.getLogger (TermsPref.class);
	
	public BillingTerm aBillingTermToEdit, aBillingTerm;
	public Number aDisplayOrder, displayOrderBeforeEditing;
	/** holds value of property showEditor */
	public boolean showEditor;
	
	public TermsPref (WOContext context) {
    super (context);
  }
  
  public void appendToResponse (WOResponse response, WOContext context) {
    // The list is built here only when empty; save, delete and cancel rebuild it themselves.
    if ( MDSUtils.isEmptyOrNullArray (listDG.allObjects ()) ) {
    	buildList ("BillingTerm", "BillingTerms", 10);
    }
    super.appendToResponse (response, context);
  }
  
  public boolean synchronizesVariablesWithBindings () {
  	return false;
  }

	 public NSArray displayOrders () {
		// Offers positions 1 to count, plus one for a new term: with 3 terms and isNew() true, the
		// choices are 1, 2, 3, 4.
		int count = billingTermArray ().count ();
		if (isNew ()) count++;
		NSMutableArray displayOrders = new NSMutableArray ();
		for (int i=0; i<count; i++) displayOrders.addObject (new Integer (i + 1));
		return displayOrders;
	}
	
	/** 
	* Accessor method for the <code>aBillingTermToEdit</code> property.
	*/
	public void setABillingTermToEdit (BillingTerm newABillingTermToEdit) {
		aBillingTermToEdit = newABillingTermToEdit;
	}
	
	public WOComponent edit () {
		displayOrderBeforeEditing = aBillingTerm.displayOrder ();
		aBillingTermToEdit = aBillingTerm;
		setShowEditor (true);
		setIsNew (false);
		return null;
	}

	public WOComponent newBillingTerm () {
		aBillingTermToEdit = new BillingTerm ();
		ec ().insertObject (aBillingTermToEdit);
		aBillingTermToEdit.setSubscriber (subscriber ());
		// A new term goes last: with 4 existing terms it gets display order 5 and is inserted at
		// index 4 of listDG.
		int maxDisplayOrder = billingTermArray ().count ();
		aBillingTermToEdit.setDisplayOrder (new Integer (maxDisplayOrder + 1));
		listDG.insertObjectAtIndex (aBillingTermToEdit, maxDisplayOrder);
		displayOrderBeforeEditing = aBillingTermToEdit.displayOrder ();
		showEditor = true;
		return null;
	}

	public WOComponent save () {
		if (aBillingTermToEdit.name() == null) {
			dialogMessageObject ().displayErrorMessage("You must give the Billing Term a name.");
			return null;
		}
		NSMutableDictionary stBindings = new NSMutableDictionary ();
		stBindings.setObjectForKey (((Session) session ()).subscriber ().id (), "subscriberId");
		stBindings.setObjectForKey (aBillingTermToEdit.name (), "name");
		try {
			BillingTerm term = 
				(BillingTerm) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings (ec (), "BillingTerm", "BillingTermWithName", stBindings);
			// The name lookup is scoped to the subscriber. A match that is another term aborts the
			// save and reverts ec(), which also drops a newly inserted term. No match raises
			// EOObjectNotAvailableException, which is caught below, and the save goes on.
			if (! MDSUtils.eoEqualsEo (term, aBillingTermToEdit)) {
				dialogMessageObject ().displayErrorMessage("Another Billing Term already has this name.");
				ec ().revert ();
				return null;
			}
		}
		catch ( EOObjectNotAvailableException e ){} // Swallow exception that means there are no existing objects that match the fetch spec.
		// The button is clicked.  Let's save and exit the edit mode.
		try {
			ec ().saveChanges ();
		}
		catch ( Exception ex ) {
			_logger.error ("Problem saving the Billing Term: " + ex, ex);
			dialogMessageObject ().displayErrorMessage ("Problem saving the Billing Term: " + ex);
			return null;
		}
		dialogMessageObject ().displayInfoMessage ("The Billing Term was saved successfully.");
		setShowEditor (false);
		((Session) session ())._billingTermArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber (subscriber (), false);
		buildList ("BillingTerm", "BillingTerms", 10);
		return null;
	}

	public WOComponent saveAndNew () {
		// The button is clicked.  Let's save and stay in the edit mode.
		save ();
		// save returns null either way, so its failure is detected from the dialog's error state.
		if ( dialogMessageObject ().isShowingErrorMessage () ) return null;
		newBillingTerm ();
		dialogMessageObject ().appendInfoMessage ("<br>Editing new Billing Term.");
		return null;
	}

	public WOComponent delete () {
		// Soft delete
		try {
			// Soft delete: the row stays, with deleted set to 1; if saving fails, the flag remains
			// set in ec() until reverted.
			aBillingTermToEdit.setDeleted (new Integer (1));
			ec ().saveChanges ();
		}
		catch ( Exception ex ) {
			_logger.error ("Problem deleting the Billing Term: " + ex, ex);
			dialogMessageObject ().displayErrorMessage ("Problem deleting the Billing Term: " + ex);
			return null;
		}
		dialogMessageObject ().displayInfoMessage ("The Billing Term was deleted successfully.");
		setShowEditor (false);
		((Session) session ())._billingTermArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber (subscriber (), false);
		buildList ("BillingTerm", "BillingTerms", 10);
		return null;
	}
	
	// Override...
	public WOComponent cancel () {
		// Reverting drops any unsaved term, and rebuilding the list removes a term that
		// newBillingTerm had inserted into listDG.
		ec ().revert ();
		showEditor = false;
		buildList ("BillingTerm", "BillingTerms", 10);
		return null;
	}

	/** 
	* Accessor method for the <code>showEditor</code> property.
	*/
	public void setShowEditor (boolean newShowEditor) {
		showEditor = newShowEditor;
	}

}
