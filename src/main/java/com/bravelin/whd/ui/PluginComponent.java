/*
 * Serves as a base component that can delegate its binding reads, writes and checks to another
 * component, and take its template from a plug-in template loader. When neither delegate has been
 * set, each method falls back to the superclass behavior. The two setters must be called before
 * rendering for delegation to apply. If the normal component-definition lookup throws, a
 * placeholder definition named after the runtime class is used instead.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.PlugInTemplateLoader;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WOResponse;
import com.brimemex.appserver._private.WOComponentDefinition;

import er.extensions.components.ERXComponent;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public abstract class PluginComponent extends ERXComponent
{
	// Lets make classes extending this fail at compilation
	private PluginComponent(WOContext context) 
	{    
		super(context);
		// After the superclass constructor runs, this always throws, so no instance is ever
		// completed through it.
		throw new RuntimeException("PluginComponent has been deprecated. Use MDSPlugInComponent instead.");
	}

	private static Logger _logger = LoggerUtils.getLogger(PluginComponent.class);

	private WOComponentDefinition _dummyComponentDefinition;
	/**
	 * Built lazily and cached. If the URL cannot be constructed, the field stays null and null is
	 * returned.
	 */
	public WOComponentDefinition _dummyComponentDefinition() {
		if (_dummyComponentDefinition == null) {
			try {
				_dummyComponentDefinition = new WOComponentDefinition(getClass().getName(), new URL("file://dummy"), null, null, null);
			} catch (MalformedURLException e) {
				// NOOP: ignore this, it would be bizarre for this to happen
			}
		}
		return _dummyComponentDefinition;
	}
	
	/**
	 * Any exception from the superclass lookup is swallowed, so callers may receive the
	 * placeholder definition, or null if it could not be built.
	 */
	public WOComponentDefinition  _componentDefinition() {
		WOComponentDefinition def;
		try {
			def = super._componentDefinition();
		} catch (Exception e) {
			// NOOP: in some special cases, perhaps this will fail!
			def = _dummyComponentDefinition();
		}
		return def;
	}

	public void  appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("PluginComponent.appendToResponse(): Component name = "+this.name());
		super.appendToResponse(aResponse, aContext);
	}

	private WOComponent _componentForBindings;
	public void setComponentForBindings(WOComponent component) {
		_componentForBindings = component;
	}
	
	/**
	 * When a delegate is set, the values come from that component's bindings rather than from this
	 * component's own declaration. The same applies to the write and check methods below.
	 */
	public Object valueForBinding(String bindingName) {
		Object value = (_componentForBindings == null) ?
				super.valueForBinding(bindingName) : 
					_componentForBindings.valueForBinding(bindingName);
		return value;
	}
	public void setValueForBinding(Object value, String bindingName) {
		if (_componentForBindings == null) {
			super.setValueForBinding(value, bindingName);
		} else {
			_componentForBindings.setValueForBinding(value, bindingName);
		}
	}
	public boolean canSetValueForBinding(String bindingName) {
		boolean value = (_componentForBindings == null) ?
				super.canSetValueForBinding(bindingName) : 
					_componentForBindings.canSetValueForBinding(bindingName);
		_logger.debug("ReportTabComponent.canSetValueForBinding( "+bindingName+" )? "+value);
		return value;
	}
	public boolean canGetValueForBinding(String bindingName) {
		boolean value = (_componentForBindings == null) ?
				super.canGetValueForBinding(bindingName) : 
					_componentForBindings.canGetValueForBinding(bindingName);
		return value;
	}
	public boolean hasBinding(String bindingName) {
		boolean value = (_componentForBindings == null) ?
				super.hasBinding(bindingName) : 
					_componentForBindings.hasBinding(bindingName);
		return value;
	}

	public WOComponent parent() {
		return super.parent();
	}
		
	private PlugInTemplateLoader _templateLoader;
	public void setTemplateLoader(PlugInTemplateLoader templateLoader) {
		_templateLoader = templateLoader;
	}
	
	/**
	 * The loader is given this component and chooses the template. Without a loader, the
	 * superclass template is used.
	 */
	public WOElement template() {
		WOElement template = (_templateLoader == null) ?
				super.template() : _templateLoader.getTemplateForComponent(this);
		return template;
	}
	

}
