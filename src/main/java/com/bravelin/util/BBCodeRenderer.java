package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOApplication;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jforum.util.SafeHtml;
import net.jforum.util.bbcode.BBCode;
import net.jforum.util.bbcode.BBCodeHandler;

import org.apache.log4j.Logger;

/**
 * This class parses text blocks having BBCode tags and provides the resulting
 * text, e.g. HTML, FO, or RTF. Subclasses extend it to process various
 * "outputs," e.g., HTML, FO, etc.
 */
abstract public class BBCodeRenderer {

	/**
	 * Create an <code>org.apache.log4j.Logger</code> connected to this class.
	 */
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeRenderer.class);

	private BBCodeHandler _bbCollection;

	/**
	 * Word breaking formatter (60 character words).
	 */
	private WordBreakerFormatter _wordBreakerFormatter = new WordBreakerFormatter(60, 60, true, " ");

	/**
	 * Get the XML config file to use for this renderer.
	 * Subclasses should override this method if they want to use a different
	 * file.  The file that is returned should exist as an application resource.
	 * 
	 * @return the XML config resource that this renderer is configured to use.
	 *      The default is "bb_config_text.xml".
	 */
	protected String configFilename() {
		return "bb_config_text.xml";
	}

	/**
	 * Indicate whether tag safety checking is required.
	 * Subclasses may override this to return <code>true</code> if they
	 * need use the safe tags supported by <code>net.jforum.util.SafeHtml</code>.
	 * By default they will be disabled (returning <code>false</code>).
	 * 
	 * @return <code>true</code> if safe tags checking is required (the Strings
	 *      defined by the <code>safeTags()</code> method will be used).
	 *      <code>false</code> is returned by default.
	 */
	protected boolean isSafeTagCheckingRequired() {
		return false;
	}

	/**
	 * Get the tags that the renderer supports.  This method is not used unless
	 * <code>isSafeTagCheckingRequired()</code> returns <code>true</code>.
	 * By default an empty String is returned, implying no tags supported.
	 * Note: <code>,</code> may be used to separate tags, as per
	 * <code>net.jforum.util.SafeHtml</code>.
	 * 
	 * @return the list of tags supported by this renderer by default;
	 * 		an empty string is returned.
	 */
	protected String safeTags() {
		return "";
	}

	/**
	 * Parses the config resource named by <code>configFilename()</code> into
	 * a BBCode collection. If there are any problems parsing it, an exception
	 * will be thrown.
	 */
	public BBCodeRenderer() throws Exception {
		// Runs inside the constructor, so a subclass's configFilename() executes before that
		// subclass's own fields are set. It must return a constant. This also requires a running
		// WOApplication to supply the resource.
		InputStream bbCodeConfigXml = WOApplication.application().resourceManager().inputStreamForResourceNamed(configFilename(), null, null);
		_bbCollection = BBCodeHandler.parse(bbCodeConfigXml);
	}

	/**
	 * Pre-parses the specified <code>InputStream</code> into a BBCode collection
	 * with the resulting data structure representing the BBCode definitions
	 * contained in the <code>InputStream</code>. If there are any problems
	 * parsing the <code>InputStream</code>, an exception will be thrown.
	 * 
	 * @param bbCodeConfigXml
	 *            the <code>InputStream</code> containing an XML configuration
	 *            of BBCodes and their transformations
	 */
	public BBCodeRenderer(InputStream bbCodeConfigXml) throws Exception {
		_bbCollection = BBCodeHandler.parse(bbCodeConfigXml);
	}

	/**
	 * Process the given text, replacing BBCodes with the defined replacement
	 * text. This will operate in production or test mode, depending on how
	 * the app is started (test mode does some development-related stuff).
	 * 
	 * @param bbCodeStr
	 *            the String
	 * @return the converted text
	 */
	public String render(final String bbCodeStr) {
		// Test mode is looked up on every call, so switching it takes effect without rebuilding
		// the renderer.
		return render(bbCodeStr, AppProperties.isTestMode());
	}

	/**
	 * Process the given text, replacing BBCodes with the defined replacement
	 * text.
	 * 
	 * @param bbCodeStr
	 *            the String
	 * @param isTestMode
	 *            indicate whether we're in test mode (if in test mode,
	 *            the text file is reprocessed to pick up any changes to it
	 *            at runtime)
	 * @return the converted text
	 */
	public String render(final String bbCodeStr, boolean isTestMode) {

		// In test mode, re-parse the list of BBcode definitions so they can
		// be modified in the text file while the app being run.
		if (isTestMode) {
			try {
			  InputStream xmlConfig;
				xmlConfig = WOApplication.application().resourceManager().inputStreamForResourceNamed(configFilename(), null, null);
				// Replaces the definitions used by this and later calls. A parse failure throws
				// rather than keeping the previous definitions.
				_bbCollection = BBCodeHandler.parse(xmlConfig);			  
			} catch (Exception e) {
        throw new RuntimeException("INTERNAL ERROR:" + e, e);
			}
		}

		// A null input yields "", not null.
		String html = "";

		if (bbCodeStr != null) {
			html = bbCodeStr;

			//
			// We do some of the SafeHtml preparation work, *before*
			// replacing the BBCodes.  Then, the tasks are finished
			// below, after BBCode replacement is performed.
			//

			if (isSafeTagCheckingRequired()) {
				// Sanitising runs on the input before any BBCode is replaced. Markup produced by
				// the configured replacements is therefore never checked against the safeTags()
				// list.
				html = SafeHtml.makeSafe(html, safeTags());
				// mask the authorized attributes so they survive processing
				try {
					html = SafeHtml.foilMasqueradingAuthorizedAttrs(html);
				} catch (Exception e) {
					_logger.error(e, e);
					throw new RuntimeException("INTERNAL ERROR: " + e, e);
				}
			}

			// Code tags are set aside first
			Vector codeTagSnippets = new Vector();
			// Code tag contents are held in codeTagSnippets, so the always-process regexes cannot
			// alter them. They must be restored (below) before processText, which handles the code
			// tag itself.
			html = SafeHtml.replaceCodeTagsWithMarker(html, codeTagSnippets);

			// every "always_process" tag
			html = alwaysProcess(html, _bbCollection.getAlwaysProcessList());

			// replace markers with actual code tags
			html = SafeHtml.replaceMarkersWithCodeTagSnippets(html, codeTagSnippets);

			// the text itself
			html = processText(html);

			// Unlike makeSafe, this pass runs after BBCode replacement, so it also sees the
			// generated markup.
			if (isSafeTagCheckingRequired()) {
				// Knock out remaining javascript
				html = SafeHtml.avoidJavascript(html, safeTags());
				// reactivate the authorized attributes
				try {
					html = SafeHtml.activateAuthorizedAttrs(html);
					//
					// Unfoil.
					//
					html = SafeHtml.unfoilMasqueradingAuthorizedAttrs(html);
				} catch (Exception e) {
					_logger.error(e, e);
					throw new RuntimeException("INTERNAL ERROR: " + e, e);
				}
			}

			// post-processing method.  by default, there is no post-processing
			html = postProcess(html);

		}

		return html;

	}

	/**
	 * Applies every "always process" BBCode to the text.
	 * 
	 * @param text
	 * @param bbList
	 * @return the processed text
	 */
	private String alwaysProcess(String text, Collection bbList) {
		// Definitions are applied in list order, each to the previous result. The replacement text
		// follows String.replaceAll rules: "$n" refers to a group, and a literal "$" or "\" in the
		// config must be escaped.
		BBCode bb;
		Iterator iter = bbList.iterator();
		while (iter.hasNext()) {
			bb = (BBCode) iter.next();

			text = text.replaceAll(bb.getRegex(), bb.getReplace());
		}

		return text;
	}

	/**
	 * Replaces the BBCodes in the text, dispatching to the process...()
	 * methods by tag name.
	 * 
	 * @param text
	 * @return the processed text
	 */
	public String processText(final String text) {

		// Text is returned unchanged unless it contains both a '[' and a ']' somewhere, in either
		// order.
		if (text == null) {
			return null;
		}

		String out = text;

		// if there's a [ ] on the the string
		if (out.indexOf('[') > -1 && out.indexOf(']') > -1) {

			Iterator tmpIter = _bbCollection.getBbList().iterator();

			BBCode bb;

			// Each definition works on the output of the ones before it. A replacement can
			// therefore be matched again by a definition later in the list.
			while (tmpIter.hasNext()) {
				// get the current BBCode
				bb = (BBCode) tmpIter.next();

				// replace all possible entries
				if (bb.getTagName().equals("openQuote") || bb.getTagName().equals("openSimpleQuote")) {
					// simple quote processing
					out = processOpenQuote(bb, out);
				} else if (bb.getTagName().equals("closeQuote")) {
					// simple quote processing
					out = processCloseQuote(bb, out);
				} else if (bb.getTagName().equals("list")) {
					// list processing
					out = processList(bb, out);
				} else if (bb.getTagName().equals("google")) {
					// google processing
					out = processGoogle(bb, out);
				} else if (bb.getTagName().equals("code")) {
					// code processing
					out = processCode(bb, out);
				} else {
					out = processBBCode(bb, out);
				}

			}

		}

		return out;

	}

	/**
	 * Process a BBCode. By default, this method replaces all matches of the
	 * BBCode's regex with its replacement text.
	 * Subclasses can do whatever they want.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	protected String processBBCode(BBCode bb, String text) {
		// Unlike the handlers that splice text in with StringBuffer, "$" and "\" in the
		// replacement are special here.
		return text.replaceAll(bb.getRegex(), bb.getReplace());
	}

	/**
	 * Simple search and replace of a regex BBCode with replacement text.
	 * This should be called from other process...() methods.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	protected String basicBBCodeReplace(BBCode bb, String text) {
		String out = text;
		// The matcher scans the text as it was on entry. Each match found triggers one
		// replaceFirst on the current text. For example, "[b]x[/b] [b]y[/b]" gives two finds and
		// so two replacements.
		Matcher matcher = Pattern.compile(bb.getRegex()).matcher(out);
		while (matcher.find()) {
			out = out.replaceFirst(bb.getRegex(), bb.getReplace());
		}
		return out;
	}

	/**
	 * Post process the text. By default, this method does nothing to
	 * the text. Subclasses can do whatever they want.
	 * 
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed
	 */
	protected String postProcess(String text) {
		return text;
	}

	/**
	 * Process a begin quote BBCode. By default, each match is replaced with
	 * the replacement text surrounded by newlines.
	 * Subclasses can do whatever they want.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	protected String processOpenQuote(BBCode bb, String text) {
		String out = text;
		Matcher matcher = Pattern.compile(bb.getRegex()).matcher(out);

		while (matcher.find()) {
			// Each replacement is wrapped in newlines, for example "\nREPLACE\n", so quotes start
			// and end on their own lines.
			out = out.replaceFirst(bb.getRegex(), "\n" + bb.getReplace() + "\n");
		}
		return out;
	}

	/**
	 * Process a end quote BBCode. By default, each match is replaced with
	 * the replacement text surrounded by newlines.
	 * Subclasses can do whatever they want.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	protected String processCloseQuote(BBCode bb, String text) {
		String out = text;
		Matcher matcher = Pattern.compile(bb.getRegex()).matcher(out);

		while (matcher.find()) {
			out = out.replaceFirst(bb.getRegex(), "\n" + bb.getReplace() + "\n");
		}
		return out;
	}

	/**
	 * Process a list BBCode. By default, each list is replaced with its
	 * contents, with the item markers turned into " * ".
	 * Subclasses can do whatever they want.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	protected String processList(BBCode bb, String text) {
		String out = text;
		String tmp;
		String type;
		Pattern pattern = Pattern.compile(bb.getRegex());
		// Group 1 is the list type and group 2 the list contents. After each splice the matcher is
		// rebuilt, because offsets into the old text no longer apply.
		Matcher matcher = pattern.matcher(out);
		StringBuffer sb;
		int start, end;

		while (matcher.find()) {
			sb = new StringBuffer(out);

			start = matcher.start();
			end = matcher.end();

			type = matcher.group(1);
			tmp = matcher.group(2);

			if (MDSUtils.isEmptyOrNullString(type) || type.length() > 1 || "1aAiI".indexOf(type) == -1) {
				type = "*";
			}

			// Contents without "[*]" become a single item. With markers, "[*]a[*]b" becomes " * a
			// * b".
			if (tmp.indexOf("[*]") == -1) {
				tmp = " * " + tmp;
			} else {
				tmp = tmp.replaceAll("\\[\\*\\]", " * ");
			}

			sb.replace(start, end, tmp);
			out = sb.toString();
			matcher = pattern.matcher(out);
		}
		return out;
	}

	/**
	 * Inserts Google search. By default, the URL-encoded search text is put
	 * in place of "$1" in the replacement text.
	 * Subclasses can do whatever they want.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	protected String processGoogle(BBCode bb, String text) {
		String out = text;
		String gtext, tmp;
		Pattern pattern = Pattern.compile(bb.getRegex());
		Matcher matcher = pattern.matcher(out);
		StringBuffer sb;

		while (matcher.find()) {
			sb = new StringBuffer(out);

			gtext = matcher.group(1);
			gtext = MDSUtils.urlEncode(gtext);

			tmp = bb.getReplace();

			StringBuffer replace = new StringBuffer(tmp);

			// Only the first "$1" receives the URL-encoded search text. Because it is spliced in,
			// "$" in the search text is not treated as a group reference.
			int index = replace.indexOf("$1");

			if (index > -1) {
				replace.replace(index, index + 2, gtext);
			}

			// The span replaced runs from the first "[google]" to the next "[/google]", not the
			// matcher's range. With no closing tag, end becomes -1 + 9 = 8.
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
	 * Process code blocks. By default, the block contents are put in place
	 * of "$1" in the replacement text.
	 * Subclasses can do whatever they want.
	 * 
	 * @param bb
	 *            the BBCode definition (from the configuration file)
	 * @param text
	 *            the text to process
	 * @return the text, after it has been processed (i.e., BBCodes replaced)
	 */
	protected String processCode(BBCode bb, String text) {
		// The block contents go into the first "$1" unescaped.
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
				replace.replace(index, index + 2, gtext);
			}

			// The span replaced runs from the first "[code]" to the next "[/code]". With no
			// closing tag, end becomes -1 + 7 = 6.
			int start = sb.indexOf("[code]");
			int end = sb.indexOf("[/code]", start) + "[/code]".length();

			if (end > start) {
				sb.replace(start, end, replace.toString());
				out = sb.toString();
			}
			matcher = pattern.matcher(out);
		}

		return out;
	}

}
