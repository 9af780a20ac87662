package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.appserver._private.WODynamicElementCreationException;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation._NSStringUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Emits an fo:external-graphic tag whose src is a file URL, either from the "filename" binding or
 * from a temp file holding the "data" binding's bytes. All other bindings become escaped
 * attributes on that tag.
 */
public class FOImage extends WODynamicElement {
	private static Logger _logger = LoggerUtils.getLogger(FOImage.class);
	/*
	 * Note there are two modes of operation for this dynamic element. One is to
	 * specify a "filename" binding to an existing image file and the other is
	 * to specify a "data" binding to dynamically generated image data, which
	 * is written to a temporary file.
	 */
	WOAssociation _filename;

	WOAssociation _data;

	NSDictionary _otherAssociations;

	WOElement _children;

	@Override
	public String toString() {
		return "<" + getClass().getName() + ": 0x" + Integer.toHexString(System.identityHashCode(this)) + " " + super.toString()
				+ "/>";
	}

	public FOImage(String aName, NSDictionary associations, WOElement template) {
		super(aName, null, template);
		NSMutableDictionary m = associations.mutableClone();
		_filename = (WOAssociation)(m.removeObjectForKey("filename"));
		_data = (WOAssociation)(m.removeObjectForKey("data"));
		// Construction fails only when both bindings are absent. If both are given, imageFilename
		// uses "filename" and never reads "data".
		if (_filename == null && _data == null) {
			throw new WODynamicElementCreationException("<" + getClass().getName() + "> Either 'filename' or 'data' binding must be provided.");
		}
		
		_children = template;
		// Holds only the bindings left after "filename" and "data" are removed, so neither is
		// written out as an attribute.
		_otherAssociations = new NSDictionary(m);
	}
	
	/* These chars get special treatment, but only if any are present */
	private static char[] specialChars = { '&', '<', '>', '\'', '"' };

	/*
	 * These are the replacement strings for specialChar[i]. It is critically
	 * important these are in the same order as above.
	 */
	private static String[] specialCharsEscaped = { "&amp;", "&lt;", "&gt;",
			"&apos;", "&quot;" };

	public void _appendOtherAttributesToResponseInContext(WOResponse response,
			WOContext ctx) {
		Object value = null;
		String stringValue;
		Enumeration keyEnumerator;

		/*
		 * Append attributes that are inlined into tag, with entity refs
		 * replacing the special chars.
		 */

		/*
		 * This code is optimized for the case there are no special chars in the
		 * values of this tag's attributes. If they ARE present, we'll start a
		 * buffer to fix them up, so the buffer is only allocated when needed.
		 */

		StringBuffer sbuf = null; // important to not allocate a buffer until
		// needed
		boolean specialcase;
		int length;

		keyEnumerator = _otherAssociations.keyEnumerator();
		WOComponent component = ctx.component();

		while (keyEnumerator.hasMoreElements()) {
			String key = (String) (keyEnumerator.nextElement());
			WOAssociation association = (WOAssociation) (_otherAssociations
					.objectForKey(key));
			value = association.valueInComponent(component);

			if (value != null) {
				stringValue = value.toString();
				length = stringValue.length();
				sbuf = null;

				for (int i = 0; i < length; i++) {
					char ch = stringValue.charAt(i);
					specialcase = false;

					for (int j = 0; j < specialChars.length; j++) {
						if (ch == specialChars[j]) {

							// '&' is specialChars[0], so j == 0 singles it out. "a&b" becomes
							// "a&amp;b", but "a&amp;b" and "a&lt;b" are left as they are.
							if (j == 0) {
								/*
								 * Special case: if the character is the '&'
								 * character then be more 'intelligent' about
								 * deciding to escape it. It shouldn't be
								 * escaped if it already starts one of the
								 * entity refs listed above (compared
								 * case-sensitively).
								 */
								boolean wasEntityRef = false;
								for (int k = 0; k < specialCharsEscaped.length
										&& !wasEntityRef; k++)
									wasEntityRef = stringValue
											.regionMatches(
													i,
													specialCharsEscaped[k], 0,
													specialCharsEscaped[k]
															.length());
								if (!wasEntityRef) {
									specialcase = true;
								}
							} else {
								// Not the amperstand so escape
								specialcase = true;
							}
						}
						// The buffer is seeded with the text before the first escaped character.
						// From then on every character goes through the buffer. For "x<y": at i=1
						// the buffer gets "x", then "&lt;", then 'y'.
						if (specialcase) {
							if (sbuf == null) {
								// start the buffer with the unescaped text seen so far
								if (i == 0) {
									sbuf = new StringBuffer(
											stringValue.length() + 200);
								} else {
									sbuf = new StringBuffer(stringValue
											.substring(0, i));
									sbuf.ensureCapacity(stringValue.length()
											+ 200);
								}
							}
							sbuf.append(specialCharsEscaped[j]);
							break;
						}
					}
					// Before the buffer exists, plain characters need no copying because they are
					// still the prefix of stringValue.
					if (!specialcase && sbuf != null) {
						sbuf.append(ch);
					}
				}
				if (sbuf != null) {
					stringValue = _NSStringUtilities.stringFromBuffer(sbuf);
				}
				response._appendTagAttributeAndValue(key, stringValue, false);
			}
		}
	}

	/**
	 * Returns the bound filename, or writes the bound data to a new ".svg" temp file and returns
	 * its absolute path. Every call with a data binding creates another file, deleted only when
	 * the JVM exits. On IOException the error is logged and null is returned.
	 */
	public String imageFilename(WOContext context) {
		String fileName = null;
		WOComponent component = context.component();

		if (_filename != null) {
			fileName = (String) (_filename.valueInComponent(component));
		} else {
			NSData data = (NSData) (_data.valueInComponent(component));
			try {
				File tempFile = File.createTempFile(".whd", ".svg");
				_logger.debug("Creating temp file for FOImage: " + tempFile.getCanonicalPath());
				tempFile.deleteOnExit();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(tempFile);
					data.writeToStream(out);
					fileName = tempFile.getAbsolutePath();
				} finally {
					if (out != null)
						out.close();
					out = null;
				}
			} catch (IOException e) {
				_logger.error("IOException while attempting to create temporary image file: " + e, e);
			}
		}
		return fileName;
	}

	/*
	 * Produce the fo:external-graphic element for this dynamic element,
	 * including the other attributes and any children.
	 */
	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();

		String elementName = "fo:external-graphic";

		// The temp file, if any, is created just before the tag is written, so each render writes
		// a fresh file.
		String filename = imageFilename(context);
		if (filename == null) {
			return;
		}
		response.appendContentCharacter('<');
		String fileUrl = null;
		try {
			fileUrl = new File(filename).toURL().toString();
		} catch (MalformedURLException e) {
			_logger.error("Unable to create url for FOImage temp file " + filename + ": " + e, e);
		}

		response.appendContentString(elementName + " src=\"url('" + fileUrl + "')\"");
		if (_otherAssociations != null) {
			_appendOtherAttributesToResponseInContext(response, context);
		}

		// With a template, the children are rendered between an open and a close tag. Without one,
		// the tag is self-closed.
		if (_children != null) {
			response.appendContentCharacter('>');
			_children.appendToResponse(response, context);
			response.appendContentCharacter('<');
			response.appendContentCharacter('/');
			response.appendContentString(elementName);
			response.appendContentCharacter('>');
		} else {
			response.appendContentString("/>");
		}
	}

	/**
	 * There are no form values to read, so this step does nothing.
	 */
	public void takeValuesFromRequestInContext(WORequest request,
			WOContext context) {
		/* No form elements contained within, so no action */
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return null; /* No actions contained within */
	}
}
