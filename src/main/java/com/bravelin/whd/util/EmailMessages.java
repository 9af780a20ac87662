package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSMailDelivery;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.util.helper.EmailTemplateHelper;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.regex.Matcher;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class EmailMessages {

	private static final Logger _logger = LoggerUtils.getLogger(EmailMessages.class);

	/**
	 * Composes/sends the new account email message to the given client, if account creation email
	 * or email authentication is enabled. With email authentication, the validation message is sent instead.
	 */
	public static void sendNewClientMessageIfEnabled(Preference aPreference, Client aClient, NSDictionary translationDict) throws Exception{

		// Either flag triggers a message.
		if(NumberHelper.booleanValue(aPreference.emailOnAccountCreation()) || NumberHelper.booleanValue(aPreference.requireEmailAuthentication())){

			// Email authentication takes precedence: the validation template is sent instead of
			// the new-account template.
			if(NumberHelper.booleanValue(aPreference.requireEmailAuthentication())){
				sendConfirmEmailMessageIfEnabled(aPreference, aClient, translationDict, true);
			}
			else{
				EmailTemplate template = EmailTemplateHelper.templateLocalizedIfPossible(EmailTemplate.Type.NEW_ACCOUNT_TEMPLATE, aPreference.subscriber(), HelpdeskUserUtils.localeForUser(aClient));
				String templateText = template.templateText();

				String msg = TagReplacementUtils.replaceTagsForUser(templateText, aClient, false, aPreference);

				if(NumberHelper.booleanValue(aPreference.requireEmailAuthentication())){
					// The confirm link carries the client's primary key under "client" and the
					// decrypted authentication key under "auth".
					NSDictionary<String, String> queryDict = new NSMutableDictionary(aClient.primaryKey(),"client");
					queryDict.takeValueForKey(aClient.decryptedAuthenticationKey(),"auth");
					String confirmEmailUrl = aPreference.directActionUrlForAction("ClientActions/confirmEmail", queryDict);
					msg = TagReplacementUtils.replaceTag(msg, "validate_email_url", confirmEmailUrl);
				}

				msg = MDSUtils.bbCodeFormattedMessage(msg);
				String subject = template.subject();

				// And send!
				sendClientMessage(aClient, subject, msg, aPreference);
			}
		}

	}


	/**
	 * Sends the "confirm client email" message if email authentication is enabled.
	 * If this is a new account, the template used will be the NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE,
	 * otherwise the VALIDATE_EMAIL_TEMPLATE.
	 * 
	 * @param aPreference Which subscriber we are processing.
	 * @param aClient What client account we want to send the message to.
	 * @param translationDict Localized strings (not used here).
	 * @param isNewAccount Whether or not this is sent as part of account creation.
	 */
	public static void sendConfirmEmailMessageIfEnabled(Preference aPreference, Client aClient, NSDictionary translationDict, boolean isNewAccount) throws Exception{
		// Nothing is sent unless email authentication is required.
		if(NumberHelper.booleanValue(aPreference.requireEmailAuthentication())){
			EmailTemplate template = null;
			// New accounts get NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE. Existing accounts get
			// VALIDATE_EMAIL_TEMPLATE.
			if (isNewAccount){
				template = EmailTemplateHelper.templateLocalizedIfPossible(EmailTemplate.Type.NEW_ACCOUNT_VALIDATE_EMAIL_TEMPLATE, aPreference.subscriber(), HelpdeskUserUtils.localeForUser(aClient));
			} else {
				template = EmailTemplateHelper.templateLocalizedIfPossible(EmailTemplate.Type.VALIDATE_EMAIL_TEMPLATE, aPreference.subscriber(), HelpdeskUserUtils.localeForUser(aClient));
			}
			String templateText = template.templateText();
			String msg = TagReplacementUtils.replaceTagsForUser(templateText, aClient, false, aPreference);
			if(NumberHelper.booleanValue(aPreference.requireEmailAuthentication())){
				//Generate the verification link
				NSDictionary<String, String> queryDict = new NSMutableDictionary(aClient.primaryKey(),"client");
				queryDict.takeValueForKey(aClient.decryptedAuthenticationKey(),"auth");
				String confirmEmailUrl = aPreference.directActionUrlForAction("ClientActions/confirmEmail", queryDict);
				msg = TagReplacementUtils.replaceTag(msg, "validate_email_url", confirmEmailUrl);
			}
			msg = MDSUtils.bbCodeFormattedMessage(msg);
			String subject = template.subject();
			sendClientMessage(aClient, subject, msg, aPreference);
		}
	}


	/**
	 * Sends a message to a client's email address via the subscriber's default SMTP server.
	 */
	private static void sendClientMessage(Client aClient, String subject, String msg, Preference aPreference) throws MDSMailDelivery.MailDeliveryException, MessagingException{

		// Matches the tag ignoring case and inner whitespace, so "< Helpdesk_Name >" is replaced
		// too. The page title is quoted before use as a replaceAll replacement string, so '$' and '\'
		// in it are taken literally.
		subject = subject.replaceAll("(?s)(?i)<\\s*helpdesk_name\\s*>", Matcher.quoteReplacement(aPreference.defaultPageTitle()));

		// The default SMTP server supplies both the from address and the friendly name.
		SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
		// This goes to a single recipient with no CC or BCC.
		EmailMessageController.composeGenericEmail(smtpServer.fromAddress(), smtpServer.friendlyName(), new NSArray<String>(new String[]{aClient.email()}), null, null, subject, msg, aPreference.charset(), smtpServer);
	}


	/**
	 * Composes/sends an email with the password reset message using SMTP.
	 */
	public static EmailResults sendPasswordResetMessage(Preference aPreference, HelpdeskUser aUser, NSDictionary translationDict, boolean ignoreBlockEmailPref) throws Exception{

		EmailTemplate template = EmailTemplateHelper.templateLocalizedIfPossible(EmailTemplate.Type.PASSWORD_RESET_TEMPLATE, aPreference.subscriber(), HelpdeskUserUtils.localeForUser(aUser));
		String templateText = template.templateText();

		String msg = TagReplacementUtils.replaceTagsForUser(templateText, aUser, false, aPreference);

		String subject = template.subject(); 

		// Same tag matching as the client message: the tag is matched ignoring case and inner
		// whitespace.
		subject = subject.replaceAll("(?s)(?i)<\\s*helpdesk_name\\s*>", Matcher.quoteReplacement(aPreference.defaultPageTitle()));

		SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
		// ignoreBlockEmailPref is passed through, and the delivery results are returned to the
		// caller.
		return EmailMessageController.composeGenericEmail(smtpServer.fromAddress(), smtpServer.friendlyName(), new NSArray<String>(new String[]{aUser.email()}), null, null, subject, msg, aPreference.charset(), smtpServer, ignoreBlockEmailPref);
	}


	/**
	 * Sends the "password reset by client" message to the user's email address via the
	 * subscriber's default SMTP server.
	 */
	public static void sendPasswordResetByClientMessage(Preference aPreference, HelpdeskUser aUser, NSDictionary translationDict) throws Exception{
		
		String msg = aPreference.passwordResetByClientMessageForUser(aUser, false, translationDict);

		// The subject comes from translationDict rather than a template. Variable 1 is filled with
		// the page title.
		String subject = (String)translationDict.objectForKey("email.msg.passwordResetByClientSubject");
		subject = LocalizationUtils.replaceVar(subject, 1, aPreference.defaultPageTitle());

		SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aPreference.subscriber());
		EmailMessageController.composeGenericEmail(smtpServer.fromAddress(), smtpServer.friendlyName(), new NSArray<String>(new String[]{aUser.email()}), null, null, subject, msg, aPreference.charset(), smtpServer);
	}

}
