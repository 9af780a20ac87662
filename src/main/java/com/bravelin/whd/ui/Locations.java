/*
 * Supplies the tab labels and per-tab help titles for a list page that covers locations and,
 * optionally, departments, all built from the session's translation dictionary. The four label
 * strings are computed once per instance and serve both as tab entries and as keys into the titles
 * dictionary, so a tab and its help title share one string. The tab list is cached but dropped
 * before each render, while the titles dictionary, once built, is kept for the component's life.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

public class Locations extends ListComponent
{
    public String componentName;

    public boolean allLocations;
    public boolean newLocation;

//============= Constructor(s) =============
    public Locations(WOContext context)
    { super (context); }


    /**
     * Dropping the cached tabs makes tabs() rebuild them during this render, so a change to the
     * session's department setting or the tech's permission shows up on the next page.
     */
    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
        _tabs = null;
        super.appendToResponse(aResponse, aContext);
    }


    /**
     * Field initializers run right after the superclass constructor, so the translations are read
     * once here and a later language change does not alter these labels for this instance.
     */
    public final String LOCATION_LIST = locationListLbl();
    public final String LOCATION_GROUPS = locationGroupsLbl();
    public final String DEPARTMENT_LIST = departmentListLbl();
    public final String DEPARTMENT_GROUPS = departmentGroupsLbl();

    private NSMutableDictionary _titlesDict = null;
    public NSMutableDictionary titlesDict()
    {
        if (_titlesDict == null){
            NSMutableDictionary translationDict = ((Session)session()).translationDict();
            _titlesDict = new NSMutableDictionary();
            _titlesDict.setObjectForKey( translationDict.objectForKey("helpMsg.location.locationList"), LOCATION_LIST );
            _titlesDict.setObjectForKey( translationDict.objectForKey("helpMsg.location.locationList"), LOCATION_LIST );
            _titlesDict.setObjectForKey( translationDict.objectForKey("helpMsg.location.locationGroups"), LOCATION_GROUPS );
            _titlesDict.setObjectForKey( translationDict.objectForKey("helpMsg.location.departments"), DEPARTMENT_LIST );
            _titlesDict.setObjectForKey( translationDict.objectForKey("helpMsg.location.departmentGroups"), DEPARTMENT_GROUPS );
        }
        return _titlesDict;
    }
    
    private NSMutableArray _tabs = null;
    public NSMutableArray tabs()
    {  // security and department settings controlled here
        if (_tabs == null) {
            _tabs = new NSMutableArray();

            _tabs.addObject(LOCATION_LIST);
            _tabs.addObject(LOCATION_GROUPS);
            // The permission is compared with equals against Integer 1, so null or any other value
            // leaves out both department tabs.
            if (((Session)session()).useDepartments() && new Integer(1).equals(currentTech.departmentEdit()))  // only use Departments if enabled and the Tech has the Department Edit permission
            {
                _tabs.addObject(DEPARTMENT_LIST);
                _tabs.addObject(DEPARTMENT_GROUPS);
            }
        }
        return _tabs;
    }


//############### Code for dynamic naming of Headers/Tabs based on language translations ####################

        public String locationGroupsLbl() {
            // Concatenating onto an empty string turns a missing translation key into the text
            // null, giving for example "null Groups" instead of an exception.
            return "" + ((Session)session()).translationDict().objectForKey("lbl.location") + " Groups";
        }
        public String locationListLbl() {
            return "" + ((Session)session()).translationDict().objectForKey("lbl.location") + " List";
        }
        public String departmentListLbl() {
            return "" + ((Session)session()).translationDict().objectForKey("lbl.department") + " List";
        }
        public String departmentGroupsLbl() {
            return "" + ((Session)session()).translationDict().objectForKey("lbl.department") + " Groups";
        }

}
