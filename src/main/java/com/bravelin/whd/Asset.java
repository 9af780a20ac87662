/*
 * Maps one asset record onto key-value storage inherited from MDSGenericRecord, with typed getters
 * and setters for its stored attributes and relationships, plus values derived from them. Several
 * getters substitute defaults or fall back along relationships: purchase order and date come
 * through the PO item, warranty type through the model, and preference through the subscriber.
 * Parent, child and client relationships feed sorted views and the joined strings built for HTML
 * reports, tab-separated export and XSL-FO output. The insertion and save hooks keep the deleted,
 * isParent, hasClients and lastUpdated values and the in-memory new-record flag in step. Some
 * display state, such as the background colour, the reset flag and the ticket list, lives only in
 * memory on the object.
 */
package com.bravelin.whd;

import com.bravelin.util.BarcodeGenerator;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSValidation;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Takes part in bulk actions through an in-memory selection flag and exposes its custom fields
 * through a handler that is built on first use.
 */
public class Asset extends MDSGenericRecord implements CustomFieldsContainer, BulkActionTarget {
	
	protected static Logger _logger = LoggerUtils.getLogger(Asset.class);
	
	/**
	 * Kept in a plain field rather than through the stored-value keys that the persistent
	 * attributes use.
	 */
	protected String bgColor;
	/**
	 * Also kept in a plain field, set and read only through its own accessors.
	 */
	protected Integer resetFlag;
	
	//Display helper objects
	protected NSMutableArray ticketArray = new NSMutableArray();
	
	
	/**
	 * Width passed to the padding helper by paddedAssetNumber, whose result is the sort key for
	 * sortedParents and sortedChildren.
	 */
	public static final int PADDED_ASSET_NUMBER_WIDTH = 50;
	
	/**
	 * Starts false for every instance and is never written to the stored values.
	 */
	private boolean _selectedForBulkAction = false;
	
	public boolean selectedForBulkAction() { return _selectedForBulkAction; }
	
	public void setSelectedForBulkAction(boolean value) { _selectedForBulkAction = value; }

	private CustomFieldHandler _customFieldHandler = null;

	/**
	 * Built once and then reused, so it keeps the accessor from the first call. Subscriber and its
	 * preference must be reachable at that point, since the chain is dereferenced without null
	 * checks.
	 */
	public CustomFieldHandler customFieldHandler() {
		if (null == _customFieldHandler) {
			_customFieldHandler = new CustomFieldHandler(
				this,
				subscriber().preference().customFieldDefinitionAccessors().assetDefsAccessor());
		}
		return _customFieldHandler;
	}

	/**
	 * True from awakeFromInsertion until the next validateForSave that passes the superclass
	 * check; held only in memory, so a fetched record starts as false.
	 */
	private boolean _isNew = false;

	@Override
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
		// A fresh asset starts as not deleted (0) and as a parent (1), the same value isParent()
		// reports when the stored flag is null.
		setDeleted(new Integer(0));
		setIsParent(new Integer(1));
		_isNew = true;
	}
	
	public boolean isNew() {
		return _isNew;
	}

	public void setIsNew(boolean newIsNew) {
		this._isNew = newIsNew;
	}

	/**
	 * Only a value equal to Integer 1 counts, so null, 0, or a non-Integer Number such as a Long 1
	 * all read as not deleted.
	 */
	public boolean isDeleted() {
		return new Integer(1).equals(deleted());
	}

	public void setIsDeleted(boolean value) {
		setDeleted(new Integer(value ? 1 : 0));
	}

	@Override
	public void validateForSave() throws NSValidation.ValidationException {
		// If the superclass validation throws, hasClients, lastUpdated and the new-record flag are
		// left as they were.
		super.validateForSave();
		// Recomputed on every save: a null or empty clients array gives 0 and any linked client
		// gives 1.
		if (clients() == null || clients().count() == 0) {
			setHasClients(new Integer(0));
		} else {
			setHasClients(new Integer(1));
		}
		// Each save that gets past validation stamps the current time and marks the record as no
		// longer new.
		setLastUpdated(new NSTimestamp());
		_isNew = false;
	}
	
	/**
	 * Lower-casing the padded value makes the sorted parent and child lists ignore letter case; a
	 * null from the helper is passed through unchanged.
	 */
	public String paddedAssetNumber() {
		String paddedStr = MDSUtils.stringPrePaddedToWidthIfNumeric(assetNumber(), PADDED_ASSET_NUMBER_WIDTH);
		if (paddedStr != null) {
			paddedStr = paddedStr.toLowerCase();
		}
		return paddedStr;
	}

	/**
	 * Tries the address first, then the name, and turns an empty result into null, so callers see
	 * either a non-empty string or null. Example: address "" and name "pc-1" give "pc-1"; both
	 * empty give null.
	 */
	public String networkAddressOrName() {
		String str = networkAddress();
		if (MDSUtils.isEmptyOrNullString(str)) {
			str = networkName();
		}
		if (MDSUtils.isEmptyOrNullString(str)) {
			str = null;
		}
		return str;
	}

	/**
	 * Same steps as networkAddressOrName with the order reversed: name first, then address.
	 */
	public String networkNameOrAddress() {
		String str = networkName();
		if (MDSUtils.isEmptyOrNullString(str)) {
			str = networkAddress();
		}
		if (MDSUtils.isEmptyOrNullString(str)) {
			str = null;
		}
		return str;
	}

	/**
	 * Only Integer 1 counts as disabled; null or 0 read as enabled.
	 */
	public boolean synchronizationDisabledBoolean() {
		return new Integer(1).equals(synchronizationDisabled());
	}

	public void setSynchronizationDisabledBoolean(boolean value) {
		setSynchronizationDisabled(new Integer(value ? 1 : 0));
	}

    public Number synchronizationDisabled() {
        return (Number) storedValueForKey("synchronizationDisabled");
    }

    public void setSynchronizationDisabled(Number value) {
        takeStoredValueForKey(value, "synchronizationDisabled");
    }

    public String installedSoftware() {
        return (String) storedValueForKey("installedSoftware");
    }

    public void setInstalledSoftware(String value) {
        takeStoredValueForKey(value, "installedSoftware");
    }

    public String linkedPeripherals() {
        return (String) storedValueForKey("linkedPeripherals");
    }

    public void setLinkedPeripherals(String value) {
        takeStoredValueForKey(value, "linkedPeripherals");
    }

    public Number purchaseOrderId() {
        return (Number) storedValueForKey("purchaseOrderId");
    }

    public void setPurchaseOrderId(Number value) {
        takeStoredValueForKey(value, "purchaseOrderId");
    }

    public String assetNumber() {
        return (String) storedValueForKey("assetNumber");
    }

    public void setAssetNumber(String value) {
        takeStoredValueForKey(value, "assetNumber");
    }
	
    public String networkName() {
        return (String) storedValueForKey("networkName");
    }
	
    public void setNetworkName(String value) {
        takeStoredValueForKey(value, "networkName");
    }

    public String serialNumber() {
        return (String) storedValueForKey("serialNumber");
    }

    public void setSerialNumber(String value) {
        takeStoredValueForKey(value, "serialNumber");
    }

    public Number modelId() {
        return (Number) storedValueForKey("modelId");
    }

    public void setModelId(Number value) {
        takeStoredValueForKey(value, "modelId");
    }

    public String networkAddress() {
        return (String) storedValueForKey("networkAddress");
    }

    public void setNetworkAddress(String value) {
        takeStoredValueForKey(value, "networkAddress");
    }

    public Number roomId() {
        return (Number) storedValueForKey("roomId");
    }

    public void setRoomId(Number value) {
        takeStoredValueForKey(value, "roomId");
    }

    public Number warrantyTypeId() {
        return (Number) storedValueForKey("warrantyTypeId");
    }

    public void setWarrantyTypeId(Number value) {
        takeStoredValueForKey(value, "warrantyTypeId");
    }

    public String notes() {
        return (String) storedValueForKey("notes");
    }

    /**
     * Newlines are stripped so that an asset's notes stay on one row of a tab-separated export.
     */
    public String notesForTSV() {
        return MDSUtils.stripNewlines(notes());
    }

    public void setNotes(String value) {
        takeStoredValueForKey(value, "notes");
    }

    /**
     * When the stored value is null the default comes from preference(), so the preference must be
     * resolvable in that case.
     */
    public Number notesVisibleToClients() {
        Number value = (Number) storedObjectForKey("notesVisibleToClients");
        return value == null ? preference().assetNotesVisibleToClientsDefault() : value;
    }

    public void setnNtesVisibleToClients(Number value) {
        takeStoredValueForKey(value, "notesVisibleToClients");
    }
	
    public Number parentId() {
        return (Number) storedValueForKey("parentId");
    }

    public void setParentId(Number value) {
        takeStoredValueForKey(value, "parentId");
    }
	
	public boolean isParentBoolean() {
		return new Integer(1).equals(isParent());
	}

    /**
     * A null stored value reads as 1, so records without the flag count as parents.
     */
    public Number isParent() {
        return ((Number) storedValueForKey("isParent")) == null
			? new Integer(1)
			: (Number) storedValueForKey("isParent");
    }

    public void setIsParent(Number value) {
        takeStoredValueForKey(value, "isParent");
    }

    /**
     * Follows isParentBoolean, so an asset whose flag is unset is labelled "Parent".
     */
    public String relationString() {
        return isParentBoolean() ? "Parent" : "Child";
    }

    public String discoveryKey() {
        return (String) storedValueForKey("discoveryKey");
    }

    public void setDiscoveryKey(String value) {
        takeStoredValueForKey(value, "discoveryKey");
    }

    public DiscoveryConnection discoveryConnection() {
        return (DiscoveryConnection) storedValueForKey("discoveryConnection");
    }

    public void setDiscoveryConnection(DiscoveryConnection value) {
        takeStoredValueForKey(value, "discoveryConnection");
    }

    public Number locationId() {
        return (Number) storedValueForKey("locationId");
    }

    public void setLocationId(Number value) {
        takeStoredValueForKey(value, "locationId");
    }

    public Number assetId() {
        return (Number) storedValueForKey("assetId");
    }

    public void setAssetId(Number value) {
        takeStoredValueForKey(value, "assetId");
    }

    public String macAddress() {
        return (String) storedValueForKey("macAddress");
    }

    public void setMacAddress(String value) {
        takeStoredValueForKey(value, "macAddress");
    }

    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    /**
     * When a purchase order is reachable through the PO item, its invoice date is returned even if
     * that date is null, and the stored purchaseDate is ignored.
     */
    public NSTimestamp purchaseDate() {
		if (purchaseorder() != null) {
			return purchaseorder().invoiceDate();
		} else {
			return (NSTimestamp) storedValueForKey("purchaseDate");
		}
    }

    /**
     * Writes the stored value, which purchaseDate() returns only when no purchase order is
     * reachable.
     */
    public void setPurchaseDate(NSTimestamp value) {
        takeStoredValueForKey(value, "purchaseDate");
    }

    public String version() {
        return (String) storedValueForKey("version");
    }

    public void setVersion(String value) {
        takeStoredValueForKey(value, "version");
    }

    public Number initializedCustomFields() {
        return (Number) storedValueForKey("initializedCustomFields");
    }

    public void setInitializedCustomFields(Number value) {
        takeStoredValueForKey(value, "initializedCustomFields");
    }

    public String custom1() {
        return (String) storedValueForKey("custom1");
    }

    public void setCustom1(String value) {
        takeStoredValueForKey(value, "custom1");
    }

    public String custom2() {
        return (String) storedValueForKey("custom2");
    }

    public void setCustom2(String value) {
        takeStoredValueForKey(value, "custom2");
    }

    public Number departmentId() {
        return (Number) storedValueForKey("departmentId");
    }

    public void setDepartmentId(Number value) {
        takeStoredValueForKey(value, "departmentId");
    }

    public Number statusId() {
        return (Number) storedValueForKey("statusId");
    }

    public void setStatusId(Number value) {
        takeStoredValueForKey(value, "statusId");
    }

    public NSTimestamp auditDate() {
        return (NSTimestamp) storedValueForKey("auditDate");
    }

    public void setAuditDate(NSTimestamp value) {
        takeStoredValueForKey(value, "auditDate");
    }

    public String custom3() {
        return (String) storedValueForKey("custom3");
    }

    public void setCustom3(String value) {
        takeStoredValueForKey(value, "custom3");
    }

    public String custom4() {
        return (String) storedValueForKey("custom4");
    }

    public void setCustom4(String value) {
        takeStoredValueForKey(value, "custom4");
    }

    /**
     * Null reads as 0, which serviceContractToString renders as "No".
     */
    public Number serviceContract() {
		return (Number) storedValueForKey("serviceContract") == null
			? new Integer(0)
			: (Number) storedValueForKey("serviceContract");
    }

    public void setServiceContract(Number value) {
        takeStoredValueForKey(value, "serviceContract");
    }

    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Room room() {
        return (Room) storedValueForKey("room");
    }

    public void setRoom(Room value) {
        takeStoredValueForKey(value, "room");
    }
	
    /**
     * First client by ascending lastName, or null when there are none; the clients are sorted
     * afresh on each call to sortedClients, up to three times here.
     */
    public Client client() {
        return sortedClients() != null && sortedClients().count() > 0
        	? (Client) sortedClients().objectAtIndex(0)
        	: null;
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }

    public Location location() {
        return (Location) storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }

    /**
     * Returns the asset's own warranty type first, then the model's, and null when neither is set.
     * The debug lines record the editing context of each object along that path.
     */
    public WarrantyType warrantyType() {
		_logger.debug("Asset ec: " + editingContext());
		if ((WarrantyType) storedValueForKey("warrantyType") != null) {
			return (WarrantyType) storedValueForKey("warrantyType");
		} else if (model() != null) {
			_logger.debug("Asset.model ec: " + model().editingContext());
			if (model().warrantyType() != null) {
				_logger.debug("Asset.model.warrantyType ec: " + model().warrantyType().editingContext());
				return model().warrantyType();
			} else {
				return null;
			}
		} else {
			return null;
		}
    }

    public void setWarrantyType(WarrantyType value) {
        takeStoredValueForKey(value, "warrantyType");
    }

    public Model model() {
        return (Model) storedValueForKey("model");
    }

    public void setModel(Model value) {
        takeStoredValueForKey(value, "model");
    }

    /**
     * Not read from storage: the order is reached only through poItem, so attaching an order means
     * setting the PO item.
     */
    public PurchaseOrder purchaseorder() {
		if (poItem() != null) {
			return poItem().purchaseorder();
		} else {
			return null;
		}
    }

	public void setPurchaseOrderNumber(String value) {
	}

    public Department department() {
        return (Department) storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public AssetStatus assetstatus() {
        return (AssetStatus) storedValueForKey("assetstatus");
    }

    public void setAssetstatus(AssetStatus value) {
        takeStoredValueForKey(value, "assetstatus");
    }

    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
	
    public POItem poItem() {
        return (POItem) storedValueForKey("poItem");
    }

    public void setPoItem(POItem value) {
        takeStoredValueForKey(value, "poItem");
    }

    public NSArray jobtickets() {
        return (NSArray) storedValueForKey("jobtickets");
    }
	
    public void setJobtickets(NSMutableArray value) {
        takeStoredValueForKey(value, "jobtickets");
    }
	
    /**
     * Casts the stored array to NSMutableArray and changes it in place after willChange() tells
     * the editing context that a change is coming. Only this side of the relationship is updated.
     */
    public void addToJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobtickets();
        willChange();
        array.addObject(object);
    }
	
    public void removeFromJobtickets(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobtickets();
        willChange();
        array.removeObject(object);
    }

    public NSArray jobticketsLegacy() {
        return (NSArray) storedValueForKey("jobticketsLegacy");
    }
	
    public void setjobticketsLegacy(NSMutableArray value) {
        takeStoredValueForKey(value, "jobticketsLegacy");
    }
	
    public void addTojobticketsLegacy(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsLegacy();
        willChange();
        array.addObject(object);
    }
	
    public void removeFromjobticketsLegacy(JobTicket object) {
        NSMutableArray array = (NSMutableArray) jobticketsLegacy();
        willChange();
        array.removeObject(object);
    }
	
    public NSArray<Asset> parents() { //one most of the time, but can be more in a multi-use scenario
        return (NSArray) storedValueForKey("parents");
    }

    /**
     * Returns a newly sorted array on each call, ordered by paddedAssetNumber ascending; the
     * stored parents array keeps its own order.
     */
    public NSArray sortedParents() {
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("paddedAssetNumber", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(order);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(parents(), orderings);
    }
	
    /**
     * First parent in padded-number order, or null when there are none; when there are several
     * parents the rest are not returned here.
     */
    public Asset parent() {
        return sortedParents() != null && sortedParents().count() > 0
        	? (Asset) sortedParents().objectAtIndex(0)
        	: null;
    }
	
    public void setParents(NSMutableArray value) {
        takeStoredValueForKey(value, "parents");
    }
	
    /**
     * Adds on this side only; the other asset's children array is not touched.
     */
    public void addToParents(Asset object) {
        NSMutableArray array = (NSMutableArray) parents();
        willChange();
        array.addObject(object);
    }
	
    public void removeFromParents(Asset object) {
        NSMutableArray array = (NSMutableArray) parents();
        willChange();
        array.removeObject(object);
    }
	
    public NSArray children() {
        return (NSArray) storedValueForKey("children");
    }

    /**
     * Newly sorted on each call by paddedAssetNumber ascending, like sortedParents.
     */
    public NSArray sortedChildren() {
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey("paddedAssetNumber", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(order);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(children(), orderings);
    }
	
    /**
     * First child in padded-number order, or null when there are none.
     */
    public Asset child() {
        return sortedChildren() != null && sortedChildren().count() > 0
        	? (Asset) sortedChildren().objectAtIndex(0)
        	: null;
    }
	
    public void setChildren(NSMutableArray value) {
        takeStoredValueForKey(value, "children");
    }
	
    public void addToChildren(Asset object) {
        NSMutableArray array = (NSMutableArray) children();
        willChange();
        array.addObject(object);
    }
	
    public void removeFromChildren(Asset object) {
        NSMutableArray array = (NSMutableArray) children();
        willChange();
        array.removeObject(object);
    }

	/**
	 * Serial numbers longer than 20 characters get an HTML break after the first 21 characters.
	 * Example: a 25-character serial becomes characters 1 to 21, "<BR>", then characters 22 to 25.
	 * Null or shorter serials come back unchanged.
	 */
	public String prettySerialNumber() {
		String prettySerialNumber = serialNumber();
		if(serialNumber() != null && serialNumber().length() > 20) {
			prettySerialNumber = serialNumber().substring(0,21) + "<BR>" + serialNumber().substring(21, serialNumber().length());
		}
		return prettySerialNumber;
	}
		
	public void setBgColor(String newBgColor) {
		this.bgColor = newBgColor;
	}
	
	public String bgColor() {
		return this.bgColor;
	}
	
	/**
	 * Only an intValue of 1 gives "Yes"; 0, null or any other number gives "No".
	 */
	public String serviceContractToString() {
		String serviceContractString = "No";
		if(serviceContract() == null) {
			return serviceContractString;
		} else {
			if(serviceContract().intValue() == 1) {
				serviceContractString = "Yes";
			}
			return serviceContractString;
		}
	}

	public Integer resetFlag() {
		return resetFlag;
	}
	
	public void setResetFlag(Integer newResetFlag) {
		this.resetFlag = newResetFlag;
	}
	
	/**
	 * Joins the parents in stored order, not sorted order, as assetNumber-modelName plus an
	 * optional location in parentheses, with <BR> before every entry after the first. Example: A1
	 * (Desk) and A2 (Chair, in Lab) give "A1-Desk<BR>A2-Chair (Lab)". A parent without a model is
	 * left out and logged with a stack trace.
	 */
	public String parentsStringForReport() {
        String parentsString = "";
        int count = 0;
        for (Enumeration enumerator = parents().objectEnumerator();
            enumerator.hasMoreElements();) {
            Asset aAsset = (Asset) enumerator.nextElement();
			count++;
			if(count <= parents().count() && count != 1 && aAsset.model() != null) {
				parentsString += "<BR>" + aAsset.assetNumber() + "-" +
					aAsset.model().modelName() + locationNameForReport(aAsset);
			} else {
				if(aAsset.model() != null) {
					parentsString += aAsset.assetNumber() + "-" + 
						aAsset.model().modelName() + locationNameForReport(aAsset);
				} else {
					_logger.error("Asset.parentStringForReport(): Model for asset number " + aAsset.assetNumber() + " is null", new Exception("STACK TRACE"));
				}
			}
		}
        return parentsString;
    }
	
	/**
	 * Returns " (name)" when the given asset, not this one, has a location with a name, and
	 * otherwise an empty string, so callers can append the result unconditionally.
	 */
	public String locationNameForReport(Asset aAsset) {
		return (aAsset.location() != null
				&& aAsset.location().locationName() != null)
					? " (" + aAsset.location().locationName() + ")" : "";	
	}
	
	/**
	 * Goes through sortedParents and skips a parent without a model before counting it, so the
	 * carriage-return separator appears only between entries that are written.
	 */
	public String parentsStringForTSV() {
        String parentsString = "";
        int count = 0;
        for (Enumeration enumerator = sortedParents().objectEnumerator();
            enumerator.hasMoreElements();) {
            Asset aAsset = (Asset) enumerator.nextElement();
			if(aAsset.model() == null) continue;
			count++;
			if(count <= parents().count() && count != 1) {
				parentsString += "\r" + aAsset.assetNumber() + "-" +
					aAsset.model().modelName() + locationNameForReport(aAsset);
			} else {
				parentsString += aAsset.assetNumber() + "-" +
					aAsset.model().modelName() + locationNameForReport(aAsset);
			}
		}
        return parentsString;
    }
	
	/**
	 * Same steps as parentsStringForTSV, but separated by an empty fo:block, which starts a new
	 * line in XSL-FO output.
	 */
	public String parentsStringForFOP() {
        String parentsString = "";
        int count = 0;
        for (Enumeration enumerator = sortedParents().objectEnumerator();
            enumerator.hasMoreElements();) {
            Asset aAsset = (Asset) enumerator.nextElement();
			if(aAsset.model() == null) continue;
			count++;
			if(count <= parents().count() && count != 1) {
				parentsString += "<fo:block/>" + aAsset.assetNumber() + "-" +
					aAsset.model().modelName() + locationNameForReport(aAsset);
			} else {
				parentsString += aAsset.assetNumber() + "-" +
					aAsset.model().modelName() + locationNameForReport(aAsset);
			}
		}
        return parentsString;
    }
	
	/**
	 * Children in padded-number order with <BR> between them; a child without a model is left out
	 * and logged with a stack trace.
	 */
	public String childrenStringForReport() {
        String childrenString = "";
        int count = 0;
        for (Enumeration enumerator = sortedChildren().objectEnumerator();
            enumerator.hasMoreElements();) {
            Asset aAsset = (Asset) enumerator.nextElement();
			count++;
			if(count <= children().count() && count != 1 && aAsset.model() != null) {
				childrenString += "<BR>" + aAsset.assetNumber() + "-" + 
					aAsset.model().modelName() + locationNameForReport(aAsset);
			} else {
				if(aAsset.model() != null) {
					childrenString += aAsset.assetNumber() + "-" +
						aAsset.model().modelName() + locationNameForReport(aAsset);
				} else {
					_logger.error("Asset.childrenStringForReport(): Model for asset number " + aAsset.assetNumber() + " is null", new Exception("STACK TRACE"));
				}
			}
 		}
        return childrenString;
    }
	
	/**
	 * Children in sorted order joined with carriage returns; a child without a model is skipped
	 * before the counter moves.
	 */
	public String childrenStringForTSV() {
        String childrenString = "";
        int count = 0;
        for (Enumeration enumerator = sortedChildren().objectEnumerator();
            enumerator.hasMoreElements();) {
            Asset aAsset = (Asset) enumerator.nextElement();
			if(aAsset.model() == null) continue;
			count++;
			if(count <= children().count() && count != 1) {
				childrenString += "\r" + aAsset.assetNumber() + "-" + 
					aAsset.model().modelName() + locationNameForReport(aAsset);
			} else {
				childrenString += aAsset.assetNumber() + "-" +
					aAsset.model().modelName() + locationNameForReport(aAsset);
			}
 		}
        return childrenString;
    }
	
	/**
	 * Same steps as childrenStringForTSV, with an empty fo:block as the separator.
	 */
	public String childrenStringForFOP() {
        String childrenString = "";
        int count = 0;
        for (Enumeration enumerator = sortedChildren().objectEnumerator();
            enumerator.hasMoreElements();) {
            Asset aAsset = (Asset) enumerator.nextElement();
			if(aAsset.model() == null) continue;
			count++;
			if(count <= children().count() && count != 1) {
				childrenString += "<fo:block/>" + aAsset.assetNumber() + "-" + 
					aAsset.model().modelName() + locationNameForReport(aAsset);
			} else {
				childrenString += aAsset.assetNumber() + "-" +
					aAsset.model().modelName() + locationNameForReport(aAsset);
			}
 		}
        return childrenString;
    }
	
	/**
	 * Clients in lastName order, each shown by displayName with <BR> between them; an empty string
	 * when there are none.
	 */
	public String clientsStringForReport() {
        String clientsString = "";
        int count = 0;
        for (Enumeration enumerator = sortedClients().objectEnumerator();
            enumerator.hasMoreElements();) {
            Client aClient = (Client) enumerator.nextElement();
			count++;
			if(count <= clients().count() && count != 1) {
				clientsString += "<BR>" + aClient.displayName();
			} else {
				clientsString += aClient.displayName();
			}
 		}
        return clientsString;
    }
	
	/**
	 * Same steps as clientsStringForReport, with a carriage-return separator for tab-separated
	 * export.
	 */
	public String clientsStringForTSV() {
        String clientsString = "";
        int count = 0;
        for (Enumeration enumerator = sortedClients().objectEnumerator();
            enumerator.hasMoreElements();) {
            Client aClient = (Client) enumerator.nextElement();
			count++;
			if(count <= clients().count() && count != 1) {
				clientsString += "\r" + aClient.displayName();
			} else {
				clientsString += aClient.displayName();
			}
 		}
        return clientsString;
    }
	
	/**
	 * Same steps again, with an empty fo:block as the separator for XSL-FO output.
	 */
	public String clientsStringForFOP() {
        String clientsString = "";
        int count = 0;
        for (Enumeration enumerator = sortedClients().objectEnumerator();
            enumerator.hasMoreElements();) {
            Client aClient = (Client) enumerator.nextElement();
			count++;
			if(count <= clients().count() && count != 1) {
				clientsString += "<fo:block/>" + aClient.displayName();
			} else {
				clientsString += aClient.displayName();
			}
 		}
        return clientsString;
    }
	
	public NSArray clients() {
        return (NSArray) storedValueForKey("clients");
    }
	
	/**
	 * A non-null client is added alongside the existing ones, on both sides. Null unlinks every
	 * client from both sides.
	 */
	public void setAdditionalClient(Client aClient) {
		if(aClient == null) {
			// Copy the clients first, since removing them changes the relationship array
			NSArray clients = clients();
			Enumeration objEnum = clients.objectEnumerator();
			Object[] clientObjects = new Object[clients.count()];
			int i = 0;
			while (objEnum.hasMoreElements()) {
				clientObjects[i++] = objEnum.nextElement();
			}
			int total = clients.count();
			for (i = 0; i < total; i++) {
				Client client = (Client) clientObjects[i];
				// Removing through both sides also drops this asset from each client's side of the
				// relationship.
				this.removeObjectFromBothSidesOfRelationshipWithKey(client, "clients");
			}
		} else {
			// Both arrays are appended to directly, so passing a client that is already linked
			// adds a second entry on this side.
			this.addToClients(aClient);
			aClient.addToAssets(this);
		}
	}
	
    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }
	
    public void addToClients(Client object) {
        NSMutableArray array = (NSMutableArray) clients();
        willChange();
        array.addObject(object);
    }
	
    public void removeFromClients(Client object) {
        NSMutableArray array = (NSMutableArray) clients();
        willChange();
        array.removeObject(object);
    }

    /**
     * Builds a new array sorted by client lastName ascending; the stored clients array is not
     * reordered.
     */
    public NSArray sortedClients() {
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(clients(), orderings);
    }
	
	/**
	 * Applies the warranty type's time period to purchaseDate(), which may be the purchase order's
	 * invoice date; null when either the date or the warranty type is missing.
	 */
	public NSTimestamp warrantyExpirationDate() {
		NSTimestamp expirationDate = null;
		if(purchaseDate() != null && warrantyType() != null) {
			expirationDate = warrantyType().timePeriod().timeFromDate(purchaseDate());
		}
		return expirationDate;
	}
	
	/**
	 * Applies the lease type's period to the purchase order's invoice date; null when there is no
	 * order or no lease type.
	 */
	public NSTimestamp leaseExpirationDate() {
		NSTimestamp expirationDate = null;
		if(purchaseorder() != null && purchaseorder().leasetype() != null) {
			expirationDate = purchaseorder().leasetype().timePeriod().timeFromDate(purchaseorder().invoiceDate());
		}
		return expirationDate;
	}
	
	/**
	 * Refills the shared ticketArray and returns that same instance, so an array returned earlier
	 * changes on the next call. Tickets whose deleted value equals Integer 1 are left out.
	 */
	public NSArray tickets() {
		ticketArray.removeAllObjects();
		for(Enumeration enumerator = jobtickets().objectEnumerator(); 
			enumerator.hasMoreElements(); ) {
			JobTicket aTicket = (JobTicket) enumerator.nextElement();
			if(!(new Integer(1).equals(aTicket.deleted()))) {
				ticketArray.addObject(aTicket);
			}
		}
		return ticketArray;
	}
	
	public NSArray<AssetHistory> historyEntries() {
        return (NSArray<AssetHistory>) storedValueForKey("historyEntries");
    }
	
    public void setHistoryEntries(NSMutableArray value) {
        takeStoredValueForKey(value, "historyEntries");
    }
	
    public void addToHistoryEntries(AssetHistory object) {
        NSMutableArray array = (NSMutableArray) historyEntries();
        willChange();
        array.addObject(object);
    }
	
    public void removeFromHistoryEntries(AssetHistory object) {
        NSMutableArray array = (NSMutableArray) historyEntries();
        willChange();
        array.removeObject(object);
    }
	
    public Number hasClients() {
        return (Number) storedValueForKey("hasClients");
    }

    public void setHasClients(Number value) {
        takeStoredValueForKey(value, "hasClients");
    }
	
	/**
	 * The history row is inserted into this asset's editing context before its fields are set,
	 * stamped with the current time, then linked on both sides. The asset must already belong to
	 * an editing context.
	 */
	public void createHistoryEntry(String entryText, Tech tech) {
		AssetHistory aAssetHistory = new AssetHistory();
		this.editingContext().insertObject(aAssetHistory);
		aAssetHistory.setHistoryEntry(entryText);
		aAssetHistory.setEntryDate(new NSTimestamp());
		aAssetHistory.setTech(tech);
		this.addObjectToBothSidesOfRelationshipWithKey(aAssetHistory, "historyEntries");
	}

    public NSArray genericAttachments() {
        return (NSArray) storedValueForKey("genericAttachments");
    }

    public void setGenericAttachments(NSArray value) {
        takeStoredValueForKey(value, "genericAttachments");
    }

    /**
     * Goes through includeObjectIntoPropertyWithKey instead of casting and changing the stored
     * array as the other addTo methods do.
     */
    public void addToGenericAttachments(GenericAttachment object) {
        includeObjectIntoPropertyWithKey(object, "genericAttachments");
    }

    public void removeFromGenericAttachments(GenericAttachment object) {
        excludeObjectFromPropertyWithKey(object, "genericAttachments");
    }
	
    /**
     * Only a child, whose isParent equals Integer 0, reports its stored flag, with null read as 0;
     * a parent always reports 0.
     */
    public Number isMultiInstall() {
        if(this.isParent().equals(new Integer(0))) {
			return ((Number) storedValueForKey("isMultiInstall")) == null
				? new Integer(0)
				: (Number) storedValueForKey("isMultiInstall");
		} else {
        	return new Integer(0);
        }
    }
	
    public void setIsMultiInstall(Number value) {
        takeStoredValueForKey(value, "isMultiInstall");
    }
	
    /**
     * Null reads as 0; any other stored value is cast to Integer, so it must be an Integer.
     */
    public Number multiInstallCount() {
        return (Number) storedValueForKey("multiInstallCount") == null
				? new Integer(0)
				: (Integer) storedValueForKey("multiInstallCount");
    }
	
    public void setMultiInstallCount(Number value) {
        takeStoredValueForKey(value, "multiInstallCount");
    }
	
	/**
	 * For multi-install children only: the configured count minus the parents already linked.
	 * Example: a count of 5 with 2 parents gives 3. The result goes negative if more parents are
	 * linked than the count allows, and it is null for any asset that is not multi-install.
	 */
	public Integer multiInstallCountRemaining() {
		if(this.isMultiInstall().equals(new Integer(1))) {
			return new Integer(multiInstallCount().intValue() - parents().count());
		} else {
			return null;
		}
    }

	/**
	 * An asset without a status counts as visible; otherwise the status's isActive decides.
	 */
	public boolean statusIsVisibleToClient() {
		return assetstatus() == null || assetstatus().isActive();
	}

	/**
	 * The price comes from the PO item; null when the asset has none.
	 */
	public BigDecimal cost() {
		if (poItem() != null) {
			return poItem().price();
		}
		return null;
	}
	
    public BillingRate billingRate() {
		return (BillingRate)storedValueForKey("billingRate");	}
				
    public void setBillingRate(BillingRate value) {
		takeStoredValueForKey(value, "billingRate");
	}
	
	public NSTimestamp contractExpiration() {
		return (NSTimestamp) storedValueForKey("contractExpiration");
	}
	
	public void setContractExpiration(NSTimestamp value) {
		takeStoredValueForKey(value, "contractExpiration");
	}

	/**
	 * Returns the location name, with " - " and the room name added when a room is also set.
	 * Example: location Main and room 101 give "Main - 101". Without a location the result is null
	 * even if a room is set.
	 */
	public String locationAndRoom() {
		String value = null;
		if (this.location() != null) {
			value = this.location().locationName();
		}
		if (this.location() != null && this.room() != null) {
			value = value + " - " + this.room().roomName();
		}
		return value;
	}
	
	public NSTimestamp lastUpdated() {
		return (NSTimestamp) storedValueForKey("lastUpdated");
	}
	
	public void setLastUpdated(NSTimestamp value) {
		takeStoredValueForKey(value, "lastUpdated");
	}

    public Number contractExpirationAlerted() {
        return (Number) storedValueForKey("contractExpirationAlerted");
    }

    public void setContractExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "contractExpirationAlerted");
    }

    public Number warrantyExpirationAlerted() {
        return (Number) storedValueForKey("warrantyExpirationAlerted");
    }

    public void setWarrantytExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "warrantyExpirationAlerted");
    }

    public Number leaseExpirationAlerted() {
        return (Number) storedValueForKey("leaseExpirationAlerted");
    }

    public void setLeaseExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "leaseExpirationAlerted");
    }
    
	/**
	 * Filled on the first lookup that succeeds and reused after that.
	 */
	protected Preference aPreference = null;
	/**
	 * A missing subscriber surfaces as a NullPointerException, which is caught and logged. A null
	 * result is logged again and not cached, so the next call tries the lookup again.
	 */
	public Preference preference() {
		if (aPreference == null) {
			try {
				aPreference = subscriber().preference();
			} catch (NullPointerException e) {
				String msg = "ERROR: Unable to get preference for Asset: " + this.assetId() + "\n";
				_logger.error(msg, e);
			} 
		}
		if (aPreference == null) {
			_logger.error("ERROR: Got null preference in Asset.preference()", new Exception("STACK TRACE"));
		}
		return aPreference;
	}
	
	/**
	 * A child is always linkable; a parent is linkable only while it has no children.
	 */
	public boolean isLinkable() {
		if (!isParentBoolean()) {
			return true;
		} else {
			if (isParentBoolean() && sortedChildren().count() == 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
    public Number reservable() {
        return (Number) storedValueForKey("reservable");
    }

	public boolean isReservable() {
		return new Integer(1).equals(reservable());
	}
	
    public void setReservable(Number value) {
        takeStoredValueForKey(value, "reservable");
    }
    
    @Override
    public String toString() {
    	return "pk = " + this.primaryKey() + " assetNumber = " + this.assetNumber() + " assetId = " + this.assetId() +  " ec = " + this.editingContext();
    }
    
    /**
     * Renders assetNumber as a Code 128 PNG; any exception is logged and null is returned instead
     * of being thrown.
     */
    public NSData barcodePngCode128() {
    	NSData image = null;
    	try {
    		image = new BarcodeGenerator(BarcodeGenerator.BarcodeType.Code128).generateBarcodePNGImageForString(assetNumber());
    	} catch (Exception e) {
    		_logger.error("Error while generating barcode for asset number '" + assetNumber() + "': " + e, e);
    	}
    	return image;
    }

    /**
     * Same as barcodePngCode128 but with Code 39 symbology, and also null on failure.
     */
    public NSData barcodePngCode39() {
    	NSData image = null;
    	try {
    		image = new BarcodeGenerator(BarcodeGenerator.BarcodeType.Code39).generateBarcodePNGImageForString(assetNumber());
    	} catch (Exception e) {
    		_logger.error("Error while generating barcode for asset number '" + assetNumber() + "': " + e, e);
    	}
    	return image;
    }

    /**
     * Company of the asset's location, or null when the asset has no location or the location has
     * no company.
     */
    public Company company() {
    	return (location() != null && location().company() != null) ? location().company() : null;
    }

}
