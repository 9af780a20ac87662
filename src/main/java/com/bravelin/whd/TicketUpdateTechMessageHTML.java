/*
 * Tech ticket update in HTML; ticket info attachments are limited to non-note ones.
 */
package com.bravelin.whd;

import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

public class TicketUpdateTechMessageHTML extends TicketUpdateTechMessage {

  /**
   * Starts as null.
   */
  public Boolean formatForCalendar = null;

  public TicketUpdateTechMessageHTML(WOContext context) {
    super(context);
  }

  @Override
  public boolean isHtmlMessage() {
    return true;
  }

  @Override
  public NSArray<TicketAttachment> ticketInfoAttachments() {
    return nonNoteAttachments();
  }

}
