package com.bravelin.util;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jforum.util.bbcode.BBCode;

import org.apache.log4j.Logger;

/**
 * Renders BBCodes as HTML, from the "bb_config.xml" definitions. The config's always-process
 * definitions escape the text (&amp; &lt; &gt; &quot;), link bare URLs and turn line breaks into
 * &lt;br&gt;, so user text can carry no markup of its own; the tags then become HTML. [code] blocks
 * are escaped here and shown preformatted, lists become &lt;ul&gt;/&lt;ol&gt;.
 */
public class BBCodeToHTMLRenderer extends BBCodeRenderer {

	/**
	 * Create an <code>org.apache.log4j.Logger</code> connected to this class.
	 */
	@SuppressWarnings("unused")
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeToHTMLRenderer.class);

	/**
	 * Parses the "bb_config.xml" application resource into a BBCode collection.
	 * If there are any problems parsing it, an exception will be thrown.
	 */
	public BBCodeToHTMLRenderer() throws Exception {
		super();
	}

	/**
	 * Parses the given configuration (as "bb_config.xml" holds it); needs no running application.
	 */
	public BBCodeToHTMLRenderer(InputStream bbCodeConfigXml) throws Exception {
		super(bbCodeConfigXml);
	}

	@Override
	protected String configFilename() {
		// The superclass constructor reads this value before this class's fields are set, so it
		// must stay a constant.
		return "bb_config.xml";
	}

	/**
	 * The config escapes all markup itself, so no tag list is needed.
	 */
	@Override
	protected boolean isSafeTagCheckingRequired() {
		return false;
	}

	/**
	 * Escapes text for HTML and hides BBCode brackets, so the contents of a [code] block stay as
	 * written.
	 */
	static String escapeCodeContents(String text) {
		String out = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return out.replace("[", "&#91;").replace("]", "&#93;");
	}

	/**
	 * Quotes are replaced in place (no line breaks added around them; the block element breaks
	 * the line).
	 */
	@Override
	protected String processOpenQuote(BBCode bb, String text) {
		return basicBBCodeReplace(bb, text);
	}

	@Override
	protected String processCloseQuote(BBCode bb, String text) {
		return basicBBCodeReplace(bb, text);
	}

	/**
	 * The code block's contents are escaped, then put in place of "$1" in the replacement text.
	 * The blocks were set aside while the always-process definitions ran, so they arrive raw.
	 */
	@Override
	protected String processCode(BBCode bb, String text) {
		String out = text;
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(out);
		while (matcher.find()) {
			String contents = escapeCodeContents(matcher.group(1));
			// a leading line break right after [code] would show as an empty first line
			if (contents.startsWith("\r\n")) {
				contents = contents.substring(2);
			} else if (contents.startsWith("\n") || contents.startsWith("\r")) {
				contents = contents.substring(1);
			}
			StringBuilder replace = new StringBuilder(bb.getReplace());
			int index = replace.indexOf("$1");
			if (index > -1) {
				replace.replace(index, index + 2, contents);
			}
			StringBuilder sb = new StringBuilder(out);
			sb.replace(matcher.start(), matcher.end(), replace.toString());
			out = sb.toString();
			matcher = pattern.matcher(out);
		}
		return out;
	}

	/**
	 * Google search: the first "$1" in the replacement text gets the URL-encoded search text, a
	 * second one the search text as shown.
	 */
	@Override
	protected String processGoogle(BBCode bb, String text) {
		String out = text;
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(out);
		while (matcher.find()) {
			String gtext = matcher.group(1);
			StringBuilder replace = new StringBuilder(bb.getReplace());
			int index = replace.indexOf("$1");
			if (index > -1) {
				// the text is already HTML-escaped; the search wants the plain text
				String plain = gtext.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
				String encoded = MDSUtils.urlEncode(plain);
				replace.replace(index, index + 2, encoded);
				index = replace.indexOf("$1", index + encoded.length());
				if (index > -1) {
					replace.replace(index, index + 2, gtext);
				}
			}
			StringBuilder sb = new StringBuilder(out);
			sb.replace(matcher.start(), matcher.end(), replace.toString());
			out = sb.toString();
			matcher = pattern.matcher(out);
		}
		return out;
	}

	private static final Pattern LINE_BREAKS_AROUND = Pattern.compile("^(?:\\s*<br>\\s*)+|(?:\\s*<br>\\s*)+$");

	/**
	 * Lists become HTML lists: [list] a bulleted list, [list=1], [list=a], [list=A], [list=i] or
	 * [list=I] a numbered one of that style. Each [*] starts an item; contents without [*] make
	 * one item.
	 */
	@Override
	protected String processList(BBCode bb, String text) {
		String out = text;
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(out);
		while (matcher.find()) {
			String type = matcher.group(1);
			String contents = matcher.group(2);
			if (MDSUtils.isEmptyOrNullString(type) || type.length() > 1 || "1aAiI".indexOf(type) == -1) {
				type = "*";
			}
			String[] items = contents.split("\\[\\*\\]", -1);
			StringBuilder list = new StringBuilder();
			list.append("*".equals(type) ? "<ul>" : "<ol type=\"" + type + "\">");
			for (int i = 0; i < items.length; i++) {
				String item = LINE_BREAKS_AROUND.matcher(items[i]).replaceAll("");
				// text before the first [*] is an item only when it is not blank
				if (i == 0 && items.length > 1 && item.trim().length() == 0) {
					continue;
				}
				list.append("<li>").append(item).append("</li>");
			}
			list.append("*".equals(type) ? "</ul>" : "</ol>");
			StringBuilder sb = new StringBuilder(out);
			sb.replace(matcher.start(), matcher.end(), list.toString());
			out = sb.toString();
			matcher = pattern.matcher(out);
		}
		return out;
	}
}
