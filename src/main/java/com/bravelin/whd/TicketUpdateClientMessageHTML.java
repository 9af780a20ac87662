/*
 * Renders the client ticket update as HTML: isHtmlMessage returns true, so recipients keep their
 * angle brackets and emails become mailto links. Its formatters are created lazily, and its ticket
 * info attachments are limited to non-note ones.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSHtmlFormatter;
import com.bravelin.util.MDSWhitespaceOnlyHtmlFormatter;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

public class TicketUpdateClientMessageHTML extends TicketUpdateClientMessage {
  
  public TicketUpdateClientMessageHTML(WOContext context) {
    super(context);
    // Logs each time a component is created.
    _logger.info("Creating Ticket Update Client Message . . .");

  }

  @Override
  public boolean isHtmlMessage() {
    return true;
  }
  
  private MDSHtmlFormatter _mdsHtmlFormatter = null;

  
  public MDSHtmlFormatter htmlFormatter() {
     // Created once per component and reused for every later call.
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


  /**
   * Lists only non-note attachments, unlike the text parent, which includes note attachments too.
   */
  @Override
  public NSArray<TicketAttachment> ticketInfoAttachments() {
    return nonNoteAttachments();
  }


}
