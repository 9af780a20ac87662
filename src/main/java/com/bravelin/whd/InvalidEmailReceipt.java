package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

/**
 * Remembers the last reply sent to an address whose e-mail could not be turned into a ticket, so
 * that the e-mail daemon answers such a sender at most once every ten minutes.
 */
public class InvalidEmailReceipt extends MDSGenericRecord {

	public InvalidEmailReceipt() {
		super();
	}

	public Number id() {
		return (Number) storedValueForKey("id");
	}

	public void setId(Number value) {
		takeStoredValueForKey(value, "id");
	}

	public String email() {
		return (String) storedValueForKey("email");
	}

	public void setEmail(String value) {
		takeStoredValueForKey(value, "email");
	}

	/** Time of the last reply sent to the address. */
	public NSTimestamp date() {
		return (NSTimestamp) storedValueForKey("date");
	}

	public void setDate(NSTimestamp value) {
		takeStoredValueForKey(value, "date");
	}

	public String subject() {
		return (String) storedValueForKey("subject");
	}

	public void setSubject(String value) {
		takeStoredValueForKey(value, "subject");
	}

	public String content() {
		return (String) storedValueForKey("content");
	}

	public void setContent(String value) {
		takeStoredValueForKey(value, "content");
	}
}
