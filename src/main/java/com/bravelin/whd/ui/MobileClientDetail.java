package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

import er.extensions.components.ERXComponent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MobileClientDetail extends ERXComponent {
	public MobileClientDetail(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    /**
     * These actions only push values to the parent's bindings; the parent decides what is shown.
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
     * At most one of these three checks is true. A missing client makes all three false.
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
     * client() must be non-null here. Null parts are skipped and spaces become "+". For example,
     * address "1 Main St" and city "Boston" give "1+Main+St,+Boston,+(first+last)". When the
     * address is null, the query starts with ",+".
     */
    public String googleMapLinkForClient() {
    	String link = "";
    	if (client().address()!=null)
    		link += URLEncoder.encode(client().address(), StandardCharsets.UTF_8);
    	if (client().city()!=null)
    		link += ",+"+URLEncoder.encode(client().city(), StandardCharsets.UTF_8);
    	if (client().state()!=null)
    		link += ",+"+URLEncoder.encode(client().state(), StandardCharsets.UTF_8);
    	if (client().zip()!=null)
    		link += ",+"+URLEncoder.encode(client().zip(), StandardCharsets.UTF_8);
    	link += ",+("+client().firstName()+"+"+client().lastName()+")";
    	return "http://maps.google.com/maps?q="+link;	
    }

}
