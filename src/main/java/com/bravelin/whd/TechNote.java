/*
 * Models one note on a job ticket as a persistent record: its text, billing minutes and rate,
 * cost, discount, hidden flag, creator and attachments, read and written through stored key-value
 * accessors. Display text is built as a pipeline: the application's BBCode formatter runs first,
 * then a FaqLinkFormatter in a mode chosen per output, then attachment links, and for mobile views
 * a word breaker last. Cost flows from billing minutes to hours, times the rate's value, rounded
 * to cents, with tax taken from the ticket's labor tax rate. Insertion stamps the note's date and
 * marks it new; the first validation for save then stamps the creation date once.
 */
package com.bravelin.whd;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WordBreakerFormatter;
import com.bravelin.whd.util.AttachmentLinkFormatter;
import com.bravelin.whd.util.FaqLinkFormatter;
import com.bravelin.whd.util.helper.JobTicketHelper;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOMessage;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXQ;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class TechNote extends MDSGenericRecord implements TicketNote  {
    /**
     * Shared logger that setBillingRate and setNoteCost write to, each entry with a stack trace.
     */
    protected static transient Logger _logger = LoggerUtils.getLogger(TechNote.class);

    /** Define Key <a href="#NoteTextKey">NoteTextKey</a> */
    public static final transient String NoteTextKey = "noteText";
    /**
     * Set true by awakeFromInsertion; otherwise changed only through setNeedsSave or direct field
     * access.
     */
    public boolean needsSave;

    /**
     * Printed by toString along with creationTrace.
     */
    private transient String insertionTrace;
    private transient String creationTrace;
    
    @Override
    public void willRevert() {
    	super.willRevert();
    }
	
	@Override
	public String toString() {
		return "TechNote [ " + hashCode() + " noteText = " + noteText() + " ec = " + editingContext() +  " insertionTrace:\n" + insertionTrace + " \n\ncreationTrace:\n" + creationTrace + " ]";
	}
	
	/**
	 * True from awakeFromInsertion until the next validateForSave, or whatever setIsNew last set.
	 */
	private boolean _isNew = false;
	private TicketBulkAction _bulkAction;

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDate(new NSTimestamp());
		setNeedsSave(true);
		_isNew = true;
	}
	
	@Override
	public void validateForSave() {
		super.validateForSave();
		if(_isNew)
			setCreationDate(new NSTimestamp());
		_isNew = false;
	}
	
	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}
	
	/**
	 * This method returns true if the note is "empty": that is: it has no
	 * text, no billing minutes, and no attachments.
	 */
	public boolean isEmpty() {
	    // All three conditions must hold; billingMinutes() turns null into 0, so intValue() is
	    // safe even on a fresh note.
	    return MDSUtils.isEmptyOrNullString(noteText()) && billingMinutes().intValue() == 0 && MDSUtils.isEmptyOrNullArray(ticketAttachments());
	}

	public Number id()
	{
		return (Number) storedValueForKey("techNoteId");
	}

	public void setId(Number value)
	{
		takeStoredValueForKey(value, "techNoteId");
	}
	
	public Number technicianId()
	{
		return (Number) storedValueForKey("technicianId");
	}

	public void setTechnicianId(Number value)
	{
		takeStoredValueForKey(value, "technicianId");
	}
		
	public String mobileNoteTextForTechs() {
		// format the FAQ & attachment links first, then break long words
		NSArray<TicketAttachment> techVisibleNotes = ticketAttachmentsSortedByDate();
		String attachmentFormattedText = formatAttachmentsInNoteText(faqFormattedNoteTextForHtmlWithJavascript(), techVisibleNotes, jobticket().preference());
		return new WordBreakerFormatter(40).format(attachmentFormattedText);
	}
	
	public String mobileNoteTextForClients() {
		// format the FAQ & attachment links first, then break long words
		NSArray<TicketAttachment> clientVisibleNotes = clientTicketAttachments();
		String attachmentFormattedText = formatAttachmentsInNoteText(faqFormattedNoteTextForHtmlWithJavascript(), clientVisibleNotes, jobticket().preference());
		return new WordBreakerFormatter(40).format(attachmentFormattedText);
	}

	/**
	 * Lets the formatter rewrite attachment references found in the text, then appends each
	 * attachment it did not use in its own div, in the order of the given array. Example:
	 * attachments A, B, C with only B referenced gives the text with B's link, then a div for A,
	 * then a div for C. An empty array returns the formatted text with nothing appended.
	 */
	public static String formatAttachmentsInNoteText(String text, NSArray<TicketAttachment> attachments, Preference pref) {
		// 1: create the new attachment formatter with the provided preference
		AttachmentLinkFormatter<TicketAttachment> attachmentFormatter = new AttachmentLinkFormatter<TicketAttachment>(pref, 1, attachments, false, true);
		// 2: get back the formatted text
		String attachmentFormattedText = attachmentFormatter.format(text);
		
		// 3: get back what was used in the text, and append to the text any additional unused attachments.
		NSArray<TicketAttachment> attachmentsUsedInLatestFormat = attachmentFormatter.attachmentsUsedInLatestFormat();

		for (TicketAttachment a : attachments) {
			if(!attachmentsUsedInLatestFormat.contains(a)) {
				attachmentFormattedText += "<div>" +  attachmentFormatter.formatHtmlAttachment(a) + "</div>";
			}
		}
		
		return attachmentFormattedText;
	}
	
	public String faqFormattedNoteTextForHtmlWithJavascript() {
		// 1: get the BBCodeFormatter to process [bbcode] tags
		BBCodeFormatter bbCodeFormatter = (BBCodeFormatter) WOApplication.application().valueForKey("bbCodeFormatter");
		// 2: create the new faqFormatter with the provided preference
		FaqLinkFormatter formatter = new FaqLinkFormatter(jobticket().preference(), 2);
		
		return formatter.format(bbCodeFormatter.format(noteText()));
	}
	
	public String faqFormattedNoteTextForHtml() {
		// 1: get the BBCodeFormatter to process [bbcode] tags
		BBCodeFormatter bbCodeFormatter = (BBCodeFormatter) WOApplication.application().valueForKey("bbCodeFormatter");
		// 2: create the new faqFormatter with the provided preference
		FaqLinkFormatter formatter = new FaqLinkFormatter(jobticket().preference(), 1);

		return formatter.format(bbCodeFormatter.format(noteText()));
	}
	
	public String faqFormattedNoteTextForPlainText() {
		// 1: get the BBCodeFormatter to process [bbcode] tags
		BBCodeTextFormatter bbCodeFormatter = (BBCodeTextFormatter) WOApplication.application().valueForKey("bbCodeTextFormatter");
		// 2: create the new faqFormatter with the provided preference
		FaqLinkFormatter formatter = new FaqLinkFormatter(jobticket().preference(), 3);

		return formatter.format(bbCodeFormatter.format(noteText()));
	}
	
	/**
	 * Skips BBCode processing entirely and runs only FAQ mode 4 on the raw stored text.
	 */
	public String faqFormattedNoteTextWithoutLinks() {
		// 1: create the new faqFormatter with the provided preference
		FaqLinkFormatter formatter = new FaqLinkFormatter(jobticket().preference(), 4);

		return formatter.format(noteText());
	}
	
	public String noteText()
	{
    	// Returns the stored text as is; setNoteText has already encoded img tags before storing.
    	String text= (String) storedValueForKey("noteText");
    	
		return text;
	}
	
	public String htmlShortDescription() {
		// Passing null means the creator prefix is always included.
		return htmlShortDescriptionForCurrentTech(null);
	}
	
	public String htmlShortDescriptionForCurrentTech(Tech currentTech) {
		String techNoteStr = htmlFullTextForCurrentTech(currentTech);		
		// Only text longer than 81 characters is cut, to its first 80 plus an ellipsis. Example:
		// 81 characters come back unchanged; 82 characters become 80 plus "..." for 83.
		if(techNoteStr != null && techNoteStr.length() > 81) {
			techNoteStr = techNoteStr.substring(0, 80) + "...";
		}
		return techNoteStr;
	}

	/**
	 * Returns the full text for display. If the currentTech is the same as the
	 * clientTech, the creator is not shown.
	 */
	public String htmlFullTextForCurrentTech(Tech currentTech) {
		String techNoteStr = null;
		Tech tech = clientTech();
		String noteText = noteText();
		// remove multiple whitespace
		noteText = noteText == null ? "" : noteText.replaceAll("\\s+", " ");
		
		// When the viewer wrote the note, the bare text is returned without the bold name prefix.
		if(currentTech != null && MDSUtils.eoEqualsEo(currentTech, tech)) {
			techNoteStr = noteText;
		} else {
			// A note with no client tech is attributed to "System"; a real name is HTML-escaped
			// before it goes inside the bold tag.
			String techName = tech == null ? "System" : WOMessage.stringByEscapingHTMLString(tech.firstInitialAndLastName());
			techNoteStr = "<b>" + techName + ": </b> " + noteText;
		}

		return techNoteStr;
	}

	/**
	 * Always includes the creator.
	 */
	public String htmlFullText() {
		return htmlFullTextForCurrentTech(null);
	}
	
	public void setNoteText(String value) {
		// Every write through this setter stores text with img tags already encoded.
		value = JobTicketHelper.htmlEncodeImgTags(value);
		takeStoredValueForKey(value, "noteText");
	}

	public Number jobTicketId()
	{
		return (Number) storedValueForKey("jobTicketId");
	}

	public void setJobTicketId(Number value)
	{
		takeStoredValueForKey(value, "jobTicketId");
	}

	public NSTimestamp date()
	{
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "date");
	}
	
	public BigDecimal discount()
	{
		// A missing discount reads as zero, so hasDiscount can compare without a null check.
		return (BigDecimal) (storedValueForKey("discount") == null ? new BigDecimal(0) :  storedValueForKey("discount"));
	}

	public void setDiscount(BigDecimal value)
	{
		takeStoredValueForKey(value, "discount");
	}
	
	public boolean hasDiscount()
	{
        // compareTo ignores scale, so a stored 0.00 counts as no discount where equals would not.
        return !(discount().compareTo(new BigDecimal(0))==0);	
	}

	public Number hidden()
	{
		// Null reads as 0; isHidden and hiddenSymbol treat only the value 1 as hidden.
		return (Number) (storedValueForKey("hidden") == null ? new Integer(0) : storedValueForKey("hidden"));
	}

	public void setHidden(Number value)
	{
		takeStoredValueForKey(value, "hidden");
	}

	public Tech clientTech()
	{
		return (Tech) storedValueForKey("clientTech");
	}

	public void setClientTech(Tech value)
	{
		takeStoredValueForKey(value, "clientTech");
	}
	
	public JobTicket jobticket()
	{
		return (JobTicket) storedValueForKey("jobticket");
	}

	public void setJobticket(JobTicket value)
	{
		takeStoredValueForKey(value, "jobticket");
	}
	
	public String hiddenSymbol() {
		return (hidden().intValue()  == 1 ? "/helpdesk/invisible.gif" : "/helpdesk/checkmark2.gif");
	}
	
	public boolean isHidden() {
		return (hidden().intValue()  == 1);
	}
	

	public Number billingMinutes()
	{
		// Null reads as 0, which isEmpty, billingHours and the cost chain depend on.
		return (Number) (storedValueForKey("billingMinutes") == null ? new Integer(0) :  storedValueForKey("billingMinutes"));
	}

	public void setBillingMinutes(Number value)
	{
		takeStoredValueForKey(value, "billingMinutes");
	}

	public BigDecimal billingHours() {
		// Converts minutes to hours at 10 decimal places, rounding half-even. Example: 90 gives
		// 1.5000000000; 50 gives 0.8333333333.
		return new BigDecimal( billingMinutes().intValue()).divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_EVEN);
	}

	public BillingRate billingRate()
	{
		return (BillingRate) storedValueForKey("billingRate");
	}

	public void setBillingRate(BillingRate value)
	{
		// Logs only non-null rates; the Exception is created only to put the caller's stack trace
		// in the log, not thrown.
		if(value != null && _logger.isInfoEnabled()) // this is a spot where we can track any modifications to this. :)
			_logger.info("Note: #" + id() + " of ticket #" + jobTicketId() +  ": Billing Rate set to: " + value.rateName(), new Exception("STACK_TRACE"));
		takeStoredValueForKey(value, "billingRate");
	}

	public BigDecimal noteCost()
	{
		return (BigDecimal) (storedValueForKey("noteCost") == null ?  new BigDecimal(0) :  storedValueForKey("noteCost"));
	}

	public void setNoteCost(BigDecimal value) {
		// this is a spot where we can track any modifications to this. :)
		if(_logger.isInfoEnabled())
			_logger.info("Note #" + id() + " of ticket #" + jobTicketId() + ": Note Cost set to: " + value, new Exception("STACK_TRACE"));
		takeStoredValueForKey(value, "noteCost");
	}

	/**
	 * With no billing rate the existing cost is left as is. Example: 50 minutes at a rate of 45
	 * gives 0.8333333333 × 45 = 37.4999999985, rounded half-up to 37.50.
	 */
	public void updateNoteCost() {
		if (billingRate()!= null) {
			BigDecimal noteCost = (this.billingHours().multiply(billingRate().rateValue()));
			setNoteCost(noteCost.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
	}

	public BigDecimal __costPlusTax() {
	    // Both parts treat a missing cost as zero, so a note with no cost yields 0.
	    return noteCost().add(__tax());
	}
    
    public BigDecimal __tax() {
        // No tax on tax-free tickets or notes without a rate. Travel rates are taxed only when the
        // preference's applyTravelTax is 1; all other rates are always taxed. The divide call
        // keeps the product's scale with rounding mode 4, which is ROUND_HALF_UP. Example: cost
        // 60.00 at rate 8.25 gives 495.0000, then 4.9500.
        if (!new Integer(1).equals(jobticket().isTaxFree()) && billingRate() != null) {
            if (billingRate().isTravel().intValue() == 1) {
                if (billingRate().isTravel().intValue() == 1 && jobticket().preference().applyTravelTax().intValue() == 1) {
                    return noteCost().multiply(jobticket().__laborTaxRate()).divide(new BigDecimal(100), 4);
                }
            } else {
                return noteCost().multiply(jobticket().__laborTaxRate()).divide(new BigDecimal(100), 4);
            }
        }
		
        return new BigDecimal(0);
    }
	
  public String creator() 
  {
    // Empty string rather than null when the note has no client tech; creatorFirstLast follows the
    // same rule.
    String creator = "";
    Tech aTech = clientTech();
    if (aTech != null) 
    {
      creator = aTech.displayName();
    }
    return creator;
  }

  public String creatorFirstLast() 
  {
    String creator = "";
    Tech aTech = clientTech();
    if (aTech != null) 
    {
      creator = aTech.fullName();
    }
    return creator;
  }
  
	public NSTimestamp creationDate()
	{
		return (NSTimestamp) storedValueForKey("creationDate");
	}

	public void setCreationDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "creationDate");
	}

	public HelpdeskUser creatorObject() 
	{
		return clientTech();
	}

	public boolean isTechNote() 
	{
		return true;
	}

	public boolean needsSave()  
	{  
		return needsSave;
	}
	
	public void setNeedsSave(boolean newNeedsSave)	{
		needsSave = newNeedsSave;
	}

	 public boolean isSolutionBoolean() 
	 {  
		 // True only when the stored value equals Integer 1; null gives false.
		 return (new Integer(1).equals(isSolution()));
	 }

	 public Number isSolution() 
	 {
		return (Number)storedValueForKey("isSolution");
	 }

	 public void setIsSolution(Number value) 
	 {
	    takeStoredValueForKey(value, "isSolution");
	 }

	 public Number dateOverride()
	 {
		// Null reads as 0.
		return (Number) (storedValueForKey("dateOverride") == null ? new Integer(0) :  storedValueForKey("dateOverride"));
	 }

	 public void setDateOverride(Number value) 
	 {
	    takeStoredValueForKey(value, "dateOverride");
	 }	

	public NSArray<TicketAttachment> ticketAttachments()
	{
		return (NSArray<TicketAttachment>) storedObjectForKey("ticketAttachments");
	}

	public void setTicketAttachments(NSArray<TicketAttachment> value )
	{
		takeStoredValueForKey(value, "ticketAttachments");
	}

	public void addToTicketAttachments(TicketAttachment value)
	{
		// Adds to the to-many relationship rather than replacing the whole array as
		// setTicketAttachments does.
		includeObjectIntoPropertyWithKey(value, "ticketAttachments");
	}

	public void removeFromTicketAttachments(TicketAttachment value)
	{
		excludeObjectFromPropertyWithKey(value, "ticketAttachments");
	}
	
	public NSArray<TicketAttachment> ticketAttachmentsSortedByDate() {
		return ticketAttachmentsSortedByDate(jobticket().preference());
	}
	
	/**
	 * Sorts by upload date in the preference's note order, breaking ties by file name in
	 * case-insensitive ascending order. Example: two files uploaded together, "b.png" and "A.png",
	 * list as A.png then b.png.
	 */
	public NSArray<TicketAttachment> ticketAttachmentsSortedByDate(Preference preference) {
		NSMutableArray sortOrderings = new NSMutableArray();
		// add sort order by upload date
        sortOrderings.addObject(new EOSortOrdering("uploadDate",preference.noteOrderAscending() ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending));
        // add the second sort order by file name
        sortOrderings.addObject(new EOSortOrdering("fileName", EOSortOrdering.CompareCaseInsensitiveAscending));

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(ticketAttachments(),sortOrderings);		
	}
	
	public NSArray<TicketAttachment> clientTicketAttachments() {
		// Filters the already sorted list, so client attachments keep the same order; techOnly of
		// 0 or null counts as client-visible.
		return ERXQ.filtered(ticketAttachmentsSortedByDate(), ERXQ.equals("techOnly", new Integer(0)).or(ERXQ.isNull("techOnly")));
	}
	 
	 /**
	  * Held only in memory on this instance, not through stored keys, so it is not persisted with
	  * the note.
	  */
	 public TicketBulkAction bulkAction() {
		 return _bulkAction;
	 }
	 
	 public void setBulkAction(TicketBulkAction bulkAction) {
		 _bulkAction = bulkAction;
	 }
}
