/*
 * Produces the SMS text for a ticket by passing the current ticket to the email template helper.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.brimemex.appserver.WOContext;

public class TicketUpdateTechSMSMessage extends TicketUpdateClientMessage {

  public TicketUpdateTechSMSMessage(WOContext context) {
    super(context);
  }
  
  public String smsMessage() {
    return EmailTemplateHelper.smsMessageForTicket(aJobTicket);
  }

}
