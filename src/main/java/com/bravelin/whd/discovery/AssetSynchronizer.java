/*
 * Matches the assets a discovery engine reports for one DiscoveryConnection against stored Asset
 * rows, and inserts, updates or retires them. Existing assets are first cached by trimmed
 * discovery key. Each engine descriptor is then validated and matched through that cache, a
 * database search or a new insert. It is updated field by field under per-tag overwrite and
 * ignore-blank rules, and its key is replaced by a found marker. Assets left unmarked get the
 * connection's removal action before a single save of the shared editing context. Missing lookup
 * rows are created and saved at once in temporary contexts, and a stop flag checked per asset ends
 * in a revert.
 */
package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetStatus;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldProvider;
import com.bravelin.whd.Department;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Location;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Room;
import com.bravelin.whd.util.AssetNumberGenerator;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * One instance serves one sync run: every setting it reads from the connection is captured in the
 * constructor, so later changes to the connection's mappings or blank handling are not seen by an
 * existing instance.
 */
public class AssetSynchronizer {
	/**
	 * Thrown from the per-asset loops when the stop flag holds Boolean.TRUE. Only synchronize
	 * catches it, and it reverts the editing context in response.
	 */
	public static class SyncCanceledException extends Exception {
	}

	/** <code>Logger</code> for this class */
	private static Logger _logger = LoggerUtils.getLogger(AssetSynchronizer.class);

	/**
	 * Written over a dictionary entry once its sync id has been seen in this run. Because it is a
	 * Boolean and not an Asset, _handleUnmarkedAssets skips it, and a second descriptor with the
	 * same id is recognised as a duplicate.
	 */
	private static final Boolean FOUND_IN_DISCOVERY_CONNECTION_MARKER = Boolean.TRUE;

	/** The Discovery Connection to sync against. */
	private DiscoveryConnection _connection;
	/** Convenience variable for getting the connection's EOEditingContext */
	private EOEditingContext _ec;
	/** MDSProgressStatus object for reporting status and percent complete */
	private MDSProgressStatus _progressStatus;
	/** Holds a Boolean TRUE when the synch process should be canceled. */
	private ObjectWrapper _stopFlagWrapper;

	/** Generates asset numbers if needed */
	private AssetNumberGenerator assetNumberGenerator;

    /** Engine created from the connection */
	private DiscoveryEngine engine;

    /** Convenience variable caching the ignoreBlanks value from the DiscoveryConnection */
    private boolean ignoreBlanks;

	/**
	 * Caches the current AttributeDescriptor objects, keyed by the WHD tag this descriptor references.
	 * This is used for retrieving which API tag the field is mapped to.
	 */
	private NSDictionary<Integer, DiscoveryConnection.AttributeDescriptor> attributeDescriptorsKeyedByWhdTag;

	/**
	 * The editing context, asset number generator, engine, ignore-blanks flag and descriptor map
	 * are all derived here once. The engine built here is the one iterated during the sync.
	 */
	public AssetSynchronizer(DiscoveryConnection connection, MDSProgressStatus status, ObjectWrapper stopFlagWrapper) {
		_connection = connection;
		_ec = connection.editingContext();
		_progressStatus = status;
		_stopFlagWrapper = stopFlagWrapper;
		this.assetNumberGenerator = new AssetNumberGenerator(_ec, connection.preference());

        engine = _connection.createDiscoveryEngine();

        ignoreBlanks = _connection.ignoreBlankValuesBoolean();

        NSArray<DiscoveryConnection.AttributeDescriptor> descriptors = _connection.attributeDescriptors();
        // Built from two parallel arrays: the descriptors are the values and each one's
        // whdAttributeTag is the key at the same position. Every tag later passed to
        // shouldUpdateExistingAttributeValueWithValue or _setAssetValueForKey must be a key here.
        attributeDescriptorsKeyedByWhdTag = new NSDictionary<Integer, DiscoveryConnection.AttributeDescriptor>(descriptors,
    			(NSArray<Integer>) descriptors.valueForKey("whdAttributeTag"));
	}

	/**
	 * Caches the existing assets, processes the engine's assets, then flags the subscriber for
	 * refresh. Only cancellation is caught here. MDSDiscoveryException and unchecked exceptions,
	 * such as the one thrown when no assets are discovered, reach the caller with the edits still
	 * unsaved in _ec.
	 */
	public void synchronize() throws MDSDiscoveryException {
		_connection.createDiscoveryEngine();

		try {
			NSMutableDictionary previouslySynchronizedAssetsDict = _createAssetDictionary();
			_syncAssetsWithDiscoveryEngine(previouslySynchronizedAssetsDict);

			// Reached only after _syncAssetsWithDiscoveryEngine has saved its changes.
			RefreshFlagHandler.updateRefreshFlagForSubscriber(_connection.subscriber(), true);
		} catch (SyncCanceledException e) {
			// Discards inserts and edits made in _ec since the last save. Lookup rows created
			// through temporary editing contexts were already saved by those contexts, so they
			// remain.
			_ec.revert();
		}
	}

	/**
	 * Creates an NSMutableDictionary of all previously synchronized
	 * assets from a particular DiscoveryConnection
	 * The keys are sync ids and the objects are the matching Asset objects.
	 * As matching Asset objects are found in the discovery subsystem, they
	 * will be replaced with an object set in FOUND_IN_DISCOVERY_CONNECTION_MARKER.
	 * Any <code>Asset</code> objects still left in the dictionary afterwards
	 * were not found in the connection and are handled by _handleUnmarkedAssets
	 * (marked as deleted, status set, etc.)
	 */
	private NSMutableDictionary _createAssetDictionary() throws SyncCanceledException {
		NSMutableDictionary dict = new NSMutableDictionary();
		_progressStatus.setStatus("Caching existing assets associated with this connection...");

		// The stop flag is checked once per cached asset, so a cancel takes effect even during
		// this caching phase.
		for (Asset anAsset : _connection.synchronizedAssets()) {
			if (Boolean.TRUE.equals(_stopFlagWrapper.object()))
				throw new SyncCanceledException();

			// Assets with a null discovery key are never put in the dictionary, so
			// _handleUnmarkedAssets cannot treat them as removed.
			String key = anAsset.discoveryKey();
			if (key != null) {
				// Trimmed so that it equals the trimmed syncId used for lookup in
				// syncAssetForAssetDescriptor.
				key = key.trim();
				Asset conflictingAsset = (Asset) dict.objectForKey(key);
				// A live asset is preferred for a duplicate key. A stored deleted asset is
				// replaced by the next one with that key, while a later asset arriving after a
				// live one is dropped with a warning. Example: deleted A then live B for key X
				// keeps B; live A then live B keeps A.
				if (conflictingAsset != null) {
					if (conflictingAsset.isDeleted()) {
						dict.setObjectForKey(anAsset, key);
					} else {
						_logger.warn("Encountered more than one asset in connection '" + _connection.name() + "'" + " for key '"
								+ key + "'. Using the first.");
					}
				} else {
					dict.setObjectForKey(anAsset, key);
				}
			}
		}

		return dict;
	}

	/**
	 * Creates and inserts an empty *new* asset to be populated/passed.
	 * @return the newly created <code>Asset</code> object.
	 */
	private Asset _createAndInsertEmptyAsset() {
		// Inserted into _ec, so it is stored by the run's final saveChanges or dropped by a revert
		// on cancel. The caller fills in the remaining attributes.
		Asset asset = new Asset();
		_ec.insertObject(asset);
		asset.setDiscoveryConnection(_connection);
		asset.setSubscriber(_connection.subscriber());
		return asset;
	}

	/**
	 * Verifies that the provided AssetDescriptor object provided by
	 * a DiscoveryEngine contains the minimum fields needed in order
	 * to insert or search by the information this class provides.
	 */
	private void _verifyAssetDescriptorIsValid(AssetDescriptor asset) throws IllegalArgumentException {

		// Blank manufacturer and model names are replaced with placeholders by changing the
		// descriptor in place. Those placeholder strings then become the names that are fetched or
		// created as Manufacturer and Model rows.
		if (MDSUtils.isEmptyOrNullString(asset.model.manufacturerName)) {
			asset.model.manufacturerName = "[Unspecified Manufacturer]";
		}
		if (MDSUtils.isEmptyOrNullString(asset.model.name)) {
			asset.model.name = "[Unspecified Model]";
		}
		// A location placeholder is set only when a room name is present, because the room lookup
		// binds a location. With neither name present, both stay blank.
		if (MDSUtils.isEmptyOrNullString(asset.locationName) && !MDSUtils.isEmptyOrNullString(asset.roomName)) {
			asset.locationName = "[Unspecified Location]";
		}

		// A blank syncId rejects the descriptor because the id is the key for matching cached
		// assets.
		if (MDSUtils.isEmptyOrNullString(asset.syncId)) {
			throw new IllegalArgumentException("Discovery engine failed to provide syncId for asset: " + asset);
		}

		// A blank asset number is accepted only when tag 2, the tag used for assetNumber, is
		// mapped to the generated asset number tag.
		if (MDSUtils.isEmptyOrNullString(asset.assetNumber) && !isAssetNumberWhdGenerated()) {
			throw new IllegalArgumentException("Discovery engine failed to provide asset number for asset: " + asset);
		}

		if (MDSUtils.isEmptyOrNullString(asset.model.manufacturerName)) {
			throw new IllegalArgumentException("Discovery engine failed to provide a manufacturer name for asset: " + asset);
		}

		if (MDSUtils.isEmptyOrNullString(asset.model.name)) {
			throw new IllegalArgumentException("Discovery engine failed to provide a model name for asset: " + asset);
		}
	}

	/**
	 * Wades through the results provided by the DiscoveryEngine and
	 * either inserts or updates accordingly.
	 */
	private void _syncAssetsWithDiscoveryEngine(NSMutableDictionary assetDict) throws MDSDiscoveryException, SyncCanceledException {
		_progressStatus.setStatus("Synchronizing assets with discovery connection...");

		// Runs before the count and the iteration, so a settings problem surfaces before any asset
		// is read or changed.
		engine.validateConnectionSettings();

		// The count only sizes the progress display. The loop ends when nextAsset returns null, so
		// the number of descriptors actually processed does not depend on this value.
		int assetCount = engine.getAssetCount();
		_logger.debug("Discovered assets: " + assetCount);
		_progressStatus.setStatusStopCount(assetCount);

		int count = 0;

		AssetDescriptor anAssetDescriptor;
		while ((anAssetDescriptor = engine.nextAsset()) != null) {
			_logger.debug("Found asset: " + anAssetDescriptor);
			// The count is posted before it is incremented, so progress shows 0 for the first
			// asset while the status string reads "Syncing asset 1 of N".
			_progressStatus.setStatusCurrentCount(count++);
			_progressStatus.setStatusString("Syncing asset " + count + " of " + assetCount + " (Sync ID: \""
					+ MDSUtils.cutoffString(anAssetDescriptor.syncId, 10) + "\")...");

			// Invalid and duplicate descriptors are skipped inside this call but still add to
			// count, so count reflects descriptors received and not assets written.
			syncAssetForAssetDescriptor(anAssetDescriptor, assetDict);
		}

		// An engine that yields nothing stops the run here, before removal handling. An empty scan
		// therefore never applies the removal action to every cached asset. The edits stay unsaved
		// because synchronize does not catch this exception.
		if (count == 0) {
			throw new IllegalArgumentException("No assets discovered.");
		}

		_progressStatus.setStatus("Handling assets no longer included in the connection...");
		// Must run after the loop, when every sync id that was seen holds the marker. Only entries
		// still holding an Asset receive the removal action.
		_handleUnmarkedAssets(assetDict);

		_progressStatus.setStatus("Saving changes...");
		Thread.yield();

		// Set before saveChanges so the sync date is stored in the same save as the asset changes.
		_connection.setLastSyncDate(new NSTimestamp());
		_ec.saveChanges();
		// Drops the cached snapshots in _ec so that later reads through this context refetch rows
		// from the database.
		_ec.invalidateAllObjects();

		_progressStatus.setStatus("Done.");
	}

	/**
	 * Inserts or updates the asset matching the supplied descriptor and marks
	 * its sync id as found.
	 */
	private Asset syncAssetForAssetDescriptor(AssetDescriptor anAssetDescriptor, NSMutableDictionary assetDict)
			throws SyncCanceledException {
		// The stop flag is checked once per descriptor. Because saving happens only after the
		// loop, a cancel here leaves nothing of this run in _ec to save.
		if (Boolean.TRUE.equals(_stopFlagWrapper.object()))
			throw new SyncCanceledException();

		try {
			// Any exception from validation skips only this descriptor. Its sync id is not marked,
			// so an asset already cached under that id, for example one whose descriptor lacks an
			// asset number, can still be handled as removed.
			_verifyAssetDescriptorIsValid(anAssetDescriptor);
		} catch (Exception e) {
			_logger.warn(e + " Skipping record...");
			return null;
		}

		// Trimmed so that it matches the keys built by _createAssetDictionary. The lookup yields
		// null for a new id, an Asset for a cached one, or the marker.
		String syncId = anAssetDescriptor.syncId.trim();
		Object matchingObject = assetDict.objectForKey(syncId);
		// The marker means an earlier descriptor in this run carried the same id. The later
		// descriptor is skipped and the asset is left as the first one set it.
		if (FOUND_IN_DISCOVERY_CONNECTION_MARKER.equals(matchingObject)) {
			_logger.warn("Duplicate asset found for sync key " + syncId + ": (" + anAssetDescriptor + "). Skipping...");
			return null;
		}

		boolean isNewAsset = false;

		Asset matchingAsset = (Asset) matchingObject;
		// When the cached asset is missing or deleted, the resolution order is as follows. First,
		// an undeleted database asset that matches by asset number, serial number or MAC address
		// wins. Otherwise, the deleted cached asset is revived by the update below. Failing both,
		// a new asset is inserted. A live cached asset is used without any database search.
		if (matchingAsset == null || matchingAsset.isDeleted()) {
			Asset undeletedDbAsset = _searchDatabaseForUndeletedAssetMatchingAssetDescriptor(anAssetDescriptor);
			if (undeletedDbAsset != null) {
				matchingAsset = undeletedDbAsset;
				_logger.info("Found matching asset in database: " + _debugIdForAsset(matchingAsset));
			} else if (matchingAsset != null) {
				_logger.info("Found asset previously deleted from this discovery connection: " + _debugIdForAsset(matchingAsset));
			} else {
				_logger.info("Adding asset (" + anAssetDescriptor + ") to database...");
				matchingAsset = _createAndInsertEmptyAsset();
				isNewAsset = true;
			}
		}

		// Sync-disabled assets are skipped only while they are live. A deleted one is updated, and
		// _setAssetAttributesFromDescriptor then clears both its deleted flag and its
		// sync-disabled flag.
		if (matchingAsset.synchronizationDisabledBoolean() && !matchingAsset.isDeleted()) {
			_logger.info("Skiping undeleted matching asset with synchronization disabled: " + _debugIdForAsset(matchingAsset));
		} else {
			_setAssetAttributesFromDescriptor(matchingAsset, anAssetDescriptor);
		}

		// Marked even when the update was skipped for a sync-disabled asset, so that asset is not
		// treated as removed.
		assetDict.setObjectForKey(FOUND_IN_DISCOVERY_CONNECTION_MARKER, syncId);

		return matchingAsset;
	}

	/**
	 * Searches the database for any undeleted assets that match
	 * the current AssetDescriptor by Asset Number, Serial Number
	 * or MAC Address. This is used to locate matching assets from other discovery
	 * connections.
	 */
	private Asset _searchDatabaseForUndeletedAssetMatchingAssetDescriptor(AssetDescriptor assetDescriptor) {
		// Now let's perform a fetch against the database using attributes
		// possibly unique to the asset being tested:
		Asset closestMatch = null;
		// One clause is added for each non-blank identifier. With all three blank, no fetch runs
		// and null is returned, which leads the caller to a cached or new asset.
		NSMutableArray orQuals = new NSMutableArray();

		if (!MDSUtils.isEmptyOrNullString(assetDescriptor.assetNumber))
			orQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(assetNumber caseInsensitiveLike %@)", new NSArray(
					assetDescriptor.assetNumber)));
		if (!MDSUtils.isEmptyOrNullString(assetDescriptor.serialNumber))
			orQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(serialNumber caseInsensitiveLike %@)", new NSArray(
					assetDescriptor.serialNumber)));
		if (!MDSUtils.isEmptyOrNullString(assetDescriptor.macAddress))
			orQuals.addObject(EOQualifier.qualifierWithQualifierFormat("(macAddress caseInsensitiveLike %@)", new NSArray(
					assetDescriptor.macAddress)));

		if (orQuals.count() > 0) {
			// A deleted value of 0 or null counts as undeleted. Apart from that flag and the
			// identifier clauses, the qualifier places no restriction, so assets from any
			// connection can match.
			EOQualifier fetchQual = new EOAndQualifier(new NSArray(new EOQualifier[] {
					EOQualifier.qualifierWithQualifierFormat("((deleted=0) or (deleted=nil))", null), new EOOrQualifier(orQuals) }));

			EOFetchSpecification fetchSpec = new EOFetchSpecification("Asset", fetchQual, null);

			// Fetched into _ec, so an asset returned from here is edited and saved together with
			// the rest of the run.
			NSArray matchingAssets = _ec.objectsWithFetchSpecification(fetchSpec);

			if (matchingAssets.count() > 0) {
				// One hit is returned directly. With several hits, each filter step that leaves
				// more than one result replaces the candidate list, while a step that leaves none
				// keeps the previous list.
				if (matchingAssets.count() == 1) {
					// If there's only one matching asset, use it.
					closestMatch = (Asset) matchingAssets.objectAtIndex(0);
				} else {
					// Else, we need to determine which asset is the closest
					// match. Take each attribute assuming it's the most important
					// and sift the raw array until you arrive at one asset.

					// First, assume asset number is the most important value
					// to uniquely identify an asset.
					NSArray filteredMatchingAssets = matchingAssets;

					// Narrowing goes asset number, then serial number, then MAC address. Example:
					// 3 fetched, 2 match the asset number, 0 of those match the serial number, 1
					// of the 2 matches the MAC address, and that one is returned.
					if (!MDSUtils.isEmptyOrNullString(assetDescriptor.assetNumber))
						filteredMatchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets,
								EOQualifier.qualifierWithQualifierFormat("(assetNumber caseInsensitiveLike %@)", new NSArray(
										assetDescriptor.assetNumber)));

					if (filteredMatchingAssets.count() == 1) {
						// Set to the only matching asset by asset number
						closestMatch = (Asset) filteredMatchingAssets.objectAtIndex(0);
					} else {
						// Else, there were either none matching by Asset Number, or
						// multiple.
						if (filteredMatchingAssets.count() > 1)
							matchingAssets = filteredMatchingAssets;

						// Then assume Serial number is the most important value
						// to uniquely identify an asset.
						if (!MDSUtils.isEmptyOrNullString(assetDescriptor.serialNumber))
							filteredMatchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets,
									EOQualifier.qualifierWithQualifierFormat("(serialNumber caseInsensitiveLike %@)",
											new NSArray(assetDescriptor.serialNumber)));

						if (filteredMatchingAssets.count() == 1) {
							// Set to the only matching asset by serial number
							closestMatch = (Asset) filteredMatchingAssets.objectAtIndex(0);
						} else {
							// Else, neither asset number nor serial number uniquely
							// narrowed down; if there were multiple remaining assets
							// as a result of serial number comparisons, set "remaining assets"
							if (filteredMatchingAssets.count() > 1)
								matchingAssets = filteredMatchingAssets;

							// Then assume MAC address is the most important value
							// to uniquely identify an asset.
							if (!MDSUtils.isEmptyOrNullString(assetDescriptor.macAddress))
								filteredMatchingAssets = EOQualifier.filteredArrayWithQualifier(matchingAssets,
										EOQualifier.qualifierWithQualifierFormat("(macAddress caseInsensitiveLike %@)",
												new NSArray(assetDescriptor.macAddress)));

							// With several MAC matches the first is taken. With none, the first of
							// the last narrowed list is taken. The fetch gives no sort orderings,
							// so which row counts as first is not fixed.
							if (filteredMatchingAssets.count() >= 1) {
								closestMatch = (Asset) filteredMatchingAssets.objectAtIndex(0);
							} else {
								closestMatch = (Asset) matchingAssets.objectAtIndex(0);
							}
						}
					}
				}
			}
		}

		return closestMatch;
	}

	/**
	 * Handles any remaining items in the dictionary. Remaining items are assets
	 * that are <em>not</em> in Discovery Connections scan.
	 * Accordingly, based on settings provided by the connection, perform the
	 * configured housekeeping tasks.
	 */
	private void _handleUnmarkedAssets(NSDictionary assetDictionary) {
		// The action and status are read once and applied to every unmarked asset alike.
		Number onRemovalAction = _connection.onRemovalAction();
		AssetStatus onRemovalAssetStatus = _connection.onRemovalAssetStatus();

		Enumeration objEnum = assetDictionary.allKeys().objectEnumerator();

		while (objEnum.hasMoreElements()) {
			Object dictValue = assetDictionary.valueForKey((String) objEnum.nextElement());
			// Entries overwritten by the marker are Booleans, so this test keeps only cached
			// assets that this scan did not report.
			if (dictValue != null && dictValue instanceof Asset) {
				Asset aRemovedAsset = (Asset) dictValue;
				// NO_ACTION only logs, DELETE sets the deleted flag, and SET_STATUS assigns the
				// configured status, which the log allows to be null. Any other action value
				// leaves the asset unchanged. The caller's saveChanges stores whatever was
				// changed.
				if (DiscoveryConnection.NO_ACTION.equals(onRemovalAction)) {
					_logger.info("Asset no longer in Discovery Connection; leaving undeleted: " + _debugIdForAsset(aRemovedAsset));
				} else if (DiscoveryConnection.DELETE.equals(onRemovalAction)) {
					_logger.info("Asset no longer in Discovery Connection; deleting: " + _debugIdForAsset(aRemovedAsset));
					aRemovedAsset.setDeleted(new Integer(1));
				} else if (DiscoveryConnection.SET_STATUS.equals(onRemovalAction)) {
					_logger.info("Asset no longer in DiscoveryConnection; setting status to "
							+ (onRemovalAssetStatus == null ? "null" : onRemovalAssetStatus.name()) + ": "
							+ _debugIdForAsset(aRemovedAsset));
					aRemovedAsset.setAssetstatus(onRemovalAssetStatus);
				}
			}
		}
	}

	/** Returns the debug information for an asset */
	private static String _debugIdForAsset(Asset anAsset) {
		String id = "[asset is null]";
		if (anAsset != null) {
			id = "assetNumber = " + anAsset.assetNumber() + " serialNumber = " + anAsset.serialNumber() + " macAddress = "
					+ anAsset.macAddress();
		}
		return id;
	}

	/**
	 * Invokes {@link NSKeyValueCoding#takeValueForKey(Object, String)} on the supplied
	 * NSKeyValueCoding object, providing necessary checks and exception handling.
	 *
	 * @param client An NSKeyValueCoding object to update.
	 * @param value The value to set for key.
	 * @param key The key of the attribute to set the value for.
	 * @param lc The LDAP connection deciding whether blank values are ignored.
	 * @throws RuntimeException Exception occurred setting the attribute.
	 */
	private static void _setUserValueForKey(NSKeyValueCoding client, Object value, String key, LdapConnection lc) {

		if (lc.ignoreBlankValuesBoolean()
				&& (value == null || (value instanceof String && MDSUtils.isEmptyOrNullString((String) value))))
			return;
		try {
			client.takeValueForKey(value, key);
		} catch (NSKeyValueCoding.UnknownKeyException e) {

			String msg = "INTERNAL ERROR: Could not set Client attribute '" + key + "': " + e;
			_logger.error(msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Copies one descriptor onto an asset. Bookkeeping fields are set unconditionally. Each mapped
	 * field is routed through its WHD tag, so the overwrite and ignore-blank rules apply per
	 * field.
	 */
	private void _setAssetAttributesFromDescriptor(Asset asset, AssetDescriptor descriptor) {
		_connection.clearUnmappedAttributesBoolean();
		// Ties the asset to this connection and sync id, clears its deleted flag and re-enables
		// sync. This is how a deleted cached asset is revived.
		asset.setDiscoveryKey(descriptor.syncId);
		asset.setSubscriber(_connection.subscriber());
		asset.setDeleted(new Integer(0));
		asset.setSynchronizationDisabledBoolean(false);
		asset.setDiscoveryConnection(_connection);

		// Now, handle the code-managed attributes:
		_setAssetValueForKey(asset, descriptor.assetNumber, "assetNumber", 2);
		// Each call pairs a key path with the tag whose descriptor decides whether a value may be
		// written. Any of these tags mapped to the generated asset number tag gets a generated
		// number instead.
		_setAssetValueForKey(asset, descriptor.macAddress, "macAddress", 11);
		_setAssetValueForKey(asset, descriptor.serialNumber, "serialNumber", 9);
		_setAssetValueForKey(asset, descriptor.ipAddress, "networkAddress", 10);
		_setAssetValueForKey(asset, descriptor.networkName, "networkName", 8);
		_setAssetValueForKey(asset, descriptor.purchaseDate, "purchaseDate", 16);
		_setAssetValueForKey(asset, descriptor.notes, "notes", 18);
		_setAssetValueForKey(asset, descriptor.version, "version", 12);
		_setAssetValueForKey(asset, _getDepartmentObjectForDescriptor(descriptor), "department", 15);

		Location location;
		// The resolved location is kept so that the room is looked up or created under that
		// location object rather than under the asset's current location.
		_setAssetValueForKey(asset, location = _getLocationObjectForDescriptor(descriptor), "location",
				13);
		_setAssetValueForKey(asset, _getRoomObjectForLocationAndDescriptor(location, descriptor), "room", 14);

		_setAssetValueForKey(asset, _getAssetStatusObjectForDescriptor(descriptor), "assetstatus", 7);

		// Finding or creating the manufacturer, model and asset type can commit new rows through
		// temporary contexts while the run is still in progress.
		_setModelFromDescriptor(asset, descriptor);
		_setClientsFromDescriptor(asset, descriptor);

		// Now, handle custom fields
		_setAssetCustomFieldsFromDescriptor(asset, descriptor);

		// Handle multi-value attributes, such as installed software and
		// linked peripherals
		String installedSoftware = descriptor.installedSoftware.componentsJoinedByString("\n");
		// The software and peripheral lists are joined with newlines into one string and passed
		// through stringCutToModelWidth before being set. An empty list joins to an empty string,
		// which is skipped when ignoreBlanks is on.
		if (shouldUpdateExistingAttributeValueWithValue(20, asset.installedSoftware(),
				installedSoftware)) {
			asset.setInstalledSoftware(MDSDatabaseUtils.stringCutToModelWidth(asset, "installedSoftware", installedSoftware));
		}

		String linkedPeripherals = descriptor.linkedPeripherals.componentsJoinedByString("\n");
		if (shouldUpdateExistingAttributeValueWithValue(19, asset.linkedPeripherals(),
				linkedPeripherals)) {
			asset.setLinkedPeripherals(MDSDatabaseUtils.stringCutToModelWidth(asset, "linkedPeripherals", linkedPeripherals));
		}
	}

	/**
	 * With ignoreBlanks on, a blank new value is never written. Otherwise an overwriting mapping
	 * always updates, and a non-overwriting one only fills a blank current value; arrays count as
	 * blank when empty. Example: ignoreBlanks off and not overwriting, current "A" with new "B"
	 * gives false, while current null with new "" gives true.
	 */
	private boolean shouldUpdateExistingAttributeValueWithValue(Integer whdAttributeTag, Object currentValue, Object newValue) {
		boolean shouldUpdate = false;
		// The tag must be a key in attributeDescriptorsKeyedByWhdTag, because the descriptor's
		// mapping is read below.
		DiscoveryConnection.AttributeDescriptor descriptor = attributeDescriptorsKeyedByWhdTag.objectForKey(whdAttributeTag);

		boolean valueShouldBeIgnored;

        // Arrays being handled here could be an object type
        // (instead of a Java primitive), so we check for NULL
        // as well.
		if (newValue instanceof NSArray) {
			valueShouldBeIgnored = ignoreBlanks && (newValue == null || ((NSArray)newValue).count() == 0);
		} else {
			valueShouldBeIgnored = ignoreBlanks && MDSUtils.isEmptyOrNullString(newValue);
		}

		if (!valueShouldBeIgnored) {
			// The overwrite switch on the mapping is consulted only after the new value has passed
			// the blank check.
			if (descriptor.mapping.isOverwritingSelectedBoolean()) {
				shouldUpdate = true;
			} else {
				if (currentValue instanceof NSArray) {
					shouldUpdate = (currentValue == null || ((NSArray) currentValue).count() == 0);
				} else {
					shouldUpdate = MDSUtils.isEmptyOrNullString(currentValue);
				}
			}
		}

		return shouldUpdate;
	}

	/**
	 * Checks whether tag 2, the tag used for assetNumber, is mapped to the generated asset number
	 * tag. Validation uses this to accept descriptors without an asset number.
	 */
	private boolean isAssetNumberWhdGenerated() {
		DiscoveryConnection.AttributeDescriptor descriptor = attributeDescriptorsKeyedByWhdTag.objectForKey(2);
		return (DiscoveryAttribute.WhdGeneratedAssetNumberTag == descriptor.discoveryAttributeTag);
	}

	/**
	 * For a tag mapped to the generated asset number tag, the incoming value is ignored and a
	 * number is generated only when the asset has none, so an existing number survives later
	 * syncs.
	 */
	private void _setAssetValueForKey(Asset asset, Object value, String keyPath, Integer whdAttributeTag) {
		DiscoveryConnection.AttributeDescriptor descriptor = attributeDescriptorsKeyedByWhdTag.objectForKey(whdAttributeTag);
		if (DiscoveryAttribute.WhdGeneratedAssetNumberTag == descriptor.discoveryAttributeTag) {
			if (MDSUtils.isEmptyOrNullString(asset.assetNumber())) {
				asset.setAssetNumber(assetNumberGenerator.generateNextAssetNumber());
			}
		} else {
			// The update decision is made on the value before trimming, and the trimming happens
			// after it.
			if (shouldUpdateExistingAttributeValueWithValue(whdAttributeTag, asset.valueForKeyPath(keyPath), value)) {
				if (value != null && value instanceof String) {
					value = ((String) value).trim();
				}
				// An empty or whitespace-only string is stored as null rather than as an empty
				// string.
				if (MDSUtils.isEmptyOrNullString(value)) {
					value = null;
				}
				asset.takeValueForKeyPath(value, keyPath);
			}
		}
	}

	private void _setAssetCustomFieldsFromDescriptor(Asset asset, AssetDescriptor descriptor) {
		_logger.debug("Setting asset custom fields...");

		Object value;

		NSDictionary<String, CustomFieldAttributeSelection> customFieldSelections = _connection.filteredCustomFieldAttributes();
		NSDictionary customFieldMappings = _connection.filteredCustomFieldAttributes();

		_logger.debug("  Custom field mappings: " + customFieldMappings + " descriptor values: "
				+ descriptor.customFieldValuesKeyedByDefId);

		// Iterate through writable custom fields, either setting (or clearing)
		// the value.
		CustomFieldProvider field;
		CustomFieldAttributeSelection selection;

		// Only the asset's writable custom fields are visited. Mapping keys and descriptor values
		// are both looked up by the definition id converted to a string.
		for (Iterator fieldIterator = asset.customFieldHandler().writableCustomFields().iterator(); fieldIterator.hasNext();) {
			field = (CustomField) fieldIterator.next();

			// An unmapped field is never filled from the descriptor. It is set to null only when
			// the connection is set to clear unmapped attributes.
			if (customFieldMappings.objectForKey(field.definition().id().toString()) == null) {
				_logger.debug("      Field '" + field.definition().label() + "' is unmapped.");
				if (_connection.clearUnmappedAttributesBoolean()) {
					_logger.debug("      Clearing...");
					field.setValue(null);
				}
				continue;
			}

			value = descriptor.customFieldValuesKeyedByDefId.objectForKey(field.definition().id().toString());

			// If the existing field has data but selection does not indicate to overwrite data, skip it
			selection = customFieldSelections.objectForKey(field.definition().id().toString());

			// A non-blank existing value is kept when its selection says not to overwrite. A field
			// with no selection entry is treated as overwritable.
			if (!MDSUtils.isEmptyOrNullString(field.value()) && (selection != null && !selection.overwriteExistingValues())) {
				continue;
			}

			// A blank incoming value, including one missing from the descriptor, sets the field to
			// null unless the connection ignores blank values.
			if (MDSUtils.isEmptyOrNullString(value)) {
				_logger.debug("   Value for field '" + field.definition().label() + "' is null.");
				if (_connection.ignoreBlankValuesBoolean()) {
					_logger.debug("Ignoring blank fields. Skipping...");
					continue;
				}
			}

			_logger.debug("      Setting custom field '" + field.definition().label() + "' to '" + value + "'");
			field.setValue(value);
		}
	}

	/**
	 * A model is considered only when a manufacturer was found or created, and is written only
	 * when tag 3's rules allow it. If a lookup fails, the helpers log the error and the asset
	 * keeps its model.
	 */
	private void _setModelFromDescriptor(Asset asset, AssetDescriptor descriptor) {
		Manufacturer mfr = _getManufacturerObjectForDescriptor(descriptor, _connection);
		if (mfr != null) {
			Model model = _getModelObjectForDescriptorAndManufacturer(descriptor, mfr);
			if (model != null) {
				if (shouldUpdateExistingAttributeValueWithValue(3, asset.model(), model)) {
					asset.setModel(model);
				}
			}
		}
	}

	/**
	 * Looks up a room by name, location and subscriber id through the Rooms fetch specification,
	 * or creates one in a temporary context. Returns null for a blank room name, and also after a
	 * logged fetch or save error.
	 */
	private Room _getRoomObjectForLocationAndDescriptor(Location location, AssetDescriptor descriptor) {
		Room room = null;
		if (MDSUtils.isEmptyOrNullString(descriptor.roomName)) {
			return null;
		}

		else {
			EOEditingContext ec = _connection.editingContext();
			NSMutableDictionary<String, Object> fetchBindings = new NSMutableDictionary<String, Object>();

			// Binding the location lets the same room name exist under several locations. With the
			// validation placeholder, a room given without a location is looked up and created
			// under "[Unspecified Location]".
			fetchBindings.setObjectForKey(location, "location");
			fetchBindings.setObjectForKey(descriptor.roomName, "roomName");
			fetchBindings.setObjectForKey(_connection.subscriberId(), "subscriberId");

			try {
				NSArray<Room> rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Room", "Rooms",
						fetchBindings);

				if (rooms.count() > 0) {
					room = rooms.objectAtIndex(0);
				} else {
					_logger.warn("While syncing assets, could not find Room object for room '" + descriptor.roomName
							+ " in location '" + descriptor.locationName + "'. Adding...");

					// The anonymous client cannot assign the enclosing local variable, so the
					// created object comes back through this wrapper. If creation throws, the
					// wrapper stays empty and null is returned.
					final ObjectWrapper<Room> objWrapper = new ObjectWrapper<Room>();
					try {
						TemporaryEditingContext.execute((EOObjectStoreCoordinator) ec.rootObjectStore(), new TemporaryEditingContext.Client() {
							// The ec inside this method is the temporary context, which shadows
							// the outer one. Its save commits the row independently of the run's
							// final save and is not undone by a revert on cancel.
							public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
								Room room = new Room();
								ec.insertObject(room);

								room.setSubscriberId(_connection.subscriberId());
								room.setSubscriber(_connection.subscriber());
								room.setRoomName(descriptor.roomName);
								room.setLocation(MDSUtils.localInstanceOfObject(ec, location));
								room.setDeleted(new Integer(0));

								ec.saveChanges();
								// Moved into the connection's editing context, where the asset
								// lives, so the asset can be related to it.
								objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), room));
							}
						});
					} catch (Throwable t) {
						_logger.error("Error while attempting to save new room '" + descriptor.roomName + "' in location '"
								+ location.locationName() + "': " + t, t);
					}

					room = objWrapper.object();
				}
			} catch (Exception e) {
				_logger.error("ERROR occurred while fetching room '" + descriptor.roomName + "' in location '"
						+ descriptor.locationName + "': " + e, e);
			}
		}
		return room;
	}

	/**
	 * Follows the same find-or-create pattern as rooms, keyed by location name and subscriber id.
	 * Returns null for a blank name or after a logged error.
	 */
	private Location _getLocationObjectForDescriptor(AssetDescriptor descriptor) {
		Location loc = null;
		if (MDSUtils.isEmptyOrNullString(descriptor.locationName)) {
			return null;
		}

		else {
			EOEditingContext ec = _connection.editingContext();
			NSMutableDictionary<String, Object> fetchBindings = new NSMutableDictionary<String, Object>();

			fetchBindings.setObjectForKey(descriptor.locationName, "locationName");
			fetchBindings.setObjectForKey(_connection.subscriberId(), "subscriberId");

			try {
				NSArray<Location> locs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Location", "Locations",
						fetchBindings);

				if (locs.count() > 0) {
					loc = locs.objectAtIndex(0);
				} else {
					_logger.warn("While syncing assets, could not find Location object for location '" + descriptor.locationName
							+ "'. Adding...");

					final ObjectWrapper<Location> objWrapper = new ObjectWrapper<Location>();
					try {
						TemporaryEditingContext.execute((EOObjectStoreCoordinator) ec.rootObjectStore(), new TemporaryEditingContext.Client() {
							public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
								Location loc = new Location();
								ec.insertObject(loc);

								loc.setLocationName(descriptor.locationName);
								loc.setSubscriberId(_connection.subscriberId());
								loc.setSubscriber(_connection.subscriber());
								loc.setDeleted(new Integer(0));

								ec.saveChanges();
								objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), loc));
							}
						});
					} catch (Throwable t) {
						_logger.error("Error while attempting to save new location '" + descriptor.locationName + "': " + t, t);
					}

					loc = objWrapper.object();
				}
			} catch (Exception e) {
				_logger.error("ERROR occurred while fetching location '" + descriptor.locationName + "': " + e, e);
			}

			return loc;
		}
	}

	/**
	 * Follows the same find-or-create pattern, keyed by department name and subscriber id. Returns
	 * null for a blank name or after a logged error.
	 */
	private Department _getDepartmentObjectForDescriptor(AssetDescriptor descriptor) {
		Department department = null;
		if (MDSUtils.isEmptyOrNullString(descriptor.departmentName)) {
			return null;
		}

		else {
			EOEditingContext ec = _connection.editingContext();
			NSMutableDictionary<String, Object> fetchBindings = new NSMutableDictionary<String, Object>();

			fetchBindings.setObjectForKey(descriptor.departmentName, "name");
			fetchBindings.setObjectForKey(_connection.subscriberId(), "subscriberId");

			try {
				NSArray<Department> deps = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Department",
						"Departments", fetchBindings);

				if (deps.count() > 0) {
					department = deps.objectAtIndex(0);
				} else {
					_logger.warn("While syncing assets, could not find Location object for department '"
							+ descriptor.departmentName + "'. Adding...");

					final ObjectWrapper<Department> objWrapper = new ObjectWrapper<Department>();

					try {
						TemporaryEditingContext.execute((EOObjectStoreCoordinator) ec.rootObjectStore(), new TemporaryEditingContext.Client() {
							public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
								Department dep = new Department();
								ec.insertObject(dep);

								dep.setName(descriptor.departmentName);
								dep.setSubscriberId(_connection.subscriberId());
								dep.setSubscriber(_connection.subscriber());
								dep.setDeleted(new Integer(0));

								ec.saveChanges();
								objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), dep));
							}
						});
					} catch (Throwable t) {
						_logger.error("Error while attempting to save new department '" + descriptor.departmentName + "': " + t,
								t);
					}

					department = objWrapper.object();
				}
			} catch (Exception e) {
				_logger.error("ERROR occurred while fetching department '" + descriptor.departmentName + "': " + e, e);
			}
		}
		return department;
	}

	/**
	 * Static, so it receives the connection explicitly. The name is never blank here because
	 * validation has already substituted a placeholder.
	 */
	private static Manufacturer _getManufacturerObjectForDescriptor(final AssetDescriptor descriptor,
			final DiscoveryConnection connection) {
		EOEditingContext ec = connection.editingContext();
		Manufacturer mfr = null;

		NSMutableDictionary<String, Object> mfrDict = new NSMutableDictionary<String, Object>();
		// The lookup binds manufacturerName as name. A created manufacturer stores it as its full
		// name and takes a name only from manufacturerShortName, when that is not null.
		mfrDict.setObjectForKey(descriptor.model.manufacturerName, "name");
		mfrDict.setObjectForKey(connection.subscriberId(), "subscriberId");

		try {
			NSArray<Manufacturer> mfrs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Manufacturer",
					"Manufacturers", mfrDict);

			if (mfrs.count() > 0) {
				mfr = mfrs.objectAtIndex(0);
			} else {
				_logger.warn("While syncing assets, could not find Manufacturer object for manufacturer '"
						+ descriptor.model.manufacturerName + "'. Adding...");
				final ObjectWrapper<Manufacturer> objWrapper = new ObjectWrapper<Manufacturer>();

				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator) ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							Manufacturer mfr = new Manufacturer();
							ec.insertObject(mfr);

							mfr.setFullName(descriptor.model.manufacturerName);
							if (descriptor.model.manufacturerShortName != null)
								mfr.setName(descriptor.model.manufacturerShortName);

							mfr.setSubscriberId(connection.subscriberId());
							mfr.setSubscriber(connection.subscriber());
							mfr.setDeleted(new Integer(0));

							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(connection.editingContext(), mfr));
						}
					});
				} catch (Throwable t) {
					_logger.error(
							"Error while attempting to save new manufacturer '" + descriptor.model.manufacturerName + "': " + t, t);
				}

				mfr = objWrapper.object();
			}
		} catch (Exception e) {
			_logger.error("ERROR occurred while fetching manufacturer '" + descriptor.model.manufacturerName + "': " + e, e);
		}

		return mfr;
	}

	/**
	 * Looks up by manufacturer and model name only, with no subscriber binding. A new model is
	 * linked to its asset type and manufacturer inside the temporary context before its save.
	 */
	private Model _getModelObjectForDescriptorAndManufacturer(final AssetDescriptor descriptor, final Manufacturer mfr) {
		Model model = null;
		EOEditingContext ec = _connection.editingContext();

		NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
		bindings.setObjectForKey(mfr, "manufacturer");
		bindings.setObjectForKey(descriptor.model.name, "modelName");

		try {
			NSArray<Model> models = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Model", "Models", bindings);

			if (models.count() > 0) {
				model = models.objectAtIndex(0);
				// An existing model without an asset type receives one on the copy in _ec, so that
				// change is stored by the run's final save. The asset type itself may be created
				// first.
				if (model.assettype() == null) {
					model.setAssettype(_getAssetTypeObjectForDescriptor(descriptor));
				}
			} else {
				_logger.warn("While syncing assets, could not find Model object for model named '" + descriptor.model.name
						+ "'. Adding...");
				final ObjectWrapper<Model> objWrapper = new ObjectWrapper<Model>();

				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator) ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							Model model = new Model();
							ec.insertObject(model);
							model.setModelName(descriptor.model.name);
							model.setSubscriberId(_connection.subscriberId());
							model.setSubscriber(_connection.subscriber());
							model.setDeleted(new Integer(0));

							AssetType assetType = _getAssetTypeObjectForDescriptor(descriptor);
							// The asset type was fetched or created in the connection's context,
							// so it is brought into the temporary context before being related.
							assetType = MDSUtils.localInstanceOfObject(ec, assetType);
							model.setAssettype(assetType);

							Manufacturer localMfr = MDSUtils.localInstanceOfObject(ec, mfr);
							model.setManufacturer(localMfr);
							// Both sides of the relationship are set within the temporary context,
							// so the saved graph is consistent from either side.
							localMfr.addToModels(model);

							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), model));
						}
					});
				} catch (Throwable t) {
					_logger.error(
							"Error while attempting to save new manufacturer '" + descriptor.model.manufacturerName + "': " + t, t);
				}

				model = objWrapper.object();
			}
		} catch (Exception ex) {
			_logger.error("Error occured while fetching object for model '" + descriptor.model.name + "': " + ex, ex);
		}
		return model;
	}

	/**
	 * Returns null for a blank asset type name. Otherwise it finds or creates the type by name and
	 * subscriber id, and the model helpers use it as the model's asset type.
	 */
	private AssetType _getAssetTypeObjectForDescriptor(final AssetDescriptor descriptor) {
		EOEditingContext ec = _connection.editingContext();
		if (MDSUtils.isEmptyOrNullString(descriptor.model.assetType)) {
			return null;
		}

		AssetType assetType = null;

		NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
		bindings.setObjectForKey(descriptor.model.assetType, "assetType");
		bindings.setObjectForKey(_connection.subscriberId(), "subscriberId");

		try {
			NSArray<AssetType> assetTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "AssetType",
					"AssetTypes", bindings);

			if (assetTypes.count() > 0) {
				assetType = assetTypes.objectAtIndex(0);
			} else {
				_logger.warn("While syncing assets, could not find AssetType object for asset type '" + descriptor.model.assetType
						+ "'. Adding...");
				final ObjectWrapper<AssetType> objWrapper = new ObjectWrapper<AssetType>();

				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator) ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							AssetType assetType = new AssetType();
							ec.insertObject(assetType);

							assetType.setAssetType(descriptor.model.assetType);
							assetType.setSubscriberId(_connection.subscriberId());
							assetType.setSubscriber(_connection.subscriber());
							assetType.setDeleted(new Integer(0));

							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), assetType));
						}
					});
				} catch (Throwable t) {
					_logger.error(
							"Error while attempting to save new asset type '" + descriptor.model.assetType + "': " + t, t);
				}

				assetType = objWrapper.object();
			}
		} catch (Exception e) {
			_logger.error("ERROR occurred while fetching asset type '" + descriptor.model.assetType + "': " + e, e);
		}

		return assetType;
	}

	/**
	 * Finds or creates a status by name and subscriber id using the AssetStatus fetch
	 * specification. The caller then applies tag 7's rules before writing it.
	 */
	private AssetStatus _getAssetStatusObjectForDescriptor(final AssetDescriptor descriptor) {
		EOEditingContext ec = _connection.editingContext();
		if (MDSUtils.isEmptyOrNullString(descriptor.status)) {
			return null;
		}

		AssetStatus assetStatus = null;

		NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
		bindings.setObjectForKey(descriptor.status, "name");
		bindings.setObjectForKey(_connection.subscriberId(), "subscriberId");

		try {
			NSArray<AssetStatus> assetStatuses = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "AssetStatus",
					"AssetStatus", bindings);

			if (assetStatuses.count() > 0) {
				assetStatus = assetStatuses.objectAtIndex(0);
			} else {
				_logger.warn("While syncing assets, could not find AssetStatus object for asset status '" + descriptor.status
						+ "'. Adding...");
				final ObjectWrapper<AssetStatus> objWrapper = new ObjectWrapper<AssetStatus>();

				try {
					TemporaryEditingContext.execute((EOObjectStoreCoordinator) ec.rootObjectStore(), new TemporaryEditingContext.Client() {
						public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
							AssetStatus assetStatus = new AssetStatus();
							ec.insertObject(assetStatus);

							assetStatus.setName(descriptor.status);
							assetStatus.setSubscriberId(_connection.subscriberId());
							assetStatus.setSubscriber(_connection.subscriber());
							assetStatus.setDeleted(new Integer(0));

							ec.saveChanges();
							objWrapper.setObject(MDSUtils.localInstanceOfObject(_connection.editingContext(), assetStatus));
						}
					});
				} catch (Throwable t) {
					_logger.error("Error while attempting to save new asset status '" + descriptor.status + "': " + t, t);
				}

				assetStatus = objWrapper.object();
			}
		} catch (Exception e) {
			_logger.error("ERROR occurred while fetching asset status '" + descriptor.status + "': " + e, e);
		}

		return assetStatus;
	}

	/**
	 * Returns early when the connection's descriptor does not support client relationships or the
	 * action is IGNORE_CLIENTS.
	 */
	private void _setClientsFromDescriptor(Asset asset, AssetDescriptor descriptor) {
		if (!_connection.descriptor().clientRelationshipsSupported) {
			return;
		}

		Number clientRelationshipsAction = _connection.clientRelationshipsAction();
		if (DiscoveryConnection.IGNORE_CLIENTS.equals(clientRelationshipsAction)) {
			return;
		}

		_logger.debug("Client usernames found for asset " + _debugIdForAsset(asset) + ": " + descriptor.clientUsernames);

		// Tag 21 compares the asset's clients with the list of usernames. An empty list counts as
		// blank, so it is skipped when ignoreBlanks is on.
		if (shouldUpdateExistingAttributeValueWithValue(21, asset.clients(), descriptor.clientUsernames)) {
			// Existing clients are cleared through setAdditionalClient(null) when the action is
			// REPLACE_CLIENTS, or when an empty list arrives and blanks are not ignored. Otherwise
			// matches are set without clearing first.
			if ((!ignoreBlanks && descriptor.clientUsernames.count() == 0)
					|| DiscoveryConnection.REPLACE_CLIENTS.equals(clientRelationshipsAction)) {
				asset.setAdditionalClient(null);
			}

			// With associated user names available, attempt to fetch
			// associated objects and, if we find matches, associate
			// them to the asset.

			for (String aUsername : descriptor.clientUsernames) {
				// Each username is passed through stripWindowsDomainFromUsername before it is
				// bound as userName together with the subscriber id.
				aUsername = MDSUtils.stripWindowsDomainFromUsername(aUsername);

				NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
				bindings.setObjectForKey(_connection.subscriberId(), "subscriberId");
				bindings.setObjectForKey(aUsername, "userName");

				NSArray<Client> matchingClients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_connection
						.editingContext(), "Client", "Clients", bindings);

				_logger.debug("Found " + matchingClients.count() + " clients matching username '" + aUsername + "'");

				// Only the first client that matches a username is used. A username with no match
				// is skipped, noted only in the debug log.
				if (matchingClients.count() > 0) {
					Client aClient = matchingClients.objectAtIndex(0);
					asset.setAdditionalClient(aClient);
				}
			}
		}
	}
}
