package com.bravelin.whd;
import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.MessageCreator;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.extensions.eof.ERXFetchSpecification;
import er.extensions.eof.ERXQ;

import java.io.IOException;
import java.util.Collection;
import org.apache.log4j.Logger;

/**
 * Data migrations, one method per target version, each working through the editing context ec. ec
 * starts null and must be assigned before any method runs, or the first fetch throws a
 * NullPointerException. status carries the progress text shown while each step runs.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {

	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);

	private MDSProgressStatus status = new MDSProgressStatus();
	private EOEditingContext ec = null;

	public void updateDataToVersion9_2_1_8() {
		_logger.info("Updating data to version 9.2.1.8");
		status.setStatus("Updating to version 9.2.1.8...");
		Collection<Preference> preferences = MDSDatabaseUtils.objectsForEntityNamed(ec, Preference.class);
		for (Preference pref : preferences) {
			// Copy the preference's auto-close settings onto the "Resolved" status type
			StatusType resolvedStatusType = pref.statusTypeResolved();
			// Without a resolved status type, the auto-close settings are not carried anywhere for
			// this preference.
			if(resolvedStatusType != null) {
				resolvedStatusType.setAutoExpireInterval(pref.autoCloseInterval());
				resolvedStatusType.setAutoExpireIntervalUnit(pref.autoCloseIntervalUnit());
				resolvedStatusType.setPromptForResolutionConfirmation(1);
				resolvedStatusType.setDescription("Status for Resolved Tickets");
				ec.saveChanges();
			}
			
			Subscriber subscriber = pref.subscriber();
			NSDictionary<String,Subscriber> bindings = new NSDictionary<String,Subscriber>(subscriber,"subscriber");
			NSArray<EmailTemplate> templates = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailTemplate.class, "TemplatesForSubscriber", bindings);
			// Templates are created only when the subscriber has none at all. If even one exists,
			// none of these eleven are added.
			if(MDSUtils.isEmptyOrNullArray(templates)) {
				
				// Default New Account Template
				EmailTemplate newAcctTemplate = new EmailTemplate();
				ec.insertObject(newAcctTemplate);
				newAcctTemplate.setName("New Account Message");
				newAcctTemplate.setSubscriber(subscriber);
				newAcctTemplate.setTypeObj(EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE);
				newAcctTemplate.setTemplateText(pref.accountCreationMessage());
				newAcctTemplate.setUseSpecificProblemTypes(0);
				newAcctTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.newAcct");
				
				// Default Password Reset Template
				EmailTemplate forgotPasswordTempl= new EmailTemplate();
				ec.insertObject(forgotPasswordTempl);
				forgotPasswordTempl.setName("Reset/Forgot Password Message");
				forgotPasswordTempl.setSubscriber(subscriber);
				forgotPasswordTempl.setTypeObj(EmailTemplate.Type.PASSWORD_RESET_TEMPLATE);
				forgotPasswordTempl.setTemplateText(pref.passwordResetMessage());
				forgotPasswordTempl.setUseSpecificProblemTypes(0);
				forgotPasswordTempl.setHelpMessageKey("helpMsg.pref.email.greetings.password");
				
				// Default Unrecognized Email Template
				EmailTemplate unrecTemplate = new EmailTemplate();
				ec.insertObject(unrecTemplate);
				unrecTemplate.setName("Unrecognized E-Mail Reply");
				unrecTemplate.setSubscriber(subscriber);
				unrecTemplate.setTypeObj(EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE);
				unrecTemplate.setTemplateText(pref.unrecognizedEmailMessage());
				unrecTemplate.setUseSpecificProblemTypes(0);
				unrecTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.unrecognizedEmail");
				
				// Default Disabled Account Template
				EmailTemplate disabledAcctTemplate = new EmailTemplate();
				ec.insertObject(disabledAcctTemplate);
				disabledAcctTemplate.setName("Disabled Account Reply");
				disabledAcctTemplate.setSubscriber(subscriber);
				disabledAcctTemplate.setTypeObj(EmailTemplate.Type.DISABLED_ACCOUNT_TEMPLATE);
				disabledAcctTemplate.setTemplateText(pref.disabledAccountMessage());
				disabledAcctTemplate.setUseSpecificProblemTypes(0);
				disabledAcctTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.disabledAccount");
				
				// Create Approved Ticket Greeting
				EmailTemplate tktApprovalTemplate = new EmailTemplate();
				ec.insertObject(tktApprovalTemplate);
				tktApprovalTemplate.setName("Approved-ticket Greeting");
				tktApprovalTemplate.setSubscriber(subscriber);
				tktApprovalTemplate.setTypeObj(EmailTemplate.Type.APPROVED_TICKET_GREETING);
				tktApprovalTemplate.setTemplateText(pref.emailGreetingApprovedTicket());
				tktApprovalTemplate.setUseSpecificProblemTypes(0);
				tktApprovalTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.approvedTkt");
				
				// Create Denied Ticket Greeting
				EmailTemplate tktDenialGreeting = new EmailTemplate();
				ec.insertObject(tktDenialGreeting);
				tktDenialGreeting.setName("Denied-ticket Greeting");
				tktDenialGreeting.setSubscriber(subscriber);
				tktDenialGreeting.setTypeObj(EmailTemplate.Type.DENIED_TICKET_GREETING);
				tktDenialGreeting.setTemplateText(pref.emailGreetingDeniedTicket());
				tktDenialGreeting.setUseSpecificProblemTypes(0);
				tktDenialGreeting.setHelpMessageKey("helpMsg.pref.email.greetings.deniedTkt");
				
				// Create SMS Message Template
				EmailTemplate smsTemplate = new EmailTemplate();
				ec.insertObject(smsTemplate);
				smsTemplate.setName("SMS Message");
				smsTemplate.setSubscriber(subscriber);
				smsTemplate.setTypeObj(EmailTemplate.Type.SMS_TEMPLATE);
				smsTemplate.setTemplateText(pref.smsMessageTemplate());
				smsTemplate.setUseSpecificProblemTypes(0);
				smsTemplate.setHelpMessageKey("helpMsg.pref.email.greetings.smsMessage");
				
				EmailTemplate otherStatusTemplate = new EmailTemplate();
				ec.insertObject(otherStatusTemplate);
				otherStatusTemplate.setName("Default Ticket Greeting");
				otherStatusTemplate.setSubscriber(subscriber);
				otherStatusTemplate.setTypeObj(EmailTemplate.Type.DEFAULT_TICKET_GREETING);
				otherStatusTemplate.setTemplateText(pref.emailGreetingOtherTicket());
				otherStatusTemplate.setUseSpecificProblemTypes(0);
				otherStatusTemplate.setHelpMessageKey("helpMsg.pref.email.templates.defaultTicket");
				
				// The status-type greetings are tied to the preference's open, resolved and closed
				// status types. Unlike the templates above, they set no help message key.
				EmailTemplate openTemplate = new EmailTemplate();
				ec.insertObject(openTemplate);
				openTemplate.setName("Open Ticket Greeting");
				openTemplate.setSubscriber(subscriber);
				openTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
				openTemplate.setTemplateText(pref.emailGreetingOpenTicket());
				openTemplate.setStatusType(pref.statusTypeOpen());
				openTemplate.setUseSpecificProblemTypes(0);
				
				EmailTemplate resolvedTemplate = new EmailTemplate();
				ec.insertObject(resolvedTemplate);
				resolvedTemplate.setName("Resolved Ticket Greeting");
				resolvedTemplate.setSubscriber(subscriber);
				resolvedTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
				resolvedTemplate.setTemplateText(pref.emailGreetingResolvedTicket());
				// May be null when the preference has no resolved status type, since the block
				// above is skipped then.
				resolvedTemplate.setStatusType(resolvedStatusType);
				resolvedTemplate.setUseSpecificProblemTypes(0);
				
				EmailTemplate closedTemplate = new EmailTemplate();
				ec.insertObject(closedTemplate);
				closedTemplate.setName("Closed Ticket Greeting");
				closedTemplate.setSubscriber(subscriber);
				closedTemplate.setTypeObj(EmailTemplate.Type.STATUS_TYPE_GREETING);
				closedTemplate.setTemplateText(pref.emailGreetingClosedTicket());
				closedTemplate.setStatusType(pref.statusTypeClosed());
				closedTemplate.setUseSpecificProblemTypes(0);
				
				// One save commits all eleven templates for this subscriber together.
				ec.saveChanges();
			}	// End-IF template array is empty
		}		// end-for each Preferences object
	}

	/**
	 * Each entity type is saved on its own. If a later group fails, the earlier groups stay
	 * committed.
	 */
	public void updateDataToVersion9_2_1_7() {
		_logger.info("Updating data to version 9.2.1.7");
		status.setStatus("Updating to version 9.2.1.7...");
		
		for (SmtpServer smtpServer : MDSDatabaseUtils.objectsForEntityNamed(ec, SmtpServer.class)) {
			smtpServer.encryptPasswordIfNecessary();
		}
		ec.saveChanges();

		
		for (EmailAccount emailAccount : MDSDatabaseUtils.objectsForEntityNamed(ec, EmailAccount.class)) {
			// Captured before encryption so the check reflects the settings as they stood; the
			// snapshot is then rewritten from the post-encryption settings string, and unconfirmed
			// accounts get an empty snapshot.
			boolean confirmed = emailAccount.settingsAreConfirmed();
			emailAccount.encryptPasswordIfNecessary();
			if(confirmed)
				emailAccount.setConfirmedAccountSettings(emailAccount.accountSettingsStr());
			else
				emailAccount.setConfirmedAccountSettings("");
		}
		ec.saveChanges();

		for (LdapConnection anLdapConnection : MDSDatabaseUtils.objectsForEntityNamed(ec, LdapConnection.class)) {
			anLdapConnection.encryptMgrPasswordIfNecessary();
		}
		ec.saveChanges();

		for (DiscoveryConnection aDiscoveryConnection : MDSDatabaseUtils.objectsForEntityNamed(ec, DiscoveryConnection.class)) {
			aDiscoveryConnection.encryptPasswordIfNecessary();
		}
		ec.saveChanges();
		
		// A failure here is only logged, so the rest of the update still counts as done.
		try {
			HelpDeskDatabaseConfigurationProvider.databaseConnectionDescriptors().saveChangesToConfigurationProvider();
		} catch (IOException e) {
			_logger.warn("Error while encrypting database connection password: " + e, e);
		}
	}
	
	public void updateDataToVersion9_2_1_6() {
		_logger.info("Updating data to version 9.2.1.6");
		status.setStatus("Updating to version 9.2.1.6...");
		
		Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference pref : preferences) {
			Subscriber subscriber = pref.subscriber();
			EmailAccount defaultEmailAccount = pref.emailAccount();
			// The preference's own email account becomes the default account, and it is saved
			// before the SMTP server is resolved.
			if(defaultEmailAccount != null) {
				defaultEmailAccount.setIsDefault(1);
				ec.saveChanges();
			} 
			
			NSDictionary<String,Subscriber> bindings = new NSDictionary<String,Subscriber>(subscriber,"subscriber");
			NSArray<SmtpServer> smtpServers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, SmtpServer.class, "DefaultSmtpServer", bindings);
			// With no default server, one is built from the preference's SMTP fields. Two or more
			// stop the whole update. Exactly one is left untouched.
			if(MDSUtils.isEmptyOrNullArray(smtpServers)) {
				SmtpServer smtpServer = new SmtpServer();
				ec.insertObject(smtpServer);
				smtpServer.setSubscriber(subscriber);
				smtpServer.setIsDefault(new Integer(1));
				smtpServer.setAuthTypeId(pref.smtpAuthTypeId());
				smtpServer.setConnectionStatus(pref.smtpStatus());
				if(defaultEmailAccount != null)
					defaultEmailAccount.setSmtpServer(smtpServer);
				smtpServer.addToEmailAccounts(defaultEmailAccount);
				smtpServer.setEmailAddress(pref.email());
				smtpServer.setFriendlyName(pref.emailAccountName());
				String hostAddress = pref.smtpHostAddressPreference();
				// Hosted installs drop the shared relay host instead of copying it.
				if(AppProperties.isHosted() && hostAddress != null && hostAddress.contains("smtp.mailrelay.example"))
					hostAddress = null;				// Nullify hosted values
				smtpServer.setHost(hostAddress);
				smtpServer.setPasswordDES(pref.smtpPassword());
				smtpServer.setPort(pref.smtpPortPreference());
				smtpServer.setUserName(pref.smtpUsername());
				smtpServer.setUseSsl(pref.smtpUseSsl());
				ec.saveChanges();
			} else if(smtpServers.count()>1) {
				throw new RuntimeException("Found more than 1 DEFAUTLT SMTP Server while updating database.");
			}
			// Looked up after the save above, so a server created in this pass is already
			// committed.
			SmtpServer defaultSmtpServer = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
			
			NSArray<EmailAccount> emailAccounts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, EmailAccount.class, "AccountsForSubscriber", bindings);
			for (EmailAccount emailAccount : emailAccounts) {
				// An account is removed only when it is disabled, has no mail-tickets address and
				// no host, and is not the preference's default account; every other account is
				// kept and patched below.
				if(!emailAccount.emailEnabledBoolean() && MDSUtils.isEmptyOrNullString(emailAccount.mailTicketsEmail()) && MDSUtils.isEmptyOrNullString(emailAccount.emailHost()) && !MDSUtils.eoEqualsEo(defaultEmailAccount, emailAccount)) {
					TechGroup techGroup = emailAccount.techgroup();
					if(techGroup != null) {
						techGroup.setEmailAccount(null);
						// Captured before removal so the warning can show what the relationship
						// held if removal throws.
						Object emailAccountsValue = techGroup.emailAccounts();
						try {
							techGroup.removeFromEmailAccounts(emailAccount);
						} catch(IllegalArgumentException e) {
							_logger.warn("Error while attempting to remove disabled email account: emailAccounts =  (" + (emailAccountsValue==null ? "null" : emailAccountsValue.getClass().getName()) + ")" + emailAccountsValue, e);
						}
					}
					// The tech group's unlinking is saved first, so the account is refreshed and
					// deleted only after no group references it.
					ec.saveChanges();
					ec.refreshObject(emailAccount);
					ec.deleteObject(emailAccount);
					ec.saveChanges();
					
				} else {
					
					if(emailAccount.smtpServer() == null) {
						emailAccount.setSmtpServer(defaultSmtpServer);
					}
					if(emailAccount.problemType() == null)
						emailAccount.setEmailEnabled(0);	// cannot enable if no problem type
					ec.saveChanges();
				}
			}
		}
		
		// Locked problem types are hidden from clients. A null lock value does not match 1 and is
		// left alone.
		NSArray<ProblemType> problemTypes = EOUtilities.objectsForEntityNamed(ec, "ProblemType");
		for (ProblemType problemType : problemTypes) {
			if(new Integer(1).equals(problemType.locked())) {
				problemType.setShowClient(0);
				ec.saveChanges();
			}
		}
	}
	
	public void updateDataToVersion9_2_0_12() {
		_logger.info("Updating data to version 9.2.0.12");
		status.setStatus("Updating to version 9.2.0.12...");
		
		// Skipped on a fresh database, which has no legacy rows to correct.
		if(!isInitializingDatabase()) {
			// Correct incorrect Client Type
			NSArray<ClientType> clientTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, ClientType.class, "Techs", null);
			for (ClientType clientType : clientTypes) {
				// Only the exact value "Technician" is renamed. Other names from the fetch are
				// left as they are.
				if("Technician".equals(clientType.clientType()))
					clientType.setClientType("Tech");
			}
			ec.saveChanges();
		}
	}
	
	public void updateDataToVersion9_2_0_11() {
		_logger.info("Updating data to version 9.2.0.11");
		status.setStatus("Updating to version 9.2.0.11...");
		
		if(!isInitializingDatabase()) {
			// Active sessions with no subscriber are dropped. All session history entries are
			// deleted regardless of subscriber.
			NSArray<ActiveSession> activeSessions = EOUtilities.objectsForEntityNamed(ec, "ActiveSession");
			for (ActiveSession activeSession : activeSessions) {
				if(activeSession.subscriber() == null)
					activeSession.delete();
			}
			
			NSArray<SessionHistoryEntry> sessionHistoryEntries = EOUtilities.objectsForEntityNamed(ec, "SessionHistoryEntry");
			for (SessionHistoryEntry historyEntry : sessionHistoryEntries) {
				historyEntry.delete();
			}
			ec.saveChanges();
			
			// Make sure at least one TechPermission dataObject is defined per account.
			Collection<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			for (Preference aPreference : preferences) {
				EOFetchSpecification techPermissionFetchSpec = new ERXFetchSpecification("TechPermission", ERXQ.equals("subscriber", aPreference.subscriber()), null, false, false, null);
				NSArray<TechPermission> techPermissions = ec.objectsWithFetchSpecification(techPermissionFetchSpec);
				// A subscriber with no TechPermission gets one locked entry named "Default".
				// Subscribers that already have any are left alone.
				if(techPermissions.count()==0) {
					TechPermission aTechPermission = new TechPermission();
					ec.insertObject(aTechPermission);
					aTechPermission.addObjectToBothSidesOfRelationshipWithKey(aPreference.subscriber(), "subscriber");
					aTechPermission.setLocked(new Integer(1));
					aTechPermission.setName("Default");
					ec.saveChanges();
				}
			}
		}
	}
	
	public void updateDataToVersion9_2_0_6() {
		_logger.info("Updating data to version 9.2.0.6");
		status.setStatus("Updating to version 9.2.0.6...");
		if(!isInitializingDatabase()) {
			NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			for (Preference preference : preferences) {
				_logger.info("Updating recipients setting for " + preference.whdLicenseName() + " (" + preference.subscriberId() + ")...");
				// The order is reset to 0 whenever showRecipientsSection is anything but 1,
				// including null.
				if(preference.clientEmailTemplatePref() != null)
					if(!new Integer(1).equals(preference.clientEmailTemplatePref().showRecipientsSection()))
						preference.clientEmailTemplatePref().setRecipientsDisplayOrder(new Integer(0));
				if(preference.techEmailTemplatePref() != null)
					if(!new Integer(1).equals(preference.techEmailTemplatePref().showRecipientsSection()))
						preference.techEmailTemplatePref().setRecipientsDisplayOrder(new Integer(0));
			}
		}
	}

	public void updateDataToVersion9_2_0_2() {
		_logger.info("Updating to version 9.2.0.2");
		status.setStatus("Updating to version 9.2.0.2...");
		if(!isInitializingDatabase()) {
			
			NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
			EOFetchSpecification fetchSpec;
			for (Preference preference : preferences) {
				// Counts tasks for this subscriber that are scheduled and not deleted, treating a
				// null deleted flag as not deleted.
				EOQualifier qual = ERXQ.and(new EOQualifier[] { ERXQ.or(new EOQualifier[]{ERXQ.equals("deleted", new Integer(0)), ERXQ.isNull("deleted")}), 
						ERXQ.equals("subscriberId", preference.subscriber().id()), ERXQ.equals("scheduled", new Integer(1)) });
				fetchSpec = new EOFetchSpecification("Task", qual, null);
				NSArray<Task> scheduledTasks = ec.objectsWithFetchSpecification(fetchSpec);
				// One admin message is sent per subscriber, however many scheduled tasks it has.
				if(scheduledTasks.count()>0) {
					MessageCreator.newAdminMessage(ec, preference.subscriber(), "As of version 9.2.0.2, the scheduling settings for Tasks have been changed to provide greater "
						+ "flexibility. Unfortunately, it is necessary to reschedule any previously scheduled tasks. Please go to [b]Tickets > Task Manager[/b] and reschedule your scheduled tasks.");
				}
			}
			ec.saveChanges();
		}
	}

	/**
	 * Runs even while the database is initializing. Only null greetings are filled, so empty or
	 * edited text is kept.
	 */
	public void updateDataToVersion9_1_22() {
		_logger.info("Updating to version 9.1.22");
		status.setStatus("Updating to version 9.1.22...");
		NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		for (Preference preference : preferences) {
			if(preference.emailGreetingApprovedTicket() == null)
				preference.setEmailGreetingApprovedTicket("Ticket <ticket_id> has been approved. You can check the status at\n\n\t<login_url>\n");
			if(preference.emailGreetingDeniedTicket() == null)
				preference.setEmailGreetingDeniedTicket("Ticket <ticket_id> has been denied. You can check the status at\n\n\t<login_url>\n");
		}
		ec.saveChanges();
	}
	
	public void updateDataToVersion9_1_21() {
		_logger.info("Updating to version 9.1.21");
		status.setStatus("Updating to version 9.1.21...");
		if(!isInitializingDatabase()) {
			NSArray<EmailAccount> accounts = EOUtilities.objectsForEntityNamed(ec, "EmailAccount");
			for (EmailAccount emailAccount : accounts) {
				// Enabled accounts now require confirmation. Their current settings are recorded
				// as the confirmed ones, so they stay counted as confirmed.
				if(emailAccount.emailEnabledBoolean()) {
					emailAccount.setConfirmationNeededToEnable(new Integer(1));
					emailAccount.setConfirmedAccountSettings(emailAccount.accountSettingsStr());
				}
			}
			ec.saveChanges();
		}
	}
	
	/**
	 * Both texts keep <ticket_id> as a placeholder token.
	 */
	public static String DEFAULT_CONFIRM_RESOLUTION_MSG = "Send this message to confirm that Ticket <ticket_id> was resolved.";
	public static String DEFAULT_REJECT_RESOLUTION_MSG = "REPLACE THIS TEXT WITH YOUR NOTE FOR TICKET <ticket_id>. Do not include your signature. The ticket will be re-opened.";
	
	public void updateDataToVersion9_1_20() {
		_logger.info("Updating to version 9.1.20");
		status.setStatus("Updating to version 9.1.20...");
		NSArray<Preference> preferences = EOUtilities.objectsForEntityNamed(ec, "Preference");
		// Unlike the greeting update, these are overwritten for every preference, whether or not a
		// value was already set.
		for (Preference aPreference : preferences) {
			aPreference.setClientEmailConfResMessage(DEFAULT_CONFIRM_RESOLUTION_MSG);
			aPreference.setClientEmailRejectResMessage(DEFAULT_REJECT_RESOLUTION_MSG);
		}
		ec.saveChanges();
	}

	public void updateDataToVersion9_1_6() {
		_logger.info("Updating to version 9.1.6");
		status.setStatus("Updating to version 9.1.6...");
		NSArray<ReportSchedule> reportSchedules = EOUtilities.objectsForEntityNamed(ec, "ReportSchedule");
		for (ReportSchedule aSchedule : reportSchedules) {
			// Reads the raw stored value so that null can be told apart from false. Only null
			// becomes enabled; an explicit false is kept.
			if(aSchedule.storedValueForKey("enabled") == null)
				aSchedule.setEnabledBoolean(true);
		}
		ec.saveChanges();
	}
}
