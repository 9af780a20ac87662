/*
 * A page component with no Java logic of its own; the constructor only passes the request context
 * to ERXComponent.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ShiftClickToggleAllScript extends ERXComponent {

	public ShiftClickToggleAllScript(WOContext context) {
		super(context);
	}
	
}
