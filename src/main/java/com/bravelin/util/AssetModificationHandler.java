package com.bravelin.util;

import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetHistory;
import com.bravelin.whd.AssetPermission;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.Department;
import com.bravelin.whd.Location;
import com.bravelin.whd.POItem;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Room;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.AssetNumberGenerator;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Handles all modifications on an Asset. This includes 
 * attachment of clients and assets as well as setting 
 * the values of various attributes.
 */
public class AssetModificationHandler {

    protected static Logger _logger = LoggerUtils.getLogger(AssetModificationHandler.class);

    private Tech dummyVar;
    private Tech _currentTech;

    private EOEditingContext _ec;
    private Asset _asset;
    private Preference _preference;

    private PurchaseOrder _tempPO;
    private boolean _showErrorMessage;
    private String _subMessage;


    /**
     * Constructor
     * 
     * @param ec
     * @param asset
     * @param currentTech
     */
    public AssetModificationHandler(EOEditingContext ec, Asset asset, Tech currentTech) {
        _ec = ec;
        _asset = asset;
        _currentTech = currentTech;
        // The asset must already have a subscriber, because preferences for alerts, dates and
        // asset numbers are read from it.
        _preference = asset.subscriber().preference();
    }
    
    /**
     * Exception thrown when Asset cannot be modified.
     * The basic and detail, specific cases thrown below extend this.
     */
    public static class AssetModificationException extends Exception {
        /**
         * The message is shown to the user as is.
         */
        public AssetModificationException(String msgForDialogMessageObj) {
            super(msgForDialogMessageObj);
        }
    }
    
    /**
     * Returns the Asset this class modifies.
     * 
     * @return com.bravelin.whd.Asset
     */
    public Asset asset() {
        return _asset;
    }

    /**
     * Basics Exception thrown in checkForRequiredValues() and saveChanges() returning specification
     * to which section of the Add Asset page the exception applies.
     */
    public static class AssetBasicsException extends AssetModificationException {
        public AssetBasicsException(String msgForDialogMessageObj) {
            super(msgForDialogMessageObj);
        }
    }

    /**
     * Checks that all REQUIRED attributes have values.
     * If a REQUIRED field does not have a value, it throws either:
     * AssetBasicsException
     * or
     * AssetDetailException
     * with an appropriate message.<br/>
     * It also checks a purchase order string to see if such a purchase order 
     * exists.
     * 
     * @param assetPermission
     * @param aPurchaseOrderNumber
     * @param translationDict
     * @throws AssetBasicsException
     * @throws AssetDetailException
     */
    public void checkForRequiredValues(AssetPermission assetPermission, 
            String aPurchaseOrderNumber, NSDictionary translationDict) 
                            throws AssetBasicsException, AssetDetailException {

        if (_asset.assetNumber() == null) {
            throw new AssetBasicsException("Please provide an Asset Number.");
        }
        if (_asset.model() == null) {
            throw new AssetBasicsException("Please enter a Model.");
        }

        // If the Clients check is required and _asset does not have any clients
        if (Permission.REQUIRED.equals(assetPermission.clients()) 
            && (_asset.clients() == null || _asset.clients().count() < 1)) {
            throw new AssetBasicsException("You must add at least one client to this asset.");
        }

        // The purchase order is checked for existence only when the permission marks it REQUIRED.
        // The number is matched within the asset's subscriber.
        if (Permission.REQUIRED.equals(assetPermission.purchaseorder())) {
            if (aPurchaseOrderNumber == null) {
                throw new AssetDetailException("Purchase Order is a required field.");
            }
            NSMutableDictionary bindings = _bindings().mutableClone();
            bindings.setObjectForKey(aPurchaseOrderNumber, "purchaseOrderNumber");
            PurchaseOrder aPurchaseOrder = PurchaseOrder.purchaseOrderForBindings(_ec, bindings);
            if (aPurchaseOrder == null) {
                throw new AssetDetailException("There is no Purchase Order with the value " + aPurchaseOrderNumber + ".  Please check the number and try again.");
            }
        }
        
        // Custom field failures map to AssetDetailException and required attribute failures map to
        // AssetBasicsException, which tells the caller which section of the page the message
        // applies to.
        try {
            // now check custom fields
            assetPermission.validateRequiredFields(_currentTech, _asset, translationDict);
        }
        catch (Permission.CustomFieldNotProvidedException e) {
            throw new AssetDetailException(e.getMessage());
        }
        catch (Permission.RequiredAttributeNotProvidedException e) {
            throw new AssetBasicsException(e.getMessage());
        }
    }

    /**
     * Exception thrown when a Tech does not have delete permission
     * on Assets on deleteAsset().
     */
    public static class CannotDeleteAssetsException extends AssetModificationException {
        public CannotDeleteAssetsException(String msgForDialogMessageObj) {
            super(msgForDialogMessageObj);
        }
    }

    /**
     * Deletes the _asset, removing parent/child relations and client relations.
     * The asset is not actually removed from the Database;
     * it is simply marked as deleted (deleted = 1),
     * so it will not show up in client history listings, etc.
     * 
     * @throws CannotDeleteAssetsException
     */
    public void deleteAsset() throws CannotDeleteAssetsException {
        // A null or any value other than 1 denies deletion.
        if (!new Integer(1).equals(_currentTech.assetDelete())) {
            throw new CannotDeleteAssetsException("Sorry, you do not have permission to delete assets.");
        }
        _logger.debug("AssetModificationHandler.deleteAsset(): tech delete permission = " + _currentTech.assetDeleteBoolean());
        
        //now we break relationships
        if (_asset.isParent().intValue() == 1) {
            _removeChildren();
        }
        else {
            _removeParents();
        }

        if ( !(_asset.clients() == null) && !(_asset.clients().count() == 0) ) {
            Enumeration enumerator = _asset.clients().objectEnumerator();
            Client aClient;
            while (enumerator.hasMoreElements()) {
                aClient = (Client) enumerator.nextElement();
                if (aClient != null) {
                    _logger.debug("removing client: " + aClient.lastName());
                    _asset.removeObjectFromBothSidesOfRelationshipWithKey(aClient, "clients");
                }
            }
        }
        
        // The line item is detached on both sides, so it no longer points at a deleted asset.
        if (_asset.poItem() != null) {
            _asset.poItem().setAsset(null);
            _asset.setPoItem(null);
        }
        // This is a soft delete. The row stays and the deleted flag is set to 1. The history entry
        // is created before the save so it is stored in the same save.
        _asset.setDeleted(new Integer(1));
        createHistoryEntry("Deleted by " + _currentTech.firstInitialAndLastName());

        MDSDatabaseUtils.saveChangesToDatabase(_ec);
        // Saved and invalidated so the next access refetches the asset from the database.
        MDSDatabaseUtils.invalidateObject(_asset);
    }

    /**
     * Exception thrown noting a 'problem with asset details' on saveChanges.
     */
    public static class AssetDetailException extends AssetModificationException {
        public AssetDetailException(String msgForDialogMessageObj) {
            super(msgForDialogMessageObj);
        }
    }

    /**
     * Check for conflict between asset number and/or serial number and other Assets.
     * Throws an exception should either one be in use.
     * If these two numbers are okay then it does many <b>other</b> things:
     * <ul>
     *   <li>Examines children and parents locations and rooms;</li>
     *   <li>Resets any Expiration Warning flags;</li>
     *   <li>Updates child assets if the Asset is a parent;</li>
     *   <li>Creates history entries using the passed in history dictionary
     *       and a label translation dictionary;</li>
     *   <li>Saves changes to DB using an edit context and tells that context to invalidate Asset object.</li>
     * </ul>
     * 
     * @param assetPermission
     * @param aPurchaseOrderNumber
     * @param historyDict
     * @param translationDict
     * @param withPOCheck
     * @return true if the purchase order number should be cleared
     * @throws AssetBasicsException
     * @throws AssetDetailException
     */
    public boolean saveChanges(AssetPermission assetPermission, String aPurchaseOrderNumber,
            NSMutableDictionary historyDict, NSDictionary translationDict, boolean withPOCheck)
                                    throws AssetBasicsException, AssetDetailException{
        // The single client attribute is cleared on every save, as addClient and removeClient also
        // do, before validation runs.
        _asset.setClient(null);

        checkForRequiredValues(assetPermission, aPurchaseOrderNumber, translationDict);

        //If no Warranty Type choice was made on the Edit Asset page,
        //the asset takes on the default Warranty Type for the model
        if (_asset.warrantyType() == null && _asset.purchaseDate() != null) {
            if(_asset.model().warrantyType() == null){
                throw new AssetDetailException("This model does not have a default warranty.  Please choose a warranty type from the popup menu.");
            }
            _asset.setWarrantyType(_asset.model().warrantyType());
        }

        _logger.debug("Checking asset number for duplication...");
        if (AssetNumberGenerator.isAttributeOfAssetInConflictWithOtherAssets("assetNumber", _asset)) {
            throw new AssetBasicsException("This Asset Number is already in use.");
        }
        else {
            // Only reached after the conflict check passed, and only for assets not yet in the
            // database. The generator is told about the number before the save further down.
            if (_asset.isNew()) {
                (new AssetNumberGenerator(_ec, _preference)).updateWithSuccessfullySavedNewAssetNumber(_asset.assetNumber());
            }
        }

        // the duplicate serial number test is skipped for empty serial
        // numbers, because all of them would be considered duplicates.
        if (!MDSUtils.isEmptyOrNullString(_asset.serialNumber())
            && AssetNumberGenerator.isAttributeOfAssetInConflictWithOtherAssets("serialNumber", _asset)) {

            throw new AssetDetailException("This Serial Number is already in use.");
        }

        // reset expiration alerts as necessary
        if (new Integer(1).equals(_asset.warrantyExpirationAlerted())
            && needsAlertFlagReset(_asset.warrantyExpirationDate(), _asset.preference())) {

            _asset.setWarrantytExpirationAlerted(new Integer(0));
        }
        if (new Integer(1).equals(_asset.contractExpirationAlerted())
            && needsAlertFlagReset(_asset.contractExpiration(), _asset.preference())) {

            _asset.setContractExpirationAlerted(new Integer(0));
        }

        // The lease flag is also cleared when the asset has no purchase order or the purchase
        // order has no lease type. The date test runs only when both exist.
        if (new Integer(1).equals(_asset.leaseExpirationAlerted()) &&
            (_asset.purchaseorder() == null || 
            _asset.purchaseorder().leasetype() == null ||
            needsAlertFlagReset(_asset.leaseExpirationDate(), _asset.preference()))) {
            
            _asset.setLeaseExpirationAlerted(new Integer(0));
        }

        //adjust location and room according to that of its parents, if only one
        try {
            // A child with exactly one parent takes on that parent's location and room. Each is
            // copied only when the parent's value is non-null, so a null parent location leaves
            // the child's own location in place.
            if (_asset.isParent().intValue() == 0 && _asset.parents().count() == 1) {

                Asset aParentAsset = null;
                try {
                    aParentAsset = _asset.parents().objectAtIndex(0);
                }
                catch (Exception ex) {
                    throw new AssetBasicsException("Caught exception finding the single parent row " + ex);
                }

                if (aParentAsset.location() != null) {
                    _asset.setLocation(aParentAsset.location());
                }

                if (aParentAsset.room() != null) {
                    _asset.setRoom(aParentAsset.room());
                }
            }

            // compare location and room to adjust if necessary
            else if (_asset.isParent().intValue() == 0 && _asset.parents().count() != 1) {
                if (_asset.location() != null) {

                    Asset aParent;
                    for (Iterator parentIterator = (_asset.parents()).iterator(); parentIterator.hasNext();) {

                        aParent = (Asset) parentIterator.next();
                        // A parent in another location clears both location and room. A parent in
                        // the same location but a different room clears only the room. Parents
                        // with a null location or room never force a wipe. The first mismatch ends
                        // the loop.
                        if ( aParent.location() != null && !_asset.location().equals(aParent.location())) {
                            _asset.setLocation(null);
                            _asset.setRoom(null);
                            break; //leave if location needs wiping
                        }
                        else if ( aParent.location() != null
                                    && _asset.location().equals(aParent.location())
                                    && aParent.room() != null
                                    && _asset.room() != null
                                    && !_asset.room().equals(aParent.room())
                        ) {
                            _asset.setRoom(null);
                            break; //leave if room needs wiping
                        }
                    } //for
                } //if location not null

                //copy the location from the parents to the child asset
                //if exactly one distinct parent location exists
                if (_asset.location() == null) {

                    NSMutableArray locations = new NSMutableArray();
                    for (Asset aParent : _asset.parents()) {
                        if (aParent.location() != null && !locations.contains(aParent.location())) {
                            locations.addObject(aParent.location());
                        }
                    }
                    if (locations.count() == 0 || locations.count() > 1) {
                        _asset.setLocation(null);
                    }
                    else {
                        _asset.setLocation((Location)locations.objectAtIndex(0));
                    }
                }
            } //else relation-check code

            if (new Integer(1).equals(_asset.isParent())) {
                _updateChildAssets();
            }
            // history dictionary provides the previous state of the asset.
            // the previous state is compared to the current state of the asset
            // to record any changes on the asset as history entries.
            createHistoryEntries(historyDict, translationDict);
            MDSDatabaseUtils.saveChangesToDatabase(_ec);
            MDSDatabaseUtils.invalidateObject(_asset);
        }
        catch (Exception ex) {
            _logger.error("Exception in saveChanges(): " + ex, ex);
            throw new AssetBasicsException("Problem saving the asset: " + ex);
        }

        // This runs only after a successful save. The dictionary then holds the saved state and
        // becomes the baseline for the next call to createHistoryEntries. Keys are only set here,
        // never removed.
        updateHistoryDict(historyDict);

        boolean clearAPurchaseOrderNumber = false;
        // PO linking runs after the main save. It can detach and save again, and it can throw an
        // AssetDetailException even though the asset itself is already saved.
        if (withPOCheck) {
            clearAPurchaseOrderNumber = checkDetailsAndSaveChanges(aPurchaseOrderNumber);
        }

        return clearAPurchaseOrderNumber;
    }

    /**
     * Returns a boolean telling whether the current Asset's expiration alert flag needs resetting.
     * The method takes an item's expiration date and the current Preferences and the team's
     * amount of time before which it wants to be reminded of an item's expiration event.
     * 
     * @param itemExpirationDate
     * @param preference
     * @return boolean
     */
    private boolean needsAlertFlagReset(NSTimestamp itemExpirationDate, Preference preference) {
        // Returns true, so the caller clears the alerted flag, when no reminder interval is set,
        // the interval is "never", or the item has no expiration date. Otherwise it returns true
        // only while the reminder time still lies ahead. For example, an expiration date on the
        // 30th with a 10-day interval gives a reminder time on the 20th. Saving on the 15th
        // returns true, so the flag is cleared and the alert can fire again. Saving on the 25th
        // returns false and the flag stays set.
        MDSTimePeriod intervalPeriod = preference.assetAlertTimePeriod();

        // true if the time interval is set to never or if no itemExpirationDate exists
        if (intervalPeriod == null || intervalPeriod.isNever() || itemExpirationDate == null) {
            return true;
        }
        
        //get the calendar for the preference
        WorkCalendar cal = preference.defaultBusinessZone().newWorkCalendar();
        cal.setTime(itemExpirationDate);

        //get the timestamp for when the next warning is due
        NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
        return new NSTimestamp().before(nextReminderTime);
    }

    /**
     * Checks details and triggers _checkPurchaseOrderAndSave(aPurchaseOrderNumber)
     * method chain and its post PO check helper method,
     * _cleanupPOAndSave(aPurchaseOrderNumber).
     * <br/>
     * Those helpers do such things as PO check, DB saving
     * and warnings on check failure. The boolean
     * this method returns for clearing a PO number is based
     * on a local variable set in the helper method.
     * 
     * @param aPurchaseOrderNumber
     * @return clearAPurchaseOrderNumber
     * @throws AssetDetailException
     */
    public boolean checkDetailsAndSaveChanges(String aPurchaseOrderNumber) throws AssetDetailException{

        // The current line item is detached on both sides and saved before the lookup, so the
        // asset holds no line item while a free one is sought for it.
        if ( _asset.poItem() != null) {
            POItem tempItem = _asset.poItem();
            _asset.removeObjectFromBothSidesOfRelationshipWithKey(tempItem, "poItem");
            tempItem.removeObjectFromBothSidesOfRelationshipWithKey(_asset, "asset");
            MDSDatabaseUtils.saveChangesToDatabase(_ec);
            MDSDatabaseUtils.invalidateObject(_asset);
        }

        // _showErrorMessage and _subMessage are instance state. _checkPurchaseOrderAndSave always
        // sets the flag, so a stale value from an earlier call cannot trigger this throw.
        _checkPurchaseOrderAndSave(aPurchaseOrderNumber);
        if (_showErrorMessage) {
            throw new AssetDetailException("The asset was saved successfully, however " + _subMessage);
        }
        
        // This is reached only when the PO number is null or names an existing purchase order.
        // When _tempPO is null the helper does nothing, and the flag keeps the false value set
        // above.
        boolean clearAPurchaseOrderNumber = _cleanupPOAndSave(aPurchaseOrderNumber);

        /*
         * a second time checking to see if an error message needs to be displayed
         */
        _logger.debug("_showErrorMessage = " + _showErrorMessage);
        _logger.debug("_subMessage = " + _subMessage);
        // This second check catches the case where the purchase order exists but has no free line
        // item for this asset's model.
        if (_showErrorMessage) {
            _logger.debug("Should be showing however message");
            throw new AssetDetailException("The asset was saved successfully, however " + _subMessage);
        }
        else {
            _logger.debug("will show save success message");
        }
        
        return clearAPurchaseOrderNumber;
    }

    /**
     * Collects details on the _asset and moves them into
     * an external dictionary which is used to track changes to
     * the Asset.
     * <br/><br/>
     * 
     * Dictionary keys: location, room, status, model, department,
     * assetNumber, auditDate and customFields.
     * 
     * @param historyDict
     */
    public void updateHistoryDict(NSMutableDictionary historyDict) {
        if (_asset.location() != null)
            historyDict.setObjectForKey(_asset.location(), "location");

        if (_asset.room() != null)
            historyDict.setObjectForKey(_asset.room(), "room");

        if (_asset.assetstatus() != null)
            historyDict.setObjectForKey(_asset.assetstatus(), "status");

        if (_asset.model() != null)
            historyDict.setObjectForKey(_asset.model(), "model");

        if (_asset.department() != null)
            historyDict.setObjectForKey(_asset.department(), "department");

        if (_asset.assetNumber() != null)
            historyDict.setObjectForKey(_asset.assetNumber(), "assetNumber");

        if (_asset.auditDate() != null)
            historyDict.setObjectForKey(_asset.auditDate(), "auditDate");

        // This key is always set, even when no custom field has a value. Values are formatted with
        // the tech's time zone provider when a tech is set, and with null otherwise.
        historyDict.setObjectForKey(
            _asset.customFieldHandler().customFieldValueStringDictKeyedByDefId(
                _currentTech == null? null : _currentTech.timeZoneProvider()),
            "customFields"
        );
    }

    /**
     * Compares history dictionary with current state of asset,
     * creating history entries for changes that have happened.
     * 
     * The translation dictionary must contain the following keys:
     * lbl.location, lbl.room, lbl.department. The values for these keys
     * should be the user-configurable label for their respective key.
     * 
     * @param historyDict
     * @param translationDict
     */
    public void createHistoryEntries(NSMutableDictionary historyDict, NSDictionary translationDict) {
        _logger.info("AssetModificationHandler: creatingHistoryEntries...");

        // Labels come from the translation dictionary. A missing key makes the label print as
        // "null" through string concatenation.
        String locationLbl = (String)translationDict.objectForKey("lbl.location");

        if (historyDict.objectForKey("location") != null) {
            if (_asset.location() != null && !((Location) historyDict.objectForKey("location")).equals(_asset.location())) {
                createHistoryEntry(
                    locationLbl + " changed from " + ((Location) historyDict.objectForKey("location")).locationName()
                    + " to " + _asset.location().locationName());
            }
            else if (_asset.location() == null) {
                createHistoryEntry(locationLbl + " changed from " + ((Location) historyDict.objectForKey("location")).locationName() + " to none");
            }
        }
        else if (_asset.location() != null) {
            createHistoryEntry(locationLbl + " changed from none to " + _asset.location().locationName());
        }

        String roomLbl = (String)translationDict.objectForKey("lbl.room");

        if (historyDict.objectForKey("room") != null) {
            if (_asset.room() != null && !((Room) historyDict.objectForKey("room")).equals(_asset.room())) {
                createHistoryEntry(
                    roomLbl + " changed from "
                    + ((Room) historyDict.objectForKey("room")).roomName() + " to " + _asset.room().roomName());
            }
            else if (_asset.room() == null) {
                createHistoryEntry(
                    roomLbl + " changed from "
                    + ((Room) historyDict.objectForKey("room")).roomName() + " to none");
            }
        }
        else if (_asset.room() != null) {
            createHistoryEntry(roomLbl + " changed from none to " + _asset.room().roomName());
        }

        String departmentLbl = (String)translationDict.objectForKey("lbl.department");

        if (historyDict.objectForKey("department") != null) {
            if (_asset.department() != null && !((Department) historyDict.objectForKey("department")).equals(_asset.department())) {
                createHistoryEntry(
                    departmentLbl + " changed from "
                    + ((Department) historyDict.objectForKey("department")).name() + " to " + _asset.department().name());
            }
            else if (_asset.department() == null) {
                createHistoryEntry(
                    departmentLbl + " changed from "
                    + ((Department) historyDict.objectForKey("department")).name() + " to none");
            }
        }
        else if (_asset.department() != null) {
            createHistoryEntry(departmentLbl + " changed from none to " + _asset.department().name());
        }

        if (historyDict.objectForKey("status") != null) {
            if (_asset.assetstatus() != null && !((AssetStatus) historyDict.objectForKey("status")).equals(_asset.assetstatus())) {
                createHistoryEntry(
                    "Status changed from "
                    + ((AssetStatus) historyDict.objectForKey("status")).name() + " to " + _asset.assetstatus().name());
            }
            else if (_asset.assetstatus() == null) {
                createHistoryEntry(
                    "Status changed from "
                    + ((AssetStatus) historyDict.objectForKey("status")).name() + " to none");
            }
        }
        else if (_asset.assetstatus() != null) {
            createHistoryEntry("Status changed from none to " + _asset.assetstatus().name());
        }

        //ASSET NUMBER
        if (historyDict.objectForKey("assetNumber") != null && _asset.assetNumber() != null) {
            if (!((String) historyDict.objectForKey("assetNumber")).equals(_asset.assetNumber())) {
                createHistoryEntry("Asset Number changed from " + (String) historyDict.objectForKey("assetNumber") + " to " + _asset.assetNumber());
            }
        }

        //AUDIT DATE
        if (historyDict.objectForKey("auditDate") != null) {
            if (_asset.auditDate() != null && !((NSTimestamp) historyDict.objectForKey("auditDate")).equals(_asset.auditDate())) {
                createHistoryEntry("Audited on " + _preference.defaultBusinessZone().dateFormatter().format(_asset.auditDate()));
            }
        }
        else if (historyDict.objectForKey("auditDate") == null && _asset.auditDate() != null) {
            createHistoryEntry("Audited on " + _preference.defaultBusinessZone().dateFormatter().format(_asset.auditDate()));
        }

        _makeCustomFieldHistoryEntries(historyDict);
    }

    /**
     * Creates history entry on Asset currently being modified.
     * 
     * @param entryText
     */
    public void createHistoryEntry(String entryText) {
        // The entry is inserted into the editing context but not saved. It is stored by the next
        // save of that context.
        AssetHistory aAssetHistory = new AssetHistory();
        _ec.insertObject(aAssetHistory);
        aAssetHistory.setHistoryEntry(entryText);
        aAssetHistory.setEntryDate(new NSTimestamp());
        aAssetHistory.setTech(_currentTech);

        _asset.addObjectToBothSidesOfRelationshipWithKey(aAssetHistory, "historyEntries");
    }

    /**
     * Makes child a parent and vice versa.
     * This method removes children & parent Assets as necessary.
     */
    public void toggleRelation() {
        // Turning a parent into a child drops its children. Turning a child into a parent drops
        // its parents and resets the multi-install count and flag, since only children carry them.
        if (new Integer(1).equals(_asset.isParent())) {
            _asset.setIsParent(new Integer(0));
            _removeChildren();
        }
        else {
            _asset.setIsParent(new Integer(1));
            _asset.setIsMultiInstall(new Integer(0));
            _asset.setMultiInstallCount(new Integer(0));
            _removeParents();
        }
    }

    /**
     * Attaches a client to this Asset.
     * 
     * @param aClientToAdd
     */
    public void addClient(Client aClientToAdd) {
        _asset.setClient(null);
        _asset.addObjectToBothSidesOfRelationshipWithKey(aClientToAdd, "clients");
        createHistoryEntry("Client assigned: " + aClientToAdd.displayName());
    }

    /**
     * Removes a client from the Asset.
     * 
     * @param aClientToRemove
     */
    public void removeClient(Client aClientToRemove) {
        _asset.setClient(null);
        _asset.removeObjectFromBothSidesOfRelationshipWithKey(aClientToRemove, "clients");
        createHistoryEntry("Client removed: " + aClientToRemove.displayName());
    }

    /**
     * Attaches the given Asset as a parent of this Asset.
     * 
     * @param parentAsset
     * @throws AssetModificationException on impossible parent-child relations
     */
    public void attachParentAsset(Asset parentAsset) throws AssetModificationException {
        if (MDSUtils.eoEqualsEo(_asset, parentAsset)) {
            throw new AssetModificationException("Asset cannot be made a parent of itself.");
        }
        
        // Attaching a parent that is already attached is a silent no-op, with no history entry.
        if (MDSUtils.eoArrayContainsEo(_asset.parents(), parentAsset)) {
            //should already have parent
            return;
        }

        // Only assets flagged as parents (isParent equal to 1) may be attached as parents. A null
        // flag is treated as not a parent.
        if (!new Integer(1).equals(parentAsset.isParent())) {
            throw new AssetModificationException("Asset " + parentAsset.assetNumber() + " cannot be added as a parent; it is already a child asset.");
        }
        
        try {
            _asset.addObjectToBothSidesOfRelationshipWithKey(parentAsset, "parents");
            // if the parent has only one client, assign it
            if (parentAsset.clients() != null && parentAsset.clients().count() == 1) {
                _asset.addObjectToBothSidesOfRelationshipWithKey((Client) parentAsset.clients().objectAtIndex(0), "clients");
            }                
            // history entries
            createHistoryEntry("Parent assigned: " + parentAsset.assetNumber());
            parentAsset.createHistoryEntry("Child assigned: " + _asset.assetNumber(), _currentTech);
            
            // Location and room are copied only when this is the first parent, counted after the
            // add, even when the parent's values are null.
            if (_asset.parents().count() == 1) {
                _asset.setLocation(parentAsset.location());
                _asset.setRoom(parentAsset.room());
            }
        } catch (Exception ex) {
            _logger.error("Trouble inserting new parent asset " + ex);
        }
    }

    /**
     * Method take an Asset and attaches it as a child of this Asset.
     * 
     * @param childAsset
     * @throws AssetModificationException
     */
    public void attachChildAsset(Asset childAsset) throws AssetModificationException {
        if (MDSUtils.eoEqualsEo(_asset, childAsset)) {
            throw new AssetModificationException("Asset cannot be made a child of itself.");
        }

        if (MDSUtils.eoArrayContainsEo(_asset.children(), childAsset)) {
            //should already have child
            return;
        }

        // An asset that already has children cannot become a child. A parent without children is
        // accepted and turned into a child here.
        if (childAsset.children().count() != 0) {
            throw new AssetModificationException("Asset " + childAsset.assetNumber() + " cannot be made a child; it is already a parent asset with children.");
        }
        childAsset.setIsParent(new Integer(0));

        try {
            _asset.addObjectToBothSidesOfRelationshipWithKey(childAsset, "children");
            // if this asset has only one client, assign it to the child
            if (_asset.clients() != null && _asset.clients().count() == 1) {
                childAsset.addObjectToBothSidesOfRelationshipWithKey((Client) _asset.clients().objectAtIndex(0), "clients");
            }

            // history entries
            createHistoryEntry("Child assigned: "+ childAsset.assetNumber());
            childAsset.createHistoryEntry("Parent assigned: " + _asset.assetNumber(), _currentTech);
        
            // The child follows this asset's location only when this asset is its only parent.
            if (childAsset.parents().count() == 1) {
                childAsset.setLocation(_asset.location());
                childAsset.setRoom(_asset.room());
            }
        }
        catch (Exception ex) {
            _logger.error("Trouble inserting new child asset " + ex);
        }
    }

    /*****************************************
     * PRIVATE METHODS
     ****************************************/

    /**
     * Checks asset's purchase order and saves the DB when all is finished. 
     * 
     * @param aPurchaseOrderNumber
     */
    private void _checkPurchaseOrderAndSave(String aPurchaseOrderNumber) {
        // With no PO number nothing is looked up. The asset is saved and _cleanupPOAndSave will
        // skip linking because _tempPO is null.
        if (aPurchaseOrderNumber == null) {
            _logger.debug("purchaseOrderNumber is null so setting _asset.purchaseorder to null");
            
            _tempPO = null;
            _showErrorMessage = false;

            MDSDatabaseUtils.saveChangesToDatabase(_ec);
            MDSDatabaseUtils.invalidateObject(_asset);
        }
        else { //PO Number is set!
            //check to see if the PO exists
            NSMutableDictionary bindings = _bindings();
            bindings.setObjectForKey(aPurchaseOrderNumber, "purchaseOrderNumber");
            // The lookup is scoped to the asset's subscriber through the subscriberId binding.
            // When found, the invoice date becomes the purchase date, which is saved later in
            // _cleanupPOAndSave.
            _tempPO = PurchaseOrder.purchaseOrderForBindings(_ec, bindings);

            if (_tempPO != null) {
                _logger.debug("_tempPO was found");
                _asset.setPurchaseDate(_tempPO.invoiceDate());
                _showErrorMessage = false;
            } else {
                _logger.debug("show no PO error message");
                _showErrorMessage = true;
                _subMessage = "there is no Purchase Order with the value " + aPurchaseOrderNumber + ".";
            }
        }
    }

    /**
     * Method called in the method chain checkDetailsAndSaveChanges(aPurchaseOrderNumber)
     * <br/><br/>
     * This method actually finds an available POItem for the Asset
     * and connects it to the Asset. 
     * 
     * @param aPurchaseOrderNumber
     * @return clearAPurchaseOrderNumber
     */
    private boolean _cleanupPOAndSave(String aPurchaseOrderNumber) {
        // True only when a purchase order was found but has no free line item for the model. The
        // caller then clears the entered PO number.
        boolean clearAPurchaseOrderNumber = false;
        //check to see if the Asset's model exists on the PO
        if (_tempPO != null) {
            POItem tempPOItem = null;
            NSArray POItems = null;
            NSMutableDictionary itemBindings = new NSMutableDictionary();

            itemBindings.setObjectForKey(_asset.model(),    "model");
            itemBindings.setObjectForKey(_tempPO,           "purchaseorder");

            try {
                POItems = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, "POItem", "FreePOItem", itemBindings);
            }
            catch (Exception ex) {
                _logger.debug("No available POItem found for this model: " + ex);
            }

            if (POItems != null && POItems.count() > 0) {
                _logger.debug("POItems > 0");
                try {
                    // When several free line items match, the first one returned is used. Both
                    // sides are set so the line item and the asset point at each other.
                    POItem aPOItem = (POItem) POItems.objectAtIndex(0);
                    aPOItem.setAsset(_asset);

                    _asset.setPoItem(aPOItem);
                }
                catch (Exception ex) {
                    _logger.error("Caught exception setting aPOItem's asset Id " + ex);
                }

                //save changes to the line item
                try {
                    MDSDatabaseUtils.saveChangesToDatabase(_ec);
                    MDSDatabaseUtils.invalidateObject(_asset);
                    _showErrorMessage = false;
                }
                catch (Exception ex) {
                    _logger.error("Caught exception updating the line item " + ex);
                }
            } //POItems > 0
            else {
                _logger.debug("No free line item found");
                _showErrorMessage = true;
                _subMessage = "there is no free line item for a " + _asset.model().modelName() + " in Purchase Order number " + aPurchaseOrderNumber + ".";
                _asset.setPurchaseDate(null);
                _asset.setPoItem(null);

                clearAPurchaseOrderNumber = true;
            }
        } //temPO is not null

        return clearAPurchaseOrderNumber;
    }

    /**
     * Compares previous custom fields with current custom fields,
     * generating history entries for changed fields.
     * 
     * @param historyDict
     */
    private void _makeCustomFieldHistoryEntries(NSMutableDictionary historyDict) {

        NSDictionary prevValuesDict = (NSDictionary) historyDict.objectForKey("customFields");
        if(prevValuesDict == null) prevValuesDict = new NSDictionary();

        NSArray customFields = _asset.customFieldHandler().readOnlyCustomFields();

        Enumeration objEnum = customFields.objectEnumerator();

        while(objEnum.hasMoreElements()) {
            CustomFieldProvider aCustomField = (CustomFieldProvider) objEnum.nextElement();
            // Previous values are strings keyed by custom field definition id, as written in
            // updateHistoryDict. Null and empty both become "None", so a field going from "" to
            // null logs no entry.
            String fromStr = (String) prevValuesDict.objectForKey(aCustomField.definition().id());
            String toStr   = aCustomField.toString();

            if(MDSUtils.isEmptyOrNullString(fromStr)) fromStr = "None";
            if(MDSUtils.isEmptyOrNullString(toStr))   toStr   = "None";

            if(!fromStr.equals(toStr))
                createHistoryEntry(aCustomField.definition().label() + " changed from " + fromStr + " to " + toStr);
        }
    }

    /**
     * Updates a child asset's Location and Room
     * if the _asset has been modified as such.
     * 
     * Also updates Client information.
     */
    private void _updateChildAssets() {
        if(_asset.children() != null) {
            Enumeration enumerator = _asset.children().objectEnumerator();

            while(enumerator.hasMoreElements()) {
                Asset childAsset = (Asset)enumerator.nextElement();

                // Only children whose single parent is this asset follow its location and room.
                // Children with several parents have both cleared.
                if(childAsset.parents().count() == 1) {
                    childAsset.setLocation(_asset.location());
                    childAsset.setRoom(_asset.room());

                    //if parent and child each have one client
                    if(_asset.clients() != null && _asset.clients().count() == 1 && childAsset.clients().count() == 1) {
                        //replace child's client with the parent's client
                        Client aClient = (Client) childAsset.clients().objectAtIndex(0);
                        childAsset.removeObjectFromBothSidesOfRelationshipWithKey(aClient, "clients");
                        childAsset.addObjectToBothSidesOfRelationshipWithKey((Client) _asset.clients().objectAtIndex(0), "clients");
                    }
                }
                else {
                    childAsset.setLocation(null);
                    childAsset.setRoom(null);
                }
            }
        }
    }

    /**
     * Removes this asset from the parents of each of its children.
     * Children left without parents become parents themselves;
     * children left with one parent take on its location and room.
     */
    private void _removeChildren() {
        Enumeration enumerator = _asset.children().objectEnumerator();
        Asset aChildAsset;
        _logger.debug("AssetModificationHandler._removeChildren(): removing children . . .");

        while (enumerator.hasMoreElements()) {
            aChildAsset = (Asset) enumerator.nextElement();
            
            _logger.debug("	AssetModificationHandler._removeChildren(): removing child " + aChildAsset.assetNumber() + ". . .");
            // Only the child's side of the relationship is changed here.
            aChildAsset.removeObjectFromPropertyWithKey(_asset, "parents");

            // A child left with no parents becomes a parent itself, with its multi-install values
            // reset.
            if (aChildAsset.parents().count() == 0) {
                _logger.debug("setting childAsset to isParent = 1");
                aChildAsset.setIsParent(new Integer(1));
                aChildAsset.setIsMultiInstall(new Integer(0));
                aChildAsset.setMultiInstallCount(new Integer(0));
            }

            // A child left with exactly one parent takes that parent's location and room.
            if (aChildAsset.parents().count() == 1) {
                _logger.debug("childAsset has one parent...cloning info");
                Asset aChildParent = aChildAsset.parents().objectAtIndex(0);
                aChildAsset.setLocation(aChildParent.location());
                aChildAsset.setRoom(aChildParent.room());
            }
        }
    }

    /**
     * Removes this asset from the children of each of its parents.
     */
    private void _removeParents() {
        Asset aParentAsset;
        NSArray myParents = _asset.parents();

        Enumeration enumerator = myParents.objectEnumerator();
        _logger.debug("AssetModificationHandler._removeParents(): removing parents . . .");

        while (enumerator.hasMoreElements()) {
            // A failure on one parent is logged and the loop moves on to the next.
            try {
                aParentAsset = (Asset) enumerator.nextElement();
                _logger.debug("	AssetModificationHandler._removeParents(): removing parent " + aParentAsset.assetNumber() + ". . .");
                aParentAsset.removeObjectFromPropertyWithKey(_asset, "children");
            }
            catch (Exception ex) {
                _logger.error("Problem deleting a parent asset " + ex);
            }
        }
    }

    /**
     * Returns bindings NSDictionary for the asset this class operates on.
     * Warning, does not set purchase order number key.
     * 
     * @return NSMutableDictionary
     */
    private NSMutableDictionary _bindings() {
        // A new dictionary is built on each call, so callers can add the purchaseOrderNumber key
        // without affecting other lookups.
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(_asset.subscriber().id(), "subscriberId");
        return bindings;
    }
}
