/*
 * Exposes its bindings as typed accessors and opens the column set editor. When
 * showColumnSetEditor() is triggered, it creates a ColumnSelectorPopupWindow page, copies the
 * tech, column set and column set type bindings into it, and returns that page so it becomes the
 * response.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

public class ColumnSetEditorButton extends ERXComponent {
    public ColumnSetEditorButton(WOContext context) {
        super(context);
    }

    protected static Logger _logger = LoggerUtils.getLogger(ColumnSetEditorButton.class);
	private static final String _TECH_KEY = "tech";
	private static final String _COLUMN_SET_KEY = "columnSet";
	private static final String _COLUMN_SET_TYPE_KEY = "columnSetType";
	private static final String _TITLE_KEY = "title";
	private static final String _DISPLAY_NEW_BUTTON_KEY = "displayNewButton";
	
    /**
     * Bindings are not copied into fields automatically; each accessor below reads its binding
     * again through valueForBinding on every call.
     */
    public boolean synchronizesVariablesWithBindings() {return false;}

    public WOComponent showColumnSetEditor() {
    	// The cast holds only if the page named ColumnSelectorPopupWindow is an instance of that
    	// class.
    	ColumnSelectorPopupWindow nextPage = (ColumnSelectorPopupWindow)pageWithName("ColumnSelectorPopupWindow");
        nextPage.setTech(tech());
        nextPage.setColumnSet(columnSet());
	    nextPage.setColumnSetType(columnSetType());
        return nextPage;
    }
    
    public Tech tech() {
    	return (Tech)valueForBinding(_TECH_KEY);
    }
    
    public ColumnSet columnSet() {
    	return (ColumnSet)valueForBinding(_COLUMN_SET_KEY);
    }
    
    public Number columnSetType() {
    	return (Number)valueForBinding(_COLUMN_SET_TYPE_KEY);
    }
    
    public String title() {
    	return (String)valueForBinding(_TITLE_KEY);
    }
    
    public Boolean displayNewButton() {
    	return (Boolean)valueForBinding(_DISPLAY_NEW_BUTTON_KEY);
    }
}
