/*
 * Backs a list-header component. It reads the tech, customFieldDefinitionAccessor and
 * hideUnselectedColumns bindings on demand and caches them, then decides which custom field
 * definitions become header columns. customFieldDefinitions() asks the accessor for either the
 * tech's selected column definitions or the full filtered set, depending on the flag. The template
 * iterates that array into aCustomFieldDefinition and calls sortKeyForACustomFieldDefinition() for
 * each column. appendToResponse clears the cached array, tech and flag before rendering, so each
 * response reads those bindings again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.CustomFieldComponentUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/***
 * Supplies the custom field definitions and their sort keys for a list header.
 *
 */
public class AbstractCustomFieldHeaderListComponent extends ERXComponent {
	protected static Logger _logger  =  LoggerUtils.getLogger(AbstractCustomFieldHeaderListComponent.class);


	private static final String _TECH_KEY = "tech";
	public static final String _DEF_ACCESSOR_KEY = "customFieldDefinitionAccessor";
	private static final String _HIDE_UNSELECTED_COLUMNS_KEY = "hideUnselectedColumns";
	
	/**
	 * Returns a one-element array holding null. type() validates its binding against this array,
	 * and subclasses can override it to accept other values.
	 */
	protected String[] recognizedTypes(){
		return new String[]{null};
	}
	

    /**
     * Creates and initializes the component
     * @param aContext The requesting context.
     */
    public AbstractCustomFieldHeaderListComponent(WOContext aContext) {
        super(aContext);
    }

    /**
     * With this false, bindings are not copied into fields automatically, so each accessor below
     * reads its own binding through valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
	
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clears per-render caches before rendering so that a reused instance sees changed
        // bindings. _defAccessor and _type are not reset here and keep the first values they read.
        _customFieldDefinitions= null;
        _tech=null;
        _hideUnselectedColumns=null;
        
        super.appendToResponse(aResponse, aContext);
        
    }
    
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private Tech _tech = null;
    /**
     * Reads the required tech binding lazily. While the binding is null nothing is cached, so
     * every call tries again and throws.
     */
    public Tech tech(){
    	if(_tech == null){
    		_tech = (Tech) valueForBinding(_TECH_KEY);
    	}
    	if(_tech == null){
    		throw new RuntimeException("INTERNAL ERROR: 'tech' is a required binding.");
    	}
    	return _tech;
    }
    
    private CustomFieldDefinitionAccessor _defAccessor = null;
    private Boolean _hideUnselectedColumns;
    public CustomFieldDefinitionAccessor defAccessor(){
    	if(_defAccessor == null){
    		_defAccessor = (CustomFieldDefinitionAccessor) valueForBinding(_DEF_ACCESSOR_KEY);
    	}
    	if(_defAccessor == null){
    		// Unlike tech(), the error names the concrete subclass, which helps identify which
    		// header is missing the accessor binding.
    		throw new RuntimeException("INTERNAL ERROR: 'customFieldDefinitionAccessor' is a required binding for " + this.getClass().getName());
    	}
    	return _defAccessor;
    }
    
    /**
     * If true, only custom field definitions which are selected for display for this tech will be included in the customFieldDefinitions() array 
     */
    public Boolean hideUnselectedColumns(){
    	// An absent or null binding defaults to TRUE, so unselected columns are hidden unless the
    	// parent binds false.
    	if(_hideUnselectedColumns == null){
    		_hideUnselectedColumns = (Boolean) valueForBinding(_HIDE_UNSELECTED_COLUMNS_KEY);
    		if(_hideUnselectedColumns == null){
    			_hideUnselectedColumns = Boolean.TRUE;
    		}
    	}
    	return _hideUnselectedColumns;
    }
    
    private String _type = null;
    public String type(){
    	if(_type == null){
    		// Validation against recognizedTypes() is delegated to CustomFieldComponentUtils, and
    		// the result is cached for the life of the instance.
    		_type = CustomFieldComponentUtils.validatedTypeBinding(this, this.recognizedTypes());
    	}
    	return _type;
    }
    
    /**
     * Loop variable that the template sets while iterating customFieldDefinitions();
     * sortKeyForACustomFieldDefinition() reads it.
     */
    public CustomFieldDefinition aCustomFieldDefinition;
    private NSArray _customFieldDefinitions;
    public NSArray customFieldDefinitions(){
    	if(_customFieldDefinitions == null)	{
    		if(Boolean.TRUE.equals(hideUnselectedColumns())){
    			_customFieldDefinitions = defAccessor().selectedColumnDefinitionsForTech(tech());
    		}else{
    			// Used only when the binding is explicitly false. The tech is the only argument
    			// given; the other two are passed as null.
    			_customFieldDefinitions = defAccessor().definitionsFilteredForUserHandlerAndBindings(tech(), null, null);
    		}
    		
    		
    	}
    	return _customFieldDefinitions;
    	
    }
    
    public String sortKeyForACustomFieldDefinition(){
    	// Prefixes the definition's sort key with the handler key path, so a sortKey of "cf3"
    	// yields "customFieldHandler.cf3", which lets the sort resolve through each row's handler.
    	return "customFieldHandler." + aCustomFieldDefinition.sortKey();
    }
    

}
