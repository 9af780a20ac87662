/*
 * Shows a vote's ticket notes, read from the ticketNoteList and voteId bindings, with an action
 * that flips notesVisible to show or hide them.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.TicketNote;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

public class ApprovalNoteList extends ERXComponent {

	private static final String _TICKET_NOTE_LIST = "ticketNoteList";
	private static final String _VOTE_ID_KEY = "voteId";
	public TicketNote aTicketNote;
	public boolean notesVisible;

	public ApprovalNoteList(WOContext context) {
		super(context);
	}
	
	/**
	 * Returning false stops bindings being copied into fields, so ticketNoteList and voteId read
	 * the parent's current values on each call.
	 */
	public boolean synchronizesVariablesWithBindings(){
	    return false;
	}
	
	public NSArray ticketNoteList(){
	    return (NSArray)valueForBinding(_TICKET_NOTE_LIST);
	}
	
	public Number voteId(){
	    return (Number)valueForBinding(_VOTE_ID_KEY);
	}
	
    public String updateContainerId(){
        // Vote 42 gives NOTE_LIST_42, so each vote's list has its own container id.
        return "NOTE_LIST_" + voteId();
    }
	
	public WOComponent toggleNotesView(){
	    notesVisible = !notesVisible;
	    return null;
	}
	
	// localization stuff
    public NSDictionary<String, String> translationDict() {
        return ((Session)session()).translationDict();
    }
}
