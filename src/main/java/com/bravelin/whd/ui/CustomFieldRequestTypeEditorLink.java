/*
 * A link component that reads a custom field definition from its bindings and, when clicked, opens
 * a CustomFieldRequestTypeEditor page for it. The definition is cached in a field that is cleared
 * before each render, so the link and the action read the same object within one cycle. The action
 * hands the parent's "ec" binding and the definition to the next page as its bindings.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableDictionary;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

public class CustomFieldRequestTypeEditorLink extends ERXComponent {

	public static final String EC_KEY = "ec";
	public static final String CUSTOM_FIELD_DEF_KEY = "customFieldDef";

	public void appendToResponse(WOResponse response, WOContext context) {
		// Clearing the cache first makes a reused component instance read the definition binding
		// again on each render, not keep the previous one.
		_customFieldDef = null;
		super.appendToResponse(response, context);
		AjaxUtils.addScriptResourceInHead(context, response, "/helpdesk/js/jquery.min.js");
		// noConflict gives the "$" name back to whatever script held it, so the jQuery loaded
		// above is reached as jQuery only.
		AjaxUtils.addScriptCodeInHead(response, context, "jQuery.noConflict();");
	}
    
    public CustomFieldRequestTypeEditorLink(WOContext context) {
        super(context);
    }
    
    /**
     * Returning false means bindings are never copied into fields; each value is pulled explicitly
     * with valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
	private CustomFieldDefinition _customFieldDef;
	
	public CustomFieldDefinition customFieldDef() {
		if (_customFieldDef == null) {
			_customFieldDef = (CustomFieldDefinition) valueForBinding(CUSTOM_FIELD_DEF_KEY);
		}
		return _customFieldDef;
	}
	
	public WOActionResults openRequestTypeSelector() {
		CustomFieldRequestTypeEditor nextPage = pageWithName(CustomFieldRequestTypeEditor.class);
		NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
		// The parent's editing context is passed under the editor's own key, so the editor works
		// in the caller's context.
		bindings.takeValueForKey(valueForBinding(EC_KEY), CustomFieldRequestTypeEditor.PARENT_EC_KEY);
		bindings.takeValueForKey(customFieldDef(), CustomFieldRequestTypeEditor.CUSTOM_FIELD_DEF_KEY);
		MDSUtils.setComponentAssociations(nextPage, bindings);
		return nextPage;
	}
}
