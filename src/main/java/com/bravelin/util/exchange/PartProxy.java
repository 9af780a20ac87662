package com.bravelin.util.exchange;

import java.io.IOException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;

/**
 * The read side of a mail part, as the Exchange classes pass it around: a whole message, a body
 * text or an attachment, whichever back end (EWS or CDO) it comes from. ExchangePart and
 * ExchangeDataSource read their properties through it.
 */
public interface PartProxy {

	/**
	 * The content: a String for text parts, otherwise what the back end gives (bytes, a stream
	 * or a Multipart).
	 */
	public Object getContent() throws IOException, MessagingException;

	/**
	 * The MIME content type, e.g. "text/plain" or "image/png; name=a.png".
	 */
	public String getContentType() throws MessagingException;

	public DataHandler getDataHandler() throws MessagingException;

	public String getDescription() throws MessagingException;

	/**
	 * "attachment", "inline" or null.
	 */
	public String getDisposition() throws MessagingException;

	/**
	 * The attachment's file name, or null.
	 */
	public String getFileName() throws MessagingException;

	/**
	 * Whether the content type matches the given type ("text/*" matches any text type).
	 */
	public boolean isMimeType(String type) throws MessagingException;

	/**
	 * The size of the content, or -1 when unknown.
	 */
	public int getSize() throws MessagingException;
}
