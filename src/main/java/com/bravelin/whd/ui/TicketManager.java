package com.bravelin.whd.ui;

import com.bravelin.util.ResettableComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

/**
 * Manages the tabs for viewing and editing a ticket.
 */
 public class TicketManager extends ERXComponent {

	public int selectedTabIndex;
	public String selectedTabName;
	
     public TicketManager(WOContext context) {
        super(context);
    }

     /**
      * Starts TRUE and onTabSwitch sets it back to TRUE; nothing in this class sets it to FALSE.
      */
     public Boolean isFirstView = Boolean.TRUE;
     
/**
 * The following action is called when switching between tabs.
 * It sets the isFirstView Variable to TRUE. 
 */
     public WOComponent onTabSwitch()
     {
    	 this.isFirstView = Boolean.TRUE;
    	 return null;
     }
     
     public ResettableComponent currentResettableComponent;

}
