/*
 * Page component holding tab selection as a public index and name, with no logic of its own.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class ApprovalsContainer extends ERXComponent {

	public int selectedTabIndex;
	public String selectedTabName;

	public ApprovalsContainer(WOContext context) {
		super(context);
	}
}
