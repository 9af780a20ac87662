/*
 * ClientNote is a persistent record for a note a client wrote on a job ticket, reading and writing
 * each attribute by key through the stored-value methods it inherits. A flag set when the record
 * is inserted makes the first save stamp the note's date, and later saves leave it alone. Display
 * text goes through the application's bbCode formatter; the mobile variants also insert the
 * ticket's attachments and then wrap the words. Attachments are sorted using the ticket's
 * preference and can be limited to those clients may see.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.WordBreakerFormatter;
import com.bravelin.whd.util.helper.JobTicketHelper;
import com.brimemex.appserver.WOApplication;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXKey;
import er.extensions.eof.ERXQ;

import java.text.Format;

public class ClientNote extends MDSGenericRecord implements TicketNote {

    /**
     * Limit used by htmlShortDescription: a 200-character text becomes its first 137 characters
     * plus "...", which is exactly 140.
     */
    public static final int CHARS_IN_UPDATE_MESSAGE = 140;

    /**
     * Only awakeFromInsertion sets this, and validateForSave clears it, so the date is stamped
     * once per inserted record.
     */
    private boolean _isNew = false;

    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        _isNew = true;
    }

    /**
     * The flag is cleared only after super.validateForSave returns, so if that throws, the next
     * save attempt still stamps the date.
     */
    public void validateForSave() {
        super.validateForSave();
        if (_isNew) {
            setDate(new NSTimestamp());
        }
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }
    
    /**
     * Lets a caller force or suppress the date stamp on the next save.
     */
    public void setIsNew(boolean newIsNew) {
      _isNew = newIsNew;
    }

    /**
     * Uses all attachments, sorted, then wraps the text at width 40; jobticket() must be non-null
     * because its preference is read.
     */
    public String mobileNoteTextForTechs() {
        NSArray<TicketAttachment> techVisibleNotes = ticketAttachmentsSortedByDate();
        String attachmentFormattedText = TechNote.formatAttachmentsInNoteText(faqFormattedNoteTextForHtmlWithJavascript(), techVisibleNotes, jobticket().preference());
        return new WordBreakerFormatter(40).format(attachmentFormattedText);
    }

    /**
     * Same pipeline as the tech version, but only attachments whose techOnly is 0 are inserted.
     */
    public String mobileNoteTextForClients() {
        NSArray<TicketAttachment> clientVisibleNotes = clientTicketAttachments();
        String attachmentFormattedText = TechNote.formatAttachmentsInNoteText(faqFormattedNoteTextForHtmlWithJavascript(), clientVisibleNotes, jobticket().preference());
        return new WordBreakerFormatter(40).format(attachmentFormattedText);
    }

    public String faqFormattedNoteTextForHtmlWithJavascript() {
        // The formatter is looked up by key on the running application each call and must be a
        // java.text.Format.
        Format bbCodeFormatter = (Format) WOApplication.application().valueForKey("bbCodeFormatter");
        return bbCodeFormatter.format(noteText());
    }

    public String faqFormattedNoteTextForHtml() {
        Format bbCodeFormatter = (Format) WOApplication.application().valueForKey("bbCodeFormatter");
        return bbCodeFormatter.format(noteText());
    }

    public Number id() {
        return (Number) storedValueForKey("id");
    }
    public void setId(Number value) {
        takeStoredValueForKey(value, "id");
    }
    public Number jobTicketId() {
        return (Number) storedValueForKey("jobTicketId");
    }
    public void setJobTicketId(Number value) {
        takeStoredValueForKey(value, "jobTicketId");
    }
    public String noteText() {
        return (String) storedValueForKey("noteText");
    }

    /**
     * Works on the whitespace-collapsed text, so the length check counts characters after
     * collapsing.
     */
    public String htmlShortDescription() {
        String msg = htmlFullText();
        if (msg != null && htmlFullText().length() > CHARS_IN_UPDATE_MESSAGE) {
            msg = msg.substring(0, CHARS_IN_UPDATE_MESSAGE - 3) + "...";
        }
        return msg;
    }
    public String htmlFullText() {
        String msg = noteText();
        // Any run of whitespace, newlines included, becomes one space: "a\n\n b" gives "a b"; null
        // or empty text gives the placeholder.
        msg = MDSUtils.isEmptyOrNullString(msg) ? "[Empty note]" : msg.replaceAll("\\s+", " ");
        return msg;
    }

    public void setNoteText(String value) {
        // Img tags are encoded before storing, so noteText() returns the encoded form, not the
        // caller's raw string.
        value = JobTicketHelper.htmlEncodeImgTags(value);
        takeStoredValueForKey(value, "noteText");
    }
    public NSTimestamp date() {
        return (NSTimestamp) storedValueForKey("date");
    }
    public void setDate(NSTimestamp value) {
        takeStoredValueForKey(value, "date");
    }
    public Number clientId() {
        return (Number) storedValueForKey("clientId");
    }
    public void setClientId(Number value) {
        takeStoredValueForKey(value, "clientId");
    }
    public JobTicket jobticket() {
        return (JobTicket) storedValueForKey("jobticket");
    }
    public void setJobticket(JobTicket value) {
        takeStoredValueForKey(value, "jobticket");
    }

    public Client client() {
        return (Client) storedValueForKey("client");
    }
    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }
    public String creatorDisplayString() {
        return (String) storedValueForKey("creatorDisplayString");
    }
    public void setCreatorDisplayString(String value) {
        takeStoredValueForKey(value, "creatorDisplayString");
    }
    public String creator() {
        return creator(HelpdeskUser.displayName);
    }

    /**
     * Precedence: the stored display string, then the client's value for the key (displayName when
     * key is null), else an empty string.
     */
    public String creator(ERXKey<String> key) {
        if (creatorDisplayString() != null) {
            return creatorDisplayString();
        }
        if (client() != null) {
            if (key == null) {
                key = HelpdeskUser.displayName;
            }
            return client().valueForKey(key);
        }
        return "";
    }

    /**
     * Same precedence as creator, but it takes the client's full name instead of a keyed value.
     */
    public String creatorFirstLast() {
        if (creatorDisplayString() != null) {
            return creatorDisplayString();
        }
        if (client() != null) {
            return client().fullName();
        }
        return "";
    }

    public NSTimestamp creationDate() {
        // Falls back to the note's own date when no original creation date was stored.
        NSTimestamp date = originalCreationDate();
        if (date == null) {
            date = date();
        }
        return date;
    }

    public NSTimestamp originalCreationDate() {
        return (NSTimestamp) storedValueForKey("originalCreationDate");
    }
    public void setOriginalCreationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "originalCreationDate");
    }

    public String hiddenSymbol() {
        return "/helpdesk/checkmark2.gif";
    }

    /**
     * Client notes carry no billing time, so this is fixed at 0; isTechNote and isHidden are
     * likewise fixed false.
     */
    public Number billingMinutes() {
        return new Integer(0);
    }

    public HelpdeskUser creatorObject() {
        return client();
    }

    public boolean isTechNote() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public Number dateOverride() {
        return (Number) storedObjectForKey("dateOverride");
    }
    public void setDateOverride(Integer value) {
        takeStoredValueForKey(value, "dateOverride");
    }

    public NSArray<TicketAttachment> ticketAttachments() {
        return (NSArray<TicketAttachment>) storedObjectForKey("ticketAttachments");
    }
    public void setTicketAttachments(NSArray<TicketAttachment> value) {
        takeStoredValueForKey(value, "ticketAttachments");
    }
    public void addToTicketAttachments(TicketAttachment value) {
        includeObjectIntoPropertyWithKey(value, "ticketAttachments");
    }
    public void removeFromTicketAttachments(TicketAttachment value) {
        excludeObjectFromPropertyWithKey(value, "ticketAttachments");
    }

    public NSArray<TicketAttachment> ticketAttachmentsSortedByDate() {
        NSMutableArray sortOrderings = new NSMutableArray();
        // Primary key is upload date, ascending or descending per the ticket preference's
        // noteOrderAscending; jobticket() must be non-null.
        sortOrderings.addObject(new EOSortOrdering("uploadDate", jobticket().preference().noteOrderAscending() ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending));
        // Attachments with equal upload dates are ordered by file name, ignoring case.
        sortOrderings.addObject(new EOSortOrdering("fileName", EOSortOrdering.CompareCaseInsensitiveAscending));
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(ticketAttachments(), sortOrderings);
    }

    public NSArray<TicketAttachment> clientTicketAttachments() {
        // Keeps the date-sorted order and drops any attachment whose techOnly value is not 0.
        return ERXQ.filtered(ticketAttachmentsSortedByDate(), ERXQ.equals("techOnly", new Integer(0)));
    }
}
