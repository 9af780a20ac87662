/*
 * Renders a div that acts as a link: rather than an href attribute it writes an onclick handler
 * that sets window.location.href to a URL built from exactly one target binding
 * ('directActionName'/'actionClass', 'action', 'pageName' or a literal 'href'), followed by an
 * optional query string and fragment. The constructor takes each link binding out of the
 * association dictionary and rejects a missing or conflicting target. When a request comes back,
 * invokeAction acts only for the element whose ID matches the sender ID and returns the bound
 * action's result or a page created by name. A true 'disabled' binding drops the div's open and
 * close tags and makes invokeAction return an empty-content element.
 */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOPageNotFoundException;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation._NSDictionaryUtilities;

public class MDSDivHyperlink extends WOHTMLDynamicElement {

	/**
	 * The prefix adds width and cursor styling, opens the onclick attribute and leaves a
	 * single-quoted JavaScript string open; every branch that writes it then appends the URL and
	 * _hrefPostText to close the quote and the attribute.
	 */
	private String _hrefPreText = "width=\"100%\" style=\"cursor: pointer; cursor: hand\" onclick=\"window.location.href='";

	private String _hrefPostText = "'\"";

	protected WOAssociation _action;

	protected WOAssociation _string;

	protected WOAssociation _pageName;

	protected WOAssociation _href;

	protected WOAssociation _disabled;

	protected WOAssociation _fragmentIdentifier;

	protected WOAssociation _secure;

	final private WOAssociation _queryDictionary;

	final WOAssociation _actionClass;

	final WOAssociation _directActionName;

	/**
	 * Collects the bindings whose keys start with "?" as extra query parameters; this initializer
	 * runs after the superclass constructor has filled _associations and before the constructor
	 * body.
	 */
	private NSDictionary _otherQueryAssociations = _NSDictionaryUtilities.extractObjectsForKeysWithPrefix(this._associations, "?", true);

	public MDSDivHyperlink(String name, NSDictionary associations, WOElement children) {
		super("div", associations, children);
		// An empty set of "?" bindings is normalized to null, so null means no extra query
		// parameters.
		_otherQueryAssociations = (_otherQueryAssociations == null || _otherQueryAssociations.count() <= 0) ? null : _otherQueryAssociations;
		// Removing each link binding here leaves only the remaining bindings in _associations.
		_action = (WOAssociation) this._associations.removeObjectForKey("action");
		_string = (WOAssociation) this._associations.removeObjectForKey("string");
		_href = (WOAssociation) this._associations.removeObjectForKey("href");
		_disabled = (WOAssociation) this._associations.removeObjectForKey("disabled");
		_queryDictionary = (WOAssociation) this._associations.removeObjectForKey("queryDictionary");
		_actionClass = (WOAssociation) this._associations.removeObjectForKey("actionClass");
		_directActionName = (WOAssociation) this._associations.removeObjectForKey("directActionName");
		_pageName = (WOAssociation) this._associations.removeObjectForKey("pageName");
		_secure = (WOAssociation) this._associations.removeObjectForKey("secure");
		_fragmentIdentifier = (WOAssociation) this._associations.removeObjectForKey("fragmentIdentifier");
		// A link with none of the five target bindings has nowhere to go, so creation fails;
		// 'fragmentIdentifier' alone is not enough.
		if (_action == null && _href == null && _pageName == null && _directActionName == null && _actionClass == null) {
			throw new WODynamicElementCreationException("<" + getClass().getName() + "> Missing required attribute: 'action' or 'href' or 'pageName' or 'directActionName' or 'actionClass'");
		}
		// Reject conflicting combinations of link target attributes
		if (_action != null && _href != null || _action != null && _pageName != null || _href != null && _pageName != null || _action != null && _directActionName != null || _href != null && _directActionName != null
				|| _pageName != null && _directActionName != null || _action != null && _actionClass != null) {
			throw new WODynamicElementCreationException("<" + getClass().getName() + "> At least two of these conflicting attributes are present: 'action', 'href', 'pageName', 'directActionName', 'actionClass'.");
		}
		// 'action' must be a binding that can be evaluated against the component at request time;
		// a constant value is rejected when the element is created.
		if (_action != null && _action.isValueConstant()) {
			throw new WODynamicElementCreationException("<" + getClass().getName() + "> 'action' is a constant.");
		}
	}

	public java.lang.String toString() {
		return ("<" + getClass().getName() + " action: " + _action + " actionClass: " + _actionClass + " href: " + _href + " string: " + _string + " queryDictionary: " + _queryDictionary
				+ " otherQueryAssociations: " + _otherQueryAssociations + " pageName: " + _pageName + " fragmentIdentifier: " + _fragmentIdentifier + " disabled: " + _disabled + " secure: " + _secure + ">");
	}

	/**
	 * Every element whose ID differs from the sender ID returns null. For the matching element, a
	 * bound 'action' is evaluated and its value is the result; otherwise a page is created from
	 * 'pageName'. If only 'href' or 'directActionName' is bound, a matching request throws
	 * IllegalStateException.
	 */
	public WOActionResults invokeAction(WORequest request, WOContext context) {
		String pageName = null;
		WOActionResults result = null;
		WOComponent component = context.component();
		if (context.elementID().equals(context.senderID())) {
			if (_disabled != null && _disabled.booleanValueInComponent(component)) {
				result = (new WONoContentElement());
			} else {
				if (_pageName != null) {
					Object pageNameObject = _pageName.valueInComponent(component);
					if (pageNameObject != null)
						pageName = pageNameObject.toString();
				}
				if (_action != null) {
					result = (WOActionResults) _action.valueInComponent(component);
				} else {
					if (_pageName == null) {
						throw new IllegalStateException("<" + getClass().getName() + "> : Missing page name.");
					}
					if (pageName == null) {
						throw new WOPageNotFoundException("<" + getClass().getName() + "> : cannot " + "find page.");
					}
					result = WOApplication.application().pageWithName(pageName, context);
				}
			}
			// A null result, for example an action method returning null, falls back to the
			// current page, so the same page is shown again.
			if (result == null) {
				result = context.page();
			}
		}
		return result;
	}

	/**
	 * Each tag method checks 'disabled' separately, so the open and close tags are skipped
	 * together as long as the binding gives the same value for both calls.
	 */
	protected void _appendOpenTagToResponse(WOResponse response, WOContext context) {
		if (!(this.isDisabled(context))) {
			super._appendOpenTagToResponse(response, context);
		}
	}

	protected void _appendCloseTagToResponse(WOResponse response, WOContext context) {
		if (!(this.isDisabled(context))) {
			super._appendCloseTagToResponse(response, context);
		}
	}

	/**
	 * The query dictionary merges the action class, direct action name, 'queryDictionary' and "?"
	 * bindings; it is CGI-encoded, and "?" plus the encoded text is written only when at least one
	 * entry exists. With attributeEscape true the text is escaped for use inside an attribute
	 * value.
	 */
	protected void _appendQueryStringToResponse(WOResponse response, WOContext context, boolean attributeEscape) {
		boolean hasActionClass = (_actionClass != null) ? true : false;
		NSDictionary queryDictionary = computeQueryDictionaryInContext(this._actionClass, _directActionName, _queryDictionary, hasActionClass, _otherQueryAssociations, context);
		if (queryDictionary.count() > 0) {
			String coded = WOURLEncoder.encodeAsCGIFormValues(queryDictionary);
			response.appendContentCharacter('?');
			if (attributeEscape) {
				response.appendContentHTMLAttributeValue(coded);
			} else {
				response.appendContentString(coded);
			}
		}
	}

	protected void _appendFragmentToResponse(WOResponse response, WOContext context) {
		if (_fragmentIdentifier != null) {
			Object fragmentID = _fragmentIdentifier.valueInComponent(context.component());
			if (fragmentID != null) {
				response.appendContentCharacter('#');
				response.appendContentString(fragmentID.toString());
			}
		}
	}

	/**
	 * The computed dictionary is copied into a mutable one when needed because _directActionURL
	 * takes an NSMutableDictionary.
	 */
	protected void _appendCGIActionURLToResponse(WOResponse response, WOContext context, boolean attributeEscape) {
		String actionClassString = computeActionStringInContext(_actionClass, _directActionName, context);
		boolean hasActionClass = !(_actionClass == null);
		NSDictionary queryDictionary = computeQueryDictionaryInContext(_actionClass, _directActionName, _queryDictionary, hasActionClass, _otherQueryAssociations, context);
		NSMutableDictionary queryDictionaryM;
		if (queryDictionary instanceof NSMutableDictionary)
			queryDictionaryM = (NSMutableDictionary) queryDictionary;
		else
			queryDictionaryM = queryDictionary.mutableClone();

		// When 'secure' is bound, complete URLs are switched on for this one call so the URL can
		// carry its scheme, then switched back to relative.
		if (_secure != null)
			context._generateCompleteURLs();

		String url = context._directActionURL(actionClassString, queryDictionaryM, (_secure != null && _secure.booleanValueInComponent(context.component())));

		if (_secure != null)
			context._generateRelativeURLs();

		if (attributeEscape)
			response.appendContentHTMLAttributeValue(url);
		else
			response.appendContentString(url);

		// The fragment goes after the URL and its query parameters, e.g. ".../wa/show?id=3#top".
		this._appendFragmentToResponse(response, context);
	}

	/**
	 * Targets are tried in a fixed order: direct action, then component action URL for 'action' or
	 * 'pageName', then literal 'href', then a fragment alone. Each branch wraps its URL in
	 * _hrefPreText and _hrefPostText; if no branch has a value, no onclick attribute is written.
	 */
	public void appendAttributesToResponse(WOResponse response, WOContext context) {
		Object hrefObject = null;
		String hrefString = null;
		Object fragmentIdentifier = null;
		super.appendAttributesToResponse(response, context);
		WOComponent component = context.component();
		// 'href' is evaluated up front but used only in the third branch.
		if (_href != null) {
			hrefObject = _href.valueInComponent(component);
		}
		if (_actionClass != null || _directActionName != null) {
			response.appendContentCharacter(' ');
			response._appendContentAsciiString(_hrefPreText);
			_appendCGIActionURLToResponse(response, context, true);
			response._appendContentAsciiString(_hrefPostText);
		} else {
			if (_action != null || _pageName != null) {
				response.appendContentCharacter(' ');
				response._appendContentAsciiString(_hrefPreText);
				if (_secure != null)
					context._generateCompleteURLs();

				response.appendContentString(context._componentActionURL((_secure != null && _secure.booleanValueInComponent(context.component()))));
				if (_secure != null)
					context._generateRelativeURLs();

				_appendQueryStringToResponse(response, context, true);
				_appendFragmentToResponse(response, context);
				response._appendContentAsciiString(_hrefPostText);
			} else {
				if (hrefObject != null) {
					hrefString = hrefObject.toString();
					response.appendContentCharacter(' ');
					response._appendContentAsciiString(_hrefPreText);
					// Absolute and fragment-only URLs pass through unchanged; other relative
					// values are looked up as a resource, and failing that are prefixed with the
					// component's base URL. Example: "img/a.png" with no matching resource becomes
					// baseURL + "/img/a.png".
					if (!(WOStaticURLUtilities.isRelativeURL(hrefString)) || (WOStaticURLUtilities.isFragmentURL(hrefString))) {
						response.appendContentString(hrefString);
					} else {
						String resourceURL = context._urlForResourceNamed(hrefString, null, false);
						if (resourceURL != null)
							response.appendContentString(resourceURL);
						else {
							response._appendContentAsciiString(component.baseURL());
							response.appendContentCharacter('/');
							response.appendContentString(hrefString);
						}
					}
					_appendQueryStringToResponse(response, context, true);
					_appendFragmentToResponse(response, context);
					response._appendContentAsciiString(_hrefPostText);
				} else {
					if (_fragmentIdentifier != null) {
						fragmentIdentifier = _fragmentIdentifier.valueInComponent(component);
						if (fragmentIdentifier != null) {
							response.appendContentCharacter(' ');
							response._appendContentAsciiString(_hrefPreText);
							// With only a fragment, the handler gets a bare query string and
							// fragment, such as "?tab=2#top", with no path before it.
							_appendQueryStringToResponse(response, context, true);
							response.appendContentCharacter('#');
							response.appendContentString(fragmentIdentifier.toString());
							response._appendContentAsciiString(_hrefPostText);
						}
					}
				}
			}
		}
	}

	/**
	 * The 'string' binding's value is written HTML-escaped; a null binding or null value writes
	 * nothing.
	 */
	public void appendContentStringToResponse(WOResponse response, WOContext context) {
		Object stringObject = null;
		String stringString = null;
		if (_string != null) {
			stringObject = _string.valueInComponent(context.component());
			if (stringObject != null) {
				stringString = stringObject.toString();
				response.appendContentHTMLString(stringString);
			}
		}
	}

	/**
	 * The 'string' text comes after the children inside the div.
	 */
	public void appendChildrenToResponse(WOResponse response, WOContext context) {
		super.appendChildrenToResponse(response, context);
		this.appendContentStringToResponse(response, context);
	}

	/**
	 * Evaluated afresh on each call against the current component.
	 */
	private boolean isDisabled(WOContext context) {
		return (_disabled != null && _disabled.booleanValueInComponent(context.component()));
	}
}
