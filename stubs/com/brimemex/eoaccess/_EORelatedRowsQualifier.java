/* Stand-in for WebObjects' EOAccess (com.brimemex.eoaccess), written for this project from its callers: the qualifier of the destination rows of a relationship of one source row. */
package com.brimemex.eoaccess;

import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableSet;

/**
 * Selects the destination rows of a (possibly flattened) relationship for a source row: the last
 * component's joins to the root rows, the other components through an EXISTS sub-select, and the
 * first component's source values as bind variables.
 */
final class _EORelatedRowsQualifier extends EOQualifier implements EOQualifierSQLGeneration {
	private static final long serialVersionUID = 1L;
	private final EORelationship _relationship;
	private final NSDictionary _sourceRow;

	_EORelatedRowsQualifier(EORelationship relationship, NSDictionary sourceRow) {
		_relationship = relationship;
		_sourceRow = sourceRow;
	}

	public String sqlStringForSQLExpression(EOSQLExpression e) {
		NSArray<EORelationship> rels = _relationship.isFlattened() ? _relationship.componentRelationships() : new NSArray<EORelationship>(_relationship);
		String root = e._rootAlias();
		int n = rels.count();
		if (n == 1) {
			StringBuilder sb = new StringBuilder();
			for (EOJoin j : rels.objectAtIndex(0).joins()) {
				if (sb.length() > 0)
					sb.append(" AND ");
				Object v = _sourceRow.objectForKey(j.sourceAttribute().name());
				if (v == null || v == NSKeyValueCoding.NullValue)
					return "1=0";
				sb.append(e._qualifiedColumn(root, j.destinationAttribute())).append(" = ").append(e._bind(v, j.destinationAttribute()));
			}
			return sb.toString();
		}
		// aliases a1 .. a(n-1) for the entities between source and destination
		StringBuilder from = new StringBuilder();
		StringBuilder where = new StringBuilder();
		String prefix = e._newSubqueryPrefix();
		for (int i = 0; i < n - 1; i++) {
			EORelationship r = rels.objectAtIndex(i);
			if (from.length() > 0)
				from.append(", ");
			from.append(e.sqlStringForSchemaObjectName(r.destinationEntity().externalName())).append(' ').append(prefix).append(i);
		}
		// the first relationship: source values
		for (EOJoin j : rels.objectAtIndex(0).joins()) {
			Object v = _sourceRow.objectForKey(j.sourceAttribute().name());
			if (v == null || v == NSKeyValueCoding.NullValue)
				return "1=0";
			if (where.length() > 0)
				where.append(" AND ");
			where.append(prefix).append(0).append('.').append(e.sqlStringForSchemaObjectName(j.destinationAttribute().columnName())).append(" = ").append(e._bind(v, j.destinationAttribute()));
		}
		// the middle relationships
		for (int i = 1; i < n - 1; i++) {
			for (EOJoin j : rels.objectAtIndex(i).joins()) {
				where.append(" AND ").append(prefix).append(i - 1).append('.').append(e.sqlStringForSchemaObjectName(j.sourceAttribute().columnName()));
				where.append(" = ").append(prefix).append(i).append('.').append(e.sqlStringForSchemaObjectName(j.destinationAttribute().columnName()));
			}
		}
		// the last relationship: to the root rows
		for (EOJoin j : rels.objectAtIndex(n - 1).joins()) {
			where.append(" AND ").append(prefix).append(n - 2).append('.').append(e.sqlStringForSchemaObjectName(j.sourceAttribute().columnName()));
			where.append(" = ").append(e._qualifiedColumn(root, j.destinationAttribute()));
		}
		return "EXISTS (SELECT 1 FROM " + from + " WHERE " + where + ")";
	}

	public EOQualifier schemaBasedQualifierWithRootEntity(EOEntity entity) {
		return this;
	}

	public EOQualifier qualifierMigratedFromEntityRelationshipPath(EOEntity entity, String relationshipPath) {
		return this;
	}

	public boolean evaluateWithObject(Object object) {
		throw new UnsupportedOperationException("The related-rows qualifier of " + _relationship + " is for SQL only");
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		return this;
	}

	public void addQualifierKeysToSet(NSMutableSet<String> keys) {
	}

	public void encodeWithKeyValueArchiver(com.brimemex.eocontrol.EOKeyValueArchiver archiver) {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		return "(" + _relationship.entity().name() + "." + _relationship.name() + " of " + _sourceRow + ")";
	}
}
