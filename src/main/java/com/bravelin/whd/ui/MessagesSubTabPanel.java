/*
 * Shows a view-messages tab and, only when the current tech has the create-message flag, a second
 * create tab; the tab bar itself is shown only when both tabs exist.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

 /**
  * Displays tabs for reading and creating messages.
  */
public class MessagesSubTabPanel extends ERXComponent {
    /**
     * Read once when the component is built, so this instance keeps the tech it started with.
     */
    public Tech currentTech = ((Session)session()).currentTech();
    public NSDictionary translationDict = ((Session)session()).translationDict();
    public int selectedTabIndex;
    public String selectedTabName;

	public MessagesSubTabPanel(WOContext context) {
        super(context);
    }
    
    /**
     * Returning false stops bindings from being copied into or out of these fields automatically.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
 
    private NSMutableArray<String> _tabs;
    
    public NSArray<String> tabs() {
    	//  tab headers; the create tab only when the tech may create messages
    	if (_tabs==null) {
    		_tabs = new NSMutableArray();    		
    		_tabs.addObject((String)translationDict.objectForKey("lbl.viewMessages"));
    		if (currentTech.techMessageCreateBoolean())
    			_tabs.addObject((String)translationDict.objectForKey("lbl.createMessages"));
    	}
    	return _tabs;
    }
        
    public boolean showTabs() {
    	// A count of one means only the view tab exists, so no tab bar is needed.
    	return (tabs().count()==2);
    }

}
