/*
 * Presents an in-memory string as a mail part. The content is the string itself and the content
 * type is whatever the constructor is given. Description, disposition and file name are always
 * null.
 */
package com.bravelin.util.exchange;

import com.bravelin.whd.util.EmailUtils;

import java.io.IOException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

/**
 * This class allows a text string to be treated as a "Part" object.
 */
public class TextPartProxy implements PartProxy {

    /**
     * Both getContent and getSize read this public field, so reassigning it changes both results.
     */
    public String _messageText = null;

    public TextPartProxy(String messageText, String contentType) {
        this._messageText = messageText;
        setContentType(contentType);
    }

    public Object getContent() throws IOException, MessagingException {
        return _messageText;
    }

    /**
     * Field initializers run before the constructor body, so this default is always replaced by
     * the constructor's argument, even when that argument is null.
     */
    private String _contentType = "text/plain";

    public String getContentType() throws MessagingException {
        return _contentType;
    }

    public void setContentType(String value) {
        this._contentType = value;
    }

    public DataHandler getDataHandler() throws MessagingException {
        try {
            // getContent declares IOException even though it only returns a field, so that checked
            // exception is wrapped in an unchecked one here.
            return new DataHandler(getContent(), getContentType());
        } catch (IOException e) {
            throw new RuntimeException("Unable to retrieve Part content.", e);
        }
    }

    public String getDescription() throws MessagingException {
        return null;
    }

    public String getDisposition() throws MessagingException {
        return null;
    }

    public String getFileName() throws MessagingException {
        return null;
    }

    public boolean isMimeType(String type) throws MessagingException {
        return EmailUtils.typeMatchesMimeType(type, getContentType());
    }

    public int getSize() throws MessagingException {
        // Counts UTF-16 characters, not encoded bytes, so non-ASCII text reports less than its
        // byte size.
        return _messageText.length();
    }
}
