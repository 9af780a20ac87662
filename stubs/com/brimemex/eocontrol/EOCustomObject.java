/* Stand-in for WebObjects' EOControl EOCustomObject (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSValidation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The implementation of EOEnterpriseObject: stored values kept by key, faulting, change notification to
 * the editing context, snapshots, relationship maintenance with inverses and delete rules (all taken
 * from the class description, which eoaccess supplies from the model).
 * <p>
 * valueForKey / takeValueForKey go through the subclass's accessors (key(), getKey(), setKey(..)) first
 * and fall back to the stored value of a model property; storedValueForKey / takeStoredValueForKey
 * read and write the stored value directly.
 */
public abstract class EOCustomObject implements EOEnterpriseObject {

	// Field names start with two underscores so that key-value coding never mistakes them for properties.
	private transient EOEditingContext __editingContext;
	private transient EOClassDescription __classDescription;
	private transient boolean __classDescriptionLooked;
	/**
	 * In this stub, stored values live in this map. In WebObjects, EOCustomObject's
	 * storedValueForKey and takeStoredValueForKey instead reach the subclass's own instance
	 * variables and underscore accessors through key-value coding.
	 */
	private final Map<String, Object> __values = new HashMap<String, Object>();
	private transient volatile EOFaultHandler __faultHandler;
	private transient boolean __initializing;

	public EOCustomObject() {
	}

	public EOCustomObject(EOClassDescription classDescription) {
		_setClassDescription(classDescription);
	}

	// ---- editing context and class description

	public EOEditingContext editingContext() {
		return __editingContext;
	}

	void _setEditingContext(EOEditingContext ec) {
		__editingContext = ec;
	}

	void _setClassDescription(EOClassDescription cd) {
		__classDescription = cd;
		__classDescriptionLooked = cd != null;
	}

	public EOClassDescription classDescription() {
		if (!__classDescriptionLooked || __classDescription == null) {
			EOClassDescription cd = EOClassDescription.classDescriptionForClass(getClass());
			if (cd != null) {
				__classDescription = cd;
				__classDescriptionLooked = true;
			}
		}
		return __classDescription;
	}

	public String entityName() {
		EOClassDescription cd = classDescription();
		return cd != null ? cd.entityName() : getClass().getSimpleName();
	}

	public EOClassDescription classDescriptionForDestinationKey(String key) {
		EOClassDescription cd = classDescription();
		return cd == null ? null : cd.classDescriptionForDestinationKey(key);
	}

	public NSArray<String> attributeKeys() {
		EOClassDescription cd = classDescription();
		return cd == null ? NSArray.<String> emptyArray() : cd.attributeKeys();
	}

	public NSArray<String> toOneRelationshipKeys() {
		EOClassDescription cd = classDescription();
		return cd == null ? NSArray.<String> emptyArray() : cd.toOneRelationshipKeys();
	}

	public NSArray<String> toManyRelationshipKeys() {
		EOClassDescription cd = classDescription();
		return cd == null ? NSArray.<String> emptyArray() : cd.toManyRelationshipKeys();
	}

	public String inverseForRelationshipKey(String key) {
		EOClassDescription cd = classDescription();
		return cd == null ? null : cd.inverseForRelationshipKey(key);
	}

	public int deleteRuleForRelationshipKey(String key) {
		EOClassDescription cd = classDescription();
		return cd == null ? EOClassDescription.DeleteRuleNoAction : cd.deleteRuleForRelationshipKey(key);
	}

	public boolean ownsDestinationObjectsForRelationshipKey(String key) {
		EOClassDescription cd = classDescription();
		return cd != null && cd.ownsDestinationObjectsForRelationshipKey(key);
	}

	public boolean isToManyKey(String key) {
		return toManyRelationshipKeys().containsObject(key);
	}

	boolean _isToOneKey(String key) {
		return toOneRelationshipKeys().containsObject(key);
	}

	boolean _isPropertyKey(String key) {
		EOClassDescription cd = classDescription();
		return cd != null && cd.isPropertyKey(key);
	}

	// ---- life cycle

	public void awakeFromInsertion(EOEditingContext ec) {
		EOClassDescription cd = classDescription();
		if (cd != null) {
			cd.awakeObjectFromInsertion(this, ec);
		}
	}

	public void awakeFromFetch(EOEditingContext ec) {
		EOClassDescription cd = classDescription();
		if (cd != null) {
			cd.awakeObjectFromFetch(this, ec);
		}
	}

	// ---- faulting

	public boolean isFault() {
		return __faultHandler != null;
	}

	public EOFaultHandler faultHandler() {
		return __faultHandler;
	}

	public void turnIntoFault(EOFaultHandler handler) {
		synchronized (__values) {
			__values.clear();
			__faultHandler = handler;
		}
	}

	public void clearFault() {
		__faultHandler = null;
	}

	public void willRead() {
		if (__faultHandler == null) {
			return;
		}
		synchronized (__values) {
			EOFaultHandler h = __faultHandler;
			if (h == null) {
				return;
			}
			__faultHandler = null;
			__initializing = true;
			try {
				h.completeInitializationOfObject(this);
			} catch (RuntimeException e) {
				__values.clear();
				__faultHandler = h;
				throw e;
			} finally {
				__initializing = false;
			}
		}
	}

	// ---- change notification

	public void willChange() {
		EOEditingContext ec = __editingContext;
		if (ec != null && !__initializing) {
			ec.objectWillChange(this);
		}
	}

	// ---- stored values

	public Object storedValueForKey(String key) {
		willRead();
		Object value = __values.get(key);
		if (value == null && !__values.containsKey(key) && isToManyKey(key)) {
			value = _newToManyArray(key);
			__values.put(key, value);
		}
		return value;
	}

	/** A to-many array for a key never set: a fault for a stored object, else a new empty array. */
	private NSMutableArray<Object> _newToManyArray(String key) {
		EOEditingContext ec = __editingContext;
		if (ec != null) {
			EOGlobalID gid = ec.globalIDForObject(this);
			if (gid != null && !ec._isInsertedObject(this)) {
				@SuppressWarnings("unchecked")
				NSMutableArray<Object> fault = (NSMutableArray<Object>) ec.arrayFaultWithSourceGlobalID(gid, key, ec);
				return fault;
			}
		}
		return new _EOCheapCopyMutableArray<Object>();
	}

	public void takeStoredValueForKey(Object value, String key) {
		willRead();
		if (value == NSKeyValueCoding.NullValue) {
			value = null;
		}
		boolean present = __values.containsKey(key);
		Object old = __values.get(key);
		if (present && _sameValue(old, value)) {
			return;
		}
		if (value instanceof NSArray && !(value instanceof _EOCheapCopyMutableArray) && isToManyKey(key)) {
			value = new _EOCheapCopyMutableArray<Object>((NSArray<?>) value);
		}
		willChange();
		__values.put(key, value);
	}

	/** Puts a value without change notification or conversion (used while the object is initialized). */
	void _putValue(String key, Object value) {
		__values.put(key, value);
	}

	static boolean _sameValue(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof EOEnterpriseObject || b instanceof EOEnterpriseObject || a instanceof NSArray || b instanceof NSArray) {
			return false;
		}
		return a.getClass() == b.getClass() && a.equals(b);
	}

	// ---- key-value coding

	public Object valueForKey(String key) {
		return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
	}

	public void takeValueForKey(Object value, String key) {
		NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
	}

	public Object valueForKeyPath(String keyPath) {
		return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}

	/** A model property without an accessor is read from the stored values. */
	public Object handleQueryWithUnboundKey(String key) {
		if (_isPropertyKey(key) || (classDescription() == null && __values.containsKey(key))) {
			return storedValueForKey(key);
		}
		return NSKeyValueCoding.DefaultImplementation.handleQueryWithUnboundKey(this, key);
	}

	/** A model property without a set method is written to the stored values. */
	public void handleTakeValueForUnboundKey(Object value, String key) {
		if (_isPropertyKey(key) || classDescription() == null) {
			takeStoredValueForKey(value, key);
			return;
		}
		NSKeyValueCoding.DefaultImplementation.handleTakeValueForUnboundKey(this, value, key);
	}

	public void unableToSetNullForKey(String key) {
		NSKeyValueCoding.DefaultImplementation.unableToSetNullForKey(this, key);
	}

	// ---- validation

	/** Calls validate&lt;Key&gt;(value) when the class has it, then the class description's check. */
	public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
		Object result = value;
		if (key != null && key.length() > 0) {
			Method m = _validationMethod(getClass(), key);
			if (m != null) {
				try {
					Object r = m.invoke(this, result);
					if (m.getReturnType() != Void.TYPE) {
						result = r;
					}
				} catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					}
					throw new NSValidation.ValidationException(t.getMessage(), this, key);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					// not callable with this value: no check of its own
				}
			}
		}
		EOClassDescription cd = classDescription();
		if (cd != null) {
			result = cd.validateValueForKey(result, key);
		}
		return result;
	}

	private static final Map<String, Object> _validationMethods = new java.util.concurrent.ConcurrentHashMap<String, Object>();
	private static final Object _NONE = new Object();

	private static Method _validationMethod(Class<?> cls, String key) {
		String cacheKey = cls.getName() + "#" + key;
		Object found = _validationMethods.get(cacheKey);
		if (found == null) {
			found = _NONE;
			String name = "validate" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
			for (Method m : cls.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers()) && !m.getParameterTypes()[0].isPrimitive()) {
					found = m;
					break;
				}
			}
			_validationMethods.put(cacheKey, found);
		}
		return found == _NONE ? null : (Method) found;
	}

	public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
		int dot = keyPath.lastIndexOf('.');
		Object target = dot < 0 ? this : valueForKeyPath(keyPath.substring(0, dot));
		String key = dot < 0 ? keyPath : keyPath.substring(dot + 1);
		Object validated = value;
		if (target instanceof NSValidation) {
			validated = ((NSValidation) target).validateValueForKey(value, key);
		}
		if (target != null) {
			NSKeyValueCoding.Utility.takeValueForKey(target, validated, key);
		}
		return validated;
	}

	public void validateForSave() throws NSValidation.ValidationException {
		EOClassDescription cd = classDescription();
		if (cd != null) {
			cd.validateObjectForSave(this);
		}
	}

	public void validateForInsert() throws NSValidation.ValidationException {
		validateForSave();
	}

	public void validateForUpdate() throws NSValidation.ValidationException {
		validateForSave();
	}

	/** Refuses the delete when a relationship with the deny rule still has destination objects. */
	public void validateForDelete() throws NSValidation.ValidationException {
		for (String key : allRelationshipKeys()) {
			if (deleteRuleForRelationshipKey(key) == EOClassDescription.DeleteRuleDeny) {
				Object value = storedValueForKey(key);
				boolean hasDestination = (value instanceof NSArray) ? ((NSArray<?>) value).count() > 0 : value != null;
				if (hasDestination) {
					throw new NSValidation.ValidationException("The " + entityName() + " cannot be deleted: its relationship '" + key + "' is not empty.", this, key);
				}
			}
		}
		EOClassDescription cd = classDescription();
		if (cd != null) {
			cd.validateObjectForDelete(this);
		}
	}

	private NSArray<String> allRelationshipKeys() {
		NSMutableArray<String> keys = new NSMutableArray<String>();
		keys.addObjectsFromArray(toOneRelationshipKeys());
		keys.addObjectsFromArray(toManyRelationshipKeys());
		return keys;
	}

	// ---- snapshots

	public NSDictionary<String, Object> snapshot() {
		willRead();
		NSMutableDictionary<String, Object> snapshot = new NSMutableDictionary<String, Object>();
		Set<String> keys = new LinkedHashSet<String>();
		keys.addAll(attributeKeys());
		keys.addAll(toOneRelationshipKeys());
		if (classDescription() == null) {
			keys.addAll(__values.keySet());
		}
		for (String key : keys) {
			Object v = storedValueForKey(key);
			snapshot.setObjectForKey(v == null ? NSKeyValueCoding.NullValue : (v instanceof NSArray ? _arraySnapshot((NSArray<?>) v) : v), key);
		}
		for (String key : toManyRelationshipKeys()) {
			Object v = __values.get(key);
			if (v == null) {
				v = storedValueForKey(key);
			}
			snapshot.setObjectForKey(v == null ? NSArray.EmptyArray : _arraySnapshot((NSArray<?>) v), key);
		}
		return snapshot;
	}

	/** A to-many value in a snapshot: the fault itself while it is one, else a copy of the contents. */
	static Object _arraySnapshot(NSArray<?> array) {
		if (array instanceof EOFaulting && ((EOFaulting) array).isFault()) {
			return array;
		}
		return new NSArray<Object>(array);
	}

	/**
	 * The snapshot taken before the first change after a save or fetch: to-many arrays that are still
	 * faults stay in the snapshot, and this object gets new faults with the same handler, so that the
	 * snapshot keeps the stored contents while this object's arrays are changed in place.
	 */
	NSDictionary<String, Object> _snapshotBeforeChange() {
		NSDictionary<String, Object> snapshot = snapshot();
		for (String key : toManyRelationshipKeys()) {
			Object v = __values.get(key);
			if (v instanceof _EOCheapCopyMutableArray && ((_EOCheapCopyMutableArray<?>) v).isFault()) {
				__values.put(key, new _EOCheapCopyMutableArray<Object>(((_EOCheapCopyMutableArray<?>) v).faultHandler()));
			}
		}
		return snapshot;
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		willRead();
		for (Object entryObject : snapshot.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObject;
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			if (value == NSKeyValueCoding.NullValue) {
				value = null;
			}
			if (value instanceof NSArray && isToManyKey(key)) {
				if (value instanceof _EOCheapCopyMutableArray && ((_EOCheapCopyMutableArray<?>) value).isFault()) {
					value = new _EOCheapCopyMutableArray<Object>(((_EOCheapCopyMutableArray<?>) value).faultHandler());
				} else {
					value = new _EOCheapCopyMutableArray<Object>((NSArray<?>) value);
				}
			}
			takeStoredValueForKey(value, key);
		}
	}

	public NSDictionary<String, Object> changesFromSnapshot(NSDictionary snapshot) {
		NSMutableDictionary<String, Object> changes = new NSMutableDictionary<String, Object>();
		NSDictionary<String, Object> current = snapshot();
		for (Object entryObject : current.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObject;
			String key = (String) entry.getKey();
			Object now = entry.getValue();
			Object then = snapshot == null ? null : snapshot.objectForKey(key);
			if (!_snapshotValuesEqual(then, now)) {
				changes.setObjectForKey(now, key);
			}
		}
		return changes;
	}

	/** Compares two snapshot values: identity for objects, contents (as identity sets) for arrays, equals for the rest. */
	static boolean _snapshotValuesEqual(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return (a == null ? b : a) == NSKeyValueCoding.NullValue;
		}
		if (a instanceof NSArray && b instanceof NSArray) {
			boolean aFault = a instanceof EOFaulting && ((EOFaulting) a).isFault();
			boolean bFault = b instanceof EOFaulting && ((EOFaulting) b).isFault();
			if (aFault && bFault) {
				return true;
			}
			NSArray<?> x = (NSArray<?>) a;
			NSArray<?> y = (NSArray<?>) b;
			if (x.count() != y.count()) {
				return false;
			}
			java.util.Set<Object> ids = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());
			ids.addAll(x);
			for (Object o : y) {
				if (!ids.contains(o)) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof EOEnterpriseObject || b instanceof EOEnterpriseObject) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return EOQualifier.ComparisonSupport._compareNumbers((Number) a, (Number) b) == 0;
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		}
		return a.equals(b);
	}

	public void reapplyChangesFromDictionary(NSDictionary changes) {
		if (changes == null) {
			return;
		}
		for (Object entryObject : changes.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObject;
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			takeStoredValueForKey(value == NSKeyValueCoding.NullValue ? null : value, key);
		}
	}

	// ---- relationships

	public void includeObjectIntoPropertyWithKey(Object object, String key) {
		if (object == null) {
			return;
		}
		if (isToManyKey(key) || storedValueForKey(key) instanceof NSArray) {
			NSMutableArray<Object> array = _mutableToManyArray(key);
			if (array.indexOfIdenticalObject(object) < 0) {
				willChange();
				_mutableToManyArray(key).addObject(object);
			}
		} else {
			takeStoredValueForKey(object, key);
		}
	}

	public void excludeObjectFromPropertyWithKey(Object object, String key) {
		if (object == null) {
			return;
		}
		if (isToManyKey(key) || storedValueForKey(key) instanceof NSArray) {
			NSMutableArray<Object> array = _mutableToManyArray(key);
			if (array.indexOfIdenticalObject(object) >= 0) {
				willChange();
				_mutableToManyArray(key).removeIdenticalObject(object);
			}
		} else if (storedValueForKey(key) == object) {
			takeStoredValueForKey(null, key);
		}
	}

	@SuppressWarnings("unchecked")
	private NSMutableArray<Object> _mutableToManyArray(String key) {
		Object value = storedValueForKey(key);
		if (value instanceof NSMutableArray) {
			return (NSMutableArray<Object>) value;
		}
		_EOCheapCopyMutableArray<Object> array = value instanceof NSArray ? new _EOCheapCopyMutableArray<Object>((NSArray<Object>) value) : new _EOCheapCopyMutableArray<Object>();
		__values.put(key, array);
		return array;
	}

	public void addObjectToPropertyWithKey(Object object, String key) {
		includeObjectIntoPropertyWithKey(object, key);
	}

	public void removeObjectFromPropertyWithKey(Object object, String key) {
		excludeObjectFromPropertyWithKey(object, key);
	}

	/**
	 * Sets the relationship and its inverse: for a to-one key this object leaves the inverse of the
	 * previous destination and the new one is set through the set accessor (takeValueForKey); for a
	 * to-one inverse the object first leaves its previous owner's to-many.
	 */
	public void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
		if (isToManyKey(key)) {
			if (object == null) {
				return;
			}
			includeObjectIntoPropertyWithKey(object, key);
			String inverse = inverseForRelationshipKey(key);
			if (inverse != null) {
				if (object.isToManyKey(inverse)) {
					object.includeObjectIntoPropertyWithKey(this, inverse);
				} else {
					Object oldOwner = object.storedValueForKey(inverse);
					if (oldOwner != this) {
						if (oldOwner instanceof EOEnterpriseObject) {
							((EOEnterpriseObject) oldOwner).excludeObjectFromPropertyWithKey(object, key);
						}
						object.takeValueForKey(this, inverse);
					}
				}
			}
		} else {
			Object old = storedValueForKey(key);
			String inverse = inverseForRelationshipKey(key);
			if (old == object) {
				if (object != null && inverse != null) {
					if (object.isToManyKey(inverse)) {
						object.includeObjectIntoPropertyWithKey(this, inverse);
					} else if (object.storedValueForKey(inverse) != this) {
						object.takeStoredValueForKey(this, inverse);
					}
				}
				return;
			}
			if (old instanceof EOEnterpriseObject && inverse != null) {
				EOEnterpriseObject previous = (EOEnterpriseObject) old;
				if (previous.isToManyKey(inverse)) {
					previous.excludeObjectFromPropertyWithKey(this, inverse);
				} else if (previous.storedValueForKey(inverse) == this) {
					previous.takeStoredValueForKey(null, inverse);
				}
			}
			if (object == null) {
				takeStoredValueForKey(null, key);
				return;
			}
			// through the set accessor, so that its own work (history, derived values) is done
			takeValueForKey(object, key);
			if (inverse != null) {
				if (object.isToManyKey(inverse)) {
					object.includeObjectIntoPropertyWithKey(this, inverse);
				} else {
					Object previousOwner = object.storedValueForKey(inverse);
					if (previousOwner != this) {
						if (previousOwner instanceof EOEnterpriseObject) {
							((EOEnterpriseObject) previousOwner).excludeObjectFromPropertyWithKey(object, key);
						}
						object.takeValueForKey(this, inverse);
					}
				}
			}
		}
	}

	public void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
		if (object == null) {
			return;
		}
		if (isToManyKey(key)) {
			excludeObjectFromPropertyWithKey(object, key);
		} else if (storedValueForKey(key) == object) {
			takeStoredValueForKey(null, key);
		}
		String inverse = inverseForRelationshipKey(key);
		if (inverse != null) {
			if (object.isToManyKey(inverse)) {
				object.excludeObjectFromPropertyWithKey(this, inverse);
			} else if (object.storedValueForKey(inverse) == this) {
				object.takeStoredValueForKey(null, inverse);
			}
		}
		EOEditingContext ec = __editingContext;
		if (ec != null && ownsDestinationObjectsForRelationshipKey(key) && object.editingContext() == ec) {
			ec.deleteObject(object);
		}
	}

	/**
	 * The delete rules, for this object being deleted: nullify removes this object from the inverse
	 * relationship of each destination, cascade deletes the destinations, deny and no-action do nothing
	 * here (deny is checked by validateForDelete).
	 */
	public void propagateDeleteWithEditingContext(EOEditingContext ec) {
		for (String key : allRelationshipKeys()) {
			int rule = deleteRuleForRelationshipKey(key);
			if (rule != EOClassDescription.DeleteRuleNullify && rule != EOClassDescription.DeleteRuleCascade) {
				continue;
			}
			Object value = storedValueForKey(key);
			NSArray<?> destinations = value instanceof NSArray ? new NSArray<Object>((NSArray<?>) value) : (value == null ? NSArray.EmptyArray : new NSArray<Object>(value));
			String inverse = inverseForRelationshipKey(key);
			for (Object d : destinations) {
				if (!(d instanceof EOEnterpriseObject)) {
					continue;
				}
				EOEnterpriseObject dest = (EOEnterpriseObject) d;
				if (rule == EOClassDescription.DeleteRuleCascade) {
					if (ec != null && dest.editingContext() == ec && !ec.deletedObjects().containsObject(dest)) {
						ec.deleteObject(dest);
					}
				} else if (inverse != null) {
					if (dest.isToManyKey(inverse)) {
						dest.excludeObjectFromPropertyWithKey(this, inverse);
					} else if (dest.storedValueForKey(inverse) == this) {
						dest.takeStoredValueForKey(null, inverse);
					}
				}
			}
		}
	}

	// ---- descriptions

	public String eoShallowDescription() {
		EOEditingContext ec = __editingContext;
		EOGlobalID gid = ec == null ? null : ec.globalIDForObject(this);
		return "<" + getClass().getName() + " " + (gid == null ? Integer.toHexString(System.identityHashCode(this)) : gid.toString()) + ">";
	}

	@Override
	public String toString() {
		return eoShallowDescription();
	}
}
