/*
 * Shows an AND/OR switch for one search field and flips a parent-owned Boolean through the
 * andBooleanField binding; the CSS classes and tooltip are all derived from that one value, with
 * null treated like false.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class AndOrSearchToggle extends WOComponent {

	private static final String _AND_BOOLEAN_FIELD_KEY = "andBooleanField";
	private static final String _FIELD_NAME = "fieldName";

	public AndOrSearchToggle(WOContext context) {
		super(context);
	}
	
	//---------------------------------------------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	//---------------------------------------------------------------------------------------------
	public Boolean andBooleanField() {
		return (Boolean) valueForBinding(_AND_BOOLEAN_FIELD_KEY);
	}
	
	//---------------------------------------------------------------------------------------------
	public WOComponent toggle() {
		// A null binding counts as false, so the first toggle from unset stores true; returning
		// null keeps the user on the current page.
		setValueForBinding(!Boolean.TRUE.equals(andBooleanField()), _AND_BOOLEAN_FIELD_KEY);
		return null;
	}
	
	//---------------------------------------------------------------------------------------------
	public String andDivClass() {
		// Exactly one of the two divs is marked selected for any binding value, since orDivClass()
		// uses the same test with the results swapped.
		if ( Boolean.TRUE.equals(andBooleanField()) ) {
			return "searchToggleSelected";
		}
		return "searchToggleDeselected";
	}

	//---------------------------------------------------------------------------------------------
	public String orDivClass() {
		if ( Boolean.TRUE.equals(andBooleanField()) ) {
			return "searchToggleDeselected";
		}
		return "searchToggleSelected";
	}
	
	//---------------------------------------------------------------------------------------------
	public String titleString() {
		if ( Boolean.TRUE.equals(andBooleanField()) ) {
			return "Return results containing ANY of the search terms provided in this field";
		}
		return "Return results containing ALL of the search terms provided in this field";
	}

}
