/*
 * Sends the creation notification for a new ticket. The SMTP server comes from the ticket's
 * problem type, and the message descriptor depends on whether the acting user is a client or a
 * tech.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.TechCreationEmailMessageDescriptor;

public class EmailNotificationManager {
    
  /**
   * The executor is cast to Client when isClientUser() is true and to Tech otherwise, so it must
   * be one of those two types. The empty EmailResults created first is always replaced by the
   * controller's result.
   */
  public static EmailResults sendCreationNotificationsForTicket(JobTicket aJobTicket, HelpdeskUser executor) {
    EmailResults results = new EmailResults();
    SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aJobTicket.problemtype());
    if(executor.isClientUser()) {
      results = EmailMessageController.sendMessagesForDescriptor(new ClientCreationEmailMessageDescriptor(aJobTicket, ((Client)executor), null), smtpServer);
    }
    else {
      results = EmailMessageController.sendMessagesForDescriptor(new TechCreationEmailMessageDescriptor(aJobTicket, ((Tech)executor), null), smtpServer);
    }
    return results;
  }
    
  public static void sendUpdateNotificationsForTicket(JobTicket ticket, HelpdeskUser executor) {
    if(executor.isClientUser()) {
    }
  }
  
  public static void sendEscalationNotificationsForTicket(JobTicket ticket, HelpdeskUser executor, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty) {
    
  }
  
  public static void sendReassignmentNotificationsForTicket(JobTicket ticket, HelpdeskUser executor, JobTicket.ResponsibleParty oldParty, JobTicket.ResponsibleParty newParty) {
    
  }
  
  public static void sendDeletionNotificationsForTiket(JobTicket ticket, HelpdeskUser executor) {
    
  }
}
