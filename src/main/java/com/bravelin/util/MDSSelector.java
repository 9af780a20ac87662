package com.bravelin.util;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver._private.WOBindingNameAssociation;
import com.brimemex.foundation.NSSelector;

import org.apache.log4j.Logger;

/**
 * A placeholder for a selector on a target object.
 */
public class MDSSelector {
	private static Logger _logger = LoggerUtils.getLogger(MDSSelector.class);
	/** Our target object (used for performing our selector). */
	private Object _targetObject;
	private NSSelector _selector;

	/**
	 * Creates a selector bound to a target object.
	 * @param targetObject The object the selector is invoked on.
	 * @param selector The selector to invoke.
	 */
	public MDSSelector(Object targetObject, NSSelector selector) {
		_targetObject = targetObject;
		_selector = selector;
	}

	/**
	 * Any failure inside the selector is rethrown as an unchecked RuntimeException carrying the
	 * cause, and a null selector throws instead of returning null.
	 */
	public Object invoke() {
		Object value = null;
		if (_selector != null)
			try {
				value = _selector.invoke(_targetObject);
			}
			catch(Exception e) {
				throw new RuntimeException(e.toString(), e);
			}
		else
			throw new RuntimeException("INTERNAL ERROR: Attempt to invoke null selector");
		return value;
	}

	/**
	 * The selector accessor.
	 * @return The current selector.
	 */
	public NSSelector selector() {
		return _selector;
	}

	/**
	 * The object accessor.
	 * @return The current object.
	 */
	public Object object() {
		return _targetObject;
	}

	/**
	 * A convenience method for finding the selector behind a binding.
	 * @param component The component holding the binding.
	 * @param bindingName The name of the binding in question.
	 * @return A selector encapsulating the target object and the actual selector.
	 */
	public static MDSSelector selectorForBinding(WOComponent component, String bindingName) {
		// Stays null, and is returned as null, when the component has no binding of that name.
		MDSSelector selector = null;
		if (component.hasBinding(bindingName)) {
			// we have the binding
			WOComponent parent = component.parent();
			WOAssociation association = (WOAssociation)component._keyAssociations.objectForKey(bindingName);
			String keyPath = association.keyPath();
			// Only one level of pass-through is followed; the target then becomes the grandparent,
			// which owns the association the key path is read from.
			if (association instanceof WOBindingNameAssociation) {
				// binding is passed through from the parent, resolve it one level up
				association = (WOAssociation)parent._keyAssociations.objectForKey(((WOBindingNameAssociation)association)._parentBindingName);
				parent = parent.parent();
				keyPath = association.keyPath();
			}
			selector = new MDSSelector(parent,new NSSelector(keyPath));
		}
		return selector;
	}
}
