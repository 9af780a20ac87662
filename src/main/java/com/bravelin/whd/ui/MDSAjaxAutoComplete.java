/*
 * Renders a text field's jQuery autocomplete script and answers its suggestion queries.
 * appendToResponse writes the setup script, either embedding every display string (local mode) or
 * pointing the plugin at this component's Ajax action URL (remote mode). handleRequest serves
 * those remote queries by rewriting the value binding and returning matching display and selection
 * strings. setStringValue and stringValue map between typed text and a selected list object. Every
 * list read goes through the cached _list, which reset and handleRequest clear.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import er.ajax.AjaxComponent;
import er.ajax.AjaxUtils;
import er.extensions.foundation.ERXStringUtilities;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MDSAjaxAutoComplete extends AjaxComponent
{
  private static final long serialVersionUID = 1L;
  
  public static final String DROPDOWN_WIDTH_KEY =                "dropdownWidth";
  public static final String DELAY_MILLISECONDS_KEY =            "delayMilliseconds";
  public static final String ON_SELECT_KEY =                     "onSelect";
  public static final String DELIMITER_KEY =                     "delimiter";
  public static final String IS_LOCAL_KEY =                      "isLocal";
  public static final String DISABLED_KEY =                      "disabled";
  public static final String LIST_KEY =      	                 "list"; 
  public static final String VALUE_KEY =     	                 "value"; 
  public static final String ITEM_KEY =      	                 "item"; 
  public static final String DISPLAY_STRING_KEY =                 "displayString"; 
  public static final String SELECTION_STRING_KEY = 	         "selectionString"; 
  public static final String SELECTION_KEY =         	         "selection"; 

  /**
   * DOM id of the input, set on each awake; the script selects the field by it and handleRequest
   * reads the form value under the same key, so both need awake to have run.
   */
  public String fieldName;
  /**
   * Cached list binding; see list().
   */
  private NSArray<Object> _list;

  public MDSAjaxAutoComplete(WOContext context) {
    super(context);
  }

  @Override
  public void awake()
  {
	  super.awake();
	  fieldName = safeElementID()+"_field";
  }
  
  /**
   * Stateless instances are shared between uses, which is why reset must drop the cached list.
   */
  public boolean isStateless() {
	    return true;
	}

  @Override
  public void reset() {
	  super.reset();
	  _list = null;
  }
  
  @Override
  public boolean synchronizesVariablesWithBindings() {
	  // With no automatic syncing, every binding is read and written explicitly through
	  // valueForBinding and setValueForBinding.
	  return false;
  }

  @Override
  public void appendToResponse(WOResponse res, WOContext ctx) {
	super.appendToResponse(res, ctx);
    
    // A disabled field gets no script at all; a disabled binding must resolve to a Boolean or the
    // cast fails.
    boolean isDisabled = (hasBinding(DISABLED_KEY) && ((Boolean)valueForBinding(DISABLED_KEY)).booleanValue());
    
    if (!isDisabled) {
	    boolean isLocal = (hasBinding(IS_LOCAL_KEY) && ((Boolean)valueForBinding(IS_LOCAL_KEY)).booleanValue());
	    AjaxUtils.appendScriptHeader(res);
	    
	    StringBuffer script = new StringBuffer();

	    script.append("jQuery(function(){");
	    
	    // JavaScript regex matching any regex metacharacter; fnFormatResult uses it to escape the
	    // typed text before building a highlight pattern.
	    script.append("\nvar reEscape = new RegExp('(\\\\' + ['/', '.', '*', '+', '?', '|', '(', ')', '[', ']', '{', '}', '\\\\'].join('|\\\\') + ')', 'g');");
	    
	    script.append("\n  jQuery('#").append(fieldName).append("').autocomplete({");
	    
	    // The delimiter, onSelect and width bindings are written into the options object as raw
	    // JavaScript, not quoted, and each ends with a comma because lookup or serviceUrl always
	    // follows as the last option.
	    String delimiter = (String)valueForBinding(DELIMITER_KEY);
	    if (!MDSUtils.isEmptyOrNullString(delimiter)) {
	    	  script.append("\n    delimiter: ").append(delimiter).append(',');
	    }
	    
	    String onSelect = (String)valueForBinding(ON_SELECT_KEY);
	    if (!MDSUtils.isEmptyOrNullString(onSelect)) {
	    	  script.append("\n    onSelect: ").append(onSelect).append(',');
	    }

	    Integer delay = (Integer)valueForBinding(DELAY_MILLISECONDS_KEY);
	    if (delay != null) script.append("\n    deferRequestBy: ").append(delay).append(',');
	    
	    String dropdownWidth = (String)valueForBinding(DROPDOWN_WIDTH_KEY);
	    if (dropdownWidth != null) script.append("\n    width: ").append(dropdownWidth).append(',');

	    if (isLocal) {
	    	// local
		    String listJS = displayStringJsArray();
	    	// Local mode embeds the whole list as display strings, so the plugin filters in the
	    	// browser and never calls handleRequest.
	    	script.append("\n    lookup: ").append(listJS);
	    }
	    else {
	    	// remote
		    script.append("\n    fnFormatResult: function(value, data, currentValue) { ");
		    // Escaped input becomes a capturing group, e.g. "a.b" gives the pattern "(a\.b)", and
		    // each case-insensitive match in the suggestion is wrapped in strong tags.
		    script.append("\n      var pattern = '(' + currentValue.replace(reEscape, '\\\\$1') + ')';");
		    script.append("\n      var result = data.replace(new RegExp(pattern, 'gi'), '<strong>$1<\\/strong>');");
		    script.append("\n      return result;");
		    script.append("\n    },");
		    
		    String actionUrl = AjaxUtils.ajaxComponentActionUrl(ctx);
		    // Remote mode sends queries to the component action URL, which returns to
		    // handleRequest.
		    script.append("\n    serviceUrl: '").append(actionUrl).append("'");
	    }
	    
	    script.append("\n  });");
	    script.append("\n});");
	    
	     res.appendContentString( script.toString()
	    		);
	    
	    AjaxUtils.appendScriptFooter(res);
	}
    
   
  }
  
  String displayStringJsArray() { return listJs(false); }

  String selectionStringJsArray() { return listJs(true); }

  /**
   * Builds a JavaScript array literal from the list, e.g. items x and y give new Array(, then "x",
   * then "y", then ), each on its own line. For each element the item binding is pushed first,
   * then the text comes from displayString, falling back to the item binding's value and then to
   * the element; in selection mode selectionString is read with that text as its fallback.
   */
  String listJs(boolean getSelectionStringValues)
  {
	    StringBuffer js = new StringBuffer();
	    js.append("new Array(");
	    NSArray<Object> list = list();
	    int max = list.count();
	    String cnt = "";
	    boolean hasItem = hasBinding(ITEM_KEY);
	    for (int i = 0; i < max; i++) {
	      Object ds = list.objectAtIndex(i);
	      if(i > 0) js.append(",");
	      js.append("\n\"");
	      
	      if (hasItem) setValueForBinding(ds, ITEM_KEY);
	      
	      Object displayValue = valueForBinding(DISPLAY_STRING_KEY, valueForBinding(ITEM_KEY, ds));
	      if (getSelectionStringValues) displayValue = valueForBinding(SELECTION_STRING_KEY, displayValue);
	      // Escaping keeps quotes, newlines or a closing script tag in a value from ending the
	      // string literal or the script block.
	      js.append(escapeJs(displayValue.toString()));
	      js.append(cnt);
	      js.append("\"");
	    }
	    js.append(")");
	    return js.toString();
  }

  // Escapes a value for use inside a quoted JavaScript string literal.
  private static String escapeJs(String value) {
	  if (value == null) return null;
	  return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
			  .replace("\n", "\\n").replace("\r", "\\r").replace("</", "<\\/");
  }
  
  /**
   * Read lazily at most once between clears, so a list binding that depends on the value binding
   * is evaluated after that value is set.
   */
  private NSArray<Object> list() {
	  if (_list == null) {
		  // The list is read once per use and cleared in reset. handleRequest clears it so each query re-reads the
		  // binding after the value has changed.
		  _list = (NSArray<Object>)valueForBinding(LIST_KEY);
	  }
	  return _list;
  }
  
  protected void addRequiredWebResources(WOResponse res)
  {
	  boolean isDisabled = (hasBinding(DISABLED_KEY) && ((Boolean)valueForBinding(DISABLED_KEY)).booleanValue());
	  if (!isDisabled) {
		  addScriptResourceInHead(res, "/helpdesk/js/jquery.min.js");
		  addScriptResourceInHead(res, "/helpdesk/js/jquery.autocomplete-min.js");

		  // noConflict releases the $ alias, which is why the generated script calls jQuery
		  // explicitly.
		  AjaxUtils.addScriptCodeInHead(res, context(), "jQuery.noConflict();");
	  }
  }
  
  /**
   * With a selection binding, the text comes from the display string (after pushing the selection
   * into item) or else from the selection's string form, and a null selection gives null; without
   * one, the value binding is returned as is.
   */
  public String stringValue() {
	    String strValue = null;
	    if (hasBinding(SELECTION_KEY)) {
	      Object selection = valueForBinding(SELECTION_KEY);
	      if (hasBinding(DISPLAY_STRING_KEY)) {
	        setValueForBinding(selection, ITEM_KEY);
	        strValue = displayStringForValue(valueForBinding(VALUE_KEY));
	      } else {
	        if (selection != null) {
	          strValue = String.valueOf(selection);
	        }
	      }
	    } else if (hasBinding(VALUE_KEY)) {
	      strValue = (String) valueForBinding(VALUE_KEY);
	    }
	    return strValue;
  }

  protected String displayStringForValue(Object value) {
	    Object displayValue = valueForBinding(DISPLAY_STRING_KEY, valueForBinding(ITEM_KEY, value));
	    return (displayValue == null) ? null : displayValue.toString();
  }

  protected int maxItems() {
	    // Defaults to 50 when no maxItems binding is set.
	    return ((Integer) valueForBinding("maxItems", Integer.valueOf(50))).intValue();
  }

  public Integer maxlength() {
	    return (Integer) valueForBinding("maxlength");
  }

  public void setStringValue(String strValue) {
	    // Truncates to maxlength first, e.g. maxlength 5 turns "abcdefg" into "abcde", so the
	    // match below and the stored value both use the cut text.
	    if ((strValue != null) && (maxlength() != null)) {
	      if (strValue.length() > maxlength().intValue()) {
	        strValue = strValue.substring(0, maxlength().intValue());
	      }
	    }
	    if (hasBinding(SELECTION_KEY)) {
	      Object selection = null;
	      if (strValue != null) {
	        NSArray<Object> values = list();
	        int maxItems = maxItems();
	        int itemsCount = 0;
	        // The condition checks hasMoreElements before counting, so at most maxItems elements
	        // are compared; with the default 50, a match at position 51 is never found and the
	        // selection is left null.
	        for (Enumeration<Object> e = values.objectEnumerator(); (e.hasMoreElements()) && (itemsCount++ < maxItems);) {
	          Object value = e.nextElement();
	          setValueForBinding(value, ITEM_KEY);
	          String displayString = displayStringForValue(value);
	          if (ERXStringUtilities.stringEqualsString(displayString, strValue)) {
	            selection = value;
	            break;
	          }
	        }
	      }
	      // No match, or null input, clears the selection, while the typed text is still stored in
	      // value below.
	      setValueForBinding(selection, SELECTION_KEY);
	    }
	    setValueForBinding(strValue, VALUE_KEY);
  }
  
  @Override
  public void takeValuesFromRequest(WORequest request, WOContext context) {
  	super.takeValuesFromRequest(request,context);
  }

  private final Pattern QUERY_PATTERN = Pattern.compile("^.*query=([^&]*).*$");
  
  @Override
  public WOActionResults handleRequest(WORequest request, WOContext context) {
      // Clearing the cache makes the list binding be read again after the value is set to this
      // query.
      _list = null;
	  String fieldValue = context.request().stringFormValueForKey(fieldName);
      setValueForBinding(fieldValue, VALUE_KEY);
      WOResponse response = AjaxUtils.createResponse(request, context);
      String queryString = request.queryString();
      
      // Captures the text after "query=" up to the next ampersand, e.g. "a=1&query=ab%20c&b=2"
      // yields "ab%20c", which decodes to "ab c"; with no query parameter the response is left
      // empty.
      Matcher m = QUERY_PATTERN.matcher(queryString);
      if (m.matches()) {
    	  String queryToDecode = m.group(1);
    	  String query = MDSUtils.urlDecode(queryToDecode);
    	  setValueForBinding(query,VALUE_KEY);
    	  
    	  String displayStringValues = displayStringJsArray();
    	  String selectionStringJsArray = selectionStringJsArray();
          // Response object for the plugin: the echoed query, suggestions holding the selection
          // strings, and data holding the display strings, in the same order as the list.
          StringBuilder sb = new StringBuilder("{");
          sb.append("\nquery: '").append(escapeJs(query)).append("',");
          sb.append("\nsuggestions: ").append(selectionStringJsArray).append(',');
          sb.append("\ndata: ").append(displayStringValues);
          sb.append("\n}");
          response.appendContentString(sb.toString());
      }
      return response;
  }

  
}
