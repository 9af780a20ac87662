package com.bravelin.whd.util;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import javax.mail.internet.InternetAddress;

/**
 * EmailMessageDescriptor is an interface that defines
 * the structure for an object that will hold the data
 * to be used by {@link HelpdeskEmailFactory} to
 * create one or more {@link MimeMessage}s.
 */
public interface EmailMessageDescriptor {

	/**
	 * Returns the basic type of whatever Email we are sending. 
	 * @return {@link String} of the type for this descriptor.
	 */
	public String emailTypeStr();
	
	
	/**
	 * Returns the recipients for TO for this descriptor.
	 * @return {@link HelpdeskEmailRecipients} describing
	 * 	the recipients for this TO for this descriptor.
	 */
	public HelpdeskEmailRecipients toRecipients();
	
	/**
	 * Returns the recipients for CC for this descriptor.
	 * @return {@link HelpdeskEmailRecipients} describing
	 * 	the recipients for this CC for this descriptor.
	 */
	public HelpdeskEmailRecipients ccRecipients();

	/**
	 * Returns the recipients for BCC for this descriptor.
	 * @return {@link HelpdeskEmailRecipients} describing
	 * 	the recipients for this BCC for this descriptor.
	 */
	public HelpdeskEmailRecipients bccRecipients();
	
	/**
	 * Returns the recipients for SMS for this descriptor.
	 * @return {@link HelpdeskEmailRecipients} describing
	 * 	the recipients for this SMS for this descriptor.
	 */
	public HelpdeskEmailRecipients smsRecipients();

	/**
	 * @return {@link NSArray} of recipients that we show in
	 * 	To or Cc recipients, but do not actually send to.
	 */
	public NSArray recipientsToShowButNotSendTo();
	
	
	/**
	 * Returns the subject line to use for clients.
	 * @return {@link String} subject to use for clients.
	 */
	public String clientSubject();
	
	/**
	 * Returns the subject line to use for CC clients.
	 * @return {@link String} subject to use for CC clients.
	 */
	public String ccClientSubject();
	
	/**
	 * Returns the subject line to use for technicians.
	 * @return {@link String} subject to use for tech staff.
	 */
	public String techSubject();
	
	/**
	 * Returns the subject line to use for technicians' SMS (text message).
	 * @return {@link String} subject to use for tech staff's SMS message.
	 */
	public String techSmsSubject();
	
	/**
	 * Returns the name of the template we should use for clients.
	 * @return {@link String} of the template for clients.
	 */
	public String templateNameForClients();
	
	/**
	 * Returns the name of the template we should use for cc clients.
	 * @return {@link String} of the template for cc clients.
	 */
	public String templateNameForCcClients();
	
	/**
	 * Returns the name of the template we should use for techs.
	 * @return {@link String} of the template for techs.
	 */
	public String templateNameForTechs();
	
	/**
	 * Returns the name of the template we should use for SMS.
	 * @return {@link String} of the template for SMS.
	 */
	public String templateNameForSms();
	
	/**
	 * Returns the template suffix we should use for text messages.
	 * @return {@link String} of the template suffix for text messages.
	 */
	public String templateSuffixForText();
	
	/**
	 * Returns the template suffix we should use for HTML messages.
	 * @return {@link String} of the template suffix for HTML messages.
	 */
	public String templateSuffixForHtml();
	
	/**
	 * Returns the template suffix we should use for plain-HTML messages.
	 * @return {@link String} of the template suffix for plain-html messages.
	 */
	public String templateSuffixForPlainHtml();
	
	/**
	 * Returns the template suffix we should use for client plain-HTML messages.
	 * @return {@link String} of the template suffix for client plain-html messages.
	 */
	public String templateSuffixForClientPlainHtml();
	
	/**
	 * Returns the dictionary of bindings to initialize all of
	 * our email templates with.
	 * @return {@link NSDictionary} of bindings.
	 */
	public NSDictionary templateBindings();
	
	/**
	 * Returns the "reply to" address that should appear in each
	 * message.
	 * @return {@link InternetAddress} for the "reply to" header
	 * 	field.
	 */
	public InternetAddress replyToInternetAddress();
	
	/**
	 * Tells our EmailMessageDescriptor to do any post-processing
	 * it might need based on what messages were sent successfully
	 * and what messages failed (if any).
	 * @param emailResults {@link EmailResults} from when our mail
	 * 	messages were sent.
	 */
	public void doPostProcessingForEmailResults(EmailResults emailResults);
	
	/**
	 * Returns the cutoff date for embedding attachments into
	 * e-mail messages.
	 * @return {@link NSTimestamp} that marks the cutoff for
	 * 	embedding attachments.
	 */
	public NSTimestamp embeddableAttachmentsCutoffDate();
}
