/*
 * Turns the label binding into a JavaScript alert() call, escaping the label so it stays inside
 * the single-quoted string.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class MobilePopupLabel extends ERXComponent {
	public MobilePopupLabel(WOContext aContext) {
		super(aContext);
	}

    public boolean synchronizesVariablesWithBindings() { return false; }
	
    public String alertString() {
    	//  label escaped for the single-quoted JavaScript string
    	String label = String.valueOf((String)valueForBinding("label")).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    	return "alert('"+label+"')";
    }
}
