/*
 * Renders a sortable table column header and sorts its bound list panel. A SortableColumn, built
 * once from the listPanel and sortKey bindings, holds the selection and sort direction. Before
 * each render the header reads that column to pick CSS classes, and the column that is current on
 * its first render gets one initial sort through sortNoToggle. The bindings are read lazily and
 * cached in fields. The component also has its own editing context with save and cancel actions,
 * which report through a bound or locally created DialogMessage.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/*
 * Column header component for tables that support column sorting.
 * The sort state is kept in a SortableColumn built from the bound
 * list panel and sort key.
 */
public class SortingColumnHeader extends ERXComponent {
	protected static Logger _logger = LoggerUtils.getLogger(SortingColumnHeader.class);
		
    public String cssColumnSelection;
    public String cssSortDirection;

    /**
     * Set after the first render that finds this column selected, so the initial sort runs once
     * per component instance.
     */
    private boolean _initialized;

    /**
     * Nothing in this class assigns it after initialization, so saveAction saves only this
     * component's own editing context.
     */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public SortingColumnHeader(WOContext context) {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        if (column().isCurrentSelection()) {
            cssColumnSelection = "columnDown";

            // Apply the initial sort once for the selected column.
            if (!_initialized) {
                // Uses sortNoToggle rather than sort(), so a render alone does not go through
                // select().
                this.sortNoToggle();
                _initialized = true;
            }

        } else {
            cssColumnSelection = "columnUp";
        }

        if (column().isAscending()) {
            cssSortDirection = "sortAscending";
        } else {
            cssSortDirection = "sortDescending";
        }

        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // Editing context created locally by this component
    private EOEditingContext _ecCache = null;
    public EOEditingContext ec() {
        if (_ecCache == null) {
            // Created on first use and reused for the life of the component.
            _ecCache = MDSEditingContext.newEditingContext("SortingColumnHeaderEc");
        }

        return _ecCache;
    }
    
    public WOComponent saveAction() {
        String msg = "";
        try {
            // Any exception from saving is logged and put into the message, and the context is
            // then reverted; a failure to revert is only logged.
            ec().saveChanges();

            // Also save the parent editing contexts unless only the current one is to be saved.
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();  
                EOObjectStore parentObjectStore;
                while ((parentObjectStore = ec().parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext) parentObjectStore;
                    ec.saveChanges(); 
                }
            }
            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("SortingColumnHeader: " + msg, e);
            
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("SortingColumnHeader: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }        
        
        // Success and error text are both shown with the info style.
        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }
    
    public WOComponent cancelAction() {
        ec().revert();
        return null;
    }
    
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _COLUMN_IMAGE_SRC_KEY= "columnImageSrc";
    private static final String _COLUMN_NAME_KEY = "columnName";
    private static final String _SORT_KEY = "sortKey";
    private static final String _LIST_PANEL_KEY = "listPanel";

    public DialogMessage dialogMessageObject() {
        // Prefers the bound DialogMessage and creates one for this component otherwise. The result
        // is cached, so a binding that appears later is not picked up.
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
                        
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage(this);
            }
        }
        
        return _dialogMessageObjectCache;
    }

    DialogMessage _dialogMessageObjectCache = null;
    
    // Holds a cached value of the column name
    String _columnName = null;
    
    public String columnName() {
        // A null binding leaves the cache null, so the binding is read again on the next call; the
        // same holds for the other cached getters below.
        if (_columnName == null) {
            _columnName = (String) valueForBinding(_COLUMN_NAME_KEY);
        }
        
        return _columnName;
    }
    
    // Holds a cached value of the column image source
    String _columnImageSrc = null;
      
    public String columnImageSrc() {
        if (_columnImageSrc == null) {
            _columnImageSrc = (String) valueForBinding(_COLUMN_IMAGE_SRC_KEY);
        }
        
        return _columnImageSrc;
    }

    // Holds a cached value of the List Panel
    ListPanel _listPanel = null;

    public ListPanel listPanel() {
        if (_listPanel == null) {
            _listPanel = (ListPanel) valueForBinding(_LIST_PANEL_KEY);
        }

        return _listPanel;
    }
 
     // Holds a cached value of the sort key
    String _sortKey = null;

    public String sortKey() {
        if (_sortKey == null) {
            _sortKey = (String) valueForBinding(_SORT_KEY);
        }

        return _sortKey;
    }

    // Holds a cached value of the column
    private SortableColumn _column = null;

    public SortableColumn column() {
        // Built once from the current listPanel and sortKey; later changes to those bindings do
        // not rebuild it.
        if (_column == null) {
            _column = new SortableColumn(listPanel(), sortKey());
        }
        return _column;
    }

    public WOComponent sort() {
        // Changes the column's selection through select(); returning null redisplays the page.
        column().select();

        return null;
    }

    public WOComponent sortNoToggle() {
        column().selectNoToggle();

        return null;
    }

}
