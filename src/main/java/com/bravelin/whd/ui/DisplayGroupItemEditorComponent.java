package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSKeyValueCoding;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Displays a component for displaying and maintaining the selected object of a parent component's display group.
 * This class is not thread-safe.
 * <p>
 * Navigation, saving and cancelling are delegated to a {@link DisplayGroupItemHandler}, which is either
 * bound by the parent component or created by this component. Subclasses implement <i>deleteObject</i>
 * for deletion of the selected object.
 */

public abstract class DisplayGroupItemEditorComponent extends ERXComponent implements DisplayGroupItemHandler.DeletionProvider {
	
	/** The table row color generator that enables calculation of alternating row colors. */
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();
	/** Our production-wide logger instance. */
	private static Logger _logger = LoggerUtils.getLogger(DisplayGroupItemEditorComponent.class);
	/** Passed to a self-created display group item handler: save changes to the current editing context only. */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	/** The private key to bind the editing context to a plugin tab. */
	private static final String _EC_KEY = "ec";
	/** The private key to bind the dialog message object to a plugin tab. */
	private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
	/** The private key to bind the display group item handler object to a plugin tab. */
	private static final String _DISPLAY_GROUP_ITEM_HANDLER_KEY = "displayGroupItemHandler";
	/** The binding key to mark an editor as the first-view. */
	private static final String _FIRST_VIEW_KEY = "firstView";
	/** The currently selected tab name. */
	public String selectedTabName;
	/** The currently selected tab index. */
	public int selectedTabIndex;
	
	/**
	 * Required constructor with <code>WOContext</code> argument.
	 * @param context The <code>WOContext</code> instance.
	 */
	public DisplayGroupItemEditorComponent(WOContext context) {
		super(context);
	}
	
	/** 
	 * Bindings are read and written explicitly rather than synchronized automatically.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	/**
	 * Clears the item handler's caches, resets the row colors and checks for first view before rendering.
	 * @param aResponse The <code>WOResponse</code> instance.
	 * @param aContext The <code>WOContext</code> instance.
	 */
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("PluginTabComponent.appendToResponse(): Component name = "+name());
        // in case the display group handler is reused for a different instance, clear out any cached binding information
		displayGroupItemHandler().clearCaches();
		rowColorGenerator.reset();
		checkFirstView();
		super.appendToResponse(aResponse, aContext);
	}
	
	/**
	 * The subclass should override this method to enable deletion of the currently selected object.
	 * @param tabEditingContext The hosted component's editing context instance.
	 */
	public abstract void deleteObject(Object tabEditingContext);
	
	/**
	 * This is a bare-bones implementation of first-view detection.
	 */
	protected void checkFirstView() {
        boolean isFirstView = Boolean.TRUE.equals(valueForBinding(_FIRST_VIEW_KEY)); 
        if (isFirstView) {
        	selectedTabName = defaultTabName();
        	setValueForBinding(Boolean.FALSE, _FIRST_VIEW_KEY);
        }
    }

	/**
	 * Defaults to returning <code>null</code>; override to return a tab name to be shown on first view.
	 * @return The name of the tab to be shown on first view.
	 */
	public String defaultTabName() {
		return null;
	}
	
	/**
	 * Convenience method provided by {@link DisplayGroupItemHandler}.
	 * @return The <code>DialogMessage</code> instance.
	 */
	public DialogMessage dialogMessageObject() {
		return displayGroupItemHandler().dialogMessageObject();
	}
	
	/** 
	 * Returns the display group item handler's selected object.
	 * @return The object that is currently selected from the parent component's display group.
	 */
	public Object selectedObject() {
		return displayGroupItemHandler().selectedObject();
	}
	
	
	//
	// The display group item handler.
	//

	private DisplayGroupItemHandler _itemHandler = null;
	
	/** 
	 * If a <i>displayGroupItemHandler</i> binding has been provided, then we return the bound value.
	 * Because this method can be invoked more than once, we first check to see if a value was
	 * already retrieved.
	 * @return The <code>DisplayGroupItemHandler</code> instance.
	 */
	public DisplayGroupItemHandler displayGroupItemHandler() {
		if (_itemHandler == null) {
			_itemHandler = (DisplayGroupItemHandler) valueForBinding(_DISPLAY_GROUP_ITEM_HANDLER_KEY);
			if (_itemHandler == null) {
				// if no item handler is provided, then we create our own.
				_itemHandler = new DisplayGroupItemHandler(this, this, false, _SAVE_CHANGES_TO_CURRENT_EC_ONLY);
			}
		}
		return _itemHandler;
	}
	
	/** 
	 * We retrieve the <i>nextItem</i> method from the display group item handler, which in 
	 * turn retrieves the next item from the parent component's display group.
	 */
	public WOComponent nextItem() {
		return displayGroupItemHandler().nextItem();
	}
	
	/** 
	 * We retrieve the <i>prevItem</i> method from the display group item handler, which in 
	 * turn retrieves the previous item from the parent component's display group.
	 */
	public WOComponent prevItem() {
		return displayGroupItemHandler().prevItem();
	}
	

	/**
	 * Cancels editing of the selected object, telling the item handler whether the object is new.
	 * @return The page returned by the item handler's cancel operation.
	 */
	public WOComponent cancelAction() {
		boolean isNew = false;
		if (selectedObject() instanceof EOEnterpriseObject) {
			try {
				isNew = Boolean.TRUE.equals(((EOEnterpriseObject) selectedObject()).valueForKey("isNew"));
			} catch (NSKeyValueCoding.UnknownKeyException ignored) {
			}
		}
		return displayGroupItemHandler().cancel(isNew);
	}

	/** 
	 * Method called by the save functionality to check whether any required items are missing.
	 * @return A <code>String</code> containing an error message for the various values
	 *         that are missing, or <code>null</code> if no values are missing.
	 */
	protected String requiredValuesMissingMessage() {
		return null;
	}
	
	/**
	 * Saves changes through the item handler if no required values are missing.
	 * @return The page returned by the save operation, or <code>null</code>.
	 */
	public WOComponent saveAction() {
		_logger.debug("In PluginTabComponent.saveAction()...");
		WOComponent nextPage = null;
		String requiredValuesMissingMessage = requiredValuesMissingMessage();
		if (requiredValuesMissingMessage == null) {
			nextPage = displayGroupItemHandler().save();
		}
		// Otherwise, let's display an error message to tell the user that he didn't fill in certain items.
		else {
			dialogMessageObject().displayErrorMessage(requiredValuesMissingMessage);
		}
		return nextPage;
	}
	
	/**
	 * Alternative save; performs the same as <i>saveAction</i>.
	 * @return The result of <i>saveAction</i>.
	 */
	public WOComponent altSaveAction() {
		return saveAction(); 
	}
	
	/**
	 * Shift-save operation that performs a save. If no error message is showing afterwards,
	 * performs and returns the <i>cancelAction</i> method.
	 * @return The result of <i>cancelAction</i> after a successful save, otherwise the result of <i>saveAction</i>.
	 */
	public WOComponent shiftSaveAction() {
		WOComponent nextPage = saveAction();
		if (! dialogMessageObject().isShowingErrorMessage()) {
			nextPage = cancelAction();
		}
		return nextPage;
	}

	/**
	 * Alternative shift-save; performs the same as <i>shiftSaveAction</i>.
	 * @return The result of <i>shiftSaveAction</i>.
	 */
    public WOComponent altShiftSaveAction() {
    	return shiftSaveAction();
    }

    /**
	 * This method provides a default label for plugin tabs. It may be overridden by
	 * implementing components.
	 * @return The label for the tab.
	 */
	public String tabLabel() {
		return "Tab";
	}
	
	/**
	 * Returns the item handler's edit mode.
	 * @return Whether the selected object is being edited.
	 */
	public Boolean editMode() {
		return displayGroupItemHandler().editMode(); 
	}	
	
	/** 
	 * Invoked when the tab is switched. Subclasses may override this method.
	 * @return <code>null</code>.
	 */
	public WOComponent switchedTab() {
		_logger.debug("PluginTabComponent.switchedTab()...");
		return null;
	}

	/**
	 * Subclass should override.
	 * @return <code>null</code> always.
	 */
	public WOComponent updatePanel() {
		return null;
	}
    
}
