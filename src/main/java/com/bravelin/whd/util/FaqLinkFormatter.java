package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Preference;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Converts text containing &lt;FAQ ID=10&gt; or &lt;FAQ id=12&gt; or
 * &lt;FAQ id="15"&gt; or &lt;FAQ ID='15'&gt; (case insensitive, square
 * brackets are accepted as well) into FAQ references formatted
 * according to the formatter's type.
 */
public class FaqLinkFormatter extends Format {
  public static final int NUM_TYPE_BITS  = 0;
  public static final int FAQ_TYPE    = 0;

  /**
   * The format types accepted by the constructor. Any other value throws only when a reference is
   * actually found, so text containing no references passes through unchanged.
   */
  public static final int HTML        = 1;
  public static final int JAVASCRIPT  = 2;
  public static final int PLAIN_TEXT  = 3;
  public static final int NO_LINKS    = 4;

  /** The logger for this class. */
  private static Logger _logger = LoggerUtils.getLogger (FaqLinkFormatter.class);

  // ivars
  private Preference _preference;
  private Pattern _faqPattern;
  private int _type;

  /**
   * Per the standard Format interface, this constructor creates an
   * instance of this FaqLinkFormatter.  The type parameter should be
   * one specified in this class.
   *
   * @param preference the preference from which to read the link address and port
   * @param type the type of the formatter
   */
  public FaqLinkFormatter (Preference preference, int type) {
    _preference = preference;
    _type = type;
    
    // initialize patterns
    try {
      /* 
       * This outlandish piece of regular expression kungfu is broken down as follows:
       *   Match/ignore case.
       *   Match single-line mode (dot-all).
       *   Match < or [
       *   Match 0-n spaces followed literally by "faq"
       *   Match 0-n spaces followed literally by id
       *   Match 0-n spaces followed by an equal sign followed by 0-n spaces
       *   Match an optional quote, one group of 1-n digits, an optional quote
       *   Match 0-n spaces followed by > or ]
       */
      _faqPattern = Pattern.compile("(?i)(?s)[<\\[]\\s*faq\\s*id\\s*=\\s*[\"']?(\\d+)[\"']?\\s*[>\\]]");
    } catch (PatternSyntaxException pse) {
      // The pattern is a constant, so this can only fire if the literal itself is edited.
      throw new RuntimeException("INTERNAL ERROR: " + pse, pse);
    }
  }

  /**
   * Accepts a String and formats its contents per the instance's
   * format type, performing FAQ link replacement along the way.
   *
   * @param obj {@inheritDoc}
   * @param toAppendTo {@inheritDoc}
   * @param pos {@inheritDoc}
   * @return {@inheritDoc}
   */
  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    // A null value appends nothing and returns the buffer as given.
    if (obj == null)
      return toAppendTo;

    if (!(obj instanceof String))
      throw new IllegalArgumentException ("FaqLinkFormatter cannot format objects of type other than String.");

    String str = (String)obj;
    Matcher matcher = _faqPattern.matcher(str);
    String outputStr = "";
    // lastIdx marks the end of the previous match, so the text between references is copied
    // verbatim.
    int lastIdx = 0, startIdx, endIdx;
    String groupStr;

    while (matcher.find()) {
      _logger.debug("  Found a match.");
      // replace the matched string with the url:
      startIdx = matcher.start();
      endIdx   = matcher.end();

      toAppendTo.append( str.substring (lastIdx, startIdx) );

      // append the FAQ text:
      int faqId = -1;
      groupStr = matcher.group(1);
      try {
        // \d+ allows only ASCII digits, so parsing fails only on overflow. For example,
        // id=99999999999 is larger than Integer.MAX_VALUE and becomes the invalid-reference
        // placeholder.
        faqId = Integer.parseInt (groupStr);
        switch (_type) {
          case HTML:
            toAppendTo.append (
              "<a href=\"" + faqLinkForFaqId (faqId) + "\">"
              + "FAQ " + faqId
              + "</a>"
            );
            break;
          case JAVASCRIPT:
            toAppendTo.append (
              "<a href=\"" + faqLinkForFaqId(faqId)
              + "\" onClick=\"javascript:window.open('" + faqLinkForFaqId (faqId) + "', 'faqView-" + faqId + "', 'toolbar=no,status=no,menubar=no,resizable=yes,scrollbars=yes,top=50,width=800,height=450'); return false;\">"
              + "FAQ " + faqId
              + "</a>"
            );
            break;
          case NO_LINKS:
            toAppendTo.append (
                    "FAQ " + faqId
            );
            break;
          case PLAIN_TEXT:
            toAppendTo.append (
              "FAQ " + faqId + " [ " + faqLinkForFaqId (faqId) + " ]"
            );
            break;
          default:
            throw new IllegalArgumentException("Unrecognized format type: " + _type);
        }
      } catch (NumberFormatException nfe) {
        toAppendTo.append( "[INVALID FAQ REFERENCE]" );
      }
      lastIdx = endIdx;
    }
    // append anything that was left over after the last FAQ reference
    // was matched:
    toAppendTo.append (str.substring (lastIdx, str.length ()));

    return toAppendTo;
  }

  /**
   * Given a faq id, returns the corresponding URL.
   */
  public String faqLinkForFaqId(int faqId) {
    // Host, protocol and application URL are read from the preference on each call, so later
    // preference changes show up in new links.
    String hostName = _preference.hostAddressAndPortForLinks();

    String href = MDSUtils.directActionURLForActionNamed(
      _preference.httpProtocolStringForNonLoginPage(),
      hostName,
      _preference.appUrl(),
      "FaqActions/view",
      null
    );
    href += "?faqId=" + faqId;

    return href;
  }

  /**
   * Given a String, this method returns it directly. {@inheritDoc}
   *
   * @param source {@inheritDoc}
   * @param status {@inheritDoc}
   * @return {@inheritDoc}
   */
  @Override
  public Object parseObject(String source, ParsePosition status) {
    // Parsing is the identity: the source string is returned unchanged.
    return source;
  }
}
