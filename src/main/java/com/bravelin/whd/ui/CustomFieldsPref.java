/*
 * Saves custom field preferences from a detail page and, on success, stores the saved preference
 * on the session.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class CustomFieldsPref extends DetailComponent {
 
    public Preference aPreference;

	public CustomFieldsPref(WOContext context) {
		super(context);
	}

	public Preference aPreference() {
		return this.aPreference;
	}
	
	public void setAPreference(Preference newAPreference) {
		this.aPreference = newAPreference;
	}

	public WOComponent saveChanges() {
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			// On failure the exception text is shown and the session's preference is not replaced.
			displayMessage("Problem saving the preference: " + ex, 
					3, false);
			return null;
		}
		displayMessage(
				"Preferences have been updated successfully.", 
				1, true);
		((Session)session()).setAPreference(aPreference);
		return null;
	}
}
