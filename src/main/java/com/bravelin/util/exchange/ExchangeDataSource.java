/*
 * Adapts a PartProxy to the Activation framework's DataSource, so a DataHandler can read a message
 * or part's content as bytes. Every call goes straight to the proxy with no caching.
 * getContentType and getName report the proxy's type and file name, and getInputStream turns
 * whatever getContent returns into an InputStream. Writing through this source is not supported.
 */
package com.bravelin.util.exchange;

import com.bravelin.util.LoggerUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class ExchangeDataSource implements DataSource {

    protected static Logger _logger = LoggerUtils.getLogger(ExchangeDataSource.class);

    private PartProxy _partProxy;

    public ExchangeDataSource(PartProxy partProxy) {
        _partProxy = partProxy;
    }

    /**
     * DataSource.getContentType declares no checked exception, so a MessagingException from the
     * proxy is rethrown unchecked, with the original as its cause.
     */
    public String getContentType() {
        try {
            return _partProxy.getContentType();
        } catch (MessagingException e) {
            throw new RuntimeException("Error retrieving content type for message.", e);
        }
    }

    /**
     * Content is fetched again on every call, and a stream returned by the proxy is handed out as
     * it is rather than copied.
     */
    public InputStream getInputStream() throws IOException {
        InputStream inputStream;
        Object content;
        try {
            content = _partProxy.getContent();
        } catch (MessagingException e) {
            _logger.error("Unable to retrieve content", e);
            // The MessagingException is logged here because the IOException is built without it as
            // a cause.
            throw new IOException("Unable to retrieve content.");
        }
        if (content instanceof InputStream) {
            inputStream = (InputStream) content;
        } else if (content instanceof byte[]) {
            inputStream = new ByteArrayInputStream((byte[]) content);
        } else if (content instanceof String) {
            // String content is encoded with the part's declared charset, or the platform default if none.
            String charset = null;
            try {
                String contentType = _partProxy.getContentType();
                if (contentType != null) {
                    // A type such as "text/plain; charset=ISO-8859-1" yields "ISO-8859-1", which
                    // MimeUtility.javaCharset maps to the Java charset name used below.
                    charset = new ContentType(contentType).getParameter("charset");
                }
            } catch (MessagingException e) {
                _logger.warn("Unable to retrieve charset from part.", e);
            }
            inputStream = new ByteArrayInputStream(charset == null ? ((String) content).getBytes()
                    : ((String) content).getBytes(MimeUtility.javaCharset(charset)));
        } else {
            throw new IOException("Unknown content type: " + content.getClass().getName());
        }
        return inputStream;
    }

    public String getName() {
        String fileName;
        try {
            fileName = _partProxy.getFileName();
        } catch (MessagingException e) {
            fileName = null;
            _logger.warn("Unable to retrieve file name from part.", e);
        }
        return fileName;
    }

    public OutputStream getOutputStream() throws IOException {
        throw new FeatureNotImplementedException();
    }
}
