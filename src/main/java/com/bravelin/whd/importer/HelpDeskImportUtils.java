/*
 * Supplies the import framework with help desk hooks. Initializers fill the required fields of
 * objects created while a relationship is resolved. Locators find a room, model or problem type by
 * name, or create it. A post processor turns a delete column into a deleted flag. Each locator
 * keeps its own cache keyed by uppercased names, which emptyCaches clears. A new object is saved
 * at once in a short-lived staging editing context, brought into the importer's cacheEc and cached
 * there, then handed back as a local instance of the base object's editing context.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.EOCache;
import com.bravelin.util.importer.EOInitializer;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.whd.Alert;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.Company;
import com.bravelin.whd.Condition;
import com.bravelin.whd.Location;
import com.bravelin.whd.Manufacturer;
import com.bravelin.whd.Model;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Room;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.WarrantyType;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class HelpDeskImportUtils {
	/**
	 * Shared by the outer class and every nested locator, initializer and post processor.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskImportUtils.class);

	/**
	 * Sets the displayOrder attribute of an object that is being created to one more than the number of existing objects of the
	 * given entity for the object's subscriber.
	 */
	public static void setDisplayOrderForNewObject(EOEnterpriseObject object, String entityName) {
		// Only the "subscriberId" binding is set, so the fetch specification named entityName +
		// "s" (for example "StatusTypes" for "StatusType") must be bound on the object's
		// subscriberId.
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(object.valueForKey("subscriberId"), "subscriberId");
		NSArray array = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(object.editingContext(), entityName, entityName + "s", bindings);
		int maxDisplayOrder = 0;
		// A null fetch result counts as zero existing objects. Example: 4 objects returned gives
		// displayOrder 5, and none gives 1.
		if (array != null) {
			maxDisplayOrder = array.count();
		}
		object.takeValueForKey(new Integer(maxDisplayOrder + 1), "displayOrder");
	}

	/**
	 * This class can be used as the eoInitializer of certain {@link ImporterRelationship}s. Instead of figuring out which mapped attribute
	 * represents the name for a new object, it just initializes its passed object with known information such as subscriber, default manager,
	 * and name.
	 */
	public static class CompanyInitializerForSubscriberAndDeafultManager implements EOInitializer {
		/**
		 * Kept in whatever editing context it was passed in; each initialize call takes a local
		 * instance for the company's own context.
		 */
		private Subscriber _subscriber;
		private Tech _defaultManager;

		public CompanyInitializerForSubscriberAndDeafultManager(Subscriber subscriber, Tech defaultManager) {
			_subscriber = subscriber;
			_defaultManager = defaultManager;
		}

		/**
		 * rootObject is not used; keyValue is the cell text and must be a String, since it is cast
		 * to become the company name.
		 */
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue) {
			Company company = (Company) object;
			// Relationships can only join objects in the same editing context, so the subscriber
			// and manager are localized before they are assigned.
			Subscriber localSubscriber = MDSUtils.localInstanceOfObject(company.editingContext(), _subscriber);
			company.setSubscriber(localSubscriber);
			company.setDeleted(new Integer(0));
			company.setCompanyName((String) keyValue);
			company.setManager(MDSUtils.localInstanceOfObject(company.editingContext(), _defaultManager));
		}
	}

	/**
	 * This class can be used as the eoInitializer of certain {@link ImporterRelationship}s. Instead of figuring out which mapped attribute
	 * represents the name for a new object, it just initializes its passed object with known information (subscriber, subscriber id, name)
	 */
	public static class LocationInitializerForSubscriber implements EOInitializer {
		private Subscriber _subscriber;

		public LocationInitializerForSubscriber(Subscriber subscriber) {
			_subscriber = subscriber;
		}

		/**
		 * Unlike the shared locationInitializer, the subscriber comes from the constructor, not
		 * from the root object. subscriberId is copied from the localized subscriber's id so the
		 * key and the relationship agree.
		 */
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue) {
			Location loc = (Location) object;
			Subscriber localSubscriber = MDSUtils.localInstanceOfObject(loc.editingContext(), _subscriber);
			loc.setSubscriber(localSubscriber);
			loc.setSubscriberId(localSubscriber.id());
			loc.setDeleted(new Integer(0));
			loc.setLocationName((String) keyValue);
			loc.setHasParts(new Integer(0));
		}
	}

	/**
	 * Reads "subscriber" from the root object and assigns it as found, without taking a local
	 * instance. It also dereferences it for its id, so a root object with no subscriber fails
	 * here.
	 */
	public static EOInitializer locationInitializer = new EOInitializer() {
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue) {
			Location loc = (Location) object;
			Subscriber subscriber = ((Subscriber) rootObject.valueForKey("subscriber"));
			loc.setSubscriber(subscriber);
			loc.setSubscriberId(subscriber.id());
			loc.setDeleted(new Integer(0));
			loc.setLocationName((String) keyValue);
			loc.setHasParts(new Integer(0));
		}
	};

	/**
	 * subscriberId comes from the root object's own "subscriberId" key rather than from the
	 * subscriber's id.
	 */
	public static EOInitializer statusTypeInitializer = new EOInitializer() {
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue) {
			StatusType newType = (StatusType) object;
			newType.setSubscriber(((Subscriber) rootObject.valueForKey("subscriber")));
			newType.setSubscriberId(((Number) rootObject.valueForKey("subscriberId")));
			newType.setDeleted(new Integer(0));
			newType.setStatusTypeName((String) keyValue);
			newType.setReminderEnabledBoolean(false);
			// Must come after setSubscriberId, because setDisplayOrderForNewObject binds its count
			// fetch on this object's subscriberId.
			setDisplayOrderForNewObject(newType, "StatusType");
		}
	};

	/**
	 * Besides the common fields, a new priority type gets two fresh, empty time periods and a
	 * default set of alerts.
	 */
	public static EOInitializer priorityTypeInitializer = new EOInitializer() {
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue) {
			PriorityType newType = (PriorityType) object;
			newType.setSubscriber(((Subscriber) rootObject.valueForKey("subscriber")));
			newType.setSubscriberId(((Number) rootObject.valueForKey("subscriberId")));
			newType.setDeleted(new Integer(0));
			newType.setPriorityTypeName((String) keyValue);
			// Placed after setSubscriberId for the same reason as in statusTypeInitializer: the
			// display order count is bound on the new object's subscriberId.
			setDisplayOrderForNewObject(newType, "PriorityType");
			newType.setReminderIntervalPeriod(new MDSTimePeriod());
			newType.setTimePeriodUntilDue(new MDSTimePeriod());
			_addAlertDefautsToPriorityType(newType);
		}

		// Acts only when the priority type has no alerts yet, so existing alerts are never
		// doubled. It then builds alert levels 1, 2 and 3. Each alert gets conditions of types 1,
		// 2 and 3, with displayOrder equal to the type: 3 alerts and 9 conditions in all.
		private void _addAlertDefautsToPriorityType(PriorityType aPriorityType) {
			EOEditingContext ec = aPriorityType.editingContext();
			if ((aPriorityType.alerts() == null) || (aPriorityType.alerts().count() == 0)) {
				for (int alertLevel = 1; alertLevel <= 3; alertLevel++) {
					Alert anAlert = new Alert();
					// Each new Alert and Condition is inserted into the priority type's editing
					// context before any relationship is set, so both sides of each link live in
					// one context.
					ec.insertObject(anAlert);
					anAlert.setPriorityType(aPriorityType);
					aPriorityType.addToAlerts(anAlert);
					anAlert.setLevel(new Integer(alertLevel));
					Condition aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(1));
					aCondition.setDisplayOrder(new Integer(1));
					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(2));
					aCondition.setDisplayOrder(new Integer(2));
					aCondition = new Condition();
					ec.insertObject(aCondition);
					aCondition.setAlert(anAlert);
					anAlert.addToConditions(aCondition);
					aCondition.setConditionType(new Integer(3));
					aCondition.setDisplayOrder(new Integer(3));
				}
			}
		}
	};

	/**
	 * The cell text is used as both the short name and the full name.
	 */
	public static EOInitializer manufacturerInitializer = new EOInitializer() {
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue) {
			Manufacturer mf = (Manufacturer) object;
			mf.setSubscriber(((Subscriber) rootObject.valueForKey("subscriber")));
			mf.setSubscriberId(((Number) rootObject.valueForKey("subscriberId")));
			mf.setDeleted(new Integer(0));
			mf.setName((String) keyValue);
			mf.setFullName((String) keyValue);
		}
	};

	/**
	 * A new warranty type starts with a time period amount of 0.
	 */
	public static EOInitializer warrantyTypeInitializer = new EOInitializer() {
		public void initialize(EOEnterpriseObject object, EOEnterpriseObject rootObject, Object keyValue) {
			WarrantyType wt = (WarrantyType) object;
			wt.setSubscriber(((Subscriber) rootObject.valueForKey("subscriber")));
			wt.setSubscriberId(((Number) rootObject.valueForKey("subscriberId")));
			wt.setDeleted(new Integer(0));
			wt.setWarrantyName((String) keyValue);
			wt.setTimePeriodAmount(new Integer(0));
		}
	};

	/**
	 * Resolves a room name within the location already set on the base object, so the location
	 * column must be processed before the room column.
	 */
	public static class RoomInLocationLocator extends EOLocator {
		private NSMutableDictionary _roomLocationCache;

		public void emptyCaches() {
			_roomLocationCache = null;
		}

		public EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject, ImporterRelationship rel,
				Object keyValue) throws ImporterException {
			EOEditingContext ec = baseObject.editingContext();
			Room room = null;
			// Fails fast when the base object has no location, since a room can only be found or
			// created inside one.
			if (baseObject.valueForKey("location") == null) {
				throw new ImporterException(context.baseObjectEntityName() + " has no location to associate room '" + keyValue + "' with.");
			}
			if (_roomLocationCache == null) {
				_roomLocationCache = new NSMutableDictionary();
			}
			Location aLocation = ((Location) baseObject.valueForKey("location"));
			// Example: location "Main" and room "101a" give key "MAIN__@@__101A", so cache hits
			// ignore case. The fetch below uses keyValue exactly as given.
			String roomLocationKey = aLocation.locationName().toUpperCase() + "__@@__" + ((String) keyValue).toUpperCase();
			if ((room = (Room) _roomLocationCache.objectForKey(roomLocationKey)) == null) {
				NSMutableDictionary dict = new NSMutableDictionary();
				_logger.debug("Searching for room named '" + keyValue + "' in location named '"
						+ ((Location) baseObject.valueForKey("location")).locationName() + "'...");
				dict.setObjectForKey(aLocation, "location");
				dict.setObjectForKey(keyValue, "roomName");
				dict.setObjectForKey(baseObject.valueForKey("subscriberId"), "subscriberId");
				// Fetched in cacheEc with the location, room name and subscriberId as bindings.
				// When several rooms match, the first one returned is used.
				NSArray rooms = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(context.cacheEc(), "Room", "Rooms", dict);
				if ((rooms != null) && (rooms.count() > 0)) {
					_logger.debug("Found it.");
					room = (Room) rooms.objectAtIndex(0);
				} else {
					// With this context flag set, a missing room is an import error rather than a
					// reason to create one.
					if (context.errIfRelationshipNotFound()) {
						throw new ImporterException("Location '" + aLocation.locationName() + "' has no room named '" + keyValue + "'."
								+ " To create new rooms automatically, check Add New Entities.<br>");
					}
					// The room is created and saved in its own staging context, so it is committed
					// at once, apart from the pending import changes. The context is locked here
					// and unlocked and disposed in the finally block, even when the save fails.
					EOEditingContext stagingEc = MDSEditingContext.newEditingContext("stagingEc");
					try {
						stagingEc.lock();
						_logger.debug("Couldn't find it. Creating new...");
						room = (Room) EOUtilities.createAndInsertInstance(stagingEc, "Room");
						// A relationship-specific initializer replaces the default setup entirely.
						// Either way, the location is assigned afterwards below.
						if (rel.eoInitializer != null) {
							rel.eoInitializer.initialize(room, baseObject, keyValue);
						} else {
							room.takeValueForKey(baseObject.valueForKey("subscriberId"), "subscriberId");
							room.takeValueForKey(new Integer(0), "deleted");
							room.takeValueForKey(keyValue, "roomName");
						}
						_logger.debug("Location from base object: " + aLocation);
						if (aLocation.editingContext() == context.changesEc()) {
							_logger.debug("Location is in changesEc");
						} else if (aLocation.editingContext() == context.cacheEc()) {
							_logger.debug("Location is in cacheEc");
						}
						// The location is localized into the staging context before it is
						// assigned, since the new room lives there.
						Location stagingLocation = MDSUtils.localInstanceOfObject(stagingEc, aLocation);
						room.setLocation(stagingLocation);
						try {
							stagingEc.saveChanges();
						} catch (Exception e) {
							throw new ImporterException("Error while saving room " + keyValue + " of location " + aLocation.locationName() + ": "
									+ MDSUtils.beautifiedMessageForThrowable(e));
						}
						// The cache must hold cacheEc instances, so the saved room is moved out of
						// the staging context before that context is disposed.
						room = MDSUtils.localInstanceOfObject(context.cacheEc(), room);
					} finally {
						// Cleanup errors are only logged, so they cannot replace an exception
						// already thrown from the try block.
						try {
							stagingEc.unlock();
							stagingEc.dispose();
							stagingEc = null;
						} catch (Exception e) {
							_logger.error("Error while unlocking staging ec: " + e, e);
						}
					}
				}
				// Found rooms and newly created rooms are cached the same way. Later rows with the
				// same location and room skip the fetch.
				_roomLocationCache.setObjectForKey(room, (Object) roomLocationKey);
			}
			// Cached rooms live in cacheEc, so each call returns a local instance of the base
			// object's editing context.
			room = MDSUtils.localInstanceOfObject(ec, room);
			return room;
		}
	}

	public static class ModelOfManufacturerLocator extends EOLocator {
		private NSMutableDictionary _modelManufacturerCache;
		/**
		 * _manufacturerHeader and _assetTypeHeader are the record cache keys under which the
		 * current row's resolved Manufacturer and AssetType are looked for.
		 */
		private String _manufacturerHeader;
		private String _assetTypeHeader;
		/**
		 * When set, it names the record cache entry that replaces the base object passed to
		 * locateRelatedObject.
		 */
		private String _baseObjectCacheKey;

		/**
		 * Uses the record cache keys "Manufacturer" and "Asset Type", and no base object override.
		 */
		public ModelOfManufacturerLocator() {
			this("Manufacturer", "Asset Type");
		}

		public ModelOfManufacturerLocator(String manufacturerHeader, String assetTypeHeader) {
			this(manufacturerHeader, assetTypeHeader, null);
		}

		public ModelOfManufacturerLocator(String manufacturerHeader, String assetTypeHeader, String baseObjectRecordCacheKey) {
			_manufacturerHeader = manufacturerHeader;
			_assetTypeHeader = assetTypeHeader;
			_baseObjectCacheKey = baseObjectRecordCacheKey;
		}

		public void emptyCaches() {
			_modelManufacturerCache = null;
		}

		public EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject, ImporterRelationship rel,
				Object keyValue) throws ImporterException {
			// The replacement base object also decides which editing context the result is
			// localized into and what a custom initializer receives as its root object.
			if (_baseObjectCacheKey != null) {
				baseObject = (EOEnterpriseObject) context.recordCacheObjectForKey(_baseObjectCacheKey);
				if (baseObject == null) {
					throw new ImporterException("INTERNAL ERROR: No base object found in record cache for key '" + _baseObjectCacheKey + "'");
				}
			}
			EOEditingContext ec = baseObject.editingContext();
			Model model = null;
			// The current row's record cache is tried first; the base object's existing model is
			// the fallback. Neither gives a manufacturer, so the lookup fails.
			Manufacturer aManufacturer = (Manufacturer) context.recordCacheObjectForKey(_manufacturerHeader);
			if (aManufacturer == null) {
				aManufacturer = (Manufacturer) baseObject.valueForKeyPath("model.manufacturer");
				if (aManufacturer == null) {
					throw new ImporterException("Need manufacturer to associate model '" + keyValue + "' with.");
				}
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: aManufacturer editing context = " + aManufacturer.editingContext());
			AssetType aAssetType = (AssetType) context.recordCacheObjectForKey(_assetTypeHeader);
			if (aAssetType == null) {
				// A base object whose entity lacks "model.assettype" raises UnknownKeyException.
				// It is logged and rethrown unchanged rather than turned into an
				// ImporterException.
				try {
					aAssetType = (AssetType) baseObject.valueForKeyPath("model.assettype");
				} catch (NSKeyValueCoding.UnknownKeyException e) {
					_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: baseObject has no 'model.assettype' relationship "
							+ "and no asset type was found for cache entry '" + _assetTypeHeader + "'", e);
					throw e;
				}
				if (aAssetType == null) {
					throw new ImporterException("Need asset type to associate model '" + keyValue + "' with.");
				}
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: aAssetType editing context = " + aAssetType.editingContext());
			// subscriberId is taken from the context's entity filter, not from the base object, so
			// the filter must carry a "subscriberId" entry.
			Number subscriberId = (Number) context.entityFilter().objectForKey("subscriberId");
			String modelName = (String) keyValue;
			if (_modelManufacturerCache == null) {
				_modelManufacturerCache = new NSMutableDictionary();
			}
			// Example: manufacturer "North", model "x1" and asset type "Desktop" give
			// "NORTH__@@__X1__@@__DESKTOP". The same model name under another asset type gets its
			// own entry.
			String modelManufacturerKey = aManufacturer.name().toUpperCase() + "__@@__" + modelName.toUpperCase() + "__@@__"
					+ aAssetType.assetType().toUpperCase();
			if ((model = (Model) _modelManufacturerCache.objectForKey(modelManufacturerKey)) == null) {
				NSMutableDictionary dict = new NSMutableDictionary(modelName, "modelName");
				dict.setObjectForKey(subscriberId, (Object) "subscriberId");
				dict.setObjectForKey(aManufacturer, (Object) "manufacturer");
				dict.setObjectForKey(aAssetType, (Object) "assetType");
				// The "Models" fetch in cacheEc is bound on the model name, subscriberId,
				// manufacturer and asset type. The first match wins.
				NSArray dupeModels = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(context.cacheEc(), "Model", "Models", dict);
				if ((dupeModels != null) && (dupeModels.count() > 0)) {
					model = (Model) dupeModels.objectAtIndex(0);
					_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator [after locating model]: " + "model ec = " + model.editingContext()
							+ ", " + "manufacturer ec = " + model.manufacturer().editingContext());
				} else {
					if (context.errIfRelationshipNotFound()) {
						throw new ImporterException("Model '" + keyValue + "' does not exist " + "for manufacturer '" + aManufacturer.name()
								+ "' and asset type '" + aAssetType.assetType() + "'. "
								+ "To create new models automatically, check Add New Entities.<br>");
					}
					// Same staging pattern as RoomInLocationLocator: lock, create, save at once,
					// localize into cacheEc, then unlock and dispose in finally.
					EOEditingContext stagingEc = MDSEditingContext.newEditingContext("stagingEc");
					try {
						stagingEc.lock();
						_logger.debug("Could not find model: Manufacturer=" + aManufacturer.name() + ", " + "subscriberId=" + subscriberId
								+ ", " + "modelName=" + modelName + ", " + "assetType=" + aAssetType.assetType());
						model = (Model) EOUtilities.createAndInsertInstance(stagingEc, "Model");
						// When an initializer is given, this code sets neither the manufacturer
						// nor the asset type on the new model. Both are only set in the default
						// branch.
						if (rel.eoInitializer != null) {
							rel.eoInitializer.initialize(model, baseObject, keyValue);
						} else {
							model.setModelName(modelName);
							model.setDeleted(new Integer(0));
							model.setSubscriberId(subscriberId);
							model.setAssettype(MDSUtils.localInstanceOfObject(stagingEc, aAssetType));
							// addObjectToBothSidesOfRelationshipWithKey also updates the
							// manufacturer's side of the relationship. Both it and the asset type
							// are localized into the staging context first.
							model.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(stagingEc, aManufacturer),
									"manufacturer");
						}
						try {
							stagingEc.saveChanges();
						} catch (Exception e) {
							throw new ImporterException("Error while saving model " + modelName + " of manufacturer " + aManufacturer.name()
									+ ": " + MDSUtils.beautifiedMessageForThrowable(e));
						}
						// Moved out of the staging context before disposal, so the cache and the
						// log below refer to a live cacheEc instance.
						model = MDSUtils.localInstanceOfObject(context.cacheEc(), model);
						_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator [after making new instance local to cacheEc]: "
								+ "model ec = " + model.editingContext() + ", " + "manufacturer ec = "
								+ model.manufacturer().editingContext());
					} finally {
						try {
							stagingEc.unlock();
							stagingEc.dispose();
							stagingEc = null;
						} catch (Exception e) {
							_logger.error("Error while unlocking staging ec: " + e, e);
						}
					}
				}
				_modelManufacturerCache.setObjectForKey(model, modelManufacturerKey);
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: model ec = " + model.editingContext() + ", "
					+ "manufacturer ec = " + model.manufacturer().editingContext());
			// Each call returns a local instance of the base object's editing context, whether the
			// model came from the cache, a fetch or creation.
			model = MDSUtils.localInstanceOfObject(ec, model);
			return model;
		}
	}

	/**
	 * Resolves a model like ModelOfManufacturerLocator, but matches on manufacturer and model name
	 * only and has no base object override.
	 */
	public static class ModelOfManufacturerLocatorNoAssetType extends EOLocator {
		private NSMutableDictionary _modelManufacturerCache;
		private String _manufacturerHeader;

		public ModelOfManufacturerLocatorNoAssetType() {
			// Reads the current row's manufacturer from the record cache key "Manufacturer".
			this("Manufacturer");
		}

		public ModelOfManufacturerLocatorNoAssetType(String manufacturerHeader) {
			_manufacturerHeader = manufacturerHeader;
		}

		public void emptyCaches() {
			_modelManufacturerCache = null;
		}

		public EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject, ImporterRelationship rel,
				Object keyValue) throws ImporterException {
			EOEditingContext ec = baseObject.editingContext();
			Model model = null;
			// Record cache first, then the base object's current model manufacturer; an error when
			// neither yields one.
			Manufacturer aManufacturer = (Manufacturer) context.recordCacheObjectForKey(_manufacturerHeader);
			if (aManufacturer == null) {
				aManufacturer = (Manufacturer) baseObject.valueForKeyPath("model.manufacturer");
				if (aManufacturer == null) {
					throw new ImporterException("Need manufacturer to associate model '" + keyValue + "' with.");
				}
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: aManufacturer editing context = " + aManufacturer.editingContext());
			Number subscriberId = (Number) context.entityFilter().objectForKey("subscriberId");
			String modelName = (String) keyValue;
			if (_modelManufacturerCache == null) {
				_modelManufacturerCache = new NSMutableDictionary();
			}
			String modelManufacturerKey = aManufacturer.name().toUpperCase() + "__@@__" + modelName.toUpperCase();
			if ((model = (Model) _modelManufacturerCache.objectForKey(modelManufacturerKey)) == null) {
				NSMutableDictionary dict = new NSMutableDictionary(modelName, "modelName");
				dict.setObjectForKey(subscriberId, (Object) "subscriberId");
				dict.setObjectForKey(aManufacturer, (Object) "manufacturer");
				// Without an asset type binding, the "Models" fetch specification must work with
				// only modelName, subscriberId and manufacturer bound.
				NSArray dupeModels = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(context.cacheEc(), "Model", "Models", dict);
				if ((dupeModels != null) && (dupeModels.count() > 0)) {
					model = (Model) dupeModels.objectAtIndex(0);
					_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator [after locating model]: " + "model ec = " + model.editingContext()
							+ ", " + "manufacturer ec = " + model.manufacturer().editingContext());
				} else {
					if (context.errIfRelationshipNotFound()) {
						throw new ImporterException("Model '" + keyValue + "' does not exist " + "for manufacturer '" + aManufacturer.name()
								+ "'. " + "To create new models automatically, check Add New Entities.<br>");
					}
					EOEditingContext stagingEc = MDSEditingContext.newEditingContext("stagingEc");
					try {
						stagingEc.lock();
						_logger.debug("Could not find model: Manufacturer=" + aManufacturer.name() + ", " + "subscriberId=" + subscriberId + ", "
								+ "modelName=" + modelName);
						model = (Model) EOUtilities.createAndInsertInstance(stagingEc, "Model");
						if (rel.eoInitializer != null) {
							rel.eoInitializer.initialize(model, baseObject, keyValue);
						} else {
							model.setModelName(modelName);
							model.setDeleted(new Integer(0));
							model.setSubscriberId(subscriberId);
							// Only the manufacturer is attached in the default branch; no asset
							// type is set on a new model here.
							model.addObjectToBothSidesOfRelationshipWithKey(MDSUtils.localInstanceOfObject(stagingEc, aManufacturer),
									"manufacturer");
						}
						try {
							stagingEc.saveChanges();
						} catch (Exception e) {
							throw new ImporterException("Error while saving model " + modelName + " of manufacturer " + aManufacturer.name()
									+ ": " + MDSUtils.beautifiedMessageForThrowable(e));
						}
						// Moved into cacheEc before the staging context is disposed, so the cached
						// model stays usable.
						model = MDSUtils.localInstanceOfObject(context.cacheEc(), model);
						_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator [after making new instance local to cacheEc]: "
								+ "model ec = " + model.editingContext() + ", " + "manufacturer ec = "
								+ model.manufacturer().editingContext());
					} finally {
						try {
							stagingEc.unlock();
							stagingEc.dispose();
							stagingEc = null;
						} catch (Exception e) {
							_logger.error("Error while unlocking staging ec: " + e, e);
						}
					}
				}
				_modelManufacturerCache.setObjectForKey(model, modelManufacturerKey);
			}
			_logger.debug("HelpDeskImportUtils.ModelOfManufacturerLocator: model ec = " + model.editingContext() + ", "
					+ "manufacturer ec = " + model.manufacturer().editingContext());
			// Returned as a local instance of the base object's editing context.
			model = MDSUtils.localInstanceOfObject(ec, model);
			return model;
		}
	}

	public static class ProblemTypeLocator extends EOLocator {
		/**
		 * _cache is built lazily over cacheEc and cleared by emptyCaches. _leadTech is set as the
		 * client of each problem type this locator creates.
		 */
		private EOCache _cache;
		private Tech _leadTech;

		/**
		 * Being private, the no-argument constructor stops outside code from building a locator
		 * without a lead tech.
		 */
		private ProblemTypeLocator() {
			super();
		}

		public ProblemTypeLocator(Tech leadTech) {
			_leadTech = leadTech;
		}

		public void emptyCaches() {
			_cache = null;
		}

		public EOEnterpriseObject locateRelatedObject(ImporterContext context, EOEnterpriseObject baseObject, ImporterRelationship rel,
				Object keyValue) throws ImporterException {
			EOEditingContext ec = baseObject.editingContext();
			// The only way to speed up the finding of a problem type is to
			// cache several, if not ALL problem types in the cache
			// editing context (cacheEc), and then perform a lookup for each
			// problem type as it is really all just a bunch of string lookups, not object creations.
			if (_cache == null) {
				_cache = new EOCache(context.cacheEc());
			}
			// Problem types are indexed by detailDisplayName under EOCache.cacheKey and limited by
			// the context's entity filter, so a nested path is resolved by dictionary lookups.
			NSMutableDictionary ptCache = _cache.objectCacheForEntityNameIndexedByAttributeAccessorUsingFullObjects(context, "ProblemType",
					new ImporterAttribute.KeyPathAttributeAccessor("detailDisplayName"), context.entityFilter());
			String problemTypeSemicolonDelimitedString = (String) keyValue;
			Subscriber subscriber = (Subscriber) baseObject.valueForKey("subscriber");
			// The subscriber comes from the base object and is used for any problem types that
			// must be created along the path.
			ProblemType aProblemType = _problemTypeForSubscriberAndProblemTypeStr(context, ptCache, subscriber, problemTypeSemicolonDelimitedString);
			aProblemType = MDSUtils.localInstanceOfObject(baseObject.editingContext(), aProblemType);
			return aProblemType;
		}

		/**
		 * Creates one problem type in a private staging context with no undo manager, saves it at
		 * once, and returns it as a local instance of ec. The context is disposed in finally
		 * whether or not the save succeeds.
		 */
		private ProblemType _newProblemTypeWithNameAndParent(EOEditingContext ec, Subscriber subscriber, String name, ProblemType parent)
				throws ImporterException {
			EOEditingContext stagingEc = MDSEditingContext.newEditingContext("stagingEc");
			ProblemType pt = null;
			stagingEc.setUndoManager(null);
			_logger.info("Creating new Problem Type: " + name);
			_logger.debug("HelpdeskImportUtils.ProblemTypeLocator._newProblemTypeWithNameAndParent(): _stagingEc = " + stagingEc);
			pt = (ProblemType) EOUtilities.createAndInsertInstance(stagingEc, "ProblemType");
			pt.setProblemTypeName(name);
			pt.setDeleted(new Integer(0));
			pt.setSubscriberId(subscriber.id());
			pt.setSubscriber(MDSUtils.localInstanceOfObject(stagingEc, subscriber));
			pt.setLocked(new Integer(0));
			pt.setModelRequired(new Integer(0));
			pt.setShowClient(new Integer(1));
			pt.setClient(MDSUtils.localInstanceOfObject(stagingEc, _leadTech));
			// The parent is localized into the staging context so the new child and its parent
			// share one context. addObjectToBothSidesOfRelationshipWithKey below also updates the
			// parent's side.
			parent = MDSUtils.localInstanceOfObject(stagingEc, parent);
			pt.setParent(parent);
			if (parent != null) {
				pt.addObjectToBothSidesOfRelationshipWithKey(parent, "parent");
				_logger.debug("Making " + name + " a new child problem type of " + parent.problemTypeName() + " . . .");
			} else {
				_logger.debug("Parent of " + name + " is null.  Making " + name + " a new parent problem type . . .");
			}
			try {
				stagingEc.saveChanges();
				pt = MDSUtils.localInstanceOfObject(ec, pt);
				return pt;
			} catch (Exception e) {
				// A failed save is reported by the new type's display name, which includes its
				// parent path.
				throw new ImporterException("Error while saving problem type " + pt.detailDisplayName() + ": "
						+ MDSUtils.beautifiedMessageForThrowable(e));
			} finally {
				stagingEc.dispose();
			}
		}

		/**
		 * Looks up or creates one level of the path. Example: parent "Hardware" and segment
		 * "Printer" give the key text "Hardware &#8226; Printer", the HTML bullet entity matching
		 * detailDisplayName.
		 */
		private ProblemType _problemTypeForProblemTypeStringAndParent(ImporterContext context, NSMutableDictionary ptCache, Subscriber subscriber,
				String aProblemTypeStr, ProblemType parent) throws ImporterException {
			String displayNameForProblemTypeStr;
			if (parent != null) {
				// add formatting to problem type name
				displayNameForProblemTypeStr = parent.detailDisplayName() + " &#8226; " + aProblemTypeStr;
			} else {
				displayNameForProblemTypeStr = aProblemTypeStr;
			}
			ProblemType problemTypeForPtString = (ProblemType) ptCache.objectForKey(EOCache.cacheKey(displayNameForProblemTypeStr));
			if (problemTypeForPtString == null) {
				// With this flag set, any missing level of the path stops the import instead of
				// being created.
				if (context.errIfRelationshipNotFound()) {
					throw new ImporterException("Problem Type '" + displayNameForProblemTypeStr + "' does not exist. "
							+ "To create new problem types automatically, check Add New Entities.<br>");
				}
				// Created in _cache's editing context (cacheEc), then cached under its own
				// detailDisplayName so later rows and deeper levels find it without a fetch.
				problemTypeForPtString = _newProblemTypeWithNameAndParent(_cache.editingContext(), subscriber, aProblemTypeStr, parent);
				ptCache.setObjectForKey(problemTypeForPtString, EOCache.cacheKey(problemTypeForPtString.detailDisplayName()));
			}
			return problemTypeForPtString;
		}

		/**
		 * Splits the cell with MDSUtils.parseValuesFromDelimitedString using ";:" and trims each
		 * segment. Each segment is resolved under the previous result, and the deepest one is
		 * returned. Example: segments "Hardware" and "Printer" resolve "Hardware", then "Hardware
		 * &#8226; Printer". An empty or null string returns null.
		 */
		private ProblemType _problemTypeForSubscriberAndProblemTypeStr(ImporterContext context, NSMutableDictionary ptCache, Subscriber subscriber,
				String probTypeSemicolonDelimitedStr) throws ImporterException {
			ProblemType aProblemType = null;
			if (!MDSUtils.isEmptyOrNullString(probTypeSemicolonDelimitedStr)) {
				NSMutableArray probTypeStrings = MDSUtils.parseValuesFromDelimitedString(probTypeSemicolonDelimitedStr, ";:");
				Enumeration probTypeStrEnum = probTypeStrings.objectEnumerator();
				while (probTypeStrEnum.hasMoreElements()) {
					_logger.debug("  number of inserted objects after = " + _cache.editingContext().insertedObjects().count());
					String aProblemTypeStr = ((String) probTypeStrEnum.nextElement()).trim();
					aProblemType = _problemTypeForProblemTypeStringAndParent(context, ptCache, subscriber, aProblemTypeStr, aProblemType);
				}
			}
			return aProblemType;
		}
	}

	/**
	 * Builds the "Delete? (Y/N)" column, parsed with BooleanIntegerParser. Its post processor
	 * reads the parsed flag back by that label and marks the row's object deleted or not.
	 */
	public static ImporterAttribute deleteColumnForObjectLabeledByAttribute(String labelAttributeName, boolean allowDelete) {
		return new ImporterAttribute(_DELETE_COLUMN_LABEL, false, false, false, BooleanIntegerParser.instance, null,
				new DeleteObjectPostProcessor(labelAttributeName, allowDelete));
	}

	/**
	 * Used both as the column label and as the record cache key that DeleteObjectPostProcessor
	 * reads, so the two must stay the same string.
	 */
	private static final String _DELETE_COLUMN_LABEL = "Delete? (Y/N)";

	public static class DeleteObjectPostProcessor implements ImporterColumnPostProcessor {
		/**
		 * Names the attribute whose value identifies the object in the deletion log message.
		 */
		private String _entityLabelAttributeName;
		private boolean _allowDelete = false;

		public DeleteObjectPostProcessor(String entityLabelAttributeName, boolean allowDelete) {
			_entityLabelAttributeName = entityLabelAttributeName;
			_allowDelete = allowDelete;
		}

		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			// The parsed value of the delete column for the current row; it may be absent, and
			// then the else branch applies.
			Number deleteFlag = (Number) context.recordCacheObjectForKey(_DELETE_COLUMN_LABEL);
			// Integer.equals is true only for an Integer holding 1, so a flag of 1 stored as
			// another Number type is treated as not deleting.
			if ((new Integer(1)).equals(deleteFlag)) {
				// Deleting without permission is an import error for that row, not a silent skip.
				if (!_allowDelete) {
					throw new ImporterException("You do not have permission to delete " + baseObject.entityName() + " records.");
				}
				_logger.info("Deleting " + baseObject.entityName() + " '" + baseObject.valueForKey(_entityLabelAttributeName) + "'");
				baseObject.takeValueForKey(new Integer(1), "deleted");
			} else {
				// With permission and no delete flag, deleted is reset to null, so a row can
				// undelete an object. Without permission, the existing value is left untouched.
				if (_allowDelete) {
					baseObject.takeValueForKey(null, "deleted");
				}
			}
		}
	}
}
