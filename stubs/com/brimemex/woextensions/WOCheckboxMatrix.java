/* Stand-in for WebObjects' WOCheckboxMatrix (com.brimemex.woextensions), written for this project from its callers. */
package com.brimemex.woextensions;

import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * A table of check boxes, one per object of list (item set to each, the content drawn beside it),
 * maxColumns to a row. The ticked objects go into selections. Each box is named matrixName() and
 * carries the object's index as its value; a hidden field named matrixName() + "_sent" marks that
 * the boxes were part of the submitted form.
 */
public class WOCheckboxMatrix extends WOComponent {
	private static WOElement _defaultTemplate;
	protected Object currentItem;
	protected int index;
	private String _matrixName;

	public WOCheckboxMatrix(WOContext context) {
		super(context);
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public NSArray list() {
		Object l = valueForBinding("list");
		return l instanceof NSArray ? (NSArray) l : NSArray.EmptyArray;
	}

	public Object currentItem() {
		return currentItem;
	}

	public void setCurrentItem(Object item) {
		currentItem = item;
		if (canSetValueForBinding("item"))
			setValueForBinding(item, "item");
	}

	public int index() {
		return index;
	}

	public void setIndex(int i) {
		index = i;
		if (canSetValueForBinding("index"))
			setValueForBinding(Integer.valueOf(i), "index");
	}

	public Object selections() {
		return valueForBinding("selections");
	}

	/** Takes the submitted index strings and sets the selections binding to the objects at those indexes. */
	public void setSelections(NSArray indexes) {
		NSMutableArray selected = new NSMutableArray();
		NSArray l = list();
		if (indexes != null)
			for (Object i : indexes) {
				try {
					int n = Integer.parseInt(i.toString().trim());
					if (n >= 0 && n < l.count())
						selected.addObject(l.objectAtIndex(n));
				} catch (NumberFormatException e) {
					// not one of ours
				}
			}
		setValueForBinding(selected, "selections");
	}

	public String isCurrentItemChecked() {
		Object s = selections();
		return s instanceof NSArray && ((NSArray) s).containsObject(currentItem) ? "checked" : null;
	}

	public int maxColumns() {
		Object m = valueForBinding("maxColumns");
		try {
			return m == null ? 1 : Math.max(1, Integer.parseInt(m.toString().trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** "&lt;/tr&gt;&lt;tr&gt;" before each object that starts a new row. */
	public String rowBreak() {
		return index > 0 && index % maxColumns() == 0 ? "</tr><tr>" : "";
	}

	/** The name of this matrix's check boxes (from its element ID). */
	public String matrixName() {
		return _matrixName;
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_matrixName = "CBM" + context.elementID();
		super.appendToResponse(response, context);
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		_matrixName = "CBM" + context.elementID();
		super.takeValuesFromRequest(request, context);
		if (context._wasFormSubmitted() && request.formValueForKey(_matrixName + "_sent") != null) {
			NSArray values = request.formValuesForKey(_matrixName);
			setSelections(values == null ? NSArray.EmptyArray : values);
		}
	}

	public WOElement template() {
		WOElement t = super.template();
		if (t != null)
			return t;
		synchronized (WOCheckboxMatrix.class) {
			if (_defaultTemplate == null)
				_defaultTemplate = templateWithHTMLString(
						"<input type=\"hidden\" name=\"<webobject name=\"N\"/>_sent\" value=\"1\"><table class=\"WOCheckboxMatrix\"><tr><webobject name=\"Rep\"><webobject name=\"Break\"/><td><input type=\"checkbox\" name=\"<webobject name=\"N\"/>\" value=\"<webobject name=\"I\"/>\" <webobject name=\"C\"/>> <webobject name=\"Content\"/></td></webobject></tr></table>",
						"Rep: WORepetition { list = list; item = currentItem; index = index; }\n"
								+ "Break: WOString { value = rowBreak; escapeHTML = false; }\n"
								+ "N: WOString { value = matrixName; }\nI: WOString { value = index; }\n"
								+ "C: WOString { value = isCurrentItemChecked; escapeHTML = false; }\nContent: WOComponentContent {}\n",
						null);
			return _defaultTemplate;
		}
	}
}
