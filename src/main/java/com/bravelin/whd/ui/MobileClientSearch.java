/*
 * Mobile client search that shows matches ten at a time; each nextTenClients call grows the batch
 * by ten, and moreClientsCount tells how many the next call adds, at most ten.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class MobileClientSearch extends ClientSearch {
	
	public Client aClient;
	public boolean detailVisible;

	public MobileClientSearch(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() { return false; }
   
    public boolean searchPanelVisible = true;

    public void updateBatching() { 
    	listDG.setNumberOfObjectsPerBatch(10);
    }

    public WOComponent nextTenClients() {
    	listDG.setNumberOfObjectsPerBatch(listDG.numberOfObjectsPerBatch()+10);
    	return null;
    }

    public boolean hasMoreClients() {
    	// True while the current batch shows fewer clients than the search found.
    	return (listDG.allObjects().count() > listDG.displayedObjects().count());
    }

    public Number moreClientsCount() {
    	// Example: 23 found with 20 shown gives 3; 40 found with 20 shown gives 10.
    	if ((listDG.allObjects().count()-listDG.displayedObjects().count())<10)
    		return new Integer(listDG.allObjects().count()-listDG.displayedObjects().count());
    	else
    		return new Integer(10);
 	}
    
    public WOComponent showClient() {
    	// Returns null so the same page is redrawn with the list hidden.
    	setListVisible(false);
		return null;
	}
    
}
