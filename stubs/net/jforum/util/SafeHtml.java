/* Stand-in for JForum's net.jforum.util.SafeHtml, written for this project from its callers (util/BBCodeRenderer, whd/Message). */
package net.jforum.util;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes user-written HTML safe to show, and helps the BBCode renderers keep it safe:
 * <ul>
 * <li><code>makeSafe</code> keeps only the listed tags, each with only harmless attributes; every
 * other tag and every stray &lt; or &gt; is escaped.</li>
 * <li><code>foilMasqueradingAuthorizedAttrs</code> hides the attributes of the kept tags (so
 * BBCode expressions cannot change them) and neutralises text that imitates the hiding marks;
 * <code>activateAuthorizedAttrs</code> and <code>unfoilMasqueradingAuthorizedAttrs</code> undo
 * both after the BBCode pass.</li>
 * <li><code>avoidJavascript</code> strips event handlers and script URLs from all the markup,
 * the generated markup included.</li>
 * <li><code>replaceCodeTagsWithMarker</code> / <code>replaceMarkersWithCodeTagSnippets</code> set
 * [code] blocks aside while the other expressions run.</li>
 * </ul>
 */
public class SafeHtml {

	/** Marks the start and end of hidden attribute text. */
	private static final char MASK = '\uE000';
	/** Escape character used while foiling. */
	private static final char ESC = '\uE001';
	/** Marks the place of a [code] block set aside. */
	private static final char CODE_MARK = '\uE002';

	/** Attributes that kept tags may carry. */
	private static final Set<String> SAFE_ATTRIBUTES = new HashSet<String>();
	static {
		for (String a : new String[] { "href", "src", "alt", "title", "class", "color", "size", "face", "width", "height", "align", "valign",
				"border", "target", "rel", "name", "style", "type", "start", "cellpadding", "cellspacing", "colspan", "rowspan" }) {
			SAFE_ATTRIBUTES.add(a);
		}
	}

	/** Tags that are escaped by avoidJavascript unless listed. */
	private static final Set<String> SCRIPT_TAGS = new HashSet<String>();
	static {
		for (String t : new String[] { "script", "iframe", "frame", "frameset", "object", "embed", "applet", "meta", "link", "base", "style", "form" }) {
			SCRIPT_TAGS.add(t);
		}
	}

	private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9:]*)((?:\\s[^<>]*?)?)\\s*(/?)>");
	private static final Pattern ATTR = Pattern.compile(
			"\\G\\s*(?:(" + MASK + "[0-9a-f]*" + MASK + ")|([^\\s=/>" + MASK + "]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?|(/))");
	private static final Pattern MASKED = Pattern.compile(MASK + "([0-9a-f]*)" + MASK);
	private static final Pattern CODE_BLOCK = Pattern.compile("(?s)\\[code\\].*?\\[/code\\]");
	private static final Pattern CODE_MARKER = Pattern.compile(CODE_MARK + "(\\d+)" + CODE_MARK);

	private SafeHtml() {
	}

	private static Set<String> _tagSet(String tags) {
		Set<String> set = new HashSet<String>();
		if (tags != null) {
			for (String t : tags.split(",")) {
				t = t.trim().toLowerCase(Locale.ENGLISH);
				if (t.length() > 0) {
					set.add(t);
				}
			}
		}
		return set;
	}

	/**
	 * Keeps the tags named in <code>allowedTags</code> (comma-separated, e.g. "b, i, u") with their
	 * harmless attributes; escapes every other tag and stray angle bracket. Entities are left as
	 * they are.
	 */
	public static String makeSafe(String text, String allowedTags) {
		if (text == null) {
			return null;
		}
		Set<String> allowed = _tagSet(allowedTags);
		StringBuilder out = new StringBuilder(text.length() + 32);
		Matcher m = TAG.matcher(text);
		int i = 0;
		int len = text.length();
		while (i < len) {
			char c = text.charAt(i);
			if (c == '<') {
				m.region(i, len);
				if (m.lookingAt() && allowed.contains(m.group(2).toLowerCase(Locale.ENGLISH))) {
					out.append(_rebuildTag(m, true));
					i = m.end();
					continue;
				}
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else {
				out.append(c);
			}
			i++;
		}
		return out.toString();
	}

	/**
	 * Rebuilds a matched tag, dropping unsafe attributes. With <code>whitelist</code> only
	 * SAFE_ATTRIBUTES are kept; otherwise every attribute that is no event handler or script URL.
	 */
	private static String _rebuildTag(Matcher tag, boolean whitelist) {
		String closing = tag.group(1);
		String name = tag.group(2);
		String attrs = tag.group(3);
		StringBuilder sb = new StringBuilder("<").append(closing).append(name);
		if (closing.length() == 0 && attrs != null && attrs.length() > 0) {
			Matcher a = ATTR.matcher(attrs);
			while (a.find()) {
				if (a.group(1) != null) {
					// hidden authorized attributes stay as they are
					sb.append(' ').append(a.group(1));
					continue;
				}
				if (a.group(4) != null) {
					continue;
				}
				String attrName = a.group(2).toLowerCase(Locale.ENGLISH);
				String value = a.group(3);
				if (value != null && value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
					value = value.substring(1, value.length() - 1);
				}
				if (!_isAttributeSafe(attrName, value, whitelist)) {
					continue;
				}
				sb.append(' ').append(a.group(2));
				if (value != null) {
					sb.append("=\"").append(value.replace("\"", "&quot;")).append('"');
				}
			}
		}
		if (tag.group(4).length() > 0) {
			sb.append(" /");
		}
		return sb.append('>').toString();
	}

	private static boolean _isAttributeSafe(String name, String value, boolean whitelist) {
		if (name.startsWith("on")) {
			return false;
		}
		if (whitelist && !SAFE_ATTRIBUTES.contains(name)) {
			return false;
		}
		if (value != null) {
			String v = _decodeEntities(value).replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ENGLISH);
			if (v.startsWith("javascript:") || v.startsWith("vbscript:") || v.startsWith("livescript:")
					|| (v.startsWith("data:") && !v.startsWith("data:image/"))) {
				return false;
			}
			if ("style".equals(name) && (v.contains("expression(") || v.contains("javascript:") || v.contains("url("))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decodes numeric character references and the basic named ones, enough to see through
	 * disguised "javascript:" values.
	 */
	private static String _decodeEntities(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);?").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String ch;
			try {
				int cp = Integer.parseInt(m.group(2), m.group(1).length() > 0 ? 16 : 10);
				ch = new String(Character.toChars(cp));
			} catch (RuntimeException e) {
				ch = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(ch));
		}
		m.appendTail(sb);
		return sb.toString().replace("&colon;", ":").replace("&tab;", "\t").replace("&newline;", "\n").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * Neutralises any hiding marks already present in the text, then hides the attributes of the
	 * tags in it (after <code>makeSafe</code> these are the authorized ones), so that the BBCode
	 * expressions cannot alter them.
	 */
	public static String foilMasqueradingAuthorizedAttrs(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder foiled = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == MASK) {
				foiled.append(ESC).append('m');
			} else if (c == ESC) {
				foiled.append(ESC).append('e');
			} else {
				foiled.append(c);
			}
		}
		Matcher m = TAG.matcher(foiled);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String attrs = m.group(3);
			String replacement = m.group();
			if (m.group(1).length() == 0 && attrs != null && attrs.trim().length() > 0) {
				replacement = "<" + m.group(2) + " " + MASK + _hex(attrs.trim()) + MASK + (m.group(4).length() > 0 ? " /" : "") + ">";
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Restores the attributes hidden by <code>foilMasqueradingAuthorizedAttrs</code>.
	 */
	public static String activateAuthorizedAttrs(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = MASKED.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(_unhex(m.group(1))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Gives back the characters that <code>foilMasqueradingAuthorizedAttrs</code> neutralised.
	 */
	public static String unfoilMasqueradingAuthorizedAttrs(String text) {
		if (text == null || text.indexOf(ESC) < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ESC && i + 1 < text.length()) {
				char n = text.charAt(i + 1);
				if (n == 'm') {
					sb.append(MASK);
					i++;
					continue;
				} else if (n == 'e') {
					sb.append(ESC);
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Removes event-handler attributes (on...) and script URLs from every tag, and escapes
	 * script-carrying tags (script, iframe, object, ...) unless <code>allowedTags</code> lists them.
	 * Other tags, e.g. the markup the BBCode expressions generate, are kept.
	 */
	public static String avoidJavascript(String text, String allowedTags) {
		if (text == null) {
			return null;
		}
		Set<String> allowed = _tagSet(allowedTags);
		Matcher m = TAG.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(2).toLowerCase(Locale.ENGLISH);
			String replacement;
			if (SCRIPT_TAGS.contains(name) && !allowed.contains(name)) {
				replacement = m.group().replace("<", "&lt;").replace(">", "&gt;");
			} else {
				replacement = _rebuildTag(m, false);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Takes every [code]...[/code] block out of the text into <code>snippets</code> and leaves a
	 * numbered marker in its place. Marker characters already in the text are dropped first.
	 */
	public static String replaceCodeTagsWithMarker(String text, Vector snippets) {
		if (text == null) {
			return null;
		}
		String clean = text.indexOf(CODE_MARK) >= 0 ? text.replace(String.valueOf(CODE_MARK), "") : text;
		Matcher m = CODE_BLOCK.matcher(clean);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			snippets.add(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(CODE_MARK + String.valueOf(snippets.size() - 1) + CODE_MARK));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Puts the blocks taken out by <code>replaceCodeTagsWithMarker</code> back in place.
	 */
	public static String replaceMarkersWithCodeTagSnippets(String text, Vector snippets) {
		if (text == null || text.indexOf(CODE_MARK) < 0) {
			return text;
		}
		Matcher m = CODE_MARKER.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int index = Integer.parseInt(m.group(1));
			String snippet = (index < snippets.size()) ? String.valueOf(snippets.get(index)) : "";
			m.appendReplacement(sb, Matcher.quoteReplacement(snippet));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String _hex(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	private static String _unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
