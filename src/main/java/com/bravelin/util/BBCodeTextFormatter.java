package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This class is a formatter for converting BBCode tags to text.
 */
public class BBCodeTextFormatter extends Format {

	private BBCodeToTextRenderer _bbCodeToTextRenderer = null;

	/**
	 * Create the formatter object; the BBCode to text rendering engine is
	 * instantiated. Throws a runtime exception if the engine cannot be
	 * instantiated.
	 */
	public BBCodeTextFormatter() {
		try {
			_bbCodeToTextRenderer = new BBCodeToTextRenderer();
		} catch (Exception e) {
			throw new RuntimeException(
					"INTERNAL ERROR: Unable to instantiate BBCodeToHTMLRenderer: "
					+ e, e);
		}
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// Nothing is caught here. Render errors, and ClassCastException for non-String input,
		// reach the caller rather than falling back to the input text.
		if (obj != null) {
			toAppendTo.append(_bbCodeToTextRenderer.render((String) obj));
		}
		return toAppendTo;
	}

    /**
     * Returns the source unchanged and never advances status; plain text is not turned back into
     * BBCode.
     */
    @Override
    public Object parseObject(String source, ParsePosition status)  { return source; }

}
