/* Stand-in for WebObjects' WOText (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** A text area; its value is its escaped content. Line ends come back as "\n"; an empty area sets null. */
public class WOText extends WOInput {
	private final WOAssociation _formatter;

	public WOText(String name, NSDictionary associations, WOElement template) {
		super("textarea", associations, template);
		_formatter = (WOAssociation) _associations.removeObjectForKey("formatter");
	}

	protected void _appendValueAttributeToResponse(WOResponse response, WOContext context) {
	}

	public void appendChildrenToResponse(WOResponse response, WOContext context) {
		if (_value == null)
			return;
		Object v = _value.valueInComponent(context.component());
		String s = WOString._formattedValue(v, WOString._formatter(context.component(), _formatter, null, null));
		if (s != null)
			response.appendContentHTMLString(s);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_appendOpenTagToResponse(response, context);
		appendChildrenToResponse(response, context);
		_appendCloseTagToResponse(response, context);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (_value == null || !_value.isValueSettable() || disabledInComponent(component) || !context._wasFormSubmitted())
			return;
		Object v = request.formValueForKey(nameInContext(context, component));
		if (v == null)
			return;
		String s = v.toString().replace("\r\n", "\n");
		_value.setValue(s.length() == 0 ? null : s, component);
	}
}
