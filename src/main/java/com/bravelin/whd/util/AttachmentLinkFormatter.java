package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ui.AttachmentLinkComponent;
import com.bravelin.whd.ui.MobileAttachmentLink;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Replaces attachment tags in a String with links or placeholders. Each call resets per-call state
 * and reuses one component, so an instance should serve one thread at a time.
 */
public class AttachmentLinkFormatter<T extends Attachment> extends Format {
	private static Logger _logger=LoggerUtils.getLogger(AttachmentLinkFormatter.class);
	
	/**
	 * Matches tags like [attachment name="a.pdf"] or <attachment name=a.pdf>, in any case and
	 * across lines, with optional quotes. The opening and closing brackets need not be of the same
	 * kind, and group 1 is the name.
	 */
	private Pattern _ATT_PATTERN = Pattern.compile("(?i)(?s)[<\\[]\\s*attachment\\s*name\\s*=\\s*[\"']?(.+?)[\"']?\\s*[>\\]]");
	
	public static final int HTML = 1;
	public static final int PLAIN_TEXT = 3;
	private Preference _preference;
	private int _type;
	private NSArray<T> _availableAttachments;
	private NSArray<T> _attachmentsUsedInFormat;
	private boolean _omitStyling;
	private boolean _forMobileUi; // whether should use MobileAttachmentLink instead of AttachmentLinkComponent
	private AttachmentLinkComponent _component; // reusable, for HTML only
	
	
	/**
	 * Create a new format that operates on Strings.  Replaces attachment tags in the string
	 * with attachment links.
	 * @param type	either {@link #HTML} or {@link #PLAIN_TEXT}
	 */
	public AttachmentLinkFormatter(Preference prefs, int type, NSArray<T> attachments, boolean omitStyling) {
		this(prefs, type, attachments, omitStyling, false);
	}
	
	public AttachmentLinkFormatter(Preference prefs, int type, NSArray<T> attachments, boolean omitStyling, boolean forMobileUi) {
		this._preference = prefs;
		this._type = type;
		this._availableAttachments = attachments;
		this._omitStyling = omitStyling;
		this._forMobileUi = forMobileUi;
	}

	/**
	 * Return the attachments that were formatted during the last call to
	 * {@link #format(Object, StringBuffer, FieldPosition)}.
	 */
	public NSArray<T> attachmentsUsedInLatestFormat() {
		return _attachmentsUsedInFormat;
	}

	public StringBuffer format(Object obj, StringBuffer sb, java.text.FieldPosition pos) {
		
		// Reset on every call, even with null input, so the list reflects only the latest call.
		_attachmentsUsedInFormat= new NSMutableArray<T>();
				
		if (obj != null) {
			final String unformatedStr;
			
			if (obj instanceof String) {
				unformatedStr = (String)obj;
			} else {
				throw new IllegalArgumentException("AttachmentLinkFormatter cannot format objects of type other than String.");
			}
			
			Matcher m = _ATT_PATTERN.matcher(unformatedStr);
			int startIdx, endIdx;
			int lastIdx = 0;
			NSArray<T> attachmentClone = null;
			while (m.find()) {
				// The clone is made only once a tag is found, so text without tags never reads the
				// attachment array.
				if (attachmentClone == null) {
					// operate on a mutable clone of attachments so we can remove attachments as they are used,
					// so they won't be applied more than once
					attachmentClone = _availableAttachments.mutableClone();
				}
				startIdx = m.start();
				endIdx = m.end();
				sb.append(unformatedStr.substring(lastIdx, startIdx));
				String fileName = m.group(1);
				// Used attachments are removed from the clone, so two tags with the same name bind
				// to two different attachments; a tag beyond the supply gets a placeholder.
				T attachment = findAttachmentForFileName(fileName, attachmentClone);
				if (attachment == null) {
					_logger.error("Found attachment link for file: " + fileName + ", but could not find corresponding attachment.");
					// An unmatched tag gets a placeholder without the type being checked, so an
					// unknown type throws only once a tag matches.
					sb.append(defaultTagForFileName(fileName, HTML == _type));
				} else {
					switch (_type) {
					case HTML: {
						try {
							String contentString = formatHtmlAttachment(attachment);
							sb.append(contentString);
						} catch (EmailUtils.AttachmentNotYetSavedException e) {
							// attachment not saved yet, so leave the placeholder in for now.
							sb.append(defaultTagForFileName(fileName, true));
						}
						break;
					}
					case PLAIN_TEXT: {
						sb.append(defaultTagForFileName(fileName, false));
						break;
					}
					default:
						throw new IllegalArgumentException("Unrecognized format type: " + _type);
					}
					
					// Also reached after the not-yet-saved placeholder, so that attachment still
					// counts as used.
					attachmentClone.remove(attachment);
					_attachmentsUsedInFormat.add(attachment);
				}
				lastIdx = endIdx;
			}
			// Copies the text after the last tag, or the whole string when there was none.
			sb.append(unformatedStr.substring(lastIdx, unformatedStr.length()));
		}
	
		return sb;
	}//end format

	public String formatHtmlAttachment(T attachment) {
		// Created once per instance with a bare GET context; _forMobileUi is read only here, so
		// changing it later has no effect.
		if (_component == null) {
			WOContext context = new WOContext(new WORequest("GET","/","HTTP/1.0", null, null, null));
			// stash this off in an instance field, for reuse, since instantiation is expensive
			_component = (AttachmentLinkComponent)WOApplication.application().pageWithName((_forMobileUi ? MobileAttachmentLink.class : AttachmentLinkComponent.class).getName(), context);
		}

		NSDictionary<String,Object> bindings = new NSMutableDictionary<String,Object>();
		bindings.takeValueForKey(attachment, "attachment");
		bindings.takeValueForKey(_preference, "preference");
		bindings.takeValueForKey(true, "showSizeOnly");
		bindings.takeValueForKey(_omitStyling, "omitStyling");
		
		// Bindings are set again on every call because one component renders every attachment.
		MDSUtils.setComponentAssociations(_component,bindings);
		return _component.generateResponse().contentString();
	}
	
	/** 
	 * Generate a default tag for an attachment. Tags are generated for attachments that are not formatted as links.
	 * @param fileName The name of the file the attachment loads
	 * @param isHtml	Whether the text returned should use the escaped angle brackets needed for use in html.
	 * @return the default tag to use: &amp;lt;fileName&amp;gt; for html, [fileName] otherwise
	 */
	private String defaultTagForFileName(String fileName, boolean isHtml) {
		if(isHtml) {
			// The brackets are entities and the name is escaped, so the browser shows text instead
			// of parsing a tag.
			return "&lt;" + escapeHtml(fileName) + "&gt;";
		} else {
			return "[" + fileName + "]";
		}
	}

	/**
	 * Encodes the characters of plain text that have a special meaning in html.
	 */
	private static String escapeHtml(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Find the attachment that a file name refers to from the provided list of attachments.
	 */
	private T findAttachmentForFileName(String fileName, NSArray<T> attachments) {
		T attachment = null;
		if (!MDSUtils.isEmptyOrNullArray(attachments)) {
			for (Iterator iter = attachments.iterator(); iter.hasNext();) {
				T a = (T) iter.next();
				// An exact, case-sensitive match; the first attachment with that name wins.
				if (fileName.equals(a.fileName())) {
					attachment = a;
					break;
				}
			}
		}
		return attachment;
	}

	public Object parseObject(String source, java.text.ParsePosition pos) {
		return source;
	}

}//end AttachmentLinkFormatter
