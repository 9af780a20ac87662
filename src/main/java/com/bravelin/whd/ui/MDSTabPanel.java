package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ResettableComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.foundation.ERXArrayUtilities;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * MDSTabPanel - a component to display a tabbed panel.
 * 
 * @binding doSubmit	BOOLEAN	Send form data to server on switchtab action?  Defaults to FALSE.
 * @binding switchTabsAction	WOComponent	Custom action to be performed on switchTabs(), ala NavTabPanel.
 * @binding selectedTab	OBJECT	The value of the tab that is currently selected.  REQUIRED.
 * @binding tabs	Either a semicolon-delimited list of String objects or an NSArray of String objects  REQUIRED.
 * @binding tabNameKey	STRING	KeyPath to the value of each tab; defaults to "toString".
 * @binding currentResettableComponent	ResettableComponent  A component within a tab which will be reset before the tab is switched
 * @binding ecToRevertOnSwitch	EOEditingContext	An ec to revert upon tab switch
 * @binding showSelectedTabLink BOOLEAN Does the currently selected tab appear as a link? Defaults to FALSE.
 * @binding width    	INTEGER  Width of this panel's content.  Defaults to 600.
 * @binding disabledTabs BOOLEAN/Semicolon-delimited List of Boolean values  Are the tabs disabled?
 * @binding disabledTabIndexes List of Semicolon-delimited Integer values ("1-based")  Indexes of disabled tabs
 * @binding hideDisabledTabs BOOLEAN	Should disabled tabs be hidden?  Defaults to TRUE.
 * @binding selectedTabIndex	Number	Index of the selected tab.  Optional.
 * @binding drawerTabImageName == image file name of normal tab graphic.
 * @binding drawerTabUnselectedImageName == image file name of alternate tab graphic; defaults to drawerTabImageName.
 * @binding drawerComponentInstance Component instance to insert into drawer		
 */
public class MDSTabPanel extends MDSDynamicBindingsComponent {

    protected static Logger _logger = LoggerUtils.getLogger(MDSTabPanel.class);
    
    private static String _undefinedMarker = "UNDEFINED";
    
    /** ecToRevert binding (an EOEditingContext object). */
    private static final String _EC_TO_REVERT_ON_SWITCH_KEY = "ecToRevertOnSwitch";

    /** Used to estimate the width of the tab labels. */
    private static int AVG_PIXEL_WIDTH_PER_CHAR = 7;
    
    private static int DEFAULT_PANEL_WIDTH = 600;
    
    private Object _selectedTab;
    public Object currentTab; 
    private NSArray _tabs;
    private String _tabNameKey;
    public String bgcolor;
    private String _nonSelectedBgColor;
    private Number _width;
    
    private WOComponent _drawerComponentInstance;
    public WOComponent drawerComponentInstance()
    {
        if (_drawerComponentInstance == null) _drawerComponentInstance = (WOComponent)valueForBinding("drawerComponentInstance");
        return _drawerComponentInstance;
    }
    
    public boolean drawerIsOpen = false;
    
    private Boolean _disabledTabsBoolean;
    
    /**
     * List of Boolean values - Most likely parsed from a semicolon-delimited list
     * sent in some sort of HTML form.  Each value corresponds to the disabled state
     * found in the tab of the same integer index.
     */
    private NSArray _disabledTabsBooleans;
    
    /**
     * Array (of Integer objects OR values representing Integer objects) representing
     * the "1-based" index of any tabs which are disabled.
     */
    private NSArray _disabledTabIndexes;
    
    private Boolean _hideDisabledTabs;
    
    public MDSTabPanel(WOContext aContext) {
        super(aContext);
        _selectedTab = null;
        currentTab = null;
        _tabs = null;
        _tabNameKey = null;
        _width = null;
    }
    
    /**
     * Bindings are not pushed into fields automatically. Values are read through valueForBinding
     * and cached in fields, and only the explicit setValueForBinding calls write back, so each
     * cache must be cleared in appendToResponse.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Returning null redisplays the current page with the drawer state flipped.
     */
    public WOComponent toggleDrawer()
    {
    	drawerIsOpen = !drawerIsOpen;
    	return null;
    }
    
    private void _initDisabledTabs()
    {
        Object disabledTabs = valueForBinding("disabledTabs");
        
        // If disabledTabs is absent or a Boolean, only an explicit FALSE gives FALSE. When the
        // binding is absent the flag is TRUE, so every tab listed in disabledTabIndexes counts as
        // disabled.
        if ((disabledTabs == null) || (disabledTabs instanceof Boolean))
        {
            _disabledTabsBoolean = 
                Boolean.FALSE.equals(disabledTabs) ? Boolean.FALSE : Boolean.TRUE;
        }
        else if ((disabledTabs instanceof String) || (disabledTabs instanceof Number))
        {
            _disabledTabsBoolean = null;
            _disabledTabsBooleans = new NSMutableArray();
            
            String disabledTabsStr = disabledTabs.toString();
            
            // Parse disabledTabs if necessary...
            NSArray rawDisabledTabsArray = 
                MDSUtils.parseValuesFromDelimitedString(disabledTabsStr, null);
                
            Enumeration tabsEnum = rawDisabledTabsArray.objectEnumerator();
            while (tabsEnum.hasMoreElements())
            {
                String tabStr = (String)tabsEnum.nextElement();
                ((NSMutableArray)_disabledTabsBooleans).addObject(
                    (tabStr.equals("1") || (tabStr.toLowerCase().equals("true"))) ? Boolean.TRUE: Boolean.FALSE
                    );
            }
            
            // A single parsed value collapses into the one flag, which then applies to every
            // listed index.
            if (_disabledTabsBooleans.count() == 1)
            {
                _disabledTabsBoolean = (Boolean) _disabledTabsBooleans.objectAtIndex(0);
                _disabledTabsBooleans = null;
            }
        }
        else
        {
            // Any other binding type is rejected outright.
            throw new RuntimeException("INTERNAL ERROR: 'disabledTabs' binding (" + 
                disabledTabs + ") is of unrecognized type " + disabledTabs.getClass().getName());
        }
    }
    
    public String drawerTabImageName()
    {
    	return (String)valueForBinding("drawerTabImageName");
    }
    
    /**
     * Falls back to drawerTabImageName when no unselected image is bound.
     */
    public String drawerTabUnselectedImageName()
    {
    	String name = (String)valueForBinding("drawerTabUnselectedImageName");
    	
    	// If no value set then it should be the same as drawerTabImageName
    	if(name == null)
    	{
    		name = drawerTabImageName();
    	}
    	
    	return name;
    }
    
    private NSArray disabledTabIndexes()
    {
        if (_disabledTabIndexes == null)
        {
            Object indexes = valueForBinding("disabledTabIndexes");
            
            // A String is split into its index values. An absent binding yields an empty list, so
            // no tab is disabled by index.
            if (indexes != null)
            {
                if (indexes instanceof String)
                {
                    _disabledTabIndexes = 
                        MDSUtils.parseValuesFromDelimitedString((String)indexes, null);
                }
                else
                {
                    _disabledTabIndexes = (NSArray) indexes;
                }
            }
            else _disabledTabIndexes = NSArray.EmptyArray;
        }
        return _disabledTabIndexes;
    }
    
    public boolean hideDisabledTabs()
    {
        if (_hideDisabledTabs == null)
        {
            _hideDisabledTabs = (Boolean) valueForBinding("hideDisabledTabs");
            // Disabled tabs are hidden unless hideDisabledTabs is explicitly FALSE.
            if (_hideDisabledTabs == null) _hideDisabledTabs = Boolean.TRUE;
        }
        return _hideDisabledTabs.booleanValue();
    }
    
    public boolean isCurrentTabVisible()
    {
    	return _isTabVisible(currentTab);
    }
    
    public boolean _isTabVisible(Object tab)
    {
    	boolean isVisible = false;
    	
    	// A tab is visible when hiding is off or when the tab is not disabled.
    	if (!hideDisabledTabs() || (hideDisabledTabs() && (!_isTabDisabled(tab))))
            isVisible = true;
    	
    	return isVisible;
    }

    private boolean _isTabDisabled(Object tab)
    {
        boolean isDisabled = false;
        
        // Is it disabled?
        boolean isInDisabledList = false;
        
        int disabledListIndex = -1;
        
        int index = tabs().indexOfObject(tab);
        // A tab missing from tabs is logged and treated as enabled.
        if (index == -1)
        {
            _logger.error("INTERNAL ERROR: MDSTabPanel._isTabDisabled(): currentTab could not be found in tabs array. Returning false.");
        }
        else
        {    
            // Indexes are 1-based and matched by their String or Integer form, so the third tab is
            // looked up as "3" or 3.
            disabledListIndex = disabledTabIndexes().indexOfObject(String.valueOf(index + 1));
            if (disabledListIndex == -1) disabledListIndex = disabledTabIndexes().indexOfObject(Integer.valueOf(index + 1));
            if (disabledListIndex != -1)
            {
                if (_disabledTabsBoolean != null)
                {
                    isDisabled = _disabledTabsBoolean.booleanValue();
                }
                else
                {
                    if (_disabledTabsBooleans != null)
                    {
                        // disabledTabIndexes and disabledTabsBooleans are parallel lists. With
                        // indexes "2;4" and booleans "true;false", tab 2 is disabled and tab 4 is
                        // not.
                        Boolean isDisabledBoolean = 
                            (Boolean)_disabledTabsBooleans.objectAtIndex(disabledListIndex);
                        if (Boolean.TRUE.equals(isDisabledBoolean)) isDisabled = true;
                    }
                }
            }
        }
        return isDisabled;
    }
    
    
    public boolean isCurrentTabDisabled()
    {
    	return _isTabDisabled(currentTab);
    }
    
    /**
     * Optional dictionary containing custom String titles to be displayed on each tab.  
     * If not provided, the default tabNameKey will be shown.
     */
    private NSDictionary _titlesDict = null;
    public NSDictionary titlesDict()
    {
        if (_titlesDict == null)
        {
            _titlesDict = (NSDictionary) valueForBinding("titlesDict");
            if (_titlesDict == null) _titlesDict = NSDictionary.EmptyDictionary;
        }
        return _titlesDict;
    }
    
    public String titleForCurrentTab()
    {
        // The title is looked up by the tab object itself, and is null when the dictionary has no
        // entry for it.
        return (String) titlesDict().objectForKey(currentTab);
    }
    
    private Boolean _hideTabs = null;
    public Boolean hideTabs()
    {
        if (_hideTabs == null)
        {
            Boolean hideTabs = (Boolean) valueForBinding("hideTabs");
            if (hideTabs == null) hideTabs = new Boolean(false);
            _hideTabs = hideTabs;
        }
        return _hideTabs;
    }
    
    /**
     * If no tab is bound, the first visible tab is chosen and written back to the binding. This
     * requires at least one visible tab.
     */
    public Object selectedTab() {
        if (_selectedTab == null) {
            _selectedTab = valueForBinding("selectedTab");
            Object index = valueForBinding("selectedTabIndex");
            if (_selectedTab == null && index instanceof Number && ((Number) index).intValue() > 0 && ((Number) index).intValue() <= tabs().count()) {
                _selectedTab = tabs().objectAtIndex(((Number) index).intValue() - 1);
                setValueForBinding(_selectedTab, "selectedTab");
            }
            if (_selectedTab == null) {
                System.err.println("Selected tab is null. Visible tabs: " + visibleTabs());
                _selectedTab = visibleTabs().objectAtIndex(0);
                setValueForBinding(_selectedTab, "selectedTab");
            }
        }
        return _selectedTab;
    }
    
    /**
     * Returns a 1-based index, and an unknown selection counts as the first tab. For example, a
     * selected third tab gives 3.
     */
    public Number selectedTabIndex()
    {
        int index = tabs().indexOfObject(selectedTab());
        if (index == -1) index = 0;
        index++;
        
        return new Integer(index);
    }
    
    public String tabNameKey() {
        if (_tabNameKey == null) {
            _tabNameKey = (String)valueForBinding("tabNameKey");
            if (_tabNameKey == null) _tabNameKey = "toString";
        }
        return _tabNameKey;
    }
    
    public String selectedTabName() {
        return (String)NSKeyValueCodingAdditions.Utility.valueForKeyPath(selectedTab(), tabNameKey());
    }

    public String currentTabName() {
        return (String)NSKeyValueCodingAdditions.Utility.valueForKeyPath(currentTab, tabNameKey());
    }
    
    public boolean isTabSelected() {
        return selectedTab().equals(currentTab);
    }

    public NSArray visibleTabs()
    {
    	NSMutableArray visibleTabs = new NSMutableArray();
    	
    	Enumeration objEnum = tabs().objectEnumerator();
    	while (objEnum.hasMoreElements())
    	{
            Object tab = objEnum.nextElement();
            if (_isTabVisible(tab)) visibleTabs.addObject(tab);
    	}
    	
    	return visibleTabs;
    }
    
    public NSArray tabs() {
        if (_tabs == null) {
            Object tabsBinding = valueForBinding("tabs");
            if (tabsBinding == null) {
                tabsBinding = NSArray.EmptyArray;
            } else if (tabsBinding instanceof String) {
                // A String such as "A;B;C" is split on semicolons into three tabs.
                tabsBinding = MDSUtils.parseValuesFromSemicolonDelimitedString((String)tabsBinding, false);
            }
            if (!(tabsBinding instanceof NSArray)) throw new RuntimeException ("'tabs' binding must be semicolon-delimited String or NSArray");
            _tabs = (NSArray)tabsBinding;
        }
        return _tabs;
    }
    
    public boolean isFirstTab() {
        return currentTab.equals(tabs().objectAtIndex(0));
    }
    
    public boolean isLastTab() {
        // The first element of the reversed list is the last tab.
        return currentTab.equals(ERXArrayUtilities.reverse(tabs()).objectAtIndex(0));
    }
    
    public boolean previousTabActive() {
        if (this.isFirstTab()) return false;
        int index = tabs().indexOf(currentTab);
        Object previousTab = tabs().objectAtIndex(index - 1);
        return selectedTab().equals(previousTab);
    }

    public boolean nextTabActive() {
        if (this.isLastTab()) return false;
        int index = tabs().indexOf(currentTab);
        Object nextTab = tabs().objectAtIndex(index + 1);
        return selectedTab().equals(nextTab);
    }

    /**
     * Positions come from the full tabs list, including hidden tabs.
     */
    public boolean isAfterSelectedTab() {
        if (this.isFirstTab()) return false;
        return tabs().indexOf(currentTab) > tabs().indexOf(selectedTab());
    }

    public boolean isBeforeSelectedTab() {
        if (this.isLastTab()) return false;
        return tabs().indexOf(currentTab) < tabs().indexOf(selectedTab());
    }

    public boolean doSubmit() {
        boolean doSubmit = false;
        // Only Boolean.TRUE turns submitting on.
        if (Boolean.TRUE.equals(valueForBinding("doSubmit"))) {
            doSubmit = true;
        }
        return doSubmit;
    }
    
    private Boolean _showSelectedTabLink;
    public boolean showSelectedTabLink() 
    {
        if (_showSelectedTabLink == null) 
        {
            _showSelectedTabLink = (Boolean) valueForBinding("showSelectedTabLink");
            if (_showSelectedTabLink == null) _showSelectedTabLink = Boolean.FALSE;
        }
        return _showSelectedTabLink.booleanValue();
    }
    
    
    /**
     * The selected tab is rendered without a link unless showSelectedTabLink is set or a
     * resettable component is bound. Clicking the already-selected tab is what triggers a reset in
     * switchAction.
     */
    public boolean omitTabLink() {
        boolean omit;
        
        if (showSelectedTabLink())
            omit = false;
        else
            omit = currentTab.equals(selectedTab()) && !hasBinding("currentResettableComponent");
        return omit;
    }

    /**
     * Clicking the selected tab again resets currentResettableComponent and returns the page it
     * gives back. Any other click, or a reset with no component bound, runs switchTabsAction and
     * reverts ecToRevertOnSwitch.
     */
    public WOComponent switchAction() {
        boolean resetting = false;
        // If current tab is the selected tab, the resettable component (if there is one)
        // must be reset.
        if (currentTab.equals(_selectedTab))
        {
            resetting = true;
        }
        // _selectedTab must be updated before selectedTabIndex() is called, because that method
        // reads it through selectedTab().
        _selectedTab = currentTab;
        setValueForBinding(_selectedTab, "selectedTab");
        
        if(hasBinding("selectedTabIndex"))
        {
            setValueForBinding(selectedTabIndex(), "selectedTabIndex");
        }

        WOComponent nextPage = null;
        ResettableComponent resettableComponent = null;
        // Are we resetting?
        if (resetting)
        {
            resettableComponent = (ResettableComponent)valueForBinding("currentResettableComponent");
            if (resettableComponent != null)
            {
                _logger.debug("  Resetting resettable component...");
                nextPage = resettableComponent.resetComponent();
            }
            else
            {
                resetting = false;
            }
        }

        if (!resetting)
        {
            if (hasBinding("switchTabsAction") && (resettableComponent == null)) {
                nextPage = (WOComponent)valueForBinding("switchTabsAction");
            }
            // Reverting discards unsaved changes in that editing context. A real reset skips this
            // step.
            EOEditingContext ecToRevert = (EOEditingContext)valueForBinding(_EC_TO_REVERT_ON_SWITCH_KEY);
            if (ecToRevert != null) {
                _logger.debug("MDSTabPanel.switchAction(): ecToRevert binding provided.  Reverting ec...");
                ecToRevert.revert();
            } 
        }
        return nextPage;
    }
    
    public int contentColSpan() {
        // Extra column for the "padding" to the left and right of the tabs.
        return 2 + visibleTabs().count(); // The leftmost and rightmost contain "padding" as well as border
    }
    
    /**
     * This compares by identity, so currentTab must be the same instance held in tabs.
     */
    public boolean isLeftmostTab() {
        return currentTab == visibleTabs().objectAtIndex(0);
    }

    public boolean isRightmostTab() {
        return currentTab == visibleTabs().lastObject();
    }


    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Need to re-initialize these variables because they may have changed
        _showSelectedTabLink = null;
        _hideTabs = null;
        _tabs = null;
        currentTab = null;
        _selectedTab = null;
        _tabNameKey = null;
        _width = null;
        _disabledTabIndexes = null;
        _drawerComponentInstance = null;
        _titlesDict = null;
        _hideDisabledTabs = null;
        
        _initDisabledTabs();
        
        if(hasBinding("selectedTabIndex"))
        {
            setValueForBinding(selectedTabIndex(), "selectedTabIndex");
        }
        super.appendToResponse(aResponse, aContext);
    }
    
    public int spacerWidth()
    {
        // Fills whatever panel width the tab labels leave, and never goes below 0. For example,
        // the labels "Info" and "Details" take 56 + 77 = 133 pixels, leaving 467 of a 600-pixel
        // panel.
        return Math.max(0, width() - _tabsWidth());
    }
    
    private int _tabsWidth()
    {
        int width = 0;
        Enumeration objEnum = visibleTabs().objectEnumerator();
        while (objEnum.hasMoreElements())
        {
            Object tab = objEnum.nextElement();
            String tabLabel = 
                (String) NSKeyValueCodingAdditions.Utility.valueForKeyPath(tab, tabNameKey());
            // Each label is estimated at its length plus four characters, at 7 pixels per
            // character.
            width += (AVG_PIXEL_WIDTH_PER_CHAR * (tabLabel.length() + 4));
        }
        return width;
    }
    
    /**
     * @return Width of panel: Number 
     */
    public int width()
    {
        if (_width == null) {
            _width = (Number)valueForBinding("width");
            if (_width == null) _width = new Integer(DEFAULT_PANEL_WIDTH);
        }
        return _width.intValue();
    }


}
