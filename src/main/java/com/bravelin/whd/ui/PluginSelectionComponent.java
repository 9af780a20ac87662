/*
 * Provides the base for a tabbed editor where tab 1 picks a plugin for the selected PluginSelector
 * and the later tabs come from that plugin's descriptor. The descriptor's tab names are created as
 * PluginTabComponent pages, handed this editor, cached, and rebuilt when the selected object's
 * descriptor changes by reference. Request-cycle overrides manage per-request state: invokeAction
 * drops the tab label string and descriptor list, and appendToResponse drops the resolved tab name
 * and records the current descriptor so the next takeValuesFromRequest can detect a plugin change.
 * Subclasses supply the descriptor list and the selection tab's label.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.PluginSelector;
import com.bravelin.whd.util.PluginRegistry.PluginDescriptor;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Base component for plugin selection dialogs.
 */
public abstract class PluginSelectionComponent extends PluginTabComponent {
	
	// /////////////////////////////////////////////////////////////
	// Instance Variables
	// /////////////////////////////////////////////////////////////
	
	private static Logger _logger = LoggerUtils.getLogger(PluginSelectionComponent.class);
	
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	/**
	 * Descriptor captured at render time, compared by reference in takeValuesFromRequest, and set
	 * to null on first view.
	 */
	private PluginDescriptor _prevPluginDescriptor = null;
	
	public PluginDescriptor aPluginDescriptor;
	
	private NSArray _pluginDescriptors;
	
	private String _selectedTabName;
	
	/**
	 * One-based tab index; null means the next read falls back to defaultTabIndex.
	 */
	private Number _selectedTabIndex;
	
	/**
	 * Labels joined by ';' with the selection tab first and a ';' after each label; rebuilt after
	 * every invokeAction.
	 */
	private String _tabNames;
	
	public PluginTabComponent aTabComponent;
	
	private NSArray _tabComponents;
	
	// /////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////
	
	/**
	 * Default constructor.
	 * 
	 * @param context the context of this invocation of the component.
	 */
	public PluginSelectionComponent(WOContext context) {
		super(context);
	}
	
	// /////////////////////////////////////////////////////////////
	// Public Methods
	// /////////////////////////////////////////////////////////////
	
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are read and written explicitly, as checkFirstView does with firstView.
		return false;
	}
	
	/**
	 * When the firstView binding is true, resets the tab to the default and forgets the previous
	 * descriptor, then writes false back so the reset happens once per opening.
	 */
	protected void checkFirstView() {
		boolean isFirstView = Boolean.TRUE.equals(valueForBinding("firstView"));
		if (isFirstView) {
			_selectedTabIndex = null;
			_prevPluginDescriptor = null;
			setValueForBinding(Boolean.FALSE, "firstView");
		}
	}
	
	/**
	 * Will be called when the plugin's descriptor changes.
	 * Default implementation is a no-op.
	 * 
	 * @param newDescriptor the new plugin descriptor which is replacing the old
	 * one.
	 */
	public void onPluginDescriptorChange(PluginDescriptor newDescriptor) {
		// default is a no-op
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
		// A different descriptor after form values are pushed means another plugin was picked or
		// the id stopped resolving, since selectedPluginDescriptor then returns null.
		if (_prevPluginDescriptor != selectedPluginDescriptor()) {
			onPluginDescriptorChange(selectedPluginDescriptor());
		}
	}
	
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		WOActionResults results = super.invokeAction(aRequest, aContext);
		// Forces tab labels and descriptors to be rebuilt on the next render, after an action that
		// may have changed the plugin.
		_tabNames = null;
		_pluginDescriptors = null;
		return results;
	}
	
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_selectedTabName = null;
		// Captured before checkFirstView, which may null it again, so on a first view any non-null
		// descriptor counts as a change on the next request.
		_prevPluginDescriptor = selectedPluginDescriptor();
		checkFirstView();
		super.appendToResponse(aResponse, aContext);
	}
	
	@Override
	protected String requiredValuesMissingMessage() {
		String msg = null;
		// A missing name blocks saving; a null message means nothing is missing.
		if (MDSUtils.isEmptyOrNullString(selectedObject().name())) {
			msg = "Please provide a report name.";
		}
		return msg;
	}
	
	public abstract NSArray getPluginDescriptors();
	
	public NSArray pluginDescriptors() {
		if (_pluginDescriptors == null) {
			_pluginDescriptors = getPluginDescriptors();
		}
		return _pluginDescriptors;
	}
	
	public void setSelectedPluginDescriptor(PluginDescriptor descriptor) {
		// Only the plugin id is stored; descriptor() on the selected object resolves it again on
		// each read.
		selectedObject().setPluginId(descriptor == null ? null : descriptor.pluginId);
	}
	
	public PluginDescriptor selectedPluginDescriptor() {
		PluginDescriptor descriptor = null;
		try {
			descriptor = selectedObject().descriptor();
			_logger.debug("PluginSelectionComponent.selectedPluginDescriptor(): plugin.descriptor = " + descriptor);
		}
		catch (IllegalArgumentException e) {
			// The failure is logged and null is returned, so callers see the same result as no
			// plugin.
			_logger.warn("Could not obtain report descriptor for plugin id " + selectedObject().pluginId());
		}
		return descriptor;
	}
	
	public String selectedTabName() {
		// The one-based index is mapped onto the ';'-split labels, and an index past the end is
		// clamped to the last label. Example: labels "Plugin;A;B;" with index 2 give "A".
		if (_selectedTabName == null) {
			Number index = selectedTabIndex();
			if (index != null) {
				NSArray tabNames = MDSUtils.parseValuesFromDelimitedString(tabNames(), ";");
				if (index.intValue() > tabNames.count()) {
					index = new Integer(tabNames.count());
				}
				_selectedTabName = (String) tabNames.objectAtIndex(index.intValue() - 1);
			}
		}
		return _selectedTabName;
	}
	
	public void setSelectedTabName(String value) {
		_selectedTabName = value;
	}
	
	public Number defaultTabIndex() {
		// Tab 2 is the first plugin tab when the plugin has any; subclasses may override.
		return new Integer(2);
	}
	
	public Number selectedTabIndex() {
		if (_selectedTabIndex == null) {
			_selectedTabIndex = defaultTabIndex();
		}
		return _selectedTabIndex;
	}
	
	public void setSelectedTabIndex(Number value) {
		_selectedTabIndex = value;
	}
	
	public abstract String pluginSelectionTabName();
	
	public String tabNames() {
		if (_tabNames == null) {
			// The selection tab's label comes first so that it sits at index 1, matching the tab
			// numbering.
			_tabNames = pluginSelectionTabName() + ";";
			if (tabComponents().count() > 0) {
				// Collects tabLabel from each tab component, in load order.
				_tabNames = _tabNames + ((NSArray) tabComponents().valueForKeyPath("tabLabel")).componentsJoinedByString(";") + ";";
			}
		}
		return _tabNames;
	}
	
	public WOComponent updatePanel() {
		return null;
	}
	
	public WOComponent saveAction() {
		// Remember whether the object is new before the save changes that
		boolean isNew = selectedObject().isNew();
		WOComponent nextPage = super.saveAction();
		// The message is checked again because the parent's saveAction saves only when it is null;
		// after a real save the tabs are rebuilt.
		if (requiredValuesMissingMessage() == null) {
			_tabComponents = null;
			// A newly saved object is put into edit mode and sent back to the default tab.
			if (isNew) {
				displayGroupItemHandler().setEditMode(Boolean.TRUE);
				_selectedTabIndex = null;
				_selectedTabName = null;
			}
		}
		return nextPage;
	}
	
	/**
	 * Descriptor the cached tab components were built for; separate from the render-time one
	 * above.
	 */
	private PluginDescriptor _prevDescriptor = null;
	
	public NSArray tabComponents() {
		// The tabs are rebuilt whenever the descriptor object differs from the one they were built
		// for.
		if (_tabComponents == null || _prevDescriptor != selectedObject().descriptor()) {
			_tabComponents = _loadTabComponentsForPlugin(selectedObject());
			_prevDescriptor = selectedObject().descriptor();
		}
		return _tabComponents;
	}
	
	public int numTabs() {
		// Counts the selection tab plus one past the plugin tabs. For example, with 3 plugin tabs
		// this gives 5, and tabs 2 to 4 are plugin tabs.
		return 2 + tabComponents().count();
	}
	
	public boolean isSelectedTabFromPlugin() {
		boolean isPluginTab = false;
		if (selectedTabIndex() != null) {
			int tabIndex = selectedTabIndex().intValue();
			if (tabIndex > 1 && tabIndex < numTabs()) {
				// Tab numbering starts at 1. The plugin selection tab is tab 1
				// so plugin tabs are 2 through numTabs - 1
				isPluginTab = true;
			}
		}
		return isPluginTab;
	}
	
	public WOComponent selectedTabComponent() {
		WOComponent component = null;
		if (isSelectedTabFromPlugin()) {
			// Plugin tabs start at tab 2, which maps to the first tab component
			component = (WOComponent) tabComponents().objectAtIndex(selectedTabIndex().intValue() - 2);
		}
		return component;
	}
	
	public WOComponent switchedTab() {
		_logger.debug("ReportEditor.switchedTab()...");
		WOComponent nextPage = null;
		if (isSelectedTabFromPlugin()) {
			// The switch is forwarded to the plugin's tab; selecting tab 1 yields null.
			PluginTabComponent tabComponent = (PluginTabComponent) selectedTabComponent();
			_logger.debug("  selected tab component: " + tabComponent);
			nextPage = tabComponent.switchedTab();
		}
		return nextPage;
	}
	
	// /////////////////////////////////////////////////////////////
	// Private & Helper Methods
	// /////////////////////////////////////////////////////////////
	
	private NSArray _loadTabComponentsForPlugin(PluginSelector report) {
		// Each descriptor tab name is created with pageWithName and handed this editor through
		// setComponentForBindings. A tab that fails to load is logged and added to the dialog
		// message while the other tabs still load. A null descriptor gives an empty array.
		NSMutableArray tabComponents = new NSMutableArray();
		PluginDescriptor descriptor = report.descriptor();
		if (descriptor != null) {
			for (String tabName : descriptor.tabNames) {
				try {
					PluginTabComponent component = (PluginTabComponent) pageWithName(tabName);
					component.setComponentForBindings(this);
					tabComponents.addObject(component);
				}
				catch (Exception e) {
					String pluginName = descriptor.localizedPluginName(translationDict());
					_logger.error("Error while instantiating " + pluginName + " plugin tab component '" + tabName + "': " + e, e);
					dialogMessageObject().appendErrorMessage("Unable to instantiate tab " + tabName + " from " + pluginName + " plugin. ");
				}
			}
		}
		return tabComponents;
	}
	
}
