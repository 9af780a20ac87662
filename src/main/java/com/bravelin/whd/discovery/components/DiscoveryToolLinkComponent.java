/*
 * Renders the native tool buttons that enabled discovery plugins supply for either a bound asset
 * or a bound IP address. The asset, IP address and preference bindings are read lazily and cached,
 * and appendToResponse clears those caches and the button list before each render.
 * nativeToolButtons walks the discovery descriptors for the bound preference and keeps only
 * engines that exist and whose subscriber plugin preference is enabled. It collects their buttons
 * and sets paddings that styleStringForButton turns into a right margin for the current button.
 */
package com.bravelin.whd.discovery.components;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * This component lists the native tool buttons of the enabled discovery 
 * tools for an asset or an IP address. 
 *
 */
public class DiscoveryToolLinkComponent extends ERXComponent {

	private static Logger _logger = LoggerUtils.getLogger(DiscoveryToolLinkComponent.class);

	public DiscoveryToolLinkComponent(WOContext context) {
		super(context);
	}
	
    /**
     * Returning false turns off automatic binding sync, so bindings are read only where an
     * accessor calls valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {
    	return false;
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Clearing every cache here makes each render read fresh bindings and rebuild the button
    	// list instead of reusing values from an earlier render of this instance.
    	_ipAddress = null;
    	_asset = null;
    	_nativeToolButtons = null;
    	_preference = null;
    	super.appendToResponse(aResponse, aContext);
    }
    
    private String _ipAddress = null;

    /**
     * A null binding is not cached, so it is read again on each call.
     */
    public String ipAddress() {
    	if (_ipAddress == null)
    		_ipAddress = (String) valueForBinding("ipAddress"); 
    	return _ipAddress;
    }
    
    private Asset _asset;
    
    public Asset asset() {
    	if (_asset == null)
    		_asset = (Asset) valueForBinding("asset");
    	return _asset;
    }
    
    public static class ToolLinkDescriptor {
    	public String tooltip;
    	public String href;
    }
    
    public Preference _preference;
    
    public Preference preference() {
    	if (_preference == null)
    		_preference = (Preference) valueForBinding("preference");
    	return _preference;
    }
    
    /**
     * This is true only when the binding holds Boolean.TRUE; a missing binding or any other value
     * gives false.
     */
    public boolean breakBeforeIfLinksAvailable() {
    	return Boolean.TRUE.equals(valueForBinding("breakBeforeIfLinksAvailable"));
    }
    
    /**
     * Current button, which styleStringForButton reads; it must be set before that method is
     * called.
     */
    public DiscoveryEngine.NativeToolButton aNativeToolButton;
    
    private NSArray _nativeToolButtons = null;
    
    /**
     * The list is built once per render and cached until appendToResponse clears it.
     */
    public NSArray nativeToolButtons() {
        if (_nativeToolButtons == null) {
	        final NSMutableArray nativeToolButtons = new NSMutableArray();
	        final Tech aTech = ((Session) session()).currentTech();
	        final NSArray<DiscoveryRegistry.DiscoveryDescriptor> descriptors = DiscoveryRegistry.getDefaultInstance()
	                .getDescriptorsForPreference(preference());
	
	        for (final DiscoveryRegistry.DiscoveryDescriptor aDescriptor : descriptors) {
	            final DiscoveryEngine engine = (DiscoveryEngine) DiscoveryRegistry.getDefaultInstance().pluginEngineForPluginId(
	                    aDescriptor.pluginId);
	
	            // A descriptor whose plugin id has no registered engine adds no buttons and logs
	            // nothing.
	            if (engine != null) {
	                final SubscriberPluginPreference subscriberPluginPref = (SubscriberPluginPreference) ((Session) session())
	                        .subscriberPluginPreferencesKeyedByPluginId().objectForKey(aDescriptor.pluginId);
	
	                // A missing subscriber preference is logged and skipped; a disabled one is
	                // skipped silently.
	                if (subscriberPluginPref == null) {
	                    _logger
	                            .error("DiscoveryToolLinkComponent.nativeToolButtons(): Could not find SubcriberPluginPreference for pluginId '"
	                                    + aDescriptor.pluginId
	                                    + "' and subscriberId '"
	                                    + ((Session) session()).aPreference().subscriberId());
	                    continue;
	                } else if (!subscriberPluginPref.enabledBoolean()) {
	                    continue;
	                }
	
	                final DiscoveryEngine.PerTechProperties techProps = engine.perTechProperties(aTech, engine
	                        .perSubscriberProperties(subscriberPluginPref));
	
	                if (techProps.isNativeToolUrlsEnabled()) {
	                    final NSArray newButtons;
	
		        	    // A bound asset takes precedence, and the IP address is used only when no
		        	    // asset is bound.
		        	    if (asset() != null) {
		                    newButtons = techProps.nativeToolButtonsForAsset(asset());
		        	    } else {
		        	    	newButtons = techProps.nativeToolButtonsForIpAddress(ipAddress());
		        	    }

		        	    // The last button of each engine's group gets padding 5 to separate
		        	    // groups. For example, engine A gives a1 and a2 and engine B gives b1: a2
		        	    // and b1 get 5, then the check below resets b1 to 0.
		        	    if (newButtons.count() > 0) {
	                        ((DiscoveryEngine.NativeToolButton) newButtons.lastObject()).setPadding(5);
	                        nativeToolButtons.addObjectsFromArray(newButtons);
	                    }
	                }
	            }
	        }
	
	        // The final button overall is reset to 0 so no trailing margin follows the last group.
	        if (nativeToolButtons.count() > 0) {
	            ((DiscoveryEngine.NativeToolButton) nativeToolButtons.lastObject()).setPadding(0);
	        }

            _nativeToolButtons = nativeToolButtons;
        }
        
        return _nativeToolButtons;
    }
    
    /**
     * A padding of 5 yields "margin-right: 5px;".
     */
    public String styleStringForButton() {
    	return "margin-right: " + aNativeToolButton.padding() + "px;";
    }

    /**
     * Unlike preference(), this reads the binding on every call without caching.
     */
    public Preference prefrence() {
    	return (Preference) valueForBinding("preference");
    }
}
