/*
 * Loads plugin archives from a folder at runtime, turns each archive's Plugin.properties into a
 * descriptor, and keeps the descriptors keyed by plugin id. loadPlugins builds one class loader
 * shared by every file in the folder. For each file, loadPlugin reads the properties from that
 * archive alone, checks the required app version, loads the engine and component classes through
 * the shared loader, and then registers the descriptor. Engines are created by reflection on first
 * request and cached in a static dictionary keyed by plugin id. updatePluginData compares each
 * plugin's stored data version with its declared version and calls the engine's
 * updateDataToVersion methods on the plugin's objects.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResourceBundleUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ReportVersionInfo;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.brimemex.appserver.WOApplication;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation._NSStringUtilities;
import com.brimemex.foundation._NSUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Provides support for dynamic loading of JARs that contain Help Desk plugins at runtime.
 */
public abstract class PluginRegistry  {

    /**
     * Contract for the class named by pluginEngine; createPluginEngine casts the new instance to
     * this type and calls setDescriptor before returning it, so descriptor() is set on every
     * engine the registry hands out.
     */
    public interface PluginEngineProvider {
         void setDescriptor(PluginDescriptor descriptor);
         PluginDescriptor descriptor();

         /**
          * Determines, based on the types of property values set for a given plugin, if the plugin
          * whose descriptor is returned by descriptor() should be visible for the given preferences.
          *
          * @param preferences instance to test against.
          * @return true if the plugin function should be made available.
          */
         boolean isVisibleForPreference(Preference preferences);

         /**
          * Initializes a <font color=#ff0000>SubscriberPluginPreference</font> generated
          * for a subscriber and the corresponding plugin descriptor.  Called by
          * plugin registry when creating the object.
          * @param pluginPref the object to initialize
          */
          void initSubscriberPluginPreference(SubscriberPluginPreference pluginPref);

         void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference pluginPref,
                                               Tech usr, DiscoveryEngine.PerSubscriberProperties perSubscriberProperties);
    }

    /**
     * Hooks supplied by the concrete registry: loadPlugin fills the descriptor that
     * createPluginDescriptor returns, initPluginDescriptorWithResourceBundle runs after the engine
     * class has loaded so it can read extra keys, and getEnterpriseObjectsForPlugin supplies the
     * objects that version upgrades pass to update methods.
     */
    public interface PluginTypeDescriptor {
        PluginDescriptor createPluginDescriptor();
        void initPluginDescriptorWithResourceBundle(PluginDescriptor pluginDescriptor, ResourceBundle props, URLClassLoader classloader);
        NSArray getEnterpriseObjectsForPlugin(EOEditingContext ec, PluginDescriptor pluginDescriptor);
    }

    /**
     * Resource each plugin archive must contain; loadPlugin looks for it only inside the archive
     * being loaded and rejects the archive when it is absent.
     */
    public final static String PLUGIN_PROPERTIES_FILENAME = "Plugin.properties";

    private static Logger _logger = LoggerUtils.getLogger(PluginRegistry.class);
    /**
     * Holds descriptors keyed by the Integer parsed from pluginId; a later plugin with the same id
     * replaces the earlier one. Lookups use equals, so a Long with the same value will not find an
     * Integer key.
     */
    private HashMap _registeredPlugins = new HashMap();

    /**
     * Every entry in the folder becomes a URL, not only jar files. An entry whose URL fails is
     * logged and left out so the others still load. The result is empty when listFiles returns
     * null or no entries.
     */
    private NSArray _createJarUrlArray(File pluginFolder) {
        NSMutableArray urls = new NSMutableArray();
        File pluginFiles[] = pluginFolder.listFiles();
        _logger.info("Finding plugin jars...");
        if (pluginFiles == null || pluginFiles.length == 0) {
            _logger.warn("No plugins found in " + pluginFolder);
        } else {
            for (int i = 0; i < pluginFiles.length; i++) {
                try {
                    _logger.info("Found '" + pluginFiles[i] + "'...");
                    //ztodo use jar url
                    urls.addObject(pluginFiles[i].toURL());
                }
                catch (Exception e) {
                    _logger.error("ERROR while attempting to obtain URL for '" + pluginFiles[i] + "': " + e, e);
                }
            }
        }
        return urls;
    }

    /**
     * The folder is listed twice: once to build the shared loader and once to drive loading. A
     * failure in one file is logged and the loop moves on, so one bad plugin does not stop the
     * rest.
     */
    public void loadPlugins(File pluginFolder) {
        NSArray allPluginUrls = _createJarUrlArray(pluginFolder);
        File pluginFiles[] = pluginFolder.listFiles();
        if (pluginFiles == null || pluginFiles.length == 0) {
            _logger.warn("No plugins found in " + pluginFolder);
        } else {
            // A single loader over all plugin URLs, with this class's loader as parent, so a class
            // in any archive can resolve classes from the others and from the host.
            URLClassLoader classLoader = new URLClassLoader(
                                        (URL[]) allPluginUrls.vector().toArray(new URL[0]),
                                            getClass().getClassLoader());
            for (int i = 0; i < pluginFiles.length; i++) {
                try {
                    _logger.info("Loading plugin '" + pluginFiles[i] + "'...");
                    //ztodo use jar url
                    loadPlugin(pluginTypeDescriptor(), pluginFiles[i].toURL(), classLoader);
                }
                catch (Exception e) {
                    _logger.error("ERROR while attempting to load plugin '" + pluginFiles[i] + "': " + e, e);
                }
            }
        }
    }

    /**
     * Falls back to defaultValue when the key is missing or its value is empty; for example
     * "version=" with no text yields the default.
     */
    public static String getOptionalStringProperty(ResourceBundle props, String key, String defaultValue) {
        String stringValue = defaultValue;
        try {
            stringValue = props.getString(key);
            if (MDSUtils.isEmptyOrNullString(stringValue))
                stringValue = defaultValue;
        }
        catch (MissingResourceException e) { /* just doesn't exist */ }
        return stringValue;
    }

    /**
     * A missing or empty key yields defaultValue. A value like "abc" fails to parse, which is
     * logged, and the default is kept.
     */
    public static Integer getOptionalIntegerProperty(ResourceBundle props, String key, Integer defaultValue) {
        Integer value = defaultValue;
        try {
            String stringValue = props.getString(key);
            if (!MDSUtils.isEmptyOrNullString(stringValue)) {
                try {
                    int intValue = Integer.parseInt(stringValue);
                    value = new Integer(intValue);
                }
                catch (NumberFormatException e) {
                    _logger.error("Invalid integer argument '" + stringValue + "' for property '" + key + "': " + e, e);
                }
            }
        }
        catch (MissingResourceException e) { /* just doesn't exist */ }
        return value;
    }

    /**
     * "1", or "true", "yes" or "y" in any case, gives true. Any other non-empty text, such as "no"
     * or "2", gives false. A missing or empty key gives defaultValue.
     */
    public static boolean getOptionalBooleanProperty(ResourceBundle props, String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            String stringValue = props.getString(key);
            if (!MDSUtils.isEmptyOrNullString(stringValue)) {
                if (stringValue != null &&
                    ("1".equals(stringValue) ||
                        "true".equalsIgnoreCase(stringValue)||
                        "yes".equalsIgnoreCase(stringValue) ||
                        "y".equalsIgnoreCase(stringValue))) {
                    value = true;
                } else {
                    value = false;
                }
            } else {
                value = defaultValue;
            }
        }
        catch (MissingResourceException e) { /* just doesn't exist */ }
        return value;
    }

    /**
     * Called again on each use by loadPlugins and _updateEnterpriseObjectsForPlugin rather than
     * stored.
     */
    public abstract PluginTypeDescriptor pluginTypeDescriptor();

    /**
     * Filled by loadPlugin from Plugin.properties; getDescriptors sorts instances on displayOrder
     * and pluginName by key name.
     */
    public static abstract class PluginDescriptor {
        public Integer      displayOrder;
        public Integer      pluginId;
        public String       pluginName;
        public String       pluginLabelId;
        public String       engineName;
        /**
         * Resolved through the shared loader from pluginEngine; createPluginEngine instantiates it
         * with newInstance, so it needs an accessible no-argument constructor.
         */
        public Class        engineClass;
        public String       version;                // Obtained from the properties file.
        public String       requiresAppVersion;
        /**
         * Class names from tabComponents; each is loaded and registered by _loadClasses.
         */
        public NSArray<String> tabNames;
        /**
         * Class names from components, handled the same way as tabNames.
         */
        public NSArray      componentNames;
        /**
         * The shared loader from loadPlugins, not the per-archive loader used only to find the
         * properties file.
         */
        public URLClassLoader  classLoader = null;


        /**
         * When pluginLabelId is set, the name comes from translationDict and is null if the
         * dictionary has no entry for that id; otherwise the raw pluginName is returned.
         */
        public String localizedPluginName(NSDictionary<String, String> translationDict) {
            String localizedName;
            if (!MDSUtils.isEmptyOrNullString(pluginLabelId)) {
                localizedName = translationDict.objectForKey(pluginLabelId);
            } else {
                localizedName = pluginName;
            }
            return localizedName;
        }

        public String toString() {
            return "'" + pluginName + "' (" + pluginId + ")";
        }
    }

    public void loadPlugin(PluginTypeDescriptor pluginTypeDescriptor, URL url, URLClassLoader classLoader) {

        // A loader over this one URL is used because findResource searches only its own URLs, so
        // it finds this archive's properties file and not one from another plugin or the parent.
        URLClassLoader propsClassLoader = new URLClassLoader(new URL[] { url }, getClass().getClassLoader());
        URL pluginPropsUrl = propsClassLoader.findResource(PLUGIN_PROPERTIES_FILENAME);

        if (pluginPropsUrl == null) {
            // The finally block below is not yet active, so the loader is closed here before
            // throwing.
            _closePropsClassLoader(propsClassLoader);
            throw new IllegalArgumentException("Invalid plugin '" + url + "': missing " + PLUGIN_PROPERTIES_FILENAME + ".");
        }

        InputStream is = null;

        PluginDescriptor descriptor = pluginTypeDescriptor.createPluginDescriptor();

        // The shared loader is set before parsing, so the descriptor passed to the init hook
        // already carries it.
        descriptor.classLoader = classLoader;

        try {
            is = pluginPropsUrl.openStream();
            PropertyResourceBundle props = new PropertyResourceBundle(is);
            try {
                // pluginId, pluginName and pluginEngine are required; a missing one raises
                // MissingResourceException, which is rethrown below as IllegalArgumentException. A
                // non-numeric pluginId throws NumberFormatException, which this block does not
                // catch.
                descriptor.pluginId = new Integer(props.getString("pluginId"));
                // A plugin without displayOrder sorts as 100.
                descriptor.displayOrder = getOptionalIntegerProperty(props, "displayOrder", new Integer(100));
                _logger.info("Plugin " + descriptor.pluginId + " displayOrder = " + descriptor.displayOrder);
                descriptor.pluginName = props.getString("pluginName");

                try {
                    // Optional: when the key is missing only a warning is logged, and
                    // localizedPluginName falls back to pluginName.
                    descriptor.pluginLabelId = props.getString("pluginLabelId");
                }
                catch (MissingResourceException e) {
                    _logger.warn("No pluginLabelId proivded for plugin " + descriptor);
                }
                descriptor.engineName = props.getString("pluginEngine");
                // A missing key becomes an empty string rather than an error, so components and
                // tabComponents are optional.
                descriptor.componentNames = MDSUtils.parseValuesFromDelimitedString(
                    ResourceBundleUtils.getStringUsingDefault(props, "components", ""), null);
                descriptor.tabNames = MDSUtils.parseValuesFromDelimitedString(
                    ResourceBundleUtils.getStringUsingDefault(props, "tabComponents", ""), null);
                descriptor.version = getOptionalStringProperty(props, "version", null);
                descriptor.requiresAppVersion = getOptionalStringProperty(props, "requiresAppVersion", null);
            }
            catch (MissingResourceException e) {
                throw new IllegalArgumentException("Invalid " + PLUGIN_PROPERTIES_FILENAME + " file: " + e.getMessage());
            }

            // No check is made when requiresAppVersion is absent; otherwise loading stops when
            // compareVersions ranks the running app version below the required one.
            if (descriptor.requiresAppVersion != null) {
                if (MDSUtils.compareVersions(AppProperties.appVersion(), descriptor.requiresAppVersion) < 0) {
                    throw new IllegalArgumentException("Plugin " + descriptor.pluginName + " (" + descriptor.pluginId + ") requires Web Help Desk " + descriptor.requiresAppVersion + " or later.");
                }
            }

            try {
                // The shared loader is used here, so the engine may come from this archive,
                // another plugin archive, or the parent.
                descriptor.engineClass = classLoader.loadClass(descriptor.engineName);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Plugin does not provide engine class '" + descriptor.engineName + ",' as specified in " + PLUGIN_PROPERTIES_FILENAME + ".");
            }
            // The subclass hook runs only after the version check and engine lookup have passed.
            pluginTypeDescriptor.initPluginDescriptorWithResourceBundle(descriptor, props, classLoader);
            // Component and tab classes load before registration, so a missing class throws and
            // the descriptor never reaches _registeredPlugins. Classes loaded before the failure
            // stay registered with the application.
            _loadClasses(classLoader, descriptor.componentNames);
            _loadClasses(classLoader, descriptor.tabNames);
            _registeredPlugins.put(descriptor.pluginId, descriptor);
            // The shared loader is added for each plugin that registers.
            LocalizationUtils.addToClassLoaders(classLoader);

        } catch (IOException e) {
            // Covers failures opening or reading the properties stream.
            throw new IllegalArgumentException("Unable to load " + url + ": " + e);
        }
        finally {
            // Runs on both success and failure, closing the stream and then the per-archive
            // loader.
            if (is != null)
                try {
                    is.close();
                }
                catch (Exception e) {
                    _logger.error("Unable to close " + PLUGIN_PROPERTIES_FILENAME + " input stream: " + e, e);
                }
            _closePropsClassLoader(propsClassLoader);
        }
        _logger.info("Registered plugins: " + _registeredPlugins);
    }

    /**
     * A failure to close is only logged, so it never hides the exception that loadPlugin is
     * already throwing.
     */
    private void _closePropsClassLoader(URLClassLoader propsClassLoader) {
        try {
            propsClassLoader.close();
        }
        catch (IOException e) {
            _logger.error("Unable to close " + PLUGIN_PROPERTIES_FILENAME + " class loader: " + e, e);
        }
    }

    /**
     * Each name is trimmed, loaded through the shared loader, and registered under its full name
     * and its last dotted part. For example, "com.x.MyTab" becomes findable as both "com.x.MyTab"
     * and "MyTab", and is also added as an external component definition. Null entries are
     * skipped.
     */
    private void _loadClasses(URLClassLoader classLoader, NSArray componentNames) {
        if (componentNames == null)
            return;
        String componentName;
        for(Enumeration iter = componentNames.objectEnumerator();iter.hasMoreElements();) {
            componentName = (String) iter.nextElement();
            if (componentName == null)
                continue;

            componentName = componentName.trim();
            try {
                _logger.info("Loading plugin component class '" + componentName + "'...");
                Class aClass = classLoader.loadClass(componentName);
                _NSUtilities.setClassForName(aClass, componentName);
                _NSUtilities.setClassForName(aClass, _NSStringUtilities.lastComponentInString(componentName, '.'));
                ((MDSApplication) WOApplication.application()).addExternalComponentDefinition(componentName);
            }
            catch (ClassNotFoundException e) {
                // Aborts loadPlugin for the whole plugin; names that loaded earlier in the loop
                // stay registered.
                throw new IllegalArgumentException("Plugin does not provide class '" + componentName + "', as specified in " + PLUGIN_PROPERTIES_FILENAME + ".");
            }
        }
    }

    /**
     * Keeps the displayOrder and name ordering from getDescriptors and asks each plugin's engine
     * whether it is visible. Engines that are not yet cached are created here as a side effect.
     */
    public NSArray getDescriptorsForPreference(Preference aPreference) {
        NSArray descriptors = getDescriptors();
        NSMutableArray descriptorsForPreference = new NSMutableArray();
        PluginDescriptor aDescriptor;
        Enumeration objEnum = descriptors.objectEnumerator();
        while(objEnum.hasMoreElements()) {
            aDescriptor = (PluginDescriptor)objEnum.nextElement();
            if (pluginEngineForPluginId(aDescriptor.pluginId).isVisibleForPreference(aPreference))
                descriptorsForPreference.addObject(aDescriptor);
        }
        return descriptorsForPreference;
    }

    /**
     * Sorts ascending by displayOrder, then case-insensitively by pluginName. For example,
     * (100,"beta"), (50,"Zeta") and (100,"Alpha") become Zeta, Alpha, beta. A new array is built
     * on each call.
     */
    public NSArray getDescriptors() {
        Collection descriptors = _registeredPlugins.values();
        NSArray sortedDescriptors = EOSortOrdering.sortedArrayUsingKeyOrderArray(
            new NSArray(descriptors.toArray(new PluginDescriptor[0])),
            new NSArray(new EOSortOrdering[] {
                new EOSortOrdering("displayOrder", EOSortOrdering.CompareAscending),
                new EOSortOrdering("pluginName", EOSortOrdering.CompareCaseInsensitiveAscending)}));
        return sortedDescriptors;
    }

    /**
     * Returns null for an id that was never registered.
     */
    public PluginDescriptor getDescriptor(Number pluginId) {
        return (PluginDescriptor) _registeredPlugins.get(pluginId);
    }

    public boolean isAvailable(Number pluginId) {
        return _registeredPlugins.get(pluginId) != null;
    }

    /**
     * Static, so every registry instance shares one cache keyed only by plugin id.
     */
    private static NSMutableDictionary _pluginEngines = new NSMutableDictionary();

    /**
     * The first call for an id creates the engine and caches it; later calls return the same
     * instance.
     */
    public PluginEngineProvider pluginEngineForPluginId(Number pluginId) {
        PluginEngineProvider engine = (PluginEngineProvider) _pluginEngines.objectForKey(pluginId);
        if (engine == null) {
            engine = createPluginEngine(pluginId);
            if (engine != null)
                _pluginEngines.setObjectForKey(engine, pluginId);
        }
        return engine;
    }

    /**
     * Builds a new engine on every call without caching it. An unregistered id throws
     * IllegalArgumentException. Any instantiation failure, including a ClassCastException from an
     * engine that does not implement PluginEngineProvider, is logged and rethrown as
     * IllegalStateException.
     */
    public PluginEngineProvider createPluginEngine(Number pluginId) {
        if (!isAvailable(pluginId))
            throw new IllegalArgumentException("ERROR: Attempt to create plugin engine of unregistered id '" + pluginId + "'");
        PluginDescriptor descriptor = (PluginDescriptor) _registeredPlugins.get(pluginId);
        Object engineObject;
        try {
            engineObject = descriptor.engineClass.newInstance();
            _logger.info("Created new plugin engine of type " + engineObject.getClass().getName());
            PluginEngineProvider engine = (PluginEngineProvider) engineObject;
            engine.setDescriptor(descriptor);
            return engine;
        }
        catch (Exception e) {
            String msg = "ERROR: Unable to instantiate PluginEngine for plugin id '" + pluginId + "': " + e;
            _logger.error(msg, e);
            throw new IllegalStateException(msg, e);
        }
    }

    /**
     * Creates and inserts the record in ec and copies in a local instance of the subscriber so the
     * relationship belongs to ec. The cached engine then initializes the record. Nothing is saved
     * here, so the caller must save ec.
     */
    public final SubscriberPluginPreference createSubscriberPluginPreferenceObjectForDescriptorAndSubscriber(EOEditingContext ec, PluginDescriptor aDescriptor, Subscriber aSubscriber) {
        SubscriberPluginPreference pluginPref = (SubscriberPluginPreference) EOUtilities.createAndInsertInstance(ec, "SubscriberPluginPreference");
        pluginPref.setSubscriberId(aSubscriber.id());
        pluginPref.setSubscriber(MDSUtils.localInstanceOfObject(ec, aSubscriber));
        pluginPref.setPluginId(aDescriptor.pluginId);

        PluginEngineProvider engine = pluginEngineForPluginId(aDescriptor.pluginId);
        engine.initSubscriberPluginPreference(pluginPref);
        return pluginPref;
    }

   /**
    * Walks plugins in displayOrder; each plugin that needs an upgrade saves ec on its own, so
    * earlier plugins stay updated if a later one throws.
    */
   public void updatePluginData(EOEditingContext ec) {
        NSArray descriptors = getDescriptors();
        _logger.info("Updating plugin data (as needed)...");
        PluginDescriptor descriptor;
        for (Enumeration objEnum = descriptors.objectEnumerator();objEnum.hasMoreElements();) {
            descriptor = (PluginDescriptor) objEnum.nextElement();
            _updateEnterpriseObjectsForPlugin(ec, descriptor);
        }
    }

    private void _updateEnterpriseObjectsForPlugin(EOEditingContext ec, PluginDescriptor descriptor) {
        // A plugin that declares no version is never upgraded.
        String pluginVersion = descriptor.version;

        // Plugins without a version have no data updates.
        if (pluginVersion == null)
            return;

        AppProperties.appVersion();

        PluginEngineProvider engine = pluginEngineForPluginId(descriptor.pluginId);
        ReportVersionInfo versionInfo = null;
        // The stored version row is found by matching reportTypeId to the plugin id; when several
        // rows match, the first is used.
        NSArray versionInfoObjects = EOUtilities.objectsMatchingKeyAndValue(ec, "ReportVersionInfo", "reportTypeId", descriptor.pluginId);

        if (versionInfoObjects.count() == 0) {
            versionInfo = (ReportVersionInfo) EOUtilities.createAndInsertInstance(ec, "ReportVersionInfo");
            versionInfo.setReportTypeId(descriptor.pluginId);
            // A new row starts at "0", so every update method up to the plugin's version is
            // considered.
            versionInfo.setVersion("0");
        } else {
            // ztodo Do we need to filter by reportType and subtype?
            versionInfo = (ReportVersionInfo) versionInfoObjects.objectAtIndex(0);
        }

        // Upgrades run only when the stored version ranks below the declared one. For example,
        // stored "1.0" and plugin "1.2" run the steps, then set the row to "1.2" and save. Equal
        // or newer stored versions do nothing.
        if (MDSUtils.compareVersions(versionInfo.version(), descriptor.version) < 0) {
            // getMethods returns public methods, including inherited ones, so update methods must
            // be public.
            Method[] methods = descriptor.engineClass.getMethods();
            NSArray eos = pluginTypeDescriptor().getEnterpriseObjectsForPlugin(ec, descriptor);
            // If this throws, the version row is never advanced, so the next run retries from the
            // old stored version.
            _updateEnterpriseObjectsToPluginVersion(eos, versionInfo.version(), pluginVersion, methods, engine);
            versionInfo.setVersion(descriptor.version);
            versionInfo.setUpdateDate(new NSTimestamp());
            ec.saveChanges();
        }
    }

    private void _updateEnterpriseObjectsToPluginVersion(NSArray eos, String dbVersion, String pluginVersion, Method[] methods, PluginEngineProvider pluginEngine) {

        AppProperties.appVersion();
        String version, methodName;
        NSMutableArray versionsToInvoke = new NSMutableArray();
        NSMutableDictionary versionMethodDict = new NSMutableDictionary();

        // Method names carry the target version with underscores for dots: updateDataToVersion1_2
        // yields "1.2". Only versions that versionIsBetweenVersions accepts for the stored and
        // plugin versions are kept.
        for (int i = 0; i < methods.length; i++) {
            methodName = methods[i].getName();
            if (methodName.startsWith("updateDataToVersion")) {
                version = methodName.substring("updateDataToVersion".length()).replace('_', '.');
                _logger.info("Found method to update plugin objects to version " + version);
                if (MDSUtils.versionIsBetweenVersions(version, dbVersion, pluginVersion)) {
                    versionsToInvoke.addObject(version);
                    versionMethodDict.setObjectForKey(methods[i], version);
                }
            }
        }

        NSArray sortedVersions = null;

        try {
            // Orders the collected versions with VersionStringComparator so the steps run in that
            // order. Any sort failure is unwrapped, logged and rethrown unchecked.
            sortedVersions = versionsToInvoke.sortedArrayUsingComparator(new MDSUtils.VersionStringComparator());
        } catch (Throwable e) {
            e = MDSUtils.originalException(e);
            _logger.error("INTERNAL ERROR: Failed to sort array of versions. " + e, e);
            throw new RuntimeException(e.toString(), e);
        }


        Enumeration objEnum;
        EOEnterpriseObject eo;
        Method updateMethod;
        String latestVersion = "0";
        // For each version, the matching method is called on the engine once per object.
        for (int i = 0, iCount = sortedVersions.count(); i < iCount; i++) {
            version = (String) sortedVersions.objectAtIndex(i);
            latestVersion = version; // Assume success.
            updateMethod = (Method) versionMethodDict.objectForKey(version);
            methodName = updateMethod.getName();
            for (objEnum = eos.objectEnumerator(); objEnum.hasMoreElements();) {
                eo = (EOEnterpriseObject) objEnum.nextElement();
                try {
                    _logger.debug("Attempting to call update method '" + updateMethod + "'...");
                    // The method receives the object as its only argument. A method with a
                    // different parameter list makes invoke throw, which is caught below.
                    updateMethod.invoke(pluginEngine, new Object[] { eo });
                    // Saves after each object in that object's own editing context, so objects
                    // already updated stay saved if a later call fails.
                    eo.editingContext().saveChanges();
                }
                catch (Throwable e) {
                    e = MDSUtils.originalException(e);

                    _logger.error("INTERNAL ERROR: " + e, e);
                    // Stops the whole upgrade at the first failing object, naming the version step
                    // that failed.
                    throw new RuntimeException("Error while updating data to version " + version + ": " + e, e);
                }
            }
        }
    }
}
