package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.foundation.NSTimestamp;

/**
 * Time block allotted to a location; on save, timeActual is derived from timeOriginal, the expiry
 * state and the location's used minutes.
 */
public class ServiceTimeBlock extends EOGenericRecord
{
	private boolean _isNew = false;
	
		// Sometimes a location will allocate some time to the helpdesk but then 
		// not use it all.  Here's how things get sorted out:
		// 1) if the expiration date is in the future - as determined at validateForSave() - 
		//    expired = 0;
		//    timeActual = timeOriginal()
		// 2) if the block has expired:
		//		 a) and is not marked previously as expired:
		//		      expired = 1
		//			  locationUnused = max(0, location.totalServiceMinutes - location.usedServiceMinutes)
		//			  timeActual = max(0, timeOriginal - locationUnused)
		//		 b) and is already marked expired:
		//		    do nothing - let calculations already made stand
	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setCreationDate(new NSTimestamp());
		// timeOriginal() already reads a null as 0; the explicit zeros keep both stored columns
		// non-null from insertion.
		setTimeOriginal(new Integer(0));
		setTimeActual(new Integer(0));	
		// Stays true only until the next validateForSave(), which clears it.
		_isNew = true;
	}
	
	public void validateForSave() {
		super.validateForSave();
		if (new Integer(1).equals(isExpiring()) && expirationDate() != null) {
			// expirationDate() is null unless isExpiring is 1 and a date is stored, so it is only
			// dereferenced inside this branch. An expiration exactly equal to now is neither after
			// nor before, so nothing changes.
			if (expirationDate().after(new NSTimestamp())) {
				setExpired(new Integer(0));
				setTimeActual(timeOriginal());
			} else if (expirationDate().before(new NSTimestamp()) && !new Integer(1).equals(expired())) {
				calculateActualTimeAndMarkExpired();
			} 
		} else {
			setTimeActual(timeOriginal());
		}
		// Cleared on every validation, even when no branch above ran.
		_isNew = false;
	}
	
	private void calculateActualTimeAndMarkExpired() {
		// Example: total 600, used 450 gives unused 150. A block of 200 keeps 50 actual; a block
		// of 120 drops to 0, never negative.
		int locationUnusedMinutes = Math.max(0, (location().totalServiceMinutes().intValue() - location().usedServiceMinutes().intValue()));
		int blockUsedMinutes = Math.max(0, (timeOriginal().intValue() - locationUnusedMinutes));
		setTimeActual(new Integer(blockUsedMinutes));
		// Marking expired makes later saves skip this recalculation (case 2b).
		setExpired(new Integer(1));
		
		System.out.println("  Block created on " + creationDate() + " and expiring on " + expirationDate() + ": timeOriginal = " + timeOriginal() + " timeActual = " + timeActual());
		System.out.println("    location.totalServiceMinutes = " + location().totalServiceMinutes() + " location.usedServiceMinutes = " + location().usedServiceMinutes() + " locationUnusedMinutes = " + locationUnusedMinutes + " blockUsedMinutes = " + blockUsedMinutes);
	}
	
	public boolean isNew() {
	    return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
	    _isNew = newIsNew;
	}
	
	public Number timeActual() {
		return (Number) storedValueForKey("timeActual");
	}
	
	public void setTimeActual(Number value) {
		takeStoredValueForKey(value, "timeActual");
	}
	
	public Number timeOriginal() {
		return ((Number) storedValueForKey("timeOriginal") == null ? new Integer(0)  : (Number) storedValueForKey("timeOriginal"));
	}
	
	public void setTimeOriginal(Number value) {
		takeStoredValueForKey(value, "timeOriginal");
	}
	
	public NSTimestamp creationDate() {
		return (NSTimestamp) storedValueForKey("creationDate");
	}
	
	public void setCreationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "creationDate");
	}
	
	public NSTimestamp expirationDate() {
		return (new Integer(1).equals(isExpiring())  ? (NSTimestamp) storedValueForKey("expirationDate") : null);
	}
	
	public void setExpirationDate(NSTimestamp value) {
		takeStoredValueForKey(value, "expirationDate");
	}
	
	public Number isExpiring() {
		return (Number) storedValueForKey("isExpiring");
	}
	
	public void setIsExpiring(Number value) {
		takeStoredValueForKey(value, "isExpiring");
	}

	public Number expired() {
		return (Number) storedValueForKey("expired");
	}
	
	public void setExpired(Number value) {
		takeStoredValueForKey(value, "expired");
	}
	
	public Location location() {
		return (Location) storedValueForKey("location");
	}
	
	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}
	
	public Tech tech() {
		return (Tech) storedValueForKey("tech");
	}
	
	public void setTech(Tech value) {
		takeStoredValueForKey(value, "tech");
	}
	
}
