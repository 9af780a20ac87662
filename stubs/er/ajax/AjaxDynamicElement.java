/* Stand-in for Project Wonder's AjaxDynamicElement (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.appserver._private.WODynamicGroup;
import com.brimemex.foundation.NSDictionary;

/**
 * A dynamic element (with the elements it wraps) that answers its own Ajax requests: a request
 * whose sender ID is this element's ID reaches {@link #handleRequest}.
 */
public abstract class AjaxDynamicElement extends WODynamicGroup {
	private final NSDictionary<String, WOAssociation> _associations;

	@SuppressWarnings("unchecked")
	public AjaxDynamicElement(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
		_associations = associations == null ? new NSDictionary<String, WOAssociation>() : associations;
	}

	/** The association bound to the name, or null. */
	public WOAssociation associationNamed(String name) {
		return _associations.objectForKey(name);
	}

	/** The value of the named binding in the component, or null when unbound. */
	public Object valueForBinding(String name, WOComponent component) {
		WOAssociation association = associationNamed(name);
		return association == null ? null : association.valueInComponent(component);
	}

	/** The value of the named binding, or the default when unbound or null. */
	public Object valueForBinding(String name, Object defaultValue, WOComponent component) {
		Object value = valueForBinding(name, component);
		return value == null ? defaultValue : value;
	}

	/** The named binding as a boolean (as ERXComponent reads booleans). */
	public boolean booleanValueForBinding(String name, boolean defaultValue, WOComponent component) {
		return er.extensions.components.ERXComponent.booleanValue(valueForBinding(name, component), defaultValue);
	}

	/** The named binding as a string, or the default. */
	public String stringValueForBinding(String name, String defaultValue, WOComponent component) {
		Object value = valueForBinding(name, component);
		return value == null ? defaultValue : value.toString();
	}

	/** Sets the named binding in the component, if it is bound and settable. */
	public void setValueForBinding(Object value, String name, WOComponent component) {
		WOAssociation association = associationNamed(name);
		if (association != null && association.isValueSettable()) {
			association.setValue(value, component);
		}
	}

	/** Adds a script to the response's head (a bare file name is an Ajax framework resource). */
	protected void addScriptResourceInHead(WOContext context, WOResponse response, String fileName) {
		AjaxUtils.addScriptResourceInHead(context, response, fileName);
	}

	/** Adds a style sheet to the response's head (a bare file name is an Ajax framework resource). */
	protected void addStylesheetResourceInHead(WOContext context, WOResponse response, String fileName) {
		AjaxUtils.addStylesheetResourceInHead(context, response, fileName);
	}

	/** Adds the scripts and style sheets the element needs to the response's head. */
	protected abstract void addRequiredWebResources(WOResponse response, WOContext context);

	/** Answers an Ajax request addressed to this element. */
	public abstract WOActionResults handleRequest(WORequest request, WOContext context);

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		AjaxUtils.addAjaxCoreScript(response, context);
		addRequiredWebResources(response, context);
		super.appendToResponse(response, context);
	}

	@Override
	public WOActionResults invokeAction(WORequest request, WOContext context) {
		if (context.elementID().equals(context.senderID())) {
			return handleRequest(request, context);
		}
		return super.invokeAction(request, context);
	}
}
