/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoField, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.jinterop.dcom.core.JIVariant;

/**
 * One field. The stand-in knows the transport headers (ActMsgPR_TRANSPORT_MESSAGE_HEADERS) of
 * messages and of embedded-message attachments; other fields are empty.
 */
public class JXCdoField extends JXCdoObject {

	public JXCdoField(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "field");
	}

	public JIVariant GetValue() throws JXCdoException {
		String k = key();
		int tag = Integer.parseInt(k.substring(0, k.indexOf(':')));
		String owner = k.substring(k.indexOf(':') + 1);
		if (tag != JXCdoEnum.ActMsgPropTags.ActMsgPR_TRANSPORT_MESSAGE_HEADERS.intValue()) {
			return JIVariant.EMPTY();
		}
		if (owner.startsWith("message:")) {
			JXCdoMessage message = new JXCdoMessage(getMySession(), reference("message", owner.substring("message:".length())));
			return new JIVariant(message.headerString());
		}
		if (owner.startsWith("attachment:")) {
			JXCdoAttachment attachment = new JXCdoAttachment(getMySession(), reference("attachment", owner.substring("attachment:".length())));
			try {
				Part part = attachment.part();
				if (!part.isMimeType("message/rfc822")) {
					return JIVariant.EMPTY();
				}
				MimeMessage embedded = new MimeMessage(null, new ByteArrayInputStream(jec.EWSConnector.contentBytes(part)));
				StringBuilder sb = new StringBuilder();
				Enumeration<Header> headers = embedded.getAllHeaders();
				while (headers.hasMoreElements()) {
					Header h = headers.nextElement();
					sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
				}
				return new JIVariant(sb.toString());
			} catch (MessagingException | java.io.IOException e) {
				throw new JXCdoException("Unable to read attachment headers: " + e, e);
			}
		}
		return JIVariant.EMPTY();
	}
}
