/*
 * Holds one record of a part added at a location by a tech, with its count, add date and a flag
 * for whether inventory was zeroed, each read and written by key through the superclass's
 * storedValueForKey and takeStoredValueForKey. The boolean pair wraps the numeric flag.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

public class PartAdd extends MDSGenericRecord {

	public boolean wasInventoryZeroedBoolean() {
		// True only when the stored value is an Integer equal to 1, since Integer.equals also
		// checks the type; a Long 1 gives false.
		return new Integer(1).equals(wasInventoryZeroed());
	}

	public void setWasInventoryZeroedBoolean(boolean value) {
		// Stores true as 1 and false as 0.
		setWasInventoryZeroed(new Integer(value ? 1 : 0));
	}
	
	public Number wasInventoryZeroed() {
		Number value = (Number) storedValueForKey("wasInventoryZeroed");
		// A missing flag reads as 0, so wasInventoryZeroedBoolean returns false.
		if (value == null) {
		    value = Integer.valueOf(0);
		}
		return value;
	}

	public void setWasInventoryZeroed(Number value) {
		takeStoredValueForKey(value, "wasInventoryZeroed");
	}
	 
	public NSTimestamp addDate() {
		return (NSTimestamp) storedValueForKey("addDate");
	}

	public void setAddDate(NSTimestamp value) {
		takeStoredValueForKey(value, "addDate");
	}

	public Number count() {
		// Unlike the flag, count gets no default and may return null.
		return (Number) storedValueForKey("count");
	}

	public void setCount(Number value) {
		takeStoredValueForKey(value, "count");
	}

	/** @return The relationship "part", see setter for description
	 */	  
	public Part part() {
		return (Part)storedValueForKey("part");
	}
	 
	public void setPart(Part value) {
		takeStoredValueForKey(value, "part");
	}

	/** @return The relationship "tech", see setter for description
	 */	  
	public Tech tech() {
		return (Tech)storedValueForKey("tech");
	}
	 
	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}

	/** @return The relationship "location", see setter for description
	 */	  
	public Location location() {
		return (Location)storedValueForKey("location");
	}
	 
	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}

}
