/*
 * Persists a room that belongs to a location and a subscriber and relates to assets and clients.
 * New rooms start with deleted set to 0. On save, a room with no name is named "Undefined", and a
 * room flagged deleted (1) is detached from its assets and from its primary and secondary clients.
 * Filtered and sorted views expose only non-deleted assets and a merged, de-duplicated client
 * list.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import java.util.Collection;
import java.util.Enumeration;

public class Room extends MDSGenericRecord {
	/**
	 * True from insertion until the first validateForSave.
	 */
	private boolean _isNew = false;
	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		setDeleted(new Integer(0));
		_isNew = true;
	}
	
	public void validateForSave() {
		super.validateForSave();

		if (roomName() == null) {
			setRoomName("Undefined");
		}
		
		// Deletion is a flag, not removal: when deleted equals 1, assets and primary clients have
		// their room cleared and secondary clients drop this room.
		if (new Integer(1).equals(deleted())) {
			Collection<Asset> roomAssets = assets();
			
			for (Asset aAsset : roomAssets) {
				aAsset.setRoom(null);
			}
			
			Collection<Client> primaryClients = primaryClients();
			
			for (Client aClient : primaryClients) {
				aClient.setRoom(null);
			}
			
			Collection<Client> secondaryClients = secondaryClients();
			
			for (Client aClient : secondaryClients) {
				aClient.removeFromSecondaryRooms(this);
			}
		}

		_isNew = false;
	}
	
	public boolean isNew() {
		return _isNew;
	}
	
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}
	
	/**
	 * Location name and room name joined by one space, e.g. "Annex 101".
	 */
	public String locationRoomName() {
		return (location().locationName() + " " + roomName());
	}

	public String roomName() {
		return (String)storedValueForKey("roomName");
	}

	public void setRoomName(String value) {
		takeStoredValueForKey(value, "roomName");
	}

	public Number deleted() {
		return (Number)storedValueForKey("deleted");
	}

	public void setDeleted(Number value) {
		takeStoredValueForKey(value, "deleted");
	}

	public Number subscriberId() {
		return (Number)storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}

	public Location location() {
		return (Location)storedValueForKey("location");
	}

	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}
	
	public Subscriber subscriber() {
		return (Subscriber)storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public NSArray assets() {
		return (NSArray)storedValueForKey("assets");
	}

	public NSArray assetArray() {
		EOSortOrdering assetNumberOrder = new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
		NSArray orderings = new NSArray(assetNumberOrder);
		// An asset counts as not deleted when its deleted value is null or 0; the result is sorted
		// by paddedAssetNumber.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(ERXQ.filtered(assets(),
				ERXQ.or(ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0)))), orderings);
	}
	
	public NSArray assetArrayForClient() {
		// Applies the same deleted filter plus statusIsVisibleToClient, and leaves the result
		// unsorted.
		return (ERXQ.filtered(assets(), ERXQ.and(new EOQualifier[] { ERXQ.or(ERXQ.isNull("deleted"), ERXQ.equals("deleted", new Integer(0))), ERXQ.isTrue("statusIsVisibleToClient") })));
	}
	
	public void setAssets(NSMutableArray value) {
		takeStoredValueForKey(value, "assets");
	}

	/**
	 * willChange is called before the array is mutated in place so the editing context registers
	 * the change; only this side of the relationship is updated, and removeFromAssets works the
	 * same way.
	 */
	public void addToAssets(Asset object) {
		NSMutableArray array = (NSMutableArray)assets();
		willChange();
		array.addObject(object);
	}

	public void removeFromAssets(Asset object) {
		NSMutableArray array = (NSMutableArray)assets();
		willChange();
		array.removeObject(object);
	}

	public NSArray primaryClients() {
		return (NSArray)storedValueForKey("primaryClients");
	}
	
	public NSArray secondaryClients() {
		return (NSArray)storedValueForKey("secondaryClients");
	}
	
	/**
	 * Method returns a unique, case-insensitively sorted array containing all primary and secondary clients associated with the receiving Room.
	 * 
	 * @return a mutable return array containing the results.
	 */
	public NSMutableArray clients() {
		final NSMutableArray clientArray = new NSMutableArray(primaryClients());
		
		// Secondary clients already in the primary list are skipped, so primary [A, B] and
		// secondary [B, C] give A, B, C before the sort by last name.
		for (Enumeration enumerator = secondaryClients().objectEnumerator(); enumerator.hasMoreElements();) {
			final Client aSecondaryClient = (Client)enumerator.nextElement();
			
			if (! primaryClients().containsObject(aSecondaryClient))
				clientArray.addObject(aSecondaryClient);
		}
		
		EOSortOrdering lastNameOrder = new EOSortOrdering("lastName", EOSortOrdering.CompareCaseInsensitiveAscending);
		NSArray orderings = new NSArray(lastNameOrder);
		EOSortOrdering.sortArrayUsingKeyOrderArray(clientArray, orderings);
		
		return clientArray;
	}
	
	/**
	 * Method returns the room name, padded if numeric so that sorting works
	 * correctly.
	 * 
	 * @return a String containing the padded room name.
	 */
	public String paddedRoomName() {
		return MDSUtils.stringPrePaddedToWidthIfNumeric(roomName(), 50);
	}
}
