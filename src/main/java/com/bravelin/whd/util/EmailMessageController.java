package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.EmailAttachment;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * EmailMessageController is used to send email
 * through a configured {@link SmtpServer}.
 */
public class EmailMessageController {

	protected static Logger _logger = LoggerUtils.getLogger(EmailMessageController.class);

	/**
	 * Sends emails for a particular EmailMessageDescriptor
	 * using the given SMTP server.
	 * @param messageDescriptor {@link EmailMessageDescriptor} for the
	 * 	message(s) you wish to send.
	 * @param smtpServer {@link SmtpServer} to send the email through.
	 * @return {@link EmailResults} detailing the success
	 *  (or failure) of the attempt to send messages.
	 *  @see #sendMessagesForDescriptor(EmailMessageDescriptor, SmtpServer, boolean)
	 */
	public static EmailResults sendMessagesForDescriptor(
			EmailMessageDescriptor messageDescriptor,
			SmtpServer smtpServer) {
		// Delegates with the block-email preference honored.
		return sendMessagesForDescriptor(
				messageDescriptor,
				smtpServer,
				false);
	}

	/**
	 * Sends emails for a particular EmailMessageDescriptor
	 * using the given SMTP server.
	 * @param messageDescriptor {@link EmailMessageDescriptor} for the
	 * 	message(s) you wish to send.
	 * @param smtpServer {@link SmtpServer} to send the email through.
	 * @param ignoreBlockEmailPref If true, the block-email
	 *  preference is ignored when creating the messages.
	 * @return {@link EmailResults} detailing the success
	 *  (or failure) of the attempt to send messages.
	 */
	public static EmailResults sendMessagesForDescriptor(
			EmailMessageDescriptor messageDescriptor,
			SmtpServer smtpServer,
			boolean ignoreBlockEmailPref) {
		EmailResults emailResults = new EmailResults();

		// Create a configured mail Session from the SMTP Server
		Session mailSession = EmailUtils.newMailSessionForSmtpServer(smtpServer);

		// Create the e-mail messages that need to be sent
		HelpdeskEmailFactory emailFactory = new HelpdeskEmailFactory(mailSession, smtpServer);
		// The same results object is passed to message creation and then to sending, so it
		// collects outcomes from both steps.
		NSArray<Message> messages = emailFactory.createMessages(
				messageDescriptor, emailResults, ignoreBlockEmailPref);

		// Send the messages
		_sendMessages(
				mailSession,
				messageDescriptor,
				smtpServer,
				messages,
				emailResults
		);
		
		// Let the EmailMessageDescriptor do something with
		// our results:
		messageDescriptor.doPostProcessingForEmailResults(emailResults);

		return emailResults;
	}

	/**
	 * Sends a generic e-mail with the given recipients, subject, message, and attachments.
	 * 
	 * @param from  not used
	 * @param friendlyFrom not used
	 * @param toAddresses {@link NSArray} of e-mail addresses to be the to recipients
	 * @param ccAddresses  {@link NSArray} of addresses to be the cc recipients
	 * @param bccAddresses  {@link NSArray} of addresses to be the bcc recipients
	 * @param subject   {@link String} subject of the e-mail
	 * @param contentString  {@link String} the message
	 * @param attachments  {@link NSArray} of {@link EmailAttachment}s to attach to the e-mail
	 * @param charset  not used
	 * @param smtpServer  {@link SmtpServer} to send the e-mail, which must have a valid outgoing SMTP server
	 * @param ignoreBlockEmailPref  if true, the block-email preference is ignored
	 * @return {@link EmailResults} from attempting to send the e-mail
	 * @throws MessagingException  if there is an error creating or sending the mail
	 * @throws MailDeliveryException  If there is an error delivering the message
	 */
	public static EmailResults composeGenericEmail(
			String from,
			String friendlyFrom,
			NSArray<String> toAddresses,
			NSArray<String> ccAddresses,
			NSArray<String> bccAddresses,
			String subject,
			String contentString,
			NSArray<EmailAttachment> attachments,
			String charset,
			SmtpServer smtpServer,
			boolean ignoreBlockEmailPref) throws MDSMailDelivery.MailDeliveryException, MessagingException {

		Preference preference = smtpServer.preference();
		
		// Null address lists become an empty string. Others are joined with commas, so ["a@x",
		// "b@y"] becomes "a@x,b@y". SMS recipients are always empty, and from, friendlyFrom and
		// charset are not passed on.
		EmailMessageDescriptor messageDescriptor = new GenericEmailMessageDescriptor(
				preference,
				"E-Mail",
				subject,
				contentString,
				attachments,
				new HelpdeskEmailRecipients(preference.editingContext(), preference, (toAddresses == null ? "" : toAddresses.componentsJoinedByString(",")), null),
				new HelpdeskEmailRecipients(preference.editingContext(), preference, (ccAddresses == null ? "" : ccAddresses.componentsJoinedByString(",")), null),
				new HelpdeskEmailRecipients(preference.editingContext(), preference, (bccAddresses == null ? "" : bccAddresses.componentsJoinedByString(",")), null),
				HelpdeskEmailRecipients.EMPTY_RECIPIENTS );

		return sendMessagesForDescriptor(messageDescriptor, smtpServer, ignoreBlockEmailPref);

	}

	/**
	 * Sends a generic e-mail with the given recipients, subject and message.
	 * 
	 * @param from  not used
	 * @param friendlyFrom not used
	 * @param toAddresses {@link NSArray} of e-mail addresses to be the to recipients
	 * @param ccAddresses  {@link NSArray} of addresses to be the cc recipients
	 * @param bccAddresses  {@link NSArray} of addresses to be the bcc recipients
	 * @param subject   {@link String} subject of the e-mail
	 * @param contentString  {@link String} the message
	 * @param charset  not used
	 * @param smtpServer  {@link SmtpServer} to send the e-mail, which must have a valid outgoing SMTP server
	 * @return {@link EmailResults} from attempting to send the e-mail
	 * @throws MessagingException  if there is an error creating or sending the mail
	 * @throws MailDeliveryException  If there is an error delivering the message
	 */
	public static EmailResults composeGenericEmail(
			String from,
			String friendlyFrom,
			NSArray<String> toAddresses,
			NSArray<String> ccAddresses,
			NSArray<String> bccAddresses,
			String subject,
			String contentString,
			String charset,
			SmtpServer smtpServer ) throws MDSMailDelivery.MailDeliveryException, MessagingException {

		// Delegates with the block-email preference honored.
		return composeGenericEmail(from, friendlyFrom, toAddresses, ccAddresses, bccAddresses, subject, contentString, charset, smtpServer, false);
	}

	/**
	 * Sends a generic e-mail with the given recipients, subject and message.
	 * 
	 * @param from  not used
	 * @param friendlyFrom not used
	 * @param toAddresses {@link NSArray} of e-mail addresses to be the to recipients
	 * @param ccAddresses  {@link NSArray} of addresses to be the cc recipients
	 * @param bccAddresses  {@link NSArray} of addresses to be the bcc recipients
	 * @param subject   {@link String} subject of the e-mail
	 * @param contentString  {@link String} the message
	 * @param charset  not used
	 * @param smtpServer  {@link SmtpServer} to send the e-mail, which must have a valid outgoing SMTP server
	 * @param ignoreBlockEmailPref  if true, the block-email preference is ignored
	 * @return {@link EmailResults} from attempting to send the e-mail
	 * @throws MessagingException  if there is an error creating or sending the mail
	 * @throws MailDeliveryException  If there is an error delivering the message
	 */
	public static EmailResults composeGenericEmail(
			String from,
			String friendlyFrom,
			NSArray<String> toAddresses,
			NSArray<String> ccAddresses,
			NSArray<String> bccAddresses,
			String subject,
			String contentString,
			String charset,
			SmtpServer smtpServer,
			boolean ignoreBlockEmailPref ) throws MDSMailDelivery.MailDeliveryException, MessagingException {

		// Delegates with null attachments.
		return composeGenericEmail(from, friendlyFrom, toAddresses, ccAddresses, bccAddresses, subject, contentString, null, charset, smtpServer, ignoreBlockEmailPref);
	}

	/**
	 * Opens a transport, sends each message and records the outcome
	 * in the given {@link EmailResults}. If no transport can be opened,
	 * all descriptor recipients are recorded as failed.
	 */
	private static void _sendMessages(
			Session mailSession,
			EmailMessageDescriptor descriptor,
			SmtpServer smtpServer,
			NSArray<Message> messages,
			EmailResults emailResults) {
		
		// With no messages, no transport is opened and the results get neither recipients nor
		// exceptions from sending.
		if (messages != null && messages.count() > 0) {
			Transport transport = null;
			try {
				try {
					transport = EmailUtils.newConnectedMailTransportForSessionAndSmtpServer(
							mailSession,
							smtpServer);
				}
				catch (MessagingException e) {
					if (transport != null)
						try { transport.close(); } catch (MessagingException e2) {
							_logger.error("SurveyInvitationCreator._sendMessagesForSurveyResponses(): could not close transport", e2); }
					_logger.error("Error while attempting to open transport: " + e, e);
					// Converting to CouldNotCreateTransportException skips the whole send loop and
					// lands in the outer handler, which marks every descriptor recipient as
					// failed.
					throw new CouldNotCreateTransportException(
							"Could not create transport for E-Mail messages: " +
							MDSUtils.beautifiedMessageForThrowable(e));
				}

				// Send our e-mail messages if we have any to send.
				Enumeration messagesEnum = messages.objectEnumerator();
				while (messagesEnum.hasMoreElements()) {
					// The cast requires the factory to produce MDSMimeMessage instances. No
					// handler in this loop catches a ClassCastException.
					MDSMimeMessage aMessage = (MDSMimeMessage)messagesEnum.nextElement();
					try {
						// Recipients are added to the results only after the send returns without
						// an exception.
						sendMessageToAllRecipients(transport, aMessage);
						try {
							if (aMessage.isSms()) {
								// For SMS messages the TO addresses count as SMS recipients, not
								// TO recipients.
								emailResults.addToSmsRecipients(new NSArray(aMessage.getRecipients(Message.RecipientType.TO)));
							}
							else {
								emailResults.addToToRecipients(new NSArray<InternetAddress>(aMessage.getRecipients(Message.RecipientType.TO)));
							}
							emailResults.addToCcRecipients(new NSArray(aMessage.getRecipients(Message.RecipientType.CC)));
							emailResults.addToBccRecipients(new NSArray(aMessage.getRecipients(Message.RecipientType.BCC)));
						}
						catch (MessagingException e) {
							// A failure to read recipients after a successful send is rethrown as
							// a different type so the MessagingException handler below does not
							// record an already-sent message as failed.
							throw new CouldNotPullRecipientsFromMessageException(e.toString());
						}
					}
					catch (MessagingException e) {
						_addResultsFromMessagingExceptionToEmailResults(transport, aMessage, e, emailResults);
					}
					catch (CouldNotPullRecipientsFromMessageException e) {
						// The message was sent, but its recipients are missing from the results.
						_logger.warn("EmailMessageController.sendMessages(): Could not pull recipients from message "
								+ "while attempting to build Email Results" + e);
					}
				}
			}
			catch (CouldNotCreateTransportException e) {
				// Recipients from all four descriptor lists, including SMS, are recorded against
				// the one transport exception. An address in more than one list appears more than
				// once.
				NSMutableArray affectedRecipients = new NSMutableArray();
				affectedRecipients.addObjectsFromArray(descriptor.toRecipients().allAddresses());
				affectedRecipients.addObjectsFromArray(descriptor.ccRecipients().allAddresses());
				affectedRecipients.addObjectsFromArray(descriptor.bccRecipients().allAddresses());
				affectedRecipients.addObjectsFromArray(descriptor.smsRecipients().allAddresses());
				_logger.warn("Could not send message to " + affectedRecipients);
				emailResults.addToExceptions(e, affectedRecipients);
			}
			finally {
				// Runs on every path, so the transport is closed after both successful and failed
				// sends.
				if (transport != null)
					try { transport.close(); } catch (MessagingException e) {
						_logger.error("SurveyInvitationCreator._sendMessagesForSurveyResponses(): could not close transport", e); }
			}
		}
	}

	public static void sendMessageToAllRecipients(Transport aTransport, Message aMessage)
		throws MessagingException {
		if (aTransport != null) {
			if (aMessage != null) {
				// Reconnects if the connection dropped between messages in the same loop.
				if (!aTransport.isConnected()) {
					_logger.warn("Mail transport is disconnected. Attempting to reconnect...");
					aTransport.connect();
				}
				// Sends to every recipient in the message, including BCC, in one call.
				aTransport.sendMessage(aMessage, aMessage.getAllRecipients());
			}
			else {
				throw new MessagingException("message was null");
			}
		}
		else {
			throw new MessagingException("transport was null");
		}
	}

	/**
	 * Records the outcome of a failed send in the given {@link EmailResults}
	 * and retries valid addresses that were not sent to.
	 */
	private static void _addResultsFromMessagingExceptionToEmailResults(
			Transport transport,
			MDSMimeMessage aMessage,
			MessagingException messagingEx,
			EmailResults emailResults) {
		if (messagingEx instanceof SendFailedException) {
			SendFailedException e = (SendFailedException)messagingEx;
			Address[] validSentAddresses		= e.getValidSentAddresses();
			Address[] validUnsentAddresses		= e.getValidUnsentAddresses();
			Address[] invalidAddresses			= e.getInvalidAddresses();
			if (validSentAddresses != null) {
				if (aMessage.isSms()) {
					emailResults.addToSmsRecipients(new NSArray(validSentAddresses));
				}
				else {
					// Valid sent addresses of a non-SMS message are all recorded as TO, even if
					// they were originally CC or BCC.
					emailResults.addToToRecipients(new NSArray<InternetAddress>(validSentAddresses));
				}
			}
			if (invalidAddresses != null) {
				String errorMsg = "Invalid address";
				Exception nestedException = e.getNextException();
				if (nestedException != null) {
					errorMsg += ": " + nestedException;
				}
				_logger.error("EmailMessageController._addResultsFromMessagingExceptionToEmailResults(): " +
						"An exception occurred with invalid addresses: " + e +
						" Addresses = " + new NSArray(invalidAddresses), e);
				// Invalid addresses are recorded under a new exception whose text carries the
				// nested cause, for example "Invalid address: " followed by the next exception.
				emailResults.addToExceptions(new Exception(errorMsg),new NSArray(invalidAddresses));
			}
			// Only one retry is made. A second failure is recorded, not retried.
			if (validUnsentAddresses != null && validUnsentAddresses.length > 0) {
				_logger.warn("EmailMessageController._addResultsFromMessagingExceptionToEmailResults(): " +
						"Some addresses were valid but failed to send. Trying to send again...");
				_trySendingMessageToValidAddressesAgain(
						transport,
						aMessage, new NSArray(validUnsentAddresses),
						emailResults);
			}
		}
		else {
			// Any failure other than SendFailedException gives no per-address breakdown, so every
			// intended recipient is recorded as failed with the original exception.
			NSArray intendedRecipients = null;
			try {
				intendedRecipients = new NSArray(aMessage.getAllRecipients());
			} catch (AddressException e) {
				_logger.warn("EmailMessageController: " + e, e);
				emailResults.addToExceptions(e,null);
			} catch (MessagingException e) {
				_logger.warn("EmailMessageController.sendMessages(): " +
						"Could not pull recipients from message while attempting to build Email Results: " + e, e);
			}
			if (intendedRecipients != null) {
				emailResults.addToExceptions(messagingEx, intendedRecipients);
			}
			_logger.error("Could not send message: ",messagingEx);
		}
	}

	/**
	 * Resends the message once to the given valid but unsent addresses,
	 * keeping each address in its original recipient type.
	 */
	private static void _trySendingMessageToValidAddressesAgain(
			Transport transport, MDSMimeMessage message, NSArray validUnsentAddresses, EmailResults emailResults) {
		try {
			// The retry rewrites this message's TO, CC and BCC in place, so only the valid unsent
			// addresses get it again. Already-sent and invalid addresses are dropped and receive
			// no duplicate. The message stays modified afterwards, whether or not the retry
			// succeeds.
			NSMutableArray toRecipients	= new NSMutableArray();
			NSMutableArray ccRecipients	= new NSMutableArray();
			NSMutableArray bccRecipients = new NSMutableArray();
			// Classification must happen before setRecipients below replaces the headers, because
			// it reads the original TO, CC and BCC lists.
			_divideUnsentAddressesAmongToAndCcRecipients(message,
					validUnsentAddresses,
					toRecipients,
					ccRecipients,
					bccRecipients);
			// Every address is assigned a type, with TO as the fallback, so this holds whenever
			// the caller passed a non-empty list.
			if (toRecipients.count() > 0 || ccRecipients.count() > 0 || bccRecipients.count() > 0) {
				message.setRecipients(Message.RecipientType.TO, _nsArrayToAddressArray(toRecipients));
				message.setRecipients(Message.RecipientType.CC, _nsArrayToAddressArray(ccRecipients));
				message.setRecipients(Message.RecipientType.BCC, _nsArrayToAddressArray(bccRecipients));
				sendMessageToAllRecipients(transport, message);
				// Retried addresses are added to the results only after the resend succeeds. On
				// failure, all of them go to the exceptions instead.
				emailResults.addToToRecipients(toRecipients);
				emailResults.addToCcRecipients(ccRecipients);
				emailResults.addToBccRecipients(bccRecipients);
			}
		}
		catch (MessagingException e) {
			_logger.warn("EmailMessageController._trySendingMessageToValidAddressesAgain(): " +
					"Send failed again. Giving up.");
			emailResults.addToExceptions(e, validUnsentAddresses);
		}
	}

	/**
	 * Wraps the logic used to deal with discovering whether a particular
	 * address was originally in the TO, CC or BCC recipients list.
	 * @param message {@link MDSMimeMessage} to try and send again.
	 * @param validUnsentAddresses {@link NSArray} of {@link InternetAddress}es
	 * 	to be resent.
	 * @param toAddresses {@link NSMutableArray} to collect TO addresses with.
	 * @param ccAddresses {@link NSMutableArray} to collect CC addresses with.
	 * @param bccAddresses {@link NSMutableArray} to collect BCC addresses with.
	 */
	private static void _divideUnsentAddressesAmongToAndCcRecipients(
			MDSMimeMessage message,
			NSArray validUnsentAddresses,
			NSMutableArray toAddresses,
			NSMutableArray ccAddresses,
			NSMutableArray bccAddresses) {

		// An address found in none of the lists is treated as TO, so no address is lost from the
		// retry.
		for (int i = 0; i < validUnsentAddresses.count(); i++) {
			InternetAddress anAddress = (InternetAddress)validUnsentAddresses.objectAtIndex(i);
			if (_recipientTypeInMessage(message, anAddress) == Message.RecipientType.TO) {
				toAddresses.addObject(anAddress);
			}
			else if (_recipientTypeInMessage(message, anAddress) == Message.RecipientType.CC) {
				ccAddresses.addObject(anAddress);
			}
			else if (_recipientTypeInMessage(message, anAddress) == Message.RecipientType.BCC) {
				bccAddresses.addObject(anAddress);
			}
		}
	}

	/**
	 * Convenience method for moving a list of valid addresses
	 * (of type {@link InternetAddress}) from a {@link NSArray}
	 * to a {@link InternetAddress[]}.
	 * @param internetAddresses array of {@link InternetAddress}es to convert
	 * @return array of {@link InternetAddress}es, or null if the given
	 * 	array is empty or null
	 */
	private static InternetAddress[] _nsArrayToAddressArray(NSArray internetAddresses) {
		// Returns null, not an empty array, for an empty or null list.
		InternetAddress[] addresses = null;
		if (!MDSUtils.isEmptyOrNullArray(internetAddresses)) {
			addresses = new InternetAddress[internetAddresses.count()];
			for (int i = 0; i < internetAddresses.count(); i++) {
				addresses[i] = (InternetAddress)internetAddresses.objectAtIndex(i);
			}
		}
		return addresses;
	}

	/**
	 * Convenience method to retrieve a {@link Message.RecipientType}
	 * given a specific {@link InternetAddress} and {@link MDSMimeMessage}.
	 * @param message {@link MDSMimeMessage} that presumably contains the
	 * 	address in one of its RecipientType lists.
	 * @param anAddress {@link InternetAddress} that is in the message's
	 * 	TO, CC or BCC recipients lists.
	 * @return {@link Message.RecipientType} of anAddress, TO if it
	 * 	cannot be determined.
	 */
	private static Message.RecipientType _recipientTypeInMessage(
			MDSMimeMessage message,
			InternetAddress anAddress) {

		try {
			NSArray toRecipients	= new NSArray(message.getRecipients(Message.RecipientType.TO));

			NSArray ccRecipients	= new NSArray(message.getRecipients(Message.RecipientType.CC));

			NSArray bccRecipients	= new NSArray(message.getRecipients(Message.RecipientType.BCC));

			// When an address appears in several lists, TO takes precedence over CC, and CC over
			// BCC.
			if (toRecipients.containsObject(anAddress)) {
				return Message.RecipientType.TO;
			}
			else if (ccRecipients.containsObject(anAddress)) {
				return Message.RecipientType.CC;
			}
			else if (bccRecipients.containsObject(anAddress)) {
				return Message.RecipientType.BCC;
			}
		}
		catch (MessagingException e) {
			_logger.error("Could not determine recipient type:", e);
		}
		// TO is also returned when the headers cannot be read.
		return Message.RecipientType.TO;
	}


	/**
	 * A wrapped exception that can be thrown by the method
	 * that creates the transport for an email session.
	 */
	public static class CouldNotCreateTransportException extends Exception {
		static final long serialVersionUID = 1;
		public CouldNotCreateTransportException(String msg) {
			super(msg);
		}
	}

	/**
	 * A wrapped exception that can be thrown when a particular
	 * MimeMessage's recipients cannot be determined.
	 */
	public static class CouldNotPullRecipientsFromMessageException extends Exception {
		static final long serialVersionUID = 1;
		public CouldNotPullRecipientsFromMessageException(String msg) {
			super(msg);
		}
	}
}
