/*
 * Renders a box whose background color comes from the backgroundColor binding, defaulting to
 * white, and whose border is a darker shade of that color. The border is built by lowering each
 * red, green and blue pair by 0x30, stopping at zero. A string that does not match the six-digit
 * pattern is logged and used unchanged as the border color.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PlainHtmlBorderedBox extends WOComponent
{
	protected static Logger _logger = LoggerUtils.getLogger(PlainHtmlBorderedBox.class);

	public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
	public PlainHtmlBorderedBox(WOContext context)
	{
		super(context);
	}
	
	/**
	 * Returning false means bindings are not pushed into fields; backgroundColor() pulls its value
	 * with valueForBinding instead.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void  appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clears the cached color so a reused instance reads the binding again on each render
		// instead of keeping the last value.
		_backgroundColor = null;
		super.appendToResponse(aResponse, aContext);
	}

	private String _backgroundColor = null;
	public String backgroundColor() {
		if (_backgroundColor == null) {
			_backgroundColor = (String)valueForBinding(BACKGROUND_COLOR_KEY);
			if (_backgroundColor == null)
				_backgroundColor = "#FFFFFF";
		}
		return _backgroundColor;
	}

	/**
	 * Accepts an optional '#' followed by exactly six hex digits; a three-digit form such as
	 * "#FFF" does not match.
	 */
	private static final Pattern _pattern = Pattern.compile("^#?(\\p{XDigit}{2})(\\p{XDigit}{2})(\\p{XDigit}{2})$");

	public String borderColor() {
		return getBorderHexColorForBackgroundHexColor(backgroundColor());
	}
	
	public static String getBorderHexColorForBackgroundHexColor(String backgroundColor) {
		String borderColor = null;
		Matcher m = _pattern.matcher(backgroundColor);
		if (m.matches()) {
			String borderRed = getBorderHexForBackgroundHex(m.group(1));
			String borderGreen = getBorderHexForBackgroundHex(m.group(2));
			String borderBlue = getBorderHexForBackgroundHex(m.group(3));
			borderColor = new StringBuilder("#").append(borderRed).append(borderGreen).append(borderBlue).toString();
		} else { // bad hex string?
			_logger.warn("Unable to get border color for background color: '"+backgroundColor+"'.");
			borderColor = backgroundColor;
		}
		return borderColor;
	}
	
	private static String getBorderHexForBackgroundHex(String backgroundHexValue) {
		int intValue = Integer.parseInt(backgroundHexValue, 16);
		// The result has lowercase digits, e.g. "#20A0FF" gives 0x20-0x30 clamped to 00,
		// 0xA0-0x30=0x70 and 0xFF-0x30=0xcf, so "#0070cf".
		int borderHexValue = Math.max(0,(intValue - 0x30));
		String hexValueStr = Integer.toString(borderHexValue, 16);
		while (hexValueStr.length() < 2) {
			hexValueStr = '0'+hexValueStr;
		}
		return hexValueStr;
	}
}
