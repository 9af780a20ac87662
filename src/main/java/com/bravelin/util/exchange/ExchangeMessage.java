/*
 * Presents one message from a MessageProxy as a read-only javax.mail Message and also serves as
 * its own PartProxy, so getDataHandler can wrap it in an ExchangeDataSource. The raw header text
 * from the proxy is parsed once into InternetHeaders, and that parsed set is handed back to the
 * proxy to work out the sender, recipients and content type. Subject, sender, headers, content
 * type, content and data handler are each cached once a non-null value is loaded. Content is the
 * body text alone, or a multipart of the body followed by the attachments. Setting DELETED is the
 * only supported change, and most other setters and queries throw FeatureNotImplementedException.
 */
package com.bravelin.util.exchange;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.util.EmailUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.mail.search.SearchTerm;

import org.apache.log4j.Logger;

public class ExchangeMessage extends Message implements PartProxy {

    protected static Logger _logger = LoggerUtils.getLogger(ExchangeMessage.class);

    private MessageProxy _messageProxy;
    private int _messageNumber;

    /**
     * The implicit call to Message's no-argument constructor attaches no Folder or Session; the
     * number is kept in a field of this class and returned by getMessageNumber.
     */
    public ExchangeMessage(MessageProxy messageProxy, int messageNumber) {
        _messageProxy = messageProxy;
        _messageNumber = messageNumber;
    }

    public boolean isExpunged() {
        return false; // for now we'll assume a message is not expunged
    }

    private ExchangeFlags _flags = null;

    /**
     * Every flag reads as clear, including DELETED after setFlag has moved the message.
     */
    public boolean isSet(Flags.Flag flag) throws MessagingException {
        // no flag is ever reported as set
        return false;
    }

    /**
     * Only setting DELETED to true is handled; clearing it or touching any other flag throws.
     */
    public void setFlag(Flags.Flag flag, boolean set) throws MessagingException {
        // only the 'DELETED' flag is supported...
        if (Flags.Flag.DELETED.equals(flag) && set) {
            deleteMessage();
        } else {
            throw new FeatureNotImplementedException();
        }
    }

    public void setFlags(Flags flags, boolean set) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    /**
     * Tries a move to the deleted-items folder first. If that fails, the warning is logged and the
     * message is deleted through the proxy instead, and a failure there propagates to the caller.
     */
    private void deleteMessage() throws MessagingException {
        try {
            _messageProxy.moveTo(CdoConstants.FolderType.DELETED_ITEMS);
        } catch (MessagingException e) {
            // getSubjectIgnoringErrors is used so that building the log text cannot throw a second
            // exception while the first is being handled.
            _logger.warn("Error while attempting to move message '" +
                    getSubjectIgnoringErrors() + "' to the deleted-items folder.  " +
                    "Deleting message instead...", e);
            _messageProxy.delete();
        }
    }

    public int getMessageNumber() {
        return _messageNumber;
    }

    /**
     * Stays null while the proxy returns null, so such subjects are asked for again on every call.
     */
    private String _subject = null;

    public String getSubject() throws MessagingException {
        if (_subject == null) {
            _subject = _messageProxy.getSubject();
        }
        return _subject;
    }

    private InternetAddress[] _fromAddress = null;

    /**
     * Wraps the proxy's single address in a one-element array. If the proxy finds none, the method
     * returns null and asks again next time. Any exception, checked or not, is rethrown as a
     * MessagingException naming the subject.
     */
    public InternetAddress[] getFrom() throws MessagingException {
        try {
            if (_fromAddress == null) {
                InternetAddress fromAddress = _messageProxy.getFromAddress(getHeaders());
                if (fromAddress != null)
                    _fromAddress = new InternetAddress[] {fromAddress};
            }
            return _fromAddress;
        } catch (Exception e) {
            throw new MessagingException("Unable to get 'From' address for message: '" +
                                         getSubjectIgnoringErrors() + "'.", e);
        }
    }

    /**
     * Not cached; the proxy resolves the recipients on each call from the parsed headers.
     */
    public Address[] getRecipients(RecipientType recipientType) throws MessagingException {
        return _messageProxy.getRecipients(recipientType, getHeaders());
    }

    private Object _content = null;

    /**
     * Body text with two attachments gives a three-part multipart: the text first, then the
     * attachments in list order. With no attachments, the text string itself is returned. If the
     * text is null and there are no attachments, nothing is cached and the proxy is asked again.
     */
    public Object getContent() throws IOException, MessagingException {
        if (_content == null) {
            String text = _messageProxy.getText();
            List<ExchangePart> attachments = _messageProxy.getAttachments();
            if (attachments.size() > 0) {
                // if we have attachments, create and return a multipart
                _content = createMultipart(text, attachments);
            } else {
                _content = text;
            }
        }
        return _content;
    }

    private ExchangeMultipart createMultipart(String messageText, List<ExchangePart> attachments) throws MessagingException {
        ExchangeMultipart multipart = new ExchangeMultipart();
        String contentType;
        // The proxy's HTML flag alone decides the body part type, and no charset parameter is
        // added.
        if (_messageProxy.isHtmlBody()) {
            contentType = "text/html";
        } else {
            contentType = "text/plain";
        }
        // The body becomes an ExchangePart backed by a TextPartProxy that holds the text and the
        // chosen type.
        ExchangePart textPart = new ExchangePart(new TextPartProxy(messageText, contentType), false);

        multipart.addBodyPart(textPart);
        for (ExchangePart part : attachments) {
            multipart.addBodyPart(part);
        }
        return multipart;
    }

    /**
     * Compares against the cached content type, so the first call may trigger header parsing and a
     * proxy lookup.
     */
    public boolean isMimeType(String type) throws MessagingException {
        String mimeType = getContentType();
        return EmailUtils.typeMatchesMimeType(type, mimeType);
    }

    // methods from Part class
    public Enumeration getAllHeaders() throws MessagingException {
        InternetHeaders headers = getHeaders();
        return headers.getAllHeaders();
    }

    private InternetHeaders _headers = null;

    /**
     * Parses the proxy's header text once. Without header text an empty set is cached, so later
     * lookups return null rather than failing and the proxy is not asked again.
     */
    private InternetHeaders getHeaders() throws MessagingException {
        if (_headers == null) {
            String headerStr = _messageProxy.getHeaderStr();
            if (headerStr != null) {
                _headers = parseHeadersFromHeaderStr(headerStr);
            } else {
                _headers = new InternetHeaders();
            }
        }
        return _headers;
    }

    public static InternetHeaders parseHeadersFromHeaderStr(String headerStr) throws MessagingException {
        // getBytes uses the platform default charset. InternetHeaders reads header lines until a
        // blank line or the end of the stream, so any text after a blank line is ignored.
        InputStream headerStream = new ByteArrayInputStream(headerStr.getBytes());
        return new InternetHeaders(headerStream);
    }

    public String[] getHeader(String name) throws MessagingException {
        InternetHeaders headers = getHeaders();
        return headers.getHeader(name);
    }

    /**
     * With a null delimiter, as every caller in this class passes, InternetHeaders returns only
     * the first value.
     */
    public String getHeader(String name, String delimiter) throws MessagingException {
        InternetHeaders headers = getHeaders();
        return headers.getHeader(name, delimiter);
    }

    public String getDisposition() throws MessagingException {
        // "attachment; filename=a.pdf" gives "attachment"; a malformed header raises
        // ParseException, which reaches the caller.
        String disposition = getHeader("Content-Disposition", null);
        if (disposition == null)
            return null;
        ContentDisposition contentDisposition = new ContentDisposition(disposition);
        return contentDisposition.getDisposition();
    }

    /**
     * Used only for log and error text, where a failure to read the subject must not mask the
     * error being reported.
     */
    private String getSubjectIgnoringErrors() {
        String subject;
        try {
            subject = getSubject();
        } catch (Exception ignore) {
            subject = "[no subject]";
        }
        return subject;
    }

    //-----------------------------------------------------------------------//
    //  Methods required by PartProxy interface
    //-----------------------------------------------------------------------//

    public String getFileName() throws MessagingException {
        // first -- try to get filename from Content-Disposition
        String fileName = null;
        // Prefers the filename parameter of Content-Disposition, so "attachment;
        // filename=report.pdf" gives "report.pdf". A parse error here propagates, unlike in the
        // Content-Type fallback below.
        String contentDisposition = getHeader("Content-Disposition", null);
        if (contentDisposition != null) {
            ContentDisposition cd = new ContentDisposition(contentDisposition);
            fileName = cd.getParameter("filename");
        }
        // if we couldn't get name from Content-Disposition, let's see if
        // we can get 'name' from Content-Type.
        if (fileName == null) {
            // Falls back to the name parameter of Content-Type, as in "application/pdf;
            // name=report.pdf".
            String contentType = getHeader("Content-Type", null);
            if (contentType != null) {
                try {
                    ContentType ct = new ContentType(contentType);
                    fileName = ct.getParameter("name");
                }
                // on a parse error the name stays null
                catch (ParseException pe) {
                }
            }
        }
        return fileName;
    }

    private String _contentType = null;

    /**
     * The proxy derives the type from the parsed headers; a null result is not cached.
     */
    public String getContentType() throws MessagingException {
        if (_contentType == null) {
            _contentType = _messageProxy.getContentType(getHeaders());
        }
        return _contentType;
    }

    private DataHandler _dataHandler = null;

    /**
     * Synchronized so the same DataHandler is returned to all callers. Its stream comes from
     * ExchangeDataSource, which reads getContent() and, for text, encodes it with the charset
     * given in getContentType().
     */
    public synchronized DataHandler getDataHandler() throws MessagingException {
        if (_dataHandler == null) {
            _dataHandler = new DataHandler(new ExchangeDataSource(this));
        }
        return _dataHandler;
    }

    //-----------------------------------------------------------------------//
    //  Unsupported methods defined by Message and Part;
    //    they throw FeatureNotImplementedException
    //-----------------------------------------------------------------------//
    // methods from Message Class
    public void addFrom(Address addresses[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void addHeader(String name, String value) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void addRecipient(RecipientType type, Address address) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void addRecipients(RecipientType type, Address addresses[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Address[] getAllRecipients() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Flags getFlags() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Folder getFolder() {
        throw new FeatureNotImplementedException();
    }

    /**
     * A raw stream is not offered here; content is reached through getContent or getDataHandler.
     */
    public InputStream getInputStream() throws IOException, MessagingException {
        throw new FeatureNotImplementedException();
    }

    public int getLineCount() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Enumeration getMatchingHeaders(String names[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Enumeration getNonMatchingHeaders(String names[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Address[] getReplyTo() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Date getReceivedDate() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Date getSentDate() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void removeHeader(String name) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public Message reply(boolean replyToAll) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void saveChanges() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public boolean match(SearchTerm term) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    protected void setExpunged(boolean expunged) {
        throw new FeatureNotImplementedException();
    }

    /**
     * The number is set only through the constructor.
     */
    protected void setMessageNumber(int messageNumber) {
        throw new FeatureNotImplementedException();
    }

    public void setContent(Multipart multipart) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setFrom() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setFrom(Address address) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setRecipient(RecipientType type, Address address) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setRecipients(RecipientType type, Address addresses[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setReplyTo(Address addresses[]) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setSentDate(Date date) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setSubject(String subject) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void writeTo(OutputStream out) throws IOException, MessagingException {
        throw new FeatureNotImplementedException();
    }
    // Methods from Part class
    public void setHeader(String name, String value) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public int getSize() throws MessagingException {
        return -1; // -1 = unknown
    }

    public void setContent(Object content, String type) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setDataHandler(DataHandler handler) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setText(String text) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public String getDescription() throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setDescription(String description) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    public void setDisposition(String disposition) throws MessagingException {
        throw new FeatureNotImplementedException();
    }

    /**
     * getFileName reads only the parsed headers, and no setter here can change them.
     */
    public void setFileName(String filename) throws MessagingException {
        throw new FeatureNotImplementedException();
    }
}
