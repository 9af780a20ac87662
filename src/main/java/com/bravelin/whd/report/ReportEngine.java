/*
 * Contract each report type implements to act as a plugin engine. The descriptor is set first,
 * then init binds the engine to a report, a user and translations before chartComponent or
 * foComponent build its display. The remaining methods decide visibility per preference and user
 * dependence, and seed sample reports into a report group.
 */
package com.bravelin.whd.report;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.PluginRegistry;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;

public interface ReportEngine extends PluginRegistry.PluginEngineProvider
{
    public void setDescriptor(PluginRegistry.PluginDescriptor descriptor);
    public void init(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict);
    public WOComponent chartComponent(WOContext context);
    public boolean isVisibleForPreference(Preference aPreference);
    public boolean isUserDependent();
    public void createSampleReportsInReportGroupForSubscriber(ReportDescriptor descriptor, EOEditingContext ec, ReportGroup reportGroup, Subscriber subscriber);
    public WOComponent foComponent(WOContext context);
}
