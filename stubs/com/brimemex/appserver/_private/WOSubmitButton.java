/* Stand-in for WebObjects' WOSubmitButton (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** A submit button; when its form is sent by this button, its action runs. value is its label. */
public class WOSubmitButton extends WOInput {
	protected final WOAssociation _action;
	private final WOAssociation _actionClass;
	private final WOAssociation _directActionName;

	public WOSubmitButton(String name, NSDictionary associations, WOElement template) {
		super("input", associations, template);
		_action = (WOAssociation) _associations.removeObjectForKey("action");
		_actionClass = (WOAssociation) _associations.removeObjectForKey("actionClass");
		_directActionName = (WOAssociation) _associations.removeObjectForKey("directActionName");
		_associations.removeObjectForKey("type");
	}

	protected String type() {
		return "submit";
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
	}

	protected boolean _wasClicked(WORequest request, WOContext context) {
		return request.formValueForKey(nameInContext(context, context.component())) != null;
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		super.appendAttributesToResponse(response, context);
		if (_directActionName != null || _actionClass != null) {
			String url = context._directActionURL(computeActionStringInContext(_actionClass, _directActionName, context), null, false);
			response._appendTagAttributeAndValue("formaction", url, true);
		}
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (!context._wasFormSubmitted() || disabledInComponent(component) || !_wasClicked(request, context))
			return null;
		context._setActionInvoked(true);
		WOActionResults result = _action == null ? null : (WOActionResults) _action.valueInComponent(component);
		return result == null ? context.page() : result;
	}
}
