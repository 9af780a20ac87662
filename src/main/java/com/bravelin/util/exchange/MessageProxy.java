/*
 * Abstracts one mail item: deleting it, moving it to a standard folder, and reading its subject,
 * body text, attachments and raw header string. Sender, recipients and content type are resolved
 * from InternetHeaders that the caller passes in.
 */
package com.bravelin.util.exchange;

import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;

/**
 * This interface allows {@link ExchangeMessage} to interact with a Message
 * object in an interface agnostic fashion.
 */
public interface MessageProxy {

    void delete() throws MessagingException;

    void moveTo(CdoConstants.FolderType folderConstant) throws MessagingException;

    String getSubject() throws MessagingException;

    String getText() throws MessagingException;

    List<ExchangePart> getAttachments() throws MessagingException;

    String getHeaderStr() throws MessagingException;

    /**
     * The headers argument lets one parsed copy of getHeaderStr serve this lookup and the
     * recipient and content-type lookups.
     */
    InternetAddress getFromAddress(InternetHeaders headers) throws MessagingException;

    Address[] getRecipients(Message.RecipientType type, InternetHeaders headers) throws MessagingException;

    String getContentType(InternetHeaders headers) throws MessagingException;

    boolean isHtmlBody();
}
