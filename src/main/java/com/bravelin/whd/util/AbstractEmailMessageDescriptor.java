/*
 * Supplies defaults for an email message descriptor, so a subclass must supply only a type string,
 * the "to" recipients and a client subject. Subjects fall back in a chain: the cc-client and tech
 * subjects use clientSubject, and the SMS subject uses techSubject. Template names fall back the
 * same way to templateNameForClients, which returns "GenericMessage". The cc, bcc and SMS
 * recipients default to empty, the bindings to an empty dictionary and the attachment cutoff to
 * DistantFuture. The locale helpers call toRecipients each time they run, so they always reflect
 * the subclass's current recipient logic.
 */
package com.bravelin.whd.util;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import javax.mail.internet.InternetAddress;

public abstract class AbstractEmailMessageDescriptor implements EmailMessageDescriptor {
	/**
	 * Set once in the constructor; replyToInternetAddress and the subclasses reach the subscriber
	 * through it.
	 */
	private Preference _preference;

	public AbstractEmailMessageDescriptor( Preference aPreference ) {
		_preference = aPreference;
	}

	abstract public String emailTypeStr();
	abstract public HelpdeskEmailRecipients toRecipients();

	public HelpdeskEmailRecipients ccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients bccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients smsRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public NSArray recipientsToShowButNotSendTo() {
		return NSArray.EmptyArray;

	}
	
	abstract public String clientSubject();

	public String ccClientSubject() {
		return clientSubject();
	}

	public String techSubject() {
		return clientSubject();
	}

	public String techSmsSubject() {
		return techSubject();
	}

	/**
	 * A subclass that overrides only this method also changes the cc-client, tech and SMS template
	 * names, because they chain back to it.
	 */
	public String templateNameForClients() {
		return "GenericMessage";
	}

	public String templateNameForCcClients() {
		return templateNameForClients();
	}

	public String templateNameForTechs() {
		return templateNameForClients();
	}

	/**
	 * Chains through templateNameForTechs, so overriding the tech template also changes the SMS
	 * template unless this method is overridden too.
	 */
	public String templateNameForSms() {
		return templateNameForTechs();
	}

	public String templateSuffixForText() {
		return "";
	}

	public String templateSuffixForHtml() {
		return "HTML";
	}

	public String templateSuffixForPlainHtml() {
		return "PlainHTML";
	}

	public String templateSuffixForClientPlainHtml() {
		return templateSuffixForPlainHtml();
	}

	public Preference preference() {
		return _preference;
	}

	public NSDictionary templateBindings() {
		return NSDictionary.EmptyDictionary;
	}

	/**
	 * Ignores the message's own content and always takes the reply-to address from the default
	 * SMTP server of the preference's subscriber.
	 */
	public InternetAddress replyToInternetAddress() {
		SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(preference().subscriber());
		return smtpServer.replyToInternetAddress();
	}

	public void doPostProcessingForEmailResults( EmailResults emailResults ) {
		// Do nothing...
	}

	/**
	 * DistantFuture is later than any real timestamp, so this default sets no date limit.
	 */
	public NSTimestamp embeddableAttachmentsCutoffDate() {
		return NSTimestamp.DistantFuture;
	}
	
	/**
	 * Returns a locale only when there is exactly one client recipient. If there are no
	 * recipients, no clients, or two or more clients, it returns null rather than picking one. For
	 * example, two clients give null.
	 */
	protected ULocale clientLocale() {
		HelpdeskEmailRecipients recipients = toRecipients();
		if (recipients == null) {
			return null;
		}
		NSArray<Client> clients = recipients.clients();
		if (MDSUtils.isEmptyOrNullArray(clients)) {
			return null;
		}
		return (clients.count() == 1) ? clients.lastObject().locale() : null;
	}
	
	/**
	 * Follows the same rule as clientLocale, but for techs: exactly one tech gives that tech's
	 * locale, and any other count gives null.
	 */
	protected ULocale techLocale() {
		HelpdeskEmailRecipients recipients = toRecipients();
		if (recipients == null) {
			return null;
		}
		NSArray<Tech> techs = recipients.techs();
		if (MDSUtils.isEmptyOrNullArray(techs)) {
			return null;
		}
		return (techs.count() == 1) ? techs.lastObject().locale() : null;
	}
	
}
