/*
 * Renders a ticket's messages for printing, giving tech notes their FAQ text without links and
 * question text the shared BB code formatter.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketUpdateTechMessage;
import com.brimemex.appserver.WOContext;

import java.text.Format;

public class PrintView extends TicketUpdateTechMessage {

	public PrintView(WOContext aContext) {
		super(aContext);
	}
	
	protected String faqFormattedTechNote(TechNote aNote) {
		return aNote.faqFormattedNoteTextWithoutLinks();
	}
	
	protected Format questionTextBbCodeFormatter() {
		return bbCodeFormatter();
	}
	
}
