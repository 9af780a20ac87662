/*
 * Builds the body of a survey invitation from a template string or a Survey's invitation message.
 * It fills <first_name>, <last_name> and <survey_title> placeholders without regard to case, then
 * replaces each <survey_link ...> tag with the survey link, using a label if the tag has one. If
 * the message has no such tag, the link is appended at the end. In HTML mode links become anchor
 * tags, and in example-for-web-page mode they become blue underlined text; in either mode the
 * names and title are HTML-escaped and newlines become <br>.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Survey;
import com.brimemex.foundation.NSDictionary;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SurveyInvitationFormatter extends Format {

	/**
	 * The web-page preview form of the link is built once here from the raw link.
	 */
	public SurveyInvitationFormatter(HelpdeskUser user,
																	String surveyLink, String surveyTitle,
																	boolean isHtml, NSDictionary translationDictionary,
																	boolean isExampleForWebPage) {
		_user = user;
		_surveyLink = surveyLink;
		_surveyTitle = surveyTitle;
		_surveyLinkExampleForWebPage = "<font color=blue><u>" + _surveyLink + "</u></font>";
		_isHtml = isHtml;
		_isExampleForWebPage = isExampleForWebPage;
		_translationDict = translationDictionary;
	}

	/**
	 * A null object appends nothing, any type other than String or Survey throws
	 * IllegalArgumentException, and a null message is treated as empty.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if ( obj != null ) {
			String msg;
			if ( obj instanceof String ) {
				msg = (String)obj;
			} else if ( obj instanceof Survey ) {
				msg = ((Survey)obj).invitationMessage();
			} else {
				throw new IllegalArgumentException("SurveyInvitationFormatter can only format objects of " +
																					 "type Survey or String.");
			}

			if ( msg == null ) {
				msg = "";
			}

			String firstName = "";
			if ( _user != null &&
					 _user.firstName() != null ) {
				firstName = _user.firstName().trim();
			}
			String lastName = "";
			if ( _user != null &&
					 _user.lastName() != null ) {
				lastName = _user.lastName().trim();
			}
			String surveyTitle = (_surveyTitle == null) ? "" : _surveyTitle;
			// Only the names and title are escaped; the message text and the link are inserted as
			// they are, so markup in the template passes through.
			if ( _isHtml ||
					 _isExampleForWebPage ) {
				firstName = _escapeHtml(firstName);
				lastName = _escapeHtml(lastName);
				surveyTitle = _escapeHtml(surveyTitle);
			}
			// quoteReplacement keeps $ or \ in a name from being read as group references; the
			// pattern also accepts spacing inside the brackets, such as "< First_Name >".
			msg = msg.replaceAll("(?s)(?i)<\\s*first_name\\s*>", Matcher.quoteReplacement(firstName));
			msg = msg.replaceAll("(?s)(?i)<\\s*last_name\\s*>", Matcher.quoteReplacement(lastName));
			msg = msg.replaceAll("(?s)(?i)<\\s*survey_title\\s*>", Matcher.quoteReplacement(surveyTitle));

			String msgWithReplacements = _messageWithSurveyLinkReplacements(msg, _isHtml, _isExampleForWebPage);
			// An unchanged string means no survey_link tag was found.
			if ( msg.equals(msgWithReplacements) ) {
				// No survey link was indicated inside the message.
				// Place it at the end of the message.
				msg += _createEndingSurveyLinkTag(_isHtml, _isExampleForWebPage);
			} else {
				msg = msgWithReplacements;
			}

			if ( _isHtml ||
					 _isExampleForWebPage ) {
				// This runs after the link is placed, so the "\n\n" before an appended link
				// becomes <br><br> as well.
				msg = msg.replaceAll("\n", "<br>");
			}

			_logger.debug("SurveyInvitationFormatter.format(): isHtml = " + _isHtml + " " +
										"msg = " + msg +
										" _surveyLink = " + _surveyLink);
			toAppendTo.append(msg);
		}
		return toAppendTo;
	}

	/**
	 * Returns the source unchanged without advancing the parse position.
	 */
	public Object parseObject(String source, ParsePosition status) {
		return source;
	}

	/**
	 * Replaces &, <, >, double quote and single quote with their HTML entities and copies every
	 * other character.
	 */
	private static String _escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt(i);
			switch ( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The lazy match ends at the first '>', so a label containing '>' is cut short: "<survey_link
	 * text="a>b">" matches only up to "a>".
	 */
	private static final String MESSAGE_REGEX = "(?s)(?i)(<\\s*survey_link.*?>)";
	private static final Pattern _messagePattern = Pattern.compile(MESSAGE_REGEX);

	/**
	 * Copies the text between matches and substitutes each tag in turn; with no match, the result
	 * equals the input.
	 */
	private String _messageWithSurveyLinkReplacements(String msg, boolean isHtml,
																										boolean isExampleForWebPage) {
		Matcher matcher = _messagePattern.matcher(msg);
		int startIdx = 0;
		int endIdx = 0;
		String message = "";
		int lastIdx = 0;
		while ( matcher.find() ) {
			startIdx = matcher.start();
			endIdx = matcher.end();
			// Copy everything up to the link into the message...
			message += msg.substring(lastIdx, startIdx);
			// Extract the link tag to a separate string
			String aSurveyLink = matcher.group(1);
			// Find out if there is a label to show instead of the actual link
			// Pattern is: <survey_link text="This is the text">
			String label = _labelForSurveyLink(aSurveyLink);
			if ( label != null ) {
				// Example:
				//  This is the text (https://helpdesk.example/survey)
				//				OR
				//  <a href=https://helpdesk.example/survey>This is the text</a>
				String surveyLinkWithLabelReplacement =
					_surveyLinkWithLabelReplacement(aSurveyLink, label, isHtml, isExampleForWebPage);
				// Add the replacement string into the message
				message += surveyLinkWithLabelReplacement;
			} else {
				// Example:
				//  https://helpdesk.example/survey
				//				OR
				//  <a href=https://helpdesk.example/survey>
				//     https://helpdesk.example/survey</a>
				String surveyLinkWithNoLabel =
					_surveyLinkWithNoLabel(aSurveyLink, isHtml, isExampleForWebPage);
				// Add the replacement string into the message
				message += surveyLinkWithNoLabel;
			}
			lastIdx = endIdx;
		}
		message += msg.substring(lastIdx, msg.length());
		return message;
	}

	/**
	 * The label is inserted unescaped. In HTML mode it becomes the anchor text or the blue
	 * underlined preview; in plain text the result is "label (link)".
	 */
	private String _surveyLinkWithLabelReplacement(String surveyLink, String label,
																								 boolean isHtml, boolean isExampleForWebPage) {
		String surveyLinkWithLabelReplacement;
		if ( isHtml ) {
			surveyLinkWithLabelReplacement =
				isExampleForWebPage ?
				"<font color=blue><u>" + label + "</u></font>" :
				"<a href=" + _surveyLink + ">" + label + "</a>";
		} else {  // Plain text
			surveyLinkWithLabelReplacement = label + " (" +
				(isExampleForWebPage ? _surveyLinkExampleForWebPage : _surveyLink) + ")";
		}
		return surveyLinkWithLabelReplacement;
	}

	private String _surveyLinkWithNoLabel(String surveyLink, boolean isHtml,
																				boolean isExampleForWebPage) {
		String _surveyLinkWithNoLabel;
		if ( isHtml ) {
			_surveyLinkWithNoLabel =
				isExampleForWebPage ?
				"<font color=blue><u>" + _surveyLink + "</u></font>" :
				"<a href=" + _surveyLink + ">" + _surveyLink + "</a>";
		} else {  // Plain text
			_surveyLinkWithNoLabel =
				isExampleForWebPage ?
				_surveyLinkExampleForWebPage : _surveyLink;
		}
		return _surveyLinkWithNoLabel;
	}

	/**
	 * Quotes around the text value are optional, and matches() requires the whole tag, so
	 * "<survey_link text='Take it'>" yields "Take it".
	 */
	private static final String SURVEY_LINK_REGEX = "(?s)(?i)<\\s*survey_link\\s*text\\s*=\\s*[\"']?(.*?)[\"']?>";
	private static final Pattern _surveyLinkPattern = Pattern.compile(SURVEY_LINK_REGEX);

	private String _labelForSurveyLink(String surveyLink) {
		Matcher matcher = _surveyLinkPattern.matcher(surveyLink);
		String label = null;
		if ( matcher.matches() ) {
			label = matcher.group(1);
		}
		return label;
	}

	/**
	 * Two newlines separate the appended link from the message body.
	 */
	private String _createEndingSurveyLinkTag(boolean isHtml, boolean isExampleForWebPage) {
		if ( isHtml ) {
			return "\n\n" +
				(isExampleForWebPage ?
				 "<font color=blue><u>" + _surveyLink + "</u></font>" :
				 "<a href=" + _surveyLink + ">" + _surveyLink + "</a>");
		} else {  // Plain text
			return "\n\n" + (isExampleForWebPage ? _surveyLinkExampleForWebPage : _surveyLink);
		}
	}

  private HelpdeskUser _user;
  private String _surveyLink;
	private String _surveyTitle;
	private String _surveyLinkExampleForWebPage;
  private boolean _isHtml;
  private boolean _isExampleForWebPage;
  private NSDictionary _translationDict;

	private static Logger _logger = LoggerUtils.getLogger(SurveyInvitationFormatter.class);

}
