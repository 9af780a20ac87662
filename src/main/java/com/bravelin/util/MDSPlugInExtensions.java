package com.bravelin.util;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The per-database hooks that MDSDBUpdater, MDSDatabaseUtils and the importers call through a
 * plug-in's synchronization factory (MDSPlugInExtensionsProvider). Each MDS*PlugIn subclasses it
 * as its PlugInExtensions; the defaults here use standard SQL and the EO_PK_TABLE key counters.
 */
public class MDSPlugInExtensions {

	protected static Logger _logger = LoggerUtils.getLogger(MDSPlugInExtensions.class);

	private final EOAdaptor _adaptor;

	public MDSPlugInExtensions(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	/**
	 * Options for creating the tables of new entities: tables and primary key constraints are
	 * created, foreign key constraints are added later by MDSDBUpdater, and the primary key table
	 * is made by the plug-in's key generation when first needed.
	 */
	public NSDictionary schemaCreationOptions() {
		NSMutableDictionary opts = new NSMutableDictionary();
		opts.setObjectForKey("YES", "createTables");
		opts.setObjectForKey("NO", "dropTables");
		opts.setObjectForKey("NO", "createPrimaryKeySupport");
		opts.setObjectForKey("NO", "dropPrimaryKeySupport");
		opts.setObjectForKey("YES", "primaryKeyConstraints");
		opts.setObjectForKey("NO", "foreignKeyConstraints");
		opts.setObjectForKey("NO", "createDatabase");
		opts.setObjectForKey("NO", "dropDatabase");
		return opts;
	}

	/** Options for adding a column of a new attribute. */
	public NSDictionary columnInsertionOptions() {
		NSMutableDictionary opts = new NSMutableDictionary();
		opts.setObjectForKey("NO", "SchemaSynchronizationForeignKeyConstraintsKey");
		opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeyConstraintsKey");
		opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");
		return opts;
	}

	/**
	 * Options for converting a column's type. "ColumnConversionRequiresIndexInfo" = "YES" makes
	 * MDSDBUpdater read the existing indexes first.
	 */
	public NSDictionary columnConversionOptions() {
		NSMutableDictionary opts = new NSMutableDictionary();
		opts.setObjectForKey("NO", "SchemaSynchronizationForeignKeyConstraintsKey");
		opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeyConstraintsKey");
		opts.setObjectForKey("NO", "SchemaSynchronizationPrimaryKeySupportKey");
		opts.setObjectForKey("NO", "ColumnConversionRequiresIndexInfo");
		return opts;
	}

	/** The model checks of this database; the default checks nothing beyond ModelValidator's own. */
	public ModelValidator.Validator modelValidator() {
		return new ModelValidator.Validator() {
			@Override
			public String name() {
				return _adaptor == null ? "JDBC" : _adaptor.name();
			}
		};
	}

	/** True when the database reports (and keeps) unquoted identifiers in lower case. */
	public boolean reportsLowerCaseIdentifiers() {
		return false;
	}

	/** Checks that the database can be used (version, storage engine); throws when it cannot. */
	public void validateDatabase(EOAdaptorChannel channel) {
	}

	public boolean isForeignKeyConstraintSupported() {
		return true;
	}

	/** Statements run before a schema update (failures are logged and ignored). */
	public NSArray preUpdateInitializationStatements() {
		return NSArray.EmptyArray;
	}

	/** Statements run after a schema update of the given entities (failures are logged and ignored). */
	public NSArray postUpdateInitializationStatements(NSArray<EOEntity> entities) {
		return NSArray.EmptyArray;
	}

	/** Makes the attribute's column accept NULL. */
	public NSArray statementsToMakeColumnNullable(EOAdaptorChannel channel, EOAttribute attribute) {
		EOSQLExpressionFactory factory = adaptor().expressionFactory();
		EOSQLExpression expr = factory.expressionForEntity(attribute.entity());
		String sql = "ALTER TABLE " + expr.sqlStringForSchemaObjectName(attribute.entity().externalName()) + " ALTER COLUMN " + expr.sqlStringForSchemaObjectName(attribute.columnName()) + " DROP NOT NULL";
		return new NSArray(factory.expressionForString(sql));
	}

	/** The upper-cased names of the columns of the entity's table that accept NULL. */
	public NSArray nullableColumnsDetectedForEntity(EOAdaptorChannel adaptorChannel, EOEntity entity) throws SQLException {
		return MDSPlugInUtils.nullableColumnsDetectedForEntity(adaptorChannel, entity, reportsLowerCaseIdentifiers());
	}

	private IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter = new IndexExpressionFactory.ExpressionFormatter() {
		public String expressionForAttribute(EOAttribute attribute) {
			String table = attribute.entity().externalName();
			String indexName = table + "_" + attribute.columnName();
			if (indexName.length() > 30) {
				indexName = indexName.substring(0, 30);
			}
			return "CREATE INDEX " + indexName + " ON " + table + " (" + attribute.columnName() + ")";
		}
	};

	/** Index statements for the foreign key columns of a relationship. */
	public NSArray indexStatementsForRelationship(EORelationship relationship) {
		return IndexExpressionFactory.indexStatementsForRelationship(adaptor(), relationship, _indexExpressionFormatter);
	}

	/** Index statement for an attribute tagged with index = 1 in its user info. */
	public NSArray indexStatementsForAttribute(EOAttribute attribute) {
		return IndexExpressionFactory.indexStatementsForAttribute(adaptor(), attribute, _indexExpressionFormatter);
	}

	/**
	 * Sets the entity's counter in EO_PK_TABLE to the largest key in its table, adding the row when
	 * it is missing. Failures are logged.
	 */
	public void updatePrimaryKeyGeneratorForEntity(EOAdaptorChannel adaptorChannel, String entityName) {
		EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
		if (entity.primaryKeyAttributes().count() != 1) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to update compound primary key.");
		}
		EOAttribute pk = entity.primaryKeyAttributes().objectAtIndex(0);
		EOSQLExpressionFactory factory = adaptor().expressionFactory();
		String name = entity.primaryKeyRootName();
		try {
			EOSQLExpression max = factory.expressionForString("SELECT MAX(" + pk.columnName() + ") AS MAXPK FROM " + entity.externalName());
			adaptorChannel.evaluateExpression(max);
			NSDictionary row = adaptorChannel.fetchRow();
			adaptorChannel.cancelFetch();
			Object maxValue = row == null ? null : row.allValues().objectAtIndex(0);
			Integer value = Integer.valueOf(maxValue instanceof Number ? ((Number) maxValue).intValue() : 0);

			EOSQLExpression update = factory.expressionForString("UPDATE EO_PK_TABLE SET PK = ? WHERE NAME = ?");
			update.addBindVariableDictionary(update.bindVariableDictionaryForAttribute(null, value));
			update.addBindVariableDictionary(update.bindVariableDictionaryForAttribute(null, name));
			adaptorChannel.evaluateExpression(update);

			EOSQLExpression count = factory.expressionForString("SELECT COUNT(*) AS CNT FROM EO_PK_TABLE WHERE NAME = ?");
			count.addBindVariableDictionary(count.bindVariableDictionaryForAttribute(null, name));
			adaptorChannel.evaluateExpression(count);
			NSDictionary countRow = adaptorChannel.fetchRow();
			adaptorChannel.cancelFetch();
			Object n = countRow == null ? null : countRow.allValues().objectAtIndex(0);
			if (!(n instanceof Number) || ((Number) n).intValue() == 0) {
				EOSQLExpression insert = factory.expressionForString("INSERT INTO EO_PK_TABLE (NAME, PK) VALUES (?, ?)");
				insert.addBindVariableDictionary(insert.bindVariableDictionaryForAttribute(null, name));
				insert.addBindVariableDictionary(insert.bindVariableDictionaryForAttribute(null, value));
				adaptorChannel.evaluateExpression(insert);
			}
		} catch (RuntimeException e) {
			_logger.error("Could not update the primary key counter of " + entityName + ": " + e, e);
		} finally {
			adaptorChannel.cancelFetch();
		}
	}
}
