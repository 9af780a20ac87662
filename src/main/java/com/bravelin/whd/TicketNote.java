/*
 * Declares what a note on a job ticket exposes: its creator and dates, billing minutes, its text
 * in several HTML and mobile renderings, tech-note and hidden flags, its attachments with add and
 * remove methods, and the job ticket it belongs to, with all behaviour left to the implementing
 * classes.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;

public interface TicketNote {
    String creator();
    String creatorFirstLast();
    Number billingMinutes();
    NSTimestamp date();
    NSTimestamp creationDate();
    String noteText();
    HelpdeskUser creatorObject();
    boolean isTechNote();
    boolean isHidden();
    String faqFormattedNoteTextForHtmlWithJavascript();
    String faqFormattedNoteTextForHtml();
    String htmlShortDescription();
    String htmlFullText();
    String mobileNoteTextForTechs();
    String mobileNoteTextForClients();
    Number dateOverride();
    Number id();
    NSArray<TicketAttachment> ticketAttachments();
    NSArray<TicketAttachment> clientTicketAttachments();
    NSArray<TicketAttachment> ticketAttachmentsSortedByDate();
    void addToTicketAttachments(com.bravelin.whd.TicketAttachment object);
    void removeFromTicketAttachments(com.bravelin.whd.TicketAttachment object);
    /**
     * @return jobTicket associated with this note.
     */
    JobTicket jobticket();
}
