/*
 * Preference panel whose saveChanges commits the editing context and shows a success or error
 * message on the page's dialog object.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

public class PartsAndBillingOptions extends DetailComponent
{
	public PartsAndBillingOptions(WOContext aContext) {
		super(aContext);
	}
	
	/**
	 * Only delegates, with no extra per-render work.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
	}

	public WOComponent saveChanges() {
		WOComponent nextPage = null;

		try {
			ec().saveChanges();
			dialogMessageObject().displayInfoMessage("Preferences were saved successfully.");
		} catch (Exception ex) {
			dialogMessageObject().displayErrorMessage("Problem saving the preference: " + ex);
			_logger.error(ex, ex);
			return null;
		}

		// Always null, so the same page renders again after a save.
		return nextPage;
	}

	public boolean synchronizesVariablesWithBindings() { return false; }

	/**
	 * Returning null re-renders the page with the current form values.
	 */
	public WOComponent updateDisplay() {
		return null;
	}
}
