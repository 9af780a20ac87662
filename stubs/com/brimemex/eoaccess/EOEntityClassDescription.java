/* Stand-in for WebObjects' EOAccess EOEntityClassDescription (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.eocontrol.EOClassDescription;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOGenericRecord;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/** The class description of an entity, built from the model: keys, inverses, delete rules, class. */
public class EOEntityClassDescription extends EOClassDescription {
	private final EOEntity _entity;
	private NSArray<String> _attributeKeys;
	private NSArray<String> _toOneKeys;
	private NSArray<String> _toManyKeys;
	private Class<?> _class;

	public EOEntityClassDescription(EOEntity entity) {
		_entity = entity;
	}

	public EOEntity entity() {
		return _entity;
	}

	public String entityName() {
		return _entity.name();
	}

	public NSArray<String> attributeKeys() {
		if (_attributeKeys == null) {
			NSMutableArray<String> keys = new NSMutableArray<String>();
			for (Object p : _entity.classProperties())
				if (p instanceof EOAttribute)
					keys.addObject(((EOAttribute) p).name());
			_attributeKeys = keys;
		}
		return _attributeKeys;
	}

	public NSArray<String> toOneRelationshipKeys() {
		if (_toOneKeys == null) {
			NSMutableArray<String> keys = new NSMutableArray<String>();
			for (Object p : _entity.classProperties())
				if (p instanceof EORelationship && !((EORelationship) p).isToMany())
					keys.addObject(((EORelationship) p).name());
			_toOneKeys = keys;
		}
		return _toOneKeys;
	}

	public NSArray<String> toManyRelationshipKeys() {
		if (_toManyKeys == null) {
			NSMutableArray<String> keys = new NSMutableArray<String>();
			for (Object p : _entity.classProperties())
				if (p instanceof EORelationship && ((EORelationship) p).isToMany())
					keys.addObject(((EORelationship) p).name());
			_toManyKeys = keys;
		}
		return _toManyKeys;
	}

	public String inverseForRelationshipKey(String relationshipKey) {
		EORelationship r = _entity.relationshipNamed(relationshipKey);
		if (r == null)
			return null;
		EORelationship inverse = r.inverseRelationship();
		if (inverse == null || !inverse.entity()._isClassProperty(inverse))
			return null;
		return inverse.name();
	}

	public int deleteRuleForRelationshipKey(String relationshipKey) {
		EORelationship r = _entity.relationshipNamed(relationshipKey);
		return r == null ? DeleteRuleNullify : r.deleteRule();
	}

	public boolean ownsDestinationObjectsForRelationshipKey(String relationshipKey) {
		EORelationship r = _entity.relationshipNamed(relationshipKey);
		return r != null && r.ownsDestination();
	}

	public EOClassDescription classDescriptionForDestinationKey(String relationshipKey) {
		EORelationship r = _entity.relationshipNamed(relationshipKey);
		if (r == null || r.destinationEntity() == null)
			return null;
		return r.destinationEntity().classDescriptionForInstances();
	}

	public Class<?> instanceClass() {
		return _instanceClass();
	}

	Class<?> _instanceClass() {
		if (_class == null) {
			String name = _entity.className();
			Class<?> c = EOGenericRecord.class;
			if (name != null && !name.equals("EOGenericRecord") && !name.endsWith(".EOGenericRecord")) {
				try {
					c = Class.forName(name);
				} catch (ClassNotFoundException e) {
					try {
						c = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
					} catch (ClassNotFoundException e2) {
						org.apache.log4j.Logger.getLogger(EOEntityClassDescription.class).warn("Class " + name + " of entity " + _entity.name() + " not found; using EOGenericRecord");
					}
				}
			}
			_class = c;
		}
		return _class;
	}

	/** Fresh inserted objects start with empty to-many arrays. */
	public void awakeObjectFromInsertion(EOEnterpriseObject eo, EOEditingContext ec) {
		// Only empty to-many arrays are set here. The library's version also creates the
		// destination object of a relationship that propagates the primary key when none exists
		// yet; this stub does not.
		for (String key : toManyRelationshipKeys())
			if (eo.storedValueForKey(key) == null)
				eo.takeStoredValueForKey(new NSMutableArray(), key);
	}

	/**
	 * The model's checks before an insert or update: attributes that do not allow null and
	 * mandatory to-one relationships must have a value (primary keys are assigned at save).
	 */
	public void validateObjectForSave(EOEnterpriseObject eo) {
		for (Object p : _entity.classProperties()) {
			if (p instanceof EOAttribute) {
				EOAttribute a = (EOAttribute) p;
				if (a.allowsNull() || _entity.primaryKeyAttributes().containsObject(a) || _isForeignKey(a))
					continue;
				Object v = eo.storedValueForKey(a.name());
				if (v == null || v == com.brimemex.foundation.NSKeyValueCoding.NullValue)
					throw new com.brimemex.foundation.NSValidation.ValidationException("The " + a.name() + " property of " + _entity.name() + " must have a value", eo, a.name());
			} else {
				EORelationship r = (EORelationship) p;
				if (r.isToMany() || !r.isMandatory())
					continue;
				if (eo.storedValueForKey(r.name()) == null)
					throw new com.brimemex.foundation.NSValidation.ValidationException("The " + r.name() + " relationship of " + _entity.name() + " must have a value", eo, r.name());
			}
		}
	}

	private boolean _isForeignKey(EOAttribute a) {
		for (EORelationship r : _entity.relationships())
			if (!r.isToMany() && !r.isFlattened() && r._isToOneToPrimaryKey() && r.sourceAttributes().containsObject(a))
				return true;
		return false;
	}

	public EOFetchSpecification fetchSpecificationNamed(String name) {
		return _entity.fetchSpecificationNamed(name);
	}

	public String toString() {
		return "<EOEntityClassDescription " + _entity.name() + ">";
	}
}
