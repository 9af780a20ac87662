/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoMessage, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import jec.EWSConnector;
import jec.ExchangeGeneralException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;

/**
 * A message: an .eml file of the mailbox.
 */
public class JXCdoMessage extends JXCdoObject {

	public JXCdoMessage(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "message");
	}

	File file() throws JXCdoException {
		File file = getMySession().fileForId(key());
		if (!file.isFile()) {
			throw new JXCdoException("Message not found: " + key());
		}
		return file;
	}

	MimeMessage mimeMessage() throws JXCdoException {
		try {
			return EWSConnector.readMessage(file());
		} catch (ExchangeGeneralException e) {
			throw new JXCdoException(e.getMessage(), e);
		}
	}

	/** The header lines of the message, CRLF-separated. */
	String headerString() throws JXCdoException {
		try {
			StringBuilder sb = new StringBuilder();
			Enumeration<Header> headers = mimeMessage().getAllHeaders();
			while (headers.hasMoreElements()) {
				Header h = headers.nextElement();
				sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
			}
			return sb.toString();
		} catch (MessagingException e) {
			throw new JXCdoException("Unable to read headers: " + e, e);
		}
	}

	/** Removes the message (the argument, "delete all", is ignored). */
	public void Delete(JIVariant deleteAll) throws JXCdoException {
		try {
			Files.delete(file().toPath());
		} catch (IOException e) {
			throw new JXCdoException("Unable to delete message: " + e, e);
		}
	}

	public JIVariant GetSubject() throws JXCdoException {
		try {
			String subject = mimeMessage().getSubject();
			return new JIVariant(subject == null ? "" : subject);
		} catch (MessagingException e) {
			throw new JXCdoException("Unable to read subject: " + e, e);
		}
	}

	/** The plain-text body (the HTML body when there is no plain text). */
	public JIVariant GetText() throws JXCdoException {
		try {
			MimeMessage message = mimeMessage();
			String text = EWSConnector.textBody(message, "text/plain");
			if (text == null) {
				text = EWSConnector.textBody(message, "text/html");
			}
			return new JIVariant(text == null ? "" : text);
		} catch (MessagingException | IOException e) {
			throw new JXCdoException("Unable to read message text: " + e, e);
		}
	}

	/** Moves the message into the folder with the given id (as JXCdoFolder.GetID gives it). */
	public void MoveTo(JIVariant folderId, JIVariant storeId) throws JXCdoException {
		String id;
		try {
			id = folderId.getObjectAsString2();
		} catch (JIException e) {
			throw new JXCdoException("Not a folder id: " + folderId, e);
		}
		File folder = getMySession().fileForId(id);
		if (!folder.isDirectory()) {
			throw new JXCdoException("Folder not found: " + id);
		}
		File file = file();
		File target = new File(folder, file.getName());
		for (int n = 1; target.exists(); n++) {
			target = new File(folder, n + "-" + file.getName());
		}
		try {
			Files.move(file.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new JXCdoException("Unable to move message: " + e, e);
		}
	}

	public JIVariant GetAttachments() throws JXCdoException {
		return reference("attachments", key());
	}

	public JIVariant GetFields() throws JXCdoException {
		return reference("fields", "message:" + key());
	}
}
