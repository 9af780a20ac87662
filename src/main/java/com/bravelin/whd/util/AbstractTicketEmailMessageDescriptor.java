/*
 * Specializes the base descriptor for messages about one ticket. It binds the ticket under
 * "aJobTicket" for templates and selects the ticket-update template names. After a send,
 * doPostProcessingForEmailResults ends the flow when the results are non-empty: it builds a
 * HistoryEntry in the ticket's editing context, stamps the ticket's last email send date and
 * saves. That same date is returned as the embeddable attachments cutoff, so each recorded send
 * moves the cutoff forward for later messages. The reply-to address and the client locale prefer
 * data from the ticket, and fall back to subscriber defaults or to the ticket's reporting client.
 */
package com.bravelin.whd.util;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.HistoryEntryProvider;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public abstract class AbstractTicketEmailMessageDescriptor extends AbstractEmailMessageDescriptor {

	private static Logger _logger = LoggerUtils.getLogger( AbstractTicketEmailMessageDescriptor.class );

	private static final String TEMPLATE_NAME_FOR_CLIENTS = "TicketUpdateClientMessage";
	public static final String SIMPLE_TEMPLATE_NAME_FOR_CLIENTS = "SimpleTicketUpdateClientMessage";
	private static final String TEMPLATE_NAME_FOR_CC_CLIENTS = "ClientCCMessage";
	private static final String TEMPLATE_NAME_FOR_TECHS = "TicketUpdateTechMessage";
	private static final String TEMPLATE_NAME_FOR_SMS = "TicketUpdateTechSMSMessage";

	private JobTicket _ticket;
	/**
	 * May be null, as in the subclasses shown. It becomes the creator of the history entry written
	 * after sending.
	 */
	private HelpdeskUser _currentUser;

	public AbstractTicketEmailMessageDescriptor( Preference aPreference, JobTicket aTicket, HelpdeskUser currentUser ) {
		super( aPreference );
		_ticket = aTicket;
		_currentUser = currentUser;
	}

	public JobTicket jobTicket() {
		return _ticket;
	}

	public HelpdeskUser currentUser() {
		return _currentUser;
	}

	/**
	 * Replaces the base's empty bindings. Subclasses that add bindings clone this dictionary so
	 * that "aJobTicket" is kept.
	 */
	public NSDictionary templateBindings() {
		return new NSDictionary( _ticket, "aJobTicket" );
	}

	public String templateNameForClients() {
		return TEMPLATE_NAME_FOR_CLIENTS;
	}

	public String templateNameForCcClients() {
		return TEMPLATE_NAME_FOR_CC_CLIENTS;
	}

	public String templateNameForTechs() {
		return TEMPLATE_NAME_FOR_TECHS;
	}

	public String templateNameForSms() {
		return TEMPLATE_NAME_FOR_SMS;
	}

	/**
	 * Passed as the flag to recipientNamesToHtmlString when the entry text is built.
	 */
	private static final boolean _PERSONAL_NAME_ONLY = true;

	public void doPostProcessingForEmailResults( EmailResults emailResults ) {
		// If the email was sent, create a history entry for it.
		if ( ! emailResults.isEmpty() ) {
			// The entry is built first and the send date stamped second, so that one saveChanges
			// commits both.
			_createTicketEmailHistoryEntry( jobTicket().editingContext(),
											jobTicket(),
											emailResults,
											emailTypeHistoryStr(),
											currentUser() );

			jobTicket().setLastEmailSendDate( new NSTimestamp() );

			// A failed save is caught and logged, not rethrown, so the caller of the
			// post-processing never sees the failure.
			try {
				jobTicket().editingContext().saveChanges();
			} catch ( Exception e ) {
				// A failed save is only logged as a warning.
				_logger.warn( "EmailMessageController.sendTicketMessageAndSaveHistory: Could not save e-mail history entry", e );
			}
		}
	}

	/**
	 * For example, the emailTypeStr "Alert" gives "Alert E-Mail".
	 */
	protected String emailTypeHistoryStr() {
		return emailTypeStr() + " E-Mail";
	}

	/**
	 * Only inserts into the editing context and does not save; doPostProcessingForEmailResults
	 * commits it.
	 */
	private static void _createTicketEmailHistoryEntry( EOEditingContext ec,
														JobTicket aJobTicket,
														EmailResults emailResults,
														String emailTypeStr,
														HelpdeskUser user )
	{
		HistoryEntry aHistoryEntry = new HistoryEntry();
		ec.insertObject( aHistoryEntry ); // Must insert before setting relationships.
		aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey( aJobTicket, "jobticket" );
		aHistoryEntry.setType( _historyTypeForEmailResults( emailResults ) );
		aHistoryEntry.setEntryText( _entryTextForEmailResultsAndType( emailResults, emailTypeStr ) );
		aHistoryEntry.setDetailText( _detailForEmailResults( emailResults ) );
		aHistoryEntry.setDate( new NSTimestamp() );
		aHistoryEntry.setCreator( user );
	}

	private static Integer _historyTypeForEmailResults( EmailResults emailResults ) {
		// A single error anywhere in the results marks the entry as EMAIL_WITH_ERROR instead of
		// EMAIL.
		if ( emailResults.encounteredErrors() ) {
			return HistoryEntryProvider.EMAIL_WITH_ERROR;
		}
		return HistoryEntryProvider.EMAIL;
	}

	private static String _entryTextForEmailResultsAndType( EmailResults emailResults, String emailTypeStr ) {
		String str;

		if ( emailResults.isEmpty() ) {
			str = "Attempt to send " + emailTypeStr + " with no recipients";
		} else {
			// The to and cc addresses are merged on a mutable clone, so emailResults' own to array
			// is not appended to. The bcc addresses are not listed. With one to and one cc
			// address, the text reads "Alert E-Mail sent to " followed by both names.
			NSMutableArray<InternetAddress> toRecipientsAddresses = emailResults.toRecipients().mutableClone();
			toRecipientsAddresses.addObjectsFromArray( emailResults.ccRecipients() );
			if ( ! MDSUtils.isEmptyOrNullArray( toRecipientsAddresses ) ) {
				str = emailTypeStr + " sent to ";
				str += EmailUtils.recipientNamesToHtmlString( toRecipientsAddresses, _PERSONAL_NAME_ONLY );
			} else {
				// Results that are non-empty but hold no to or cc addresses are recorded as a
				// failed attempt.
				str = "Attempt to send " + emailTypeStr + " failed";
			}
		}

		return str;
	}

	private static String _detailForEmailResults( EmailResults emailResults ) {
		return emailResults.resultsToHtmlString( false );
	}

	/**
	 * The ticket's email account supplies the reply-to address: its own address when the
	 * preference allows ticket replies, otherwise its SMTP server's address. The subscriber's
	 * default SMTP server is used when there is no ticket, no account, or the chosen source yields
	 * null.
	 */
	public InternetAddress replyToInternetAddress() {
		InternetAddress replyToAddress = null;

		if ( jobTicket() != null ) {
			EmailAccount emailAccountForTicket = jobTicket().associatedEmailAccount();
			if ( emailAccountForTicket != null ) {
				if ( preference().allowTicketRepliesBoolean() ) {
					replyToAddress = emailAccountForTicket.replyToInternetAddress();
				} else {
					replyToAddress = emailAccountForTicket.smtpServer().replyToInternetAddress();
				}
			}
		}

		if ( replyToAddress == null ) {
			SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber( preference().subscriber() );
			replyToAddress = smtpServer.replyToInternetAddress();
		}

		return replyToAddress;
	}

	public NSTimestamp embeddableAttachmentsCutoffDate() {
		return jobTicket().lastEmailSendDate();
	}
	
	/**
	 * Unlike the base version, with two or more clients this returns the locale of the ticket's
	 * reporting client. A single client still gives that client's locale. A null ticket gives null
	 * even when there is exactly one client, because the ticket is checked before the count.
	 */
	@Override
	protected ULocale clientLocale() {
		HelpdeskEmailRecipients recipients = toRecipients();
		if (recipients == null) {
			return null;
		}
		NSArray<Client> clients = recipients.clients();
		if (MDSUtils.isEmptyOrNullArray(clients)) {
			return null;
		}
		JobTicket jobTicket = jobTicket();
		if (jobTicket == null) {
			return null;
		}
		if (clients.count() == 1) {
			return clients.lastObject().locale();
		}
		Client client = jobTicket.clientReporter();
		return (client == null) ? null : client.locale();
	}

}
