/*
 * Stores a reusable set of asset edits as one persisted record and applies them to many assets at
 * once, or deletes those assets when deleteAsset is 1. Stored attributes and relationships hold
 * the values to apply. modifiedAttributes turns the ones that are set into group keys. The same
 * values drive a readable preview in descriptionOfChanges. applyChangesToObjects walks the assets
 * in order, handing each one to an AssetModificationHandler, and gathers per-asset results into
 * the caller's DialogMessage even when the run is stopped early through the shared flags
 * dictionary. Custom field values live in the serialized customFields data, mirrored by a cached
 * dictionary that is written back on save and dropped on snapshot refresh.
 */
package com.bravelin.whd;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.text.Format;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Persistent values are read and written through storedValueForKey and takeStoredValueForKey. The
 * plain boolean fields and the custom field caches below are held only on this Java object.
 */
public class AssetBulkAction extends EOGenericRecord implements BulkAction {
	
	/**
	 * Receives the warnings from failed description building and the errors from failed asset
	 * saves.
	 */
	private static final Logger _logger = LoggerUtils.getLogger(AssetBulkAction.class);
	
	///////////////////////////////  Begin Dictionary Data Attribute (customFields) Support  ///////////////////////

	public void validateForSave() {
		// Runs the inherited validation, then writes any edits made in the cached custom field
		// dictionary back into the customFields data. It passes _dataSnapshots so the utility can
		// relate the dictionary to the data it was built from.
		super.validateForSave();
		
		DictionaryDataAttributeUtils.updateDictionaryData(this, "customFields", "customFieldsDict", _dataSnapshots);
	}
	
	public void updateFromSnapshot(NSDictionary aSnapshot) {
		super.updateFromSnapshot(aSnapshot);
		// Drops the cached dictionary so the next customFieldsDict() call rebuilds it from the
		// refreshed customFields data instead of returning values decoded before the snapshot.
		_customFieldsDict = null;
	}
	
	///////////////////////////////  Begin CustomField Support  /////////////////////////////////
    private CustomFieldHandler _customFieldHandler = null;
    
    public CustomFieldHandler customFieldHandler() {
    	
    	// The handler is built on first use and then reused. The first call therefore needs
    	// subscriber() and its preference to be non-null.
    	if(_customFieldHandler == null) {
    		_customFieldHandler = new CustomFieldHandler(this, subscriber().preference().customFieldDefinitionAccessors().assetDefsAccessor());
    	}
    	
    	return _customFieldHandler;
    	
    }
    
    ///////////////////////////////  Begin 'isNew' Support  /////////////////////////////////
    
    private boolean _isNew = false;
    
    /**
     * Not stored through storedValueForKey, so it is not saved with the record and is false on
     * every newly created or fetched instance until set.
     */
    public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean isNew) {
		this._isNew = isNew;
	}
    
	///////////////////////////////  Begin 'isPlaceHolderForNewBulkAction' Support  /////////////////////////////////
    
    private boolean _isPlaceHolderForNewBulkAction = false;
    
    /**
     * Like isNew, this lives only in memory on this object and defaults to false.
     */
    public boolean isPlaceHolderForNewBulkAction() {
		return _isPlaceHolderForNewBulkAction;
	}
    
	public void setIsPlaceHolderForNewBulkAction(boolean isPlaceHolderForNewBulkAction) {
		this._isPlaceHolderForNewBulkAction = isPlaceHolderForNewBulkAction;
	}

	/////////////////////////////////////////////////////////
	////////////////////  Accessors  ////////////////////////
	/////////////////////////////////////////////////////////
	
	public Number synchronizationDisabled() {
		return (Number) storedValueForKey("synchronizationDisabled");
	}

	public void setSynchronizationDisabled(Number value) {
		takeStoredValueForKey(value, "synchronizationDisabled");
	}
	
	public Number subscriberId() {
		return (Number) storedValueForKey("subscriberId");
	}

	public void setSubscriberId(Number value) {
		takeStoredValueForKey(value, "subscriberId");
	}
	
	public Tech bulkActionCreator() {
		return (Tech) storedValueForKey("bulkActionCreator");
	}

	public void setBulkActionCreator(Tech value) {
		takeStoredValueForKey(value, "bulkActionCreator");
	}
	
	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	/*** Attribute: 'allTechs'    (1 = shared with all techs) **/
	public Number allTechs() {
		return (Number) storedValueForKey("allTechs");
	}

	public void setAllTechs(Number value) {
		takeStoredValueForKey(value, "allTechs");
	}

	/*** Attribute: 'isForOneTimeUse'   ***/
	public Number isForOneTimeUse() {
		return (Number) storedValueForKey("isForOneTimeUse");
	}

	public void setIsForOneTimeUse(Number value) {
		takeStoredValueForKey(value, "isForOneTimeUse");
	}
	
	public boolean isShared() {
		// Only an Integer equal to 1 counts as shared. Integer.equals returns false for a null or
		// for a Long 1, so both of those read as not shared.
		return new Integer(1).equals(allTechs());
	}
	/*** Attribute: 'name'   ***/
	public String name() {
		return (String) storedValueForKey("name");
	}
	
	public String nameForDropdown() {
		
		// Example: a shared action named Laptops shows as Laptops*, and an unshared one shows as
		// Laptops. The same text is used in the history entry written to each changed asset.
		if(isShared()) {
			return name() + '*';
		} else {
			return name();
		}
	
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	/**
	 * Cached decoded form of customFields. It is reset to null after a snapshot refresh so it gets
	 * rebuilt.
	 */
	private transient NSMutableDictionary _customFieldsDict = null;

	/**
	 * Handed to DictionaryDataAttributeUtils both when reading the dictionary and when saving it,
	 * so those two calls share this state.
	 */
	private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();
	
	public void setCustomFieldsDict(NSMutableDictionary aDictionary) {
		_customFieldsDict = aDictionary;
	}

	public NSMutableDictionary customFieldsDict() {
		// Each call runs the current cache through DictionaryDataAttributeUtils and keeps whatever
		// dictionary comes back. Readers should use this accessor rather than the field.
		_customFieldsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this, "customFields", _customFieldsDict, _dataSnapshots);
		return _customFieldsDict;
	}
	
	/*** Attribute: 'customFields'    **/
	public NSData customFields() {
		return (NSData) storedValueForKey("customFields");
	}

	public void setCustomFields(NSData value) {
		takeStoredValueForKey(value, "customFields");
	}
	
	/*** Attribute: 'deleteAsset'    **/
	public Number deleteAsset() {
		return (Number) storedValueForKey("deleteAsset");
	}

	public void setDeleteAsset(Number value) {
		takeStoredValueForKey(value, "deleteAsset");
	}
	
	/*** Attribute: 'auditDate'  ***/
	public NSTimestamp auditDate() {
		return (NSTimestamp) storedValueForKey("auditDate");
	}

	public void setAuditDate(NSTimestamp value) {
		takeStoredValueForKey(value, "auditDate");
	}

	/*** Attribute: 'contractExpiration'  ***/
	public NSTimestamp contractExpiration() {
		return (NSTimestamp) storedValueForKey("contractExpiration");
	}

	public void setContractExpiration(NSTimestamp value) {
		takeStoredValueForKey(value, "contractExpiration");
	}

	/*** Attribute: 'isParent'   - 0=child; 1=parent **/
	public Number isParent() {
		return (Number) storedValueForKey("isParent");
	}

	public void setIsParent(Number value) {
		takeStoredValueForKey(value, "isParent");
	}

	/*** Attribute: 'isMultiInstall'   - 1=multi-install flag should be set for all assets    ***/
	public Number isMultiInstall() {
		Number isMultiInstall = (Number) storedValueForKey("isMultiInstall");
		
		//The 'isMultiInstall' value is only applicable to children.  If we're not changing the assets
		//in this bulk action to children then we return 0.  Otherwise, we return the stored
		//value IF non-null.  WE NEVER RETURN A NULL VALUE FOR THIS METHOD.
		if(willChangeAssetsToChildren()) {
			return (isMultiInstall == null ? new Integer(0) : isMultiInstall);
		} else {
			return new Integer(0);
		}
	}

	public void setIsMultiInstall(Number value) {
		takeStoredValueForKey(value, "isMultiInstall");
	}
	
	public Number multiInstallCount() {
		Number multiInstallCount = (Number) storedValueForKey("multiInstallCount");
		// A null stored count reads as 0, so this accessor never returns null.
		return (multiInstallCount == null ? new Integer(0) : multiInstallCount);
	}
	
	public void setMultiInstallCount(Number value) {
		takeStoredValueForKey(value, "multiInstallCount");
	}
	
	public boolean willChangeAssetsToParents() {
		// isParent works as a three-way switch: 1 turns the assets into parents, 0 turns them into
		// children, and null leaves the relation alone.
		return new Integer(1).equals(isParent());
	}
	
	public void setWillChangeAssetsToParents(boolean value) {
		// Passing false stores null, which means no relation change, not a switch to children.
		setIsParent(value ? new Integer(1) : null);
	}
	
	public boolean willChangeAssetsToChildren() {
		// Example: isParent 0 gives true here and false in willChangeAssetsToParents, while null
		// gives false in both.
		return new Integer(0).equals(isParent());
	}
	
	public void setWillChangeAssetsToChildren(boolean value) {
		// As with the parent setter, false stores null rather than 1, so it clears the choice
		// instead of selecting parents.
		setIsParent(value ? new Integer(0) : null);
	}

	/*** Attribute: 'notes'   ***/
	public String notes() {
		return (String) storedValueForKey("notes");
	}

	public void setNotes(String value) {
		takeStoredValueForKey(value, "notes");
	}

	/*** Attribute: 'replaceCurrentNote'   - if 1 then the existing asset notes should be REPLACED with 'notes' **/
	public Number replaceCurrentNote() {
		return (Number) storedValueForKey("replaceCurrentNote");
	}

	public void setReplaceCurrentNote(Number value) {
		takeStoredValueForKey(value, "replaceCurrentNote");
	}

	/*** Attribute: 'purchaseDate'    **/
	public NSTimestamp purchaseDate() {
		return (NSTimestamp) storedValueForKey("purchaseDate");
	}

	public void setPurchaseDate(NSTimestamp value) {
		takeStoredValueForKey(value, "purchaseDate");
	}

	/*** Attribute: 'serviceContract'    - 1=yes they are in service contract
											 any other value=leave the existing values unchanged.    ***/
	public Number serviceContract() {
		return (Number) storedValueForKey("serviceContract");
	}

	public void setServiceContract(Number value) {
		takeStoredValueForKey(value, "serviceContract");
	}
	
	/*** Attribute: 'version'   ***/
	public String version() {
		return (String) storedValueForKey("version");
	}

	public void setVersion(String value) {
		takeStoredValueForKey(value, "version");
	}

	/*** Relationship - toOne ***/
	public Department department() {
		return (Department) storedValueForKey("department");
	}

	public void setDepartment(Department value) {
		takeStoredValueForKey(value, "department");
	}

	/*** Relationship - toOne ***/
	public BillingRate billingRate() {
		return (BillingRate) storedValueForKey("billingRate");
	}

	public void setBillingRate(BillingRate value) {
		takeStoredValueForKey(value, "billingRate");
	}

	/*** Relationship - toOne ***/
	public Location location() {
		return (Location) storedValueForKey("location");
	}

	public void setLocation(Location value) {
		takeStoredValueForKey(value, "location");
	}

	/*** Relationship - toOne ***/
	public Room room() {
		return (Room) storedValueForKey("room");
	}

	public void setRoom(Room value) {
		takeStoredValueForKey(value, "room");
	}

	/*** Relationship - toOne ***/
	public Model model() {
		return (Model) storedValueForKey("model");
	}

	public void setModel(Model value) {
		takeStoredValueForKey(value, "model");
	}

	/*** Attribute: 'purchaseOrderNumber'    ***/
	public String purchaseOrderNumber() {
		return (String) storedValueForKey("purchaseOrderNumber");
	}

	public void setPurchaseOrderNumber(String value) {
		takeStoredValueForKey(value, "purchaseOrderNumber");
	}

	/*** Relationship - toOne ***/
	public AssetStatus assetstatus() {
		return (AssetStatus) storedValueForKey("assetstatus");
	}

	public void setAssetstatus(AssetStatus value) {
		takeStoredValueForKey(value, "assetstatus");
	}

	/*** Relationship - toOne ***/
	public WarrantyType warrantyType() {
		return (WarrantyType) storedValueForKey("warrantyType");
	}

	public void setWarrantyType(WarrantyType value) {
		takeStoredValueForKey(value, "warrantyType");
	}

	/**** Relationship - toMany - Client ****/
	///////////////////////////  Begin FUNTIONS FOR 'clients'  ///////////////////////////
	public NSArray clients() {
		return (NSArray) storedValueForKey("clients");
	}

	public void setClients(NSArray value) {
		takeStoredValueForKey(value, "clients");
	}

	public void addToClients(Client object) {
		includeObjectIntoPropertyWithKey(object, "clients");
	}

	public void removeFromClients(Client object) {
		excludeObjectFromPropertyWithKey(object, "clients");
	}

	public NSArray sortedClients() {
		// Produces a new array ordered by the clients' lastName key, ascending. The stored
		// relationship itself is left in its current order.
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(nameOrder);
	
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(), orderings);
	}
	/*** Relationship - toMany - Asset (only applies if the assets that are associated with this bulk action become
	 * 									   parent assets.    ***/
	///////////////////////////  Begin FUNTIONS FOR 'children'  ///////////////////////////
	public NSArray<Asset> children() {
		return (NSArray) storedValueForKey("children");
	}

	public void setChildren(NSArray value) {
		takeStoredValueForKey(value, "children");
	}

	public void addToChildren(Asset object) {
		includeObjectIntoPropertyWithKey(object, "children");
	}

	public void removeFromChildren(Asset object) {
		excludeObjectFromPropertyWithKey(object, "children");
	}
	/*** Relationship - toMany - Asset (only applies if the assets that are associated with this bulk action become
	 * 									   child assets.    ***/
	///////////////////////////  Begin FUNTIONS FOR 'parents'  ///////////////////////////
	public NSArray<Asset> parents() {
		return (NSArray) storedValueForKey("parents");
	}

	public void setParents(NSArray value) {
		takeStoredValueForKey(value, "parents");
	}

	public void addToParents(Asset object) {
		includeObjectIntoPropertyWithKey(object, "parents");
	}

	public void removeFromParents(Asset object) {
		excludeObjectFromPropertyWithKey(object, "parents");
	}

	/*** Relationship - toMany - GenericAttachment **/
	///////////////////////////  Begin FUNTIONS FOR 'genericAttachments'  ///////////////////////////
	public NSArray genericAttachments() {
		return (NSArray) storedValueForKey("genericAttachments");
	}

	public void setGenericAttachments(NSArray value) {
		takeStoredValueForKey(value, "genericAttachments");
	}

	public void addToGenericAttachments(GenericAttachment object) {
		includeObjectIntoPropertyWithKey(object, "genericAttachments");
	}

	public void removeFromGenericAttachments(GenericAttachment object) {
		excludeObjectFromPropertyWithKey(object, "genericAttachments");
	}
	
	/**** Attribute: ***replaceClients***
	 * - if 1 then the existing clients should be REPLACED with the clients in the 'clients' relationship; never null  ****/
	public Number replaceClients() {
		// Reads the stored value twice, and a null maps to 0, so callers always get a number.
		return (Number) storedValueForKey("replaceClients")==null?new Integer(0):(Number) storedValueForKey("replaceClients");
	}

	public void setReplaceClients(Number value) {
		takeStoredValueForKey(value, "replaceClients");
	}
	
	/**** Attribute: ***reservable***
	 *  - if 1 then this action will make the assets reservable; otherwise it is left unchanged.  ****/
	public Number reservable() {
		return (Number) storedValueForKey("reservable");
	}
	
	public boolean isReservable() {
		// Only an Integer 1 means reservable. Any other value, or null, means the assets'
		// reservable setting is left unchanged.
		return new Integer(1).equals(reservable());
	}

	public void setReservable(Number value) {
		takeStoredValueForKey(value, "reservable");
	}

	//= METHOD ==============================
	//This method returns an NSArray of String names for the attributes in this class
	// that represent a change to the asset records in this bulk action.
	//
	//The Strings in the output array represent logical groups of related attributes. 
	//	If one or more attributes of the group are set then the String is appended to the return array.  
	
	public NSArray modifiedAttributes() {
		
		// The order of the adds below is the order in which _applyChangesFromBulkActionToAsset
		// applies the groups to each asset. Example: a record with only model and notes set yields
		// model, notes.
		NSMutableArray modifiedAttributes = new NSMutableArray();
		
		if (model() != null) {
			modifiedAttributes.addObject("model"); 
		}
		
		// Because one key covers both, setting either location or room makes the apply step call
		// both setters on the asset.
		if (location() != null || room() != null) {
			modifiedAttributes.addObject("room");  // handles both location and room
		}
		
		// Keys such as model, department, assetstatus, version, purchaseOrderNumber, purchaseDate,
		// warrantyType and auditDate must be attribute names on both this record and Asset. The
		// apply step copies them with valueForKey and takeValueForKey under the same key.
		if (department() != null) {
			modifiedAttributes.addObject("department"); 
		}
		
		
		// Clients and attachments count only when the array is non-empty, and notes only when the
		// string is non-empty. Most other groups count as soon as the value is non-null.
		if (!MDSUtils.isEmptyOrNullArray(clients())) {
			modifiedAttributes.addObject("clients"); 
		}
		
		// Any non-null isParent, 0 or 1, counts as a relation change.
		if (isParent() != null) {
			modifiedAttributes.addObject("relation"); 
		}
		
		if (assetstatus() != null) {
			modifiedAttributes.addObject("assetstatus"); 
		}
		
		//We apply the service contract info only if the flag is set.
		if(new Integer(1).equals(serviceContract())) {
			modifiedAttributes.addObject("serviceContract"); 
		}
		
		if (version() != null) {
			modifiedAttributes.addObject("version"); 
		}
		
		if (purchaseOrderNumber() != null) {
			modifiedAttributes.addObject("purchaseOrderNumber"); 
		}
		
		if (purchaseDate() != null) {
			modifiedAttributes.addObject("purchaseDate"); 
		}
		
		if (warrantyType() != null) {
			modifiedAttributes.addObject("warrantyType"); 
		}
		
		if (auditDate() != null) {
			modifiedAttributes.addObject("auditDate"); 
		}
		
		if(customFields() != null) {
			modifiedAttributes.addObject("customFields"); 
		}
		
		if(!MDSUtils.isEmptyOrNullArray(genericAttachments())) {
			modifiedAttributes.addObject("genericAttachments"); 
		}
		
		if(!MDSUtils.isEmptyOrNullString(notes())) {
			modifiedAttributes.addObject("notes"); 
		}
		
		if(isReservable()) {
			modifiedAttributes.addObject("reservable"); 
		}
		
		return modifiedAttributes;
		
	}

	//= METHOD ==============================
	// Builds a string that describes the changes that will be made when the bulk action is applied.
	public String descriptionOfChanges(Preference preference, Tech currentTech, NSDictionary translationDict) {

		// Each line starts with the two characters backslash and n, not a real newline, because
		// the literals escape the backslash.
		String changesStr = "";
		
		// Any exception thrown while building the text replaces the whole description with a
		// single fallback line instead of propagating to the caller.
		try {
			//See if the assets will be deleted.
			if(new Integer(1).equals(deleteAsset())) {
				// A deletion is described on its own. None of the other stored changes are listed
				// in that case.
				changesStr += "\\n\\n" +  "  ASSETS WILL BE DELETED";
			} else {
			
				// Dates are formatted for the current tech's business zone. The formatter is
				// fetched before any date is known to be present, so currentTech must be non-null
				// even when no date is printed.
				NSTimestampFormatter dateFormatter = currentTech.resolvedBusinessZone().dateFormatter();
			
				if (model() != null) {
					changesStr += "\\n  - Asset Type: " + model().assettype().assetType();
					changesStr += "\\n  - Model: " + model().fullModelName();
				}
			
				if(location() != null) {
					// The label comes from translationDict under a fixed key, so the same
					// dictionary must carry lbl.location, lbl.room and lbl.department.
					changesStr += "\\n  - " + translationDict.objectForKey("lbl.location") + ": " + location().locationName();
				}
			
				if(room() != null) {
					changesStr += "\\n  - " + translationDict.objectForKey("lbl.room") + ": " + room().roomName();
				}
	
				if(department() != null) {
					changesStr += "\\n  - " + translationDict.objectForKey("lbl.department") + ": " + department().name();
				}
	
				changesStr += _clientListChangesToString();
	
				changesStr += _parentChildRelationshipToString();
	
				if(assetstatus() != null) {
					changesStr += "\\n  - Status: " + assetstatus().name();
				}
	
				// Expiration and billing rate are described only inside the service contract case.
				// This matches _applyServiceContractToAsset, which ignores them when the flag is
				// not 1.
				if(new Integer(1).equals(serviceContract())) {
					changesStr += "\\n  - Service Contract: Yes";
					
					if(contractExpiration() != null) {
						changesStr += "\\n  - Contract Expiration: " + dateFormatter.format(contractExpiration());
					}
					
					if(billingRate() != null) {
						changesStr += "\\n  - Billing Rate: " + billingRate().rateName();
					}
					
				} 
	
				if(version() != null) {
					changesStr += "\\n  - Version: " + version();
				}
			
				if(purchaseOrderNumber() != null) {
					changesStr += "\\n  - Purchase Order: " + purchaseOrderNumber();
				}
	
				if(purchaseDate() != null) {
					changesStr += "\\n  - Purchase Date: " + dateFormatter.format(purchaseDate());
				}
	
	
				if(warrantyType() != null) {
					changesStr += "\\n  - Warranty Type: " + warrantyType().warrantyName();
				}
	
				if(auditDate() != null) {
					changesStr += "\\n  - Audit Date: " + dateFormatter.format(auditDate());
				}
				
				if(isReservable()) {
					changesStr += "\\n  - Reservable: Yes";
				}
				
				changesStr += _customFieldChangesToStr(preference, currentTech);
	
				changesStr += _attachmentChangesToString();
	
				if(!MDSUtils.isEmptyOrNullString(notes())) {
					// Mirrors _addNotesToAsset: 1 replaces the asset notes, and any other value
					// appends to them.
					if(new Integer(1).equals(replaceCurrentNote())) {
						changesStr += "\\n  - A note will be added that will REPLACE the asset notes";
					} else {
						changesStr += "\\n  - A note will be appended to the asset notes";
					}
				}
			}
			
		} catch (Exception e) {
			_logger.warn("Unable to build description of bulk action due to the following error:", e);
			changesStr = "\\n\\n" +  "  [Unable to obtain description of bulk action - see log for details]";
		}
		
		return changesStr;
	}

	//= METHOD ==============================
	// This method applies the changes specified by this bulk action to the specified array of assets,
	// or deletes them if the bulk action is a deletion.
	public void applyChangesToObjects(EOEditingContext ec, DialogMessage dialogMessageObject, MDSProgressStatus progressStatus, NSArray assetsForBulkAction, Tech localCurrentTech, Preference localPreference, NSDictionary translationDict, NSDictionary flags) throws BulkActionAbortedException {
		
		_logger.debug("Applying changes to " + assetsForBulkAction.count() + " clients . . .");
		
		// The caller's message object is cleared first, so it ends up holding only this run's
		// results.
		dialogMessageObject.clearMessage();
		
		// With a null tracker, a local one is created so the counting code needs no null checks.
		// The caller then sees no progress updates.
		if(progressStatus == null) {
			progressStatus = new MDSProgressStatus();
		}
		// Resets the counters so stopCount is the number of assets and currentCount rises by one
		// just before each asset is processed.
		progressStatus.currentCount = 0;
		progressStatus.stopCount = assetsForBulkAction.count();
		
		// Only an Integer 1 selects deletion. In that case none of the edit attributes are
		// applied.
		if(new Integer(1).equals(deleteAsset())) {
			_deleteAssets(ec, dialogMessageObject, progressStatus, assetsForBulkAction, localCurrentTech, flags);
		} else {
			_applyChangesToAssets(ec, dialogMessageObject, progressStatus, assetsForBulkAction, localCurrentTech, localPreference, translationDict, flags);
		}
	}
	
	private void _deleteAssets (EOEditingContext ec, DialogMessage dialogMessageObject, MDSProgressStatus progressStatus, NSArray assetsForBulkAction, Tech localCurrentTech, NSDictionary flags) throws BulkActionAbortedException  {
	
		NSMutableArray successfulDeletions = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();
		// Captured once for the status text. Example: the third of 10 assets shows Deleting 3 of
		// 10 assets...
		int assetsCount = assetsForBulkAction.count();
		
		try {
			
			Enumeration assetEnum = assetsForBulkAction.objectEnumerator();
			while(assetEnum.hasMoreElements()) {
				Asset anAsset = (Asset) assetEnum.nextElement();
				
				//If the flag has been changed to 'stop' then we throw an exception indicating that the bulk action has
				// been terminated.  The results so far are still reported in the finally block.
				if(Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					String msg = "Bulk deletion of assets terminated after " + progressStatus.currentCount + " assets." +
									" Termination occurred before attempting to delete asset number " + anAsset.assetNumber() + ".";
					
					throw new BulkAction.BulkActionAbortedException(msg);
				}
				
				// The count is raised before the deletion attempt, so a failed asset still counts
				// toward progress. The stop message reports how many assets were attempted.
				progressStatus.currentCount ++;
				progressStatus.setStatusString("Deleting " + progressStatus.currentCount + " of " + assetsCount + " assets...");
	
				// A new handler is made for each asset, bound to the shared editing context and
				// the acting tech.
				AssetModificationHandler assetModificationHandler = new AssetModificationHandler(ec, anAsset, localCurrentTech);
	
				try {
					// A failure is recorded with the asset number, and the loop moves on. One
					// failed deletion does not stop the remaining ones.
					assetModificationHandler.deleteAsset();
					successfulDeletions.addObject(anAsset.assetNumber());
				} catch (AssetModificationHandler.CannotDeleteAssetsException e) {
					
					// We can't do anything about it
					errorStrings.addObject(anAsset.assetNumber() + ":<br>" + e.getMessage());
					
				} catch (Exception ex) {
					
					// We can't do anything about it
					errorStrings.addObject(anAsset.assetNumber() + ":<br>" + MDSUtils.beautifiedMessageForThrowable(ex));
					
				}
				
			}
		} finally {
			// Set successful updates message
			String msg = "Assets deleted successfully:<br>" +
								MDSUtils.arrayToPrettyCommaSeparatedList(successfulDeletions);
			// Runs in the finally block, so results are reported after a stop or any other
			// exception as well. The success line is appended even when no deletions succeeded,
			// and it uses type 1 while errors are appended as type 2.
			dialogMessageObject.appendMessage(msg, 1, false);
			
			if (!MDSUtils.isEmptyOrNullArray(errorStrings)) {
				dialogMessageObject.appendMessage("<br><br>Errors:<br>" + errorStrings.componentsJoinedByString("<br><br>"), 2, false);
			}
		}
		
		

	}
	
	private void _applyChangesToAssets (EOEditingContext ec, DialogMessage dialogMessageObject, MDSProgressStatus progressStatus, NSArray assetsForBulkAction, Tech localCurrentTech, Preference localPreference, NSDictionary translationDict, NSDictionary flags) throws BulkActionAbortedException {

		//If 'progressStatus' is null, we create a dummy one.
		if(progressStatus == null) {
			progressStatus = new MDSProgressStatus();
		}
		
		NSMutableArray assetsSavedSuccessfully = new NSMutableArray();
		NSMutableArray warningStrings = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();

		// Computed once before the loop, so every asset receives the same set of change groups.
		NSArray modifiedAttributes = modifiedAttributes();
		
		int assetCount = assetsForBulkAction.count();

		boolean demoMode = (Boolean.FALSE.equals(flags.objectForKey("demoModeFlag")) ? false : true);

		try {

			Enumeration assetEnum = assetsForBulkAction.objectEnumerator();
			while(assetEnum.hasMoreElements()) {
				Asset anAsset = (Asset) assetEnum.nextElement();

				//If the flag has been changed to 'stop' then we throw an exception indicating that the bulk action has
				// been terminated.  The results so far are still reported in the finally block.
				if(Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					String msg = "Performing of bulk action '" + name() + "' terminated after " +
									progressStatus.currentCount + " asset" +
									(progressStatus.currentCount == 1 ? "" : "s") + "." +
									" Termination occurred before attempting to change " + anAsset.assetNumber() + ".";

					throw new BulkAction.BulkActionAbortedException(msg);
				}

				// Counted before the asset is changed, so the stop message reports the number of
				// assets attempted, not the number saved.
				progressStatus.currentCount ++;
				String status = "Applying changes to " + progressStatus.currentCount + " of " + assetCount + " assets...";
				progressStatus.setStatusString(status);

				// Each asset gets its own handler, and all of them share the editing context ec.
				AssetModificationHandler assetModificationHandler = new AssetModificationHandler(ec, anAsset, localCurrentTech);

				// A fresh message for each asset. Its messageType decides in _updateInfoStrings
				// which result list the asset joins.
				DialogMessage tempDialogMessage = new DialogMessage();

				boolean changesAppliedSuccessfully = false;

				try {

					//Records the state of the asset before any changes are made.
					NSMutableDictionary historyDict = new NSMutableDictionary();
					assetModificationHandler.updateHistoryDict(historyDict);

					_applyChangesFromBulkActionToAsset(ec, assetModificationHandler, modifiedAttributes, anAsset, localCurrentTech);

					// The purchase order check is requested only when this action sets a non-empty
					// purchase order number.
					boolean withPOCheck = !MDSUtils.isEmptyOrNullString(purchaseOrderNumber());

					// Save permissions come from the asset's own subscriber preference, not from
					// the localPreference argument.
					AssetPermission assetPermission = anAsset.subscriber().preference().assetPermission();
					
					assetModificationHandler.saveChanges(assetPermission, purchaseOrderNumber(), historyDict, translationDict, withPOCheck);

					changesAppliedSuccessfully = true;

					_updateInfoStrings(tempDialogMessage, assetsSavedSuccessfully, warningStrings, errorStrings, anAsset);

				} catch (AssetModificationHandler.AssetModificationException e) {
					// Only modification exceptions are caught here. Other exceptions leave the
					// loop, though the finally block still reports the results gathered so far.
					String msg = "Error while attempting to save asset number " + anAsset.assetNumber() + ": ";
					_logger.error(msg, e);
					errorStrings.addObject(anAsset.assetNumber() + ":<br>" + e.getMessage());
					// Reverting discards every unsaved change in ec, including this asset's
					// partial edits. The next asset therefore starts from the saved state.
					ec.revert();
				}

			}
		} finally {

			// Runs on normal completion, on a stop and on any escaping exception, so the caller
			// always gets a summary.
			_addAllMessagesToDialogMessage(assetsSavedSuccessfully, warningStrings, errorStrings, dialogMessageObject);

		}	
	}

	private void _updateInfoStrings (DialogMessage tempDialogMessage, NSMutableArray assetsSavedSuccessfully, NSMutableArray warningStrings, NSMutableArray errorStrings, Asset anAsset) {
		// 1 = successful, 2 = warning, 3 = error
		switch(tempDialogMessage.messageType) {
		case 1:
			assetsSavedSuccessfully.addObject(anAsset.assetNumber());
			break;
		case 2:
			warningStrings.addObject(anAsset.assetNumber() + ":<br>" + tempDialogMessage.message);
			break;
		case 3:
			errorStrings.addObject(anAsset.assetNumber() + ":<br>" + tempDialogMessage.message);
			break;
		}
	}

	private void _addAllMessagesToDialogMessage (NSArray assetsSavedSuccessfully, NSArray warningStrings, NSArray errorStrings, DialogMessage dialogMessageObject) {

		NSMutableArray allMessages = new NSMutableArray();
		// Starts as success and becomes 2 when there are any errors or warnings. Errors and
		// warnings share type 2 in this summary.
		int messageType = 1;

		if (!MDSUtils.isEmptyOrNullArray(assetsSavedSuccessfully)) {
			// Example: one saved asset 42 gives Asset 42 saved successfully. Twenty-five saved
			// gives 25 assets saved successfully. Two to twenty are listed by number.
			if(assetsSavedSuccessfully.count() == 1) { 
				allMessages.addObject("Asset " + assetsSavedSuccessfully.objectAtIndex(0) + " saved successfully.");
			} else if(assetsSavedSuccessfully.count() > 20) {
				allMessages.addObject("" + assetsSavedSuccessfully.count() + " assets saved successfully.");
			} else {
				allMessages.addObject("Assets saved successfully:<br>" + MDSUtils.arrayToPrettyCommaSeparatedList(assetsSavedSuccessfully));
			}
		}
		
		if (!MDSUtils.isEmptyOrNullArray(errorStrings)) {
			messageType = 2;	
			allMessages.addObject("Errors:<br>" + errorStrings.componentsJoinedByString("<br><br>"));
		} 

		if (!MDSUtils.isEmptyOrNullArray(warningStrings)) {
			messageType = 2;	
			allMessages.addObject("Warnings:<br>" + warningStrings.componentsJoinedByString("<br><br>"));
		} 

		// Sections are separated by blank HTML lines. If all three lists are empty, an empty
		// message of type 1 is appended.
		dialogMessageObject.appendMessage(allMessages.componentsJoinedByString("<br><br>"), messageType, false);

	}

	//= METHOD ==============================
	private void _applyChangesFromBulkActionToAsset (EOEditingContext ec, AssetModificationHandler assetModificationHandler, NSArray modifiedAttributes, Asset anAsset, Tech currentTech) throws AssetModificationHandler.AssetModificationException {

		Enumeration changesEnum = modifiedAttributes.objectEnumerator();
		while(changesEnum.hasMoreElements()) {
			// Each group key from modifiedAttributes is dispatched to its own handling. Unknown
			// keys fall through to the generic key-value copy at the end.
			String aModifiedAttribute = (String) changesEnum.nextElement();

			//handles both location and room
			if("room".equals(aModifiedAttribute)) {
				//We only apply the location and room changes if the asset is a parent
				if(anAsset.isParentBoolean()) {
					anAsset.setLocation(MDSUtils.localInstanceOfObject(ec, location()));
					//Note: we are setting location and room EVEN IF the location or room from the bulkAction is NULL.
					anAsset.setRoom(MDSUtils.localInstanceOfObject(ec, room()));
				}

			} else if("clients".equals(aModifiedAttribute)) {
				// With replaceClients 1 the asset's current clients are removed first. Otherwise
				// the action's clients are only added to the existing ones.
				if(new Integer(1).equals(replaceClients())) {

					if(anAsset.clients() != null) {  //make sure that clients exist before trying to iterate through them.

						// Enumerates an immutable clone because removeClient can change the
						// asset's clients array while the loop runs.
						for(Enumeration assignmentEnum = anAsset.clients().immutableClone().objectEnumerator();
								assignmentEnum.hasMoreElements();) {

							Client aClient = MDSUtils.localInstanceOfObject(ec, (Client) assignmentEnum.nextElement());
							assetModificationHandler.removeClient(aClient);
						}
					}
				}

				//Add the clients associated with the bulk action.
				NSArray localClients = MDSUtils.localInstancesOfObjects(ec, clients());
				_addClientsToAsset(localClients, assetModificationHandler);

			} else if("relation".equals(aModifiedAttribute)) {
				_adjustRelationForAsset(ec, assetModificationHandler); 

			} else if("serviceContract".equals(aModifiedAttribute)) {
				_applyServiceContractToAsset(ec, anAsset);

			} else if("customFields".equals(aModifiedAttribute)) {
				_applyCustomFieldChangesToAsset(anAsset, currentTech);

			} else if("genericAttachments".equals(aModifiedAttribute)) {
				_addAttachmentsToAsset(ec, anAsset, currentTech);

			} else if("notes".equals(aModifiedAttribute)) {
				_addNotesToAsset(anAsset);
			} else if("reservable".equals(aModifiedAttribute)) {
				anAsset.setReservable(reservable());
			} else {
				// Generic case: the value stored here under the key is copied to the asset under
				// the same key. Related objects are first moved into ec.
				Object value = valueForKey(aModifiedAttribute);
				if (value instanceof EOEnterpriseObject) {
					value = MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject)value);
				}
				anAsset.takeValueForKey(value, aModifiedAttribute);
			}
		}
		
		// A history entry is added after the groups are applied, naming the action with its shared
		// marker.
		anAsset.createHistoryEntry("Applied Bulk Action " + nameForDropdown(), currentTech);

	}

	private void _addNotesToAsset (Asset anAsset) {
		String notes = notes();

		if(!MDSUtils.isEmptyOrNullString(notes)) {

			// Example: asset notes A with action notes B gives A, a real newline, and then B when
			// appending. With replaceCurrentNote 1 the result is just B.
			if(new Integer(1).equals(replaceCurrentNote())) {
				anAsset.setNotes(notes);
			} else {
				String currentAssetNotes = anAsset.notes();

				if(MDSUtils.isEmptyOrNullString(currentAssetNotes)) {
					anAsset.setNotes(notes);
				} else {
					anAsset.setNotes(currentAssetNotes + "\n" + notes);
				}
			}
		}
	}

	private void _addAttachmentsToAsset (EOEditingContext ec, Asset anAsset, Tech currentTech) {
		
		for(Enumeration attachmentEnum = genericAttachments().objectEnumerator();
				attachmentEnum.hasMoreElements();) {
			GenericAttachment aGenericAttachment = (GenericAttachment) attachmentEnum.nextElement();
			// Each asset gets its own new attachment inserted into ec, copying file data and file
			// name and stamped with the current time. The attachments held by this record are not
			// moved.
			GenericAttachment newAttachment = new GenericAttachment();
			ec.insertObject(newAttachment);
			newAttachment.setUploadDate(new NSTimestamp());
			newAttachment.setFileData(aGenericAttachment.fileData());
			newAttachment.setFileName(aGenericAttachment.fileName());
			newAttachment.addObjectToBothSidesOfRelationshipWithKey(anAsset, "assets");
		}
	}

	private void _applyCustomFieldChangesToAsset (Asset anAsset, Tech currentTech) {
		
		// The dictionary is keyed by custom field definition id. An asset field is set only when
		// it is writable for the tech, editable for the tech and has a non-null value here, so a
		// missing entry leaves the asset's value unchanged.
		NSDictionary customFieldsDict = customFieldsDict();
		
		NSArray assetCustomFields = anAsset.customFieldHandler().writableCustomFieldsFilteredForUser(currentTech);
		
		for(Enumeration cfEnum = assetCustomFields.objectEnumerator();
				cfEnum.hasMoreElements();) {
			
			CustomFieldProvider aCustomField = (CustomFieldProvider)cfEnum.nextElement();
			
			Object bulkActionCF = customFieldsDict.objectForKey(aCustomField.definition().id());
			
			if(bulkActionCF != null && aCustomField.definition().isEditableForUser(currentTech)) {
				aCustomField.setValue(bulkActionCF);
			}
		}
	}

	private void _applyServiceContractToAsset (EOEditingContext ec, Asset anAsset) {
		
		// Values are only ever set, never cleared. A null expiration or billing rate leaves the
		// asset's existing one in place.
		if(new Integer(1).equals(serviceContract())) {
			anAsset.setServiceContract(new Integer(1));
			
			if(contractExpiration() != null) {
				anAsset.setContractExpiration(contractExpiration());
			}
			
			if(billingRate() != null) {
				anAsset.setBillingRate(MDSUtils.localInstanceOfObject(ec, billingRate()));
			}
		} 
	}

	private void _adjustRelationForAsset (EOEditingContext ec, AssetModificationHandler assetModificationHandler) throws AssetModificationHandler.AssetModificationException {
		
		if(isParent() != null) {
			
			Asset anAsset = assetModificationHandler.asset();
			
			// toggleRelation flips the asset's state, so it is called only when the asset is not
			// already in the target state. An unconditional call would undo assets that already
			// match.
			if(new Integer(1).equals(isParent())) {
				
				if(!anAsset.isParentBoolean()) {
					assetModificationHandler.toggleRelation();
				}
				
				if(!MDSUtils.isEmptyOrNullArray(children())) {
				
					for(Enumeration childrenEnum = children().objectEnumerator();
							childrenEnum.hasMoreElements();) {
						
						// Each listed child is moved into ec and attached to this asset through
						// the handler, so one action can hang the same children under every
						// changed parent.
						assetModificationHandler.attachChildAsset(MDSUtils.localInstanceOfObject(ec, (Asset) childrenEnum.nextElement()));
					}
				}
				
			} else {
				
				if(anAsset.isParentBoolean()) {
					assetModificationHandler.toggleRelation();
				}
				
				// This branch is reached only when isParent is 0, so isMultiInstall returns the
				// stored flag (null read as 0) rather than the forced 0.
				if(new Integer(1).equals(isMultiInstall())) {
					anAsset.setIsMultiInstall(new Integer(1));
					
					if(multiInstallCount() != null) {
						anAsset.setMultiInstallCount(multiInstallCount());
					}
				} 
				
				if(!MDSUtils.isEmptyOrNullArray(parents())) {

					for(Enumeration parentsEnum = parents().objectEnumerator();
							parentsEnum.hasMoreElements();) {
						
						// Each listed parent is moved into ec and attached to the asset being
						// changed into a child.
						assetModificationHandler.attachParentAsset(MDSUtils.localInstanceOfObject(ec, (Asset) parentsEnum.nextElement()));
					}
				}
			}
		}
	}
	
	private void _addClientsToAsset (NSArray clients, AssetModificationHandler assetModificationHandler) {
	
		for(Enumeration clientEnum = clients.objectEnumerator();
				clientEnum.hasMoreElements();) {
		
			assetModificationHandler.addClient((Client) clientEnum.nextElement());
		}
	}

	private String _customFieldChangesToStr (Preference preference, Tech currentTech) {
		String changesStr = "";
		NSDictionary customFieldsDict = customFieldsDict();
		// Lists the asset custom field definitions visible to the tech. It passes null for the
		// handler and bindings arguments of the filter.
		NSArray customFieldsArray = preference.customFieldDefinitionAccessors().assetDefsAccessor().definitionsFilteredForUserHandlerAndBindings(currentTech, null, null);

		Enumeration cfEnum = customFieldsArray.objectEnumerator();

		while (cfEnum.hasMoreElements()) {

			CustomFieldDefinition aDef = (CustomFieldDefinition) cfEnum.nextElement();
			Object customFieldValue = customFieldsDict.objectForKey(aDef.id());

			// Definitions without a value in the dictionary are left out. A value the tech cannot
			// edit is shown as a placeholder, matching the apply step, which skips non-editable
			// fields.
			if (customFieldValue != null) {

				if (aDef.isEditableForUser(currentTech)) {

					//Stored values are displayed through the definition's formatter so they
					// appear in the same form the user entered them.
					Format valueFormatter = aDef.valueFormatter(currentTech.timeZoneProvider());
					String formattedValue = customFieldValue == null?"null":valueFormatter.format(customFieldValue);

					changesStr += "\\n  - " + aDef.label() + ": " + formattedValue;
				} else {
					changesStr += "\\n  - " + aDef.label() + ": [not editable by techs]";
				}
			}
		}

		return changesStr;
	}

	private String _attachmentChangesToString () {
		String changesStr = "";
		NSArray attachments = genericAttachments();

		if(!MDSUtils.isEmptyOrNullArray(attachments)) {
			// One heading line, followed by each attachment's file name on its own indented line.
			changesStr += "\\n  - The following attachments will be added:";

			Enumeration attachmentEnum = attachments.objectEnumerator();
			while(attachmentEnum.hasMoreElements()) {
				GenericAttachment anAttachment = (GenericAttachment) attachmentEnum.nextElement();
				changesStr += "\\n         " + anAttachment.fileName();
			}
		}

		return changesStr;
	}

	private String _parentChildRelationshipToString () {
		String changesStr = "";

		if(isParent() != null) {
			// 1 means parent and any other non-null value means child, matching the branches in
			// _adjustRelationForAsset.
			if(new Integer(1).equals(isParent())) {
				//Change to parent
				changesStr += "\\n  - Assets will be changed to parent assets";

				if(!MDSUtils.isEmptyOrNullArray(children())) {
					changesStr += "\\n  - The following child assets will be added:" + _assetArrayToString(children());
				}
			} else {
				//Change to child
				changesStr += "\\n  - Assets will be changed to child assets";

				//add parent info
				if(!MDSUtils.isEmptyOrNullArray(parents())) {
					changesStr += "\\n  - The following parent assets will be added:" + _assetArrayToString(parents());
				}

				// isMultiInstall returns 0 unless the assets become children, and only 1 is
				// printed here, so multi-install text appears only in this child branch.
				if(new Integer(1).equals(isMultiInstall())) {
					changesStr += "\\n  - Multi-Install: Yes";

					if(multiInstallCount() != null) {
						changesStr += "\\n  - Install Count: " + multiInstallCount();
					}
				}
			}
		}

		return changesStr;
	}

	private String _assetArrayToString (NSArray assetArray) {
		String changesStr = "";

		for(Enumeration assetEnum = assetArray.objectEnumerator();
				assetEnum.hasMoreElements();) {

			Asset anAsset = (Asset) assetEnum.nextElement();

			// Each asset number goes on its own indented line, using the same escaped backslash-n
			// separator as the rest of the description.
			changesStr += "\\n         " + anAsset.assetNumber();
		}

		return changesStr;
	}

	private String _clientListChangesToString () {
		String changesStr = "";

		if(!MDSUtils.isEmptyOrNullArray(clients())) {
			// The heading depends on replaceClients, which reads a null as 0 and therefore as
			// appending.
			if(new Integer(1).equals(replaceClients())) {
				changesStr += "\\n  - The following clients will REPLACE existing clients:";
			} else {
				changesStr += "\\n - The following clients will be APPENDED to exiting clients:";
			}

			Enumeration clientEnum = clients().objectEnumerator();
			while(clientEnum.hasMoreElements()) {
				Client aClient = (Client) clientEnum.nextElement();
				changesStr += "\\n         " + aClient.displayName();
			}
		}

		return changesStr;
	}

	/**** Parents and children sorted by padded asset number.
	 */
	public NSArray sortedParents() {
		
		// Ordering by paddedAssetNumber rather than the raw number presumably makes numeric asset
		// numbers sort in numeric order. Example: 9 before 10.
		EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("paddedAssetNumber", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(order);

		return EOSortOrdering.sortedArrayUsingKeyOrderArray(parents(), orderings);
	}

	public NSArray sortedChildren() {

		EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("paddedAssetNumber", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray(order);

		return EOSortOrdering.sortedArrayUsingKeyOrderArray(children(), orderings);
	}

	public boolean isParentBoolean() {
		// Same test as willChangeAssetsToParents: only an Integer 1 counts.
		return new Integer(1).equals(isParent());
	}

	public boolean relationChange() {
		// True for both 0 and 1. This is the same condition that adds the relation key in
		// modifiedAttributes.
		return isParent() != null;
	}

}
