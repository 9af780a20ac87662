/*
 * Renders a ticket's notes for the mobile view and drives the parent's note editor through
 * bindings: starting a new note or editing an existing one sets noteEditorVisible and initEditor,
 * and aTicketNoteToEdit carries the chosen note.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class MobileTicketNotes extends TicketNoteList {
	public MobileTicketNotes(WOContext context) {
		super(context);
	}


	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		initNoteList();
		super.appendToResponse(aResponse, aContext);
	}
	
	

	protected int collapseThreshold() { return 2; }
	
	
	
	public WOComponent newTechNote() {
		setValueForBinding(Boolean.TRUE, "noteEditorVisible");
		setValueForBinding(Boolean.TRUE, "initEditor");
		setValueForBinding(null, "aTicketNoteToEdit");
		
		return null;
	}	

	
	
	private void initNoteList() {
		// The parent's flag is copied into the local field and reset to FALSE, so each toggle
		// request affects only one render.
		if ((Boolean)valueForBinding("noteListToggled")) {
			noteListToggled = true;
			setValueForBinding(Boolean.FALSE, "noteListToggled");
		}
	}



	/**
	 * More than two notes are needed to match collapseThreshold; for example, three notes show the
	 * link and two do not.
	 */
	public boolean showToggleLink() {
		return (noteListToggled && ((NSArray)valueForBinding("ticketNoteList")).count() > 2) ? true : false;
	}
	
	
	
	public WOComponent editTechNote() {
		setValueForBinding(aNote, "aTicketNoteToEdit");
		setValueForBinding(Boolean.TRUE, "initEditor");
		setValueForBinding(Boolean.TRUE, "noteEditorVisible");
		
		return null;
	}

	
	
	public boolean isNoteEditableByCurrentTech() {
		return aNote.isTechNote() && (currentTech.isAdmin() || MDSUtils.eoEqualsEo(aNote.creatorObject(), currentTech));
	}
}
