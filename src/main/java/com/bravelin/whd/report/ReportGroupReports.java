/*
 * A component that lists the Reports of the ReportGroup supplied by the reportGroup binding, and
 * lets the user add several reports or remove one at a time. It works in the bound editing
 * context, or in the session default when none is bound. Candidate reports are fetched for the
 * group's subscriber with no report group set. Each add or remove is saved straight to the
 * database and reverted if the save fails. The first render clears the cached context, group and
 * candidates, so they are re-read from the current bindings. Row colors are reset before every
 * render.
 */
package com.bravelin.whd.report;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ReportGroupReports extends ERXComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(ReportGroupReports.class); 

    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
    private static boolean _USE_NESTED_EC = false;
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _IS_FIRST_VIEW_KEY = "isFirstView";
    private static final String _REPORT_GROUP_KEY = "reportGroup";
    
    public ReportGroupReports(WOContext context)
    {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
    
    /**
     * Caches are cleared before rendering so the template reads fresh bindings; the color
     * generator restarts each render, so the first row always gets the same color.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        if(_isFirstView()) {
            if(canSetValueForBinding(_IS_FIRST_VIEW_KEY)) setValueForBinding(Boolean.FALSE, _IS_FIRST_VIEW_KEY);
            _onFirstView();
        }
        rowColorGenerator.reset();
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    private EOEditingContext _ec = null;
    /**
     * Resolved once until the next first view: the bound context, or else the session default.
     * With _USE_NESTED_EC false, no child context is made, so changes and reverts act on that
     * context directly.
     */
    public EOEditingContext ec()
    {
        if(_ec==null) {
            _ec = (EOEditingContext)valueForBinding(_EC_KEY);
            if(_ec==null) {
                _logger.debug("ReportGroupEditor: No 'ec' binding provided; using session-default editing context.");
                _ec = session().defaultEditingContext();
            }
            if(_USE_NESTED_EC) {
                _ec = MDSEditingContext.newEditingContext(_ec);
            }
        }
        return _ec;
    }

    DialogMessage _dialogMessageObjectCache = null;
    private ReportGroup _reportGroup;
    public Report aReport;
    public Report aReportToAdd;
    public boolean showEditor;
    public NSMutableArray selectedReports;
    private NSArray _filteredReports;
    
    public DialogMessage dialogMessageObject()
    {
        if(_dialogMessageObjectCache==null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if(_dialogMessageObjectCache==null) _dialogMessageObjectCache = new DialogMessage(this);
        }
        return _dialogMessageObjectCache;
    }

    /**
     * Cached after the first read; _onFirstView clears it so a changed binding is picked up.
     */
    public ReportGroup reportGroup()
    {
        if(_reportGroup==null) _reportGroup = (ReportGroup)valueForBinding(_REPORT_GROUP_KEY);
        return _reportGroup;
    }

    /**
     * The "Reports" fetch specification gets the group's subscriber id and NullValue for
     * reportGroup, so that clause compares against null instead of being dropped. The result is
     * cached until addReport, deleteReport or a first view clears it.
     */
    public NSArray filteredReports()
    {
        if(_filteredReports==null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(reportGroup().subscriberId(), "subscriberId");
            bindings.setObjectForKey(NSKeyValueCoding.NullValue, "reportGroup");
            _filteredReports = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Report", "Reports", bindings);
        }
        return _filteredReports;
    }

    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
    /**
     * Every selected report is linked on both sides of the relationship, then one save covers them
     * all. selectedReports must be non-null, which addReport ensures.
     */
    public WOComponent saveAction()
    {
        for(Enumeration enumerator = selectedReports.objectEnumerator(); enumerator.hasMoreElements();) {
            Report aReportToAdd = (Report)enumerator.nextElement();
            aReportToAdd.addObjectToBothSidesOfRelationshipWithKey(reportGroup(), "reportGroup");
        }
        // Both branches overwrite this, so the message shown always reports success or the failure
        // text.
        String msg = "";
        try {
            if(_SAVE_CHANGES_TO_CURRENT_EC_ONLY) ec().saveChanges();
            else MDSDatabaseUtils.saveChangesToDatabase(ec());
            showEditor = false;
            msg = "Changes have been saved.";
        } catch(Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("ReportGroupEditor: " + msg, e);
            // Reverting undoes the links just added, so a failed save leaves no half-applied group
            // membership in the context.
            try {
                ec().revert();
            } catch(Exception e2) {
                _logger.error("ReportGroupEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }

    /**
     * Because the context is not nested here, this revert discards every unsaved change in the
     * bound or session context.
     */
    public WOComponent cancelAction()
    {
        ec().revert();
        return null;
    }

    /**
     * Dropping the candidate cache forces a refetch that reflects recent saves; the new empty
     * array is what the template fills with picks.
     */
    public WOComponent addReport()
    {
        showEditor = true;
        _filteredReports = null;
        selectedReports = new NSMutableArray();
        return null;
    }

    /**
     * aReport is the row being removed; the unlink is saved at once. On failure the context is
     * reverted and an error is shown, and on success the candidate cache is cleared so the removed
     * report is offered again.
     */
    public WOComponent deleteReport()
    {
        try {
            aReport.removeObjectFromBothSidesOfRelationshipWithKey(reportGroup(), "reportGroup");
            if(_SAVE_CHANGES_TO_CURRENT_EC_ONLY) ec().saveChanges();
            else MDSDatabaseUtils.saveChangesToDatabase(ec());
        } catch(Exception ex) {
            _logger.error("Error while deleting problem type: " + ex);
            try {
                ec().revert();
            } catch(Exception e2) {
                _logger.error("ReportGroupEditor: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
            dialogMessageObject().displayErrorMessage("Error: " + ex);
            return null;
        }
        _filteredReports = null;
        return null;
    }

    /**
     * Only hides the editor; nothing is reverted, and selectedReports stays until addReport
     * replaces it.
     */
    public WOComponent cancelAdd()
    {
        showEditor = false;
        return null;
    }
    
    /**
     * Same rule as the editor: a null or TRUE binding means first view, and only Boolean.FALSE
     * means already shown.
     */
    private boolean _isFirstView()
    {
        return !Boolean.FALSE.equals(valueForBinding(_IS_FIRST_VIEW_KEY));
    }

    /**
     * Clearing these makes ec(), reportGroup() and filteredReports() re-read their bindings and
     * refetch on next use.
     */
    private void _onFirstView()
    {
        _ec = null;
        _reportGroup = null;
        _filteredReports = null;
    }

}
