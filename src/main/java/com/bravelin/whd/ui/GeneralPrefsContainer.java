/*
 * Preferences container page adding a dialog message, selected-tab state, and isHostedOrDemo,
 * which is true when the application runs hosted or as a demo.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOContext;

public class GeneralPrefsContainer extends BillingPrefContainer
{

	public DialogMessage dialogMessage = new DialogMessage(this);
	public String selectedTabName;
	public int selectedTabIndex;

	public GeneralPrefsContainer(WOContext aContext)
	{
		super(aContext);
	}

	public boolean isHostedOrDemo()
	{
		boolean isHostedOrDemo = false;
		if (AppProperties.isHosted() || AppProperties.isDemo()) {
			isHostedOrDemo = true;
		}
		return isHostedOrDemo;
	}
}
