/*
 * Adapts one CDO attachment from the jxchange client to the PartProxy interface so it can be read
 * like a mail part. Content, content type and disposition are each chosen from the attachment
 * type, which is read afresh on every call. File data and OLE attachments are copied to a temp
 * file and returned as a stream, file links return their source string, and embedded messages
 * return an empty string. Content type, the fields wrapper and parsed headers are computed lazily
 * and cached per instance.
 */
package com.bravelin.util.exchange.cdo;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.exchange.ExchangeDataSource;
import com.bravelin.util.exchange.ExchangeMessage;
import com.bravelin.util.exchange.PartProxy;
import com.bravelin.whd.util.EmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JIVariant;
import org.jxchange.client.cdo121.JXCdoAttachment;
import org.jxchange.client.cdo121.JXCdoEnum;
import org.jxchange.client.cdo121.JXCdoException;
import org.jxchange.client.cdo121.JXCdoFields;
import org.jxchange.client.cdo121.JXCdoSession;

public class AttachmentPartProxy implements PartProxy {

    /** logger for this class. */
    protected static Logger _logger = LoggerUtils.getLogger(AttachmentPartProxy.class);

    private JXCdoAttachment _attachment;

    public AttachmentPartProxy(JXCdoAttachment attachment) {
        this._attachment = attachment;
    }

    public Object getContent() throws IOException, MessagingException {
        // The type is fetched from the attachment here rather than reused from the cached content
        // type, so each call makes a new COM round trip.
        int type = getAttachmentType();
        Object content;
        if (JXCdoEnum.CdoAttachmentType.CdoFileData.intValue() == type
            || JXCdoEnum.CdoAttachmentType.CdoOle.intValue() == type) {
            content = getAttachmentInputStream();
        } else if (JXCdoEnum.CdoAttachmentType.CdoEmbeddedMessage.intValue() == type) {
            // Embedded messages yield an empty string even though getContentType reports them as
            // message/rfc822.
            content = "";
        } else if (JXCdoEnum.CdoAttachmentType.CdoFileLink.intValue() == type) {
            // A file link yields its source string, which matches the text/plain content type
            // reported for links.
            content = getUncPathAttachment();
        } else {
            // Reached only when GetType returns a value outside the four handled types, because a
            // failed read already falls back to file data.
            throw new MessagingException("Unknown attachment type: " + type);
        }
        return content;
    }

    private String getUncPathAttachment() throws MessagingException {
        try {
            // Any failure is wrapped with the file name, which is looked up without throwing so a
            // second error cannot hide the first.
            return _attachment.GetSource().getObjectAsString2();
        } catch (Exception e) {
            throw new MessagingException(
                "Unable to retrieve contents of attachment '" + getFileNameIgnoringErrors() + "'.", e);
        }
    }

    private Object getAttachmentInputStream() throws IOException, MessagingException, FileNotFoundException {
        // write the attachment to a temp file and stream it back from there
        File tmpFile = File.createTempFile("cdoAttach", "dat");
        // Each call writes a new temp file, removed when its stream is closed or at the latest when the JVM exits.
        tmpFile.deleteOnExit();
        // The absolute path is wrapped in a variant so the COM WriteToFile call can receive it.
        JIVariant tmpFileVar = new JIVariant(tmpFile.getAbsolutePath());
        try {
            _attachment.WriteToFile(tmpFileVar);
        } catch (JXCdoException e) {
            String msg = "Unable to retrieve contents of attachment '" + getFileNameIgnoringErrors() + "'.";
            _logger.error(msg, e);
            // The temp file is removed at once on failure instead of waiting for JVM exit.
            tmpFile.delete();
            throw new MessagingException(msg, e);
        }
        // The caller owns the returned stream and must close it to free the temp file; the finally
        // block still deletes the file if closing throws.
        InputStream stream = new FileInputStream(tmpFile) {
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    tmpFile.delete();
                }
            }
        };
        return stream;
    }

    private int getAttachmentType() {
        int type;
        try {
            // A failure here gives file data, so getContent tries WriteToFile and getContentType
            // reports binary data.
            type = _attachment.GetType().getObjectAsInt();
        } catch (Exception e) {
            // treat the attachment as file data when its type cannot be read
            type = JXCdoEnum.CdoAttachmentType.CdoFileData.intValue();
        }
        return type;
    }

    private String _contentType = null;

    public String getContentType() throws MessagingException {
        // Only a successful mapping is cached, so an unknown type throws again on every call.
        if (_contentType == null) {
            int type = getAttachmentType();
            if (JXCdoEnum.CdoAttachmentType.CdoFileData.intValue() == type
                || JXCdoEnum.CdoAttachmentType.CdoOle.intValue() == type) {
                // File data and OLE are raw bytes of any kind, so they are reported as binary data.
                _contentType = "application/octet-stream";
            } else if (JXCdoEnum.CdoAttachmentType.CdoEmbeddedMessage.intValue() == type) {
                _contentType = "message/rfc822"; // Embedded Message
            } else if (JXCdoEnum.CdoAttachmentType.CdoFileLink.intValue() == type) {
                _contentType = "text/plain";
            } else {
                throw new MessagingException("Unknown attachment type: " + type);
            }
        }
        return _contentType;
    }

    private JXCdoFields _fields = null;

    protected JXCdoFields getFields() throws MessagingException {
        try {
            // The fields wrapper is built once with the attachment's own session and reused by
            // every later header lookup.
            if (_fields == null) {
                JXCdoSession jxSession = _attachment.getMySession();
                _fields = new JXCdoFields(jxSession, _attachment.GetFields());
            }
            return _fields;
        } catch (Exception e) {
            throw new MessagingException(
                "Unable to get fields from attachment: '" + getFileNameIgnoringErrors() + "'.", e);
        }
    }

    private InternetHeaders _headers = null;

    private InternetHeaders getHeaders() throws MessagingException {
        if (_headers == null) {
            String headerStr = this.getHeaderStr();
            // A null header string still caches an empty InternetHeaders, so the property is not
            // read again.
            if (headerStr != null) {
                _headers = ExchangeMessage.parseHeadersFromHeaderStr(headerStr);
            } else {
                // cache empty headers so they are not fetched again on every request
                _headers = new InternetHeaders();
            }
        }
        return _headers;
    }

    public String getHeaderStr() throws MessagingException {
        // Reads the transport message headers property from the cached fields; the string itself
        // is fetched each time.
        return JxchangeMessageProxy.getStringField(JXCdoEnum.ActMsgPropTags.ActMsgPR_TRANSPORT_MESSAGE_HEADERS,
            getFields(), _attachment.getMySession());
    }

    public DataHandler getDataHandler() throws MessagingException {
        // The data source wraps this proxy, so content is read only when the handler asks for it.
        ExchangeDataSource dataSource = new ExchangeDataSource(this);
        return new DataHandler(dataSource);
    }

    public String getDescription() throws MessagingException {
        return null;
    }

    public String getDisposition() throws MessagingException {
        String disposition;
        int type = getAttachmentType();
        if (JXCdoEnum.CdoAttachmentType.CdoFileData.intValue() == type
            || JXCdoEnum.CdoAttachmentType.CdoOle.intValue() == type
            || JXCdoEnum.CdoAttachmentType.CdoEmbeddedMessage.intValue() == type) {
            // File data, OLE and embedded messages count as attachments, while file links count as
            // inline.
            disposition = Part.ATTACHMENT;
        } else if (JXCdoEnum.CdoAttachmentType.CdoFileLink.intValue() == type) {
            disposition = Part.INLINE;
        } else {
            throw new MessagingException("Unknown attachment type: " + type);
        }
        return disposition;
    }

    public String getFileName() throws MessagingException {
        try {
            return _attachment.GetName().getObjectAsString2();
        } catch (Exception e) {
            throw new MessagingException("Unable to get file name for attachment.", e);
        }
    }

    private String getFileNameIgnoringErrors() {
        try {
            return getFileName();
        } catch (MessagingException e) {
            // This placeholder appears only inside the error messages built by the other methods.
            return "[filename not available]";
        }
    }

    public boolean isMimeType(String type) throws MessagingException {
        // For a file data attachment the type is compared with application/octet-stream, resolving
        // the content type first if it is not yet cached.
        return EmailUtils.typeMatchesMimeType(type, getContentType());
    }

    public int getSize() throws MessagingException {
        // the size of a CDO attachment is not known
        return -1;
    }
}
