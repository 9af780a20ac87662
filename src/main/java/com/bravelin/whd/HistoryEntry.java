/*
 * A persistent history record for a job ticket, holding type, text, detail, date and links to a
 * tech, a client and the ticket, all read and written through storedValueForKey and
 * takeStoredValueForKey by key name. Its creator is whichever of tech or client is set, preferring
 * tech.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

public class HistoryEntry extends MDSGenericRecord implements HistoryEntryProvider {
    
    public HistoryEntry() {
        super();
    }

    public Number id() {
        return (Number) storedValueForKey("id");
    }
    
    public void setId(Number value) {
        takeStoredValueForKey(value, "id");
    }
    
    public Number type() {
        return (Number) storedValueForKey("type");
    }
    
    public void setType(Number value) {
        takeStoredValueForKey(value, "type");
    }
    
    public String entryText() {
        return (String) storedValueForKey("entryText");
    }
    
    public void setEntryText(String value) {
        takeStoredValueForKey(value, "entryText");
    }
    
    public String detailText() {
        return (String) storedValueForKey("detailText");
    }
    
    public void setDetailText(String value) {
        takeStoredValueForKey(value, "detailText");
    }
    
    public Number jobTicketId() {
        return (Number) storedValueForKey("jobTicketId");
    }
    
    public void setJobTicketId(Number value) {
        takeStoredValueForKey(value, "jobTicketId");
    }

    public NSTimestamp date() {
        return (NSTimestamp) storedValueForKey("date");
    }
    
    public void setDate(NSTimestamp value) {
        takeStoredValueForKey(value, "date");
    }

	/**
	 * Type codes for the type attribute, alongside EMAIL and EMAIL_WITH_ERROR from
	 * HistoryEntryProvider.
	 */
	public static final Integer TECH_ASSIGNMENT = new Integer(3);
	public static final Integer TECH_ESCALATION = new Integer(4);

    public Tech tech() {
        return (Tech) storedValueForKey("tech");
    }
    
    public void setTech(Tech value) {
        takeStoredValueForKey(value, "tech");
    }
    
    public JobTicket jobticket() {
        return (JobTicket) storedValueForKey("jobticket");
    }
    
    public void setJobticket(JobTicket value) {
        takeStoredValueForKey(value, "jobticket");
    }

    public Client client() {
        return (Client) storedValueForKey("client");
    }
    
    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }    

    /**
     * Returns the tech when one is set, otherwise the client, which may be null.
     */
    public HelpdeskUser creator() {
    	HelpdeskUser creator = tech();
    	if (creator == null) {
    		creator = client();
    	}
    	return creator;
    }
    
    public void setCreator(HelpdeskUser user) {
    	// Null or users of other types change nothing. Setting one side does not clear the other,
    	// so if both are set, creator() returns the tech.
    	if (user != null && user instanceof Tech) {
    		setTech((Tech)user);
    	} else if (user != null && user instanceof Client) {
    		setClient((Client)user);
    	}
    }
}
