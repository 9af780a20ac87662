/*
 * Renders a pop-up style selection control for a large list and hands the list over to a separate
 * panel through a shared static cache. On each render it computes the zero-based index of its
 * enclosing form, registers itself in a per-key dictionary under the key built from session ID,
 * context ID and element ID, and resolves the selected index and the initial label from its
 * bindings. MDSLargeListPopUpButtonPanel later looks up the same dictionary to reach this
 * component's bindings. When the form is submitted, the posted index is mapped back to a list
 * element, written to the selection binding, and the cache entry is dropped.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class MDSLargeListPopUpButton extends ERXComponent {
  
  protected static Logger _logger = LoggerUtils.getLogger(MDSLargeListPopUpButton.class);
  /*
     * Binding keys and default values
     */
  public static final String ListKey = "list";
  /**
   * Binding names, shared with MDSLargeListPopUpButtonPanel, which reads these same keys through
   * the component it finds in the cache.
   */
  public static final String SelectionKey = "selection";
  public static final String ItemKey = "item";
  public static final String NameKey = "name";
  public static final String DisplayStringKey = "displayString";
  public static final String NoSelectionStringKey = "noSelectionString";
  public static final String EscapeHtmlKey = "escapeHTML";
  public static final String ComponentKey = "component";
  public static final String OnChangeKey = "onChange";
  public static final String TitleTagKey = "title";  

  /**
   * Used as both the label and the returned value when the noSelectionString binding is blank; the
   * panel shows DefaultNoSelectionListItemString in that case instead.
   */
  public static final String DefaultNoSelectionString = "";
  public static final String DefaultNoSelectionListItemString = "[None]";
  
  /**
   * Set in appendToResponse, either from noSelectionString or from the displayString binding of
   * the selected item.
   */
  public Object initialSelectionString;
  public Boolean escapeHtml;
  
  /*
     * Private variables
     */
  private String _inputFieldName;
  private String _popupVarname;
  private String _elementId;
  /**
   * Stays -1 until appendToResponse computes the form index.
   */
  private int _formCount = -1;
  private String _cacheKey;
 
  /**
   * showJavaScriptImport looks for this text in the response written so far.
   */
  public String sharedJavaScriptHasBeenWrittenFlag = "__MDSLargeListPopUpButton_sharedJavaScript__";
    
    public boolean synchronizesVariablesWithBindings() { return false; }
        
    public MDSLargeListPopUpButton(WOContext aContext) {
      super(aContext);
    }
    
    /********************************************************************/
    /*
     * Static cache
     */
    private static NSMutableDictionary _contextCache = new NSMutableDictionary();
    
    /**
     * Synchronized on the class, like the removal in takeValuesFromRequest, so creating and
     * removing entries cannot interleave. On a miss it creates and stores an empty dictionary, so
     * the result is never null.
     */
    public synchronized static NSMutableDictionary cacheForContext(String contextKey) {
      NSMutableDictionary cache = (NSMutableDictionary) _contextCache.objectForKey(contextKey);
      if(cache==null) {
        cache = new NSMutableDictionary();
        _contextCache.setObjectForKey(cache, contextKey);
      }
      return cache;
    }
    
    /********************************************************************/
    /*
     * Cache key
     */
    public static String cacheKeyForContextAndElementId(WOContext aContext,String elementId) {
      // For example, session "abc", context "3" and element "0.1.5" give "abc_3_0.1.5". This needs
      // a session to exist.
      return aContext.session().sessionID() + "_" + aContext.contextID() + "_" + elementId;
    }
    
    /********************************************************************/
    String _name;
    /**
       * Get selectedObjectIndex from the request and remove our context from the cache, it's not 
       * needed anymore.
       */
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
      // Recorded before the superclass call so that popupID and the other element-based names work
      // during this phase.
      _elementId = aContext.elementID();
      super.takeValuesFromRequest(aRequest,aContext);
      
      /*
	 * Update binding
	 */
      if ( _selectedObjectIndex == -1 ) {
        setValueForBinding(null, SelectionKey);
      }
      else {
        NSArray list = (NSArray) this.valueForBinding("list");
        this.setValueForBinding(list.objectAtIndex(this._selectedObjectIndex), "selection");
      }
      
      /*
	 * Remove from contextCache
	 */
      synchronized (MDSLargeListPopUpButton.class) {
        // _cacheKey is the key stored by the last appendToResponse on this instance.
        if ( _cacheKey != null ) {
          _contextCache.removeObjectForKey(_cacheKey);
        }
      }
    }
    
    public String popupID() {
      return "popup_" + _elementId;
    }
    public String updateContainerID() {
      // Dots become underscores, so "0.1.5" gives "container_0_1_5"; popupID keeps the dots.
      return "container_" + _elementId.replace('.','_');
    }
    
    /********************************************************************/
    public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
      return super.invokeAction(aRequest, aContext);
    }
    
    /********************************************************************/
    /**
     * Finds its own form index (complains if not inside a form), registers itself in the
     * context cache and sets the initial selection index and string.
     */
    public void appendToResponse(WOResponse aResponse,
                                 WOContext aContext)
    {
        
      // Runs first, so a component outside a form throws before anything is cached.
      _formCount = formCount(aContext);
      
      _elementId = aContext.elementID();
      
      /*
	* Add ourselves to the local cache
	*/
      
      _name = null; // reset
      // Registers this component under "component" so the panel request carrying this key as
      // cacheId can reach its bindings.
      _cacheKey = cacheKeyForContextAndElementId(aContext,this._elementId);
      NSMutableDictionary contextCache = cacheForContext(_cacheKey);
      contextCache.setObjectForKey(this,ComponentKey);
      
      /*
	* Resolve selection & initial string
	*/
      Object selection = valueForBinding(SelectionKey);
      NSArray list = (NSArray)valueForBinding(ListKey);
      escapeHtml = (Boolean)valueForBinding(EscapeHtmlKey);
      // escapeHTML defaults to true when it is unbound.
      if ( escapeHtml == null ) {
        escapeHtml = new Boolean(true);
      }

      if ( selection == null ) {	
        String noSelectionString = (String) valueForBinding(NoSelectionStringKey);
        if ( noSelectionString != null ) {
          // A blank noSelectionString becomes "" and turns escaping off; any bound value means
          // nothing is preselected (index -1).
          if ( noSelectionString.trim().equals("") ) {
            noSelectionString = DefaultNoSelectionString;
            escapeHtml = new Boolean(false);
          }
          initialSelectionString = noSelectionString;
          this._selectedObjectIndex = -1;
        }
        else if ( list.count() > 0 ) { // let's just select first element...
          // item is set before displayString is read so that the label belongs to the first
          // element.
          setValueForBinding(list.objectAtIndex(0),ItemKey);
          initialSelectionString = valueForBinding(DisplayStringKey);
          this._selectedObjectIndex = 0;
        }
        else {
          initialSelectionString = DefaultNoSelectionString;
          this._selectedObjectIndex = -1;
        }
      }
      else {
        if (selection instanceof EOEnterpriseObject)
        {
          this._selectedObjectIndex = MDSUtils.indexOfEo(list, (EOEnterpriseObject) selection);
        }
        else
        {
          // The index is -1 when the selection is not in the list, and then item is left
          // unchanged.
          this._selectedObjectIndex = list.indexOfObject(selection);
        }
        
	  if ( this._selectedObjectIndex >= 0 ) {
            setValueForBinding(list.objectAtIndex(this._selectedObjectIndex),ItemKey);
        }
        
	  initialSelectionString = valueForBinding(DisplayStringKey);
      }
      
      super.appendToResponse(aResponse, aContext);
    }
    
    public String onChange() {
      String onChange = (String)valueForBinding(OnChangeKey);
      if ( onChange != null ) {
        // point "this." references and bare submit() calls at the underlying select element
        onChange = onChange.replaceAll("(?s)(?i)this\\.", "this.selectObj.");
        // Only a submit( at the start of a line, with at most one non-dot character and whitespace
        // before it, is rewritten. "submit();" becomes "this.selectObj.form.submit();".
        onChange = onChange.replaceAll("(?s)(?i)(?m)(^[^\\.]??\\s*)submit\\s*\\(","$1this.selectObj.form.submit(");
      }
      return onChange;
    }
    
    public String inputFieldName() {
      // Cached until the next appendToResponse resets _name. The default is derived from the
      // element ID.
      if ( _name == null ) {
        _name = (String) valueForBinding(NameKey);
        if ( _name == null ) {
          _name = "MDSLargeListPopUpButton_selection_"+_elementId.replace('.','_');
        }
      }
      return _name;
    }
    public String popupVarName() {
      return "MDSLargeListPopUpButton_" + _elementId.replace('.','_');
    }
    
    /**
     * Return pre-computed form index.
     */
    public String currentFormIndex() {
      return String.valueOf(_formCount);
    }
    
    public boolean showJavaScriptImport() {
      return context().response().contentString().indexOf(sharedJavaScriptHasBeenWrittenFlag) == -1;
    }
    
    /********************************************************************/
    /**
     * Shortens a string to the given length, ending it with "...".
     * @param str
     * @param length
     * @return the shortened string
     */
    public static String shrinkStringToLength(String str, int length) {
      // For example, ("abcdefghij", 6) gives "abc...", which is 6 characters. Lengths of 3 or
      // less, and strings no longer than length, come back unchanged.
      if ( length > 3 && str.length() > length ) {
        str = str.substring(0, length - 3);
        str = str + "...";
      }
      return str;
    }
    
    public String popupActionURL() {
      WOContext aContext = context();
      NSMutableDictionary query
        = new NSMutableDictionary();
      // The key is rebuilt from the current context, so it matches the registered entry only when
      // called in the same context as appendToResponse.
      query.setObjectForKey(cacheKeyForContextAndElementId(aContext,this._elementId),"cacheId");
      return aContext.directActionURLForActionNamed("MDSLargeListPopUpButtonActions/popup", query);
    }
    
    // index of the current form, counted from the forms already written to the response
    private int formCount(WOContext aContext) {
      if(!aContext.isInForm()) {
        throw new RuntimeException("MDSLargeListPopUpButton component must be inside a form.");
      }
      // Counts "<form" occurrences in the lower-cased output so far. Because the enclosing form's
      // tag is already written, count minus one is its index: with one earlier form plus the open
      // one, this returns 1.
      String contentString = aContext.response().contentString().toLowerCase();
      int nextFormIdx;
      int formCount = -1;
      do {
        nextFormIdx = contentString.indexOf("<form");
        if(nextFormIdx!=-1) {
          formCount++;
          // Skips past the five characters just matched so the next search finds the following
          // form.
          contentString = contentString.substring(nextFormIdx + 5);
        }
      }
      while(nextFormIdx!=-1);
      return formCount;
    }

  /**
   * Dynamically bound to actual variable
   */
  private int _selectedObjectIndex;
  /**
   * Exposed as a string for binding; the setter maps null to -1, and a non-numeric value makes
   * parseInt throw NumberFormatException.
   */
  public String selectedObjectIndex()
  {
    return String.valueOf(_selectedObjectIndex);
  }

  /**
   * Dynamically bound to actual variable
   */
  public void setSelectedObjectIndex(final String value)
  {
    if (value == null)
    {
      _selectedObjectIndex = -1;
    }
    else
    {
      _selectedObjectIndex = Integer.parseInt(value);
    }
  }

}
