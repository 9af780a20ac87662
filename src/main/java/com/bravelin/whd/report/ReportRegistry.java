package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * ReportRegistry is used to register reports with the application so
 * that the reports are available when needed.
 */
public class ReportRegistry
    extends PluginRegistry
{
    private static Logger _logger =
    	LoggerUtils.getLogger(ReportRegistry.class);

    /**
     * Default instance of this registry.
     */
    private static ReportRegistry _defaultInstance;

    /************************ Singleton Implementation ************************/

    /**
     * Private constructor prevents instantiation of this class.
     */
    private ReportRegistry() { };

    /**
     * Returns the default instance of the registry.
     * @return the default instance of the registry.
     */
    public static ReportRegistry getDefaultInstance() {
    	// Created on the first call; every later call returns that same instance.
    	if (_defaultInstance == null) {
    		_defaultInstance = new ReportRegistry();
    	}
    	return _defaultInstance;
    }

	/**
	 * Implementation of the registry's type descriptor. This descriptor is
	 * specific to reports.
	 */
	public final static PluginRegistry.PluginTypeDescriptor _pluginTypeDescriptor =
		new PluginRegistry.PluginTypeDescriptor() {
			// Every descriptor made for this plugin type is a ReportDescriptor, which is what the
			// casts to ReportDescriptor in this class rely on.
			public PluginDescriptor createPluginDescriptor() {
				return new ReportDescriptor();
			}
		    @SuppressWarnings("unchecked")
			public void initPluginDescriptorWithResourceBundle(PluginDescriptor pluginDescriptor,
                                                               ResourceBundle props,
                                                               URLClassLoader classLoader)
            {
				ReportDescriptor descriptor = (ReportDescriptor)pluginDescriptor;
			}
			public NSArray getEnterpriseObjectsForPlugin(EOEditingContext ec,
                                                         PluginRegistry.PluginDescriptor descriptor)
            {
				// A plugin's enterprise objects are the Report rows whose reportTypeId equals the
				// plugin's id.
				return EOUtilities.objectsMatchingKeyAndValue(
				        ec, "Report",
                        "reportTypeId", descriptor.pluginId);
			}
		};

	/**
	 * Returns the <code>PluginTypeDescriptor</code> for plugins of this type.
	 * @return the <code>PluginTypeDescriptor</code> for plugins of this type.
	 */
	@Override
    public PluginRegistry.PluginTypeDescriptor pluginTypeDescriptor() {
		return _pluginTypeDescriptor;
	}

	/**
	 * Creates sample reports for registered report engines.
	 * @param ec editing context to use.
	 * @param subscribers list of subscriber(s) for whom reports will be created.
	 */
	public void createSampleReportsForSubscribers(EOEditingContext ec,
                                                  NSArray subscribers)
	{
		// One engine is made per descriptor and reused for every subscriber. An empty subscribers
		// array creates no samples, though engines are still created.
		NSArray descriptors = getDescriptors();
		Enumeration objEnum = descriptors.objectEnumerator();
		while (objEnum.hasMoreElements()) {
			ReportDescriptor descriptor = (ReportDescriptor)objEnum.nextElement();
			ReportEngine engine = (ReportEngine)createPluginEngine(descriptor.pluginId);
			Enumeration subscriberEnum = subscribers.objectEnumerator();
			while (subscriberEnum.hasMoreElements()) {
				Subscriber aSubscriber = (Subscriber)subscriberEnum.nextElement();
				_logger.info("  Creating samples of " + descriptor.pluginName + " for subscriber " + aSubscriber.id() + "...");
				// The group is looked up again for each engine. After the first engine creates and
				// saves it, later engines find it, so each subscriber ends up with one "Sample
				// Reports" group that holds the samples of every engine.
				ReportGroup reportGroup = _getOrCreateSampleReportGroup(ec, aSubscriber);
				engine.createSampleReportsInReportGroupForSubscriber(descriptor, ec, reportGroup, aSubscriber);
			}
		}
	}

    /**
     * Returns the subscriber's report group named "Sample Reports", creating and saving one if
     * none is found. If several match, the first one fetched is used.
     */
    private ReportGroup _getOrCreateSampleReportGroup(EOEditingContext ec,
                                                      Subscriber subscriber)
    {
        ReportGroup reportGroup = null;
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(subscriber.id(), "subscriberId");
        bindings.setObjectForKey("Sample Reports", "name");
        NSArray sampleReportGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "ReportGroup", "ReportGroups", bindings);
        if (sampleReportGroups.count() > 0) {
        	reportGroup = (ReportGroup)sampleReportGroups.objectAtIndex(0);
        } else {
            reportGroup = (ReportGroup)EOUtilities.createAndInsertInstance(ec, "ReportGroup");
            reportGroup.setName("Sample Reports");
            reportGroup.setSubscriber(subscriber);
            reportGroup.setSubscriberId(subscriber.id());
            // The save makes the group visible to the next fetch for this subscriber, so the next
            // engine reuses it instead of inserting a second group. It also commits any other
            // pending changes in ec.
            ec.saveChanges();
        }
        return reportGroup;
    }
}
