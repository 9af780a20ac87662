/*
 * Mobile bulk-action selector: before rendering it can clear the chosen action when the parent
 * asks through the resetBulkActions binding, and it builds a JavaScript confirm() call describing
 * the chosen action. The action runs on the checked items only when one is selected.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.BulkAction;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

/**
 * Mobile BulkActionSelector: performs the selected bulk action after confirmation.
 */
public class MobileBulkActionSelector extends BulkActionSelector {

    public MobileBulkActionSelector(WOContext context) {
        super(context);
    }

    /*
     * Resets the bulk action selection when the resetBulkActions binding is set.
     */
    public void appendToResponse(WOResponse r, WOContext ctx) {
        // The binding is set back to false right away, so the reset happens only once until the
        // parent sets it again.
        if (booleanValueForBinding("resetBulkActions")) {
            bulkActionDG().setSelectedObject(null);
            setValueForBinding(Boolean.FALSE, "resetBulkActions");
        }
        super.appendToResponse(r, ctx);
    }
   
    public WOComponent doBulkAction() {
        if ( bulkActionDG().selectedObject() != null )
            performBulkActionOnCheckedItems(); 
        return null;
    }

    public String confirmString() {
        String confirmString = null;
        BulkAction bulkAction = (BulkAction)bulkActionDG().selectedObject();
        if ( bulkAction != null ) { 
            // "\\n" in the Java source yields a literal backslash-n inside the script, which
            // JavaScript turns into a line break in the dialog.
            confirmString = "Perform " + escapeForJavaScript(label()) + " " + escapeForJavaScript(bulkAction.name()) + " on this item?\\n" ;
            // The description is built from the session's preference, current tech and translation
            // dictionary.
            confirmString += bulkAction.descriptionOfChanges(((Session)session()).aPreference(), ((Session)session()).currentTech(), ((Session)session()).translationDict()).replace("'", "\\'");
            confirmString += "\\n\\n(To abort, edit, or delete this "+escapeForJavaScript(label())+", click Cancel.)";
            confirmString = "confirm('"+confirmString+"')";
        }
        // Null when no action is selected, so no confirm script is produced.
        return confirmString;
    }

    //  makes a value safe inside a single-quoted JavaScript string
    private static String escapeForJavaScript(Object value) {
        // Backslashes are doubled first, because doing it after the quotes would double the
        // backslashes just added; example: it's becomes it\'s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
 }
