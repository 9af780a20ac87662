/* Stand-in for WebObjects' WOComponent (com.brimemex.appserver), written for this project from its callers. */
package com.brimemex.appserver;

import com.brimemex.appserver._private.WOComponentDefinition;
import com.brimemex.appserver._private.WOTemplateParser;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSValidation;

import java.util.Enumeration;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A page or a part of a page: a Java object with a template (&lt;Name&gt;.wo/&lt;Name&gt;.html and
 * .wod on the class path). As a subcomponent it gets the bindings of its declaration in the parent;
 * with synchronizesVariablesWithBindings() its keys are set from them before each phase and set
 * back into the parent after it.
 */
public class WOComponent extends WOElement implements WOActionResults, NSKeyValueCoding, NSKeyValueCodingAdditions, NSKeyValueCoding.ErrorHandling, NSValidation, Cloneable {
	private static final Logger _logger = Logger.getLogger(WOComponent.class);

	private transient WOContext _context;
	private String _name;
	private WOComponent _parent;
	/** The bindings of this component's declaration in its parent (name to WOAssociation). */
	public NSMutableDictionary _keyAssociations;
	private WOElement _contentTemplate;
	private WOContext _awakeContext;
	private boolean _isPage;
	private final Map<Object, WOComponent> _subcomponents = new java.util.HashMap<Object, WOComponent>();

	public WOComponent(WOContext context) {
		_context = context;
		_name = getClass().getName().equals(WOComponent.class.getName()) ? null : getClass().getSimpleName();
	}

	public WOComponent() {
		this(null);
	}

	// ---- identity

	public String name() {
		return _name == null ? getClass().getSimpleName() : _name;
	}

	public void _setName(String name) {
		_name = name;
	}

	public String baseURL() {
		return WOApplication.application() == null ? "" : WOApplication.application().resourceManager().webServerResourcesURL();
	}

	public String path() {
		return name();
	}

	public WOContext context() {
		return _context;
	}

	public void _setContext(WOContext context) {
		_context = context;
	}

	public WOApplication application() {
		return WOApplication.application();
	}

	public WOSession session() {
		return _context == null ? null : _context.session();
	}

	public boolean hasSession() {
		return _context != null && _context.hasSession();
	}

	public WOComponent parent() {
		return _parent;
	}

	public boolean isPage() {
		return _isPage;
	}

	public void _setIsPage(boolean isPage) {
		_isPage = isPage;
	}

	public WOComponent pageWithName(String name) {
		return WOApplication.application().pageWithName(name, context());
	}

	public <T extends WOComponent> T pageWithName(Class<T> componentClass) {
		return WOApplication.application().pageWithName(componentClass, context());
	}

	// ---- life cycle

	public void awake() {
	}

	public void sleep() {
	}

	public void ensureAwakeInContext(WOContext context) {
		if (_awakeContext != context) {
			_context = context;
			_awakeContext = context;
			if (context != null)
				context._componentAwoke(this);
			awake();
		}
	}

	void _sleepInContext(WOContext context) {
		if (_awakeContext == context) {
			_awakeContext = null;
			sleep();
		}
	}

	public boolean isStateless() {
		return false;
	}

	public void reset() {
	}

	public boolean synchronizesVariablesWithBindings() {
		return true;
	}

	public boolean isCachingEnabled() {
		return true;
	}

	// ---- templates

	public WOComponentDefinition _componentDefinition() {
		return WOComponentDefinition.definitionForComponent(this);
	}

	public WOElement template() {
		WOComponentDefinition definition = _componentDefinition();
		return definition == null ? null : definition.template();
	}

	public static WOElement templateWithHTMLString(String html, String wod, NSArray languages) {
		return WOTemplateParser.parse(html, wod, languages);
	}

	// ---- phases

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOElement t = template();
		if (t != null)
			t.takeValuesFromRequest(request, context);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		WOElement t = template();
		return t == null ? null : t.invokeAction(request, context);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		WOElement t = template();
		if (t != null)
			t.appendToResponse(response, context);
	}

	/**
	 * Draws this component as a page into a new response (also in the middle of drawing another page,
	 * e.g. the body of an e-mail). Drawn as the result of a request, it is kept in the session's page
	 * cache like a page an action returned.
	 */
	public WOResponse generateResponse() {
		WOContext context = context();
		if (context == null) {
			context = WOApplication.application().createContextForRequest(null);
			_context = context;
		}
		WOResponse response = WOApplication.application().createResponseInContext(context);
		Object state = context._saveState();
		// the result of a request (drawn before its response exists), not a part drawn into another page
		boolean topLevel = context._isHandlingRequest() && context.response() == null;
		try {
			context._setPageComponent(this);
			_setIsPage(true);
			ensureAwakeInContext(context);
			context.deleteAllElementIDComponents();
			context.setInForm(false);
			context._setResponse(response);
			appendToResponse(response, context);
		} finally {
			context._restoreState(state);
		}
		if (topLevel && context.hasSession())
			context.session().savePage(this);
		return response;
	}

	// ---- subcomponents

	/** The child component for a declaration in this component's template, made on first use. */
	public WOComponent _subcomponentForKey(Object key, String name, WOContext context) {
		WOComponent child = _subcomponents.get(key);
		if (child == null) {
			child = WOApplication.application()._componentWithName(name, context);
			_subcomponents.put(key, child);
		}
		return child;
	}

	public void _setParent(WOComponent parent, NSDictionary bindings, WOElement contentTemplate) {
		_parent = parent;
		_keyAssociations = bindings == null || bindings instanceof NSMutableDictionary ? (NSMutableDictionary) bindings : bindings.mutableClone();
		_contentTemplate = contentTemplate;
	}

	public WOElement _contentTemplate() {
		return _contentTemplate;
	}

	/** The content wrapped inside this component's declaration in its parent. */
	public WOElement _childTemplate() {
		return _contentTemplate;
	}

	public NSDictionary _keyAssociations() {
		return _keyAssociations;
	}

	/** Sets this component's keys from the parent's binding values. */
	public void _pullValuesFromParent() {
		if (_keyAssociations == null || _parent == null || !synchronizesVariablesWithBindings())
			return;
		for (Enumeration e = _keyAssociations.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			WOAssociation a = (WOAssociation) _keyAssociations.objectForKey(key);
			Object value = a.valueInComponent(_parent);
			try {
				takeValueForKey(value, key);
			} catch (NSKeyValueCoding.UnknownKeyException ex) {
				// a binding that the component reads with valueForBinding only
			} catch (IllegalArgumentException ex) {
				if (value != null)
					throw ex;
				// null for a key of a primitive type: the key keeps its value
			}
		}
	}

	/** Sets the parent's settable bindings from this component's keys. */
	public void _pushValuesToParent() {
		if (_keyAssociations == null || _parent == null || !synchronizesVariablesWithBindings())
			return;
		for (Enumeration e = _keyAssociations.keyEnumerator(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			WOAssociation a = (WOAssociation) _keyAssociations.objectForKey(key);
			if (!a.isValueSettable())
				continue;
			Object value;
			try {
				value = valueForKey(key);
			} catch (NSKeyValueCoding.UnknownKeyException ex) {
				continue;
			}
			Object old = a.valueInComponent(_parent);
			if (value == old || (value != null && value.equals(old)))
				continue;
			try {
				a.setValue(value, _parent);
			} catch (NSKeyValueCoding.UnknownKeyException ex) {
				_logger.warn("<" + getClass().getName() + "> cannot set binding '" + key + "' (" + a.keyPath() + ") of " + _parent.getClass().getName() + ": " + ex.getMessage());
			}
		}
	}

	// ---- bindings

	public WOAssociation _associationWithName(String name) {
		return _keyAssociations == null ? null : (WOAssociation) _keyAssociations.objectForKey(name);
	}

	public NSArray bindingKeys() {
		return _keyAssociations == null ? NSArray.EmptyArray : _keyAssociations.allKeys();
	}

	public boolean hasBinding(String name) {
		return _associationWithName(name) != null;
	}

	public boolean canGetValueForBinding(String name) {
		return hasBinding(name);
	}

	public boolean canSetValueForBinding(String name) {
		WOAssociation a = _associationWithName(name);
		return a != null && a.isValueSettable();
	}

	public Object valueForBinding(String name) {
		WOAssociation a = _associationWithName(name);
		return a == null ? null : a.valueInComponent(_parent);
	}

	public void setValueForBinding(Object value, String name) {
		WOAssociation a = _associationWithName(name);
		if (a != null && _parent != null && a.isValueSettable())
			a.setValue(value, _parent);
	}

	/** Runs the parent's action bound to this component's binding of that name (a key path, or a constant naming the parent's method; without binding the name itself). */
	public WOActionResults performParentAction(String actionName) {
		// no action named (an unbound binding such as hideDetail): nothing to run
		if (_parent == null || actionName == null)
			return null;
		WOAssociation a = _associationWithName(actionName);
		WOContext context = context();
		WOComponent previous = context == null ? null : context.component();
		if (context != null)
			context._setCurrentComponent(_parent);
		try {
			Object result = a != null ? a.valueInComponent(_parent) : _parent.valueForKey(actionName);
			// a constant binding names the parent's action method
			if (a != null && a.isValueConstant() && result instanceof String)
				result = _parent.valueForKey((String) result);
			// a parent whose key gives an action name again (DetailComponent.hideDetail()) passes it on up
			if (a != null && a.isValueConstant() && result instanceof String)
				return _parent.performParentAction((String) result);
			return result instanceof WOActionResults ? (WOActionResults) result : null;
		} finally {
			if (context != null)
				context._setCurrentComponent(previous);
		}
	}

	// ---- key-value coding

	public Object valueForKey(String key) {
		return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
	}

	public void takeValueForKey(Object value, String key) {
		NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
	}

	public Object valueForKeyPath(String keyPath) {
		if (keyPath == null)
			return null;
		int dot = keyPath.indexOf('.');
		if (dot < 0)
			return valueForKey(keyPath);
		Object first = valueForKey(keyPath.substring(0, dot));
		return first == null ? null : NSKeyValueCodingAdditions.Utility.valueForKeyPath(first, keyPath.substring(dot + 1));
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		int dot = keyPath.lastIndexOf('.');
		if (dot < 0) {
			takeValueForKey(value, keyPath);
			return;
		}
		Object target = valueForKeyPath(keyPath.substring(0, dot));
		if (target != null)
			NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(dot + 1));
	}

	public Object handleQueryWithUnboundKey(String key) {
		throw new NSKeyValueCoding.UnknownKeyException("<" + getClass().getName() + "> unknown key '" + key + "'", this, key);
	}

	public void handleTakeValueForUnboundKey(Object value, String key) {
		throw new NSKeyValueCoding.UnknownKeyException("<" + getClass().getName() + "> unknown key '" + key + "'", this, key);
	}

	public void unableToSetNullForKey(String key) {
		throw new IllegalArgumentException("<" + getClass().getName() + "> cannot set null for key '" + key + "'");
	}

	/** Runs validate&lt;Key&gt;(value) when the component has it and returns its result (the value when it returns nothing). */
	public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
		if (key == null || key.length() == 0)
			return value;
		String name = "validate" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		for (java.lang.reflect.Method m : getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				try {
					Object r = m.invoke(this, value);
					return m.getReturnType() == Void.TYPE ? value : r;
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable t = e.getTargetException();
					if (t instanceof RuntimeException)
						throw (RuntimeException) t;
					throw new NSValidation.ValidationException(String.valueOf(t), this, key);
				} catch (IllegalAccessException e) {
					return value;
				}
			}
		}
		return value;
	}

	public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
		int dot = keyPath.lastIndexOf('.');
		Object target = dot < 0 ? this : valueForKeyPath(keyPath.substring(0, dot));
		String key = dot < 0 ? keyPath : keyPath.substring(dot + 1);
		Object validated = target instanceof NSValidation ? ((NSValidation) target).validateValueForKey(value, key) : value;
		if (target != null)
			NSKeyValueCoding.Utility.takeValueForKey(target, validated, key);
		return validated;
	}

	/** A value of an element of this component's template failed to parse or validate: ignored unless a subclass handles it. */
	public void validationFailedWithException(Throwable exception, Object value, String keyPath) {
	}

	public void debugString(String message) {
		_logger.debug(message);
	}

	/** A shallow copy (same context, parent and subcomponents). */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return "<" + getClass().getName() + " name=" + name() + ">";
	}
}
