/*
 * Shows the home page's ticket tabs and keeps the last chosen tab in the current tech's preference
 * dictionary under one key. The constructor restores that tab, or falls back to the translated "my
 * tickets" label when none is stored. A render that shows a specific ticket narrows the choice to
 * the my or group tab for that one render. When the tab is saved, any ticket lock the session
 * holds is released first. The preference is then written through a private editing context, and
 * only when the value has changed.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResettableComponent;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.TicketLockManager;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Home page with the ticket tabs. The selected tab is remembered in the current tech's preferences.
 */
public class WHD extends ListComponent {
  
  public String componentName;
  public boolean viewSpecificTicket = false;
  
  private static final String _SELECTED_TAB_PREFDICT_KEY = "HOME";
  
  public ResettableComponent currentResettableComponent;

  /**
   * The translated label fields run as instance initializers after super() and before this body,
   * so MY_TICKETS already holds its label when it is used below.
   */
  public WHD(WOContext context) {
    super(context);
    
    String homePref = (String) prefsDict.objectForKey(_SELECTED_TAB_PREFDICT_KEY);
    if (homePref == null) {
      _setSelectedTab(MY_TICKETS);
    }
    else {
      _setSelectedTab(homePref);
    }
  }
  
  private void _setSelectedTab(String name) {
    selectedTabName = name;
  }
  
  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    
    // Any stored tab other than my or group tickets, including none, is replaced by MY_TICKETS for
    // this render.
    if(viewSpecificTicket){
      String homePref = (String) prefsDict.objectForKey(_SELECTED_TAB_PREFDICT_KEY);
      if( ! (MY_TICKETS.equals(homePref) || GROUP_TICKETS.equals(homePref))) {
        _setSelectedTab(MY_TICKETS);
      }
      else {
        _setSelectedTab(homePref);
      }
    }
    
    super.appendToResponse(aResponse, aContext);
    // Reset after rendering, so the narrowing above applies only to the render in which the flag
    // was set.
    viewSpecificTicket = false;
    
  }
  
  /**
   * Translated tab labels.
   */
  private NSDictionary transDict = ((Session)session()).translationDict();
  public final String MY_TICKETS = transDict.objectForKey("lbl.myTickets").toString();
  public final String GROUP_TICKETS = transDict.objectForKey("lbl.groupTickets").toString();
  public final String RECENT_TICKETS = transDict.objectForKey("lbl.recentTickets").toString();
  public final String SEARCH_TICKETS = transDict.objectForKey("lbl.searchTickets").toString();
  
  private NSMutableDictionary _titlesDict = null; 
  /**
   * Built once per component and keyed by the translated tab labels; if two labels translate to
   * the same text, the later help message overwrites the earlier one.
   */
  public NSMutableDictionary titlesDict() {
    if(_titlesDict == null) {
      NSMutableDictionary translationDict = ((Session) session()).translationDict();
      _titlesDict = new NSMutableDictionary();
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.myTickets"), MY_TICKETS);
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.groupTickets"), GROUP_TICKETS );
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.recentTickets"), RECENT_TICKETS);
      _titlesDict.setObjectForKey(translationDict.objectForKey("helpMsg.home.searchTickets"), SEARCH_TICKETS);
    }
    return _titlesDict;
  }
  
  public NSArray tabs() {
   // This array order sets the order in which the tabs are listed.
   return new NSArray(new String []{MY_TICKETS, GROUP_TICKETS,SEARCH_TICKETS,RECENT_TICKETS});
  }
  
  public boolean disableMessagesLink() {
    return !currentTech.techMessageCreateBoolean();
  }

  /**
   *  Editing context and local tech used to save the selected tab preference.
   */
  
  private EOEditingContext _selectedTabEc = null;
  private Tech _localInstanceOfCurrentTech = null;
  
  /**
   * Returns null, so WebObjects renders the current page again.
   */
  public WOComponent saveSelectedTab() {
    removeTicketLock();
    
    // The editing context and the tech copy held in it are made on the first save and reused, so
    // later saves go through the same context.
    if (_selectedTabEc == null) {
      _selectedTabEc = MDSEditingContext.newEditingContext("SelectedTabEc");
      _localInstanceOfCurrentTech = MDSUtils.localInstanceOfObject(_selectedTabEc, currentTech);
    }
    
    String key = _SELECTED_TAB_PREFDICT_KEY;
    String value = selectedTabName;
    // Example: stored "My Tickets" and selected "Group Tickets" gives a write and a save; equal
    // values skip the database entirely.
    if (prefsDict.objectForKey(key) == null || !((String) prefsDict.objectForKey(key)).equals(value)) {
      prefsDict.setObjectForKey(value, key);
      _localInstanceOfCurrentTech.updateSubOptionPrefs(prefsDict);
      _selectedTabEc.saveChanges();
    }

    currentResettableComponent = null;    
    
    return null;
  }
  
  protected void removeTicketLock() {
    // Every Throwable is caught and logged, so a failed unlock never stops the tab save; the
    // session's current ticket is cleared only when removal succeeds.
    try { 
      //remove lock on ticket
      TicketLockManager.removeTicketLockForSession(
          (EOObjectStoreCoordinator)ec().rootObjectStore(), 
          ((Session)session()).activeSessionRecord(),
          ((Session)session()).currentTicket());
      ((Session)session()).setCurrentTicket(null);
    }
    catch (Throwable e) {
      _logger.error("Unable to remove lock for ticket.", e);
    }
  }  

}
