/*
 * Adapts a jXchange CDO message, reached over DCOM through JIVariant values, to the MessageProxy
 * interface used by the rest of the exchange code. The subject, attachment list and field
 * collection are fetched lazily and cached in instance fields after the first successful read.
 * Library errors are wrapped in MessagingException, and their messages name the message through
 * getSubjectIgnoringErrors so that building the error text cannot itself fail. The header-based
 * methods (content type, sender, recipients) work on InternetHeaders supplied by the caller rather
 * than on the CDO object. The static getField helpers read one property by tag from a field
 * collection, and the typed variants also check the variant's type.
 */
package com.bravelin.util.exchange.cdo;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.exchange.CdoConstants;
import com.bravelin.util.exchange.ExchangeMultipart;
import com.bravelin.util.exchange.ExchangePart;
import com.bravelin.util.exchange.MessageProxy;
import com.bravelin.util.exchange.PartProxy;
import com.bravelin.whd.util.EmailUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jxchange.client.cdo121.JXCdoAttachment;
import org.jxchange.client.cdo121.JXCdoAttachments;
import org.jxchange.client.cdo121.JXCdoEnum;
import org.jxchange.client.cdo121.JXCdoException;
import org.jxchange.client.cdo121.JXCdoField;
import org.jxchange.client.cdo121.JXCdoFields;
import org.jxchange.client.cdo121.JXCdoFolder;
import org.jxchange.client.cdo121.JXCdoMessage;
import org.jxchange.client.cdo121.JXCdoSession;

public class JxchangeMessageProxy implements MessageProxy {
	
	protected static Logger _logger = LoggerUtils.getLogger(JxchangeMessageProxy.class);
	
	/**
	 * The wrapped CDO message. Every call goes through it, and the DCOM session needed to wrap
	 * returned dispatch objects is taken from it with getMySession.
	 */
	private JXCdoMessage _message;

	public JxchangeMessageProxy(JXCdoMessage message) {
		_message = message;
	}
	
	/**
	 * Deletes this message from Exchange.  Any error is logged and then rethrown as a
	 * <code>MessagingException</code>.
	 */
	public void delete() throws MessagingException {
		try {
			// OPTIONAL_PARAM fills Delete's optional argument with the omitted-parameter marker.
			_message.Delete(JIVariant.OPTIONAL_PARAM());
		} catch (JXCdoException e) {
			String msg = "Error while attempting to delete message: " + getSubjectIgnoringErrors();
			_logger.warn(msg, e);
			throw new MessagingException(
					"Error while attempting to delete message: " + getSubjectIgnoringErrors(), e);
		}
	}
	
	/**
	 * Caches the subject. It stays null until a read succeeds, so a failed read is retried on the
	 * next call.
	 */
	private String _subject = null;
	public String getSubject() throws MessagingException {
		try {
			if (_subject == null) {
				_subject = _message.GetSubject().getObjectAsString2();
			}
			return _subject;
		} catch (Exception e) {
			throw new MessagingException("Unable to get message subject.", e);
		}
	}
	
	/**
	 * Used only when building error and warning text. Any failure, including one in getSubject
	 * itself, yields "[no subject]" instead of an exception.
	 */
	private String getSubjectIgnoringErrors() {
		String subject;
		try {
			subject = getSubject();
		} catch (Exception e) {
			subject = "[no subject]";
		}
		return subject;
	}
	
	/**
	 * Resolves the target as one of the session's default folders and moves the message by that
	 * folder's ID. If the lookup fails, an exception is thrown before any move is attempted.
	 */
	public void moveTo(CdoConstants.FolderType folderType) throws MessagingException {
		JXCdoFolder destination = getFolder(folderType);
		if (destination != null) {
			try {
				_message.MoveTo(destination.GetID(), JIVariant.OPTIONAL_PARAM());
			} catch (JXCdoException e) {
				throw new MessagingException(
						"Error while attempting to move message '" + getSubjectIgnoringErrors() +
						"' to folder '" + folderType + "'", e);
			}
		} else {
			throw new MessagingException("Folder '" + folderType + "' not found.");
		}
	}
	
	/**
	 * Returns <code>null</code> if the folder cannot be found.
	 */
	private JXCdoFolder getFolder(CdoConstants.FolderType folderType) {
		JXCdoFolder folder;
		// The enum's getFieldId supplies the numeric default-folder identifier that
		// GetDefaultFolder expects.
		JIVariant folderVar = new JIVariant(folderType.getFieldId());
		try {
			folder = new JXCdoFolder(_message.getMySession(),
					_message.getMySession().GetDefaultFolder(folderVar));
		} catch (JXCdoException e) {
			// The lookup error is swallowed here, and moveTo reports it as "Folder ... not found"
			// without the underlying cause.
			folder = null;
		}
		return folder;
	}
	
	/**
	 * Caches the attachment list. Null means it has not been built yet, or the last build failed.
	 */
	private List<ExchangePart> _attachments = null;
	public List<ExchangePart> getAttachments() throws MessagingException {
		if (_attachments == null) {
			_attachments = new ArrayList<ExchangePart>();
			try {
				JXCdoAttachments attachments = new JXCdoAttachments(_message.getMySession(), _message.GetAttachments());
				IJIDispatch dispatch = attachments.getMyDispatch();
				int count = attachments.GetCount().getObjectAsInt();
				for (int i = 0; i < count; i++) {
					// The CDO Attachments collection is indexed from 1, so loop index i requests
					// item i+1. With a count of 3, items 1, 2 and 3 are fetched. The dispatch call
					// returns an array, and its first element is the attachment variant.
					JIVariant attachmentVar = dispatch.get("Item", new Object[] { new JIVariant(i + 1) })[0];
					JXCdoAttachment attachment = new JXCdoAttachment(_message.getMySession(), attachmentVar);
					PartProxy partProxy = new AttachmentPartProxy(attachment);
					ExchangePart part = new ExchangePart(partProxy, true);
					_attachments.add(part);
				}
			} catch (Exception e) {
				// The partly filled list is discarded so it is never returned, and the next call
				// rebuilds it from scratch.
				_attachments = null;
				throw new MessagingException(
						"Unable to retrieve attachments for message: " + getSubjectIgnoringErrors(), e);
			}
		}
		return _attachments;
	}
	
	public ExchangeMultipart getMultipartForMessage(JXCdoMessage message) throws MessagingException {
		return null;
	}

	@Override
	public String getText() throws MessagingException {
		try {
			return _message.GetText().getObjectAsString2();
		} catch (Exception e) {
			throw new MessagingException(
					"Error while attempting to get message text for message: " + getSubjectIgnoringErrors(), e);
		}
	}
	
	/**
	 * Reads the field as a String-typed variant and returns its toString.
	 */
	public static String getStringField(Integer type, JXCdoFields fields, JXCdoSession session) throws MessagingException {
		return getField(CdoConstants.FieldType.String, type, fields, session).toString();
	}
	
	public static boolean getBooleanField(Integer fieldType, JXCdoFields fields, JXCdoSession session) throws MessagingException {
		return (Boolean) getField(CdoConstants.FieldType.Boolean, fieldType, fields, session);
	}
	
	/**
	 * Gets the specified field value from the Exchange message as the java object specified by the first parameter.  The
	 * other getXyzField methods eventually come back to this method.  Any error is wrapped in a
	 * <code>MessagingException</code>.
	 */
	public static Object getField(CdoConstants.FieldType fieldType, int fieldId, JXCdoFields fields, JXCdoSession session) throws MessagingException {
		try {
			JIVariant fieldVar = JxchangeMessageProxy.getField(fieldId, fields, session);
			// Compares the requested type's id with the variant's actual type code. For example,
			// asking for Boolean on a string field fails here, and the catch below rewraps the
			// RuntimeException so callers only ever see MessagingException.
			if (fieldType.getFieldId() != fieldVar.getType()) {
				throw new RuntimeException("Expected a value of type '" + fieldType + "' but instead was of type '" + CdoConstants.FieldType.findTypeForFieldId(fieldVar.getType()) + "'.");
			}
			return fieldVar.getObject();
		} catch (Exception e) {
			throw new MessagingException("Error while attempting to get value from field: " + fieldType, e);
		}
	}
	
	/**
	 * Looks up the field by property tag and returns its raw variant with no type check. The typed
	 * getField above and printFieldValue both build on it.
	 */
	protected static JIVariant getField(Integer type, JXCdoFields fields, JXCdoSession session) throws MessagingException {
		try {
			JXCdoField cdoField = new JXCdoField(session, fields.Item(new JIVariant(type), null));
			return cdoField.GetValue();
		} catch (JXCdoException e) {
			throw new MessagingException("Unable to get field of type '" + type + "'.", e);
		}
	}
	
	
	/**
	 * Caches the message's field collection, wrapped once with the message's session and reused by
	 * every field read.
	 */
	private JXCdoFields _fields = null;
	protected JXCdoFields getFields() throws MessagingException {
		try {
			if (_fields == null) {
				JXCdoSession jxSession = _message.getMySession();
				_fields = new JXCdoFields(jxSession, _message.GetFields());
			}
			return _fields;
		} catch (Exception e) {
			throw new MessagingException("Unable to get fields from message: '" + getSubjectIgnoringErrors() + "'.", e);
		}
	}
	
	/**
	 * Returns the raw transport header block of the message as a string field, read through the
	 * cached field collection.
	 */
	public String getHeaderStr() throws MessagingException {
		return JxchangeMessageProxy.getStringField(
				JXCdoEnum.ActMsgPropTags.ActMsgPR_TRANSPORT_MESSAGE_HEADERS,
				getFields(),
				_message.getMySession());
	}
	
	/**
	 * Defaults to "text/plain" when there is no Content-Type header. When there are several, it
	 * logs a warning and uses the first.
	 */
	public String getContentType(InternetHeaders headers) throws MessagingException {
		String contentType;
		String[] contentTypes = headers.getHeader("Content-Type");
		if (ArrayUtils.isEmpty(contentTypes)) {
			contentType = "text/plain";
		} else {
			if (contentTypes.length > 1) {
				_logger.warn("Found more than 1 'Content-Type' header for message '" + getSubjectIgnoringErrors() + "': " +
						Arrays.toString(contentTypes));
			}
			contentType = contentTypes[0];
		}
		return contentType;
	}
	
	public boolean isHtmlBody() {
		return false;
	}
	
	public InternetAddress getFromAddress(InternetHeaders headers) throws AddressException {
		InternetAddress fromAddress;
		// With a null delimiter, InternetHeaders returns only the first From header instead of
		// joining them.
		String fromHeader = headers.getHeader("From", null);
		if (StringUtils.isNotBlank(fromHeader)) {
			// The InternetAddress constructor parses the header strictly enough to throw
			// AddressException on a malformed value, and that exception propagates to the caller.
			fromAddress = new InternetAddress(fromHeader);
		} else {
			// A missing or blank From header is not an error: it is logged and the method returns
			// null.
			_logger.warn("Unable to get 'from' address from header: \"" + fromHeader + '\"');
			fromAddress = null;
		}
		return fromAddress;
	}
	
	/**
	 * Recipient parsing is delegated to EmailUtils using only the supplied headers, not the CDO
	 * recipients collection.
	 */
	public Address[] getRecipients(Message.RecipientType rt, InternetHeaders headers) throws MessagingException {
		return EmailUtils.getAddressHeaderFromHeaders(rt, headers);
	}
	
	
	/**
	 * Logs the type label and value of one field at debug level. Any failure is logged as an error
	 * and never thrown.
	 */
	private void printFieldValue(Integer fieldType) {
		try {
			JIVariant field = getField(fieldType, getFields(), _message.getMySession());
			Object messageBodyObj = field.getObject();
			int type = field.getType();
			String typeStr = getTypeStr(type);
			_logger.debug("Field: type = " + typeStr);
			_logger.debug("\t: " + messageBodyObj + '\n');
		} catch (Exception e) {
			_logger.error("Unable to print value of field: " + fieldType, e);
		}
	}
	
	/**
	 * Maps a CDO field type code to a short label by testing each CdoFieldType constant in turn. A
	 * code that matches none of them gives "unknown".
	 */
	private String getTypeStr(int type) {
		String typeStr;
		if (JXCdoEnum.CdoFieldType.CdoArray.equals(type)) {
			typeStr = "array";
		} else if (JXCdoEnum.CdoFieldType.CdoBlob.equals(type)) {
			typeStr = "blob";
		} else if (JXCdoEnum.CdoFieldType.CdoBoolean.equals(type)) {
			typeStr = "boolean";
		} else if (JXCdoEnum.CdoFieldType.CdoCurrency.equals(type)) {
			typeStr = "currency";
		} else if (JXCdoEnum.CdoFieldType.CdoDataObject.equals(type)) {
			typeStr = "data obj";
		} else if (JXCdoEnum.CdoFieldType.CdoDate.equals(type)) {
			typeStr = "date";
		} else if (JXCdoEnum.CdoFieldType.CdoDouble.equals(type)) {
			typeStr = "double";
		} else if (JXCdoEnum.CdoFieldType.CdoEmpty.equals(type)) {
			typeStr = "empty";
		} else if (JXCdoEnum.CdoFieldType.CdoInteger.equals(type)) {
			typeStr = "int";
		} else if (JXCdoEnum.CdoFieldType.CdoLong.equals(type)) {
			typeStr = "long";
		} else if (JXCdoEnum.CdoFieldType.CdoNull.equals(type)) {
			typeStr = "null";
		} else if (JXCdoEnum.CdoFieldType.CdoSingle.equals(type)) {
			typeStr = "single";
		} else if (JXCdoEnum.CdoFieldType.CdoString.equals(type)) {
			typeStr = "string";
		} else {
			typeStr = "unknown";
		}
		return typeStr;
	}
	
}
