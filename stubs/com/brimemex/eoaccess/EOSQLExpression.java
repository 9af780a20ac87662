/* Stand-in for WebObjects' EOAccess EOSQLExpression (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.util.Collection;
import java.util.Enumeration;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyComparisonQualifier;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.eocontrol.EOKeyValueQualifier;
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
 * One SQL statement with its bind variables. Built either from a string, or for an entity as a
 * SELECT (with joins for key paths across relationships, ORDER BY, locking), INSERT, UPDATE or
 * DELETE; qualifiers become WHERE clauses with every value as a bind variable ("?").
 */
public class EOSQLExpression {
	public static final String BindVariableNameKey = "BindVariableName";
	public static final String BindVariablePlaceHolderKey = "BindVariablePlaceHolder";
	public static final String BindVariableAttributeKey = "BindVariableAttribute";
	public static final String BindVariableValueKey = "BindVariableValue";
	public static final String BindVariableColumnKey = "BindVariableColumn";

	protected EOEntity _entity;
	protected String _statement;
	protected StringBuffer _listString = new StringBuffer(128);
	protected StringBuffer _valueListString = new StringBuffer(128);
	protected String _whereClauseString;
	protected StringBuffer _joinClauseString = new StringBuffer();
	protected StringBuffer _orderByString = new StringBuffer();
	protected NSMutableDictionary _aliasesByRelationshipPath = new NSMutableDictionary();
	protected int _alias = 1;
	protected boolean _useAliases;
	protected NSMutableArray<NSDictionary> _bindings = new NSMutableArray<NSDictionary>();
	protected String _aliasPrefix = "";
	protected boolean _hasToManyJoin;

	public EOSQLExpression(EOEntity entity) {
		_entity = entity;
		_aliasesByRelationshipPath.setObjectForKey("t0", "");
	}

	public EOEntity entity() {
		return _entity;
	}

	public String statement() {
		return _statement;
	}

	public void setStatement(String statement) {
		_statement = statement;
	}

	public String listString() {
		return _listString.toString();
	}

	public String valueList() {
		return _valueListString.toString();
	}

	public String whereClauseString() {
		return _whereClauseString;
	}

	public String joinClauseString() {
		return _joinClauseString.toString();
	}

	public String orderByString() {
		return _orderByString.toString();
	}

	public NSMutableDictionary aliasesByRelationshipPath() {
		return _aliasesByRelationshipPath;
	}

	public boolean useAliases() {
		return _useAliases;
	}

	public void setUseAliases(boolean flag) {
		_useAliases = flag;
	}

	public boolean useBindVariables() {
		// This is fixed at true in this stub, so every value becomes a "?" bind variable;
		// WebObjects' EOAccess EOSQLExpression instead returns a configurable setting here.
		return true;
	}

	/** True when a join goes through a to-many relationship (rows may repeat). */
	public boolean _hasToManyJoin() {
		return _hasToManyJoin;
	}

	public NSArray<NSDictionary> bindVariableDictionaries() {
		return _bindings;
	}

	public void addBindVariableDictionary(NSDictionary binding) {
		_bindings.addObject(binding);
	}

	/**
	 * This stub gives a concrete default that names the binding after the attribute, or "value"
	 * when there is none, and always uses "?" as the place holder; in WebObjects' EOAccess this
	 * method is abstract and an adaptor's subclass supplies the dictionary.
	 */
	public NSMutableDictionary bindVariableDictionaryForAttribute(EOAttribute attribute, Object value) {
		NSMutableDictionary d = new NSMutableDictionary();
		d.setObjectForKey(attribute == null ? "value" : attribute.name(), BindVariableNameKey);
		d.setObjectForKey("?", BindVariablePlaceHolderKey);
		if (attribute != null) {
			d.setObjectForKey(attribute, BindVariableAttributeKey);
			if (attribute.columnName() != null)
				d.setObjectForKey(attribute.columnName(), BindVariableColumnKey);
		}
		d.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, BindVariableValueKey);
		return d;
	}

	/** Adds a bind variable for the value and returns its place holder. */
	public String _bind(Object value, EOAttribute attribute) {
		NSMutableDictionary d = bindVariableDictionaryForAttribute(attribute, value);
		addBindVariableDictionary(d);
		return (String) d.objectForKey(BindVariablePlaceHolderKey);
	}

	public boolean mustUseBindVariableForAttribute(EOAttribute attribute) {
		// This is fixed at true in this stub for every attribute; WebObjects' EOAccess
		// EOSQLExpression returns false here and leaves adaptor subclasses to return true where
		// their database requires it.
		return true;
	}

	public boolean shouldUseBindVariableForAttribute(EOAttribute attribute) {
		// This is also fixed at true here, whereas WebObjects' EOAccess EOSQLExpression returns
		// false by default.
		return true;
	}

	// Quoting and names

	public String externalNameQuoteCharacter() {
		return "";
	}

	public String sqlStringForSchemaObjectName(String name) {
		String q = externalNameQuoteCharacter();
		if (q == null || q.length() == 0 || name == null)
			return name;
		return q + name + q;
	}

	public static String formatStringValue(String string) {
		if (string == null)
			return "NULL";
		return "'" + string.replace("'", "''") + "'";
	}

	public static String formatSQLString(String sqlString, String format) {
		if (format == null || format.length() == 0)
			return sqlString;
		return format.replace("%P", sqlString).replace("%V", sqlString);
	}

	public char sqlEscapeChar() {
		return '|';
	}

	/** Turns a pattern with * wildcards into a LIKE pattern, escaping %, _ and the escape character. */
	public String sqlPatternFromShellPatternWithEscapeCharacter(String pattern, char escapeCharacter) {
		StringBuilder sb = new StringBuilder(pattern.length() + 8);
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*')
				sb.append('%');
			else if (c == '%' || c == '_' || c == escapeCharacter) {
				sb.append(escapeCharacter);
				sb.append(c);
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	public String sqlPatternFromShellPattern(String pattern) {
		return sqlPatternFromShellPatternWithEscapeCharacter(pattern, sqlEscapeChar());
	}

	public void appendItemToListString(String itemString, StringBuffer listString) {
		if (listString.length() > 0)
			listString.append(", ");
		listString.append(itemString);
	}

	// Key paths and joins

	/** The alias of a relationship path ("" for the root entity), adding its join when new. */
	protected String _aliasForRelationshipPath(String path) {
		String alias = (String) _aliasesByRelationshipPath.objectForKey(path);
		if (alias != null)
			return alias;
		int dot = path.lastIndexOf('.');
		String parentPath = dot < 0 ? "" : path.substring(0, dot);
		String relName = dot < 0 ? path : path.substring(dot + 1);
		String parentAlias = _aliasForRelationshipPath(parentPath);
		EOEntity parentEntity = parentPath.length() == 0 ? _entity : _entity._relationshipForPath(parentPath).destinationEntity();
		EORelationship rel = parentEntity.relationshipNamed(relName);
		if (rel == null)
			throw new IllegalArgumentException("No relationship " + relName + " in entity " + parentEntity.name() + " (key path " + path + " of " + _entity.name() + ")");
		alias = _aliasPrefix + "T" + _alias++;
		_aliasesByRelationshipPath.setObjectForKey(alias, path);
		if (rel.isToMany())
			_hasToManyJoin = true;
		for (EOJoin j : rel.joins()) {
			if (_joinClauseString.length() > 0)
				_joinClauseString.append(" AND ");
			_joinClauseString.append(parentAlias).append('.').append(sqlStringForSchemaObjectName(j.sourceAttribute().columnName()));
			_joinClauseString.append(" = ");
			_joinClauseString.append(alias).append('.').append(sqlStringForSchemaObjectName(j.destinationAttribute().columnName()));
		}
		return alias;
	}

	/** Expands flattened relationships in a key path into their definitions. */
	protected String _expandedKeyPath(String keyPath) {
		StringBuilder sb = new StringBuilder();
		EOEntity e = _entity;
		String[] parts = keyPath.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			EORelationship r = e == null ? null : e.relationshipNamed(part);
			EOAttribute a = r == null && e != null ? e.attributeNamed(part) : null;
			String piece = part;
			if (r != null && r.isFlattened()) {
				piece = r.definition();
				e = r.destinationEntity();
			} else if (r != null) {
				e = r.destinationEntity();
			} else if (a != null && a.isFlattened()) {
				piece = a.definition();
				e = null;
			} else {
				e = null;
			}
			if (sb.length() > 0)
				sb.append('.');
			sb.append(piece);
		}
		String expanded = sb.toString();
		return expanded.equals(keyPath) ? keyPath : _expandedKeyPath(expanded);
	}

	/** What a key path names: an attribute at an alias, or a relationship at the end of a path. */
	protected static final class _KeyPathTarget {
		String relationshipPath;
		EOEntity entity;
		EOAttribute attribute;
		EORelationship relationship;
	}

	protected _KeyPathTarget _targetForKeyPath(String keyPath) {
		String path = _expandedKeyPath(keyPath);
		String[] parts = path.split("\\.");
		_KeyPathTarget t = new _KeyPathTarget();
		EOEntity e = _entity;
		StringBuilder relPath = new StringBuilder();
		for (int i = 0; i < parts.length - 1; i++) {
			EORelationship r = e.relationshipNamed(parts[i]);
			if (r == null)
				throw new IllegalArgumentException("Key path " + keyPath + " of entity " + _entity.name() + ": no relationship " + parts[i] + " in " + e.name());
			if (relPath.length() > 0)
				relPath.append('.');
			relPath.append(parts[i]);
			e = r.destinationEntity();
		}
		String last = parts[parts.length - 1];
		t.relationshipPath = relPath.toString();
		t.entity = e;
		t.attribute = e.attributeNamed(last);
		if (t.attribute == null)
			t.relationship = e.relationshipNamed(last);
		if (t.attribute == null && t.relationship == null)
			throw new IllegalArgumentException("Key path " + keyPath + " of entity " + _entity.name() + ": no attribute or relationship " + last + " in " + e.name());
		return t;
	}

	/** The alias of the root entity's table (for qualifiers writing their own SQL). */
	public String _rootAlias() {
		return _useAliases ? _aliasForRelationshipPath("") : null;
	}

	/** A column of the table with the given alias (or unqualified when the alias is null). */
	public String _qualifiedColumn(String alias, EOAttribute attribute) {
		String col = sqlStringForSchemaObjectName(attribute.columnName());
		return alias == null ? col : alias + "." + col;
	}

	/** A fresh alias prefix for the tables of a sub-select. */
	public String _newSubqueryPrefix() {
		return _aliasPrefix + "x" + (_alias++) + "_";
	}

	protected String _columnSQL(String relationshipPath, EOAttribute attribute) {
		if (attribute.isDerived())
			return attribute.definition();
		String col = sqlStringForSchemaObjectName(attribute.columnName());
		if (!_useAliases)
			return col;
		return _aliasForRelationshipPath(relationshipPath) + "." + col;
	}

	public String sqlStringForAttribute(EOAttribute attribute) {
		return _columnSQL("", attribute);
	}

	public String sqlStringForAttributeNamed(String keyPath) {
		_KeyPathTarget t = _targetForKeyPath(keyPath);
		if (t.attribute == null)
			throw new IllegalArgumentException("Key path " + keyPath + " of entity " + _entity.name() + " names a relationship, not an attribute");
		return _columnSQL(t.relationshipPath, t.attribute);
	}

	public String sqlStringForAttributePath(NSArray path) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < path.count(); i++) {
			Object o = path.objectAtIndex(i);
			if (sb.length() > 0)
				sb.append('.');
			sb.append(o instanceof EORelationship ? ((EORelationship) o).name() : ((EOAttribute) o).name());
		}
		return sqlStringForAttributeNamed(sb.toString());
	}

	public String sqlStringForValue(Object value, String keyPath) {
		EOAttribute attr = null;
		try {
			_KeyPathTarget t = _targetForKeyPath(keyPath);
			attr = t.attribute;
		} catch (IllegalArgumentException e) {
			// bound without an attribute
		}
		return _bind(value, attr);
	}

	// Qualifiers

	public String sqlStringForQualifier(EOQualifier qualifier) {
		return EOQualifierSQLGeneration.Support._sqlStringForQualifier(qualifier, this);
	}

	public String sqlStringForSelector(NSSelector selector, Object value) {
		String n = selector.name();
		boolean isNull = value == null || value == NSKeyValueCoding.NullValue;
		switch (n) {
		case "isEqualTo": return isNull ? "IS" : "=";
		case "isNotEqualTo": return isNull ? "IS NOT" : "<>";
		case "isLessThan": return "<";
		case "isGreaterThan": return ">";
		case "isLessThanOrEqualTo": return "<=";
		case "isGreaterThanOrEqualTo": return ">=";
		case "isLike": return "LIKE";
		case "isCaseInsensitiveLike": return "LIKE";
		case "doesContain": return "=";
		default: throw new IllegalArgumentException("No SQL operator for selector " + n);
		}
	}

	private static boolean _isNull(Object v) {
		return v == null || v == NSKeyValueCoding.NullValue;
	}

	public String sqlStringForKeyValueQualifier(EOKeyValueQualifier qualifier) {
		String key = qualifier.key();
		NSSelector sel = qualifier.selector();
		Object value = qualifier.value();
		if (value instanceof EOQualifierVariable)
			throw new IllegalStateException("Qualifier " + qualifier + " has an unbound variable $" + ((EOQualifierVariable) value).key());
		_KeyPathTarget t = _targetForKeyPath(key);
		String op = sel.name();
		if (t.relationship != null)
			return _sqlForRelationshipComparison(t, op, value, qualifier);

		String col = _columnSQL(t.relationshipPath, t.attribute);
		if (value instanceof Collection && !(value instanceof NSArray))
			value = new NSArray(((Collection) value).toArray());
		if (value instanceof NSArray && (op.equals("isEqualTo") || op.equals("isNotEqualTo") || op.equals("doesContain"))) {
			NSArray values = (NSArray) value;
			if (values.count() == 0)
				return op.equals("isNotEqualTo") ? "1=1" : "1=0";
			StringBuilder sb = new StringBuilder(col).append(op.equals("isNotEqualTo") ? " NOT IN (" : " IN (");
			for (int i = 0; i < values.count(); i++) {
				if (i > 0)
					sb.append(", ");
				sb.append(_bind(values.objectAtIndex(i), t.attribute));
			}
			return sb.append(')').toString();
		}
		if (op.equals("isLike") || op.equals("isCaseInsensitiveLike") || (op.equals("doesContain") && !_isNull(value) && value instanceof String)) {
			if (_isNull(value))
				return col + " IS NULL";
			String pattern = value.toString();
			if (op.equals("doesContain"))
				pattern = "*" + pattern + "*";
			String sqlPattern = sqlPatternFromShellPatternWithEscapeCharacter(pattern, sqlEscapeChar());
			String escape = " ESCAPE '" + sqlEscapeChar() + "'";
			if (op.equals("isCaseInsensitiveLike"))
				return "UPPER(" + col + ") LIKE UPPER(" + _bind(sqlPattern, null) + ")" + escape;
			return col + " LIKE " + _bind(sqlPattern, null) + escape;
		}
		if (_isNull(value)) {
			if (op.equals("isEqualTo") || op.equals("doesContain"))
				return col + " IS NULL";
			if (op.equals("isNotEqualTo"))
				return col + " IS NOT NULL";
			return "1=0";
		}
		if (value instanceof EOEnterpriseObject)
			throw new IllegalArgumentException("Qualifier " + qualifier + " compares attribute " + key + " with an enterprise object");
		String sqlOp = sqlStringForSelector(sel, value);
		String bound = _bind(value, t.attribute);
		if (op.equals("isNotEqualTo"))
			return "(" + col + " <> " + bound + " OR " + col + " IS NULL)";
		return col + " " + sqlOp + " " + bound;
	}

	/** The primary key values of an object in the order of the entity's key attributes, or null when not saved. */
	protected Object[] _primaryKeyValuesForObject(Object value, EOEntity destination) {
		if (value instanceof EOEnterpriseObject) {
			EOEnterpriseObject eo = (EOEnterpriseObject) value;
			EOEditingContext ec = eo.editingContext();
			EOGlobalID gid = ec == null ? null : ec.globalIDForObject(eo);
			if (gid instanceof EOKeyGlobalID)
				return ((EOKeyGlobalID) gid).keyValues();
			return null;
		}
		if (value instanceof EOKeyGlobalID)
			return ((EOKeyGlobalID) value).keyValues();
		if (value instanceof NSDictionary) {
			NSArray<EOAttribute> pks = destination.primaryKeyAttributes();
			Object[] v = new Object[pks.count()];
			for (int i = 0; i < v.length; i++)
				v[i] = ((NSDictionary) value).objectForKey(pks.objectAtIndex(i).name());
			return v;
		}
		if (value instanceof Number || value instanceof String)
			return new Object[] { value };
		return null;
	}

	protected String _sqlForRelationshipComparison(_KeyPathTarget t, String op, Object value, EOQualifier qualifier) {
		EORelationship rel = t.relationship;
		EOEntity dest = rel.destinationEntity();
		boolean negate = op.equals("isNotEqualTo");
		if (!(op.equals("isEqualTo") || op.equals("isNotEqualTo") || op.equals("doesContain")))
			throw new IllegalArgumentException("Qualifier " + qualifier + ": relationship " + rel.name() + " can only be compared for equality");
		String relPath = t.relationshipPath.length() == 0 ? rel.name() : t.relationshipPath + "." + rel.name();
		if (value instanceof NSArray || value instanceof Collection) {
			Collection<?> c = value instanceof NSArray ? (Collection<?>) value : (Collection<?>) value;
			NSMutableArray<String> parts = new NSMutableArray<String>();
			for (Object v : c)
				parts.addObject(_sqlForRelationshipComparison(t, "isEqualTo", v, qualifier));
			if (parts.count() == 0)
				return negate ? "1=1" : "1=0";
			String s = "(" + parts.componentsJoinedByString(" OR ") + ")";
			return negate ? "NOT " + s : s;
		}
		boolean directFK = !rel.isToMany() && !rel.isFlattened() && rel._isToOneToPrimaryKey();
		if (_isNull(value)) {
			if (directFK) {
				StringBuilder sb = new StringBuilder();
				for (EOJoin j : rel.joins()) {
					if (sb.length() > 0)
						sb.append(negate ? " OR " : " AND ");
					sb.append(_columnSQL(t.relationshipPath, j.sourceAttribute())).append(negate ? " IS NOT NULL" : " IS NULL");
				}
				return "(" + sb + ")";
			}
			return negate ? "1=1" : "1=0";
		}
		Object[] pk = _primaryKeyValuesForObject(value, dest);
		if (pk == null)
			return negate ? "1=1" : "1=0";
		NSArray<EOAttribute> destPKs = dest.primaryKeyAttributes();
		StringBuilder sb = new StringBuilder();
		if (directFK) {
			for (EOJoin j : rel.joins()) {
				int idx = destPKs.indexOfObject(j.destinationAttribute());
				Object v = idx >= 0 && idx < pk.length ? pk[idx] : null;
				if (sb.length() > 0)
					sb.append(" AND ");
				String col = _columnSQL(t.relationshipPath, j.sourceAttribute());
				if (negate)
					sb.append("(").append(col).append(" <> ").append(_bind(v, j.sourceAttribute())).append(" OR ").append(col).append(" IS NULL)");
				else
					sb.append(col).append(" = ").append(_bind(v, j.sourceAttribute()));
			}
		} else {
			String expanded = _expandedKeyPath(relPath);
			for (int i = 0; i < destPKs.count() && i < pk.length; i++) {
				if (sb.length() > 0)
					sb.append(" AND ");
				EOAttribute a = destPKs.objectAtIndex(i);
				sb.append(_columnSQL(expanded, a)).append(negate ? " <> " : " = ").append(_bind(pk[i], a));
			}
		}
		return destPKs.count() > 1 ? "(" + sb + ")" : sb.toString();
	}

	/**
	 * "The value at the key path is one of the values": IN on a column; for a relationship, the
	 * foreign key IN the objects' keys (to-one), or a sub-select of the related rows whose primary
	 * key is IN them (to-many, so that rows without related rows are not lost to a join).
	 */
	public String sqlStringForKeyPathInValues(String keyPath, NSArray values) {
		if (values == null || values.count() == 0)
			return "1=0";
		_KeyPathTarget t = _targetForKeyPath(keyPath);
		if (t.attribute != null)
			return sqlStringForKeyValueQualifier(new EOKeyValueQualifier(keyPath, EOQualifier.QualifierOperatorContains, values));
		EORelationship rel = t.relationship;
		EOEntity dest = rel.destinationEntity();
		NSArray<EOAttribute> destPKs = dest.primaryKeyAttributes();
		if (destPKs.count() != 1)
			return sqlStringForKeyValueQualifier(new EOKeyValueQualifier(keyPath, EOQualifier.QualifierOperatorContains, values));
		NSMutableArray<Object> keys = new NSMutableArray<Object>();
		for (int i = 0; i < values.count(); i++) {
			Object[] pk = _primaryKeyValuesForObject(values.objectAtIndex(i), dest);
			if (pk != null && pk.length == 1 && pk[0] != null)
				keys.addObject(pk[0]);
		}
		if (keys.count() == 0)
			return "1=0";
		if (!rel.isToMany() && !rel.isFlattened() && rel._isToOneToPrimaryKey() && rel.joins().count() == 1) {
			EOJoin j = rel.joins().objectAtIndex(0);
			StringBuilder sb = new StringBuilder(_columnSQL(t.relationshipPath, j.sourceAttribute())).append(" IN (");
			for (int i = 0; i < keys.count(); i++)
				sb.append(i > 0 ? ", " : "").append(_bind(keys.objectAtIndex(i), j.sourceAttribute()));
			return sb.append(')').toString();
		}
		EOQualifier sub = new EOKeyValueQualifier(destPKs.objectAtIndex(0).name(), EOQualifier.QualifierOperatorContains, keys);
		return _existsSubquerySQL(keyPath, sub);
	}

	public String sqlStringForKeyComparisonQualifier(EOKeyComparisonQualifier qualifier) {
		String left = sqlStringForAttributeNamed(qualifier.leftKey());
		String right = sqlStringForAttributeNamed(qualifier.rightKey());
		String op = qualifier.selector().name();
		if (op.equals("isCaseInsensitiveLike"))
			return "UPPER(" + left + ") LIKE UPPER(" + right + ")";
		return left + " " + sqlStringForSelector(qualifier.selector(), "") + " " + right;
	}

	public String sqlStringForConjoinedQualifiers(NSArray qualifiers) {
		return _joinQualifiers(qualifiers, " AND ", "1=1");
	}

	public String sqlStringForDisjoinedQualifiers(NSArray qualifiers) {
		return _joinQualifiers(qualifiers, " OR ", "1=0");
	}

	private String _joinQualifiers(NSArray qualifiers, String op, String empty) {
		NSMutableArray<String> parts = new NSMutableArray<String>();
		for (int i = 0; i < qualifiers.count(); i++) {
			String s = sqlStringForQualifier((EOQualifier) qualifiers.objectAtIndex(i));
			if (s != null && s.length() > 0)
				parts.addObject(s);
		}
		if (parts.count() == 0)
			return empty;
		if (parts.count() == 1)
			return parts.objectAtIndex(0);
		return "(" + parts.componentsJoinedByString(op) + ")";
	}

	public String sqlStringForNegatedQualifier(EOQualifier qualifier) {
		String s = sqlStringForQualifier(qualifier);
		if (s == null || s.length() == 0)
			return "1=0";
		return "NOT (" + s + ")";
	}

	/**
	 * A sub-select of the destination of a to-many or to-one relationship of the root entity:
	 * "EXISTS (SELECT 1 FROM dest WHERE join AND qualifier)", used by qualifiers that test whether
	 * related rows exist.
	 */
	public String _existsSubquerySQL(String relationshipKeyPath, EOQualifier subQualifier) {
		return _relatedRowsSubquerySQL(relationshipKeyPath, subQualifier, 1);
	}

	/**
	 * "EXISTS (sub-select)" for minCount 1 or less, else "(SELECT COUNT(*) ...) &gt;= minCount": the
	 * related rows of the relationship key path that meet the sub-qualifier.
	 */
	public String _relatedRowsSubquerySQL(String relationshipKeyPath, EOQualifier subQualifier, int minCount) {
		_KeyPathTarget t = _targetForKeyPath(relationshipKeyPath);
		if (t.relationship == null)
			throw new IllegalArgumentException(relationshipKeyPath + " of entity " + _entity.name() + " is not a relationship");
		int dot = relationshipKeyPath.lastIndexOf('.');
		String outerPath = dot < 0 ? "" : _expandedKeyPath(relationshipKeyPath.substring(0, dot));
		EORelationship last = (dot < 0 ? _entity : _entity._relationshipForPath(outerPath).destinationEntity()).relationshipNamed(relationshipKeyPath.substring(dot + 1));
		NSArray<EORelationship> rels = last.isFlattened() ? last.componentRelationships() : new NSArray<EORelationship>(last);
		String outerAlias = _useAliases ? _aliasForRelationshipPath(outerPath) : null;
		EOSQLExpression sub;
		try {
			sub = getClass().getConstructor(EOEntity.class).newInstance(rels.lastObject().destinationEntity());
		} catch (Exception e) {
			sub = new EOSQLExpression(rels.lastObject().destinationEntity());
		}
		sub._aliasPrefix = _aliasPrefix + "s" + (_alias++);
		sub._aliasesByRelationshipPath.setObjectForKey(sub._aliasPrefix + "t0", "");
		sub._useAliases = true;
		// the chain of relationships to the destination, joined backwards from the destination
		StringBuilder from = new StringBuilder();
		StringBuilder joins = new StringBuilder();
		String prevAlias = outerAlias;
		for (int i = 0; i < rels.count(); i++) {
			EORelationship r = rels.objectAtIndex(i);
			String alias = i == rels.count() - 1 ? sub._aliasPrefix + "t0" : sub._aliasPrefix + "J" + i;
			if (from.length() > 0)
				from.append(", ");
			from.append(sqlStringForSchemaObjectName(r.destinationEntity().externalName())).append(' ').append(alias);
			for (EOJoin j : r.joins()) {
				if (joins.length() > 0)
					joins.append(" AND ");
				String left = prevAlias == null ? sqlStringForSchemaObjectName(j.sourceAttribute().columnName()) : prevAlias + "." + sqlStringForSchemaObjectName(j.sourceAttribute().columnName());
				joins.append(left).append(" = ").append(alias).append('.').append(sqlStringForSchemaObjectName(j.destinationAttribute().columnName()));
			}
			prevAlias = alias;
		}
		String where = subQualifier == null ? null : sub.sqlStringForQualifier(subQualifier);
		EOQualifier restricting = rels.lastObject().destinationEntity().restrictingQualifier();
		String restrict = restricting == null ? null : sub.sqlStringForQualifier(restricting);
		for (Object o : sub._aliasesByRelationshipPath.allKeys()) {
			String p = (String) o;
			if (p.length() == 0)
				continue;
			EOEntity pe = rels.lastObject().destinationEntity()._relationshipForPath(p).destinationEntity();
			from.append(", ").append(sqlStringForSchemaObjectName(pe.externalName())).append(' ').append(sub._aliasesByRelationshipPath.objectForKey(p));
		}
		StringBuilder sql = new StringBuilder(minCount > 1 ? "(SELECT COUNT(*) FROM " : "EXISTS (SELECT 1 FROM ").append(from).append(" WHERE ").append(joins);
		if (sub._joinClauseString.length() > 0)
			sql.append(" AND ").append(sub._joinClauseString);
		if (restrict != null && restrict.length() > 0)
			sql.append(" AND ").append(restrict);
		if (where != null && where.length() > 0)
			sql.append(" AND ").append(where);
		sql.append(')');
		for (NSDictionary b : sub._bindings)
			addBindVariableDictionary(b);
		if (minCount > 1)
			sql.append(" >= ").append(_bind(Integer.valueOf(minCount), null));
		return sql.toString();
	}

	// Statement preparation

	public void addSelectListAttribute(EOAttribute attribute) {
		String sql = sqlStringForAttribute(attribute);
		appendItemToListString(formatSQLString(sql, attribute.readFormat()), _listString);
	}

	public void addInsertListAttribute(EOAttribute attribute, Object value) {
		appendItemToListString(sqlStringForSchemaObjectName(attribute.columnName()), _listString);
		appendItemToListString(formatSQLString(_bind(value, attribute), attribute.writeFormat()), _valueListString);
	}

	public void addUpdateListAttribute(EOAttribute attribute, Object value) {
		appendItemToListString(sqlStringForSchemaObjectName(attribute.columnName()) + " = " + formatSQLString(_bind(value, attribute), attribute.writeFormat()), _listString);
	}

	public void addOrderByAttributeOrdering(EOSortOrdering ordering) {
		String col;
		try {
			col = sqlStringForAttributeNamed(ordering.key());
		} catch (IllegalArgumentException e) {
			// a sort on a key that is not in the model is done in memory
			return;
		}
		String sel = ordering.selector() == null ? "compareAscending" : ordering.selector().name();
		boolean ci = sel.indexOf("CaseInsensitive") >= 0;
		boolean desc = sel.indexOf("Descending") >= 0;
		String item = (ci ? "UPPER(" + col + ")" : col) + (desc ? " DESC" : " ASC");
		appendItemToListString(item, _orderByString);
	}

	public String lockClause() {
		return "FOR UPDATE";
	}

	public String tableListWithRootEntity(EOEntity entity) {
		if (!_useAliases)
			return sqlStringForSchemaObjectName(entity.valueForSQLExpression(this));
		StringBuffer sb = new StringBuffer(128);
		Enumeration e = _aliasesByRelationshipPath.keyEnumerator();
		NSMutableArray<String> paths = new NSMutableArray<String>();
		while (e.hasMoreElements())
			paths.addObject((String) e.nextElement());
		for (String path : paths) {
			EOEntity pathEntity = path.length() == 0 ? entity : entity._relationshipForPath(path).destinationEntity();
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(sqlStringForSchemaObjectName(pathEntity.valueForSQLExpression(this))).append(' ').append((String) _aliasesByRelationshipPath.objectForKey(path));
		}
		return sb.toString();
	}

	protected EOQualifier _qualifierWithRestriction(EOQualifier qualifier) {
		EOQualifier restricting = _entity == null ? null : _entity.restrictingQualifier();
		if (restricting == null)
			return qualifier;
		if (qualifier == null)
			return restricting;
		return new com.brimemex.eocontrol.EOAndQualifier(new NSArray<EOQualifier>(new EOQualifier[] { restricting, qualifier }));
	}

	public void prepareSelectExpressionWithAttributes(NSArray attributes, boolean lock, EOFetchSpecification fetchSpecification) {
		_useAliases = true;
		for (int i = 0; i < attributes.count(); i++)
			addSelectListAttribute((EOAttribute) attributes.objectAtIndex(i));
		EOQualifier qualifier = _qualifierWithRestriction(fetchSpecification == null ? null : fetchSpecification.qualifier());
		_whereClauseString = qualifier == null ? "" : sqlStringForQualifier(qualifier);
		NSArray orderings = fetchSpecification == null ? null : fetchSpecification.sortOrderings();
		if (orderings != null)
			for (int i = 0; i < orderings.count(); i++)
				addOrderByAttributeOrdering((EOSortOrdering) orderings.objectAtIndex(i));
		String tableList = tableListWithRootEntity(_entity);
		boolean distinct = fetchSpecification != null && fetchSpecification.usesDistinct() && !_hasToManyJoin && _orderByString.length() == 0;
		_statement = assembleSelectStatementWithAttributes(attributes, lock, qualifier, orderings, distinct ? "SELECT DISTINCT " : "SELECT ", listString(), tableList, _whereClauseString, joinClauseString(), orderByString(), lock ? lockClause() : null);
	}

	public String assembleSelectStatementWithAttributes(NSArray attributes, boolean lock, EOQualifier qualifier, NSArray fetchOrder, String selectString, String columnList, String tableList, String whereClause, String joinClause, String orderByClause, String lockClause) {
		StringBuilder sb = new StringBuilder(256);
		sb.append(selectString).append(columnList).append(" FROM ").append(tableList);
		boolean hasJoin = joinClause != null && joinClause.length() > 0;
		boolean hasWhere = whereClause != null && whereClause.length() > 0;
		if (hasJoin || hasWhere) {
			sb.append(" WHERE ");
			if (hasJoin && hasWhere)
				sb.append(joinClause).append(" AND (").append(whereClause).append(')');
			else
				sb.append(hasJoin ? joinClause : whereClause);
		}
		if (orderByClause != null && orderByClause.length() > 0)
			sb.append(" ORDER BY ").append(orderByClause);
		if (lockClause != null && lockClause.length() > 0)
			sb.append(' ').append(lockClause);
		return sb.toString();
	}

	public void prepareInsertExpressionWithRow(NSDictionary row) {
		_useAliases = false;
		for (EOAttribute a : _entity.attributes()) {
			if (a.isFlattened() || a.isDerived() || a.columnName() == null)
				continue;
			if (row.objectForKey(a.name()) == null)
				continue;
			addInsertListAttribute(a, row.objectForKey(a.name()));
		}
		_statement = assembleInsertStatementWithRow(row, tableListWithRootEntity(_entity), listString(), valueList());
	}

	public String assembleInsertStatementWithRow(NSDictionary row, String tableList, String columnList, String valueList) {
		return "INSERT INTO " + tableList + "(" + columnList + ") VALUES (" + valueList + ")";
	}

	public void prepareUpdateExpressionWithRow(NSDictionary row, EOQualifier qualifier) {
		_useAliases = false;
		for (EOAttribute a : _entity.attributes()) {
			if (a.isFlattened() || a.isDerived() || a.columnName() == null)
				continue;
			if (row.objectForKey(a.name()) == null)
				continue;
			addUpdateListAttribute(a, row.objectForKey(a.name()));
		}
		_whereClauseString = qualifier == null ? "" : sqlStringForQualifier(qualifier);
		_statement = assembleUpdateStatementWithRow(row, qualifier, tableListWithRootEntity(_entity), listString(), _whereClauseString);
	}

	public String assembleUpdateStatementWithRow(NSDictionary row, EOQualifier qualifier, String tableList, String updateList, String whereClause) {
		return "UPDATE " + tableList + " SET " + updateList + (whereClause == null || whereClause.length() == 0 ? "" : " WHERE " + whereClause);
	}

	public void prepareDeleteExpressionForQualifier(EOQualifier qualifier) {
		_useAliases = false;
		_whereClauseString = qualifier == null ? "" : sqlStringForQualifier(qualifier);
		_statement = assembleDeleteStatementWithQualifier(qualifier, tableListWithRootEntity(_entity), _whereClauseString);
	}

	public String assembleDeleteStatementWithQualifier(EOQualifier qualifier, String tableList, String whereClause) {
		return "DELETE FROM " + tableList + (whereClause == null || whereClause.length() == 0 ? "" : " WHERE " + whereClause);
	}

	// Schema

	private static final java.util.Set<String> _typesWithoutWidth = new java.util.HashSet<String>(java.util.Arrays.asList(
			"INT", "INTEGER", "BIGINT", "SMALLINT", "TINYINT", "MEDIUMINT", "INT2", "INT4", "INT8", "SERIAL", "BIGSERIAL",
			"DATE", "DATETIME", "TIMESTAMP", "TIME", "YEAR", "TEXT", "TINYTEXT", "MEDIUMTEXT", "LONGTEXT", "NTEXT",
			"BLOB", "TINYBLOB", "MEDIUMBLOB", "LONGBLOB", "BYTEA", "CLOB", "NCLOB", "IMAGE", "BOOLEAN", "BOOL", "BIT",
			"DOUBLE", "DOUBLE PRECISION", "FLOAT", "FLOAT4", "FLOAT8", "REAL", "MONEY", "UUID", "JSON", "JSONB",
			"TIMESTAMPTZ", "TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP WITH TIME ZONE", "LONG", "LONG RAW", "XML"));

	private static final java.util.Set<String> _typesWithPrecision = new java.util.HashSet<String>(java.util.Arrays.asList(
			"DECIMAL", "NUMERIC", "NUMBER", "DEC"));

	/** The column type of an attribute, with width or precision and scale where the type takes them. */
	public String columnTypeStringForAttribute(EOAttribute attribute) {
		String type = attribute.externalType();
		if (type == null)
			throw new IllegalStateException("Attribute " + attribute.entity().name() + "." + attribute.name() + " has no external type");
		String upper = type.toUpperCase().trim();
		if (upper.indexOf('(') >= 0 || _typesWithoutWidth.contains(upper))
			return type;
		if (_typesWithPrecision.contains(upper)) {
			if (attribute.precision() > 0)
				return type + "(" + attribute.precision() + "," + attribute.scale() + ")";
			return type;
		}
		if (attribute.width() > 0)
			return type + "(" + attribute.width() + ")";
		return type;
	}

	public String allowsNullClauseForConstraint(boolean allowsNull) {
		// For a column that allows nulls, this stub writes "NULL" into the CREATE clause;
		// WebObjects' EOAccess EOSQLExpression gives an empty string in that case, and gives "NOT
		// NULL" only when nulls are not allowed.
		return allowsNull ? "NULL" : "NOT NULL";
	}

	public void addCreateClauseForAttribute(EOAttribute attribute) {
		String clause = sqlStringForSchemaObjectName(attribute.columnName()) + " " + columnTypeStringForAttribute(attribute);
		String nullClause = allowsNullClauseForConstraint(attribute.allowsNull());
		if (nullClause != null && nullClause.length() > 0)
			clause += " " + nullClause;
		appendItemToListString(clause, _listString);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(getClass().getSimpleName()).append(" \"").append(_statement).append('"');
		if (_bindings.count() > 0) {
			sb.append(" withBindings: ");
			for (int i = 0; i < _bindings.count(); i++) {
				NSDictionary b = _bindings.objectAtIndex(i);
				if (i > 0)
					sb.append(", ");
				sb.append(i + 1).append(':').append(b.objectForKey(BindVariableValueKey)).append('(').append(b.objectForKey(BindVariableNameKey)).append(')');
			}
		}
		return sb.append('>').toString();
	}
}
