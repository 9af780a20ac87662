package com.bravelin.whd.discovery.vnc;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.bravelin.whd.discovery.NonSynchronizingDiscoveryEngine;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public class VNCDiscoveryEngine extends NonSynchronizingDiscoveryEngine {

	private static Logger _logger = LoggerUtils.getLogger(VNCDiscoveryEngine.class);

    public static class VNCTechProperties extends DiscoveryEngine.PerTechProperties {
    	
    	public VNCTechProperties(Tech aTech, VNCSubscriberProperties subscriberProps, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
    		super(aTech, subscriberProps, descriptor);
    	}
    	
    	/**
    	 * The leading newline puts the browser requirement on its own line after the button's main
    	 * label.
    	 */
    	private static String _helpDesc = "\n" + "(Requires browser to support vnc:// URLs)";
    	
        /**
         * Returns native tool buttons for the asset's network address or name.
         * @return array of NativeToolButton objects.
         */
        public NSArray nativeToolButtonsForAsset(Asset asset) {
        	// The asset supplies either a network address or a name, so the VNC URL may hold a
        	// host name instead of an IP address.
        	return nativeToolButtonsForIpAddress(asset.networkAddressOrName());
        }

        public NSArray nativeToolButtonsForIpAddress(String ipAddress) {
            NSArray buttons = NSArray.EmptyArray;
            if (!MDSUtils.isEmptyOrNullString(ipAddress)) {
                buttons = new NSArray(
                		new NativeToolButton("/helpdesk/tools/vnc_button.gif", "Share screen using VNC " + _helpDesc, "vnc://" + ipAddress)
                		);
            }
            return buttons;
        }

    } // VNCTechProperties
    
    public static class VNCSubscriberProperties extends DiscoveryEngine.PerSubscriberProperties {
    	
    	public VNCSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
    		super(aPluginPreference, descriptor);
    	}
    	
    } // VNCSubscriberProperties

    public DiscoveryEngine.PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference aPluginPreference) {
    	
    	// The engine's descriptor must be a DiscoveryRegistry.DiscoveryDescriptor, or this cast
    	// throws ClassCastException.
    	return new VNCSubscriberProperties(aPluginPreference, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
    }

    /**
	 * @see com.bravelin.whd.discovery.DiscoveryEngine#perTechProperties(com.bravelin.whd.Tech, com.bravelin.whd.discovery.DiscoveryEngine.PerSubscriberProperties)
     */
    public DiscoveryEngine.PerTechProperties perTechProperties(Tech aTech, DiscoveryEngine.PerSubscriberProperties perSubscriberProps) {
    	
    	// The subscriber properties passed in must be a VNCSubscriberProperties, such as one made
    	// by perSubscriberProperties, or the cast throws ClassCastException.
    	return new VNCTechProperties(aTech, (VNCSubscriberProperties)perSubscriberProps, (DiscoveryRegistry.DiscoveryDescriptor) descriptor());
    }
	
}
