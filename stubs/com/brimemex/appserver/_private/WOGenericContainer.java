/* Stand-in for WebObjects' WOGenericContainer (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/**
 * Any tag (elementName) with its other bindings as attributes and its content; omitTags leaves the
 * tags out, invokeAction runs when its element ID is the sender, elementID receives its element ID,
 * and formValue(s) receive the form value(s) under name.
 */
public class WOGenericContainer extends WOHTMLDynamicElement {
	protected final WOAssociation _elementNameAssociation;
	protected final WOAssociation _omitTags;
	protected final WOAssociation _invokeAction;
	protected final WOAssociation _elementID;
	protected final WOAssociation _formValue;
	protected final WOAssociation _formValues;
	protected final WOAssociation _nameAssociation;

	public WOGenericContainer(String name, NSDictionary associations, WOElement template) {
		super(null, associations, template);
		_elementNameAssociation = (WOAssociation) _associations.removeObjectForKey("elementName");
		_omitTags = (WOAssociation) _associations.removeObjectForKey("omitTags");
		_invokeAction = (WOAssociation) _associations.removeObjectForKey("invokeAction");
		_elementID = (WOAssociation) _associations.removeObjectForKey("elementID");
		_formValue = (WOAssociation) _associations.removeObjectForKey("formValue");
		_formValues = (WOAssociation) _associations.removeObjectForKey("formValues");
		_nameAssociation = _formValue != null || _formValues != null ? (WOAssociation) _associations.objectForKey("name") : null;
	}

	protected String elementName(WOContext context) {
		if (_elementNameAssociation == null)
			return null;
		Object n = _elementNameAssociation.valueInComponent(context.component());
		return n == null ? null : n.toString();
	}

	protected boolean _omits(WOContext context) {
		return _omitTags != null && _omitTags.booleanValueInComponent(context.component());
	}

	private void _setElementID(WOContext context) {
		if (_elementID != null && _elementID.isValueSettable())
			_elementID.setValue(context.elementID(), context.component());
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		_setElementID(context);
		WOComponent component = context.component();
		if (_formValue != null || _formValues != null) {
			Object n = _nameAssociation == null ? null : _nameAssociation.valueInComponent(component);
			String key = n == null ? context.elementID() : n.toString();
			if (_formValue != null && _formValue.isValueSettable())
				_formValue.setValue(request.formValueForKey(key), component);
			if (_formValues != null && _formValues.isValueSettable())
				_formValues.setValue(request.formValuesForKey(key), component);
		}
		takeChildrenValuesFromRequest(request, context);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		_setElementID(context);
		if (_invokeAction != null && context.elementID().equals(context.senderID())) {
			context._setActionInvoked(true);
			WOActionResults r = (WOActionResults) _invokeAction.valueInComponent(context.component());
			return r == null ? context.page() : r;
		}
		return invokeChildrenAction(request, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_setElementID(context);
		boolean omit = _omits(context);
		if (!omit)
			_appendOpenTagToResponse(response, context);
		appendChildrenToResponse(response, context);
		if (!omit)
			_appendCloseTagToResponse(response, context);
	}
}
