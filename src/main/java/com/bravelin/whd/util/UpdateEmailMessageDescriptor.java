/*
 * Describes the email sent when a job ticket is updated. It chooses client templates and suffixes
 * by the simple-client-email-style preference, builds localized subjects keyed by the ticket's
 * status, and works out cc, bcc and SMS recipients. Recipients come from the ticket's defaults
 * unless override settings were set at construction; then only the override's listed addresses are
 * used. The cc and bcc lists are built on first request and cached, while subclasses supply the
 * primary recipients through toRecipients.
 */
package com.bravelin.whd.util;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.StatusType;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public abstract class UpdateEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor {

	private static Logger _logger = LoggerUtils.getLogger(UpdateEmailMessageDescriptor.class);
	
	
	public UpdateEmailMessageDescriptor(JobTicket aJobTicket,HelpdeskUser currentUser,String clientSecondaryAddr) {
		// Passes no override and no show-only recipients, so cc and bcc follow the ticket's
		// defaults.
		this(aJobTicket,currentUser,clientSecondaryAddr,false,null,null);
	}
	
	public UpdateEmailMessageDescriptor(JobTicket aJobTicket,HelpdeskUser currentUser,String clientSecondaryAddr,boolean overrideRecipients,EmailRecipientSettings emailRecipientsOverride,NSArray recipientsToShowButNotSendTo) {
		super(aJobTicket.preference(),aJobTicket,currentUser);
		_clientSecondaryAddr = clientSecondaryAddr;
		// Null becomes the shared empty array, so recipientsToShowButNotSendTo never returns null.
		_recipientsToShowButNotSendTo = (recipientsToShowButNotSendTo == null) ? NSArray.EmptyArray : recipientsToShowButNotSendTo;
		// When overrideRecipients is false, the override field stays null even if settings were
		// passed, and ticket defaults apply.
		if(overrideRecipients) {
			// With no settings given, a fallback is built from all-false flags and null address
			// lists; a non-null override is what makes ccRecipients and bccRecipients skip ticket
			// defaults.
			_emailRecipientsOverride = emailRecipientsOverride == null ? new EmailRecipientSettings(false,false,false,false,false,false,false,null,null,null) : emailRecipientsOverride;
		}
	}
	
	public String templateNameForClients() {
		if(preference().useSimpleClientEmailStyle()) {
			return "SimpleTicketUpdateClientMessage";
		}
		return super.templateNameForClients();
	}


	public String templateNameForCcClients() {
		if(preference().useSimpleClientEmailStyle()) {
			return "SimpleTicketUpdateClientMessage";
		}
		return super.templateNameForCcClients();
	}


	/**
	 * In simple style, clients get the HTML suffix in place of the plain-HTML one.
	 */
	public String templateSuffixForClientPlainHtml() {
		if(preference().useSimpleClientEmailStyle()) {
			return templateSuffixForHtml();
		}
		return templateSuffixForPlainHtml();
	}
	
	
	// instance vars
	
	private EmailRecipientSettings _emailRecipientsOverride = null;
	public EmailRecipientSettings emailRecipientsOverride() {
		return _emailRecipientsOverride;
	}
	
	private String _clientSecondaryAddr;
	public String clientSecondaryAddress() {
		return _clientSecondaryAddr;
	}

	private boolean _isRequestFromDaemon = false;
	public boolean isRequestFromDaemon() {
		return _isRequestFromDaemon;
	}

	/** recipients to display on the email message, but not actually send to 
	 * */
	private NSArray _recipientsToShowButNotSendTo;
	public NSArray recipientsToShowButNotSendTo() {
		return _recipientsToShowButNotSendTo;
	}

	public String emailTypeStr() {
		// The result is "Updated-" followed by the default custom label for "lbl.ticket".
		String ticketLbl = EmailMessageDescriptorUtils.defaultCustomLabelForKey("lbl.ticket");
		return "Updated-" + ticketLbl;
	}
	
	private boolean _hideUpdateFromClient = false;
	public boolean hideUpdateFromClient() {
		return _hideUpdateFromClient;
	}
	
	public void setHideUpdateFromClient(boolean value) {
		_hideUpdateFromClient = value;
	}
	
	public boolean isRequestFromDaemom() {
		return _isRequestFromDaemon;
	}
	
	public void setIsRequestFromDaemon(boolean value) {
		_isRequestFromDaemon = value;
	}

	public String clientSubject() {
		return _subjectForLabelKeyBaseAndJobTicket("email.msg.updated.subject.client",jobTicket(),clientLocale());
	}
	
	public String ccClientSubject() {
		// Cc clients get the same subject as the primary client.
		return clientSubject();
	}

	public String techSubject() {
		return _subjectForLabelKeyBaseAndJobTicket("email.msg.updated.subject.tech",jobTicket(),techLocale());
	}
	
	public String techSmsSubject() {
		return _subjectForLabelKeyBaseAndJobTicket("email.msg.updated.subject.sms",jobTicket(),techLocale());
	}


	
	// - Subject Formatting Helper Methods
	private String _subjectForLabelKeyBaseAndJobTicket(String keyBase,JobTicket aJobTicket,ULocale locale) {
		// Resolves the status-dependent label, then fills in basic ticket variables.
		String subject = _subjectLabelForStatusType(keyBase,aJobTicket.statustype(),locale);
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject,aJobTicket);
		return subject;
	}
	
	/**
	 * Lookup order is keyBase plus "." plus the status type name, then keyBase plus open, closed,
	 * resolved or cancelled, then the bare keyBase. For example, "email.msg.updated.subject.tech"
	 * with an open status whose name has no label tries that name first, then
	 * "email.msg.updated.subject.tech.open".
	 */
	private String _subjectLabelForStatusType(String keyBase,StatusType statusType,ULocale locale) {
		String subjectValue = null;
		if(statusType!=null) {
			final String statusLabelExt = jobTicket().statustype().statusTypeName();
			subjectValue = EmailMessageDescriptorUtils.customLabelForKey(keyBase + "." + statusLabelExt,locale);
			
			if(subjectValue == null) {
				String statusLabelExt2 = null;
				
				// The checks run in order and the first true one wins, so a status that is both
				// open and closed maps to "open".
				if(jobTicket().statustype().isOpenStatusType()) {
					statusLabelExt2 = "open";
				}
				
				else if(jobTicket().statustype().isClosedStatusType()) {
					statusLabelExt2 = "closed";
				}
				
				else if(jobTicket().statustype().promptForResolutionConfirmationBoolean()) {
					statusLabelExt2 = "resolved";
				}
				
				else if(jobTicket().statustype().isCancelledStatusType()) {
					statusLabelExt2 = "cancelled";
				}
				
				if(statusLabelExt2!=null) {
					subjectValue = EmailMessageDescriptorUtils.customLabelForKey(keyBase + "." + statusLabelExt2,locale);
				}				
			}
		}
		if(subjectValue == null) {
			subjectValue = EmailMessageDescriptorUtils.customLabelForKey(keyBase,locale);
		}		
		// Returns an empty string rather than null when no label exists at any level.
		return subjectValue == null ? "" : subjectValue;
	}

	/**
	 * Subclasses supply the primary recipients; smsRecipients reads its techs from here.
	 */
	public abstract HelpdeskEmailRecipients toRecipients();
	
	private HelpdeskEmailRecipients _ccRecipients = null;
	public HelpdeskEmailRecipients ccRecipients() {
		// Built once; changes to hideUpdateFromClient or the override after the first call have no
		// effect on the cached list.
		if(_ccRecipients==null) {
			EmailRecipientSettings recipientsOverride = emailRecipientsOverride();
			if(recipientsOverride == null) {
				// The client cc list is included only when the update is not hidden and the
				// utility allows it for this user and ticket.
				boolean sendToClientCcList = !hideUpdateFromClient() && EmailMessageDescriptorUtils.shouldSendToClientCcListGivenCurrentUserAndTicket(currentUser(),jobTicket());
				_ccRecipients = EmailMessageDescriptorUtils.ccRecipientsForTicket(jobTicket(),sendToClientCcList);
				
				if(currentUser() != null) {
					// Drops the current user from the default cc list.
					_ccRecipients.removeUser(currentUser());
				}
			}
			else {
				// Only the override's explicit addresses are added, tech cc first, then client cc;
				// ticket defaults are ignored.
				_ccRecipients = new HelpdeskEmailRecipients();
				if(recipientsOverride.sendCarbonCopy) {
					_ccRecipients.addRecipients(jobTicket().editingContext(),preference(),recipientsOverride.ccAddressesForTech);
				}
				if(recipientsOverride.sendToClientCc) {
					_ccRecipients.addRecipients(jobTicket().editingContext(),preference(),recipientsOverride.ccAddressesForClient);
				}
			}
		}
		return _ccRecipients;
	}
	
	private HelpdeskEmailRecipients _bccRecipients = null;
	public HelpdeskEmailRecipients bccRecipients() {
		if(_bccRecipients == null) {
			EmailRecipientSettings recipientsOverride = emailRecipientsOverride();
			if(recipientsOverride == null) {
				// Default bcc addresses come from the ticket, minus the current user when one is
				// set.
				_bccRecipients = EmailMessageDescriptorUtils.bccRecipientsForTicket(jobTicket());
				if(currentUser() != null) {
					_bccRecipients.removeUser(currentUser());
				}
			}
			else {
				_bccRecipients = new HelpdeskEmailRecipients();
				if(recipientsOverride.sendBccEmail) {
					_bccRecipients.addRecipients(jobTicket().editingContext(),jobTicket().preference(),recipientsOverride.bccAddresses);
				}
			}
		}
		// Logs on every call, cached or not.
		_logger.debug("UpdateEmailMessageDescriptor.bccRecipients(): " + _bccRecipients);
		return _bccRecipients;
	}
	
	public HelpdeskEmailRecipients smsRecipients() {
		// Recomputed on each call by filtering the subclass's primary tech recipients by the
		// ticket's priority type.
		return EmailMessageDescriptorUtils.smsTechsForPriority(this.toRecipients().techs(),jobTicket().prioritytype());
	}

}
