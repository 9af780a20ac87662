/* Stand-in for WebObjects' EOAccess EOEntity (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOClassDescription;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyComparisonQualifier;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EONotQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOQualifierVariable;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSSelector;

/**
 * A modelled entity: table, class, attributes, relationships, primary key, class properties,
 * locking attributes, parent and sub-entities, restricting qualifier and named fetch
 * specifications (read from the entity's .fspec file).
 */
public class EOEntity {
	private String _name;
	private String _className;
	private String _externalName;
	private String _parentName;
	private boolean _abstract;
	private boolean _readOnly;
	private String _restrictingQualifierString;
	private EOQualifier _restrictingQualifier;
	private String _externalQuery;
	private NSDictionary _userInfo;
	private final NSMutableArray<EOAttribute> _attributes = new NSMutableArray<EOAttribute>();
	private final NSMutableArray<EORelationship> _relationships = new NSMutableArray<EORelationship>();
	private List<String> _pkNames = new ArrayList<String>();
	private List<String> _classPropertyNames = new ArrayList<String>();
	private List<String> _lockingNames = new ArrayList<String>();
	private NSArray<EOAttribute> _pkAttributes;
	private NSArray<EOAttribute> _lockingAttributes;
	private NSArray _classProperties;
	private Map<String, Object> _fspecPlist;
	private final Map<String, EOFetchSpecification> _fetchSpecs = new LinkedHashMap<String, EOFetchSpecification>();
	private boolean _fetchSpecsLoaded;
	private EOEntityClassDescription _classDescription;
	EOModel _model;

	public EOEntity() {
		_fetchSpecsLoaded = true;
	}

	EOEntity(Map<String, Object> plist, Map<String, Object> fspecPlist, EOModel model) {
		_model = model;
		_name = _EOPlistReader.str(plist, "name");
		_className = _EOPlistReader.str(plist, "className");
		_externalName = _EOPlistReader.str(plist, "externalName");
		_parentName = _EOPlistReader.str(plist, "parent");
		_abstract = _EOPlistReader.bool(plist, "isAbstractEntity", false);
		_readOnly = _EOPlistReader.bool(plist, "isReadOnly", false);
		_restrictingQualifierString = _EOPlistReader.str(plist, "restrictingQualifier");
		_externalQuery = _EOPlistReader.str(plist, "externalQuery");
		if (plist.get("userInfo") != null)
			_userInfo = EOModel._toNS(plist.get("userInfo"));
		for (Object o : _EOPlistReader.list(plist.get("attributes")))
			_attributes.addObject(new EOAttribute(_EOPlistReader.dict(o), this));
		for (Object o : _EOPlistReader.list(plist.get("relationships")))
			_relationships.addObject(new EORelationship(_EOPlistReader.dict(o), this));
		for (Object o : _EOPlistReader.list(plist.get("primaryKeyAttributes")))
			_pkNames.add(o.toString());
		if (plist.containsKey("classProperties")) {
			for (Object o : _EOPlistReader.list(plist.get("classProperties")))
				_classPropertyNames.add(o.toString());
		} else {
			_classPropertyNames = null;
		}
		for (Object o : _EOPlistReader.list(plist.get("attributesUsedForLocking")))
			_lockingNames.add(o.toString());
		_fspecPlist = fspecPlist;
		if (plist.get("fetchSpecificationDictionary") instanceof Map) {
			if (_fspecPlist == null)
				_fspecPlist = new LinkedHashMap<String, Object>();
			_fspecPlist.putAll(_EOPlistReader.dict(plist.get("fetchSpecificationDictionary")));
		}
	}

	public String name() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String className() {
		return _className == null ? "EOGenericRecord" : _className;
	}

	public void setClassName(String className) {
		_className = className;
	}

	public String externalName() {
		return _externalName;
	}

	public void setExternalName(String name) {
		_externalName = name;
	}

	public String externalQuery() {
		return _externalQuery;
	}

	public EOModel model() {
		return _model;
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}

	public boolean isAbstractEntity() {
		return _abstract;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	/** The entity's table name, as the SQL expressions write it. */
	public String valueForSQLExpression(EOSQLExpression context) {
		return _externalName;
	}

	// Inheritance

	public EOEntity parentEntity() {
		if (_parentName == null)
			return null;
		EOEntity p = _model != null ? _model.entityNamed(_parentName) : null;
		if (p == null && _model != null && _model.modelGroup() != null)
			p = _model.modelGroup().entityNamed(_parentName);
		return p;
	}

	public NSArray<EOEntity> subEntities() {
		NSMutableArray<EOEntity> result = new NSMutableArray<EOEntity>();
		EOModelGroup group = _model != null && _model.modelGroup() != null ? _model.modelGroup() : null;
		NSArray<EOModel> models = group != null ? group.models() : (_model != null ? new NSArray<EOModel>(_model) : new NSArray<EOModel>());
		for (EOModel m : models)
			for (EOEntity e : m.entities())
				if (e.parentEntity() == this)
					result.addObject(e);
		return result;
	}

	public boolean isKindOfEntity(EOEntity entity) {
		for (EOEntity e = this; e != null; e = e.parentEntity())
			if (e == entity)
				return true;
		return false;
	}

	public EOEntity rootEntity() {
		EOEntity e = this;
		while (e.parentEntity() != null)
			e = e.parentEntity();
		return e;
	}

	public String primaryKeyRootName() {
		return rootEntity().externalName() != null ? rootEntity().externalName() : rootEntity().name();
	}

	public EOQualifier restrictingQualifier() {
		if (_restrictingQualifier == null && _restrictingQualifierString != null && _restrictingQualifierString.trim().length() > 0)
			_restrictingQualifier = EOQualifier.qualifierWithQualifierFormat(_restrictingQualifierString, null);
		return _restrictingQualifier;
	}

	public void setRestrictingQualifier(EOQualifier qualifier) {
		_restrictingQualifier = qualifier;
	}

	/** The restricting qualifier, or the OR of those of the sub-entities sharing this table. */
	public EOQualifier schemaBasedQualifier(EOQualifier qualifier) {
		// This stub hands back the qualifier it is given, unchanged. WebObjects' EOEntity instead
		// builds a new qualifier from it, rewritten in terms of the entity's database attributes
		// rather than its object properties.
		return qualifier;
	}

	// Attributes

	public NSArray<EOAttribute> attributes() {
		return _attributes;
	}

	public EOAttribute attributeNamed(String name) {
		if (name == null)
			return null;
		for (EOAttribute a : _attributes)
			if (name.equals(a.name()))
				return a;
		return null;
	}

	public EOAttribute anyAttributeNamed(String name) {
		EOAttribute a = attributeNamed(name);
		if (a == null && name != null)
			for (EOAttribute b : _attributes)
				if (name.equalsIgnoreCase(b.name()))
					return b;
		return a;
	}

	public void addAttribute(EOAttribute attribute) {
		attribute._entity = this;
		_attributes.addObject(attribute);
		_pkAttributes = null;
		_classProperties = null;
		_lockingAttributes = null;
	}

	public void removeAttribute(EOAttribute attribute) {
		_attributes.removeObject(attribute);
		_pkAttributes = null;
		_classProperties = null;
	}

	public NSArray<EOAttribute> primaryKeyAttributes() {
		if (_pkAttributes == null) {
			NSMutableArray<EOAttribute> pks = new NSMutableArray<EOAttribute>();
			for (String n : _pkNames) {
				EOAttribute a = attributeNamed(n);
				if (a != null)
					pks.addObject(a);
			}
			_pkAttributes = pks;
		}
		return _pkAttributes;
	}

	public void setPrimaryKeyAttributes(NSArray<EOAttribute> attributes) {
		_pkNames = new ArrayList<String>();
		for (EOAttribute a : attributes)
			_pkNames.add(a.name());
		_pkAttributes = null;
	}

	public NSArray<String> primaryKeyAttributeNames() {
		NSMutableArray<String> result = new NSMutableArray<String>();
		for (EOAttribute a : primaryKeyAttributes())
			result.addObject(a.name());
		return result;
	}

	public NSArray<EOAttribute> attributesUsedForLocking() {
		if (_lockingAttributes == null) {
			NSMutableArray<EOAttribute> result = new NSMutableArray<EOAttribute>();
			for (String n : _lockingNames) {
				EOAttribute a = attributeNamed(n);
				if (a != null)
					result.addObject(a);
			}
			_lockingAttributes = result;
		}
		return _lockingAttributes;
	}

	public NSArray classProperties() {
		if (_classProperties == null) {
			NSMutableArray result = new NSMutableArray();
			if (_classPropertyNames == null) {
				for (EOAttribute a : _attributes)
					if (!primaryKeyAttributes().containsObject(a))
						result.addObject(a);
				for (EORelationship r : _relationships)
					result.addObject(r);
			} else {
				for (String n : _classPropertyNames) {
					Object p = attributeNamed(n);
					if (p == null)
						p = relationshipNamed(n);
					if (p != null)
						result.addObject(p);
				}
			}
			_classProperties = result;
		}
		return _classProperties;
	}

	public NSArray<String> classPropertyNames() {
		NSMutableArray<String> result = new NSMutableArray<String>();
		for (Object p : classProperties())
			result.addObject(p instanceof EOAttribute ? ((EOAttribute) p).name() : ((EORelationship) p).name());
		return result;
	}

	boolean _isClassProperty(Object property) {
		return classProperties().containsObject(property);
	}

	/** The class-property attributes (stored directly in objects). */
	public NSArray<EOAttribute> _classAttributes() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<EOAttribute>();
		for (Object p : classProperties())
			if (p instanceof EOAttribute)
				result.addObject((EOAttribute) p);
		return result;
	}

	/** The attributes that have a column of this table (not derived, not flattened). */
	public NSArray<EOAttribute> _columnAttributes() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<EOAttribute>();
		for (EOAttribute a : _attributes)
			if (!a.isFlattened() && !a.isDerived() && a.columnName() != null && a.columnName().length() > 0)
				result.addObject(a);
		return result;
	}

	/** The attributes read by a fetch of this entity: columns, plus derived expressions. */
	public NSArray<EOAttribute> attributesToFetch() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<EOAttribute>();
		for (EOAttribute a : _attributes)
			if (!a.isFlattened() && (a.isDerived() || (a.columnName() != null && a.columnName().length() > 0)))
				result.addObject(a);
		return result;
	}

	// Relationships

	public NSArray<EORelationship> relationships() {
		return _relationships;
	}

	public EORelationship relationshipNamed(String name) {
		if (name == null)
			return null;
		for (EORelationship r : _relationships)
			if (name.equals(r.name()))
				return r;
		return null;
	}

	public EORelationship anyRelationshipNamed(String name) {
		return relationshipNamed(name);
	}

	public void addRelationship(EORelationship relationship) {
		relationship._entity = this;
		_relationships.addObject(relationship);
		_classProperties = null;
	}

	/** The relationship at the end of a key path such as "a.b", or null. */
	public EORelationship _relationshipForPath(String path) {
		EOEntity e = this;
		EORelationship r = null;
		for (String part : path.split("\\.")) {
			r = e == null ? null : e.relationshipNamed(part);
			if (r == null)
				return null;
			e = r.destinationEntity();
		}
		return r;
	}

	// Primary keys and global IDs

	/** The global ID for a row (keyed by attribute names), or null when a key value is missing. */
	public EOGlobalID globalIDForRow(NSDictionary row) {
		NSArray<EOAttribute> pks = primaryKeyAttributes();
		Object[] values = new Object[pks.count()];
		for (int i = 0; i < values.length; i++) {
			Object v = row.objectForKey(pks.objectAtIndex(i).name());
			if (v == null || v == NSKeyValueCoding.NullValue)
				return null;
			values[i] = _normalizeKeyValue(v);
		}
		return EOKeyGlobalID.globalIDWithEntityName(rootEntity()._gidEntityName(), values);
	}

	String _gidEntityName() {
		return _name;
	}

	static Object _normalizeKeyValue(Object v) {
		if (v instanceof Long && ((Long) v).longValue() == (int) ((Long) v).longValue())
			return Integer.valueOf(((Long) v).intValue());
		if (v instanceof java.math.BigDecimal) {
			java.math.BigDecimal b = (java.math.BigDecimal) v;
			if (b.scale() <= 0 || b.stripTrailingZeros().scale() <= 0) {
				try {
					return Integer.valueOf(b.intValueExact());
				} catch (ArithmeticException e) {
					return Long.valueOf(b.longValue());
				}
			}
		}
		if (v instanceof Short || v instanceof Byte)
			return Integer.valueOf(((Number) v).intValue());
		return v;
	}

	/** The primary key dictionary (attribute name to value) of a global ID. */
	public NSDictionary primaryKeyForGlobalID(EOGlobalID gid) {
		if (!(gid instanceof EOKeyGlobalID))
			return null;
		Object[] values = ((EOKeyGlobalID) gid).keyValues();
		NSArray<EOAttribute> pks = primaryKeyAttributes();
		NSMutableDictionary result = new NSMutableDictionary();
		for (int i = 0; i < pks.count() && i < values.length; i++)
			result.setObjectForKey(values[i], pks.objectAtIndex(i).name());
		return result;
	}

	public NSDictionary primaryKeyForRow(NSDictionary row) {
		NSMutableDictionary result = new NSMutableDictionary();
		for (EOAttribute a : primaryKeyAttributes()) {
			Object v = row.objectForKey(a.name());
			if (v == null)
				return null;
			result.setObjectForKey(v, a.name());
		}
		return result;
	}

	public EOQualifier qualifierForPrimaryKey(NSDictionary row) {
		NSMutableArray<EOQualifier> quals = new NSMutableArray<EOQualifier>();
		for (EOAttribute a : primaryKeyAttributes())
			quals.addObject(new EOKeyValueQualifier(a.name(), EOQualifier.QualifierOperatorEqual, row.objectForKey(a.name())));
		return quals.count() == 1 ? quals.objectAtIndex(0) : new EOAndQualifier(quals);
	}

	public boolean isPrimaryKeyValidInObject(Object object) {
		if (!(object instanceof NSDictionary))
			return false;
		for (EOAttribute a : primaryKeyAttributes()) {
			Object v = ((NSDictionary) object).objectForKey(a.name());
			if (v == null || v == NSKeyValueCoding.NullValue)
				return false;
		}
		return true;
	}

	// Class description

	public EOClassDescription classDescriptionForInstances() {
		if (_classDescription == null)
			_classDescription = new EOEntityClassDescription(this);
		return _classDescription;
	}

	// Named fetch specifications

	public EOFetchSpecification fetchSpecificationNamed(String name) {
		_loadFetchSpecifications();
		EOFetchSpecification fs = _fetchSpecs.get(name);
		// a copy, so that a caller changing it does not change the model's
		return fs == null ? null : (EOFetchSpecification) fs.clone();
	}

	public NSArray<String> fetchSpecificationNames() {
		_loadFetchSpecifications();
		return new NSArray<String>(_fetchSpecs.keySet().toArray(new String[0]));
	}

	public void addFetchSpecification(EOFetchSpecification fs, String name) {
		_loadFetchSpecifications();
		_fetchSpecs.put(name, fs);
	}

	private synchronized void _loadFetchSpecifications() {
		if (_fetchSpecsLoaded)
			return;
		_fetchSpecsLoaded = true;
		if (_fspecPlist == null)
			return;
		for (Map.Entry<String, Object> e : _fspecPlist.entrySet()) {
			try {
				_fetchSpecs.put(e.getKey(), _fetchSpecificationFromPlist(_EOPlistReader.dict(e.getValue())));
			} catch (RuntimeException ex) {
				throw new IllegalStateException("Entity " + _name + ": cannot read fetch specification " + e.getKey() + ": " + ex, ex);
			}
		}
	}

	private EOFetchSpecification _fetchSpecificationFromPlist(Map<String, Object> d) {
		String entityName = _EOPlistReader.str(d, "entityName");
		if (entityName == null)
			entityName = _name;
		EOQualifier q = _qualifierFromPlist(d.get("qualifier"));
		NSMutableArray<EOSortOrdering> sorts = new NSMutableArray<EOSortOrdering>();
		for (Object o : _EOPlistReader.list(d.get("sortOrderings"))) {
			Map<String, Object> s = _EOPlistReader.dict(o);
			sorts.addObject(new EOSortOrdering(_EOPlistReader.str(s, "key"), _sortSelector(_EOPlistReader.str(s, "selectorName"))));
		}
		EOFetchSpecification fs = new EOFetchSpecification(entityName, q, sorts, _EOPlistReader.bool(d, "usesDistinct", false), _EOPlistReader.bool(d, "isDeep", true), null);
		int limit = _EOPlistReader.integer(d, "fetchLimit", 0);
		if (limit > 0)
			fs.setFetchLimit(limit);
		if (_EOPlistReader.bool(d, "refreshesRefetchedObjects", false))
			fs.setRefreshesRefetchedObjects(true);
		if (_EOPlistReader.bool(d, "fetchesRawRows", false) || d.get("rawRowKeyPaths") != null) {
			fs.setFetchesRawRows(true);
			if (d.get("rawRowKeyPaths") != null) {
				NSMutableArray<String> paths = new NSMutableArray<String>();
				for (Object o : _EOPlistReader.list(d.get("rawRowKeyPaths")))
					paths.addObject(o.toString());
				fs.setRawRowKeyPaths(paths);
			}
		}
		if (d.get("prefetchingRelationshipKeyPaths") != null) {
			NSMutableArray<String> paths = new NSMutableArray<String>();
			for (Object o : _EOPlistReader.list(d.get("prefetchingRelationshipKeyPaths")))
				paths.addObject(o.toString());
			fs.setPrefetchingRelationshipKeyPaths(paths);
		}
		return fs;
	}

	static NSSelector _sortSelector(String name) {
		if (name == null)
			return EOSortOrdering.CompareAscending;
		String n = name.replace(":", "");
		if (n.equals("compareDescending"))
			return EOSortOrdering.CompareDescending;
		if (n.equals("compareCaseInsensitiveAscending"))
			return EOSortOrdering.CompareCaseInsensitiveAscending;
		if (n.equals("compareCaseInsensitiveDescending"))
			return EOSortOrdering.CompareCaseInsensitiveDescending;
		return EOSortOrdering.CompareAscending;
	}

	static NSSelector _operatorSelector(String name) {
		if (name == null)
			return EOQualifier.QualifierOperatorEqual;
		String n = name.replace(":", "").trim();
		switch (n) {
		case "isEqualTo": case "=": case "==": return EOQualifier.QualifierOperatorEqual;
		case "isNotEqualTo": case "!=": case "<>": return EOQualifier.QualifierOperatorNotEqual;
		case "isLessThan": case "<": return EOQualifier.QualifierOperatorLessThan;
		case "isGreaterThan": case ">": return EOQualifier.QualifierOperatorGreaterThan;
		case "isLessThanOrEqualTo": case "<=": return EOQualifier.QualifierOperatorLessThanOrEqualTo;
		case "isGreaterThanOrEqualTo": case ">=": return EOQualifier.QualifierOperatorGreaterThanOrEqualTo;
		case "isLike": case "like": return EOQualifier.QualifierOperatorLike;
		case "isCaseInsensitiveLike": case "caseInsensitiveLike": return EOQualifier.QualifierOperatorCaseInsensitiveLike;
		case "doesContain": return EOQualifier.QualifierOperatorContains;
		default: throw new IllegalArgumentException("Unknown qualifier operator " + name);
		}
	}

	EOQualifier _qualifierFromPlist(Object o) {
		if (o == null)
			return null;
		if (o instanceof String) {
			String s = ((String) o).trim();
			return s.length() == 0 ? null : EOQualifier.qualifierWithQualifierFormat(s, null);
		}
		Map<String, Object> d = _EOPlistReader.dict(o);
		String cls = _EOPlistReader.str(d, "class");
		if (cls == null)
			cls = "EOKeyValueQualifier";
		if (cls.endsWith("EOAndQualifier") || cls.endsWith("EOOrQualifier")) {
			NSMutableArray<EOQualifier> quals = new NSMutableArray<EOQualifier>();
			for (Object q : _EOPlistReader.list(d.get("qualifiers"))) {
				EOQualifier qq = _qualifierFromPlist(q);
				if (qq != null)
					quals.addObject(qq);
			}
			return cls.endsWith("EOAndQualifier") ? new EOAndQualifier(quals) : new EOOrQualifier(quals);
		}
		if (cls.endsWith("EONotQualifier"))
			return new EONotQualifier(_qualifierFromPlist(d.get("qualifier")));
		if (cls.endsWith("EOKeyComparisonQualifier"))
			return new EOKeyComparisonQualifier(_EOPlistReader.str(d, "leftKey"), _operatorSelector(_EOPlistReader.str(d, "selectorName")), _EOPlistReader.str(d, "rightKey"));
		return new EOKeyValueQualifier(_EOPlistReader.str(d, "key"), _operatorSelector(_EOPlistReader.str(d, "selectorName")), _qualifierValueFromPlist(d.get("value")));
	}

	private Object _qualifierValueFromPlist(Object v) {
		if (v instanceof Map) {
			Map<String, Object> d = _EOPlistReader.dict(v);
			String cls = _EOPlistReader.str(d, "class");
			if (cls != null && cls.endsWith("EOQualifierVariable"))
				return new EOQualifierVariable(_EOPlistReader.str(d, "_key"));
			if (cls != null && (cls.endsWith("EONull") || cls.endsWith("NSNull")))
				return NSKeyValueCoding.NullValue;
			if (cls != null && (cls.endsWith("NSNumber") || cls.endsWith("NSDecimalNumber"))) {
				String s = _EOPlistReader.str(d, "value");
				if (s == null)
					return null;
				if (s.matches("-?\\d+"))
					return Integer.valueOf(s);
				return new java.math.BigDecimal(s);
			}
			return EOModel._toNS(v);
		}
		if (v instanceof List)
			return EOModel._toNS(v);
		return v;
	}

	public String toString() {
		return "<EOEntity " + _name + " table=" + _externalName + " class=" + _className + ">";
	}
}
