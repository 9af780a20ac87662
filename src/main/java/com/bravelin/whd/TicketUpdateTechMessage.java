/*
 * Renders the ticket update email for techs. isTechTemplate returns true, which always adds emails
 * to names. Attachments here include non-client ones, and the ticket info order comes from the
 * tech email template preference. Note lists are cached per render, and appendToResponse clears
 * them before the parent resets its own caches and renders. Action links and delete or note mailto
 * links depend on the ticket's preferences and state.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSUrlEncoderFormatter;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

public class TicketUpdateTechMessage extends TicketUpdateClientMessage {
  
  public StatusType statusType;
  
  public TicketUpdateTechMessage(WOContext context) {
    super(context);
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // reset cached note data
    _allSortedNotes = null;
    _sortedEmailNotesForTechs = null;
    _remainingTechNotesCount = null;
    super.appendToResponse(aResponse, aContext);
  }
  
  @Override
  public boolean isTechTemplate() {
    return true;
  }

  /**
   * @return non-note attachments for this ticket
   */
  @Override
  public NSArray nonNoteAttachments() {
    NSArray attachments = null;

    if (new Integer(1).equals(preference().ticketAttachments_2())) {
      // Returns all non-note attachments sorted by date, not just client ones, and only when the
      // preference equals 1.
      attachments = aJobTicket.nonNoteAttachmentsSortedByDate();
    }

    return attachments;
  }

  /**
   * @return attachments for a note
   */
  @Override
  public  NSArray<TicketAttachment> noteAttachments() {
    NSArray<TicketAttachment> attachments = null;
    if (new Integer(1).equals(preference().ticketAttachments_2())) {
      // Returns every attachment of the current note, not only the client-visible ones.
      attachments = ticketNote().ticketAttachments();
    }
    return attachments;
  }

  @Override
  public NSArray<TicketAttachment> ticketAndNoteAttachments() {
    NSArray<TicketAttachment> attachments = null;
    if (new Integer(1).equals(preference().ticketAttachments_2())) {
      attachments = aJobTicket.ticketAttachmentsSortedByDate();
    }
    return attachments;
  }

  public boolean allowTicketDelete() {
    // With no assigned tech, deleting is allowed; otherwise the assigned tech's delete flag
    // decides.
    if (aJobTicket.clientTech() != null) {
      return aJobTicket.clientTech().ticketDeleteBoolean();
    }
    return true;
  }

  public String hrefForDeletingTicket() {
    // Builds a mailto link with subject "<label>:<id> Action:TechDelete", using %3a for colons and
    // %20 for spaces, and a body saying the body is ignored.
    String address = "mailto:" + emailTicketAddress()
                          + "?subject=" + MDSUtils.urlEncodeWithPercent20ForSpaces(
                              EmailMessageDescriptorUtils.defaultSubjectTicketLabel())
              + "%3a" + aJobTicket.jobTicketId()
              + "%20Action%3a" + "TechDelete"
              + "&body=Send%20this%20message%20to%20delete%20Ticket%20" + aJobTicket.jobTicketId()
              + ".%20The%20message%20body%20will%20be%20ignored.";
    return address;

  }

  public String hrefForAddingTechNote() {
    // The false and true arguments pick a visible or hidden note link; the null status type is
    // passed the same way for both.
    return EmailUtils.hrefForAddingTechNoteWithStatusType(null, false, aJobTicket, preference(), emailTicketAddress());
  }
  
  public String hrefForAddingHiddenTechNote() {
    return EmailUtils.hrefForAddingTechNoteWithStatusType(null, true, aJobTicket, preference(), emailTicketAddress());
  }


  private MDSUrlEncoderFormatter _mdsUrlEncoderFormatter = null;

  public MDSUrlEncoderFormatter urlEncoderFormatter() {
     if (_mdsUrlEncoderFormatter == null) {
      _mdsUrlEncoderFormatter = new MDSUrlEncoderFormatter();
     }
    return _mdsUrlEncoderFormatter;
  }

  private MDSHtmlFormatter _mdsHtmlFormatter = null;

  public MDSHtmlFormatter htmlFormatter() {
     if (_mdsHtmlFormatter == null) {
       _mdsHtmlFormatter = new MDSHtmlFormatter();
     }
    return _mdsHtmlFormatter;
  }
  private MDSWhitespaceOnlyHtmlFormatter _mdsWhitespaceOnlyHtmlFormatter = null;

  public MDSWhitespaceOnlyHtmlFormatter whitespaceOnlyHtmlFormatter() {
     if (_mdsWhitespaceOnlyHtmlFormatter == null) {
       _mdsWhitespaceOnlyHtmlFormatter = new MDSWhitespaceOnlyHtmlFormatter();
     }
    return _mdsWhitespaceOnlyHtmlFormatter;
  }

  private NSArray _allSortedNotes = null;

  private NSArray _allSortedNotes() {
    if (_allSortedNotes == null) {
      _allSortedNotes = aJobTicket.sortedNotes();
    }
    return _allSortedNotes;
  }

  private NSArray _sortedEmailNotesForTechs = null;
  public NSArray sortedEmailNotesForTechs() {
    // Recomputed on every call, then trimmed to the most recent notes when a tech note limit is
    // set.
    _sortedEmailNotesForTechs = aJobTicket.sortedNotes();
    Number noteLimit = preference().emailNoteLimitForTechs();
    if (noteLimit != null) {
      _sortedEmailNotesForTechs = _mostRecentNotesFromNoteArray(_sortedEmailNotesForTechs, noteLimit.intValue());
    }
    return _sortedEmailNotesForTechs;
  }

  private Integer _remainingTechNotesCount = null;
  public Integer remainingTechNotesCount() {
    if (_remainingTechNotesCount == null) {
      NSArray allTechNotes = _allSortedNotes();
      NSArray emailTechNotes = sortedEmailNotesForTechs();
      if (allTechNotes != null) {
        // Counts notes left out of the email, e.g. 12 notes with a limit of 5 gives 7. The count
        // is cached only when the full note list is non-null.
        _remainingTechNotesCount = new Integer(allTechNotes.count() - emailTechNotes.count()); 
      } 
    }
    return _remainingTechNotesCount;
  }

  public boolean showActionLinks() {
    // Requires the email action links preference to equal 1, an enabled ticket email account, and
    // a ticket not flagged deleted with 1.
    boolean showActionLinks = new Integer(1).equals(aJobTicket.preference().emailActionLinks()) 
    && ticketEmailAccountEnabled() && !new Integer(1).equals(aJobTicket.deleted());
    return showActionLinks;
  }

  @Override
  public boolean noteBottomRowNotEmpty() {
    // if the action button is visible, there will always be a row
    int remainingNotes = remainingTechNotesCount() == null ? 0
        : remainingTechNotesCount().intValue();
    // Same rule as the client version, but it uses action-link visibility and the tech
    // remaining-note count.
    return (showActionLinks() && aJobTicket.preference().noteOrderAscending())
        || remainingNotes > 0;
  }
  
  public void setSingleTicketNoteToSend(TicketNote note) {
    // intentionally does nothing for tech messages
  }


  /* (non-Javadoc)
   * @see com.bravelin.whd.TicketUpdateClientMessage#ticketInfoDisplayOrder()
   */
  @Override
  protected Number ticketInfoDisplayOrder() {
    // Reads the tech email template preference instead of the client one.
    return preference().techEmailTemplatePref().ticketInfoDisplayOrder();
  }


}
