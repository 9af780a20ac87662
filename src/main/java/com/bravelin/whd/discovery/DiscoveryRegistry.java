package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;

import java.net.URLClassLoader;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * This is the registry for the Discovery plugin category. Its descriptors are DiscoveryDescriptor
 * instances built by _pluginTypeDescriptor.
 */
public class DiscoveryRegistry extends PluginRegistry {
	
    /** Our default instance. */
    private static DiscoveryRegistry _defaultInstance = null;

    private static Logger _logger = LoggerUtils.getLogger(DiscoveryRegistry.class);

    /**
     * The constructor is private, so instances come only from getDefaultInstance().
     */
    private DiscoveryRegistry() { super(); }

    /**
     * Subclass of PluginDescriptor that contains additional fields for the
     * Discovery category.
     */
    public static class DiscoveryDescriptor	extends PluginDescriptor {
    	
    	/**
    	 * This holds null when the plugin's properties omit configPanelExtensionComponent.
    	 */
    	public String configPanelExtensionComponentName = null;
    	
    	public String prefPanelExtensionComponentName = null;
    	
    	/**
	     * Specifies a component to be used for increasing the amount of
	     * information which can be entered on a per-tech-basis.
         */
    	public String techPrefPanelExtensionComponentName = null;

        /** Whether the plugin wants to display native tool link buttons. */
        public boolean nativeToolLinksSupported;

        /**
         * Whether this plugin supports relationships with clients.
	   	*/
        public boolean clientRelationshipsSupported;

	    /**
	     * The human-readable name used for native tools supported by this
	     * plugin; defaults to the plugin name.
	     */
	    public String nativeToolName = null;

	    /**
	     * Whether periodic synchronization functionality for this
	     * engine should be disabled.
	     */
	    public boolean synchronizationDisabled;

	}

	/** Returns the shared instance, creating it on first use. */
	public static DiscoveryRegistry getDefaultInstance() {
		// The instance is created on the first call and the same one is returned afterwards.
		if (_defaultInstance == null) {
			_defaultInstance = new DiscoveryRegistry();
        }

		return _defaultInstance;
	}

	/** Every descriptor of this registry is a DiscoveryDescriptor. */
	public NSArray<DiscoveryDescriptor> getDescriptors() {
		return super.getDescriptors();
	}

	/** Returns an instance of our PluginTypeDescriptor. */
	public PluginTypeDescriptor pluginTypeDescriptor() {
		return _pluginTypeDescriptor;
	}

	/**
	 * Our plugin type descriptor.
	 */
	public static final PluginTypeDescriptor _pluginTypeDescriptor
		= new PluginTypeDescriptor() {

		/** Create a DiscoveryDescriptor. */
		public PluginDescriptor createPluginDescriptor() {
			return new DiscoveryDescriptor();
		}

        /** Initialize a new DiscoveryDescriptor with DiscoveryRegistry-specific properties. */
		public void initPluginDescriptorWithResourceBundle
			(PluginDescriptor aPluginDescriptorToInit,
			 ResourceBundle props, URLClassLoader classLoader) {

			// The cast holds only for descriptors made by createPluginDescriptor() above. Any
			// other PluginDescriptor subclass throws ClassCastException.
			DiscoveryDescriptor descriptor =
				(DiscoveryDescriptor)aPluginDescriptorToInit;

			// Set Discovery-specific properties and add extension components
			// to the component names list.
			descriptor.configPanelExtensionComponentName =
				PluginRegistry.getOptionalStringProperty(props,
									"configPanelExtensionComponent", null);
			// Each extension component that is present is appended to componentNames so it gets
			// registered alongside the plugin's other components. arrayByAddingObject returns a
			// new array and needs componentNames to be non-null already.
			if (descriptor.configPanelExtensionComponentName != null)
				descriptor.componentNames = descriptor.componentNames.
					arrayByAddingObject(descriptor.configPanelExtensionComponentName);

			descriptor.prefPanelExtensionComponentName =
				PluginRegistry.getOptionalStringProperty(props,
									"prefPanelExtensionComponent", null);
			if (descriptor.prefPanelExtensionComponentName != null)
				descriptor.componentNames = descriptor.componentNames.
					arrayByAddingObject(descriptor.prefPanelExtensionComponentName);

			descriptor.techPrefPanelExtensionComponentName =
				PluginRegistry.getOptionalStringProperty(props,
									"techPrefPanelExtensionComponent", null);
			if (descriptor.techPrefPanelExtensionComponentName != null)
				descriptor.componentNames = descriptor.componentNames.
					arrayByAddingObject(descriptor.techPrefPanelExtensionComponentName);

			// The property key is "nativeToolUrlsSupported", but the field is
			// nativeToolLinksSupported. Renaming either one breaks the mapping.
			descriptor.nativeToolLinksSupported	=
				PluginRegistry.getOptionalBooleanProperty(props, "nativeToolUrlsSupported", false);

			descriptor.clientRelationshipsSupported	=
				PluginRegistry.getOptionalBooleanProperty(props, "clientRelationshipsSupported", false);

			descriptor.synchronizationDisabled	=
                PluginRegistry.getOptionalBooleanProperty(props, "synchronizationDisabled", false);

            // The default is whatever pluginName holds when this runs. If pluginName is still
            // null, nativeToolName stays null when the property is absent.
            descriptor.nativeToolName = PluginRegistry.getOptionalStringProperty
				(props, "nativeToolName", descriptor.pluginName);
		}

		/** Returns all DiscoveryConnections for the specified plugin. */
		public NSArray getEnterpriseObjectsForPlugin
			(EOEditingContext ec, PluginDescriptor descriptor) {

			// This returns every DiscoveryConnection entity whose pluginId matches the descriptor.
			// The result is empty if none exist.
			return EOUtilities.objectsMatchingKeyAndValue
				(ec, "DiscoveryConnection", "pluginId", descriptor.pluginId);
		}

	};

}
