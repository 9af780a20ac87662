/*
 * Wraps a report whose stored arguments hold a list of sub-report dictionaries, each pairing a
 * report under "report" with a "displayOrder" value. subReportDicts creates and stores that list
 * on first use, then prunes entries whose report is flagged deleted. The sorting and visibility
 * methods all read through it, so they always see the pruned list. sortedSubReports orders the
 * entries by display order, drops reports the current user cannot see and returns only the
 * reports. createReportEnginesForReports turns reports into newly initialized engines through the
 * report registry.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.AbstractReport;
import com.bravelin.whd.report.ReportEngine;
import com.bravelin.whd.report.ReportRegistry;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompositeReport extends AbstractReport {
    
    private static Logger _logger = LoggerUtils.getLogger(CompositeReport.class);
    
    public static final String REPORT_KEY = "report";
    public static final String DISPLAY_ORDER_KEY = "displayOrder";

    public CompositeReport(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    /**
     * Returns the stored list itself rather than a copy, so additions made by callers, as in
     * addToSubReportDicts, change the report's arguments directly.
     */
    public NSMutableArray subReportDicts() { 
        NSMutableArray reports = (NSMutableArray) argForKey("subReportDicts");
        if (reports == null) {
            reports = new NSMutableArray();
            setArgForKey(reports, "subReportDicts");
        }
        // drop sub reports whose report has since been deleted
        _removeDeletedSubReportDicts(reports);
        return reports;
    }
    
    public void setSubReportDicts(NSMutableArray value) {
        setArgForKey(value, "subReportDicts"); 
    }
    
    public void addToSubReportDicts(NSDictionary aSubReportDict) {
        subReportDicts().addObject(aSubReportDict);
    }
        
    public NSArray sortedSubReportDicts() {
        // Ascending by displayOrder: entries with orders 3, 1, 2 come back as 1, 2, 3, in a new
        // array, while the stored list keeps its own order.
        EOSortOrdering sortOrdering = new EOSortOrdering(DISPLAY_ORDER_KEY, EOSortOrdering.CompareAscending);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(subReportDicts(), new NSArray(sortOrdering));
    }
    
    public NSArray sortedSubReports() {
        NSMutableArray sortedReports = new NSMutableArray();
        // Filters a clone so that entries the user cannot see are removed only from this result
        // and stay in the stored list.
        NSMutableArray visibleSubReportDicts = sortedSubReportDicts().mutableClone();
        _removeUnaccessableSubReportDicts(visibleSubReportDicts);
        for (Enumeration objEnum = visibleSubReportDicts.objectEnumerator(); objEnum.hasMoreElements();) {
            NSDictionary dict = (NSDictionary) objEnum.nextElement();
            sortedReports.addObject(dict.objectForKey(REPORT_KEY));
        }
        return sortedReports;
    }
    
    public NSArray createReportEnginesForReports(NSArray reports) {
        // always create a NEW ARRAY OF ENGINES from the given reports!
        NSMutableArray engines = new NSMutableArray();     
        for (Enumeration reportEnum = reports.objectEnumerator(); reportEnum.hasMoreElements();) {
            Report aReport = (Report) reportEnum.nextElement();
            // The engine type is chosen by each report's type id, and every engine shares this
            // composite's current user and translation dictionary.
            ReportEngine engine = (ReportEngine) ReportRegistry.getDefaultInstance().createPluginEngine(aReport.reportTypeId());
            engine.init(aReport, currentUser(), translationDict());
            engines.addObject(engine);
        }
        return engines;
    }
    
    private void _removeDeletedSubReportDicts(NSMutableArray reportDicts) {
        // Keeps a dict only when its report's deleted flag is 0 or unset; any other value drops
        // it. The returned value is ignored, so the filtering must happen on the passed array
        // itself.
        EOQualifier.filterArrayWithQualifier(
            reportDicts, 
            EOQualifier.qualifierWithQualifierFormat("(report.deleted = 0) or (report.deleted = nil)", null)
        );
    }
    
    private void _removeUnaccessableSubReportDicts(NSMutableArray reportDicts) {
        NSMutableArray visibleReportDicts = new NSMutableArray();
        for (Enumeration objEnum = reportDicts.objectEnumerator(); objEnum.hasMoreElements();) {
            NSDictionary reportDict = (NSDictionary) objEnum.nextElement();
            Report aReport = (Report) reportDict.objectForKey(REPORT_KEY);
            if (aReport.isVisibleToUser(currentUser())) {
                visibleReportDicts.addObject(reportDict);
            }
        }
        // Each dict must hold a report under REPORT_KEY, because the loop calls it unchecked;
        // setArray swaps the contents so the caller's array holds only visible entries.
        reportDicts.setArray(visibleReportDicts);
    }
}
