/*
 * Renders the panel for an MDSLargeListPopUpButton as a searchable, batched list of links.
 * initialize() has to run first: it parses selectionIdx and fetches the button's cache dictionary
 * by cacheKey. appendToResponse then takes the button component from that dictionary and reads
 * list, label, title and escaping settings through its bindings. Each item is wrapped with its
 * label and title, the wrappers go into a lazily built display group batched by the current user's
 * items-per-page preference, and applyFilter narrows that group by the search text. Each row links
 * to set_selection with the item's list index and label.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.ajax.AjaxUtils;
import er.extensions.components.ERXComponent;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSLargeListPopUpButtonPanel extends ERXComponent {
  
  private static Logger _logger = LoggerUtils.getLogger(MDSLargeListPopUpButtonPanel.class);
  /*
     * bindings
     */
  public String id;
  
  /*
     * Context cache bindings
     */
  public String cacheKey;
  /**
   * Parsed in initialize; -1 means no selection.
   */
  public String selectionIdx;
  public String formName;
  
  /*
     * Iteration variables
     */
  public Boolean escapeHtml;
  public Boolean escapeHtmlReturnString;
  public String searchFilter;
  public NSArray maxDisplay;
  /**
   * The row being rendered; hrefForItem, highlightedSearchResultsItemDisplayString and
   * isItemSelected read it.
   */
  public ObjectWrapper anObjectWrapper;
  public RowColorGenerator rowColorGenerator = new RowColorGenerator();  

  /*
     * Private variables
     */
  private NSDictionary _contextCache;
  private int _selectionIdx;
  private NSArray _objectWrappers;
  private String _noSelectionString;
  private String _noSelectionReturnString;
  /**
   * The button registered in the cache; every binding lookup goes through it.
   */
  private WOComponent _component;
  
  private WODisplayGroup _listDG;
  private NSArray _list;
  private Object _selectedItem;

  /********************************************************************/
  /**
    * Wraps a list item together with its label and title, so the display
    * group can filter on the label.
    */
  public static class ObjectWrapper {
    public Object object;
    public Object label;
    public Object title;
    
    public ObjectWrapper(Object object, Object label, Object title) {
      this.object = object;
      this.label = label;
      this.title = title;
    }
    
    public String toString() {
      return this.label.toString();
    }
  }
  
  public boolean synchronizesVariablesWithBindings() { return false; }
  
  public void initialize()
  {
	  // Clears the lazily built values so they are rebuilt from the current button's bindings.
	  this._objectWrappers=null;
	  this._listDG=null;
	  this._list=null;

	  // parse the selection index and look up the button's context cache
	  this._selectionIdx = Integer.parseInt(this.selectionIdx);
	  // Creates an empty dictionary if the key is unknown, in which case appendToResponse finds no
	  // component.
	  this._contextCache = MDSLargeListPopUpButton.cacheForContext(this.cacheKey);
  }

  public NSArray objectWrappers() {
    // The button's item binding is set before displayString and title are read, so each label
    // matches its item. Wrappers keep list order, so wrapper indexes equal list indexes.
    if(_objectWrappers==null) {
      NSMutableArray objectWrappers = new NSMutableArray();
      Enumeration objEnum = _list().objectEnumerator();
      while(objEnum.hasMoreElements()) {
	Object item = objEnum.nextElement();
	_component.setValueForBinding(item,MDSLargeListPopUpButton.ItemKey);
	Object displayString = _component.valueForBinding(MDSLargeListPopUpButton.DisplayStringKey);
	Object titleTag = _component.valueForBinding(MDSLargeListPopUpButton.TitleTagKey);
	objectWrappers.addObject(new ObjectWrapper(item,displayString,titleTag));
      }
      
      _objectWrappers = objectWrappers;
    }
    return _objectWrappers;
  }
  
  /********************************************************************/
  public MDSLargeListPopUpButtonPanel(WOContext context) {
	    super(context);
	    // Fixed page-size choices offered to the template.
	    maxDisplay = new NSArray(new Integer[] {new Integer(25),new Integer(50),new Integer(100)});
	}

  /********************************************************************/
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Requires initialize to have run and the button to have registered under this cacheKey.
    _component = (WOComponent)_contextCache.objectForKey(MDSLargeListPopUpButton.ComponentKey);
    escapeHtml = (Boolean)_component.valueForBinding(MDSLargeListPopUpButton.EscapeHtmlKey);
    if ( escapeHtml == null ) {
      escapeHtml = new Boolean(true);
    }
    escapeHtmlReturnString = new Boolean(true);
    
    /*
      * Sets the special case that nil selection is allowed
      */
    _noSelectionString = (String)_component.valueForBinding(MDSLargeListPopUpButton.NoSelectionStringKey);
    // A blank noSelectionString shows "[None]" in the list but returns "", with escaping of the
    // returned string turned off.
    if ( _noSelectionString != null && (_noSelectionString.trim().equals("")) ) {
      _noSelectionString = MDSLargeListPopUpButton.DefaultNoSelectionListItemString;
      _noSelectionReturnString = MDSLargeListPopUpButton.DefaultNoSelectionString;
      escapeHtmlReturnString = new Boolean(false);
    }
    
    
    super.appendToResponse(aResponse, aContext);
    
    // Added after the body is rendered; the script is placed in the page head.
    AjaxUtils.addScriptResourceInHead(aContext, aResponse, "Ajax", "prototype.js");
    
  }
  
  /********************************************************************/
  public WODisplayGroup listDG() {
    // Built once. When a selection exists, the batch that contains it is shown first.
    if(_listDG==null) {
      _listDG = new WODisplayGroup();
      _listDG.setObjectArray(objectWrappers());
      _listDG.setNumberOfObjectsPerBatch(_currentUserItemsPerPage());
      if (selectedObjectWrapper() != null) { 
        _listDG.selectObject(selectedObjectWrapper());
      }
      _listDG.displayBatchContainingSelectedObject();
    }
    return _listDG;
  }
  
  private NSArray _list() {
    if(_list==null) {
      NSArray list = (NSArray) _component.valueForBinding(MDSLargeListPopUpButton.ListKey);
      _list = list;
    }
    return _list;
  }
  
  public String noSelectionString() {
    return _noSelectionString;
  }
  
  public String noSelectionReturnString() {
    // Read fresh from the binding: null when unbound, "" when blank.
    String str = (String) _component.valueForBinding(MDSLargeListPopUpButton.NoSelectionStringKey);
    if ( str != null && str.trim().equals("") ) {
      str = MDSLargeListPopUpButton.DefaultNoSelectionString;
    }
    return str;
  }
  
  /********************************************************************/
  /*
     * Javascript link that selects the item by its list index and label.
     */
  public String hrefForItem() {
        // Example: item at index 4 with label O'Neil "Jr" gives javascript:set_selection(4,
        // 'O\'Neil &quot;Jr&quot;', true);
        String href = "javascript:set_selection("
            + _list().indexOfObject(this.anObjectWrapper.object)
            + ", '"
            + (this.anObjectWrapper.label.toString()).replaceAll("\\\\","\\\\\\\\").replaceAll("'","\\\\'").replaceAll("\"","&quot;")
            + "', true);";
    return href;
  }
  
  /********************************************************************/
  /**
   * Apply the search filter to the display group.
   * 
   * @return null
   */
  public WOComponent applyFilter() {
    // Uses _listDG directly, so listDG() must already have run. A null filter removes the
    // qualifier.
    if (this.searchFilter == null)
    {
      _listDG.setQualifier(null);
    }
    else
    {
      _listDG.setQualifier(_equalsOrLikeQualifier("label", this.searchFilter));
    }

    _listDG.updateDisplayedObjects();

    int maxItems = _currentUserItemsPerPage();
    
    // 0 means no user preference, so every object goes in one batch; for example, 340 objects give
    // a batch size of 340.
    if (maxItems == 0) {
      maxItems = _listDG.allObjects().count();
    }
     System.out.println(" Setting maxItems to: " + maxItems);
    _listDG.setNumberOfObjectsPerBatch(maxItems);
    
    return null;
  }
  
  /********************************************************************/
  public ObjectWrapper selectedObjectWrapper() {
    ObjectWrapper object = null; 
    // The index is applied to the wrappers, which keep list order.
    if ( _selectionIdx != -1 ) {
      object = (ObjectWrapper)objectWrappers().objectAtIndex(_selectionIdx);
    }
    return object;
  }
  
public Object selectedItem()
{
  // Cached after the first lookup.
  if (_selectedItem == null && _selectionIdx != -1)
  {
    _selectedItem = ((ObjectWrapper) objectWrappers().objectAtIndex(_selectionIdx)).object;
  }

  return _selectedItem;
}
  
  /********************************************************************/
  public String highlightedSearchResultsItemDisplayString() {
    Object label = this.anObjectWrapper.label;
    String labelStr = (label == null) ? "" : label.toString();
    
    if (Boolean.TRUE.equals(this.escapeHtml))
    {
      // Escaping happens before the <b> tags are inserted, so the tags stay markup. The match is
      // then found in the escaped text.
      labelStr = MDSUtils.escapeHTML(labelStr);
    }
    
    if (!MDSUtils.isEmptyOrNullString(this.searchFilter))
    {
      // Only the first case-insensitive match is bolded: label "Smithson" with filter "ith" gives
      // "Sm<b>ith</b>son".
      int startIdx = labelStr.toLowerCase().indexOf(this.searchFilter.toLowerCase());
      if (startIdx != -1)
      {
        //highlight the item in bold
        labelStr = labelStr.substring(0,startIdx) + "<b>" + labelStr.substring(startIdx, startIdx + this.searchFilter.length()) + "</b>" + labelStr.substring(startIdx + this.searchFilter.length());
      }
    }

    return labelStr;
  }
  
  /********************************************************************/
  public boolean isItemSelected() {
    boolean isSelected = false;

    // Compares identity, not equals.
    if (this.anObjectWrapper.object == selectedItem())
    {
      isSelected = true;
    }

    return isSelected;
  }
  
  /********************************************************************/
  public boolean isSelectionNull() {
    return (this._selectionIdx == -1);
  }
  
  /********************************************************************/
  /**
   * Builds a qualifier that matches the search field either by equality or case-insensitively
   * against the asterisked value (asterisk appended for values shorter than 3 characters,
   * wrapped in asterisks otherwise).
   * 
   * @param searchField
   * @param value
   * @return the or-qualifier
   */
  private static EOQualifier _equalsOrLikeQualifier(final String searchField, final String value)
  {
    NSMutableArray qualArray = new NSMutableArray();
    NSMutableArray args = new NSMutableArray();
    // Both qualifiers share these arguments, so the equality test also compares against the
    // asterisked value.
    args.addObject(searchField);
    String asteriskedValue = value;

    // a null value is left as is
    if(value!=null) {
      if (value.length() < 3)
      {
        asteriskedValue = MDSUtils.appendAsterisk(value);
      }
      else
      {
        asteriskedValue = MDSUtils.wrapWithAsterisks(value);
      }
    }
    _logger.debug("MDSLargeListPopupButtonPanel._equalsOrLikeQualifier(): search value = " + asteriskedValue);
    args.addObject(asteriskedValue);


    //Try to find the item with equality
    EOQualifier equalsQual = EOQualifier.qualifierWithQualifierFormat("%@ = %@", args);

    qualArray.addObject(equalsQual);
    EOQualifier likeQual = EOQualifier.qualifierWithQualifierFormat("%@ caseInsensitiveLike %@", args);

    qualArray.addObject(likeQual);
    return new EOOrQualifier(qualArray);
  }
  
  /********************************************************************/
  
  private int _currentUserItemsPerPage()
  {
    // Stays 0 when there is no current user or no preference; applyFilter turns 0 into the total
    // object count.
    int count = 0;
    
    if (((Session) session()).currentUser() != null)
    {
      //user isn't always available
      //return the user preference or no batching (count of all objects)
      if (((Session) session()).currentUser().itemsPerPageForLargeListPopups() != null)
      {
        count = ((Session) session()).currentUser().itemsPerPageForLargeListPopups().intValue();
      }
    }

    return count;
    
  }
  
}
