package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is a formatter for converting BBCode tags to HTML.
 * 
 * Note: this class is <i>not</i> a swing JFormatter or similar
 */
public class BBCodeFormatter extends Format {

	/**
	 * Create an <code>org.apache.log4j.Logger</code> connected to this class.
	 */
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeFormatter.class);

	private BBCodeToHTMLRenderer _bbCodeToHtmlRenderer = null;

	/**
	 * When true, "&nbsp;" is rewritten as "&#160;". XML predefines only a few named entities, but
	 * numeric references are valid in any XML.
	 */
	private boolean _isForPdf;

	/**
	 * Create the formatter object; the BBCode to HTML rendering engine is
	 * instantiated. Throws a runtime exception if the engine cannot be
	 * instantiated. When <code>isForPdf</code> is set, <code>&amp;nbsp;</code>
	 * entities are replaced with their numeric form.
	 */
	public BBCodeFormatter(boolean isForPdf) {
		try {
			_bbCodeToHtmlRenderer = new BBCodeToHTMLRenderer();
		} catch (Exception e) {
			throw new RuntimeException(
					"INTERNAL ERROR: Unable to instantiate BBCodeToHTMLRenderer: "
					+ e, e);
		}
		_isForPdf = isForPdf;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A null value appends nothing. A render failure, including a ClassCastException for
		// non-String input, falls back to appending the input's toString() unchanged.
		if (obj != null) {
			String html = null;
			try {
				html = _bbCodeToHtmlRenderer.render((String) obj);
				
				if (_isForPdf) {
					// Runs only after a successful render; the fallback text keeps any "&nbsp;" as
					// written.
					html = StringUtils.replace(html, "&nbsp;", "&#160;");
				}

			} catch (Exception e) {
				// display the exception & simply append the string with no
				// change
				_logger.error("Error while attempting to render BBCode as HTML: " + e, e);
				_logger.info("BBCode:\n" + obj);
				html = obj.toString();
			}
			toAppendTo.append(html);
		}
		return toAppendTo;
	}

    /**
     * Returns the source unchanged and never advances status; HTML is not turned back into BBCode.
     */
    @Override
    public Object parseObject(String source, ParsePosition status)  { return source; }
    
}
