/*
 * Adds nothing to TicketStickyNoteComponent beyond a constructor passing the context on.
 */
package com.bravelin.whd.ui;

import com.brimemex.appserver.WOContext;

public class TicketListStickyNoteComponent extends TicketStickyNoteComponent
{
	public TicketListStickyNoteComponent(WOContext context)
	{
		super(context);
	}

}
