/*
 * Sends survey invitation e-mails to a descriptor's recipients in batches of 100 clients.
 * sendSurveyInvitations builds a mail session from the subscriber's default SMTP server and hands
 * off to createAndSendSurveyInvitationMessages. That method runs each batch in its own temporary
 * editing context on one locked object store coordinator: it inserts a SurveyResponse per client,
 * saves, then sends one message per response over a freshly connected transport and saves again.
 * Progress goes through the shared MDSProgressStatus counters, and a caller can stop sending by
 * putting Boolean.TRUE under STOP_FLAG in the flags dictionary. Per-recipient failures are
 * collected in EmailResults rather than thrown.
 */
package com.bravelin.whd.util;

import com.bravelin.util.EmbeddedResourceRegistry;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTemplateEmailFactory;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSRange;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.eof.ERXObjectStoreCoordinator;

import java.util.Enumeration;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Logger;

public class SurveyInvitationCreator {

	/**
	 * Key looked up in the caller's flags dictionary; only the value Boolean.TRUE stops sending,
	 * and it is checked before each message to a client whose e-mail is not blocked.
	 */
	public static final String STOP_FLAG = "stopFlag";

	/**
	 * Each batch gets its own editing context, two saves and one transport connection.
	 */
	private static final int _BATCH_SIZE = 100;

	/**
	 * Shared by every call and used only to format the progress counts.
	 */
	private static NSNumberFormatter numFormatter = new NSNumberFormatter();

	/**
	 * Returns whatever results were gathered. A transport failure or an abort ends the run early,
	 * but the results up to that point are still returned.
	 */
	public static EmailResults sendSurveyInvitations(final Preference aPreference,
																									 final SurveyInvitationDescriptor descriptor,
																									 final MDSProgressStatus progressStatus,
																									 final NSDictionary flags)
	throws MessagingException {
		EmailResults emailResults = new EmailResults();
		SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());		
		Session mailSession = EmailUtils.newMailSessionForSmtpServer(smtpServer);
		try {
			createAndSendSurveyInvitationMessages(mailSession, aPreference, descriptor,
																						emailResults, progressStatus, flags);
		} catch (EmailMessageController.CouldNotCreateTransportException e) {
			// The failure is recorded against every recipient address in the descriptor, including
			// clients handled in earlier batches.
			emailResults.addToExceptions(e, descriptor.recipients().clientAddresses());
			_logger.error("Error encountered after sending " + progressStatus.currentCount +
										" survey invitation messages: ", e);
		} catch (_SurveyAbortedException e) {
			_logger.error(e.getMessage(), e);
		}
		return emailResults;
	}

	public static void createAndSendSurveyInvitationMessages(final Session mailSession,
																													 final Preference aPreference,
																													 final SurveyInvitationDescriptor descriptor,
																													 final EmailResults emailResults,
																													 final MDSProgressStatus progressStatus,
																													 final NSDictionary flags)
	throws EmailMessageController.CouldNotCreateTransportException,
				 _SurveyAbortedException {
		// Split the recipients into batches for processing...
		NSArray clients = descriptor.recipients().clients();
  	// stopCount covers all clients so the "x of y" progress text spans every batch; currentCount
  	// is not reset here and keeps counting from its current value.
  	progressStatus.stopCount = clients.count();
		NSArray clientBatches = _splitIntoBatches(descriptor.recipients(), _BATCH_SIZE, progressStatus);

		// An empty recipient list yields no batches, so no coordinator is created and nothing is
		// sent.
		if ( !MDSUtils.isEmptyOrNullArray(clientBatches) ) {
			// A dedicated coordinator is held locked for the whole run and is always unlocked and
			// disposed in the finally block.
			EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
			osc.lock();
			try {
				for ( final Enumeration batchesEnum = clientBatches.objectEnumerator();
							batchesEnum.hasMoreElements(); ) {
					// The enumeration is advanced inside the callback, so each execute call
					// consumes exactly one batch.
					TemporaryEditingContext.execute(osc, new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							// Survey and preference are re-fetched into this batch's context
							// because the objects passed in belong to another context.
							Survey survey = MDSUtils.localInstanceOfObject(ec, descriptor.survey());
							Preference preference = MDSUtils.localInstanceOfObject(ec, aPreference);
							HelpdeskEmailRecipients aBatch = (HelpdeskEmailRecipients)batchesEnum.nextElement();
							NSArray surveyResponses =
								_createSurveyResponsesForClientListAndSurvey(ec, aBatch.clients(),
																														 survey, progressStatus);
							// The new responses are stored before any message for them is built or
							// sent.
							ec.saveChanges();
							try {
								_sendMessagesForSurveyResponses(mailSession, preference, surveyResponses,
																								descriptor, emailResults, progressStatus, flags);
							} finally {
								// Saving in finally keeps the invitation dates and counts already
								// set, even when an abort or transport failure ends the batch
								// partway.
								ec.saveChanges();
							}
							surveyResponses = null;
							// Dropping the reference and requesting collection between batches
							// limits memory held across a long run.
							System.gc();
						}
					});
				}
			} catch (_SurveyAbortedException e) {
				progressStatus.setStatus("");
				throw e;
			} catch (Exception e) {
				progressStatus.setStatus("");
				emailResults.addToExceptions(e, descriptor.recipients().clientAddresses());
				_logger.error("SurveyInvitationCreator.createAndSendSurveyInvitationMessages(): " +
											"Could not create survey invitation messages: ", e);
			} catch (Throwable t) {
				// Non-Exception throwables are wrapped so the caller sees an unchecked exception.
				progressStatus.setStatus("");
				throw new RuntimeException(t);
			} finally {
				osc.unlock();
				osc.dispose();
			}
		}
	}

	/**
	 * Creates one unsaved SurveyResponse per client in the given context, in list order, and
	 * returns them in that order.
	 */
	private static NSArray _createSurveyResponsesForClientListAndSurvey(EOEditingContext ec,
																																			NSArray clientList,
																																			Survey survey,
																																			MDSProgressStatus progressStatus) {
		NSMutableArray surveyResponses = new NSMutableArray();
		progressStatus.statusStr = "Creating e-mail messages...";
		int stopCount = clientList.count();
		for ( int i = 0; i < stopCount; i++ ) {
			Client client = MDSUtils.localInstanceOfObject(ec, (Client)clientList.objectAtIndex(i));
			surveyResponses.addObject(_surveyResponseForSurveyAndClient(ec, survey, client));
		}
		return (NSArray)surveyResponses;
	}

	/**
	 * Builds the invitation for one response. The HTML template is used only when the client wants
	 * HTML mail. On failure it records the error for that address and returns null, so the caller
	 * skips the send.
	 */
	private static Message _createMessageForSurveyResponse(SurveyResponse aSurveyResponse,
																												 MDSTemplateEmailFactory templateEmailFactory,
																												 SurveyInvitationDescriptor descriptor,
																												 EmailResults emailResults) {
		Message aMessage = null;
		// The templates reach the response under the binding name "surveyResponse".
		NSDictionary bindingsForTemplate = new NSDictionary(aSurveyResponse, "surveyResponse");
			Client client = aSurveyResponse.client();
			String clientHtmlTemplateName = (client.useHTMLEmailBoolean()) ?
				descriptor.htmlTemplateName() : null;
		try {
			aMessage = templateEmailFactory.createMessage(descriptor.subject(),
																										descriptor.plainTextTemplateName(),
																										clientHtmlTemplateName,
																										bindingsForTemplate,
																										descriptor.fromAddress(),
																										null,
																										new NSArray(client.internetAddress()),
																										null,
																										null,
																										new EmbeddedResourceRegistry());
		} catch (Exception e) {
			emailResults.addToExceptions(e, new NSArray(client.internetAddress()));
			_logger.warn("Could not send email to " +
									 ((client == null) ? null : client.fullName()) +
									 " due to following error:", e);
		}
		return aMessage;
	}

	/**
	 * Connects one transport for the batch and walks the responses in order. Blocked clients are
	 * recorded as failures and skipped; for every other client the stop flag is checked, a message
	 * is built and sent, and success is recorded with the invitation dates and count updated.
	 */
	private static void _sendMessagesForSurveyResponses(Session mailSession, Preference aPreference,
																											NSArray surveyResponses,
																											SurveyInvitationDescriptor descriptor,
																											EmailResults emailResults,
																											MDSProgressStatus progressStatus,
																											NSDictionary flags)
	throws EmailMessageController.CouldNotCreateTransportException,
				 _SurveyAbortedException {
		if ( surveyResponses != null ) {
			Transport transport = null;
			try {
				SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
				try {
					// A connection failure becomes CouldNotCreateTransportException, which ends
					// the whole run in sendSurveyInvitations.
					transport = EmailUtils.newConnectedMailTransportForSessionAndSmtpServer(mailSession, smtpServer);
				} catch (MessagingException e) {
					if ( transport != null ) {
						try {
							transport.close();
						} catch (MessagingException e2) {
							_logger.error("SurveyInvitationCreator._sendMessagesForSurveyResponses(): " +
														"could not close transport", e2);
						}
					}
					_logger.error("Error while attempting to open transport: ", e);
					throw new EmailMessageController.CouldNotCreateTransportException("Could not create transport for email messages: " +
																													 MDSUtils.beautifiedMessageForThrowable(e));
				}
				// Precedence-bulk handling is turned on only when the preference's
				// usePrecedenceBulk equals 1.
				MDSTemplateEmailFactory templateEmailFactory =
					new MDSTemplateEmailFactory(mailSession, aPreference.charset(),
																			aPreference.contentTransferEncodingForPlainTextEmail(),
																			aPreference.contentTransferEncodingForHtmlEmail(),
																			smtpServer.hostAddress(),
																			new Integer(1).equals(aPreference.usePrecedenceBulk())
																			);
				int stopCount = surveyResponses.count();
				for ( int i = 0; i < stopCount; i++ ) {
					SurveyResponse aSurveyResponse = (SurveyResponse)surveyResponses.objectAtIndex(i);
					Client client = aSurveyResponse.client();
					if ( client != null &&
							 client.blockWhdEmailToClientBoolean() ) {
						// Client has disabled helpdesk e-mail. Skip to next client...
						_logger.error("Could not send message to " + client.internetAddress() + ". " +
													"E-mail is disabled for client.");
						emailResults.addToExceptions(new IllegalStateException("E-mail is disabled for client"),
																				 new NSArray(client.internetAddress()));
					} else {
						// Responses later in this batch stay stored but keep no invitation date,
						// since the caller's finally block saves them.
						if ( Boolean.TRUE.equals(flags.objectForKey(STOP_FLAG)) ) {
							String msg = "Sending of survey '" + aSurveyResponse.survey().title() + "' " +
								"terminated after sending " +
								progressStatus.currentCount + " surveys. Termination " +
								"occurred before " +
								"attempting to send survey to " +
								aSurveyResponse.client().internetAddress() + ".";
							throw new _SurveyAbortedException(msg);
						}
						Message aMessage = _createMessageForSurveyResponse(aSurveyResponse, templateEmailFactory,
																															 descriptor, emailResults);
						if ( aMessage != null ) {
							try {
								EmailMessageController.sendMessageToAllRecipients(transport, aMessage);
								_logger.error("Sent survey '" + aSurveyResponse.survey().title() +
															"' to " + aSurveyResponse.client().internetAddress());
								emailResults.addToToRecipients(aSurveyResponse.client().internetAddress());
								// Both dates get the same timestamp, and the count goes up once
								// per successful send.
								aSurveyResponse.setEmailInvitationDate(new NSTimestamp());
								aSurveyResponse.setLatestInvitationDate(aSurveyResponse.emailInvitationDate());
								aSurveyResponse.incrementInvitationCount();
							} catch (MessagingException e) {
								emailResults.addToExceptions(e, new NSArray(aSurveyResponse.client().internetAddress()));
								_logger.error("Could not send message to " +
															aSurveyResponse.client().internetAddress() + ": ", e);
							}
						}
					}
					// Advances for every response, whether it was sent, blocked or failed. For
					// example, a batch of 100 with 2 blocked clients still moves currentCount by
					// 100.
					progressStatus.currentCount++;
					progressStatus.statusStr = "Survey sent to " +
						numFormatter.format(new Integer(progressStatus.currentCount)) + " of " +
						numFormatter.format(new Integer(progressStatus.stopCount)) + " clients...";
				}
			} finally {
				// The transport is closed whether the loop finishes, aborts or throws.
				if ( transport != null ) {
					try {
						transport.close();
					} catch (MessagingException e2) {
						_logger.error("SurveyInvitationCreator._sendMessagesForSurveyResponses(): " +
													"could not close transport", e2);
					}
				}
			}
		}
	}

	/**
	 * Inserts the new response into the context with deleted set to 0, then links it to both the
	 * survey and the client from each side.
	 */
	private static SurveyResponse _surveyResponseForSurveyAndClient(EOEditingContext ec,
																																	Survey survey,
																																	Client client) {
		SurveyResponse aSurveyResponse = new SurveyResponse();
		aSurveyResponse.setDeleted(new Integer(0));  // Default value
		ec.insertObject(aSurveyResponse);
		survey.addToSurveyResponses(aSurveyResponse);
		aSurveyResponse.setSurvey(survey);
		aSurveyResponse.setClient(client);
		client.addToSurveyResponses(aSurveyResponse);
		return aSurveyResponse;
	}

	/**
	 * Works on a copy, so the recipients object is left unchanged. For example, 250 clients give
	 * batches of 100, 100 and 50, and exactly 200 give two batches of 100, because the loop runs
	 * only while more than batchSize remain.
	 */
	private static NSArray _splitIntoBatches(HelpdeskEmailRecipients recipients, int batchSize,
																					 MDSProgressStatus progressStatus) {
		NSMutableArray batches = new NSMutableArray();

		NSMutableArray arrayCopy = (recipients.clients()).mutableClone();
		// The range always starts at 0 because each batch taken is removed from the front of the
		// copy.
		NSRange range = new NSRange(0, batchSize);
		while ( arrayCopy.count() > batchSize ) {
			NSArray aBatch = arrayCopy.subarrayWithRange(range);
			HelpdeskEmailRecipients aRecipientBatch = new HelpdeskEmailRecipients();
			aRecipientBatch.addClients(aBatch);
			batches.addObject(aRecipientBatch);
			arrayCopy.removeObjectsInRange(range);
		}
		if ( arrayCopy.count() > 0 ) {
			HelpdeskEmailRecipients aRecipientBatch = new HelpdeskEmailRecipients();
			aRecipientBatch.addClients((arrayCopy.immutableClone()));
			batches.addObject(aRecipientBatch);
		}

		return batches;
	}

	/**
	 * Raised when the stop flag is seen and passed up to sendSurveyInvitations, which logs it.
	 */
	private static class _SurveyAbortedException extends Exception {

		public _SurveyAbortedException(String msg) {
			super(msg);
		}

	}


	private static Logger _logger = LoggerUtils.getLogger(SurveyInvitationCreator.class);

}
