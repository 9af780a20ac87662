/*
 * Styles a ticket note for the mobile bubble layout: tech notes are drawn as right-hand bubbles
 * and all other notes as left-hand ones. A color marks whether a tech note is hidden, a solution
 * or neither. Each method fetches ticketNote() again rather than caching it.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.brimemex.appserver.WOContext;

public class MobileNoteComponent extends TicketStickyNoteComponent {
	
    public MobileNoteComponent(WOContext context) {
        super(context);
    }
    
    public String noteColor() {  //  overridden: color by note type
    	String color;
    	TicketNote ticketNote = ticketNote(); 
    	if (ticketNote!=null && ticketNote instanceof TechNote) {  //  tech note, color coded to CLEAR for hidden, LIME for solutions, else AQUA
    		TechNote techNote = (TechNote)ticketNote;
    		// Hidden is checked first, so a hidden solution still shows as clear; the solution
    		// flag counts only when it equals the number 1.
    		if (techNote.isHidden())
    			color = "clear";
    		else if (new Integer(1).equals(techNote.isSolution()))
    			color = "lime";
    		else 
    			color = "aqua";
    	} else {  //  other notes, color coded to LEMON
    		color = "lemon";
    	}
    	return color;
	}

    public String noteClass() {
    	TicketNote ticketNote = ticketNote();
    	if (ticketNote!=null && ticketNote instanceof TechNote)
    		return "bubble right";
    	else
        	return "bubble left";
    }

    public String authorClass() {
    	TicketNote ticketNote = ticketNote();
    	if (ticketNote!=null && ticketNote instanceof TechNote)
    		return "authorRight";
    	else
    		return "authorLeft";
    }
    
    public String htmlShortDescriptionForCurrentTech() {
    	String desc;
    	TicketNote ticketNote = ticketNote();
    	// Tech notes get a description built for the session's current tech; every other note uses
    	// its plain short description.
    	if (ticketNote instanceof TechNote)
    		desc = ((TechNote)ticketNote).htmlShortDescriptionForCurrentTech(((Session)session()).currentTech());
    	else
    		desc = ticketNote.htmlShortDescription();
        return desc;
    }
    
}
