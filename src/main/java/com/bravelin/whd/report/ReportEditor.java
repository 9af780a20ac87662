/*
 * Edits the selected Report inside a plugin-selection component, supplying the basics tab name, a
 * required-name check, soft deletion and the report group choices. Group choices are built once
 * and cached; checkFirstView clears that cache when the firstView binding is true, then resets the
 * binding. Plugin descriptors come from the default report registry, filtered by the subscriber's
 * preference.
 */
package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Report;
import com.bravelin.whd.ReportGroup;
import com.bravelin.whd.Session;
import com.bravelin.whd.ui.PluginSelectionComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ReportEditor extends PluginSelectionComponent {
	
	protected static Logger _logger = LoggerUtils.getLogger(ReportEditor.class);
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;

	private ReportDescriptor _prevReportDescriptor = null;
	public ReportGroup aReportGroup;
	private NSArray _reportGroups;

	
	public ReportEditor(WOContext context) {
        super(context);
    }

	public void deleteObject(Object object) {
		Report report = (Report)object;
		// Soft delete: the report keeps its row with the deleted flag set to 1, and only its own
		// editing context is saved.
		report.setDeleted(new Integer(1));
		
		report.editingContext().saveChanges();
	}
	
	protected void checkFirstView() {
		// Read before super.checkFirstView runs, so the cache reset follows the binding's value on
		// entry.
		boolean isFirstView = Boolean.TRUE.equals(valueForBinding("firstView"));
		super.checkFirstView();
		if (isFirstView) {
			_reportGroups = null;
			setValueForBinding(Boolean.FALSE, "firstView");
		}
    }
	
	protected String requiredValuesMissingMessage() {
		String msg = null;
		
		if (true == MDSUtils.isEmptyOrNullString(report().name())) {
			msg = "Please provide a report name.";
		}

		// Null means nothing required is missing.
		return msg;
	}
	
	public Report report() {
		return (Report)selectedObject();
	}
	
    public String pluginSelectionTabName() {
	    return "Report Basics";
    }

	public NSArray reportGroups() {
		if (_reportGroups == null) {
			NSMutableArray reportGroups = new NSMutableArray();
			Enumeration objEnum = ((Session)session()).reportGroupArray().objectEnumerator();
			while (objEnum.hasMoreElements()) {
				ReportGroup aReportGroup = (ReportGroup)objEnum.nextElement();
				if (true == aReportGroup.isVisibleToUser(((Session)session()).currentTech())) {
					reportGroups.addObject(aReportGroup);
				} else if (true == MDSUtils.eoEqualsEo(report().reportGroup(), aReportGroup)) {
					reportGroups.addObject(aReportGroup);
				}
			}
			_reportGroups = reportGroups;
		}
		return _reportGroups;
	}

    public NSArray getPluginDescriptors() {
	    return ReportRegistry.getDefaultInstance().getDescriptorsForPreference(report().subscriber().preference());
    }
}
