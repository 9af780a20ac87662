/*
 * Adapts IdGenerator to asset reservations: it names the AssetReservation entity and its
 * reservationNumber key, reads and writes the next number through the subscriber's Preference, and
 * builds two subscriber-scoped fetch specifications, one matching a property value and one
 * returning the reservation with the highest id.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Preference;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import er.extensions.eof.ERXQ;

public class AssetReservationNumberGenerator extends IdGenerator<AssetReservation> {
	
	private Preference preference;
	
	public AssetReservationNumberGenerator(EOEditingContext ec,Preference preference) {
		super(ec);
		// The Preference is made local to ec so that its next-number reads and writes use the same
		// editing context as the fetches.
		this.preference=MDSUtils.localInstanceOfObject(ec,preference);		
	}//end AssetReservationNumberGenerator
	
	@Override
	protected String entityName() {
		return "AssetReservation";
	}//end entityName
	
	@Override
	protected String idKey() {
		return "reservationNumber";
	}//end idKey
	
	@Override
	public String nextId() {
		return preference.nextAssetReservationNumber();
	}//end nextId
	
	@Override
	public void setNextId(String newNxtId) {
		preference.setNextAssetReservationNumber(newNxtId);	
	}//end setNextId


	@Override
	@SuppressWarnings("unchecked")
	protected EOFetchSpecification fetchSpecForEntitiesWithProperty(String propKeyPath,Object propVal) {
		EOQualifier qualifier;
		EOFetchSpecification fs;
		
		// Only this subscriber's reservations match, so one number may exist under another
		// subscriber; no deleted flag is filtered here.
		qualifier=ERXQ.and(new EOQualifier[] {	ERXQ.equals("subscriber",preference.subscriber()),ERXQ.equals(propKeyPath,propVal) });

		fs=new EOFetchSpecification("AssetReservation",qualifier,null);
		// Refetched objects replace cached snapshots with database values, so a reservation saved
		// elsewhere is seen.
		fs.setRefreshesRefetchedObjects(true);
		return fs;
	}//end fetchSpecForEntitiesWithProperty
	
	@Override
	@SuppressWarnings("unchecked")
	protected EOFetchSpecification fetchSpecForMostRecentlyCreatedEntity() {
		EOQualifier qualifier;
		EOFetchSpecification fs;
		EOSortOrdering sortOrdering;
		
		qualifier = ERXQ.equals("subscriber",preference.subscriber());
		
		// Descending id with a fetch limit of 1 yields only the newest reservation, or nothing if
		// the subscriber has none.
		sortOrdering = new EOSortOrdering("id",EOSortOrdering.CompareDescending);
		fs = new EOFetchSpecification("AssetReservation",qualifier,new NSArray(sortOrdering));
		fs.setFetchLimit(1);
		return fs;
	}//end fetchSpecForMostRecentlyCreatedEntity

	@Override
	protected boolean isNew(AssetReservation entity) {
		return entity.isNew();
	}//end isNew
	

}//end AssetReservationNumberGenerator
