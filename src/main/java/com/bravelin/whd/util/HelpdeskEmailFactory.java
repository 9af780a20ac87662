/*
 * Builds the outgoing helpdesk mail for one message descriptor and returns it as a list of
 * JavaMail messages. The constructor sets up one template mail factory from the SMTP server's
 * preference, and each createMessages call reuses it. That call first removes duplicate addresses
 * across the to, cc and bcc groups. It then builds one message per tech, SMS tech and known
 * client, plus one shared message for all unrecognized addresses, all through
 * _createMessageAndAddToMessages. A single bindings map is reused throughout, with per-recipient
 * keys overwritten before each message. Build failures do not stop the run; they are recorded in
 * the EmailResults argument.
 */
package com.bravelin.whd.util;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.EmbeddedResourceRegistry;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTemplateEmailFactory;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Collection;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * HelpdeskEmailFactory creates the e-mail messages described by a message descriptor
 * from templates, using the SmtpServer, recipient addresses and subjects.
 */
public class HelpdeskEmailFactory {
    /**
     * One logger shared by every instance; it traces recipient lists at debug level and skipped or
     * failed recipients at warn level.
     */
    protected static Logger _logger = LoggerUtils.getLogger(HelpdeskEmailFactory.class);

    /**
     * Built once in the constructor and reused for every message this factory creates, so all
     * messages share the same charset, encodings, host and bulk-precedence setting.
     */
    private MDSTemplateEmailFactory _templateEmailFactory;
    /**
     * Taken from the SMTP server, not passed in separately. It supplies the template-factory
     * settings, the base URL for embedded resources and the defaults used for unrecognized
     * recipients.
     */
    private Preference _preference;
    /**
     * Supplies the From address for every message built by createMessages.
     */
    private SmtpServer _smtpServer;
    
    /**
     * Public constructor.
     */
    public HelpdeskEmailFactory(Session mailSession, SmtpServer smtpServer) {
        // smtpServer must not be null and must have a preference, because the template factory
        // below reads its settings from it.
        _preference = smtpServer.preference();
        _smtpServer = smtpServer;
        // The last argument is true only when usePrecedenceBulk() equals Integer 1. For example,
        // 0, 2 or null all give false.
        _templateEmailFactory = new MDSTemplateEmailFactory(
            mailSession,
            _preference.charset(),
            _preference.contentTransferEncodingForPlainTextEmail(),
            _preference.contentTransferEncodingForHtmlEmail(),
            smtpServer.hostAddress(),
            new Integer(1).equals(_preference.usePrecedenceBulk()));
    }
    
    /**
     * Builds at most one message for the given headers and appends it to messages. It never
     * throws: a build failure is turned into an EmailResults entry and the run continues.
     */
    private void _createMessageAndAddToMessages(String subject,
            String plainTextTemplateName, String htmlTemplateName,
            NSDictionary bindingsForTemplate,
            InternetAddress fromAddress,
            InternetAddress replyToAddress,
            NSArray<InternetAddress> toRecipientsAddresses,
            NSArray<InternetAddress> ccRecipientsAddresses,
            NSArray<InternetAddress> bccRecipientsAddresses,
            EmailResults emailResults,
            NSMutableArray<Message> messages,
            EmbeddedResourceRegistry resourceRegistry) {

        // Null recipient lists are treated as empty, so callers may pass null for cc and bcc. This
        // also keeps the count checks and the error-reporting code below free of null checks.
        toRecipientsAddresses =
                toRecipientsAddresses == null ? NSArray.EmptyArray : toRecipientsAddresses;
        ccRecipientsAddresses =
                ccRecipientsAddresses == null ? NSArray.EmptyArray : ccRecipientsAddresses;
        bccRecipientsAddresses = 
            bccRecipientsAddresses == null ? NSArray.EmptyArray : bccRecipientsAddresses;
        _logger.debug("HelpdeskEmailFactory._createMessageAndAddToMessages(): " +
                "toRecipientsAddresses = " + toRecipientsAddresses +
                " ccRecipientsAddresses = " + ccRecipientsAddresses +
                " bccRecipientsAddresses = " + bccRecipientsAddresses);
        try {
            // If all three lists are empty, nothing is built and nothing is recorded. For example,
            // to = empty, cc = null and bcc = empty returns silently with messages unchanged.
            if (   toRecipientsAddresses .count() > 0
                || ccRecipientsAddresses .count() > 0
                || bccRecipientsAddresses.count() > 0) {

                Message message = _templateEmailFactory.createMessage(
                    subject,
                    plainTextTemplateName, htmlTemplateName,
                    bindingsForTemplate,
                    fromAddress, replyToAddress,
                    toRecipientsAddresses, ccRecipientsAddresses, bccRecipientsAddresses,
                    resourceRegistry);
                // The message is added only after createMessage succeeds, so a failing recipient
                // set adds nothing to messages.
                messages.addObject(message);
            }
            
        } catch (Exception e) {
            // Every address on the failed message is reported, to, cc and bcc alike, because one
            // exception covers the whole message and its recipients cannot be told apart.
            NSMutableArray affectedRecipients = new NSMutableArray();
            affectedRecipients.addObjectsFromArray(toRecipientsAddresses);
            affectedRecipients.addObjectsFromArray(ccRecipientsAddresses);
            affectedRecipients.addObjectsFromArray(bccRecipientsAddresses);
            _logger.warn("Could not send message to " + affectedRecipients);
            emailResults.addToExceptions(e, affectedRecipients);
        }
    }
    
    /**
     * Use this method to get a list of all the addresses visible in the 'to:' and 'cc:' header
     * fields, plus the recipients that are only shown.  Uses the preferences to determine whether
     * to include tech e-mail addresses or only the tech names.
     * @return a new list of the visible recipients as strings.
     */
    private NSArray _visibleAddressesFromAllRecipientAddresses(
            HelpdeskEmailRecipients toRecipients,
            HelpdeskEmailRecipients ccRecipients,
            NSArray<InternetAddress> recipientsToShowButNotSendTo,
            Preference aPreference) {

        // The order is the to-recipients first, then cc, then the shown-only addresses. Bcc
        // recipients are never included, so templates cannot reveal them.
        NSMutableArray allRecipientAddresses = new NSMutableArray();

        // When tech emails are shown, all to-addresses are listed as strings. Otherwise techs
        // appear only by the personal name of their address, and client and unrecognized addresses
        // are listed in full.
        if (aPreference.showTechEmailInClientMessageBoolean()) {
            allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(toRecipients.allAddresses()));
        } else {
            // Key-value lookup of getPersonal on each tech InternetAddress yields the display
            // name, not the mail address.
            allRecipientAddresses.addObjectsFromArray((NSArray)toRecipients.techAddresses().valueForKey("getPersonal"));
            allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(toRecipients.clientAddresses()));
            allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(
                    toRecipients.unrecognizedAddresses()));
        }
        // Cc recipients are always listed with full addresses, whatever the tech-email preference
        // says.
        allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(ccRecipients.allAddresses()));
        // These addresses are visible in the template text but are never used as message
        // recipients.
        allRecipientAddresses.addObjectsFromArray(MDSUtils.unicodeStringsForAddresses(recipientsToShowButNotSendTo));
        return allRecipientAddresses;
    }
    
    /**
     * Returns every message built for the descriptor, in this order: HTML techs, plain-text techs,
     * SMS techs, to-clients, cc and bcc clients, then the one unrecognized-address message.
     * Recipients that are skipped or fail are recorded in emailResults rather than thrown. When
     * ignoreBlockEmailPref is true, a client's block-email flag is ignored.
     */
    public NSArray<Message> createMessages(
            EmailMessageDescriptor messageDescriptor,
            EmailResults emailResults,
            boolean ignoreBlockEmailPref) {

        // If we eventually determine that we do have eligible recipients for this email then
        // the returned array of messages will contain one or more messages.
        NSMutableArray<Message> messages = new NSMutableArray<Message>();
        
        // Compute the template bindings that are to be used for the underlying WO templates.
        // Make a copy so we don't mess up the original bindings map in the passed-in message
        // descriptor.
        NSMutableDictionary bindings = messageDescriptor.templateBindings().mutableClone();
        // Every message gets the same reply-to and From addresses; only the recipients, subject
        // and templates differ.
        InternetAddress replyToAddress = messageDescriptor.replyToInternetAddress();

        // The base path is used when generating transient resources to be embedded in the e-mail.
        EmbeddableResourcesManager resourceMgr = new EmbeddableResourcesManager(
            _preference.httpProtocolAndHostAddress() + "/" + "helpdesk",
            "helpdesk",
            _preference.useEmbeddedImagesDefault()
        );
        
        // Attachments more recent than the descriptor's cutoff date are not embedded.
        resourceMgr.setEmbeddableAttachmentsCutoffDate(
            messageDescriptor.embeddableAttachmentsCutoffDate()
        );

        // Templates read these two entries from the bindings, and they stay the same for every
        // message built in this call.
        bindings.setObjectForKey(resourceMgr, "embeddableResourcesManager");
        bindings.setObjectForKey(_preference, "preference");
        
        // Store the from address:
        InternetAddress fromAddress =
            _smtpServer.internetAddress();

        // Create recipients substructures for the 'to' and 'cc' recipients.
        
        HelpdeskEmailRecipients toRecipients = messageDescriptor.toRecipients();
        // The cc group is reduced against the to group before the bcc group is reduced. A cc
        // address that is also in to is therefore removed from cc first.
        HelpdeskEmailRecipients ccRecipients = messageDescriptor.ccRecipients();
        
        _logger.debug("HelpdeskEmailFactory.createMessages(): " +
                "toRecipients = " + toRecipients +
                " ccRecipients = " + ccRecipients);

        // Part 1 - Remove all recipients from LOWER scoped recipients lists that would be better 
        // represented by HIGHER scoped recipients lists.  For example, we remove all recipients 
        // from the 'cc' users list that are also found in the 'to' users list. 
        ccRecipients.removeUsersWithAddresses(toRecipients.allAddresses());
        
        // Bcc loses any address already in to or in the reduced cc, so each address ends up in
        // only the highest of the three groups.
        HelpdeskEmailRecipients bccRecipients =
            messageDescriptor.bccRecipients();
        
        _logger.debug("HelpdeskEmailFactory.createMessages(): " +
                "bccRecipients before removing to: and cc: recipients: " + bccRecipients);
        bccRecipients.removeUsersWithAddresses(toRecipients.allAddresses()); 
        bccRecipients.removeUsersWithAddresses(ccRecipients.allAddresses()); 
        
        _logger.debug("HelpdeskEmailFactory.createMessages(): " +
                "bccRecipients after removing to: and cc: recipients: " + bccRecipients);
        
        // Recipients of higher level lists are not removed from the SMS list.
        HelpdeskEmailRecipients smsRecipients =
            messageDescriptor.smsRecipients();

        // Part 2 - Compute and store a value: the addresses of all recipients visible in this
        // e-mail, without consideration for recipients who would not be allowed to receive
        // it (e.g. because they have e-mail blocked).
        NSArray allRecipientAddresses = _visibleAddressesFromAllRecipientAddresses(toRecipients, ccRecipients,
            messageDescriptor.recipientsToShowButNotSendTo(), _preference);
        // This is computed after the duplicate removal above, so each visible address is listed
        // once across the to and cc groups.
        _logger.debug("HelpdeskEmailFactory.createMesages(): allRecipientAddresses = " + allRecipientAddresses);
        // Every message in this call, including those to techs and SMS recipients, sees the same
        // visible-recipient list.
        bindings.setObjectForKey(allRecipientAddresses, "allRecipientAddresses"); 

        // Part 3 - Construct the tech e-mail messages.
        int TO_IDX = 0;
        int CC_IDX = 1;
        int BCC_IDX = 2;
        // Each group may return null, and the loop skips a null slot.
        NSArray[] techs = new NSArray[3];
        techs[TO_IDX ] = toRecipients .htmlTechs();
        techs[CC_IDX ] = ccRecipients .htmlTechs();
        techs[BCC_IDX] = bccRecipients.htmlTechs();
        // A tech from any group gets the same tech subject and templates, sent to that tech alone.
        // The group only decides whether the tech is reached at all.
        for (int i = 0; i <= 2; i++) {
            Collection<Tech> recipients = techs[i];
            if (recipients != null) {
                for (Tech aTech : recipients) {
                    // This overwrites the previous recipient, so each message's templates see only
                    // the current tech.
                    bindings.setObjectForKey(aTech, "recipientHelpdeskUser");
                    String templateNameForTechs = messageDescriptor.templateNameForTechs();
                    if (templateNameForTechs != null) {
                        // Template name plus suffix: a tech who uses no images gets the plain-HTML
                        // suffix, and any other tech gets the normal HTML suffix.
                        String htmlTemplateName =       
                            templateNameForTechs + (aTech.useNoImages() ?
                                    messageDescriptor.templateSuffixForPlainHtml() :
                                    messageDescriptor.templateSuffixForHtml());
                        
                        // Each tech is the sole 'to' recipient of their own message, and cc and
                        // bcc are null, which the helper treats as empty. Techs therefore never
                        // see one another's addresses in the headers.
                        _createMessageAndAddToMessages(
                            messageDescriptor.techSubject(),
                            messageDescriptor.templateNameForTechs() + messageDescriptor.templateSuffixForText(),
                            htmlTemplateName,
                            bindings,
                            fromAddress, replyToAddress,
                            new NSArray(aTech.internetAddress()), null, null,
                            emailResults, messages, resourceMgr.resourceRegistry()
                        );
                    } else {
                        // A missing tech template only logs a warning; unlike client skips,
                        // nothing is added to emailResults.
                        _logger.warn("No template name provided for techs. Cannot send message to '" +
                                aTech.displayNameLoginId() + "'");
                    }
                }
            }
        }

        // Part 3b - Construct the "tech e-mail messages" for plain text recipients.
        techs = new NSArray[3];
        // Plain-text techs get the text template only, because the HTML template name passed below
        // is null.
        techs[TO_IDX ] = toRecipients .plainTextTechs();
        techs[CC_IDX ] = ccRecipients .plainTextTechs();
        techs[BCC_IDX] = bccRecipients.plainTextTechs();
        for (int i = 0; i <= 2; i++) {
            Collection<Tech> recipients = techs[i];
            if (recipients != null) {
                for (Tech aTech : recipients) {
                    String templateNameForTechs = messageDescriptor.templateNameForTechs();
                    if (templateNameForTechs != null) {
                        // Here the recipient binding is set only after the template check, so a
                        // skipped tech leaves the previous value in place.
                        bindings.setObjectForKey(aTech, "recipientHelpdeskUser");
                        
                        _createMessageAndAddToMessages(
                            messageDescriptor.techSubject(),
                            templateNameForTechs + messageDescriptor.templateSuffixForText(),
                            null,
                            bindings,
                            fromAddress, replyToAddress,
                            new NSArray(aTech.internetAddress()),
                            null, null,
                            emailResults, messages, resourceMgr.resourceRegistry()
                        );
                    } else {
                        _logger.warn("No template name provided for techs. Cannot send message to '" + 
                                	 aTech.displayNameLoginId() + "'");                    	
                    }
                }
            }
        }

        // Part 4 - Construct the tech e-mail messages for SMS users.
        for (Tech aTech : smsRecipients.techs()) {
            String templateNameForSms =
                messageDescriptor.templateNameForSms();
            // All of a tech's SMS addresses go into the 'to' header of one message. If that list
            // is empty, the helper builds nothing.
            if (templateNameForSms != null) {
                bindings.setObjectForKey(aTech, "recipientHelpdeskUser");
                _createMessageAndAddToMessages(
                    messageDescriptor.techSmsSubject(),
                    templateNameForSms,
                    null, // no HTML
                    bindings,
                    fromAddress, replyToAddress,
                    aTech.smsInternetAddresses(), NSArray.EmptyArray, NSArray.EmptyArray,
                    emailResults, messages, resourceMgr.resourceRegistry()
                );
            } else {
                _logger.warn("No template name provided for SMS messages. Cannot send message to '" + 
                        	 aTech.displayNameLoginId() + "'");                                        
            }
        }

        // Part 5 - Construct the client e-mail messages.
        NSArray<Client> clientsToSendTo = toRecipients.clients();
        
        // Only clients from the to group are handled here with the client template; cc and bcc
        // clients follow below with the cc-client template.
        for (Client aClient : clientsToSendTo ) {
            // A blocked client is skipped unless the caller overrides blocking; an override still
            // leaves the authentication check below in force.
            if (ignoreBlockEmailPref || !aClient.blockWhdEmailToClientBoolean()) {
                // Don't send a ticket e-mail message if the client's email address hasn't been authenticated.
                if (aClient.isAuthenticated() || messageDescriptor == null || 
                        !(messageDescriptor instanceof AbstractTicketEmailMessageDescriptor)) 
                {
                    bindings.setObjectForKey(aClient, "recipientHelpdeskUser");
                    // A null HTML template name gives a text-only message for clients who do not
                    // use HTML email.
                    String clientHtmlTemplateName = 
                        aClient.useHTMLEmailBoolean() ?
                            messageDescriptor.templateNameForClients() + (aClient.useNoImages() ?
                                messageDescriptor.templateSuffixForClientPlainHtml() :
                                messageDescriptor.templateSuffixForHtml()) :
                            null;      
                    
                    _createMessageAndAddToMessages(
                        messageDescriptor.clientSubject(),
                        messageDescriptor.templateNameForClients() + messageDescriptor.templateSuffixForText(),
                        clientHtmlTemplateName,
                        bindings,
                        fromAddress, replyToAddress,
                        new NSArray(aClient.internetAddress()),
                        null, null,
                        emailResults, messages, resourceMgr.resourceRegistry()
                    );
                } else {
                    // This branch is reached only when the descriptor is a ticket descriptor and
                    // the client is not authenticated, so the cast matches the type test above.
                    AbstractTicketEmailMessageDescriptor ticketEmailDescriptor =
                        (AbstractTicketEmailMessageDescriptor)messageDescriptor;
                    JobTicket jobTicket = ticketEmailDescriptor.jobTicket();
                    _logger.warn("Client '" + aClient.lastFirstLoginId() + "' has not validated the email address on the " +
                            "account yet. Cannot send email for ticket " + (jobTicket == null ? "null" : jobTicket.jobTicketId()) +
                            ".");
                    // Unlike the tech template warnings, a skipped client is recorded in
                    // emailResults against that client's address.
                    emailResults.addToExceptions(
                        new IllegalStateException("Client has not yet validated email address."), 
                        new NSArray(aClient.internetAddress())
                    );
                }
            } else {
                // A blocked client is also recorded in emailResults, with a different message from
                // the unauthenticated case.
                _logger.warn("E-mail is disabled for client '" + aClient.lastFirstLoginId() + "'. Cannot send message.");
                emailResults.addToExceptions(
                    new IllegalStateException("E-Mail is disabled for client."), 
                    new NSArray(aClient.internetAddress())
                );
            }
        }
        
        // Cc and bcc clients get the cc client subject and template.
        NSArray[] ccClients = new NSArray[3];
        // The to slot is left null so the loop below skips it, because to-clients were already
        // handled with the client template.
        ccClients[TO_IDX ] = null;
        ccClients[CC_IDX ] = ccRecipients .clients();
        ccClients[BCC_IDX] = bccRecipients.clients();
        
        for (int i = 0; i <= 2; i++) { 
            
            if (ccClients[i] != null) {
                for (Client aClient : (NSArray<Client>)(ccClients[i])) {
                    if (ignoreBlockEmailPref || !aClient.blockWhdEmailToClientBoolean()) {
                        // Only send a ticket e-mail if the e-mail address has been authenticated.
                        if (aClient.isAuthenticated() || messageDescriptor == null ||
                                !(messageDescriptor instanceof AbstractTicketEmailMessageDescriptor)) 
                        {
                            bindings.setObjectForKey(aClient, "recipientHelpdeskUser");
                            // This flag is never removed in this method, so once set it stays true
                            // for later messages, including the unrecognized-address message.
                            bindings.setObjectForKey(Boolean.TRUE, "isCcMessage");
                            String ccClientHtmlTemplateName =
                                aClient.useHTMLEmailBoolean() ?
                                    messageDescriptor.templateNameForCcClients()
                                        + (aClient.useNoImages() ?
                                                messageDescriptor.templateSuffixForClientPlainHtml() :
                                                messageDescriptor.templateSuffixForHtml()) :
                                    null;
                            
                            _createMessageAndAddToMessages(
                                messageDescriptor.ccClientSubject(),
                                messageDescriptor.templateNameForCcClients() + messageDescriptor.templateSuffixForText(),
                                ccClientHtmlTemplateName,
                                bindings,
                                fromAddress, replyToAddress,
                                new NSArray(aClient.internetAddress()),
                                null, null,
                                emailResults, messages, resourceMgr.resourceRegistry()
                            );
                        } else {
                            AbstractTicketEmailMessageDescriptor ticketEmailDescriptor =
                                (AbstractTicketEmailMessageDescriptor)messageDescriptor;
                            JobTicket jobTicket = ticketEmailDescriptor.jobTicket();
                            _logger.warn("Client '" + aClient.lastFirstLoginId() + "' has not validated the email address on the " +
                                    "account yet. Cannot send email for ticket " + (jobTicket == null ? "null" : jobTicket.jobTicketId()) +
                                    ".");
                            emailResults.addToExceptions(
                                new IllegalStateException("Client has not yet validated email address."), 
                                new NSArray(aClient.internetAddress())
                            );
                        }
                    } else {
                        _logger.warn("E-mail is disabled for client '" + aClient.lastFirstLoginId() +
                        		"'. Cannot send message.");
                        emailResults.addToExceptions(
                            new IllegalStateException("E-Mail is disabled for client."), 
                            new NSArray(aClient.internetAddress())
                        );
                    }
                }
            }
        }

        // Part 6 - Construct one message for all unrecognized e-mail addresses, using the
        // cc client template and the default preferences.
        String unrecClientHtmlTemplateName =
            _preference.defaultUseHTMLEmailBoolean() ?
                messageDescriptor.templateNameForCcClients() + (_preference.useNoImagesDefault() ?
                    messageDescriptor.templateSuffixForClientPlainHtml() :
                    messageDescriptor.templateSuffixForHtml()) :
                null;   
        // Removing the key keeps the last tech or client from appearing as the recipient of the
        // shared message.
        bindings.removeObjectForKey("recipientHelpdeskUser");
        // One message carries every unrecognized address, split by its original to, cc and bcc
        // header. If all three lists are empty or null, no message is built.
        _createMessageAndAddToMessages(
            messageDescriptor.ccClientSubject(),
            messageDescriptor.templateNameForCcClients() + messageDescriptor.templateSuffixForText(),
            unrecClientHtmlTemplateName,
            bindings,
            fromAddress, replyToAddress,
            toRecipients.unrecognizedAddresses(),
            ccRecipients.unrecognizedAddresses(),
            bccRecipients.unrecognizedAddresses(),
            emailResults, messages, resourceMgr.resourceRegistry()
        );
        // The list may be empty if every recipient was skipped, failed or missing.
        return messages;
    }        
}
