/*
 * Lists the custom fields a tech may see as a stateless WebObjects component, for subclasses to
 * specialise. Each input is read from a binding on first use and cached in a field.
 * appendToResponse resets those caches before rendering, so a reused instance never carries values
 * over from an earlier render. Subclasses narrow the accepted 'type' binding by overriding
 * recognizedTypes. The template sets aCustomField as it iterates, and both formatter methods read
 * it.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldComponentUtils;
import com.bravelin.whd.CustomFieldHandler;
import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import java.text.Format;

import org.apache.log4j.Logger;

public abstract class AbstractCustomFieldListComponent extends ERXComponent {
	protected static Logger _logger  =  LoggerUtils.getLogger(AbstractCustomFieldListComponent.class);


	private static final String _CUSTOM_FIELD_HANDLER_KEY = "customFieldHandler";
	private static final String _TECH_KEY = "tech";
	private static final String _HIDE_UNSELECTED_COLUMNS_KEY = "hideUnselectedColumns";
	private static final String _SKIP_BLANK_FIELDS_KEY = "skipBlankFields";
	private static final String _ESCAPE_HTML_KEY = "escapeHTML";
	
	/**
	 * Passed to CustomFieldComponentUtils.validatedTypeBinding by type() as the accepted values;
	 * the default array holds a single null entry.
	 */
	protected String[] recognizedTypes(){
		return new String[]{null};
	}

    /**
     * Creates and initializes the component
     * @param aContext The requesting context.
     */
    public AbstractCustomFieldListComponent(WOContext aContext) {
        super(aContext);
    }

    /**
     * With automatic synchronization off, bindings are pulled only through the explicit
     * valueForBinding calls in the accessors below.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
	/**
	 * A stateless instance can be shared between renderings, which is why the cached bindings must
	 * be cleared in appendToResponse.
	 */
	public boolean isStateless() { return true; }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // All seven cached values are reset before rendering, so each binding is looked up again
        // for this response; aCustomField is not reset here.
        _tech = null;
		_customFieldHandler = null;
        _selectedCustomFields = null;
        _hideUnselectedColumns = null;
        
        _type = null;
        _skipBlankFields = null;
        _escapeHTML = null;
        
        super.appendToResponse(aResponse, aContext);

    }
    
    
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    private Tech _tech = null;
    private CustomFieldHandler _customFieldHandler;
    private Boolean _hideUnselectedColumns;
    /**
     * 'tech' is a required binding: when it is unbound or evaluates to null, a RuntimeException is
     * thrown on first access.
     */
    public Tech tech(){
    	if(_tech == null){
    		_tech = (Tech) valueForBinding(_TECH_KEY);
    		if(_tech == null){
    			throw new RuntimeException("INTERNAL ERROR: 'tech' is a required binding.");
    		}
    	}
    	return _tech;
    }
    
    
    /**
     * Required in the same way as tech(), and needed by selectedCustomFields() as well.
     */
    public CustomFieldHandler customFieldHandler(){
    	if(_customFieldHandler == null){
    		_customFieldHandler = (CustomFieldHandler) valueForBinding(_CUSTOM_FIELD_HANDLER_KEY);
    		if(_customFieldHandler == null){
    			throw new RuntimeException("INTERNAL ERROR: 'customFieldHandler' is a required binding.");
    		}
    	}
    	return _customFieldHandler;
    }
    
    
    /**
     * Defaults to TRUE when unbound; a bound FALSE is non-null, so it is cached like any other
     * value.
     */
    public Boolean hideUnselectedColumns(){
    	if(_hideUnselectedColumns == null){
    		_hideUnselectedColumns = (Boolean) valueForBinding(_HIDE_UNSELECTED_COLUMNS_KEY);
    		if(_hideUnselectedColumns == null){
    			_hideUnselectedColumns = Boolean.TRUE;
    		}
    	}
    	return _hideUnselectedColumns;
    }
    
    
    private String _type = null;
    /**
     * If validatedTypeBinding returns null, nothing is cached and the validation runs again on
     * every call.
     */
    public String type(){
    	if(_type == null){
    		_type = CustomFieldComponentUtils.validatedTypeBinding(this, this.recognizedTypes());
    	}
    	return _type;
    }
    
    private Boolean _skipBlankFields = null;
    /**
     * Defaults to FALSE when the binding is unbound or null.
     */
    public Boolean skipBlankFields(){
    	if(_skipBlankFields == null){
    		_skipBlankFields = (Boolean) valueForBinding(_SKIP_BLANK_FIELDS_KEY);
    		if(_skipBlankFields == null){
    			_skipBlankFields = Boolean.FALSE;
    		}
    	}
    	return _skipBlankFields;
    }
    
    
    private Boolean _escapeHTML = null;
    /**
     * Defaults to false when unbound. Like the other cached bindings, it is cleared in
     * appendToResponse.
     */
    public Boolean escapeHTML(){
    	if(_escapeHTML == null){
    		_escapeHTML = (Boolean) valueForBinding(_ESCAPE_HTML_KEY);
    		if(_escapeHTML == null){
    			_escapeHTML = Boolean.FALSE;
    		}
    	}
    	return _escapeHTML;
    }
    
    /**
     * Set per row by the template's repetition; formatter() and pdfFormatter() dereference it and
     * fail when it is null.
     */
    public CustomFieldProvider aCustomField;
    
    /**
     * Uses the session's current user's time zone provider; the flags are true, false here, and
     * pdfFormatter differs only in passing true as the last flag.
     */
    public Format formatter(){
    	return aCustomField.definition().valueFormatter(((Session)session()).currentUser().timeZoneProvider(), true, false);
    }
    
    public Format pdfFormatter(){
    	return aCustomField.definition().valueFormatter(((Session)session()).currentUser().timeZoneProvider(), true, true);
    }
    
    private NSArray _selectedCustomFields;
    /**
     * Computed once per render from both required bindings, so a missing tech or handler surfaces
     * here as the RuntimeException from those accessors.
     */
    public NSArray selectedCustomFields(){
    	if(_selectedCustomFields == null){
    		_selectedCustomFields =  customFieldHandler().readOnlySelectedCustomFieldsFilteredForTech(tech());
    	}
    	return _selectedCustomFields;
    }

}
