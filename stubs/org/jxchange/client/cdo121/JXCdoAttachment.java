/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoAttachment, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Part;

import jec.EWSConnector;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;

/**
 * One attachment: file data, or an embedded message (message/rfc822).
 */
public class JXCdoAttachment extends JXCdoObject {

	public JXCdoAttachment(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "attachment");
	}

	private int _index() {
		return Integer.parseInt(key().substring(key().lastIndexOf('#') + 1));
	}

	Part part() throws JXCdoException {
		String messageId = key().substring(0, key().lastIndexOf('#'));
		JXCdoMessage message = new JXCdoMessage(getMySession(), reference("message", messageId));
		try {
			List<Part> parts = EWSConnector.attachmentParts(message.mimeMessage());
			int i = _index();
			if (i < 0 || i >= parts.size()) {
				throw new JXCdoException("Attachment not found: " + key());
			}
			return parts.get(i);
		} catch (MessagingException | IOException e) {
			throw new JXCdoException("Unable to read attachment: " + e, e);
		}
	}

	/** CdoFileData, or CdoEmbeddedMessage for a message/rfc822 part. */
	public JIVariant GetType() throws JXCdoException {
		try {
			boolean embedded = part().isMimeType("message/rfc822");
			return new JIVariant((embedded ? JXCdoEnum.CdoAttachmentType.CdoEmbeddedMessage : JXCdoEnum.CdoAttachmentType.CdoFileData).intValue());
		} catch (MessagingException e) {
			throw new JXCdoException("Unable to read attachment: " + e, e);
		}
	}

	public JIVariant GetName() throws JXCdoException {
		try {
			return new JIVariant(EWSConnector.attachmentName(part(), _index()));
		} catch (MessagingException e) {
			throw new JXCdoException("Unable to read attachment: " + e, e);
		}
	}

	/** The link target of a file-link attachment; the stand-in has none, so "". */
	public JIVariant GetSource() throws JXCdoException {
		return new JIVariant("");
	}

	/** Writes the attachment's content to the file at the given path. */
	public void WriteToFile(JIVariant path) throws JXCdoException {
		try {
			Files.write(new File(path.getObjectAsString2()).toPath(), EWSConnector.contentBytes(part()));
		} catch (JIException | IOException | MessagingException e) {
			throw new JXCdoException("Unable to write attachment: " + e, e);
		}
	}

	public JIVariant GetFields() throws JXCdoException {
		return reference("fields", "attachment:" + key());
	}
}
