/*
 * Backs a mobile client detail view that reads its client and ticket from bindings and tells the
 * parent which panel to show by pushing flags back through bindings. The location/department tests
 * choose which layout to render, and the map link builds a Google Maps query from the client's
 * address fields.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

public class MobileClientDetail extends ERXComponent {
	public MobileClientDetail(WOContext context) {
        super(context);
    }
    
    /**
     * Returning false stops automatic binding sync, so every binding is read or written explicitly
     * through valueForBinding and setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    /**
     * Returning null re-renders the current page, and the parent reacts to the cleared
     * clientDetailVisible flag.
     */
    public WOComponent returnToTicketDetail() {
    	setValueForBinding(Boolean.FALSE, "clientDetailVisible");
    	return null;
    }

    public WOComponent returnToList() {
    	setValueForBinding(Boolean.TRUE, "listVisible");
    	return null;
    }

    public Client client() {
    	return (Client)valueForBinding("aClient");  	
    }

    public JobTicket aJobTicket() {
    	return (JobTicket)valueForBinding("aJobTicket");  	
    }

    
    /**
     * The three has* tests are mutually exclusive, and all return false when there is no client or
     * when it has neither location nor department.
     */
    public boolean hasLocationAndDepartment() {
    	return (client()!=null && client().location()!=null && client().department()!=null);
    }

    public boolean hasLocationOnly() {
    	return (client()!=null && client().location()!=null && client().department()==null);
    }

    public boolean hasDepartmentOnly() {
    	return (client()!=null && client().department()!=null && client().location()==null);
    }
    
    /**
     * Needs a non-null client. Each non-null address part is encoded and joined with ",+", then
     * the name is appended in parentheses without encoding; with no address and city "Austin",
     * state "TX", no zip, the query is ",+Austin,+TX,+(first+last)".
     */
    public String googleMapLinkForClient() {
    	String link = "";
    	if (client().address()!=null)
    		link += MDSUtils.urlEncode(client().address());
    	if (client().city()!=null)
    		link += ",+"+MDSUtils.urlEncode(client().city());
    	if (client().state()!=null)
    		link += ",+"+MDSUtils.urlEncode(client().state());
    	if (client().zip()!=null)
    		link += ",+"+MDSUtils.urlEncode(client().zip());
    	link += ",+("+client().firstName()+"+"+client().lastName()+")";
    	return "http://maps.google.com/maps?q="+link;	
    }

}
