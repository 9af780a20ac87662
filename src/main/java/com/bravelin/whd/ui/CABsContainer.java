/*
 * Declares a page component whose only behavior comes from ERXComponent.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class CABsContainer extends ERXComponent {
	
	/**
	 * Hands the context straight to the superclass and adds no state.
	 */
	public CABsContainer(WOContext context) {
		super(context);
	}
	
}
