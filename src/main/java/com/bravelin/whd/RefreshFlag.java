/*
 * Holds a refresh counter tied to a subscriber id as a generic record. A missing counter reads as
 * zero, and clone is made public.
 */
package com.bravelin.whd;

public class RefreshFlag extends MDSGenericRecord 
implements Cloneable {

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}


	public Number refreshCounter() { 
		Number value = (Number)storedValueForKey("refreshCounter"); 
		// A stored null comes back as 0, so callers can compare or increment the counter without a
		// null check.
		if(value == null) {
			value = new Integer(0); 
		}
		return value; 
	}
	public void setRefreshCounter(Number value) { takeStoredValueForKey(value,"refreshCounter"); }


	public void setSubscriberId(Number value) { takeStoredValueForKey(value,"subscriberId"); }
	public Number subscriberId() { return (Number)storedValueForKey("subscriberId"); }


}
