/*
 * Works out the item limit for a popup: -1 when the disableMaxItems binding is true, otherwise the
 * session's preference, otherwise the default.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class HelpdeskPopUpButton extends ERXComponent
{
	
	/**
	 * Public constructor
	 * @param aContext
	 */
    public HelpdeskPopUpButton(WOContext aContext)
	{
		super(aContext);
	}
	
    public boolean synchronizesVariablesWithBindings() {
        // Bindings are not copied into fields; they are read when needed through valueForBinding.
        return false;
    }

	public Boolean disableMaxItems() {
		// An absent binding counts as false.
		if (valueForBinding("disableMaxItems") == null) return Boolean.FALSE;
		return (Boolean)valueForBinding("disableMaxItems");
	}
	
	public Number maxItems() {
		if (disableMaxItems()) return new Integer(-1);
		Number value = null;
		try {
			// Any failure here leaves value null, so the default is used.
			value = (Number)valueForKeyPath("session.aPreference.maxPopupItems");
		} catch (Exception e) {
			// eat this exception
		}
		if (value == null) value = new Integer(Preference.DEFAULT_MAX_POPUP_ITEMS);
		return value;
	}
}
