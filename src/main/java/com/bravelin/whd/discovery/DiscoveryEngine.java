/*
 * Defines the contract for plugin engines that pull assets from one discovery data source, along
 * with small holder classes those engines hand back. An engine is given its plugin descriptor,
 * bound to a DiscoveryConnection through init, and then yields assets one at a time from nextAsset
 * until it returns null. PerSubscriberProperties pairs a subscriber's plugin preference with the
 * discovery descriptor. PerTechProperties adds one tech and that tech's PluginPreference for the
 * descriptor's plugin id. NativeToolButton is a plain value holder for a link button: icon,
 * tooltip, URL, link target and padding.
 */
package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

public interface DiscoveryEngine extends PluginRegistry.PluginEngineProvider {
    /**
     * A field declared in an interface is implicitly public, static and final, so this single
     * logger is shared by every implementing engine.
     */
    public static Logger _logger = LoggerUtils.getLogger(DiscoveryEngine.class);


    public void setDescriptor(PluginRegistry.PluginDescriptor descriptor);
    public PluginRegistry.PluginDescriptor descriptor();

    /**
     * Initializes the engine for the given discovery connection.
     * 
     * @param discoConn The discovery connection that specifies which Discovery data source to fetch assets from.
     */
    public void init(DiscoveryConnection discoConn);
    
    public boolean isVisibleForPreference(Preference defaults);
    public void validateConnectionSettings() throws MDSDiscoveryException;

    public Number defaultPort();
    public void initDiscoveryConnection(DiscoveryConnection conn);
    
    public PerSubscriberProperties perSubscriberProperties(SubscriberPluginPreference preference);
    public PerTechProperties perTechProperties(Tech tech, PerSubscriberProperties perSubscriberProperties);
    
    public NSArray<DiscoveryAttribute> availableAttributes();
    
    /** Returns the next asset or null if no assets are left. */
    public AssetDescriptor nextAsset() throws MDSDiscoveryException;

    public int getAssetCount() throws MDSDiscoveryException;
    
    

    /**
     * Holds per-subscriber context. Both fields are package-private and are set only in the
     * constructor, which does no null checks.
     */
    public static class PerSubscriberProperties {
        SubscriberPluginPreference _pluginPref; 
        DiscoveryRegistry.DiscoveryDescriptor _descriptor;
        public PerSubscriberProperties(SubscriberPluginPreference aPluginPreference, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            _pluginPref = aPluginPreference;
            _descriptor = descriptor;
        }
        public SubscriberPluginPreference subscriberPluginPreference() { return _pluginPref; }
        public DiscoveryRegistry.DiscoveryDescriptor descriptor() { return _descriptor; }
    }
    
    /**
     * Holds per-tech context and default native-tool behaviour. The two nativeToolButtons methods
     * are defaults; the exception text says engines whose descriptor declares native tool link
     * support must override them.
     */
    public static class PerTechProperties {
        PerSubscriberProperties _subscriberProperties; 
        Tech _tech; 
        DiscoveryRegistry.DiscoveryDescriptor _descriptor;
        PluginPreference _pluginPreference;
        
        public PerTechProperties(Tech aTech, PerSubscriberProperties subscriberProperties, DiscoveryRegistry.DiscoveryDescriptor descriptor) {
            _descriptor = descriptor;
            _subscriberProperties = subscriberProperties; 
            _tech = aTech;
            // The preference is looked up, or created, on the tech under the descriptor's plugin
            // id. A null result aborts construction, so pluginPreference() never returns null on a
            // built instance.
            _pluginPreference = aTech.pluginPreferenceForPluginIdCreatedIfNecessary(descriptor.pluginId);
            if(_pluginPreference==null) {
                throw new RuntimeException( "ERROR: Unable to obtain PluginPreference object for tech '" +aTech.fullName()+ "'");
            }
        }
        public PluginPreference pluginPreference() { return _pluginPreference; }
        public PerSubscriberProperties subscriberProperties() { return _subscriberProperties; }
        public DiscoveryRegistry.DiscoveryDescriptor descriptor() { return _descriptor; }
        public Tech tech() { return _tech; }
        
        /**
         * Writes straight through to the tech's PluginPreference rather than to a field here, so
         * any other holder of that same preference object sees the change.
         */
        public void setIsNativeToolUrlsEnabled(boolean value) {
            _pluginPreference.setNativeToolLinksEnabledBoolean(value);
        }
        public boolean isNativeToolUrlsEnabled() {
            return _pluginPreference.nativeToolLinksEnabledBoolean();
        }
        public NSArray nativeToolButtonsForAsset(Asset asset) {
            // If the descriptor claims native tool link support, reaching this default means the
            // override is absent, so it fails loudly. Otherwise null stands for no buttons.
            if(_descriptor.nativeToolLinksSupported) {
                throw new RuntimeException("INTERNAL ERROR: Plugin " +_descriptor+ " supports native tool links but its engine does not override nativeToolButtonsForAsset().");
            }
            // default implementation - doesn't support native tools
            return null;
        }
        public NSArray nativeToolButtonsForIpAddress(String ipAddress) {
            // Same rule as nativeToolButtonsForAsset: fail if native tool links are declared,
            // otherwise return null.
            if(_descriptor.nativeToolLinksSupported) {
                throw new RuntimeException("INTERNAL ERROR: Plugin " +_descriptor+ " supports native tool links but its engine does not override nativeToolButtonsForIpAddress().");
            }
            // default implementation - doesn't support native tools
            return null;
        }
    }
    
    /**
     * Immutable apart from padding, which starts at DEFAULT_PADDING and can be switched, for
     * example to SPACER_PADDING, through setPadding.
     */
    public static class NativeToolButton {
        public static final int DEFAULT_PADDING = 0;
        public static final int SPACER_PADDING = 5;
        private String _iconUrl; 
        private String _tooltip; 
        private String _url;
        private String _target;
        private int _padding = DEFAULT_PADDING;
        public NativeToolButton(String iconUrl, String tooltip, String url) {
            // Defaults the target to "_self", the HTML link target that opens the URL in the same
            // window or frame.
            this(iconUrl, tooltip, url, "_self");
        }
        public NativeToolButton(String iconUrl, String tooltip, String url, String target) {
            _iconUrl = iconUrl;
            _tooltip = tooltip;
            _url = url;
            _target = target;
        }
        public void setPadding(int padding) {
            _padding = padding;
        }
        public int padding() { return _padding; }
        public String iconUrl() { return _iconUrl; }
        public String tooltip() { return _tooltip; }
        public String url() { return _url; }
        public String target() { return _target; }
        
    }
    
}
