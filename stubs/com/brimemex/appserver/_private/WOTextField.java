/* Stand-in for WebObjects' WOTextField (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSValidation;

import java.text.Format;
import java.text.ParseException;

/**
 * A text input. Its value goes through formatter, numberformat or dateformat both ways; an empty
 * field sets null, and a value the formatter cannot parse goes to validationFailedWithException.
 */
public class WOTextField extends WOInput {
	protected WOAssociation _formatter;
	protected WOAssociation _numberformat;
	protected WOAssociation _dateformat;

	public WOTextField(String name, NSDictionary associations, WOElement template) {
		super("input", associations, template);
		_formatter = (WOAssociation) _associations.removeObjectForKey("formatter");
		_numberformat = (WOAssociation) _associations.removeObjectForKey("numberformat");
		_dateformat = (WOAssociation) _associations.removeObjectForKey("dateformat");
		_associations.removeObjectForKey("type");
	}

	protected String type() {
		return "text";
	}

	protected void _appendValueAttributeToResponse(WOResponse response, WOContext context) {
		if (_value == null)
			return;
		WOComponent component = context.component();
		Object v = _value.valueInComponent(component);
		String s = WOString._formattedValue(v, WOString._formatter(component, _formatter, _numberformat, _dateformat));
		if (s != null)
			response._appendTagAttributeAndValue("value", s, true);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (_value == null || !_value.isValueSettable() || disabledInComponent(component) || !context._wasFormSubmitted())
			return;
		Object v = request.formValueForKey(nameInContext(context, component));
		if (v == null)
			return;
		String s = v.toString();
		Object value = s;
		Format format = WOString._formatter(component, _formatter, _numberformat, _dateformat);
		if (s.trim().length() == 0)
			value = null;
		else if (format != null) {
			try {
				value = format.parseObject(s.trim());
			} catch (ParseException e) {
				component.validationFailedWithException(e, s, _value.keyPath());
				return;
			}
		}
		try {
			_value.setValue(value, component);
		} catch (NSValidation.ValidationException e) {
			component.validationFailedWithException(e, value, _value.keyPath());
		}
	}
}
