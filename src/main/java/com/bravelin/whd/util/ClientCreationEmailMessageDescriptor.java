package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * Class that describes the notification email message that should be sent to the default list of recipients
 * when a client creates a ticket. The recipients can be overridden as necessary.
 */
public class ClientCreationEmailMessageDescriptor extends ClientUpdateEmailMessageDescriptor {

    //////////////////////////////////////////
    //  Constructors
    //////////////////////////////////////////
    public ClientCreationEmailMessageDescriptor(JobTicket aJobTicket, Client currentUser, String currentUserSecondaryAddress) {
        super(aJobTicket, currentUser, currentUserSecondaryAddress);
    }

	public ClientCreationEmailMessageDescriptor(JobTicket aJobTicket,Client currentUser,String currentUserSecondaryAddress,boolean overrideRecipients,EmailRecipientSettings emailRecipientsOverride,NSArray recipientsToShowButNotSendTo) {
        super(aJobTicket, currentUser, currentUserSecondaryAddress, overrideRecipients, emailRecipientsOverride,recipientsToShowButNotSendTo);  
    }

    //////////////////////////////////////////
    //  JobTicket email notice overrides
    //////////////////////////////////////////

	public String emailTypeStr() {
		return "New-Ticket";
	}//end emailTypeStr

	public String techSubject() {
		String subject;

		// The subject template is looked up in the tech's locale, and then its basic variables are
		// filled in from the ticket.
		subject=EmailMessageDescriptorUtils.customLabelForKey("email.msg.newTicket.subject.tech",techLocale());
		subject=EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject,jobTicket());
		return subject;
	}//end techSubject	

	public String techSmsSubject() {
		String subject;

		subject=EmailMessageDescriptorUtils.customLabelForKey("email.msg.newTicket.subject.sms",techLocale());
		subject=EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject,jobTicket());
		return subject;

	}//end techSmsSubject

	public String clientSubject() {
		String subject;

		// Same as the tech subject, but in the client's locale.
		subject=EmailMessageDescriptorUtils.customLabelForKey("email.msg.newTicket.subject.client",clientLocale());
		subject=EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject,jobTicket());
		return subject;

	}//end clientSubject

		public String ccClientSubject() {
		String subject;

		// CC clients get exactly the client subject.
		subject=clientSubject();
		return subject;

	}//end ccClientSubject

	///////////////////////////////////////////
	//  Abstract methods and their overrides
	//////////////////////////////////////////

    protected boolean sendTechEmailOnClientUpdate(TechGroupLevel level) {
        // On client creation, techs get the email at every group level.
        return true;
    }
   
    /**
     * Returns true if the tech who is assigned this ticket wants to be emailed on ticket assignment.
     */
     protected boolean isAssignedTechRequestingEmail(Tech anAssignedTech) {
        // Returns false for a null tech.
        return ((anAssignedTech != null) && anAssignedTech.emailOnTicketAssignmentBoolean());
    }
 
    /**
     * Returns true if all emails going to to-techs should go out at this level (list of assigned techs at this tech
     * group level, other techs who are supposed to get tkt update emails for any ticket,
     * and the last tech who changed this jobticket, if that tech has the preference set).
     */
     protected boolean isEmailToTechsRequiredForThisLevel(TechGroupLevel level) {
        return true;
    }

	/**
	 * Determines who should be in the "To:" list of the email when a client created a ticket,
	 * depending on the preference that controls whether emails are sent to clients on client ticket creation.
	 */
    protected NSArray toClientRecipientsForUpdateByClient(Client currentClient) {
        Preference preference;
	NSMutableArray toArray;
        
        toArray=new NSMutableArray();
        preference=jobTicket().preference();
        // With this preference off, only the ticket's admin contacts end up in the list.
        if (preference.isEmailSentToClientOnClientTicketCreation()) {
            // The reporter and the admin contacts are added here only when the ticket has a
            // reporter.
            if (jobTicket().clientReporter() != null) {
                // Add the primary contact for the ticket if needed.
                MDSUtils.addUniqueObjectsToArray(new NSArray(jobTicket().clientReporter()),toArray);
                // Add any admin contacts set up to receive the email.
                MDSUtils.addUniqueObjectsToArray(EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(jobTicket()),toArray);
            }
            // If, besides the primary contact, some other client is modifying the ticket, add them too.
            if ((currentClient != null) && !currentClient.equals(jobTicket().clientReporter())) {
                // Add the current client if needed.
                MDSUtils.addUniqueObjectsToArray(new NSArray(currentClient),toArray);
            }
	} 

        // Always add the admin contacts who get emails for updates of this ticket.
        MDSUtils.addUniqueObjectsToArray(EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(jobTicket()),toArray);

    	// With no reporter, a non-null current client is still added, since equals against null is
    	// false.
    	return toArray;
    }//end toClientRecipientsForUpdateByClient

}//end ClientCreationEmailMessageDescriptor
