/*
 * Lists the custom field definitions of one entity type, taken from the bound preference, and
 * shows an editor for a chosen or a new definition. The list is a display group sorted by
 * displayOrder, twenty per batch. Building the display group registers this component as a refresh
 * listener for the preference's subscriber. performRefresh, which also runs when the editor
 * closes, drops the group so the next access rebuilds it from the accessor. The editing context
 * and row colours are reset on each render, while preference and entity type stay cached for the
 * component's life.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.Preference;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.RefreshFlagListener;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class CustomFieldsDefinitionListComponent extends ERXComponent 
		implements RefreshFlagListener {

    protected static Logger _logger = LoggerUtils.getLogger(CustomFieldsDefinitionListComponent.class);
    
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
    private static final String _EC_KEY = "ec";
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	private static final String _PREFERENCE_KEY = "preference";
	private static final String _ENTITY_TYPE_KEY = "entityType";
	private static final String _SHOW_PANEL_HEADER = "showPanelHeader";
	private static final String _WIDTH_KEY = "width";
    
    public CustomFieldsDefinitionListComponent(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	_ecCache = null;
    	// Restarting the colour generator makes rows begin with the same colour on every render;
    	// clearing the context cache makes the ec binding be read again.
    	rowColorGenerator.reset();
    	super.appendToResponse(aResponse, aContext); 
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
	private EOEditingContext _ecCache = null;
	public EOEditingContext ec() {
		if(_ecCache == null) {
			_ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
			if (_ecCache == null) {
				_logger.debug("CustomFieldsDefinitionListComponent: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
				_ecCache = session().defaultEditingContext();
			}
		}
		return _ecCache;
	}
	
	DialogMessage _dialogMessageObjectCache = null;
	
	public DialogMessage dialogMessageObject() {
		if (_dialogMessageObjectCache == null) {
			_dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
			// Without a bound dialog message object, a local one is created and kept.
			if (_dialogMessageObjectCache == null) {
				_dialogMessageObjectCache = new DialogMessage(this);
			}
		}
		return _dialogMessageObjectCache;
	}
	
	private Preference _preference = null;
	public Preference preference() {
		if (_preference == null) {
			_preference = (Preference) valueForBinding(_PREFERENCE_KEY);
		}
		return _preference;
	}

	private Number _entityType = null;
	public Number entityType() {
		if (_entityType == null) {
			_entityType = (Number) valueForBinding(_ENTITY_TYPE_KEY);
		}
		return _entityType;
	}

	public Boolean showPanelHeader() {
		// Only a bound Boolean TRUE shows the header; a missing, null or false binding hides it.
		return new Boolean(Boolean.TRUE.equals(valueForBinding(_SHOW_PANEL_HEADER)));
	}

	public Object width() {
		Object width = "100%";
		// Defaults to 100% only when no width is bound; a width bound to null returns null.
		if (hasBinding(_WIDTH_KEY)) {
			width = valueForBinding(_WIDTH_KEY);
		}
		return width;
	}
	
	public CustomFieldDefinition aCustomFieldDefinition;
	/** The boolean flag is used to indicate, if the subcomponent "CustomFieldEditor" needs
	 * to be shown */
	public boolean showCustomFieldEditor = false;
	
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	public boolean isFirstView = true;

	private WODisplayGroup _listDG = null;
	
	public WODisplayGroup listDG() {
		// The definitions are read once here and stay until performRefresh or closeEditor discards
		// the group.
		if (_listDG == null) {
			NSArray customFieldDefs = defAccessor().definitions();
			_listDG = new WODisplayGroup();
			_listDG.setObjectArray(customFieldDefs);
			_listDG.setSortOrderings(new NSArray(new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending)));
			_listDG.setNumberOfObjectsPerBatch(20);
			
			RefreshFlagHandler.addToRefreshFlagListeners("CustomFieldsDefinitionListComponent", this, 
					preference().subscriber().id());
		}
		return _listDG;
	}
	
	public void performRefresh() {
		_logger.debug("Clearing listDG cache...");
		_listDG = null;
	}
	
	public String friendlyEntityName() {
		return defAccessor().customFieldEntitiesLabel();
	}
	
	private CustomFieldDefinitionAccessor defAccessor() {
		// The entity type binding picks the accessor that supplies both the definitions and the
		// entities label.
		return preference().customFieldDefinitionAccessors().accessorForEntityType(
				entityType());
	}
	
	// can be used by custom subclasses to remove the "Add new *" button, when not allowed:
	public boolean showNewCustomFieldTypes() {
		return true;
	}
	
	public String typeDisplayString() {
		return AnswerTypeSelector.displayStringForAnswerType(
				aCustomFieldDefinition.displayStyle());
	}

	/**
	 * Marks the clicked row's definition as selected and shows the editor, with isFirstView set
	 * again.
	 */
	public WOComponent editAction() {
		listDG().setSelectedObject(aCustomFieldDefinition);
		showCustomFieldEditor = true;
		isFirstView = true;
		return null;
	}
	
	/**
	 * Refreshing first makes the list read the definitions again after editing.
	 */
	public void closeEditor() {
		performRefresh();
		showCustomFieldEditor = false;
	}
	
	/**
	 * Same as editAction, but with no selected definition.
	 */
	public WOComponent newAction() {
		listDG().setSelectedObject(null);
		showCustomFieldEditor = true;
		isFirstView = true;
		return null;
	}
}
