/* Stand-in for WebObjects' EOControl EOClassDescription (com.brimemex.eocontrol), written for this project from its callers. */
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSNotificationCenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What eocontrol knows about an entity; eoaccess implements it from the EOModel (EOEntityClassDescription).
 * <p>
 * <b>For eoaccess:</b> override entityName(), attributeKeys() (class properties that are attributes),
 * toOneRelationshipKeys(), toManyRelationshipKeys(), inverseForRelationshipKey(key) (null when the model
 * has no inverse), deleteRuleForRelationshipKey(key) (a DeleteRule constant),
 * classDescriptionForDestinationKey(key), instanceClass() or createInstanceWithEditingContext, and as
 * needed ownsDestinationObjectsForRelationshipKey, awakeObjectFromInsertion / awakeObjectFromFetch,
 * validateObjectForSave / validateObjectForDelete / validateValueForKey, fetchSpecificationNamed(name)
 * (EOFetchSpecification.fetchSpecificationNamed asks it) and displayNameForKey. Make them findable with
 * {@link #registerClassDescription(EOClassDescription, Class)}, or answer lazily through a {@link Provider}
 * installed with {@link #setProvider(Provider)}. On a miss (nothing registered, no answer from the provider), classDescriptionForEntityName /
 * classDescriptionForClass load com.brimemex.eoaccess.EOModelGroup once (its static initializer may
 * register an observer), post ClassDescriptionNeededForEntityNameNotification (object: the name) or
 * ClassDescriptionNeededForClassNotification (object: the Class) and look again.
 */
public abstract class EOClassDescription {

	public static final int DeleteRuleNullify = 0;
	public static final int DeleteRuleCascade = 1;
	public static final int DeleteRuleDeny = 2;
	public static final int DeleteRuleNoAction = 3;

	public static final String ClassDescriptionNeededForEntityNameNotification = "EOClassDescriptionNeededForEntityNameNotification";
	public static final String ClassDescriptionNeededForClassNotification = "EOClassDescriptionNeededForClassNotification";

	private static final Map<String, EOClassDescription> _byEntityName = new ConcurrentHashMap<String, EOClassDescription>();
	private static final Map<Class<?>, EOClassDescription> _byClass = new ConcurrentHashMap<Class<?>, EOClassDescription>();
	private static volatile boolean _accessLayerLoaded;
	private static volatile Provider _provider;
	/** Names and classes looked up in vain (cleared whenever something is registered). */
	private static final Map<Object, Boolean> _misses = new ConcurrentHashMap<Object, Boolean>();

	/** Lazy source of class descriptions (eoaccess). */
	public static interface Provider {
		/** The description of the entity with this name, or null. */
		public EOClassDescription classDescriptionForEntityName(String entityName);

		/** The description of the entity whose class this is (exactly), or null. */
		public EOClassDescription classDescriptionForClass(Class<?> entityClass);
	}

	public static void setProvider(Provider provider) {
		_provider = provider;
		_misses.clear();
	}

	protected EOClassDescription() {
	}

	/** Registers cd under its entity name and, when given, its class (a class shared by several entities should be left out). */
	public static void registerClassDescription(EOClassDescription cd, Class<?> entityClass) {
		if (cd.entityName() != null) {
			_byEntityName.put(cd.entityName(), cd);
		}
		if (entityClass != null) {
			_byClass.put(entityClass, cd);
		}
		_misses.clear();
	}

	/** Forgets every registered description (a model group was replaced). */
	public static void invalidateClassDescriptionCache() {
		_byEntityName.clear();
		_byClass.clear();
		_misses.clear();
	}

	/** Loads com.brimemex.eoaccess.EOModelGroup once (its static initializer installs the eoaccess hooks). */
	static void _loadAccessLayer() {
		if (!_accessLayerLoaded) {
			_accessLayerLoaded = true;
			try {
				Class.forName("com.brimemex.eoaccess.EOModelGroup");
			} catch (ClassNotFoundException e) {
				// no access layer: only registered descriptions are known
			}
		}
	}

	public static EOClassDescription classDescriptionForEntityName(String entityName) {
		if (entityName == null) {
			return null;
		}
		EOClassDescription cd = _byEntityName.get(entityName);
		if (cd == null && _misses.containsKey(entityName)) {
			return null;
		}
		if (cd == null && _provider == null) {
			_loadAccessLayer();
			cd = _byEntityName.get(entityName);
		}
		if (cd == null && _provider != null) {
			cd = _provider.classDescriptionForEntityName(entityName);
			if (cd != null) {
				_byEntityName.put(entityName, cd);
			}
		}
		if (cd == null) {
			_loadAccessLayer();
			cd = _byEntityName.get(entityName);
			if (cd == null) {
				NSNotificationCenter.defaultCenter().postNotification(ClassDescriptionNeededForEntityNameNotification, entityName);
				cd = _byEntityName.get(entityName);
				if (cd == null) {
					_misses.put(entityName, Boolean.TRUE);
				}
			}
		}
		return cd;
	}

	public static EOClassDescription classDescriptionForClass(Class<?> entityClass) {
		if (entityClass == null) {
			return null;
		}
		EOClassDescription cd = _byClass.get(entityClass);
		if (cd == null && _misses.containsKey(entityClass)) {
			return null;
		}
		if (cd == null && _provider == null) {
			_loadAccessLayer();
			cd = _byClass.get(entityClass);
		}
		if (cd == null && _provider != null) {
			cd = _provider.classDescriptionForClass(entityClass);
			if (cd != null) {
				_byClass.put(entityClass, cd);
			}
		}
		if (cd == null) {
			_loadAccessLayer();
			cd = _byClass.get(entityClass);
			if (cd == null) {
				NSNotificationCenter.defaultCenter().postNotification(ClassDescriptionNeededForClassNotification, entityClass);
				cd = _byClass.get(entityClass);
				if (cd == null) {
					_misses.put(entityClass, Boolean.TRUE);
				}
			}
		}
		return cd;
	}

	// ---- the description

	public String entityName() {
		return null;
	}

	public NSArray<String> attributeKeys() {
		return NSArray.emptyArray();
	}

	public NSArray<String> toOneRelationshipKeys() {
		return NSArray.emptyArray();
	}

	public NSArray<String> toManyRelationshipKeys() {
		return NSArray.emptyArray();
	}

	public String inverseForRelationshipKey(String relationshipKey) {
		return null;
	}

	public int deleteRuleForRelationshipKey(String relationshipKey) {
		return DeleteRuleNullify;
	}

	public EOClassDescription classDescriptionForDestinationKey(String relationshipKey) {
		return null;
	}

	/** The Java class of the entity's objects. */
	public Class<?> instanceClass() {
		return EOGenericRecord.class;
	}

	/** True when destination objects cannot live without the source (removing one from the relationship deletes it). */
	public boolean ownsDestinationObjectsForRelationshipKey(String relationshipKey) {
		return false;
	}

	public boolean isToManyKey(String key) {
		return toManyRelationshipKeys().containsObject(key);
	}

	public boolean isToOneKey(String key) {
		return toOneRelationshipKeys().containsObject(key);
	}

	public boolean isAttributeKey(String key) {
		return attributeKeys().containsObject(key);
	}

	/** True for attribute, to-one and to-many keys. */
	public boolean isPropertyKey(String key) {
		return isAttributeKey(key) || isToOneKey(key) || isToManyKey(key);
	}

	/**
	 * A new object of the entity for the editing context (not inserted, not registered): instanceClass()
	 * made with its no-argument constructor, with this description attached.
	 */
	public EOEnterpriseObject createInstanceWithEditingContext(EOEditingContext ec, EOGlobalID gid) {
		Class<?> cls = instanceClass();
		try {
			java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			EOEnterpriseObject eo = (EOEnterpriseObject) ctor.newInstance();
			if (eo instanceof EOCustomObject) {
				((EOCustomObject) eo)._setClassDescription(this);
			}
			return eo;
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException("Cannot create an object of entity " + entityName() + ": " + t, t);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an object of entity " + entityName() + " (class " + cls.getName() + "): " + e, e);
		}
	}

	/** Called after the object's awakeFromInsertion work; sets nothing by default. */
	public void awakeObjectFromInsertion(EOEnterpriseObject eo, EOEditingContext ec) {
	}

	/** Called after an object has been filled from its store. */
	public void awakeObjectFromFetch(EOEnterpriseObject eo, EOEditingContext ec) {
	}

	/** Model-level checks before an insert or update (throw NSValidation.ValidationException). */
	public void validateObjectForSave(EOEnterpriseObject eo) {
	}

	/** Model-level checks before a delete; the deny rule is checked by EOCustomObject.validateForDelete. */
	public void validateObjectForDelete(EOEnterpriseObject eo) {
	}

	/** Model-level check (and coercion) of one value. */
	public Object validateValueForKey(Object value, String key) {
		return value;
	}

	/** The named fetch specification of this entity (from the model), or null. */
	public EOFetchSpecification fetchSpecificationNamed(String name) {
		return null;
	}

	/** A label for a property key: "firstName" gives "First Name". */
	public String displayNameForKey(String key) {
		if (key == null || key.length() == 0) {
			return key;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(Character.toUpperCase(key.charAt(0)));
		for (int i = 1; i < key.length(); i++) {
			char c = key.charAt(i);
			if (Character.isUpperCase(c) && !Character.isUpperCase(key.charAt(i - 1))) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "<" + getClass().getSimpleName() + " " + entityName() + ">";
	}
}
