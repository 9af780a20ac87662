/*
 * Builds the email sent when a ticket's responsible party changes: the tech subject and SMS
 * subject fill variables 5 and 6 with the old and new party names. Recipients are the previous
 * tech and the ticket's client tech and that tech's supervisor, each added only when their own
 * notification flag is on. SMS recipients are derived from those techs and the ticket priority
 * through EmailMessageDescriptorUtils.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSMutableArray;

public class ReassignedEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor {

   private Tech _currentTech;
   private JobTicket.ResponsibleParty _oldResponsibleParty;
   private JobTicket.ResponsibleParty _newResponsibleParty;

   public ReassignedEmailMessageDescriptor(JobTicket aJobTicket, Tech currentTech, JobTicket.ResponsibleParty oldResponsibleParty, JobTicket.ResponsibleParty newResponsibleParty) {
      super(aJobTicket.preference(), aJobTicket, currentTech);
      _currentTech = currentTech;
      _oldResponsibleParty = oldResponsibleParty;
      _newResponsibleParty = newResponsibleParty;
   }

   public String emailTypeStr() {
      return "Reassigned-Ticket";
   }

   public String clientSubject() {
      return null;
   }

   public String techSubject() {
      return _techSubjectForLabelKey("email.msg.reassigned.subject.tech");
   }

   public String techSmsSubject() {
      return _techSubjectForLabelKey("email.msg.reassigned.subject.sms");
   }

   /**
    * Takes the custom label for the key in the tech's locale and fills the standard ticket
    * variables, then variable 5 with the old party's name and 6 with the new one. A null party
    * becomes "None", so a move from no party to one named "Desk B" gives "None" and "Desk B".
    */
   private String _techSubjectForLabelKey(String key) {
      String subject = EmailMessageDescriptorUtils.customLabelForKey(key, techLocale());
      subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
      subject = LocalizationUtils.replaceVar(subject, 5, _oldResponsibleParty == null ? "None" : _oldResponsibleParty.name());
      subject = LocalizationUtils.replaceVar(subject, 6, _newResponsibleParty == null ? "None" : _newResponsibleParty.name());
      return subject;
   }

   /**
    * The old tech is added directly when it wants reassignment emails, without its backup, while
    * the ticket's client tech and its supervisor go through addTechAndBackupIfNecessary. Only the
    * fourth argument of HelpdeskEmailRecipients is filled.
    */
   public HelpdeskEmailRecipients toRecipients() {
      NSMutableArray toArray = new NSMutableArray();
      Tech oldTech = _oldResponsibleParty == null ? null : _oldResponsibleParty.techValue();
      Tech newTech = jobTicket().clientTech();
      Tech supervisor;
      // Ticket has been reassigned. Should we send an email?
      if (oldTech != null && oldTech.emailOnTicketReassignmentBoolean())
         toArray.addObject(oldTech);
      if (newTech != null) {
         if (newTech.emailOnTicketAssignmentBoolean())
            EmailUtils.addTechAndBackupIfNecessary(newTech, toArray);
         supervisor = newTech.supervisor();
         if (supervisor != null && supervisor.emailOnSupervisedTechReassignmentBoolean())
            EmailUtils.addTechAndBackupIfNecessary(supervisor, toArray);
      }
      return new HelpdeskEmailRecipients(null, null, null, toArray);
   }

   public HelpdeskEmailRecipients smsRecipients() {
      return EmailMessageDescriptorUtils.smsTechsForPriority(toRecipients().techs(), jobTicket().prioritytype());
   }
}
