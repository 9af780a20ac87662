package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.log4j.Logger;

/**
 * Patterned after BBCodeFormatter, this class is a formatter for converting
 * BBCode tags to XSL-FO.
 */
public class BBCodeFOFormatter extends Format {

	/**
	 * An <code>org.apache.log4j.Logger</code> (shares the BBCodeFormatter category).
	 */
	private static final Logger _logger = LoggerUtils.getLogger(BBCodeFormatter.class);

	private BBCodeRenderer _bbCodeRenderer = null;

	/**
	 * Create the formatter object; the BBCode to FO rendering engine is
	 * instantiated. Throws a runtime exception if the engine cannot be
	 * instantiated.
	 */
	public BBCodeFOFormatter() {
		try {
			_bbCodeRenderer = new BBCodeToFORenderer();
		} catch (Exception e) {
			throw new RuntimeException(
					"INTERNAL ERROR: Unable to instantiate BBCodeToHTMLRenderer: "
					+ e, e);
		}
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A null value appends nothing. A value that is not a String fails the cast inside the
		// try, so its toString() is appended unchanged, as with any render failure.
		if (obj != null) {
			String text = null;
			try {
				text = _bbCodeRenderer.render((String) obj);
			} catch (Exception e) {
				// display the exception & simply append the string with no
				// change
				_logger.error("Error while attempting to render BBCode as HTML: " + e, e);
				// The raw input is logged at info level next to the error, so the text that failed
				// can be found.
				_logger.info("BBCode:\n" + obj);
				text = obj.toString();
			}
			toAppendTo.append(text);
		}
		return toAppendTo;
	}

    /**
     * Returns the source unchanged and never advances status; rendered XSL-FO is not turned back
     * into BBCode.
     */
    @Override
    public Object parseObject(String source, ParsePosition status)  { return source; }
    
}
