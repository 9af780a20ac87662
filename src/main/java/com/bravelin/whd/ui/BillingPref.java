/*
 * Base class for billing preference components. It reads the preference from the aPreference
 * binding, and save commits the editing context and shows a success or error message.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

/**
 * Preferences/settings superclass for billing preferences
 */

public class BillingPref extends DetailComponent {
    public BillingPref(WOContext context) {
        super(context);
    }


	/**
	 * Bindings are not synchronized automatically; they are read through valueForBinding().
	 */

	@Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public Preference aPreference() {
        // Read from the binding on each call rather than kept in a field.
        return (Preference) valueForBinding("aPreference");
    }

    @Override
    public WOComponent save() {
        // On failure the error text is shown and the success message is skipped.
        try {
            ec().saveChanges();
        } catch (Exception ex) {
            dialogMessageObject().displayErrorMessage("Problem saving preferences: " + ex);
            return null;
        }

        dialogMessageObject().displayInfoMessage("Preferences updated successfully.");

        return null;
    }

}
