/*
 * Edits which request types use one custom field definition, inside its own editing context built
 * from the one bound as parentEc. The definition and the visible request types are loaded into
 * that context. matchingRequestTypes supplies the current selection, and setMatchingRequestTypes
 * rewrites each visible type's field list to match a new selection. saveChanges saves those edits
 * and cancel reverts them, and both set closeWindow.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CollectionUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.helper.CustomFieldHelper;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class CustomFieldRequestTypeEditor extends ERXComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(CustomFieldRequestTypeEditor.class);

	public CustomFieldRequestTypeEditor(WOContext context) {
        super(context);
    }
    public static final String PARENT_EC_KEY = "parentEc";
	public static final String CUSTOM_FIELD_DEF_KEY = "customFieldDef";
    
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Drops the two request-type lists so each render recomputes them from current data. The
		// editing context and definition stay cached, so unsaved edits survive between requests.
		_visibleRequestTypes = null;
		_matchingRequestTypes = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	public boolean closeWindow = false;
	public ProblemType aRequestType;

	private CustomFieldDefinition _customFieldDef;
	
	public CustomFieldDefinition customFieldDef() {
		if (_customFieldDef == null) {
			_customFieldDef = (CustomFieldDefinition) valueForBinding(CUSTOM_FIELD_DEF_KEY);
			// Brings the definition into this component's editing context, because request types
			// fetched there can only relate to objects in the same context.
			_customFieldDef = MDSUtils.localInstanceOfObject(ec(), _customFieldDef);
		}
		return _customFieldDef;
	}

	private EOEditingContext _ecCache = null;
	
	public EOEditingContext ec() {
		if (_ecCache == null) {
			_ecCache = (EOEditingContext) valueForBinding(PARENT_EC_KEY);
			// Built once per component and reused on every request, so changes collect here until
			// they are saved or reverted.
			_ecCache = MDSEditingContext.newEditingContext(_ecCache,
					"nested from [" + _ecCache.toString() + "]");
		}
    	_logger.debug("CustomFieldDefinitionEditor.ec() = " + _ecCache + " (parent ec: " + _ecCache.parentObjectStore() + ")");
		return _ecCache;
	}
	
	private NSArray<ProblemType> _visibleRequestTypes;
	public NSArray<ProblemType> visibleRequestTypes() {
		if (_visibleRequestTypes == null) {
			_visibleRequestTypes = ProblemType.problemTypeArrayForSubscriberId(ec(),
					((Session) session()).subscriber().id(), false, 
					((Session) session()).currentTech());
		}
		return _visibleRequestTypes;
	}

	public NSArray<ProblemType> _matchingRequestTypes;
    public NSArray<ProblemType> matchingRequestTypes() {
        if (_matchingRequestTypes == null) {
        	NSArray<ProblemType> allRequestTypes = visibleRequestTypes();
        	_matchingRequestTypes = CustomFieldHelper.matchingRequestTypesForCustomFieldDef(
        			allRequestTypes, customFieldDef());
        }
        return _matchingRequestTypes;
    }
    
    /**
     * Each visible type is handled by whether it is in the new selection. If selected, a type with
     * a specific list gains this definition, and a type with no custom fields gets a list of just
     * this one. If not selected, a specific list loses it, and any other type that has custom
     * fields is switched to an explicit list of every ticket definition except this one. Example:
     * an unselected, non-specific type, with ticket definitions A, B and C where C is this one,
     * ends with the list A, B.
     */
    public void setMatchingRequestTypes(NSArray<ProblemType> newRequestTypes) {
    	NSArray<ProblemType> allRequestTypes = visibleRequestTypes();
    	NSArray<CustomFieldDefinition> allButThisDef = MDSUtils.localInstancesOfObjects(ec(),
    			((Session) session()).aPreference().customFieldDefinitionAccessors().ticketDefsAccessor().definitions());
    	CollectionUtils.remove(allButThisDef, new CollectionUtils.EoEqualsEoPredicate<CustomFieldDefinition>(customFieldDef()));
		for (ProblemType requestType : allRequestTypes) {
			if (MDSUtils.eoArrayContainsEo(newRequestTypes, requestType)) {
				if (requestType.specificCustomFieldsBoolean()) {
					requestType.addToCustomFieldDefinitions(customFieldDef());
				} else if (requestType.noCustomFields()) {
					requestType.setSpecificCustomFields(1);
					requestType.setCustomFieldDefinitions(new NSArray<CustomFieldDefinition>(customFieldDef()));
				}
			} else {
				if (requestType.specificCustomFieldsBoolean()) {
					requestType.removeFromCustomFieldDefinitions(customFieldDef());
				} else if (!requestType.noCustomFields()){
					requestType.setSpecificCustomFields(1);
					requestType.setCustomFieldDefinitions(allButThisDef);
				}
			}
		}
    }
    
    public WOComponent cancel() {
    	ec().revert();
    	closeWindow = true;
    	return null;
    }

    public WOComponent saveChanges() {
    	ec().saveChanges();
    	closeWindow = true;
    	return null;
    }
}
