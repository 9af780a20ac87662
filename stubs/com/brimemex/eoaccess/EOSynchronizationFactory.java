/* Stand-in for WebObjects' EOAccess EOSynchronizationFactory (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.util.LinkedHashMap;
import java.util.Map;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/**
 * Writes the DDL for a model: CREATE TABLE per entity group (entities sharing a table), primary
 * key constraints, foreign key constraints, the primary key support table, added columns and
 * column type conversions. The options dictionary keys are createTables, dropTables,
 * createPrimaryKeySupport, dropPrimaryKeySupport, primaryKeyConstraints, foreignKeyConstraints.
 */
public class EOSynchronizationFactory implements EOSchemaSynchronization {
	public static final String CreateTablesKey = "createTables";
	public static final String DropTablesKey = "dropTables";
	public static final String CreatePrimaryKeySupportKey = "createPrimaryKeySupport";
	public static final String DropPrimaryKeySupportKey = "dropPrimaryKeySupport";
	public static final String PrimaryKeyConstraintsKey = "primaryKeyConstraints";
	public static final String ForeignKeyConstraintsKey = "foreignKeyConstraints";
	public static final String CreateDatabaseKey = "createDatabase";
	public static final String DropDatabaseKey = "dropDatabase";

	private final EOAdaptor _adaptor;

	public EOSynchronizationFactory(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	public boolean supportsSchemaSynchronization() {
		return true;
	}

	protected EOSQLExpressionFactory _expressionFactory() {
		return _adaptor.expressionFactory();
	}

	public EOSQLExpression _expressionForString(String sql) {
		return _expressionFactory().expressionForString(sql);
	}

	public EOSQLExpression _expressionForEntity(EOEntity entity) {
		return _expressionFactory().createExpressionWithEntity(entity);
	}

	private static boolean _option(NSDictionary options, String key, boolean dflt) {
		Object v = options == null ? null : options.objectForKey(key);
		if (v == null)
			return dflt;
		String s = v.toString();
		return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("true") || s.equals("1");
	}

	/**
	 * Groups entities by table: each group is the entities sharing one external name, taken from
	 * the given entities and the other entities of their models.
	 */
	public NSArray entityGroupsForEntities(NSArray entities) {
		Map<String, NSMutableArray<EOEntity>> groups = new LinkedHashMap<String, NSMutableArray<EOEntity>>();
		for (int i = 0; i < entities.count(); i++) {
			EOEntity e = (EOEntity) entities.objectAtIndex(i);
			if (e.externalName() == null || e.externalName().length() == 0)
				continue;
			String key = e.externalName().toUpperCase();
			if (!groups.containsKey(key)) {
				NSMutableArray<EOEntity> g = new NSMutableArray<EOEntity>();
				g.addObject(e);
				groups.put(key, g);
			} else if (!groups.get(key).containsObject(e)) {
				groups.get(key).addObject(e);
			}
		}
		for (Map.Entry<String, NSMutableArray<EOEntity>> g : groups.entrySet()) {
			EOModel model = g.getValue().objectAtIndex(0).model();
			EOModelGroup mg = model == null ? null : model.modelGroup();
			NSArray<EOModel> models = mg != null ? mg.models() : (model != null ? new NSArray<EOModel>(model) : new NSArray<EOModel>());
			for (EOModel m : models)
				for (EOEntity e : m.entities())
					if (e.externalName() != null && e.externalName().toUpperCase().equals(g.getKey()) && !g.getValue().containsObject(e))
						g.getValue().addObject(e);
		}
		NSMutableArray result = new NSMutableArray();
		for (NSMutableArray<EOEntity> g : groups.values())
			result.addObject(g);
		return result;
	}

	/**
	 * This stub ignores the createDatabase and dropDatabase options even though it declares their
	 * keys, whereas the WebObjects method also adds database creation and drop statements when
	 * they are set.
	 */
	public NSArray schemaCreationStatementsForEntities(NSArray entities, NSDictionary options) {
		NSMutableArray result = new NSMutableArray();
		NSArray groups = entityGroupsForEntities(entities);
		if (_option(options, DropTablesKey, false))
			result.addObjectsFromArray(dropTableStatementsForEntityGroups(groups));
		if (_option(options, DropPrimaryKeySupportKey, false))
			result.addObjectsFromArray(dropPrimaryKeySupportStatementsForEntityGroups(groups));
		if (_option(options, CreateTablesKey, true))
			result.addObjectsFromArray(createTableStatementsForEntityGroups(groups));
		if (_option(options, CreatePrimaryKeySupportKey, false))
			result.addObjectsFromArray(primaryKeySupportStatementsForEntityGroups(groups));
		if (_option(options, PrimaryKeyConstraintsKey, true))
			result.addObjectsFromArray(primaryKeyConstraintStatementsForEntityGroups(groups));
		if (_option(options, ForeignKeyConstraintsKey, false))
			result.addObjectsFromArray(foreignKeyConstraintStatementsForEntityGroups(groups));
		return result;
	}

	public NSArray createTableStatementsForEntityGroups(NSArray groups) {
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < groups.count(); i++) {
			NSArray s = createTableStatementsForEntityGroup((NSArray) groups.objectAtIndex(i));
			if (s != null)
				result.addObjectsFromArray(s);
		}
		return result;
	}

	/** One CREATE TABLE with a column for each distinct column name of the group's attributes. */
	public NSArray createTableStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0)
			return NSArray.EmptyArray;
		EOEntity first = (EOEntity) entityGroup.objectAtIndex(0);
		EOSQLExpression expression = _expressionForEntity(first);
		NSMutableArray<String> columns = new NSMutableArray<String>();
		for (int i = 0; i < entityGroup.count(); i++) {
			EOEntity e = (EOEntity) entityGroup.objectAtIndex(i);
			for (EOAttribute a : e.attributes()) {
				if (a.isDerived() || a.isFlattened())
					continue;
				String col = a.columnName();
				if (col == null || col.length() == 0 || columns.containsObject(col.toUpperCase()))
					continue;
				columns.addObject(col.toUpperCase());
				expression.addCreateClauseForAttribute(a);
			}
		}
		expression.setStatement("CREATE TABLE " + expression.sqlStringForSchemaObjectName(first.externalName()) + " (" + expression.listString() + ")");
		return new NSArray(expression);
	}

	public NSArray dropTableStatementsForEntityGroups(NSArray groups) {
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < groups.count(); i++) {
			NSArray s = dropTableStatementsForEntityGroup((NSArray) groups.objectAtIndex(i));
			if (s != null)
				result.addObjectsFromArray(s);
		}
		return result;
	}

	public NSArray dropTableStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0)
			return NSArray.EmptyArray;
		return new NSArray(_expressionForString("DROP TABLE " + ((EOEntity) entityGroup.objectAtIndex(0)).externalName()));
	}

	public NSArray primaryKeySupportStatementsForEntityGroups(NSArray groups) {
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < groups.count(); i++) {
			NSArray s = primaryKeySupportStatementsForEntityGroup((NSArray) groups.objectAtIndex(i));
			if (s != null)
				for (int k = 0; k < s.count(); k++) {
					EOSQLExpression e = (EOSQLExpression) s.objectAtIndex(k);
					boolean dup = false;
					for (int m = 0; m < result.count(); m++)
						if (((EOSQLExpression) result.objectAtIndex(m)).statement().equals(e.statement()))
							dup = true;
					if (!dup)
						result.addObject(e);
				}
		}
		return result;
	}

	/** The primary key table EO_PK_TABLE (NAME, PK) shared by all entities. */
	public NSArray primaryKeySupportStatementsForEntityGroup(NSArray entityGroup) {
		return new NSArray(_expressionForString("CREATE TABLE EO_PK_TABLE (NAME CHAR(40) PRIMARY KEY, PK INT)"));
	}

	public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray groups) {
		return dropPrimaryKeySupportStatementsForEntityGroup(null);
	}

	public NSArray dropPrimaryKeySupportStatementsForEntityGroup(NSArray entityGroup) {
		return new NSArray(_expressionForString("DROP TABLE EO_PK_TABLE"));
	}

	public NSArray primaryKeyConstraintStatementsForEntityGroups(NSArray groups) {
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < groups.count(); i++) {
			NSArray s = primaryKeyConstraintStatementsForEntityGroup((NSArray) groups.objectAtIndex(i));
			if (s != null)
				result.addObjectsFromArray(s);
		}
		return result;
	}

	public NSArray primaryKeyConstraintStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0)
			return NSArray.EmptyArray;
		EOEntity e = (EOEntity) entityGroup.objectAtIndex(0);
		NSArray<EOAttribute> pks = e.primaryKeyAttributes();
		if (pks.count() == 0)
			return NSArray.EmptyArray;
		NSMutableArray<String> cols = new NSMutableArray<String>();
		for (EOAttribute a : pks) {
			if (a.columnName() == null || a.columnName().length() == 0)
				return NSArray.EmptyArray;
			cols.addObject(a.columnName());
		}
		return new NSArray(_expressionForString("ALTER TABLE " + e.externalName() + " ADD PRIMARY KEY (" + cols.componentsJoinedByString(", ") + ")"));
	}

	public NSArray foreignKeyConstraintStatementsForEntityGroups(NSArray groups) {
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < groups.count(); i++) {
			NSArray group = (NSArray) groups.objectAtIndex(i);
			for (int k = 0; k < group.count(); k++) {
				EOEntity e = (EOEntity) group.objectAtIndex(k);
				for (EORelationship r : e.relationships()) {
					if (!_isForeignKeyRelationship(r))
						continue;
					// a relationship inherited by a sub-entity sharing the table is written once
					if (k > 0 && e.parentEntity() != null && e.parentEntity().relationshipNamed(r.name()) != null)
						continue;
					NSArray s = foreignKeyConstraintStatementsForRelationship(r);
					if (s != null)
						result.addObjectsFromArray(s);
				}
			}
		}
		return result;
	}

	/** A to-one relationship from foreign key columns to the primary key of a table of the model. */
	protected boolean _isForeignKeyRelationship(EORelationship r) {
		if (r.isToMany() || r.isFlattened())
			return false;
		EOEntity dest = r.destinationEntity();
		if (dest == null || dest.externalName() == null || r.entity().externalName() == null)
			return false;
		if (!r._isToOneToPrimaryKey())
			return false;
		// a join from the primary key to a primary key is not a foreign key
		for (EOAttribute a : r.sourceAttributes())
			if (r.entity().primaryKeyAttributes().containsObject(a))
				return false;
		return true;
	}

	public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
		if (!_isForeignKeyRelationship(relationship))
			return NSArray.EmptyArray;
		NSMutableArray<String> src = new NSMutableArray<String>();
		NSMutableArray<String> dst = new NSMutableArray<String>();
		for (EOJoin j : relationship.joins()) {
			src.addObject(j.sourceAttribute().columnName());
			dst.addObject(j.destinationAttribute().columnName());
		}
		String name = relationship.entity().externalName() + "_" + relationship.name() + "_FK";
		return new NSArray(_expressionForString("ALTER TABLE " + relationship.entity().externalName() + " ADD CONSTRAINT " + name + " FOREIGN KEY (" + src.componentsJoinedByString(", ") + ") REFERENCES " + relationship.destinationEntity().externalName() + " (" + dst.componentsJoinedByString(", ") + ")"));
	}

	/** ALTER TABLE ... ADD column (nullable, so that existing rows stay valid). */
	public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options) {
		EOSQLExpression e = _expressionForEntity(attribute.entity());
		String type = e.columnTypeStringForAttribute(attribute);
		e.setStatement("ALTER TABLE " + e.sqlStringForSchemaObjectName(attribute.entity().externalName()) + " ADD " + e.sqlStringForSchemaObjectName(attribute.columnName()) + " " + type + " " + e.allowsNullClauseForConstraint(true));
		return new NSArray(e);
	}

	/** Widens a column of the same type; any other change of type is refused. */
	public NSArray statementsToConvertColumnType(String columnName, String tableName, ColumnTypes type, ColumnTypes newType, NSDictionary options) {
		if (type.name().equalsIgnoreCase(newType.name()) && type.width() == newType.width() && type.scale() == newType.scale() && type.precision() == newType.precision())
			return NSArray.EmptyArray;
		if (!type.name().equalsIgnoreCase(newType.name()))
			throw new IllegalArgumentException("Conversion of column " + tableName + "." + columnName + " from " + type.name() + " to " + newType.name() + " is not supported");
		String t = newType.name();
		if (newType.precision() > 0)
			t += "(" + newType.precision() + "," + newType.scale() + ")";
		else if (newType.width() > 0)
			t += "(" + newType.width() + ")";
		return new NSArray(_expressionForString("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + t));
	}

	public NSArray statementsToRenameTableNamed(String tableName, String newName, NSDictionary options) {
		return new NSArray(_expressionForString("ALTER TABLE " + tableName + " RENAME TO " + newName));
	}

	public NSArray _statementsToDropPrimaryKeyConstraintsOnTableNamed(String tableName) {
		return new NSArray(_expressionForString("ALTER TABLE " + tableName + " DROP PRIMARY KEY"));
	}
}
