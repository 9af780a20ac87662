/*
 * Component that builds a tab-separated ticket report downloaded as WHD_Tickets.tsv. The parent
 * supplies the ticket display group and sets aJobTicket to each row's ticket while the template
 * renders. For each row, the helper methods return that ticket's formatted notes and a translated
 * type label. Column choices come from a handler built once per component from session
 * preferences, and its caches are emptied at the start of every response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEODisplayGroup;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.importer.TicketNoteImportHandler;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

public class JobTicketReportTSV extends TSVComponent {

    //////////////////////////////////////////////////////////////////
    // Bindings
    //////////////////////////////////////////////////////////////////
	public JobTicket aJobTicket;
	/**
	 * Source of the tickets listed in the report, assigned through setTicketDG.
	 */
	public MDSEODisplayGroup ticketDG;

    //////////////////////////////////////////////////////////////////
    // Private bindings
    //////////////////////////////////////////////////////////////////
	public boolean useDepartments;
	public TechNote aTechNote;
	public NSTimestampFormatter dateTime;
	public ClientNote aClientNote;

    //////////////////////////////////////////////////////////////////
    // Private support variables
    //////////////////////////////////////////////////////////////////
	public NSTimestamp currentDate = new NSTimestamp();
	/**
	 * Set only through setCurrentTech; the constructor and ticketNotesToXmlString read the
	 * session's tech instead of this field.
	 */
	public Tech currentTech;
	public ColumnSelectionsHandler columnSelectionsHandler;

    //////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////
    public JobTicketReportTSV(WOContext context) {
      super( context );
      setFilename("WHD_Tickets.tsv");
      // Needs a live session during construction; column preferences are stored under
      // "ticketColumnPrefs" for the session's tech.
      columnSelectionsHandler = new ColumnSelectionsHandler( ((Session)session()).aPreference().customFieldDefinitionAccessors().ticketDefsAccessor(), ((Session)session()).currentTech(), "ticketColumnPrefs", 2 );
	}

	public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
		// Clear caches upon response generation for each request
		columnSelectionsHandler.clearCaches();
		// Clearing before the parent renders means this response reads current column selections
		// rather than those cached by an earlier request.
		super.appendToResponse( aResponse, aContext );
	}

	public MDSEODisplayGroup ticketDG() {
		return ticketDG;
	}

	public void setTicketDG( MDSEODisplayGroup ticketDG ) {
		this.ticketDG = ticketDG;
	}

	public Tech currentTech() {
		return currentTech;
	}

	public void setCurrentTech( Tech aCurrentTech ) {
		this.currentTech = aCurrentTech;
	}

	/**
	 * Returns null when no ticket is current; otherwise formats all of its notes with the session
	 * tech's business-zone date-time formatter.
	 */
	public String ticketNotesToXmlString() {

		if ( aJobTicket != null ) {
			NSArray ticketNotes = aJobTicket.allTicketNotes();
			NSTimestampFormatter timeFormatter = ( ( Session ) session() ).currentTech().resolvedBusinessZone().dateTimeFormatter();
			return TicketNoteImportHandler.ticketNotesToTSVFormattedXmlString( ticketNotes, timeFormatter );
		} else {
			return null;
		}
	}

	/**
	 * A null isHot gives the service-request label, 1 gives the problem label, and any other
	 * value, such as 0, gives the incident label.
	 */
	public String ticketType() {

		if ( aJobTicket != null ) {
			if ( aJobTicket.isHot() == null ) {
				return ( ( Session ) session() ).translationDict().objectForKey( "lbl.serviceRequest" );
			} else if ( aJobTicket.isHot().intValue() == 1 ) {
				return ( ( Session ) session() ).translationDict().objectForKey( "lbl.problem" );
			} else {
				return ( ( Session ) session() ).translationDict().objectForKey( "lbl.incident" );
			}
		} else {
			return null;
		}
	}
}
