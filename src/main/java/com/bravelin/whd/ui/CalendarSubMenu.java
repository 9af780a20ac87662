/*
 * Builds the calendar sub-menu's tab labels from the session's translation dictionary, adding the
 * tech-groups tab only when the current tech has at least one group.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

/**
 * Tab sub-menu for the calendar pages.
 *
 */

public class CalendarSubMenu extends ERXComponent {

    /** Creates a new instance of CalendarSubMenu */
    public CalendarSubMenu(WOContext aContext) {
        super(aContext);
    }

	/**
	 * Fetched once from the session while the component is being constructed.
	 */
	public NSDictionary translationDict =
		((Session)session()).translationDict();

	public int selectedTabIndex;
	public String selectedTabName;
	private NSMutableArray<String> _tabs;

	public NSArray<String> tabs(){

		// Built on first call and then cached, so later changes to the tech's groups don't alter
		// the tabs.
		if(_tabs == null){
			_tabs = new NSMutableArray();

			_tabs.addObject(
				(String)translationDict.valueForKey("lbl.techs")
				);

		
			if(((Session)session()).currentTech().techGroups().count() > 0){
				_tabs.addObject(
					(String)translationDict.valueForKey("lbl.techGroups")
					);
			}
		}
		return _tabs;
	}

    
}
