/*
 * A tab component that edits a composite report's list of sub reports. Caches for the composite
 * wrapper, the sorted dicts and the remaining reports are cleared before each render and rebuilt
 * lazily. Editing works through one selectedSubReportDict: the new and edit actions open the
 * editor with a fresh dict or a mutable copy, and the edit action also remembers the original.
 * Saving a sub report appends the dict or swaps it for the original, and deleting removes the
 * original. Saving the whole tab while the editor is open commits the pending sub-report edit
 * first.
 */
package com.bravelin.whd.report.composite;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.report.ReportTabComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CompositeReportDetailsTab extends ReportTabComponent {
    
    protected static Logger _logger = LoggerUtils.getLogger(CompositeReportDetailsTab.class);
    
    public boolean showEditor;
    
    public CompositeReportDetailsTab(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Cleared so that this render reflects changes that actions made earlier in the request;
        // _availableReports and the display-order list are not cleared here, only in
        // _prepareSelectionEditor.
        _compositeReport = null;
        _sortedSubReportDicts = null;
        _allReports = null;
        _unselectedReportsRemaining = null;
        // Restarts the row striping so the first sub-report row gets the same color on every
        // render.
        subReportsRowColorGenerator.reset();
        super.appendToResponse(aResponse, aContext);
    }
     
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
  }    
    
    // *********************************************************************//
    // ***** Instance Variables (plus their accessors/mutators) ***** ******//
    // *********************************************************************//
    
	public String tabLabel() {
		return "Report Details";
	}
	
	private CompositeReport _compositeReport;
    public CompositeReport compositeReport() {
        _logger.debug("CompositeReportDetailsTab.compositeReport()...");
        if (_compositeReport == null) {
            _logger.debug("  Creating new CompositeReport...");
            // Built for the session's current tech; since its subReportDicts is the stored list,
            // edits through it go straight into the report's arguments.
            _compositeReport = new CompositeReport(report(), ((Session)session()).currentTech(), translationDict());
        }
        return _compositeReport;
    }
    
    public NSMutableArray subReportDicts() {
        NSMutableArray dict = compositeReport().subReportDicts();
        _logger.debug("CompositeReportDetailsTab.subReportsDict() = " + dict);
        return dict;
    }
 
        private NSArray _sortedSubReportDicts;
    public NSArray sortedSubReportDicts() {
        if (_sortedSubReportDicts == null) {
            _sortedSubReportDicts = compositeReport().sortedSubReportDicts();
        }
        return _sortedSubReportDicts;
    }
    
    public RowColorGenerator subReportsRowColorGenerator = new RowColorGenerator();
 
    private NSArray _allReports;
    public NSArray allReports() {
        if (_allReports == null) {
            _allReports = new NSMutableArray();
            // Binds the tab report's subscriber id into the "Reports" fetch on "Report", so
            // candidates come from that subscriber.
            NSDictionary bindings = new NSDictionary(report().subscriber().id(), "subscriberId");
            NSMutableArray reports = EOUtilities.objectsWithFetchSpecificationAndBindings(report().editingContext(), "Report", "Reports", bindings).mutableClone();
            // remove self from list of available reports to select from
            reports.removeObject(report());
            // keep ordered by 'name'
            EOSortOrdering sortOrdering = new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending);
            _allReports = EOSortOrdering.sortedArrayUsingKeyOrderArray(reports, new NSArray(sortOrdering));
        }
        return _allReports;
    }
    
      private boolean _reportIsOriginalSelectedSubReport(Object aReport) {
          boolean isOriginal = false;
          // Compares by equals with the report of the dict being edited; always false for a new
          // sub report, where no original exists.
          if (_originalSelectedSubReportDict != null && aReport.equals(_originalSelectedSubReportDict.objectForKey(CompositeReport.REPORT_KEY))) {
              isOriginal = true;
          }
          return isOriginal;
      }
      
      /**
       * With includeCurrentSelection true, the report of the dict being edited stays in the list
       * so the editor can show its current choice: editing A among sub reports A and B keeps A but
       * drops B. With false, every report already in use is dropped. The edited report also skips
       * the visibility check, while every other report needs isVisibleToUser.
       */
      private NSArray _availableReports(boolean includeCurrentSelection) {
          NSMutableArray availableReports = allReports().mutableClone();
          for (Enumeration objEnum = ((NSArray) subReportDicts().valueForKey(CompositeReport.REPORT_KEY)).objectEnumerator(); objEnum.hasMoreElements();) {
              Object aSelectedReport = objEnum.nextElement();
              if (!includeCurrentSelection || !_reportIsOriginalSelectedSubReport(aSelectedReport)) {
                  availableReports.removeObject(aSelectedReport);
              }
          }
          NSMutableArray visibleReports = new NSMutableArray();
          for (Enumeration objEnum = availableReports.objectEnumerator(); objEnum.hasMoreElements();) {
              Report aReport = (Report) objEnum.nextElement();
              if (includeCurrentSelection && _reportIsOriginalSelectedSubReport(aReport)) {
                  visibleReports.addObject(aReport);
              } else if (aReport.isVisibleToUser(((Session)session()).currentTech())) {
                  visibleReports.addObject(aReport);
              }
          }
          availableReports = visibleReports;
          return availableReports;
      }
  
    private NSArray _availableReports;
    /**
     * Cached until _prepareSelectionEditor resets it, because appendToResponse leaves it alone.
     */
    public NSArray availableReports() {
        if (_availableReports == null) {
            _availableReports = _availableReports(true);
        }
        return _availableReports;
    }

    private NSArray _unselectedReportsRemaining;
    public NSArray unselectedReportsRemaining() {
        if (_unselectedReportsRemaining == null) {
            _unselectedReportsRemaining = _availableReports(false);
        }
        return _unselectedReportsRemaining;
    }
    
    public Report aReport;
    
    public NSMutableDictionary aSubReportDict;
    public NSMutableDictionary selectedSubReportDict;
    
    private NSArray _subReportDictsForDisplayOrderComponent = null;
    private NSDictionary _originalSelectedSubReportDict;
    /**
     * Puts the edited dict first, then the others: editing a copy of B among A, B, C gives
     * copy-of-B, A, C. Cached until the editor is prepared again.
     */
    public NSArray subReportDictsForDisplayOrderComponent() {
        if (_subReportDictsForDisplayOrderComponent == null) {
            NSMutableArray dicts = new NSMutableArray();
            dicts.addObject(selectedSubReportDict);
            for (Enumeration objEnum = subReportDicts().objectEnumerator(); objEnum.hasMoreElements();) {
                NSMutableDictionary dict = (NSMutableDictionary) objEnum.nextElement();
                Object dictReport = dict.objectForKey(CompositeReport.REPORT_KEY);
                // Dicts with a report are skipped when their report equals the selected one; dicts
                // without a report are skipped only if they are the original by identity.
                if (dictReport == null ? dict != _originalSelectedSubReportDict : !dictReport.equals(selectedSubReportDict.objectForKey(CompositeReport.REPORT_KEY))) {       // dont add 'self' as we already added it as object 0
                    dicts.addObject(dict);
                }
            }
            _subReportDictsForDisplayOrderComponent = dicts;
        }
        return _subReportDictsForDisplayOrderComponent;
    }

    @Override
    public WOComponent switchedTab() {
        _takeDownSelectionEditor();
        return super.switchedTab();
    }
   
    @Override
    public WOComponent cancelAction() {
        _takeDownSelectionEditor();
        return super.cancelAction();
    }
    
    @Override
    public WOComponent saveAction() {
        // Commits an open sub-report edit before the parent save, so the change is not lost.
        if (showEditor) {
            saveSubReportAction();
        }
        return super.saveAction();
    }
   
    // ************************************************ // 
    // ***** Button Actions for Sub Reports ***** //
    
    /**
     * Starts editing a new sub report dict placed after the existing ones.
     */
    public WOComponent newSubReportAction() {
        _originalSelectedSubReportDict = null;
        selectedSubReportDict = new NSMutableDictionary();
        // Marks the dict so saveSubReportAction appends it instead of replacing an original; the
        // marker is removed before storing.
        selectedSubReportDict.setObjectForKey(Boolean.TRUE, "isNew");
        // Places the new entry after the existing ones: with 3 sub reports it gets display order
        // 4.
        selectedSubReportDict.setObjectForKey(new Integer(subReportDicts().count() + 1), CompositeReport.DISPLAY_ORDER_KEY);
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): selectedSubReportDict = " + selectedSubReportDict);
        _prepareSelectionEditor();
        return null;
    }
    
    /**
     * Starts editing a copy of the current sub report dict, remembering the original.
     */
    public WOComponent editSubReportAction() {
        // The original is kept to find the entry again on save or delete; edits go to the clone,
        // so cancelling leaves the stored dict unchanged.
        _originalSelectedSubReportDict = (NSDictionary) aSubReportDict;
        selectedSubReportDict = aSubReportDict.mutableClone();
        _prepareSelectionEditor();
        return null;
    }
    
    public WOComponent cancelSubReportAction() {
        _takeDownSelectionEditor();
        return null;
    }
      
    public WOComponent saveSubReportAction() {
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): isNew = " + (selectedSubReportDict.objectForKey("isNew") != null));
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): selectedSubReportDict = " + selectedSubReportDict);
        // add the new one
        if (selectedSubReportDict.objectForKey("isNew") != null) {
            selectedSubReportDict.removeObjectForKey("isNew");
            _logger.debug("Adding new sub report dict...");
            subReportDicts().addObject(selectedSubReportDict);
            _logger.debug("After adding: " + subReportDicts());
        } else {
            // replace the original dict with the edited copy
            subReportDicts().removeObject(_originalSelectedSubReportDict);
            subReportDicts().addObject(selectedSubReportDict);
        }
        _logger.debug("CompositeReportDetailsTab.saveSubReportAction(): subReportDicts = " + subReportDicts());
        _takeDownSelectionEditor();
        return null;
    }
    
    /**
     * Removes the sub report dict being edited from the list of sub reports.
     */
    public WOComponent deleteSubReportAction() {
        // A dict that was never saved has no original, so deleting it only closes the editor.
        if (_originalSelectedSubReportDict != null && subReportDicts().containsObject(_originalSelectedSubReportDict)) {
            subReportDicts().removeObject(_originalSelectedSubReportDict);
        }
        _takeDownSelectionEditor();
        return null;
    }
    
    private void _prepareSelectionEditor() {
        // Reset so that the choice and order lists are rebuilt around the newly selected dict and
        // its original.
        _subReportDictsForDisplayOrderComponent = null;     // reset this so it will be recalculated for us
        _availableReports = null;
        _allReports = null;
        showEditor = true;
    }
    
    private void _takeDownSelectionEditor() {
        // Only hides the editor; selectedSubReportDict and the original stay set until the next
        // new or edit action.
        showEditor = false;
    }
}
