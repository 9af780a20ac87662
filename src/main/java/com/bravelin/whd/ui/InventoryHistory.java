/*
 * Lists the part additions of the part selected in detailItemDG, ten per batch. The lists are
 * shown through a ListPanel that is created on first use.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Part;
import com.bravelin.whd.PartAdd;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;

public class InventoryHistory extends DetailComponent {
    
    public PartAdd aPartAdd;

    public boolean synchronizesVariablesWithBindings() { return false; }
    
public InventoryHistory(WOContext context) {
        super(context);
        listDG.setNumberOfObjectsPerBatch(10);
    }

ListPanel _listPanel = null;

public ListPanel listPanel () {
    if (_listPanel == null) {
        // Built once per component instance and then reused, sharing the same listDG and current
        // tech.
        _listPanel = new ListPanel("InventoryHistory", currentTech(), listDG(), (Session)session());
    }
    return _listPanel;
}

public Part aPart() {
return (Part) detailItemDG().selectedObject();
}

public WODisplayGroup listDG () {
	// The array is reloaded from the selected part on every call, so the list follows changes in
	// the selection.
	listDG.setObjectArray(aPart().sortedPartAdds());
	
return listDG;
}

}
