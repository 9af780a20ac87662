/*
 * Detaches ticket attachments from their ticket and from the client or tech notes that hold them;
 * deleting one logs a history entry, unlinks it everywhere, then deletes it.
 */
package com.bravelin.whd.util.helper;

import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketNote;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

public class TicketAttachmentHelper {

	public static void deleteAttachment(TicketAttachment attachment, EOEditingContext ec, JobTicket jobTicket, HelpdeskUser currentUser) {
		String historyNote = "Removed attachment " + attachment.fileName();
		
		jobTicket.createHistoryEntry(ec, historyNote, currentUser);
		jobTicket.removeObjectFromBothSidesOfRelationshipWithKey(attachment, "ticketAttachments");
		
		// If the attachment was included in a ticket note,
		// remove reference from parent note.
		removeAttachmentFromTicketNote(attachment, attachment.clientNote());
		removeAttachmentFromTicketNote(attachment, attachment.techNote());
		
		// Deletion comes last, after every relationship has been cleared, so no ticket or note
		// still points at the deleted object.
		ec.deleteObject(attachment);
	}
	
	public static void removeAttachmentFromTicketNote(TicketAttachment attachment, TicketNote ticketNote) {
		if (ticketNote != null) {
			ticketNote.removeFromTicketAttachments(attachment);
			// Clears only the back-reference matching the note's kind; any note that is not a
			// TechNote is treated as a client note.
			if (ticketNote instanceof TechNote) {
				attachment.setTechNote(null);
			} else {
				attachment.setClientNote(null);
			}
		}
	}
	
	/**
	 * Unlike the method above, only each attachment's back-reference is cleared; the note's own
	 * attachment list is left as is, and an unknown note type throws.
	 */
	public static void removeAttachmentRefsFromTicketNote(TicketNote ticketNote) {
		if (ticketNote != null) {
			NSArray<TicketAttachment> attachments = ticketNote.ticketAttachments();
			
			if (attachments != null) {
				for (TicketAttachment attachment : attachments) {
					if (ticketNote instanceof TechNote) {
						attachment.setTechNote(null);
					} else if (ticketNote instanceof ClientNote) {
						attachment.setClientNote(null);
					} else {
						throw new RuntimeException("Unrecognized note type: " + ticketNote.getClass().getName());
					}
				}
			}
		}
	}
}
