/* Stand-in for WebObjects' WOInput (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/**
 * A form control. Its name is the "name" binding or else its element ID; on a submit of its form it
 * takes the form value under that name into its "value" binding.
 */
public class WOInput extends WOHTMLDynamicElement {
	protected WOAssociation _name;
	protected WOAssociation _value;
	protected WOAssociation _disabled;

	public WOInput(String elementName, NSDictionary associations, WOElement template) {
		super(elementName, associations, template);
		_name = (WOAssociation) _associations.removeObjectForKey("name");
		_value = (WOAssociation) _associations.removeObjectForKey("value");
		_disabled = (WOAssociation) _associations.removeObjectForKey("disabled");
	}

	protected String type() {
		return null;
	}

	protected NSMutableArray additionalAttributes() {
		return new NSMutableArray();
	}

	public String nameInContext(WOContext context, WOComponent component) {
		if (_name != null) {
			Object n = _name.valueInComponent(component);
			if (n != null)
				return n.toString();
		}
		return context.elementID();
	}

	public boolean disabledInComponent(WOComponent component) {
		return _disabled != null && _disabled.booleanValueInComponent(component);
	}

	protected void _appendNameAttributeToResponse(WOResponse response, WOContext context) {
		response._appendTagAttributeAndValue("name", nameInContext(context, context.component()), true);
	}

	protected void _appendValueAttributeToResponse(WOResponse response, WOContext context) {
		if (_value != null) {
			Object v = _value.valueInComponent(context.component());
			if (v != null)
				response._appendTagAttributeAndValue("value", v.toString(), true);
		}
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		String t = type();
		if (t != null)
			response._appendTagAttributeAndValue("type", t, false);
		super.appendAttributesToResponse(response, context);
		if (!disabledInComponent(context.component()))
			_appendNameAttributeToResponse(response, context);
		else
			response._appendContentAsciiString(" disabled");
		_appendValueAttributeToResponse(response, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_appendOpenTagToResponse(response, context);
		if (!"input".equals(_elementName)) {
			appendChildrenToResponse(response, context);
			_appendCloseTagToResponse(response, context);
		}
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (_value == null || !_value.isValueSettable() || disabledInComponent(component) || !context._wasFormSubmitted())
			return;
		Object v = request.formValueForKey(nameInContext(context, component));
		if (v != null)
			_value.setValue(_convertValue(v, context), component);
	}

	/** Hook for subclasses that format or parse the string of the form. */
	protected Object _convertValue(Object value, WOContext context) {
		return value;
	}
}
