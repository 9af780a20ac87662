/*
 * Message record whose values are read and written by key through the inherited stored-value
 * methods, with to-many links to techs and tech groups. Inserting a record fills in audience,
 * date, deleted, locked and tech-group defaults and raises an in-memory "new" flag, which
 * validateForSave lowers again. The text is either passed through SafeHtml with an allowed-tag
 * list or rendered as BBCode and then FAQ links. The show and specify flags are turned into a list
 * of audience labels.
 */
package com.bravelin.whd;

import com.bravelin.whd.util.FaqLinkFormatter;
import com.brimemex.appserver.WOApplication;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import java.text.Format;
import java.util.Enumeration;

import net.jforum.util.SafeHtml;

public class Message extends MDSGenericRecord {

	public static final transient Integer TYPE_DAEMON_EMAIL_CONNECTION_FAILURE = new Integer(1000);
	public static final transient Integer TYPE_NO_DAEMON_ACTIVITY = new Integer(1001);
	public static final transient Integer TYPE_MULTIPLE_DAEMONS_DETECTED = new Integer(1002);

	/**
	 * An isHtml value equal to this one makes safeHtmlText return the text unfiltered. Any other
	 * nonzero value gets it filtered.
	 */
	public static final transient Integer TRUSTED_HTML = new Integer(2);

	/**
	 * Not a stored key, so it is lost when the object is refetched. It is true only between
	 * awakeFromInsertion and a successful validateForSave.
	 */
	private boolean _isNew = false;

    public boolean isNew(){
        return _isNew;
    }
    public void setIsNew(boolean newIsNew){
        _isNew = newIsNew;
    }
    /**
     * Runs after the superclass setup. The new message is shown to techs but not to clients, dated
     * now, starts now, is neither deleted nor locked, and has no tech-group restriction.
     */
    public void awakeFromInsertion(EOEditingContext ec){
        super.awakeFromInsertion(ec);
		setShowTechs(new Integer(1)); //default to Techs
		setShowClients(new Integer(0));
		setDate(new NSTimestamp());
		setScheduledStartDate(new NSTimestamp());
		setDeleted(new Integer(0));
		setLocked(new Integer(0));
		setSpecifyTechGroups(new Integer(0));

        _isNew = true;
    }

    public void validateForSave(){
        super.validateForSave();
        // Cleared only after super.validateForSave returns, so a validation exception leaves the
        // record marked new.
        _isNew = false;
    }

	/**
	 * Value that marks a show or specifyTechGroups flag as set in targetAudienceArray.
	 */
	private static final Integer _optionValue = new Integer(1);
	
	/**
	 * Any isHtml other than 0 counts as HTML, including the trusted value 2. A null stored value
	 * reads as 0 through isHtml, so it yields false.
	 */
	public boolean isHtmlBoolean(){
		return !(new Integer(0).equals(isHtml()));
	}
	
	public void setIsHtmlBoolean(boolean value){
		setIsHtml(new Integer(value ? 1 : 0));
	}

	/**
	 * With isHtml 1 the text is reduced to the listed tags. With 2, or with 0 (plain text), it is
	 * returned unchanged. Null text is returned as null.
	 */
	public String safeHtmlText(){
		String text = text();
		if (text != null && this.isHtmlBoolean() && !TRUSTED_HTML.equals(isHtml())){
			text = SafeHtml.makeSafe(text, "b, i, u, a, img, li, ul, ol, font, br, p, pre, center, faq, code, hr, strong, div, span");
		}
		return text;
	}

	public Number isHtml() {
		Number value = (Number) this.storedValueForKey("isHtml");
		// Maps a missing value to 0, so callers of isHtml never get null.
		if (value == null){
			value = new Integer(0);
		}
		return value;
	}

	public void setIsHtml(Number value) {
		this.takeStoredValueForKey(value, "isHtml");
	}

	public Number messageType() {
		return (Number) this.storedValueForKey("messageType");
	}

	public void setMessageType(Number value) {
		this.takeStoredValueForKey(value, "messageType");
	}

	public String faqFormattedText(){
		// Needs a subscriber that has a preference. BBCode is rendered first, then the FAQ links.
		FaqLinkFormatter formatter = new FaqLinkFormatter(subscriber().preference(), 2);
		// The BBCode formatter is looked up on the application object by key on every call and
		// must be a java.text.Format. It also needs a non-null subscriber.
		return formatter.format(((Format) WOApplication.application().valueForKey("bbCodeFormatter")).format(text()));
	}

	public String text() {
		return (String) this.storedValueForKey("text");
	}

	public void setText(String value) {
		this.takeStoredValueForKey(value, "text");
	}

	public NSTimestamp date() {
		return (NSTimestamp) this.storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		this.takeStoredValueForKey(value, "date");
	}

	public Number deleted() {
		return (Number) this.storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		this.takeStoredValueForKey(value, "deleted");
	}

	public NSTimestamp scheduledCloseDate() {
		return (NSTimestamp) this.storedValueForKey("scheduledCloseDate");
	}

	public void setScheduledCloseDate(NSTimestamp value) {
		this.takeStoredValueForKey(value, "scheduledCloseDate");
	}

	public NSTimestamp scheduledStartDate() {
		return (NSTimestamp) this.storedValueForKey("scheduledStartDate");
	}

	public void setScheduledStartDate(NSTimestamp value) {
		this.takeStoredValueForKey(value, "scheduledStartDate");
	}

	public Number locked() {
		return (Number) this.storedValueForKey("locked");
	}

	public void setLocked(Number value) {
		this.takeStoredValueForKey(value, "locked");
	}

	public Subscriber subscriber() {
		return (Subscriber) this.storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		this.takeStoredValueForKey(value, "subscriber");
	}

	public Tech creator() {
		return (Tech) this.storedValueForKey("creator");
	}

	public void setCreator(Tech value) {
		this.takeStoredValueForKey(value, "creator");
	}

	public NSArray closedTechs() {
		return (NSArray) this.storedValueForKey("closedTechs");
	}

	public void setClosedTechs(NSArray value) {
		this.takeStoredValueForKey(value, "closedTechs");
	}

	public void addToClosedTechs(Tech object) {
		this.includeObjectIntoPropertyWithKey(object, "closedTechs");
	}

	public void removeFromClosedTechs(Tech object) {
		this.excludeObjectFromPropertyWithKey(object, "closedTechs");
	}

	public NSArray readTechs() {
		return (NSArray) this.storedValueForKey("readTechs");
	}

	/**
	 * Returns a sorted copy, ordered by lastName, case-insensitive and ascending. The stored
	 * relationship order is left unchanged.
	 */
	public NSArray sortedReadTechs(){
		NSArray orderings = new NSArray(new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending));
 		return EOSortOrdering.sortedArrayUsingKeyOrderArray(readTechs(), orderings);
	}

	public void setReadTechs(NSArray value) {
		this.takeStoredValueForKey(value, "readTechs");
	}

	public void addToReadTechs(Tech object) {
		this.includeObjectIntoPropertyWithKey(object, "readTechs");
	}

	public void removeFromReadTechs(Tech object) {
		this.excludeObjectFromPropertyWithKey(object, "readTechs");
	}

	public NSArray techGroups() {
		return (NSArray) this.storedValueForKey("techGroups");
	}

	/**
	 * Same as sortedReadTechs, but the tech groups are ordered by name.
	 */
	public NSArray sortedTechGroups(){
		NSArray orderings = new NSArray(new EOSortOrdering("name", EOSortOrdering.CompareCaseInsensitiveAscending));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroups(), orderings);
	}

	public void setTechGroups(NSArray value) {
		this.takeStoredValueForKey(value, "techGroups");
	}

	public void addToTechGroups(TechGroup object) {
		this.includeObjectIntoPropertyWithKey(object, "techGroups");
	}

	public void removeFromTechGroups(TechGroup object) {
		this.excludeObjectFromPropertyWithKey(object, "techGroups");
	}

	public boolean isLocked(){
		// Integer.equals is type-sensitive, so only an Integer 1 counts as locked. A Long 1 would
		// not.
		return locked().equals(new Integer(1));
	}

	public Number specifyTechGroups() {
		return (Number) this.storedValueForKey("specifyTechGroups");
	}

	public void setSpecifyTechGroups(Number value) {
		this.takeStoredValueForKey(value, "specifyTechGroups");
	}

    public Number showTechs() {
    	// A null flag reads as 0, so after resetMessageAudience every show flag reports "not
    	// shown".
    	return (Number)this.storedValueForKey("showTechs") == null ? new Integer(0):(Number) this.storedValueForKey("showTechs");
    }

    public void setShowTechs(Number value) {
    	this.takeStoredValueForKey(value, "showTechs");
    }

    public Number showPublic() {
    	return (Number)this.storedValueForKey("showPublic") == null ? new Integer(0):(Number) this.storedValueForKey("showPublic");
    }

    public void setShowPublic(Number value) {
    	this.takeStoredValueForKey(value, "showPublic");
    }

    public Number showClients() {
    	return (Number)this.storedValueForKey("showClients") == null ? new Integer(0):(Number) this.storedValueForKey("showClients");
    }

    public void setShowClients(Number value) {
    	this.takeStoredValueForKey(value, "showClients");
    }

    public String title(){
		Tech creator = creator();
		// The prefix is the creator's display name, or "System" when there is no creator. The date
		// is then formatted in the subscriber's default business zone, so subscriber, preference
		// and zone must all be present.
		return (creator != null ? creator.displayName() + " " : "System ") + subscriber().preference().defaultBusinessZone().dateTimeFormatter().format(date());
    }

    /**
     * Stores nulls rather than zeros. The show getters read them back as 0, and
     * targetAudienceArray then returns an empty array.
     */
    public void resetMessageAudience(){
    	setShowClients(null);
    	setShowTechs(null);
    	setShowPublic(null);
    }

    public NSMutableArray targetAudienceArray(){
        NSMutableArray audience = new NSMutableArray();

        // Public is exclusive: when it is set, the array holds only "Public" and the client and
        // tech flags are ignored.
        if (_optionValue.equals(showPublic())){
            audience.addObject("Public");

            return audience;
        }

        if (_optionValue.equals(showClients())){
            audience.addObject("Clients");
        }

        // Tech entries appear only when showTechs is 1. Example: clients 1, techs 1, specify 0
        // gives ["Clients", "All Techs"]. Setting specify to 1 with groups [A, B] gives
        // ["Clients", "B", "A"].
        if (_optionValue.equals(showTechs()) && !_optionValue.equals(specifyTechGroups())){
            audience.addObject("All Techs");

        }else if (_optionValue.equals(showTechs()) && _optionValue.equals(specifyTechGroups())){
        	//build target audience string
    	    TechGroup aTechGroup=null;
    			//reverse order
    	    Enumeration objEnum = techGroups().reverseObjectEnumerator();
    	    // Walks techGroups() from last to first, so the labels come out in reverse of the
    	    // stored order, one per group.
    	    while(objEnum.hasMoreElements()){
    	        aTechGroup = (TechGroup)objEnum.nextElement();
    	        audience.addObject(aTechGroup.name());
    	    }
        }

        return audience;
    }

}
