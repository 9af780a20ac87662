/* Stand-in for WebObjects' WOForm (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation._NSDictionaryUtilities;

import java.util.Enumeration;

/**
 * A form posting back to its own element (a component action) or to a direct action. Its controls
 * take their values only when this form sent the request; an unclaimed submit runs the form's action.
 */
public class WOForm extends WOHTMLDynamicElement {
	private final WOAssociation _action;
	private final WOAssociation _href;
	private final WOAssociation _directActionName;
	private final WOAssociation _actionClass;
	private final WOAssociation _queryDictionary;
	private final WOAssociation _multipleSubmit;
	private final WOAssociation _fragmentIdentifier;
	private NSDictionary _otherQueryAssociations;

	public WOForm(String name, NSDictionary associations, WOElement template) {
		super("form", associations, template);
		_otherQueryAssociations = _NSDictionaryUtilities.extractObjectsForKeysWithPrefix(_associations, "?", true);
		if (_otherQueryAssociations != null && _otherQueryAssociations.count() == 0)
			_otherQueryAssociations = null;
		_action = (WOAssociation) _associations.removeObjectForKey("action");
		_href = (WOAssociation) _associations.removeObjectForKey("href");
		_directActionName = (WOAssociation) _associations.removeObjectForKey("directActionName");
		_actionClass = (WOAssociation) _associations.removeObjectForKey("actionClass");
		_queryDictionary = (WOAssociation) _associations.removeObjectForKey("queryDictionary");
		_multipleSubmit = (WOAssociation) _associations.removeObjectForKey("multipleSubmit");
		_fragmentIdentifier = (WOAssociation) _associations.removeObjectForKey("fragmentIdentifier");
		if (_associations.objectForKey("method") == null)
			_associations.setObjectForKey(new WOConstantValueAssociation("post"), "method");
	}

	private boolean _enter(WOContext context) {
		boolean outer = context.isInForm();
		context.setInForm(true);
		String id = context.elementID(), sender = context.senderID();
		// sent by this form, or posted by an element inside it (an Ajax submit button)
		context._setFormSubmitted(sender != null && (sender.equals(id)
				|| (sender.startsWith(id + ".") && context.request() != null && "POST".equalsIgnoreCase(context.request().method()))));
		return outer;
	}

	private void _exit(WOContext context) {
		context.setInForm(false);
		context._setFormSubmitted(false);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		_enter(context);
		try {
			takeChildrenValuesFromRequest(request, context);
		} finally {
			_exit(context);
		}
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		_enter(context);
		try {
			boolean submitted = context._wasFormSubmitted();
			context._setActionInvoked(false);
			context._setIsMultipleSubmitForm(_multipleSubmit != null && _multipleSubmit.booleanValueInComponent(context.component()));
			WOActionResults result = invokeChildrenAction(request, context);
			if (result == null && submitted && !context._wasActionInvoked()) {
				if (_action != null)
					result = (WOActionResults) _action.valueInComponent(context.component());
				if (result == null)
					result = context.page();
			}
			context._setIsMultipleSubmitForm(false);
			return result;
		} finally {
			_exit(context);
		}
	}

	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		super.appendAttributesToResponse(response, context);
		String url;
		if (_href != null) {
			Object h = _href.valueInComponent(context.component());
			url = h == null ? null : h.toString();
		} else if (_directActionName != null || _actionClass != null)
			url = context._directActionURL(computeActionStringInContext(_actionClass, _directActionName, context), null, false);
		else
			url = context.componentActionURL();
		if (url != null && _fragmentIdentifier != null) {
			Object f = _fragmentIdentifier.valueInComponent(context.component());
			if (f != null)
				url += "#" + f;
		}
		if (url != null)
			response._appendTagAttributeAndValue("action", url, true);
	}

	public void appendChildrenToResponse(WOResponse response, WOContext context) {
		super.appendChildrenToResponse(response, context);
		NSDictionary query = computeQueryDictionaryInContext(_actionClass, _directActionName, _queryDictionary, _actionClass != null, _otherQueryAssociations, context);
		for (Enumeration e = query.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			response._appendContentAsciiString("<input type=\"hidden\"");
			response._appendTagAttributeAndValue("name", key, true);
			response._appendTagAttributeAndValue("value", String.valueOf(query.objectForKey(key)), true);
			response._appendContentAsciiString(">\n");
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		context.setInForm(true);
		try {
			super.appendToResponse(response, context);
		} finally {
			context.setInForm(false);
		}
	}
}
