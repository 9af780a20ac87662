/*
 * Builds the tab labels for the reports section from the current tech's permissions and the
 * session's translation dictionary, and tells the page which tab position holds survey results.
 * The label list is built once per component and reused; switchedTabs marks the next render as a
 * first view and returns null so the same page is shown again.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

/*  Tabbed container for the reports section: reports, report groups, report schedules
 * and survey results, depending on the current tech's permissions.
 */
public class ReportManager extends ERXComponent
{
	public int selectedTabIndex;
	public String selectedTabName;
	
	public ReportManager (WOContext aContext) { super(aContext); }
	
	public NSDictionary translationDict = ((Session)session()).translationDict();
	public Tech currentTech = ((Session)session()).currentTech();
	public boolean isFirstView = true;
	
	public WOComponent switchedTabs()
	{
		isFirstView = true;
		return null;
	}
	private NSMutableArray<String> _tabs;
	public NSArray<String> tabs()
	{
		// Built on the first call only, so permission changes later in this component's life leave
		// the tabs as they were.
		if (_tabs == null)
		{
			_tabs = new NSMutableArray<String>();
			// Comparing Integer 1 against the permission leaves the tab out when the permission is
			// null or any other value.
			if (new Integer(1).equals(currentTech.reportView()))
				_tabs.addObject((String) translationDict.valueForKey("lbl.reports"));
			if (new Integer(1).equals(currentTech.reportEdit()))
			{
				_tabs.addObject((String)translationDict.valueForKey("lbl.reportGroups"));
				_tabs.addObject((String)translationDict.valueForKey("lbl.reportSchedules"));
			}
			if (new Integer(1).equals(currentTech.surveyResultsView()) && !((Session) session()).aPreference().isLite())
				_tabs.addObject((String)translationDict.valueForKey("lbl.surveyResults"));
		}
		return _tabs;
	}
	
	public int surveyResultsIndex()
	{
		// With edit rights and the reports tab shown, the order is reports, groups, schedules,
		// surveys, so surveys sit at 4 counting from 1; without edit rights it is reports,
		// surveys, giving 2.
		return (new Integer(1).equals( currentTech.reportEdit() ) ? 4 : 2);
	}
	
	
}
