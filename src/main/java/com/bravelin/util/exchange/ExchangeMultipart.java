/*
 * Multipart whose toString renders its body parts as readable text: text parts contribute their
 * content, and attachment parts contribute only their file name.
 */
package com.bravelin.util.exchange;

import com.bravelin.util.LoggerUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.MultipartDataSource;
import javax.mail.Part;

import org.apache.log4j.Logger;

public class ExchangeMultipart extends Multipart {
	
	protected static Logger _logger = LoggerUtils.getLogger(ExchangeMultipart.class);

	/**
	 * Walks the inherited parts in order and tests disposition before MIME type, so a text
	 * attachment shows only as its name. A part that throws is logged and skipped, and a null
	 * parts list gives an empty string. Example: a text part "Hi" followed by an attachment
	 * "a.pdf" yields "Hi\n<a.pdf>".
	 */
	@Override
	public String toString() {
		String text = "";
		if (parts != null) {
			for (BodyPart part : (java.util.List<BodyPart>) parts) {
				try {
					if ("attachment".equalsIgnoreCase(part.getDisposition())) {
						text += "\n" + "<" + part.getFileName() + ">";
					} else if (part.isMimeType("text/*")) {
						text += part.getContent();
					}					
				} catch (Exception ex) {
					_logger.warn("Unable to retrieve part information.",ex);
				}	
			}
		}
		return text;		
	}

	@Override
	public void writeTo(OutputStream out) throws IOException, MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public synchronized void addBodyPart(BodyPart part, int index) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public String getContentType() {
		throw new FeatureNotImplementedException();
	}

	@Override
	public Part getParent() {
		throw new FeatureNotImplementedException();
	}

	@Override
	public boolean removeBodyPart(BodyPart part) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public void removeBodyPart(int index) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	protected void setMultipartDataSource(MultipartDataSource mp) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public void setParent(Part parent) {
		throw new FeatureNotImplementedException();
	}
	
	
}
