/* Stand-in for Houdah's ExistsInRelationshipQualifier (com.houdah.eocontrol.qualifiers), written for this project from its callers. */
package com.houdah.eocontrol.qualifiers;

import java.util.Collection;

import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOQualifierSQLGeneration;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eocontrol.EOKeyValueArchiver;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSKeyValueCodingAdditions;
import com.brimemex.foundation.NSMutableSet;

/**
 * True for objects that have at least minCount objects in the relationship at the key path that
 * meet the sub-qualifier (any object when it is null). In SQL an EXISTS sub-select (a COUNT for a
 * minimum above one).
 */
public class ExistsInRelationshipQualifier extends EOQualifier implements EOQualifierSQLGeneration {
	private static final long serialVersionUID = 1L;

	private final String _key;
	private final EOQualifier _qualifier;
	private final int _minCount;

	public ExistsInRelationshipQualifier(String key, EOQualifier qualifier, int minCount) {
		_key = key;
		_qualifier = qualifier;
		_minCount = minCount;
	}

	public ExistsInRelationshipQualifier(String key, EOQualifier qualifier) {
		this(key, qualifier, 1);
	}

	public String key() {
		return _key;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}

	public int minCount() {
		return _minCount;
	}

	public boolean evaluateWithObject(Object object) {
		Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, _key);
		return _count(value) >= Math.max(_minCount, 1);
	}

	private int _count(Object value) {
		if (value == null || value == NSKeyValueCoding.NullValue)
			return 0;
		if (value instanceof Collection && !(value instanceof NSDictionary)) {
			int n = 0;
			for (Object o : (Collection<?>) value)
				n += _count(o);
			return n;
		}
		return _qualifier == null || _qualifier.evaluateWithObject(value) ? 1 : 0;
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		EOQualifier sub = _qualifier == null ? null : _qualifier.qualifierWithBindings(bindings, requiresAll);
		return sub == _qualifier ? this : new ExistsInRelationshipQualifier(_key, sub, _minCount);
	}

	public void addQualifierKeysToSet(NSMutableSet<String> keys) {
		keys.addObject(_key);
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "key");
		archiver.encodeObject(_qualifier, "qualifier");
		archiver.encodeObject(Integer.valueOf(_minCount), "minCount");
	}

	public String sqlStringForSQLExpression(EOSQLExpression expression) {
		return expression._relatedRowsSubquerySQL(_key, _qualifier, _minCount);
	}

	public EOQualifier schemaBasedQualifierWithRootEntity(EOEntity entity) {
		return this;
	}

	public EOQualifier qualifierMigratedFromEntityRelationshipPath(EOEntity entity, String relationshipPath) {
		return new ExistsInRelationshipQualifier(relationshipPath + "." + _key, _qualifier, _minCount);
	}

	public String toString() {
		return "(" + _key + " has " + (_minCount > 1 ? "at least " + _minCount : "any") + (_qualifier == null ? "" : " matching " + _qualifier) + ")";
	}
}
