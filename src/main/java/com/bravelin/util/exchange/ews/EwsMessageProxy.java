/*
 * Exposes one fully fetched EWS email through the MessageProxy interface. Subject, body, sender
 * and recipients are read from the email DTO. Attachments are fetched through the connector on
 * first request and cached after that. The content type is derived from whether attachments exist
 * and whether the body is HTML. Deletion goes through the connector, while moving to another
 * folder is refused.
 */
package com.bravelin.util.exchange.ews;

import com.bravelin.util.exchange.CdoConstants;
import com.bravelin.util.exchange.ExchangePart;
import com.bravelin.util.exchange.MessageProxy;
import com.bravelin.util.exchange.PartProxy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;

import jec.EWSConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EmailAddressDTO;

public class EwsMessageProxy implements MessageProxy {

    private EWSConnectorInterface _connector;
    private EWSEmailDTO _emailDto;

    public EwsMessageProxy(EWSConnectorInterface connector, EWSEmailDTO exchangeEmailDto) {
        _connector = connector;
        _emailDto = exchangeEmailDto;
    }

    public void delete() throws MessagingException {
        try {
            // Passes the item id together with its change key and the "MoveToDeletedItems"
            // disposal mode.
            _connector.deleteItem(_emailDto.getId(), _emailDto.getChangeKey(), "MoveToDeletedItems");
        } catch (ExchangeGeneralException e) {
            throw new MessagingException("Unable to delete message " + _emailDto.getSubject(), e);
        }
    }
    
    /**
     * Null until the first call that fetches every attachment successfully. After that, the same
     * list is returned on every call.
     */
    private List<ExchangePart> _attachments = null;
    public List<ExchangePart> getAttachments() throws MessagingException {
        if (_attachments == null) {
            List<ExchangePart> attachments = new ArrayList<ExchangePart>();
            AttachmentInfoDTO[] attachmentDtos = _emailDto.getAttachments();
            if ((attachmentDtos != null)) {
                for (int i = 0; i < attachmentDtos.length; i++) {
                    AttachmentInfoDTO attachmentInfo = attachmentDtos[i];
                    AttachmentDTO attachment;
                    try {
                        attachment = _connector.getFullAttachment(attachmentInfo.getId());
                    } catch (ExchangeGeneralException e) {
                        // One failing attachment aborts the whole call. The list is only cached
                        // once every attachment is fetched, so a later call fetches again.
                        throw new MessagingException("Error attempting to retrieve content of attachemnt '" + attachmentInfo.getName() + "'.", e);
                    }
                    // A null result from the connector also aborts the whole call, just like a
                    // thrown error.
                    if (attachment == null) {
                        throw new MessagingException("Unable to retrieve content of attachemnt '" + attachmentInfo.getName() + "'.");
                    }
                    PartProxy partProxy = new AttachmentPartProxy(attachment);
                    ExchangePart part = new ExchangePart(partProxy, true);
                    attachments.add(part);
                }
            }
            _attachments = attachments;
        }
        return _attachments;
    }

    /**
     * Always null, so callers get no raw header text for EWS messages.
     */
    public String getHeaderStr() throws MessagingException {
        return null;
    }

    public String getSubject() throws MessagingException {
        return _emailDto.getSubject();
    }

    public String getText() throws MessagingException {
        return _emailDto.getBody();
    }

    public void moveTo(CdoConstants.FolderType folderType) throws MessagingException {
        // This is not supported by EWS message proxies
        throw new MessagingException("Operation not supported.");
    }
    
    /**
     * Ignores internetHeaders.
     * @param ignored not used
     * @return InternetAddress object representing from address
     * @throws MessagingException if unable to retrieve address
     */
    public InternetAddress getFromAddress(InternetHeaders ignored) throws MessagingException {
        EmailAddressDTO from = _emailDto.getFrom();
        return convertToAddressObject(from);
    }

    /**
     * Ignores internetHeaders.
     * @param ignored not used
     * @return content type header value
     */
    public String getContentType(InternetHeaders ignored) throws MessagingException {
        // Calls getAttachments, so the first call may fetch every attachment and can fail if one
        // cannot be retrieved. Attachments take priority over the HTML flag: an HTML email with
        // one attachment yields "multipart/mixed".
        String contentType = null;
        if ( getAttachments().size() > 0 ) {
            contentType = "multipart/mixed";
        } else if ( _emailDto.isHtmlBody() ) {
            contentType = "text/html";
        } else {
            contentType = "text/plain";
        }
        return contentType;
    }

    /**
     * Ignores internetHeaders.
     * @param ignored not used
     * @return array of requested Address objects 
     */
    public Address[] getRecipients(Message.RecipientType recipientType, InternetHeaders ignored) throws MessagingException {
        // An absent or empty recipient list yields null rather than an empty array. Any recipient
        // type other than TO, CC or BCC throws.
        if ( Message.RecipientType.TO.equals(recipientType) ) {
            return convertToAddressArray(_emailDto.getTo());
        } else if ( Message.RecipientType.CC.equals(recipientType) ) {
            return convertToAddressArray(_emailDto.getCc());
        } else if ( Message.RecipientType.BCC.equals(recipientType) ) {
            return convertToAddressArray(_emailDto.getBcc());
        } else {
            throw new MessagingException("Unable to retrieve recipients for unrecognized recipient type: " + recipientType);
        }
    }
    
    
    public static Address[] convertToAddressArray(EmailAddressDTO[] dtoArray) {
        if ( dtoArray == null || dtoArray.length == 0 ) {
            return null;
        }
        InternetAddress[] addresses = new InternetAddress[dtoArray.length];
        for (int i = 0; i < dtoArray.length; i++) {
            EmailAddressDTO addr = dtoArray[i];
            addresses[i] = convertToAddressObject(addr);
        }
        return addresses;
    }
    
    
    /**
     * Uses the InternetAddress constructor that takes a personal name and encodes it. Its checked
     * UnsupportedEncodingException is rethrown unchecked, so the callers above need no handler for
     * it.
     */
    public static InternetAddress convertToAddressObject(EmailAddressDTO addressDto) {
        try {
            return new InternetAddress(addressDto.getEmailAddress(), addressDto.getName());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Default encoding is not supported.", e);
        }
    }

    public boolean isHtmlBody() {
        return _emailDto.isHtmlBody();
    }
}
