package com.bravelin.util;

import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import java.util.Enumeration;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * MDSTemplateEmailFactory is a utility class for generate MIME email messages
 * using WOComponent as templates.
 *
 * This class uses MDSMailDelivery to compose the actual email message.
 *
 * @see MDSMailDelivery
 *
 **/
public class MDSTemplateEmailFactory {

    /**
     * Used only to report failures while normalizing line endings.
     */
    private static Logger _logger = LoggerUtils.getLogger(MDSTemplateEmailFactory.class);

    /**
     * These settings are fixed at construction and applied to every message this factory composes.
     */
    private Session _mailSession;
    private String _charset;
    private String _contentTransferEncodingForPlainText;
    private String _contentTransferEncodingForHtml;
    private String _hostName;
    private boolean _usePrecedenceBulk;

    /**
     * Constructor for MDSTemplateEmailFactory.
     *
     * @param mailSession the JavaMail Session object
     * @param charset the character set with which the message content will be encoded
     * @param contentTransferEncodingForPlainText the content transfer encoding for the plain text part
     * @param contentTransferEncodingForHtml the content transfer encoding for the HTML part
     * @param hostName the host name passed on to MDSMailDelivery
     * @param usePrecedenceBulk whether to set the Precendence header to "bulk".
     */

    public MDSTemplateEmailFactory(
        Session mailSession,
        String charset,
        String contentTransferEncodingForPlainText,
        String contentTransferEncodingForHtml,
        String hostName,
        boolean usePrecedenceBulk)
    {
        _mailSession = mailSession;
        _charset = charset;
        _contentTransferEncodingForPlainText = contentTransferEncodingForPlainText;
        _contentTransferEncodingForHtml = contentTransferEncodingForHtml;
        _hostName = hostName;
        _usePrecedenceBulk = usePrecedenceBulk;
    }

    /**
     * Generate a MIME email message from WOComponent templates using the
     * parameters passed. If htmlTemplateName is null, a plain text message is
     * composed as the only content of the email message. If htmlTemplateName is not
     * null, an HTML message with a plain text version is composed.
     *
     * @param subject the subject line of the email message
     * @param plainTextTemplateName the name of the WOComponent that holds the plain text content of the message
     * @param htmlTemplateName the name of the WOComponent that holds the HTML content of the message. If null, no HTML version of the message is generated
     * @param bindingsForTemplate contains parameters which are available to the WOComponents used as generation templates
     * @param fromAddress the 'from' address of the message
     * @param replyToAddress the reply-to address of the message
     * @param toRecipients the 'to' recipients of the message
     * @param ccRecipients the 'cc' recipients of the message
     * @param bccRecipients the 'bcc' recipients of the message
     * @param embeddedResourceRegistry the registry of embedded resources; a new one is created if null
     * @return the composed message
     * @throws com.bravelin.util.MDSMailDelivery.MailDeliveryException
     */

    public Message createMessage(
        String subject,
        String plainTextTemplateName,
        String htmlTemplateName,
        NSDictionary bindingsForTemplate,
        InternetAddress fromAddress,
        InternetAddress replyToAddress,
        NSArray toRecipients,
        NSArray ccRecipients,
        NSArray bccRecipients,
        EmbeddedResourceRegistry embeddedResourceRegistry)
        throws MDSMailDelivery.MailDeliveryException
    {

        // Create a new registry if we were not given one.
        if (embeddedResourceRegistry == null) {
            embeddedResourceRegistry = new EmbeddedResourceRegistry();
        }

        // Make sure the registry is cleared out before we start the composition of the new message.
        embeddedResourceRegistry.clear();

        // A caller-supplied registry is reused across messages, which is why it is cleared above
        // before rendering starts.
        Message message = null;
        String plainTextMessageContent = null;
        String htmlMessageContent = null;

        // A null HTML template name selects the plain-text-only path. The plain text template is
        // rendered in both branches.
        if (htmlTemplateName != null) {

            // Generate the html version of the message.

            htmlMessageContent  = this.messageContent(htmlTemplateName, bindingsForTemplate);

            // We don't want to register new resources while generating the plain text version.
            // This prevents us from sending the same file multiple times if it is referenced in
            // both the html version and the plain text version

            embeddedResourceRegistry.disable();

            // The plain text version is rendered after the HTML version while the registry is
            // disabled, so only resources referenced by the HTML version end up in the message.
            plainTextMessageContent = this.messageContent(plainTextTemplateName, bindingsForTemplate);

            // Make sure we enable the registry after doing the text version.

            embeddedResourceRegistry.enable();

            // The template name and the registry filled during HTML rendering are handed to the
            // composer along with the factory-wide settings.
            message = MDSMailDelivery.composeHtmlEmail(
                    fromAddress,
                    replyToAddress,
                    toRecipients,
                    ccRecipients,
                    bccRecipients,
                    subject,
                    htmlMessageContent,
                    plainTextMessageContent,
                    _charset,
                    _contentTransferEncodingForPlainText,
                    _contentTransferEncodingForHtml,
                    _hostName,
                    _mailSession,
                    _usePrecedenceBulk,
                    htmlTemplateName,
                    embeddedResourceRegistry);
        }
        else {

            // No html version of message.

            plainTextMessageContent  = this.messageContent(plainTextTemplateName, bindingsForTemplate);

            message = MDSMailDelivery.composePlainTextEmail(
                    fromAddress,
                    replyToAddress,
                    toRecipients,
                    ccRecipients,
                    bccRecipients,
                    subject,
                    plainTextMessageContent,
                    _charset,
                    _contentTransferEncodingForPlainText,
                    _hostName,
                    _mailSession,
                    _usePrecedenceBulk,
                    plainTextTemplateName,
                    embeddedResourceRegistry);
        }

        return message;
    }

    /**
     * Generate an email message body from a WOComponent by loading the
     * component (which becomes the "template"), binding the values for the
     * template and generating the component's response.
     *
     * @param componentName the name of the template component
     * @param bindingsForTemplate the dictionary of bindings
     * @return the content of the generated message body
     */

    public String messageContent(String componentName, NSDictionary bindingsForTemplate) {
        String messageContent;
        WORequest req;

        // Each render builds a throwaway GET request and context so a component page can be
        // generated outside any live request cycle.
        req = new WORequest("GET", "/", "HTTP/1.0", null, null, null);

        WOContext context = new WOContext(req);

        WOComponent messageComponent = WOApplication.application().pageWithName(componentName, context);

        // Add the bindings to the message component.

        Enumeration bindingKeys = bindingsForTemplate.keyEnumerator();
        // A null bindings dictionary fails on keyEnumerator() above. Every key must be a String or
        // the cast throws; each value is pushed into the component by key-value coding before
        // rendering.
        while (bindingKeys.hasMoreElements()) {
            String key = (String) bindingKeys.nextElement();
            messageComponent.takeValueForKey(bindingsForTemplate.valueForKey(key), key);
        }

        messageContent = messageComponent.generateResponse().contentString();


        try {
            // Normalize CR/LF combinations to a single LF.
            messageContent = StringUtils.replace(messageContent, "\r\n", "\n");
            // CR LF pairs are replaced before LF CR pairs, so "x\r\ny" becomes "x\ny". A lone CR
            // is left as it is.
            messageContent = StringUtils.replace(messageContent, "\n\r", "\n");
        } catch (Exception ex) {
            // Don't stop the work.
            _logger.warn("Unable to strip out CR/LF combinations from message:\n\n" + messageContent, ex);
        }

        // If normalization throws, the warning is logged and the text is returned as far as it was
        // normalized, so one bad body does not stop the send.
        return messageContent;
    }

}
