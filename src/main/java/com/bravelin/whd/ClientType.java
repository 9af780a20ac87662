/*
 * Represents a client type: ids 1, 2 and 3 are Admin, Tech and Client, and shortName maps them to
 * display strings, treating any other id as Tech. The clients relationship is changed in place
 * after willChange is called. The type checks and shortName read clientTypeId, which must be
 * non-null.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

public class ClientType extends MDSGenericRecord {
    public static final int ADMIN = 1;
    public static final int TECH = 2;
    public static final int CLIENT = 3;

    private static final String _ADMIN = "Admin";
    private static final String _TECH = "Tech";
    private static final String _CLIENT = "Client";

	public Number clientTypeId() {
	    return (Number)storedValueForKey("clientTypeId");
	}
	public void setClientTypeId(Number value) {
	    takeStoredValueForKey(value, "clientTypeId");
	}
	public String clientType() {
	    return (String)storedValueForKey("clientType");
	}
	public void setClientType(String value) {
	    takeStoredValueForKey(value, "clientType");
	}
	public NSArray clients() {
	    return (NSArray)storedValueForKey("clients");
	}
	public void setClients(NSMutableArray value) {
	    takeStoredValueForKey(value, "clients");
	}
	public void addToClients(Client object) {
		// Mutates the fetched array in place, so the relationship must hold an NSMutableArray;
		// willChange runs first so the change is recorded.
		NSMutableArray array = (NSMutableArray)clients();
	    willChange();
	    array.addObject(object);
	}
	public void removeFromClients(Client object) {
		NSMutableArray array = (NSMutableArray)clients();
	    willChange();
	    array.removeObject(object);
	}

    public boolean isAdminType() {
        return clientTypeId().intValue() == ADMIN;
    }
    public boolean isClientType() {
        return clientTypeId().intValue() == CLIENT;
    }

    public String shortName() {
        // For example, id 3 returns "Client", while an unlisted id such as 7 falls through to
        // "Tech".
        switch(clientTypeId().intValue()) {
        case ADMIN : return _ADMIN;
        case TECH : return _TECH ;
        case CLIENT : return _CLIENT;
        default : return _TECH;
        }
    }
}
