/*
 * Renders an asset preferences page that builds one panel component for each discovery plugin that
 * supplies a preferences extension, and saves edits made in the page's editing context.
 * pluginPrefsComponents builds the panels lazily from the discovery registry and the session's
 * per-plugin preferences, then caches them. appendToResponse clears that cache when the
 * "isFirstView" binding is true, so the panels are rebuilt once per fresh entry. saveChanges
 * commits ec() and reports the outcome through the dialog message object.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Page that collects and updates various preferences pertaining to Assets, 
 * specifically Asset discovery (a/k/a Network Discovery).
 */
public class AssetPref extends DetailComponent {
	private static Logger _logger = LoggerUtils.getLogger(AssetPref.class); 

	public String selectedTabName;
	
	public int selectedTabIndex;

	public Tech aTech;

	public WOComponent aPluginPrefComponent;
    
	private NSArray _pluginPrefsComponents;
		
	public AssetPref(WOContext context) {
		super(context);
	}

	/**
	 * Returning false stops automatic binding synchronization, so binding values are read and
	 * written explicitly, as appendToResponse does with "isFirstView".
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/**
	 * The cached plugin components are dropped on the first view (onFirstView), so a plugin
	 * panel keeps its state (the link being edited) between its own requests.
	 */
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Boolean.TRUE.equals treats a null or non-Boolean binding as false, so a missing binding
		// never clears the cache.
		boolean isFirstView = Boolean.TRUE.equals(this.valueForBinding("isFirstView"));
		if (isFirstView) {
			onFirstView();
			// Resetting the binding keeps later requests to this page from discarding the panels
			// again.
			setValueForBinding(Boolean.FALSE, "isFirstView");
		}
		super.appendToResponse(aResponse, aContext);
	}
	
	public NSArray pluginPrefsComponents() {
		// Only null triggers a build; an empty result is cached too, so the registry is not
		// scanned again until onFirstView clears it.
		if (_pluginPrefsComponents == null) {
			NSMutableArray components = new NSMutableArray();
			Number subscriberId = ((Session)session()).aPreference().subscriberId();
			NSDictionary pluginPrefsKeyedByPluginId = ((Session)session()).subscriberPluginPreferencesKeyedByPluginId();
			for (DiscoveryRegistry.DiscoveryDescriptor descriptor : DiscoveryRegistry.getDefaultInstance().getDescriptors()) {
				if (descriptor.prefPanelExtensionComponentName == null)
					continue;
				SubscriberPluginPreference pluginPreference = (SubscriberPluginPreference)pluginPrefsKeyedByPluginId.objectForKey(descriptor.pluginId);
				// A plugin that has a panel but no preference for this subscriber is logged and
				// left out rather than failing the whole page.
				if (pluginPreference == null) {
					_logger.error("ERROR: No PluginPreference object found for plugin " + descriptor + " for subscriber " + subscriberId);
					continue;
				}
				// The preference is resolved against this page's ec(), the same context that
				// saveChanges commits.
				pluginPreference = MDSUtils.localInstanceOfObject(this.ec(), pluginPreference);
				DiscoveryEngine engine = (DiscoveryEngine)DiscoveryRegistry.getDefaultInstance().pluginEngineForPluginId(descriptor.pluginId);
				_logger.debug("AssetPref.pluginPrefsComponent: creating '" + 
						descriptor.prefPanelExtensionComponentName + "' component...");
				WOComponent prefsComponent = this.pageWithName(descriptor.prefPanelExtensionComponentName);
				NSMutableDictionary componentBindings = new NSMutableDictionary();
				// Each panel receives its engine's per-subscriber properties and always opens in
				// edit mode.
				componentBindings.setObjectForKey(engine.perSubscriberProperties(pluginPreference), "perSubscriberProperties");
				componentBindings.setObjectForKey(Boolean.TRUE, "isEditMode");
				MDSUtils.setComponentAssociations(prefsComponent, componentBindings);
				components.addObject(prefsComponent);
			}
			_pluginPrefsComponents = components;
		}
		return _pluginPrefsComponents;
	}

	public WOComponent saveChanges() {
		try {
			ec().saveChanges();
		} 
		catch (Exception ex) {
			dialogMessageObject().displayErrorMessage( "Problem saving the preferences: " + ex );
			// Returning null redisplays this page with the error, and the refresh flag is left
			// untouched.
			return null;
		}
		dialogMessageObject().displayInfoMessage("Preferences were updated successfully.");
		// The subscriber's refresh flag is set only after the save has succeeded.
		RefreshFlagHandler.updateRefreshFlagForSubscriber(((Session)session()).aPreference().subscriber(), true);
		return null;
	}
	
	public void onFirstView() {
		_pluginPrefsComponents = null;
	}
}
