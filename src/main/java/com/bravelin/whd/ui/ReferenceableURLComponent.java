/*
 * Bare component whose only behavior is turning off automatic binding synchronization, so bound
 * values are not copied into or out of its fields.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ReferenceableURLComponent extends ERXComponent {

	public ReferenceableURLComponent(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

}
