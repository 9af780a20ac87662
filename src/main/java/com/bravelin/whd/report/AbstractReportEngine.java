/*
 * Base implementation of ReportEngine that holds the descriptor, report, user and translation
 * dictionary for one engine instance. It supplies empty or permissive defaults for the optional
 * hooks, and subclasses must provide chartComponent. setDescriptor must be called before init,
 * because init logs names read from the descriptor. createAndInsertReportWithName is a shared
 * helper for subclasses that seed sample reports.
 */
package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.PluginPreference;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

public abstract class AbstractReportEngine implements ReportEngine
{
    private Logger _logger = LoggerUtils.getLogger(AbstractReportEngine.class);

    private Report _report;
    private HelpdeskUser _currentUser;
    private NSDictionary<String, String> _translationDict;
    private ReportDescriptor _descriptor;

    public void setDescriptor(PluginRegistry.PluginDescriptor descriptor)
    {
        // The cast throws ClassCastException if a descriptor of another plugin kind is passed in.
        _descriptor = (ReportDescriptor)descriptor;
    }

    public ReportDescriptor descriptor()
    {
        return _descriptor;
    }

    public Report report()
    {
        return _report;
    }

    public HelpdeskUser currentUser()
    {
        return _currentUser;
    }

    public NSDictionary<String, String> translationDict()
    {
        return _translationDict;
    }

    public void init(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict)
    {
        // descriptor() must already be set; otherwise this line throws NullPointerException before
        // any field is assigned.
        _logger.debug("Initializing report type " + descriptor().pluginName + " (" + descriptor().engineName + ")");
        _report = report;
        _currentUser = currentUser;
        _translationDict = translationDict;
    }

    abstract public WOComponent chartComponent(WOContext context);
    
    /**
     * Default engines have no FO output and return null.
     */
    public WOComponent foComponent(WOContext context)
    {
        return null;
    }

	/**
	 * By default the report type is shown for every preference.
	 */
	public boolean isVisibleForPreference(Preference aPreference)
	{
		return true;
	}
    
    public boolean isUserDependent()
    {
        return false;
    }

    /**
     * Empty by default, so a report type creates no sample reports unless it overrides this.
     */
    public void createSampleReportsInReportGroupForSubscriber(ReportDescriptor descriptor, EOEditingContext ec, ReportGroup reportGroup, Subscriber subscriber)
    {
    }

    protected Report createAndInsertReportWithName(EOEditingContext ec, String name, Subscriber subscriber)
    {
        // The new Report is only inserted into ec, not saved; the caller is responsible for saving
        // ec.
        Report aReport = (Report)EOUtilities.createAndInsertInstance(ec, "Report");
        // Uses the copy of the subscriber that lives in ec, so the relationship and the id column
        // are both set from the same editing context as the new report.
        Subscriber localSubscriber = MDSUtils.localInstanceOfObject(ec, subscriber);
        aReport.setSubscriber(localSubscriber);
        aReport.setSubscriberId(localSubscriber.id());
        aReport.setName(name);
        // Tags the report with this engine's plugin id, which links the stored report to this
        // report type.
        aReport.setReportTypeId(descriptor().pluginId);
        return aReport;
    }
    
    public void initSubscriberPluginPreference(SubscriberPluginPreference aPluginPreference)
    {
        // default implementation does nothing
    }

    public void initPluginPreferenceForTechAndSubscriberProperties(PluginPreference aPluginPreference, Tech aTech, DiscoveryEngine.PerSubscriberProperties subscriberProperties)
    {
        // default implementation does nothing
    }

}
