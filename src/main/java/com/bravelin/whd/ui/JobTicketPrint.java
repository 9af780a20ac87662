/*
 * Renders job tickets as a PDF: the constructor gives the fonts folder to the FOComponent base and
 * sets the content type to application/pdf. The parent supplies the current ticket and the display
 * group of tickets, and helper methods derive text from the current ticket and note.
 * assignedTechOrGroup joins the assigned tech and the tech group into one label, aNoteText picks
 * the note text by the note's type, and isLastTicket tells whether the current ticket is the final
 * one displayed.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.bravelin.widgets.FOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

public class JobTicketPrint extends FOComponent {

    //////////////////////////////////////////////////////////////////
    // Bindings
    //////////////////////////////////////////////////////////////////
	public JobTicket aJobTicket;
    public WODisplayGroup ticketDG;

	////////////////////////////////////////////////////////////////////
	// Private bindings
	////////////////////////////////////////////////////////////////////
	public boolean useDepartments;
	public TicketNote aNote;
	public NSTimestampFormatter dateTime;

    //////////////////////////////////////////////////////////////////
    // Private support variables
    //////////////////////////////////////////////////////////////////
	public NSTimestamp currentDate = new NSTimestamp();
	public Tech currentTech;
	public HistoryEntry aHistoryEntry;
	public Asset aAsset;

    //////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////
    public JobTicketPrint( WOContext context ) {
        super( context, AppProperties.fontsFolder() );
		setContentType( "application/pdf" );
	}

	////////////////////////////////////////////////////////////////////
	// Accessors
	////////////////////////////////////////////////////////////////////
	public JobTicket aJobTicket() {
		return aJobTicket;
	}

	public void setAJobTicket( JobTicket aJobTicket ) {
		this.aJobTicket = aJobTicket;
	}

	public WODisplayGroup ticketDG() {
		return ticketDG;
	}

	public void setTicketDG( WODisplayGroup ticketDG ) {
		this.ticketDG = ticketDG;
	}

	public boolean useDepartments() {
		return useDepartments;
	}

	public void setUseDepartments( boolean useDepartments ) {
		this.useDepartments = useDepartments;
	}

	public NSTimestampFormatter dateTime() {
		return dateTime;
	}

	public void setDateTime( NSTimestampFormatter dateTime ) {
		this.dateTime = dateTime;
	}

	public void setCurrentTech( Tech aCurrentTech ) {
		this.currentTech = aCurrentTech;
	}

	/**
	 * Requires aJobTicket to be set. With only a tech the result is the tech's display name, and
	 * with only a group it is the group's level name built with " - " as the separator. With both
	 * it is the name followed by the level name in parentheses. With neither it is null.
	 */
	public String assignedTechOrGroup() {

		String assignedTechOrGroup = null;

		if ( aJobTicket().clientTech() != null ) {
			assignedTechOrGroup = aJobTicket().clientTech().displayName();
		}

		if ( aJobTicket().techGroupLevel() != null ) {
			if ( assignedTechOrGroup == null ) {
				assignedTechOrGroup = aJobTicket().techGroupLevel().levelName( " - " );
			} else {
				assignedTechOrGroup += " (" + aJobTicket().techGroupLevel().levelName( " - " ) + ")";
			}
		}

		return assignedTechOrGroup;
	}

	public String aNoteText() {

		String aNoteText = null;

		// Client notes give their raw text and tech notes give their FAQ-formatted text without
		// links. Any other note type, or a null aNote, gives null because instanceof fails.
		if ( aNote instanceof ClientNote ) {
			aNoteText = aNote.noteText();
		} else if ( aNote instanceof TechNote ) {
			aNoteText = ( ( TechNote ) aNote ).faqFormattedNoteTextWithoutLinks();
		}

		return aNoteText;
	}

    /**
     * Requires ticketDG to be set and to display at least one ticket, since the current ticket is
     * compared with the last displayed object.
     */
    public boolean isLastTicket() {
        return ticketDG.displayedObjects().lastObject().equals( aJobTicket() );
    }
}
