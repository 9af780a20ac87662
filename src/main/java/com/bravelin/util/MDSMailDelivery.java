/*
 * Builds JavaMail messages for outgoing mail. A header-only message is created first, with
 * recipients, subject, and loop and bulk headers, then filled either with plain text or with a
 * plain/HTML alternative. Registry markers in the body become MIME parts: non-inline attachments
 * are stripped out and appended at the end, inline attachments split the body into sections, and
 * image markers inside HTML become cid: references to related parts. Each compose path ends by
 * saving changes and replacing the Message-ID, and any failure is turned into
 * MailDeliveryException.
 */
package com.bravelin.util;

import com.bravelin.whd.util.MDSMimeMessage;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class MDSMailDelivery {
   protected static Logger _logger = LoggerUtils.getLogger(MDSMailDelivery.class);

	/**
	 * Single checked exception for every failure here; its message is the caught exception's
	 * toString text.
	 */
	public static class MailDeliveryException extends Exception {
		public MailDeliveryException(String reason) { super(reason); }
		public MailDeliveryException() { super(); }
	}

	/**
	 * Must run after the body is set, since any later saveChanges would rewrite Message-ID again.
	 */
	private static void _setMessageId(MimeMessage message,
		 String hostName) throws MessagingException
	{
		// saveChanges assigns a default Message-ID; replace it with one based on the host name.
		message.saveChanges();
		// The value is "<" + epoch milliseconds + ".webhelpdesk@" + the result of
		// stripPortFromHostName + ">", so it depends only on the current time and the host name.
		message.setHeader("Message-ID",
			"<" + (new Date()).getTime() + ".webhelpdesk@" +
			MDSUtils.stripPortFromHostName(hostName) + ">");
	}

	/**
	 * Builds the addressed message without content, then hands body construction to the other
	 * overload; see createMimeMessageWithEmptyContent for how from and replyTo end up in the
	 * headers.
	 */
	public static MDSMimeMessage composeHtmlEmail (
			InternetAddress from, InternetAddress replyTo, NSArray toAddr, NSArray ccAddr, NSArray bccAddr, String subject,
			String htmlString, String plainTextVersion, String charset, 
			String contentTransferEncodingForPlainText, String contentTransferEncodingForHtml, 
			String hostName, Session mailSession, boolean usePrecedenceBulk,
			String templateName, EmbeddedResourceRegistry embeddedResourceRegistry)
	throws MailDeliveryException {

		MDSMimeMessage message = createMimeMessageWithEmptyContent(from, replyTo, toAddr, 
				ccAddr, bccAddr, subject, charset, hostName, mailSession, usePrecedenceBulk, templateName);
		
		return composeHtmlEmail(htmlString, plainTextVersion, charset, contentTransferEncodingForPlainText, contentTransferEncodingForHtml, 
				hostName, message, embeddedResourceRegistry);
	}
	
	/**
	 * Returns a single text/html part when the registry is null or empty, when the HTML has no
	 * image markers, or when building the related parts throws MessagingException (logged, and the
	 * original HTML is then used unchanged). Otherwise returns a part wrapping multipart/related
	 * whose first child is the rewritten HTML, followed by one part per image marker in marker
	 * order.
	 */
	public static MimeBodyPart mimePartForHtmlWithEmbeddedImages(String htmlString, String charset, String contentTransferEncodingForHtml, EmbeddedResourceRegistry embeddedResourceRegistry) throws MessagingException {
		MimeBodyPart part = null;
		try {
			if (embeddedResourceRegistry != null && embeddedResourceRegistry.count() > 0) {
				String replacedHtmlString = "";
				NSMutableArray<MimeBodyPart> relatedParts = new NSMutableArray();
				

				// Group 1 of each match must parse as an int and name a resource in the registry,
				// since the looked-up resource is used with no null check.
				Matcher matcher = EmbeddedResourceRegistry.imageMarkerPattern().matcher(htmlString);
				
				int lastEndIdx = 0;
				
				while (matcher.find()) {
					int startIdx = matcher.start();
					int endIdx = matcher.end();
					int resourceId = Integer.parseInt(matcher.group(1));
					EmbeddedResourceRegistry.Resource resource = embeddedResourceRegistry.resourceForId(resourceId);
					
					String htmlSection = htmlString.substring(lastEndIdx, startIdx);
					replacedHtmlString += htmlSection;
					// Inline resources replace the marker with "cid:" plus the content id, the
					// value mimePartForResource puts in Content-Id; for other dispositions the
					// marker is dropped, but the resource is still added as a related part.
					// Example: "A", an inline marker with content id X, then "B" gives "Acid:XB".
					if (resource.isDispositionInline()) {
						replacedHtmlString += "cid:" + resource.contentId();
					}
					relatedParts.addObject(mimePartForResource(resource));
					
					lastEndIdx = endIdx;
				}				
				
				// Copies the text after the last marker; if nothing matched, the whole string is
				// copied here but is not used, because no related parts exist.
				if (lastEndIdx < htmlString.length()) {
					replacedHtmlString +=htmlString.substring(lastEndIdx);
				}
				
				// No markers means no related parts, so part stays null and the plain fallback
				// below is used.
				if (relatedParts.count() > 0) {
					MimeMultipart relatedPart = new MimeMultipart("related");

					relatedPart.addBodyPart(textMimePart("text/html", replacedHtmlString, charset, contentTransferEncodingForHtml));

					for (MimeBodyPart bp : relatedParts ){
						relatedPart.addBodyPart(bp);
					}

					part = new MimeBodyPart();
					part.setContent(relatedPart);
				}
			} 
		} catch(MessagingException e) {
			_logger.error("Error while adding embbeded images: " + e, e);
			
			//Swallow exception here and just log.
		}

		if (part == null) {
			part = textMimePart("text/html", htmlString, charset, contentTransferEncodingForHtml);
		}
		
		return part;		
	}

	/**
	 * Removes attachment markers whose resource is not inline, adding each such resource to
	 * nonInlineAttachments in marker order, and returns the remaining text. Hyperlink resources
	 * leave their name in place, wrapped in a bold black span when isHtml is true. Inline markers
	 * are kept, because lastEndIdx is not advanced for them, so the next copied substring still
	 * contains the marker text.
	 */
	private static String stringWithNonInlineAttachmentsExtractedToArray(String templateString, EmbeddedResourceRegistry embeddedResourceRegistry, NSMutableArray<EmbeddedResourceRegistry.Resource> nonInlineAttachments, boolean isHtml) {
		String newString = "";

		Matcher matcher = EmbeddedResourceRegistry.attachmentMarkerPattern().matcher(templateString);

		int lastEndIdx = 0;
		boolean isPreviousHtmlSectionSplit = false;

		while (matcher.find()) {
			int startIdx = matcher.start();
			int endIdx = matcher.end();
			int resourceId = Integer.parseInt(matcher.group(1));
			EmbeddedResourceRegistry.Resource resource = embeddedResourceRegistry.resourceForId(resourceId);
			
			if (!resource.isDispositionInline()) {
				nonInlineAttachments.addObject(resource);
				//non-inline resource attachment, add section before
				newString += templateString.substring(lastEndIdx, startIdx);

				lastEndIdx = endIdx;
				
				//since we're stripping out the attachment marker, if it's a hyperlink
				//use the resource name instead.
				if (resource.isDispositionHyperlink()) {
					newString += (isHtml ? "<span style=\"color:black\"><b>" : "")  + resource.name() + (isHtml ? "</b></span>" : "");
				}
			} 
		}

		// Copies everything after the last removed marker, including any inline markers still in
		// it.
		if (lastEndIdx < templateString.length()) {
			newString += templateString.substring(lastEndIdx);
		}
		
		return newString;
	}
	
	/**
	 * Strips non-inline attachments first, collecting them into the caller's array, then splits
	 * the remaining HTML at each inline attachment marker. Each non-blank section becomes its own
	 * part through mimePartForHtmlWithEmbeddedImages and is followed by the resource part, so text
	 * and attachments alternate in document order. A single resulting part is returned as is;
	 * several are wrapped in multipart/mixed.
	 */
	private static MimeBodyPart mimeBodyPartForHtml(String htmlString, String charset, String contentTransferEncodingForHtml, EmbeddedResourceRegistry embeddedResourceRegistry, NSMutableArray<EmbeddedResourceRegistry.Resource> nonInlineAttachments) throws MessagingException {

		htmlString = stringWithNonInlineAttachmentsExtractedToArray(htmlString,embeddedResourceRegistry,nonInlineAttachments,true);
		
		
		NSMutableArray<MimeBodyPart> mimeParts = new NSMutableArray();
		
		Matcher matcher = EmbeddedResourceRegistry.attachmentMarkerPattern().matcher(htmlString);

		int lastEndIdx = 0;
		boolean isPreviousHtmlSectionSplit = false;
		
		while (matcher.find()) {
			int startIdx = matcher.start();
			int endIdx = matcher.end();
			int resourceId = Integer.parseInt(matcher.group(1));
			EmbeddedResourceRegistry.Resource resource = embeddedResourceRegistry.resourceForId(resourceId);

			//resource attachment, add section before
			String htmlSection = htmlString.substring(lastEndIdx, startIdx);
			
			// A whitespace-only section produces no part and leaves isPreviousHtmlSectionSplit
			// unchanged.
			if (!htmlSection.trim().equals("")) {
				//html to open
				if (isPreviousHtmlSectionSplit) {
					htmlSection = "<html><body>" + htmlSection;
				}
				
				// Each section must stand as a whole HTML document: a section with content after
				// its marker gets closing tags, and the next section gets opening tags. Example:
				// "<html><body>X", marker, "Y</body></html>" gives "<html><body>X</body></html>",
				// then the resource, then "<html><body>Y</body></html>".
				isPreviousHtmlSectionSplit = (endIdx < htmlString.length());

				//html section in between resources, add tags to close html
				if (isPreviousHtmlSectionSplit) {
					htmlSection += "</body></html>";
				}
				
				
				mimeParts.addObject(mimePartForHtmlWithEmbeddedImages(htmlSection,charset, contentTransferEncodingForHtml, embeddedResourceRegistry));
			}
			
			// Added even when the preceding section was blank, so adjacent markers give adjacent
			// attachment parts.
			mimeParts.addObject(mimePartForResource(resource));
			
			lastEndIdx = endIdx;
			
		}

		// The tail after the last marker gets opening tags only; it keeps the document's own
		// closing tags.
		if (lastEndIdx < htmlString.length()) {
			String htmlSection = htmlString.substring(lastEndIdx);
			
			if (!htmlSection.trim().equals("")) {
				//html to open
				if (isPreviousHtmlSectionSplit) {
					htmlSection = "<html><body>" + htmlSection;
				}
				
				mimeParts.addObject(mimePartForHtmlWithEmbeddedImages(htmlSection,charset, contentTransferEncodingForHtml, embeddedResourceRegistry));
			}
		}
	
		MimeBodyPart mimeBodyPart = null;
		// With no inline markers this is the single HTML part from
		// mimePartForHtmlWithEmbeddedImages.
		if (mimeParts.count() == 1) {
			mimeBodyPart = mimeParts.objectAtIndex(0);
		} else {

			MimeMultipart mixedPart = new MimeMultipart("mixed");
			for (MimeBodyPart mimePart : mimeParts) {
				mixedPart.addBodyPart(mimePart);
			}

			mimeBodyPart = new MimeBodyPart();
			mimeBodyPart.setContent(mixedPart);
		}
		return mimeBodyPart;
	}

	/**
	 * Fills an already addressed message with a multipart/alternative body: plain text first, then
	 * the HTML part tree. When non-inline attachments were extracted from the HTML, the
	 * alternative is nested as the first child of multipart/mixed and each attachment follows it.
	 */
	public static MDSMimeMessage composeHtmlEmail(String htmlString, String plainTextVersion, String charset, String contentTransferEncodingForPlainText,
			String contentTransferEncodingForHtml, String hostName, MDSMimeMessage message,
			EmbeddedResourceRegistry embeddedResourceRegistry)
	throws MailDeliveryException {
		
		try {

			// This is for old mail clients that do not support the MIME format used for HTML messages.
			String invalidMailClientWarning = "\nThis is a multi-part message in MIME format.\n" +
					"If you can read this line, your email software does not support this format.\n";

			message.addHeaderLine(invalidMailClientWarning);

			/*
			 'MimeMultipart alternative' is a part with two sub parts:
			 * part 1: type text/plain set to the plain text version, for clients that do not render html
			 * part 2: type text/html set to the html string, used for html-compliant mail clients
			 */
			// create multipart alternative container for parts
			MimeMultipart mp = new MimeMultipart("alternative");

			// plain text first per rfc 2046
			MimeBodyPart plainPart = new MimeBodyPart();

			// create text/plain part for your body (needed for compatibility) 
			plainPart.setText(plainTextVersion, charset);
			// set mime type to text/plain & set charset
			plainPart.addHeaderLine("Content-Type: text/plain; charset=" + charset);
			plainPart.addHeaderLine("Content-Transfer-Encoding: "
					+ contentTransferEncodingForPlainText);

			// add plain part to alternative container
			mp.addBodyPart(plainPart);
			// Filled as a side effect of mimeBodyPartForHtml, so it must be created before that
			// call and read only after it.
			NSMutableArray<EmbeddedResourceRegistry.Resource> nonInlineAttachments = new NSMutableArray();

			mp.addBodyPart(mimeBodyPartForHtml(htmlString, charset, contentTransferEncodingForHtml, embeddedResourceRegistry,nonInlineAttachments));
			
			if (nonInlineAttachments.count() != 0) {
				MimeBodyPart alternativeBodyPart = new MimeBodyPart();
				alternativeBodyPart.setContent(mp);
				
				MimeMultipart mixedMp = new MimeMultipart("mixed");
				mixedMp.addBodyPart(alternativeBodyPart);
				
				for (EmbeddedResourceRegistry.Resource aResource : nonInlineAttachments) {
					mixedMp.addBodyPart(mimePartForResource(aResource));
				}
				// The mixed container replaces mp, so the content set below is the outer mixed
				// part.
				mp = mixedMp;
			}
			
			// add the Multipart to the message
			message.setContent(mp);

			String debugStr = null;
			debugStr = System.getProperty("mail.debug");

			// Serializes the whole message into the log only when info logging is on and the
			// mail.debug system property equals "true" in any letter case; this writes every body
			// and attachment, so the entry can be large.
			if( _logger.isInfoEnabled() && (debugStr != null) && 
				debugStr.toLowerCase().equals("true")
			)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				message.writeTo(baos);
				_logger.info("Attempting to send mail message:\n" + 
					baos.toString()
				);
			}

			// set the Message-ID using the host name
         message.saveChanges();
			// Runs after saveChanges so the custom Message-ID survives; _setMessageId saves once
			// more before setting the header.
			_setMessageId(message, hostName);

		} catch(Exception e) {
         _logger.error(e,e);
         System.out.println("Caught exception while attempting to compose HTML email:" + e);
			// Every failure, runtime ones included, is logged and rethrown; the checked exception
			// carries only the toString text.
			throw new MailDeliveryException(e.toString());
		}
		System.out.println("message is: " + message);
		return message;
	}

	/**
	 * Builds one attachment part from the resource's bytes and content type; its Content-Id is
	 * what the HTML "cid:" references point to, and Content-Disposition comes straight from the
	 * resource.
	 */
	private static MimeBodyPart mimePartForResource(EmbeddedResourceRegistry.Resource resource)
			throws MessagingException {
		MimeBodyPart resourcePart = new MimeBodyPart();
		DataSource ds = new ByteArrayDataSource(resource.data().bytes(), resource.contentType());
		resourcePart.setDataHandler(new DataHandler(ds));
		resourcePart.setHeader("Content-Id",resource.contentId());
		resourcePart.setHeader("Content-Disposition",resource.contentDisposition());
		return resourcePart;
	}

	/**
	 * setText stores the content in the given charset; the header lines then add the declared
	 * type, charset and transfer encoding exactly as passed, with no check of the encoding name.
	 */
	private static MimeBodyPart textMimePart(String contentType, String contentString, String charset, String contentTransferEncoding) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setText(contentString, charset);
		part.addHeaderLine("Content-Type: " + contentType + "; charset=" +  charset);
		part.addHeaderLine("Content-Transfer-Encoding: " +  contentTransferEncoding);
		return part;
	}
	
	/**
	 * @param charset
	 *           The character set to encode the plain text content in. If not
	 *           set, uses the platform default.
	 * @param contentTransferEncoding
	 *           From RFC 2045: The named Content-Transfer-Encodings: "7BIT",
	 *           "8BIT", "BINARY", "QUOTED-PRINTABLE", "BASE64"
	 */
	public static MDSMimeMessage composePlainTextEmail(InternetAddress from,
			InternetAddress replyTo, NSArray toAddr, NSArray ccAddr, NSArray bccAddr, String subject,
			String contentString, String charset, String contentTransferEncoding,
			String hostName, Session mailSession, boolean usePrecedenceBulk, String templateName, 
			EmbeddedResourceRegistry registry) throws MailDeliveryException {

		MDSMimeMessage message = createMimeMessageWithEmptyContent(from, replyTo, toAddr, 
				ccAddr, bccAddr, subject, charset, hostName, mailSession, usePrecedenceBulk, templateName);
		
		return composePlainTextEmail(contentString, charset, contentTransferEncoding, hostName, message, registry);
	}

	/**
	 * @param charset
	 *           The character set to encode the plain text content in. If not
	 *           set, uses the platform default.
	 * @param contentTransferEncoding
	 *           From RFC 2045: The named Content-Transfer-Encodings: "7BIT",
	 *           "8BIT", "BINARY", "QUOTED-PRINTABLE", "BASE64"
	 */
	public static MDSMimeMessage composePlainTextEmail(String contentString,
			String charset, String contentTransferEncoding, String hostName,
			MDSMimeMessage message, EmbeddedResourceRegistry embeddedResourceRegistry)
			throws MailDeliveryException {
		// Without resources the body is one text part with the transfer-encoding header. Otherwise
		// it is multipart/mixed: text sections and inline resources in document order, then all
		// non-inline attachments at the end. Unlike the HTML path, empty text sections still
		// become parts, e.g. content that starts with a marker produces an empty first text/plain
		// part.
		try {
			NSMutableArray<EmbeddedResourceRegistry.Resource> nonInlineAttachmentResources = new NSMutableArray();
			if (embeddedResourceRegistry == null || embeddedResourceRegistry.count() == 0) {
				message.setText(contentString, charset);
				message.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
			} else {
				
				MimeMultipart mp = new MimeMultipart("mixed");

				// Must run first so that only inline markers remain for the loop below.
				contentString = stringWithNonInlineAttachmentsExtractedToArray(contentString, embeddedResourceRegistry, nonInlineAttachmentResources, false);
				
				Matcher matcher = EmbeddedResourceRegistry.attachmentMarkerPattern().matcher(contentString);

				int lastEndIdx = 0;
				
				while (matcher.find()) {
					int startIdx = matcher.start();
					int endIdx = matcher.end();
					int resourceId = Integer.parseInt(matcher.group(1));
					embeddedResourceRegistry.resourceForId(resourceId);

					String textSection = contentString.substring(lastEndIdx, startIdx);
					mp.addBodyPart(textMimePart("text/plain", textSection, charset, contentTransferEncoding));
					mp.addBodyPart(mimePartForResource(embeddedResourceRegistry.resourceForId(resourceId)));
					
					lastEndIdx = endIdx;
				}

				if (lastEndIdx < contentString.length()) {
					mp.addBodyPart(textMimePart("text/plain", contentString.substring(lastEndIdx), charset, contentTransferEncoding));
				}
		
				for (EmbeddedResourceRegistry.Resource aResource : nonInlineAttachmentResources) {
					mp.addBodyPart(mimePartForResource(aResource));
				}		
				
				message.setContent(mp);
			}
			
			String debugStr = null;
			debugStr = System.getProperty("mail.debug");

			if( _logger.isInfoEnabled() && (debugStr != null) && 
				debugStr.toLowerCase().equals("true"))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				message.writeTo(baos);
				_logger.info("Attempting to send mail message:\n" + baos.toString());
			}

         message.saveChanges();
			_setMessageId(message, hostName);
			return message;
		} catch (Exception e) {
			// Any failure, runtime exceptions included, becomes a MailDeliveryException carrying
			// the toString text.
			throw new MailDeliveryException(e.toString());
		}
	}

	/**
	 * Turns address strings into InternetAddress objects. A null or empty array gives null; null
	 * or blank entries are logged and skipped, so the result can be shorter than the input, even
	 * empty. The first string that fails to parse aborts the whole call, and each element must be
	 * a String or the cast throws ClassCastException.
	 */
	private static InternetAddress[] validAddressesFromNSArray(NSArray toAddresses)
			throws MailDeliveryException {
		if (toAddresses == null || toAddresses.count() == 0)
			return null;
		NSMutableArray validAddresses = new NSMutableArray();
		Enumeration objEnum = toAddresses.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			try {
				String addressStr = (String) objEnum.nextElement();
				if ((addressStr == null) || ("".equals(addressStr.trim())))
				{
					_logger.error("ERROR: Attempt to send to null or empty e-mail address.");
					continue;
				}
				
				InternetAddress anAddress = new InternetAddress(addressStr);
				validAddresses.addObject(anAddress);
			} catch (AddressException e) {
				String msg = "ERROR: Attempt to send to invalid internet address: " + e;
				throw new MailDeliveryException(msg);
			}
		}

		InternetAddress[] addresses = new InternetAddress[validAddresses.count()];
		for (int i = 0; i < validAddresses.count(); ++i)
			addresses[i] = (InternetAddress) validAddresses.objectAtIndex(i);
		return addresses;
	}

	/**
	 * Copies the elements into an InternetAddress array, or returns null for null or empty input.
	 * The elements must already be InternetAddress objects; otherwise System.arraycopy throws
	 * ArrayStoreException, which nothing here catches.
	 */
	private static InternetAddress[] _convertToAddressArray (NSArray nsArray)
	{
      InternetAddress[] addresses = null;
		if ((nsArray != null) && (nsArray.count() > 0))
      {
         addresses = new InternetAddress[nsArray.count()];
         System.arraycopy(nsArray.objects(), 0, addresses, 0, nsArray.count());
      }
		
		return addresses;
	}
	
	/**
	 * @param charset
	 *           The character set to encode the subject in. If not
	 *           set, uses the platform default.
	 */
	private static MDSMimeMessage createMimeMessageWithEmptyContent(
			InternetAddress from, InternetAddress replyTo, NSArray toAddr, NSArray ccAddr, NSArray bccAddr,
			String subject, String charset, String hostName, Session mailSession,
			boolean usePrecedenceBulk, String templateName)
			throws MailDeliveryException {
		
		InternetAddress[] addresses = _convertToAddressArray(toAddr);
		InternetAddress[] ccAddresses = _convertToAddressArray(ccAddr);
		InternetAddress[] bccAddresses = _convertToAddressArray(bccAddr);
		// A missing replyTo, or one with no address, falls back to from. The chosen value is
		// passed as the next overload's from parameter, so the From header is replyTo whenever
		// that is usable.
		if ((replyTo == null) || (replyTo.getAddress() == null))
			replyTo = from;
		return createMimeMessageWithEmptyContent(replyTo, addresses, ccAddresses, bccAddresses, subject,
			charset, hostName, mailSession, usePrecedenceBulk, templateName);
	}

	/**
	 * Creates a mime message with no content.
	 * 
	 * @param addresses
	 *           the list of to recipients. If null, this field is omitted.
	 * @param ccAddresses
	 *           the list of cc recipients. If null, this field is omitted.
	 * @param bccAddresses
	 *           the list of bcc recipients. If null, this field is omitted.
	 * @param charset
	 *           The character set to encode the subject in. If not
	 *           set, uses the platform default.
	 */
	private static MDSMimeMessage createMimeMessageWithEmptyContent(InternetAddress from, InternetAddress[] addresses,
			InternetAddress[] ccAddresses, InternetAddress[] bccAddresses,
			String subject, String charset, String hostName, Session mailSession,
			boolean usePrecedenceBulk, String templateName)
			throws MailDeliveryException {

		MDSMimeMessage message = null;

		try {
			message = new MDSMimeMessage(mailSession);
			// "HTML" is removed everywhere before comparing, so "TicketUpdateTechSMSMessageHTML"
			// and "TicketUpdateTechSMSMessage" both mark the message as SMS; a null template name
			// means not SMS.
			if (templateName != null) {
				message.setIsSms("TicketUpdateTechSMSMessage".equals(templateName.replaceAll("HTML", "")));
			} else {
				message.setIsSms(false);
			}
			String hostNameWithoutPort = MDSUtils
					.stripPortFromHostName(hostName);

         // This first Message-ID line has no angle brackets; both compose paths replace it through
         // _setMessageId before returning.
         message.addHeaderLine("Message-ID: " + (new Date()).getTime() + ".webhelpdesk@" + hostNameWithoutPort);
			
			message.setSentDate(new NSTimestamp());
			message.setFrom(from);

			if ((addresses != null) && (addresses.length > 0))
				message.addRecipients(Message.RecipientType.TO,	addresses);
			
			if ((ccAddresses != null) && (ccAddresses.length > 0))
				message.addRecipients(Message.RecipientType.CC, ccAddresses);
			
			if ((bccAddresses != null) && (bccAddresses.length > 0))
				message.addRecipients(Message.RecipientType.BCC, bccAddresses);

			// A null subject becomes empty; otherwise line breaks become spaces so the header
			// stays on one line, then MimeUtility.encodeText turns it into an RFC 2047
			// encoded-word in charset only when it is not plain ASCII.
			if (subject == null)
				subject = "";
			else
			{
		    	subject = MDSUtils.replaceNewlinesWithSpaces(subject);
				subject = MimeUtility.encodeText(subject, charset, null);
			}
			
			message.setSubject(subject);
			message.addHeaderLine("X-Mailer: Web Help Desk");
			message.addHeaderLine("X-Auto-Generated: Web Help Desk");
			
			if (usePrecedenceBulk)
				message.addHeaderLine("Precedence: bulk");
			
			message.addHeaderLine("X-Loop: WebHelpDesk-" + hostNameWithoutPort);

		} catch (Exception e) {
			System.out.println(e.toString());

			// The exception is printed and rethrown with only its text; no partly built message is
			// returned.
			throw new MailDeliveryException(e.toString());
		}

		return message;
	}
}
