package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.TicketNote;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class TicketNoteEditor extends ERXComponent {
	// Constants
	protected static Logger _logger = LoggerUtils.getLogger(TicketNoteEditor.class);

	// Bindings
	
	/**
	 * Only needed if you wish to bind in a note and want to have isTechNote function correctly.  
	 */
	private static final String _NOTE_TO_EDIT_KEY = "aNoteToEdit";

	/**
	 * Bindings are pulled on demand, so the check below always sees the parent's current note.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	
	// Interface Methods
	
    public TicketNoteEditor(WOContext context) {
        super(context);
    }

    /**
     * Always returns true unless a note is bound in and that note is not marked as a TechNote.    
     */
    public boolean isTechNote() {
    	// With no note bound, the editor treats the note as a tech note; a bound note decides by
    	// its own flag.
    	boolean isTechNote = false;
    	
    	TicketNote aNoteToEdit = (TicketNote) valueForBinding(_NOTE_TO_EDIT_KEY);
    	if(aNoteToEdit == null || aNoteToEdit.isTechNote()) {
    		isTechNote = true;
    	}
    	
    	return isTechNote;
    }
}
