/* Stand-in for Project Wonder's AjaxComponent (er.ajax), written for this project from its callers. */
package er.ajax;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

/**
 * A component that answers its own Ajax requests: a request sent to
 * {@link AjaxUtils#ajaxComponentActionUrl} while the component was rendering reaches
 * {@link #handleRequest}; rendering adds the component's scripts ({@link #addRequiredWebResources}).
 */
public abstract class AjaxComponent extends WOComponent {
	private static final long serialVersionUID = 1L;

	public AjaxComponent(WOContext context) {
		super(context);
	}

	/** Adds the scripts and style sheets the component needs to the response's head. */
	protected abstract void addRequiredWebResources(WOResponse response);

	/** Answers an Ajax request addressed to this component. */
	public abstract WOActionResults handleRequest(WORequest request, WOContext context);

	/** An identifier made from the component's element ID, usable as an HTML id and JavaScript name. */
	public String safeElementID() {
		return AjaxUtils.safeElementID(context());
	}

	/** The binding's value, or the default when it is unbound or null. */
	public Object valueForBinding(String name, Object defaultValue) {
		Object value = valueForBinding(name);
		return value == null ? defaultValue : value;
	}

	/** Adds a script to the response's head (a bare file name is an Ajax framework resource). */
	protected void addScriptResourceInHead(WOResponse response, String fileName) {
		AjaxUtils.addScriptResourceInHead(context(), response, fileName);
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		AjaxUtils.addAjaxCoreScript(response, context);
		addRequiredWebResources(response);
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
