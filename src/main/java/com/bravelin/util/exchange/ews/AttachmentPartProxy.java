/*
 * Adapts one fetched EWS attachment to the PartProxy interface so it can be wrapped as an
 * ExchangePart. Content, type and file name are read straight from the attachment DTO.
 * Description, disposition and size are not taken from the DTO. Asking whether the part matches a
 * multipart type fails with FeatureNotImplementedException instead of answering.
 */
package com.bravelin.util.exchange.ews;

import com.bravelin.util.exchange.ExchangeDataSource;
import com.bravelin.util.exchange.FeatureNotImplementedException;
import com.bravelin.util.exchange.PartProxy;
import com.bravelin.whd.util.EmailUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

import jec.dto.AttachmentDTO;

public class AttachmentPartProxy implements PartProxy {
    private AttachmentDTO _attachment;
    
    public AttachmentPartProxy(AttachmentDTO part) {
        _attachment = part;
    }
    
    public Object getContent() throws IOException, MessagingException {
        // Fall back to the raw bytes when no stream is available
        InputStream is = _attachment.getInputStreamContent();
        if (is == null) {
            return _attachment.getByteData();
        }
        return is;
    }
    
    public String getContentType() throws MessagingException {
        return _attachment.getContentType();
    }
    
    /**
     * Each call wraps this proxy in a new ExchangeDataSource, so the handler reads content through
     * getContent above.
     */
    public DataHandler getDataHandler() throws MessagingException {
        ExchangeDataSource dataSource = new ExchangeDataSource(this);
        return new DataHandler(dataSource);
    }
    
    public String getDescription() throws MessagingException {
        return null;
    }
    
    public String getDisposition() throws MessagingException {
        return null;
    }
    
    public String getFileName() throws MessagingException {
        return _attachment.getName();
    }
    
    /**
     * Only a match against a requested type containing "multipart/" throws. For example, asking
     * "multipart/mixed" of a part whose type matches it raises the exception, while a non-matching
     * multipart request just returns false.
     */
    public boolean isMimeType(String type) throws MessagingException {
        String contentType = getContentType();
        boolean isMimeType = EmailUtils.typeMatchesMimeType(type, contentType);
        if (isMimeType && type.contains("multipart/")) {
            throw new FeatureNotImplementedException("Handling attachments of type '" + contentType + "' is not yet available for Exchange servers.");
        }
        return isMimeType;
    }
    
    /**
     * Always -1. The attachment DTO's data is not measured here.
     */
    public int getSize() throws MessagingException {
        return -1;
    }
}
