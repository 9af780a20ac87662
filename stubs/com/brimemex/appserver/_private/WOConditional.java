/* Stand-in for WebObjects' WOConditional (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

/** Its content takes part only when condition is true (false with negate). */
public class WOConditional extends WODynamicGroup {
	private final WOAssociation _condition;
	private final WOAssociation _negate;

	public WOConditional(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_condition = (WOAssociation) associations.objectForKey("condition");
		_negate = (WOAssociation) associations.objectForKey("negate");
		if (_condition == null)
			throw new WODynamicElementCreationException("<WOConditional> 'condition' binding is missing");
	}

	private boolean _shows(WOContext context) {
		boolean c = _condition.booleanValueInComponent(context.component());
		if (_negate != null && _negate.booleanValueInComponent(context.component()))
			c = !c;
		return c;
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		if (_shows(context))
			takeChildrenValuesFromRequest(request, context);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		return _shows(context) ? invokeChildrenAction(request, context) : null;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		if (_shows(context))
			appendChildrenToResponse(response, context);
	}
}
