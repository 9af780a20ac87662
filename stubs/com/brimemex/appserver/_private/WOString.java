/* Stand-in for WebObjects' WOString (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODynamicElement;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;

/** Writes its value, HTML-escaped unless escapeHTML is false, through formatter, numberformat or dateformat. */
public class WOString extends WODynamicElement {
	private final WOAssociation _value;
	private final WOAssociation _escapeHTML;
	private final WOAssociation _formatter;
	private final WOAssociation _numberformat;
	private final WOAssociation _dateformat;
	private final WOAssociation _valueWhenEmpty;

	public WOString(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_value = (WOAssociation) associations.objectForKey("value");
		_escapeHTML = (WOAssociation) associations.objectForKey("escapeHTML");
		_formatter = (WOAssociation) associations.objectForKey("formatter");
		_numberformat = (WOAssociation) associations.objectForKey("numberformat");
		_dateformat = (WOAssociation) associations.objectForKey("dateformat");
		_valueWhenEmpty = (WOAssociation) associations.objectForKey("valueWhenEmpty");
	}

	/** The formatter of the formatter, dateformat or numberformat binding, or null. */
	public static Format _formatter(WOComponent component, WOAssociation formatter, WOAssociation numberformat, WOAssociation dateformat) {
		if (formatter != null) {
			Object f = formatter.valueInComponent(component);
			if (f instanceof Format)
				return (Format) f;
		}
		if (dateformat != null) {
			Object p = dateformat.valueInComponent(component);
			if (p != null)
				return new NSTimestampFormatter(p.toString());
		}
		if (numberformat != null) {
			Object p = numberformat.valueInComponent(component);
			if (p != null)
				return new NSNumberFormatter(p.toString());
		}
		return null;
	}

	public static String _formattedValue(Object value, Format format) {
		if (value == null)
			return null;
		if (format != null) {
			try {
				return format.format(value);
			} catch (IllegalArgumentException e) {
				return value.toString();
			}
		}
		return value.toString();
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		Object value = _value == null ? null : _value.valueInComponent(component);
		String s = _formattedValue(value, _formatter(component, _formatter, _numberformat, _dateformat));
		if ((s == null || s.length() == 0) && _valueWhenEmpty != null) {
			Object e = _valueWhenEmpty.valueInComponent(component);
			s = e == null ? null : e.toString();
		}
		if (s == null)
			return;
		boolean escape = _escapeHTML == null || _escapeHTML.booleanValueInComponent(component);
		if (escape)
			response.appendContentHTMLString(s);
		else
			response.appendContentString(s);
	}
}
