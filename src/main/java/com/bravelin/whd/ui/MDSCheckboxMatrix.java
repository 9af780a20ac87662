/*
 * Extends the stock checkbox matrix: per-render caches for the editing context and checkbox class
 * are cleared before each render, values are taken only when a form was submitted, and submitted
 * checkbox indexes are mapped back to list items, as local instances when an ecForLocalInstances
 * editing context is bound. The checked state of enterprise objects is decided by
 * MDSUtils.eoArrayContainsEo, other items by containsObject.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.woextensions.WOCheckboxMatrix;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSCheckboxMatrix extends WOCheckboxMatrix
{
	private static Logger _logger = LoggerUtils.getLogger(MDSCheckboxMatrix.class);
	
	public MDSCheckboxMatrix(WOContext aContext)
	{
		super(aContext);
	}
	
    public void appendToResponse(WOResponse res, WOContext context)
    {
    	  // Cleared so each render re-reads the ecForLocalInstances binding and generates a new
    	  // class id.
    	  _ec = null;
	      _checkboxClass = null;
          super.appendToResponse(res,context);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
    	// On requests with no form submission the selections binding is left untouched.
    	if (aContext._wasFormSubmitted()) {
    		super.takeValuesFromRequest(aRequest,aContext);
    	}
    }
	
	  protected EOEditingContext _ec = null;
	  
	  public EOEditingContext ec() {
		    if(_ec == null) {
		      _ec = (EOEditingContext)valueForBinding("ecForLocalInstances");
		    }
		    return _ec;
		  }
	
		/**
		 * Returns "checked" or null; a null selections binding means no item is checked.
		 */
		public String isCurrentItemChecked() {
			NSArray selections = (NSArray)selections();
			if (selections != null) {
				boolean selectionsContainsItem;
				if (currentItem instanceof EOEnterpriseObject) {
					selectionsContainsItem = MDSUtils.eoArrayContainsEo(selections, (EOEnterpriseObject) currentItem);
				} else {
					selectionsContainsItem = (selections.containsObject(currentItem));
				}

				return (selectionsContainsItem) ? "checked" : null;
			}
			else {
				return null;
			}
		}
	

  /**
   * Each form value is a list index as a string; indexes at or past the list's count are skipped,
   * e.g. with three items "0","2","5" select items 0 and 2. A null array yields an empty
   * selection, and a repeated index adds its item twice.
   */
  public void setSelections(NSArray aFormValuesArray)
  {
    NSMutableArray aSelectionsArray = new NSMutableArray();
    if (aFormValuesArray != null) {
      Number anIndex = null;
      Enumeration anIndexEnumerator = aFormValuesArray.objectEnumerator();
      NSArray anItemList = (NSArray)valueForBinding("list");
      if (anItemList == null)
        anItemList = NSArray.EmptyArray;
      int anItemCount = anItemList.count();
      EOEditingContext ec = this.ec();
      while (anIndexEnumerator.hasMoreElements()) {
        anIndex = new Integer((String)anIndexEnumerator.nextElement());
        int i = anIndex.intValue();
        if (i < anItemCount) {
        	Object anObject = anItemList.objectAtIndex(i);
            if((ec != null) && (anObject instanceof EOEnterpriseObject)) {
              anObject = MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject)anObject);
            }
        	// Use the local instance when an editing context is bound.
        	aSelectionsArray.addObject(anObject);
        }
      }
    }
    setValueForBinding(aSelectionsArray, "selections");
  }
    
  private String _checkboxClass;

	  public String checkboxClass() {
		  if (_checkboxClass == null) {
			  // Cached so repeated calls within one render return the same id.
			  _checkboxClass = MDSUtils.uniqueIdForContext(context());
		  }
		  return _checkboxClass;
	  }
  
	  public boolean includeSelectAllLink() {
	    // A missing binding means false here, while editMode below defaults to true.
	    Boolean value = (Boolean)valueForBinding("includeSelectAllLink");
	    return (value == null ? false : value.booleanValue());
	  }
	    
	  public boolean editMode() {
	    Boolean value = (Boolean)valueForBinding("editMode");
	    return (value == null ? true : value.booleanValue());
	  }

}
