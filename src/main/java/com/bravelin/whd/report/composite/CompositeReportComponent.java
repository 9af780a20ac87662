/*
 * Renders a composite report by collecting the chart or PDF components of its sub-reports. A set
 * of reports already rendered is shared through the response's userInfo. The outermost component
 * creates that set in appendToResponse before rendering, and nested composite components rendered
 * into the same response find it there. subReportComponents skips reports already in the set and
 * builds fresh engines for the rest. It asks each engine for a component by selector, then adds
 * those reports to the set, so a report nested under several composites is emitted once per
 * response. The set is only present during appendToResponse, which is when the sub-report
 * accessors are meant to run.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.ReportEngine;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSSet;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompositeReportComponent extends MDSPlugInComponent { 
    
    protected static Logger _logger = LoggerUtils.getLogger(CompositeReportComponent.class);
    
    // Keys for the component's bindings and the response's 'userInfo' object
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    /**
     * userInfo key for the set of reports already rendered into the current response.
     */
    private static final String _REPORTS_GENERATED_SO_FAR_KEY = "reportsGeneratedSoFar";
    private static final String _CURRENT_USER_KEY = "currentUser";
   
    private boolean _refreshReport;
    
    public CompositeReportComponent(Report report, HelpdeskUser currentUser, WOContext context) {
        super(context);
        _logger.debug("Constructing ComponentReportComponent...");
        _report = report;
        this._refreshReport = true;
        this._currentUser = currentUser;
    }
    
    /**
     * With automatic sync off, bound values are read only on demand through valueForBinding, as
     * dialogMessageObject and currentUser do.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        NSDictionary userInfo = aResponse.userInfo();
        // A missing userInfo counts as empty, so the clone below always has a dictionary to copy.
        if (userInfo == null) {
            userInfo = new NSDictionary();
        }
        // A nested composite finds the set here that the outer component stored; for the outermost
        // one the lookup yields null.
        _reportsGeneratedSoFar = (NSMutableSet) userInfo.objectForKey(_REPORTS_GENERATED_SO_FAR_KEY);
        // If no set of generated reports was passed down in the response's userInfo, this is the head component,
        // so it creates the set and passes it down to all the nested composite report components
        boolean isHeadComponent = (_reportsGeneratedSoFar == null);
        if (isHeadComponent) {
            _reportsGeneratedSoFar = new NSMutableSet();
            // The existing userInfo is copied into a mutable dictionary, because the set has to be
            // added and the original may be immutable.
            NSMutableDictionary newUserInfo = userInfo.mutableClone();
            newUserInfo.setObjectForKey(_reportsGeneratedSoFar, _REPORTS_GENERATED_SO_FAR_KEY);
            aResponse.setUserInfo(newUserInfo);
        }
        // Nested components rendered by super read the same set from this response's userInfo.
        super.appendToResponse(aResponse, aContext);
        // The head component drops its reference to the set once rendering is done
        if (isHeadComponent) {
            // Only the local reference is cleared; the set stays in the response's userInfo.
            _reportsGeneratedSoFar = null;
        }
    }
    
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    // *********************************************************************//
    // ***** Instance Variables (plus their accessors/mutators) ***** ******//
    // *********************************************************************//
  
    DialogMessage _dialogMessageObjectCache = null;
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            // The bound value is read once and cached, so a later change of the binding is not
            // seen by this instance.
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
          if (_dialogMessageObjectCache == null) {
                // With nothing bound, a fresh DialogMessage stands in, so callers never get null.
                _dialogMessageObjectCache = new DialogMessage();
          }
        }
        return _dialogMessageObjectCache; 
    }
    
    private Report _report;
    public Report report() {
        return _report;
    }
    
    private CompositeReport _compositeReport;

    public CompositeReport compositeReport() {
        if (_compositeReport == null) {
            // Built once per component from the report, user and translations, so the sub-report
            // list is read a single time for this instance.
            _compositeReport =  new CompositeReport(report(), currentUser(), translationDict());
        }
        return _compositeReport;
    }
    private HelpdeskUser _currentUser;
    
    public HelpdeskUser currentUser() {
        if (_currentUser == null) {
            // The binding is consulted only when the constructor was given a null user.
            _currentUser = (HelpdeskUser) valueForBinding(_CURRENT_USER_KEY);
        }
        return _currentUser;
    }
    public WOComponent aSubReportComponent;
    private NSArray _subReportChartComponents;
    private NSArray _subReportFoComponents;
    private NSMutableSet _reportsGeneratedSoFar;
    
    
    /**
     * The selector names an engine method that takes a WOContext, so the same loop can produce
     * either chart or PDF components.
     */
    public NSArray subReportComponents(NSSelector componentAccessorSelector) {
        NSMutableArray components = new NSMutableArray();
        // New engines are created on every call
        NSArray reports = compositeReport().sortedSubReports();
        NSMutableArray undisplayedReports = new NSMutableArray();
        for (Enumeration objEnum = reports.objectEnumerator(); objEnum.hasMoreElements();) {
            Report aReport = (Report) objEnum.nextElement();
            // skip reports already rendered elsewhere on the page
            if (!_reportsGeneratedSoFar.containsObject(aReport)) {
                undisplayedReports.addObject(aReport);
            }
        }
        for (Enumeration objEnum = compositeReport().createReportEnginesForReports(undisplayedReports).objectEnumerator(); objEnum.hasMoreElements();) {
            ReportEngine anEngine = (ReportEngine) objEnum.nextElement();
            // A null engine is skipped, but its report is still added to the set below.
            if (anEngine != null) {
                try {
                    // Reflective call on the engine, for example chartComponent(context()),
                    // returning that sub-report's component.
                    Object component = componentAccessorSelector.invoke(anEngine, new Object[]{context()});
                    components.addObject(component);
                } catch (Exception e) {
                    _logger.error("INTERNAL ERROR: " + e, e);
                    // Any failure from the reflective call is logged and rethrown unchecked, which
                    // aborts rendering of this composite.
                    throw new RuntimeException("INTERNAL ERROR: " + e, e);
                }
            }
        }
        // Marking happens after the engine loop, so reports in this batch cannot suppress each
        // other.
        _reportsGeneratedSoFar.unionSet(new NSSet(undisplayedReports));
        return components;
    }
    
    public NSArray subReportChartComponents() {
        if (_subReportChartComponents == null) {
            // The result is cached, so repeated template access neither rebuilds engines nor adds
            // to the shared set again.
            _subReportChartComponents = subReportComponents(new NSSelector("chartComponent", new Class[]{ WOContext.class }));
        }
        return _subReportChartComponents;
    }
    
    public NSArray subReportFoComponents() {
        if (_subReportFoComponents == null) {
            // The same caching as the chart list, but each engine is asked for its foComponent
            // instead.
            _subReportFoComponents = subReportComponents(new NSSelector("foComponent", new Class[]{ WOContext.class }));
        }
        return _subReportFoComponents;
    }
  
}
