/*
 * Renders a message viewer for the session's current tech, with two tab headers for new and all
 * messages taken from the session's translation dictionary. On its first render the selected tab
 * name is chosen by whether the current tech has unread messages. The initialized flag keeps later
 * renders from replacing the user's choice. Closing read messages works on a local copy of the
 * current tech in a private editing context, which is created lazily, reused for the component's
 * life and saved once after the loop.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Message;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/** Message viewer includes tabs and handles closing of read messages.
 */
public class MessageViewer extends ERXComponent {
    protected static Logger _logger = LoggerUtils.getLogger(MessageViewer.class);
    
    public Message message;
    /**
     * Labels are looked up here by key, so the tab names and selectedTabName hold translated text
     * rather than the keys themselves.
     */
    public NSDictionary translationDict = ((Session)session()).translationDict();
    public int selectedTabIndex;
    public String selectedTabName;
    public boolean initialized;  //  set to true in appendToResponse()

	public MessageViewer(WOContext context) {
        super(context);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	if (!initialized) {
        	// With zero unread messages the all-messages tab is picked; one or more picks the
        	// new-messages tab.
        	if (((Session)session()).currentTech().unreadMessages().count()==0)
        		selectedTabName = (String)translationDict.objectForKey("lbl.allMessages");
        	else
        		selectedTabName = (String)translationDict.objectForKey("lbl.newMessages");
        	initialized = true;
        }        
    	super.appendToResponse(aResponse, aContext);
    }        
    
    public Tech aTech() {
    	// Copies the session's tech into ec(), so relationship changes made through it are saved
    	// by ec().saveChanges().
    	return MDSUtils.localInstanceOfObject(ec(), ((Session)session()).currentTech());	
    }

    private NSMutableArray<String> _tabs;
    
    public NSArray<String> tabs() {
    	//  tab headers
    	if (_tabs==null) {
    		// Built once per component in a fixed order, new messages first and all messages
    		// second, which is the order selectedTabIndex counts against.
    		_tabs = new NSMutableArray();    		
    		_tabs.addObject((String)translationDict.objectForKey("lbl.newMessages"));
    		_tabs.addObject((String)translationDict.objectForKey("lbl.allMessages"));
    	}
    	return _tabs;
    }
        
    private EOEditingContext _ecCache = null;
    
    public EOEditingContext ec() {
    	if (_ecCache==null)
    		_ecCache = MDSEditingContext.newEditingContext("messageViewerEc");
    	return _ecCache;
    }
                      
    public boolean unreadTabSelected() {
    	return (selectedTabIndex==1);
    }
   
    public WOComponent deleteUnlockedMessages() {
    	//  closes all unlocked read messages visible to the current tech
    	
    	for (Message aMessage: aTech().visibleReadMessages()) {
    		// Locked messages are skipped and stay open; every other visible read message is added
    		// to the tech's closedMessages relationship on both sides.
    		if (!aMessage.isLocked())
    			aTech().addObjectToBothSidesOfRelationshipWithKey(aMessage, "closedMessages");
    	}
        try {
        	// A failed save is only logged, and null is returned either way, so the same page is
        	// redrawn.
        	ec().saveChanges();
        }
        catch (Exception ex) {
            _logger.error("Error deleting messages: "+ex);
        }    	
    	return null;
    }
     
}
