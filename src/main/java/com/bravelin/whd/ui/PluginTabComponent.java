/*
 * Base for one tab of a plugin editor. Each instance lazily creates a DisplayGroupItemHandler
 * around itself and routes navigation, cancel, save and edit-mode queries through it, reading the
 * selected object as a PluginSelector and dialog messages from the handler. saveAction validates
 * first through requiredValuesMissingMessage, which subclasses override, and the shift variants
 * cancel after a save that shows no error. Each render clears the handler caches and resets row
 * coloring.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.PluginSelector;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.appserver._private.WOComponentDefinition;

import org.apache.log4j.Logger;

public abstract class PluginTabComponent extends MDSPlugInComponent implements DisplayGroupItemHandler.DeletionProvider {
	
	// /////////////////////////////////////////////////////////////
	// Instance Variables
	// /////////////////////////////////////////////////////////////
	
	private static Logger _logger = LoggerUtils.getLogger(PluginTabComponent.class);
	
	/**
	 * Passed to the item handler as its last constructor argument.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	private static final String _EC_KEY = "ec";
	
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	
	private WOComponentDefinition _dummyComponentDefinition;
	
	public WOComponent reportComponentInstance;
	
	/**
	 * Reset on every render so that row coloring starts the same way on each page.
	 */
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	
	// /////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////
	
	/**
	 * Default constructor.
	 * 
	 * @param context the context of this invocation of the component.
	 */
	public PluginTabComponent(WOContext context) {
		super(context);
	}
	
	// /////////////////////////////////////////////////////////////
	// Public Methods
	// /////////////////////////////////////////////////////////////
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("PluginTabComponent.appendToResponse(): Component name = " + name());
		// Handler caches are cleared before rendering so that the page reflects state changed
		// during the action phase.
		displayGroupItemHandler().clearCaches();
		rowColorGenerator.reset();
		super.appendToResponse(aResponse, aContext);
	}
	
	public abstract void deleteObject(Object object);
	
	public DialogMessage dialogMessageObject() {
		return displayGroupItemHandler().dialogMessageObject();
	}
	
	public PluginSelector selectedObject() {
		return (PluginSelector) displayGroupItemHandler().selectedObject();
	}
	
	/**
	 * One handler per component instance, created on first use.
	 */
	private DisplayGroupItemHandler _itemHandler = null;	

	public DisplayGroupItemHandler displayGroupItemHandler() {
		if (_itemHandler == null) {
			// This component fills two of the arguments; it implements DeletionProvider through
			// deleteObject.
			_itemHandler = new DisplayGroupItemHandler(this, this, false, _SAVE_CHANGES_TO_CURRENT_EC_ONLY);
		}
		return _itemHandler;
	}
	
	public WOComponent nextItem() {
		return displayGroupItemHandler().nextItem();
	}
	
	public WOComponent prevItem() {
		return displayGroupItemHandler().prevItem();
	}
	
	public WOComponent cancelAction() {
		// The handler is told whether the object is unsaved, so that cancelling a new object can
		// differ from cancelling an edit.
		return displayGroupItemHandler().cancel(selectedObject().isNew());
	}
	
	protected String requiredValuesMissingMessage() {
		// Null means nothing is missing; PluginSelectionComponent overrides this to require a
		// name.
		return null;
	}
	
	public WOComponent saveAction() {
		_logger.debug("In PluginTabComponent.saveAction()...");
		WOComponent nextPage = null;
		String requiredValuesMissingMessage = requiredValuesMissingMessage();
		if (requiredValuesMissingMessage == null) {
			nextPage = displayGroupItemHandler().save();
		}
		else {
			// Nothing is saved and nextPage stays null.
			dialogMessageObject().displayErrorMessage(requiredValuesMissingMessage);
		}
		return nextPage;
	}
	
	public WOComponent altSaveAction() {
		return saveAction();
	}
	
	public WOComponent shiftSaveAction() {
		WOComponent nextPage = saveAction();
		// Closes via cancelAction only when the save raised no visible error, so a failed save
		// keeps the user on the form.
		if (!dialogMessageObject().isShowingErrorMessage()) {
			nextPage = cancelAction();
		}
		return nextPage;
	}
	
	public WOComponent altShiftSaveAction() {
		return shiftSaveAction();
	}
	
	public String tabLabel() {
		// Default label; PluginSelectionComponent joins these into its tab names.
		return "Tab";
	}

	public Boolean editMode() {
		return displayGroupItemHandler().editMode();
	}
	
	public WOComponent switchedTab() {
		_logger.debug("PluginTabComponent.switchedTab()...");
		// No-op default; PluginSelectionComponent forwards here when a plugin tab is selected.
		return null;
	}
	
}
