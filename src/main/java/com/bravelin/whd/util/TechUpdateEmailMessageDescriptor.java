/*
 * Works out who receives an email after a ticket update; toRecipients builds and caches one
 * recipient set from the ticket's client, admin contacts, assigned tech, level techs and group
 * manager. Each group is included according to the override settings given at construction when
 * they exist, otherwise according to the ticket's own send flags, never a mix of both.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Represents all the necessary data for tech and/or client email messages
 * resulting from an update to a WHD ticket.
 */
public class TechUpdateEmailMessageDescriptor extends UpdateEmailMessageDescriptor {

  private static Logger _logger = LoggerUtils.getLogger(TechUpdateEmailMessageDescriptor.class);

	public TechUpdateEmailMessageDescriptor(JobTicket aJobTicket,
			Tech currentUser, String clientSecondaryAddr) {
		super(aJobTicket, currentUser, clientSecondaryAddr);
	}
	
	public TechUpdateEmailMessageDescriptor(JobTicket aJobTicket, Tech currentUser,
			String clientSecondaryAddr, boolean overrideRecipients,
			EmailRecipientSettings emailRecipientsOverride, NSArray recipientsToShowButNotSendTo) {
		super(aJobTicket, currentUser, clientSecondaryAddr, overrideRecipients, emailRecipientsOverride, recipientsToShowButNotSendTo);
	}

	@Override
	public HelpdeskEmailRecipients toRecipients() {
		// The list is built once per descriptor and cached in _toRecipients, so later calls return
		// the same object even if the ticket has changed since.
		if (_toRecipients == null) {
			NSMutableArray toArray = new NSMutableArray();
			toArray.addObjectsFromArray(_toRecipientsForTechOrOtherUpdate());
			// All collected users go into the fourth constructor argument with the first three
			// null, and the client secondary address is attached to the same object.
			_toRecipients = new HelpdeskEmailRecipients(null, null, null, toArray);
			_toRecipients.setClientSecondaryAddr(clientSecondaryAddress());
		}
		return _toRecipients;
	}
	private HelpdeskEmailRecipients _toRecipients = null;


	//////////////////////////////
	// RECIPIENT DETERMINATION CODE STARTS HERE
	//////////////////////////////
	private  NSArray<HelpdeskUser> _toRecipientsForTechOrOtherUpdate() {
	  NSMutableArray<HelpdeskUser> toArray = new NSMutableArray();
	  
	  // Overrides are refused for requests from the email daemon; the exception leaves
	  // toRecipients before anything is cached.
	  if(isRequestFromDaemon() && emailRecipientsOverride() != null) {
	  	throw new RuntimeException("INTERNAL ERROR: Attempt to override recipients by the email daemon");
	  }
	  
    EmailRecipientSettings _emailRecipientsOverride = emailRecipientsOverride();
    
		// When an override exists, all four flags come from it; for example, an override with
		// sendClientEmail false drops the client even if the ticket's flag says to send.
		boolean sendToClient = _emailRecipientsOverride != null ? _emailRecipientsOverride.sendClientEmail : jobTicket().sendClientEmailBoolean();
		boolean sendToTech = _emailRecipientsOverride != null ? _emailRecipientsOverride.sendTechEmail : jobTicket().sendTechEmailBoolean();
		boolean sendToLevelTechs = _emailRecipientsOverride != null ? _emailRecipientsOverride.sendLevelTechEmail : jobTicket().sendLevelTechEmailBoolean();
		boolean sendToGroupMgr = _emailRecipientsOverride != null ? _emailRecipientsOverride.sendGroupMgrEmail: jobTicket().sendGroupMgrEmailBoolean();
		
    // Add the client and admin contacts unless the update is hidden from the client.
    if(sendToClient && !hideUpdateFromClient()) {
	  	Client client = jobTicket().clientReporter(); 
	  	if(client != null) {
	  		MDSUtils.addUniqueObjectsToArray(new NSArray(client), toArray);
	  	}
	  	NSMutableArray<Client> clients = EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(jobTicket());
	  	MDSUtils.addUniqueObjectsToArray(clients, toArray);
	  }
	  if(sendToTech) {
	  	_logger.debug("TechUpdateEmailMessageDescriptor.toRecipientsForTechOrOtherUpdate(): toArray.count before adding tech = " 
	  											+ toArray.count());
	  	// With no assigned tech this step adds nothing, even though the tech flag is set.
	  	if(jobTicket().clientTech() != null) {
	  		EmailUtils.addTechAndBackupIfNecessary(jobTicket().clientTech(), toArray);
	  	}
	  	_logger.debug("TechUpdateEmailMessageDescriptor.toRecipientsForTechOrOtherUpdate(): toArray.count after adding tech = " 
	  											+ toArray.count());
	  }
	  // Level techs are added only when the ticket has a tech group level, and they come from
	  // filteredTechGroupLevelTechs.
	  if(sendToLevelTechs && jobTicket().hasTechGroupLevel()) {
	  	EmailUtils.addTechsAndBackupsIfNecessary(jobTicket().filteredTechGroupLevelTechs(), toArray);
	  }
	  if(sendToGroupMgr && jobTicket().groupManager() != null) {
	  	EmailUtils.addTechAndBackupIfNecessary(jobTicket().groupManager(), toArray);
	  }
	  
		_logger.debug("TechUpdateEmailMessageDescriptor.toRecipientsForTechOrOtherUpdate(): toArray.count = " + toArray.count());
		return toArray;
	}

};
