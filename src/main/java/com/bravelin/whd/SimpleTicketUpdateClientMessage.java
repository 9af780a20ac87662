/*
 * Renders a client-facing update message for a help desk ticket, covering either one chosen note
 * or the ticket's notes visible to clients. appendToResponse resolves the ticket and note from
 * bindings and clears the cached note list before each render. sortedEmailNotesForClients then
 * builds and caches that list. It may add the original request as a synthetic note, and it sets
 * requestDetailShowing, which remainingClientNotesCount reads. For that count to include the
 * request, the list must be built earlier in the same render.
 */
package com.bravelin.whd;

import com.bravelin.util.TagReplacementUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.commons.lang.math.NumberUtils;

public class SimpleTicketUpdateClientMessage extends HelpdeskTicketMessageTemplate
{
	public static final String TICKET_NOTE_KEY = "singleTicketNoteToSend";
	private static final String JOB_TICKET_KEY = "aJobTicket";

	public TicketNote singleTicketNoteToSend;
	public TicketNote aNote;
	public int noteIndex;	
	public TicketAttachment aTicketAttachment;

	public boolean requestDetailShowing;

	public void setSingleTicketNoteToSend(TicketNote value) {
		singleTicketNoteToSend = value;
	}

	public String headerFontSize = "14px";
	public String fontSize = "12px";
	private NSArray<TicketNote> _sortedEmailNotesForClients;

	public SimpleTicketUpdateClientMessage(WOContext context) {
		super(context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		// Bindings are read only while no ticket is set, so a ticket already assigned stays; a
		// bound single note's own ticket takes precedence over the aJobTicket binding.
		if (aJobTicket == null) {
			if (hasBinding(TICKET_NOTE_KEY)) {
				setSingleTicketNoteToSend((TicketNote)valueForBinding(TICKET_NOTE_KEY));
			}
			if (singleTicketNoteToSend == null) {
				aJobTicket = (JobTicket) valueForBinding(JOB_TICKET_KEY);
			} else {
				aJobTicket = singleTicketNoteToSend.jobticket();
			}
			partialDocument = Boolean.TRUE.equals((Boolean) valueForBinding("partialDocument"));
		}
		// Clearing the cache makes every render rebuild the note list from current data instead of
		// reusing the previous render's list.
		_sortedEmailNotesForClients = null;	
		super.appendToResponse(response, context);
	}

	/**
	 * Returning false stops automatic syncing of fields with bindings, which is why
	 * appendToResponse pulls its bindings by hand.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/**
	 * In single-note mode every note-based helper uses that note; otherwise it uses aNote, the
	 * item currently being iterated.
	 */
	protected TicketNote ticketNote() {
		if (singleTicketNoteToSend == null) {
			return aNote;
		}
		return singleTicketNoteToSend;
	}

	/**
	 * The translated template's var1, var2 and var3 tags become the note's date, its time and its
	 * creator's display name, which is empty when there is no creator.
	 */
	public String authorLine() {
		String authorLine = (String) translationDict().valueForKey("email.msg.noteAuthorLine");
		String dateStr = messageBusinessZone().dateFormatter().format(ticketNote().date());
		String timeStr = messageBusinessZone().timeFormatter().format(ticketNote().date());
		String authorStr = (ticketNote().creatorObject() == null ? "" : ticketNote().creatorObject().displayName());
		authorLine = TagReplacementUtils.replaceTag(authorLine, "var1", dateStr);
		authorLine = TagReplacementUtils.replaceTag(authorLine, "var2", timeStr);
		authorLine = TagReplacementUtils.replaceTag(authorLine, "var3", authorStr);
		return authorLine;
	}

	public boolean isHtmlMessage() {
		return false;
	}

	protected boolean usePlainHtml() {
		return false;
	}	

	public NSArray<TicketAttachment> nonNoteAttachments() {
		NSArray<TicketAttachment> attachments = null;
		// Attachments are returned only when the preference equals 1; any other value, including
		// null, gives null rather than an empty array.
		if (new Integer(1).equals(preference().ticketAttachments_2())) {
			attachments = aJobTicket.nonNoteClientTicketAttachments();
		}
		return attachments;
	}

	public NSArray<TicketAttachment> noteAttachments() {
		NSArray<TicketAttachment> attachments = null;
		if (new Integer(1).equals(preference().ticketAttachments_2())) {
			attachments = ticketNote().clientTicketAttachments();
		}
		return attachments;
	}

	public NSArray<TicketNote> sortedEmailNotesForClients() {
		if (_sortedEmailNotesForClients == null) {
			if (singleTicketNoteToSend == null)	 {
				_sortedEmailNotesForClients = super._sortedNotesVisibleToClients().mutableClone();
				Number noteLimit = preference().emailNoteLimitForClients();
				// The request is added only with no limit or a limit above the visible note count:
				// limit 5 with 3 notes adds it, giving 4, while limit 3 with 3 notes does not.
				if (noteLimit == null || (noteLimit.intValue() > _sortedEmailNotesForClients.count())) {
					requestDetailShowing = true;
					// The request goes at the start in ascending order and at the end otherwise,
					// so it sits at the oldest end either way.
					if (preference().noteOrderAscending())	 {
						((NSMutableArray)_sortedEmailNotesForClients).insertObjectAtIndex(requestDetailAsNote(), 0);
					} else {
						_sortedEmailNotesForClients.add(requestDetailAsNote());
					}                                                                                   
				} else {
					requestDetailShowing = false;
				}

				// The list, possibly including the request, is then trimmed to the noteLimit most
				// recent notes.
				if (noteLimit != null) {
					_sortedEmailNotesForClients = _mostRecentNotesFromNoteArray(_sortedEmailNotesForClients, noteLimit.intValue());
				}
			} else {
				// Single-note mode always shows exactly that note.
				_sortedEmailNotesForClients = new NSArray(singleTicketNoteToSend);
			}
		}
		return _sortedEmailNotesForClients;
	}

	public Integer remainingClientNotesCount() {
		Integer count = super.remainingClientNotesCount();
		// When the request was added as a note, one is added to the base count, starting at one if
		// the base count is null.
		if (requestDetailShowing) {
			if (count == null) {
				count = NumberUtils.INTEGER_ONE;
			} else {
				count = count + 1;
			}		
		}
		return count;
	}

	private TicketNote requestDetailAsNote() {
		TicketNote ticketNote;		
		// The synthetic note takes the ticket's report date and question text. Tickets logged by a
		// client user get a ClientNote; all others get a TechNote, with the logger cast to Tech.
		if (aJobTicket.userLoggedBy().isClientUser()) {
			ClientNote note = new ClientNote();
			note.setJobticket(aJobTicket);
			note.setClient(aJobTicket.clientReporter());
			note.setDate(aJobTicket.reportDate());
			note.setNoteText(aJobTicket.questionText());
			ticketNote = note;
		} else {
			TechNote note = new TechNote();
			note.setJobticket(aJobTicket);
			note.setClientTech((Tech) aJobTicket.userLoggedBy());
			note.setDate(aJobTicket.reportDate());
			note.setNoteText(aJobTicket.questionText());
			ticketNote = note;
		}
		return ticketNote;
	}

	public NSArray<TicketAttachment> relevantTicketAttachments() {
		NSArray<TicketAttachment> attachments = null;
		if (new Integer(1).equals(preference().ticketAttachments_2())) {
			attachments = aJobTicket.clientTicketAttachments();
		}
		return attachments;
	}

	public boolean isMostRecentNote() {
		NSArray<TicketNote> notes = sortedEmailNotesForClients();
		// With zero or one note, any note counts as most recent. Otherwise the first and last
		// dates are compared because the order may run either way, so every note sharing the
		// newest date matches.
		if (notes.count() <= 1) {
			return true;
		}
		TicketNote firstNote = notes.get(0);
		TicketNote lastNote = notes.lastObject();
		TicketNote mostRecent = (firstNote.date().after(lastNote.date()) ? firstNote : lastNote);
		return aNote.date().equals(mostRecent.date());
	}	

}
