package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessageComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class MobileDialogMessage extends DialogMessageComponent {

	/**
	 * Public constructor.
	 * 
	 * @param c
	 *            The context in which this component is instantiated.
	 */
	public MobileDialogMessage(WOContext c) {
		super(c);
	}

	/**
	 * Clears the dialog message.
	 * 
	 * @return null.
	 */
	public WOComponent closeDialog() {
		// Stays on the current page, since it returns null, with the message text cleared.
		dialogMessage().clearMessage();
		return null;
	}
}
