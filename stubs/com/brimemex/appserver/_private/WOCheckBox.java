/* Stand-in for WebObjects' WOCheckBox (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** A check box bound by checked (a boolean), or by selection and value (selection set to value when ticked, to null when not). */
public class WOCheckBox extends WOInput {
	private final WOAssociation _checked;
	private final WOAssociation _selection;

	public WOCheckBox(String name, NSDictionary associations, WOElement template) {
		super("input", associations, template);
		_checked = (WOAssociation) _associations.removeObjectForKey("checked");
		_selection = (WOAssociation) _associations.removeObjectForKey("selection");
		_associations.removeObjectForKey("type");
	}

	protected String type() {
		return "checkbox";
	}

	private String _valueString(WOContext context) {
		if (_value != null) {
			Object v = _value.valueInComponent(context.component());
			if (v != null)
				return v.toString();
		}
		return context.elementID();
	}

	protected void _appendValueAttributeToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		response._appendTagAttributeAndValue("value", _valueString(context), true);
		boolean checked;
		if (_checked != null)
			checked = _checked.booleanValueInComponent(component);
		else if (_selection != null && _value != null) {
			Object s = _selection.valueInComponent(component);
			Object v = _value.valueInComponent(component);
			checked = s != null && (s.equals(v) || s.toString().equals(String.valueOf(v)));
		} else
			checked = false;
		if (checked)
			response._appendContentAsciiString(" checked");
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (disabledInComponent(component) || !context._wasFormSubmitted())
			return;
		String mine = _valueString(context);
		boolean ticked = false;
		com.brimemex.foundation.NSArray values = request.formValuesForKey(nameInContext(context, component));
		if (values != null)
			for (Object v : values)
				if (mine.equals(String.valueOf(v)))
					ticked = true;
		if (_checked != null && _checked.isValueSettable())
			_checked.setValue(Boolean.valueOf(ticked), component);
		if (_selection != null && _selection.isValueSettable())
			_selection.setValue(ticked ? (_value == null ? mine : _value.valueInComponent(component)) : null, component);
	}
}
