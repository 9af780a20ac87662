package com.bravelin.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jforum.util.bbcode.BBCode;

import org.apache.log4j.Logger;

/**
 * Renders BBCodes as XSL-FO.
 */
public class BBCodeToFORenderer extends BBCodeRenderer {

	/**
	 * Create an <code>org.apache.log4j.Logger</code> connected to this class.
	 */
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeToFORenderer.class);

	/**
	 * Parses the "bb_config_fo.xml" config resource into a BBCode collection.
	 * If there are any problems parsing it, an exception will be thrown.
	 */
	public BBCodeToFORenderer() throws Exception {
	}

	@Override
	protected String configFilename() {
		// The superclass constructor reads this value before this class's fields are set, so it
		// must stay a constant.
		return "bb_config_fo.xml";
	}

	/**
	 * This renderer's implementation simply returns <code>true</code>.
	 */
	@Override
	protected boolean isSafeTagCheckingRequired() {
		return true;
	}

	/**
	 * This renderer's implementation of this method returns
	 * "b, i, u".
	 */
	@Override
	protected String safeTags() {
		// This is a comma-separated whitelist in SafeHtml's format. Only b, i and u tags in the
		// input survive makeSafe.
		return "b, i, u";
	}

	/**
	 * This method uses the parent class's method, and then also escapes
	 * URLs appearing in the text.
	 */
	@Override
	public String processText(final String text) {
		// Escaping runs after all BBCode replacement, so it also covers url(...) values produced
		// by the replacements. In render it comes before avoidJavascript and postProcess.
		String out = super.processText(text);

		out = escapeURLs(out);

		return out;

	}

	/**
	 * Word breaking formatter (60 character words).
	 */
	private WordBreakerFormatter _wordBreakerFormatter = new WordBreakerFormatter(60, 60, true, " ");

	/**
	 * Replaces <code>&amp;nbsp;</code> entities with <code>&amp;#160;</code>.
	 */
	@Override
	protected String postProcess(String text) {
		String out = text;

		// XML does not predefine "&nbsp;", so the FO output uses the numeric form.
		out = out.replaceAll("&nbsp;", "&#160;");

		return out;
	}

	/**
	 * Regular expression pattern for matching "url(anything)"; this finds
	 * the values that should be individually escaped.
	 */
	private static Pattern _urlPattern = Pattern.compile("(?s)url\\((.*?)\\)");

	/**
	 * Escape URLs that might appear in the generated XSL-FO.
	 */
	public String escapeURLs(String inString) {

		// The lazy group stops at the first ')', so "url(a(b))" captures "a(b". Only the captured
		// value is escaped: "url(a<b)" becomes "url(a&lt;b)".
		Matcher matcher = _urlPattern.matcher(inString);

		StringBuffer outb = new StringBuffer();
		// lastIdx is the end of the last value copied. Text between values is copied verbatim.
		int lastIdx = 0;
		while (matcher.find()) {
			String url = matcher.group(1);

			// mild escaping
      url = url.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");

      // append the beginning
      outb.append(inString.substring(lastIdx, matcher.start(1)));
			// append the URL
			outb.append(url);
			lastIdx = matcher.end(1);
		}
		// append the remainder
		outb.append(inString.substring(lastIdx));

		return outb.toString();

	}

	/**
	 * Process a begin quote BBCode. 
	 * This subclass's implementation simply calls
	 * <code>basicBBCodeReplace</code> to do a simple string replacement.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	@Override
	protected String processOpenQuote(BBCode bb, String text) {
		return basicBBCodeReplace(bb, text);
	}

	/**
	 * Process a end quote BBCode. 
	 * This subclass's implementation simply calls
	 * <code>basicBBCodeReplace</code> to do a simple string replacement.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	@Override
	protected String processCloseQuote(BBCode bb, String text) {
		return basicBBCodeReplace(bb, text);
	}

	/**
	 * Process google search. The first "$1" in the replacement text gets the
	 * URL-encoded search text, the second one the search text as is.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	@Override
	protected String processGoogle(BBCode bb, String text) {
		// The first "$1" gets the URL-encoded search text and a second "$1" gets the raw text. The
		// encoded splice must come first, because each lookup finds the leftmost remaining "$1".
		String out = text;
		String gtext, tmp;
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(out);
		StringBuffer sb;

		while (matcher.find()) {
			sb = new StringBuffer(out);

			gtext = matcher.group(1);

			tmp = bb.getReplace();
			StringBuffer replace = new StringBuffer(tmp);

			int index = replace.indexOf("$1");
			if (index > -1) {
				// escape google search values
				String escapedGtext = MDSUtils.urlEncode(gtext);
				replace.replace(index, index + 2, escapedGtext);
			}

			index = replace.indexOf("$1");

			if (index > -1) {
				replace.replace(index, index + 2, gtext);
			}

			int start = sb.indexOf("[google]");
			int end = sb.indexOf("[/google]", start) + "[/google]".length();

			// check to avoid google [/google]bla[/google]
			if (end > start) {
				sb.replace(start, end, replace.toString());
				out = sb.toString();
			}
			matcher = pattern.matcher(out);
		}
		return out;
	}

	/**
	 * Process a list BBCode. 
	 * This subclass replaces the list with an XSL-FO list block.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	@Override
	protected String processList(BBCode bb, String text) {
		String out = text;
		String tmp;
		String type;
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(out);
		StringBuffer sb;

		// to indicate the outputitem
		String itemTagOpen =
			"<fo:list-item>" +
			"<fo:list-item-label><fo:block margin=\"0em 0.25em\">&#x2022;</fo:block></fo:list-item-label>" +
			"<fo:list-item-body><fo:block margin=\"0em 0em 0em 1em\">";
		// Every item is opened with itemTagOpen and closed with itemTagClose. The splicing below
		// depends on these two strings pairing up.
		String itemTagClose = "</fo:block></fo:list-item-body></fo:list-item>";

		// add a header-ish
		String openTag = "<fo:list-block>" + itemTagOpen;
		// add a footer-ish!
		String closeTag = itemTagClose + "</fo:list-block>";

		while (matcher.find()) {
			sb = new StringBuffer(out);

			// thru which char should we replace
			int start, end;
			start = matcher.start();
			end = matcher.end();

			// get the first group, the type ( 1aIi )
			type = matcher.group(1);

			// get the second group, the list content
			tmp = matcher.group(2);

			if (MDSUtils.isEmptyOrNullString(type) || type.length() > 1 || "1aAiI".indexOf(type) == -1) {
				type = "*";
			}

			String itemMarker = "[*]";
			// "[" and "*" are regex metacharacters, so the marker is escaped before use in
			// replaceFirst and replaceAll.
			String escapedItemMarker = MDSUtils.stringEscapedForRegEx(itemMarker);

			// insert the leading [*], if missing.
			if (tmp.indexOf(itemMarker) == -1) {
				tmp = itemMarker + tmp;
			}

			// The leading marker is dropped because openTag already opens the first item. Each
			// remaining marker closes one item and opens the next. For example, "[*]a[*]b" gives
			// two list items, and contents without a marker give one.
			tmp = tmp.replaceFirst(escapedItemMarker, "");
			tmp = tmp.replaceAll(escapedItemMarker, itemTagClose + itemTagOpen);

			tmp = openTag + tmp + closeTag;

			_logger.debug("BBCodeToFORenderer.processText(): list contents = '" + tmp + "'");

			sb.replace(start, end, tmp);

			out = sb.toString();

			matcher = pattern.matcher(out);
		}

		return out;

	}

	/**
	 * Process a code BBCode. 
	 * This subclass escapes bracket characters in the code contents before
	 * putting them in the replacement text.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	@Override
	protected String processCode(BBCode bb, String text) {
		_logger.debug("BBCodeToFORenderer.processCode()...");
		String out = text;
		String gtext, tmp;
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(out);
		StringBuffer sb;

		while (matcher.find()) {

			sb = new StringBuffer(out);
			gtext = matcher.group(1);
			_logger.debug("  BBCodeToFORenderer.processCode(): contents = " + gtext);

			// escape bracket chars (brackets, parens, and angle brackets)
			// but do NOT escape all the other safe chars
			gtext = gtext.replaceAll("\\[", "&#91;").replaceAll("\\]", "&#93;");
			// Brackets become entities so later BBCode definitions cannot match inside the code.
			// Parentheses become entities so escapeURLs finds no "url(" there. Angle brackets
			// become entities so the code is not read as FO markup.
			gtext = gtext.replaceAll("\\(", "&#40;").replaceAll("\\)", "&#41;");
			gtext = gtext.replaceAll("<", "&lt;").replaceAll(">", "&gt;");

			tmp = bb.getReplace();

			StringBuffer replace = new StringBuffer(tmp);

			int index = replace.indexOf("$1");

			_logger.debug("  BBCodeToFORenderer.processCode(): new contents = " + gtext);
			if (index > -1) {
				replace.replace(index, index + 2, gtext);
			}

			int start = sb.indexOf("[code]");
			int end = sb.indexOf("[/code]", start) + "[/code]".length();

			if (end > start) {
				sb.replace(start, end, replace.toString());
				out = sb.toString();
			}
			matcher = pattern.matcher(out);
		}

		_logger.debug("BBCodeToFORenderer.processCode(): returning " + "|" + out + "|");
		return out;
	}

}
