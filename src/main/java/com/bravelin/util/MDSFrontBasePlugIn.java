/*
 * Adapts the JDBC adaptor to FrontBase. The plug-in supplies JDBC info from a plist, its
 * expression class and a synchronization factory, and hands out primary keys by reading the root
 * table's counter once per key. The factory lazily builds a PlugInExtensions and uses it for
 * relationship index statements, while it writes foreign key and column type changes itself as SQL
 * strings. PlugInExtensions replaces the MDSPlugInExtensions defaults with quoted-name SQL, a
 * column-name length check, and a counter reset that reads the key column's MAX before issuing SET
 * UNIQUE. Every table and column name in generated SQL goes through quoted(), so names are matched
 * with their case as the model writes them.
 */
package com.bravelin.util;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.eoaccess.EOSchemaSynchronization;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation._NSUtilities;
import com.brimemex.jdbcadaptor.JDBCAdaptor;
import com.brimemex.jdbcadaptor.JDBCAdaptorException;
import com.brimemex.jdbcadaptor.JDBCAdaptorPackageAccessor;
import com.brimemex.jdbcadaptor.JDBCChannel;
import com.brimemex.jdbcadaptor._FrontBasePlugIn;


import org.apache.log4j.Logger;

/**
 * JDBC plug-in for FrontBase, the default vendor of the connection settings. Names are double
 * quoted; new primary keys come from each table's UNIQUE counter (which FrontBaseUniqueUpdater
 * resets with "set unique=N for T"), not from EO_PK_TABLE.
 */
public class MDSFrontBasePlugIn extends _FrontBasePlugIn {

	protected static Logger _logger = LoggerUtils.getLogger(MDSFrontBasePlugIn.class);

	// Maximum identifier length for FrontBase.
	public static int MAX_IDENTIFIER_LENGTH = 128;

	public MDSFrontBasePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	@Override
	public NSDictionary jdbcInfo() {
		// The type and driver details come from a plist resource read by MDSDatabaseUtils, not
		// from the server.
		return MDSDatabaseUtils.jdbcInfoForPlugIn(this, "models/JDBCInfoFrontBase.plist");
	}

	/**
	 * Delimits an identifier, so Person becomes "Person" and is matched with its exact case.
	 */
	private static String quoted(String name) {
		return "\"" + name + "\"";
	}

	/**
	 * One "SELECT UNIQUE FROM" the root entity's table per key; FrontBase hands out the next value
	 * of the table's counter each time. Returns null when the entity has no single numeric key or
	 * the counter cannot be read.
	 */
	@Override
	public NSArray newPrimaryKeys(int count, EOEntity entity, JDBCChannel channel) {
		NSArray primaryKeyAttributes = entity.primaryKeyAttributes();
		// Compound keys yield null here, and non-numeric keys yield null just below.
		if (primaryKeyAttributes.count() != 1) {
			return null;
		}
		EOAttribute primAttribute = (EOAttribute) primaryKeyAttributes.objectAtIndex(0);
		if (primAttribute.adaptorValueType() != EOAttribute.AdaptorNumberType) {
			return null;
		}
		// Walks to the topmost parent, so every entity of an inheritance tree draws keys from the
		// root table's counter.
		EOEntity root = entity;
		while (root.parentEntity() != null) {
			root = root.parentEntity();
		}
		NSMutableArray pks = new NSMutableArray(count);
		try {
			for (int i = 0; i < count; i++) {
				// One query per key: a count of 3 runs three SELECTs and yields three
				// dictionaries, while a count of 0 yields an empty array.
				channel.evaluateExpression(expressionFactory().expressionForString("SELECT UNIQUE FROM " + quoted(root.externalName())));
				NSArray row = JDBCAdaptorPackageAccessor.JDBCChannel_fetchOrderedRow(channel, false);
				// Closes the result before the next SELECT is issued on the same channel.
				channel.cancelFetch();
				// A missing row or a NULL counter abandons the whole batch, and keys already read
				// are discarded with it.
				if (row == null || row.objectAtIndex(0) == NSKeyValueCoding.NullValue) {
					return null;
				}
				// Each key is stored as an Integer under the attribute's name, e.g. {id = 42}.
				int value = ((Number) row.objectAtIndex(0)).intValue();
				pks.addObject(new NSDictionary(_NSUtilities.IntegerForInt(value), primAttribute.name()));
			}
		} catch (JDBCAdaptorException e) {
			_logger.error("Unable to get primary keys for " + root.name() + ": " + e, e);
			// Cancels here too, so the caller does not get the channel back in the middle of a
			// fetch.
			channel.cancelFetch();
			return null;
		}
		return pks;
	}

	@Override
	public Class defaultExpressionClass() {
		return MDSFrontBaseExpression.class;
	}

	@Override
	public EOSynchronizationFactory createSynchronizationFactory() {
		// Each call builds a new factory, and each factory keeps its own lazily created
		// extensions.
		return new MDSFrontBaseSynchronizationFactory(adaptor());
	}

	/**
	 * Inherits all SQL generation from the FrontBase expression; it gives defaultExpressionClass
	 * and the counter reset below a concrete class to instantiate.
	 */
	public static class MDSFrontBaseExpression extends _FrontBasePlugIn.FrontbaseExpression {
		public MDSFrontBaseExpression(EOEntity entity) {
			super(entity);
		}
	}

	public class PlugInExtensions extends MDSPlugInExtensions {

		public PlugInExtensions(EOAdaptor adaptor) {
			super(adaptor);
		}

		@Override
		public ModelValidator.Validator modelValidator() {
			return new ModelValidator.Validator() {
				@Override
				public String name() {
					return "FrontBase";
				}

				@Override
				public String subprotocol() {
					return "FrontBase";
				}

				@Override
				public void validateAttribute(EOAttribute attribute) throws IllegalStateException {
					// Only the column name is checked: 128 characters pass, 129 throw, and a null
					// column name is skipped.
					if (attribute.columnName() != null && attribute.columnName().length() > MAX_IDENTIFIER_LENGTH) {
						throw new IllegalStateException("Column name exceeds FrontBase max of " + MAX_IDENTIFIER_LENGTH + " characters.");
					}
				}
			};
		}

		@Override
		public NSArray statementsToMakeColumnNullable(EOAdaptorChannel adaptorChannel, EOAttribute attribute) {
			EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
			// Same statement as the default, but names are quoted here instead of by the
			// expression.
			String sqlStr = "ALTER TABLE " + quoted(attribute.entity().externalName()) + " ALTER COLUMN " + quoted(attribute.columnName()) + " DROP NOT NULL";
			return new NSArray(expFactory.expressionForString(sqlStr));
		}

		private IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter =
				new IndexExpressionFactory.ExpressionFormatter() {
					public String expressionForAttribute(EOAttribute attribute) {
						String table = attribute.entity().externalName();
						String column = attribute.columnName();
						// No index name is given, so no cut to a length limit is needed, unlike
						// the default formatter's 30-character name.
						return "CREATE INDEX ON " + quoted(table) + " (" + quoted(column) + ")";
					}
				};

		@Override
		public NSArray indexStatementsForRelationship(EORelationship relationship) {
			return IndexExpressionFactory.indexStatementsForRelationship(adaptor(), relationship, _indexExpressionFormatter);
		}

		@Override
		public NSArray indexStatementsForAttribute(EOAttribute attribute) {
			return IndexExpressionFactory.indexStatementsForAttribute(adaptor(), attribute, _indexExpressionFormatter);
		}

		/**
		 * Sets the table's UNIQUE counter to one past the largest key in it.
		 */
		@Override
		public void updatePrimaryKeyGeneratorForEntity(EOAdaptorChannel adaptorChannel, String entityName) {
			EOEntity entity = MDSDatabaseUtils.entityForEntityNamed(entityName);
			// Unlike the default, this does not check for a single key; only the first key
			// attribute is used.
			EOAttribute pk = entity.primaryKeyAttributes().objectAtIndex(0);
			adaptorChannel.evaluateExpression(adaptor().expressionFactory().expressionForString(
					"SELECT MAX(" + quoted(pk.columnName()) + ") FROM " + quoted(entity.externalName())));
			NSArray row = JDBCAdaptorPackageAccessor.JDBCChannel_fetchOrderedRow((JDBCChannel) adaptorChannel, false);
			adaptorChannel.cancelFetch();
			Object maxObject = row == null ? null : row.objectAtIndex(0);
			// An empty table gives a NULL MAX, so max is 0 and the counter is set to 1; with keys
			// up to 57 it becomes 58.
			int max = maxObject instanceof Number ? ((Number) maxObject).intValue() : 0;
			String sqlStr = "SET UNIQUE = " + (max + 1) + " FOR " + quoted(entity.externalName());
			EOSQLExpression sqlExpr = new MDSFrontBaseExpression(entity);
			sqlExpr.setStatement(sqlStr);
			// The statement is run through a fresh expression for the entity rather than a factory
			// string.
			MDSDatabaseUtils.executeSQLStatementsUsingAdaptorChannel(new NSArray(sqlExpr), false, adaptorChannel);
		}
	}

	public class MDSFrontBaseSynchronizationFactory extends _FrontBasePlugIn.FrontbaseSynchronizationFactory implements MDSPlugInExtensionsProvider {

		private MDSPlugInExtensions _plugInExtensions;

		public MDSFrontBaseSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}

		/**
		 * Created on first use and then reused for the life of this factory.
		 */
		public MDSPlugInExtensions plugInExtensions() {
			if (_plugInExtensions == null) {
				_plugInExtensions = new PlugInExtensions(adaptor());
			}
			return _plugInExtensions;
		}

		/**
		 * Only to-one relationships get a constraint (deferred to the end of the transaction), and
		 * every relationship gets an index on its source columns.
		 */
		@Override
		public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
			NSMutableArray statements = new NSMutableArray();
			// To-many and flattened relationships, or those with no source attributes, get no
			// constraint; only the first source and destination attribute pair is used.
			if (!relationship.isToMany() && !relationship.isFlattened() && relationship.sourceAttributes().count() > 0) {
				// E.g. table ORDERS and relationship customer give ORDERS_customer_FK, which is
				// then quoted whole; its length is not checked here.
				String constraint = relationship.entity().externalName() + "_" + relationship.name() + "_FK";
				String sql = "ALTER TABLE " + quoted(relationship.entity().externalName()) + " ADD CONSTRAINT " + quoted(constraint) +
						" FOREIGN KEY (" + quoted(relationship.sourceAttributes().objectAtIndex(0).columnName()) + ") REFERENCES " +
						quoted(relationship.destinationEntity().externalName()) + " (" + quoted(relationship.destinationAttributes().objectAtIndex(0).columnName()) + ")" +
						" DEFERRABLE INITIALLY DEFERRED";
				statements.addObject(_expressionForString(sql));
			}
			// Index statements follow the constraint and are added for every relationship, to-many
			// included.
			statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship(relationship));
			return statements;
		}

		/**
		 * Widens VARCHAR and CHAR columns and changes DECIMAL precision; returns null when nothing
		 * changes, and refuses a change of type.
		 */
		@Override
		public NSArray statementsToConvertColumnType(
				String columnName,
				String tableName,
				EOSchemaSynchronization.ColumnTypes type,
				EOSchemaSynchronization.ColumnTypes newType,
				NSDictionary allowedOperations) {
			// The names are compared ignoring case, so varchar to VARCHAR counts as the same type;
			// any other difference throws before SQL is built.
			if (!type.name().equalsIgnoreCase(newType.name())) {
				throw new RuntimeException("WARNING: Conversion from type '" + type.name() + "' to '" + newType.name() + "' in column '" + columnName + "' of table '" + tableName + "' is not supported by MDSFrontBasePlugIn.");
			}
			String newTypeString = null;
			// Any width difference, narrowing included, produces a statement: VARCHAR(50) to
			// VARCHAR(100) gives VARCHAR(100).
			if ((newType.name().equalsIgnoreCase("VARCHAR") || newType.name().equalsIgnoreCase("CHAR")) && newType.width() != type.width()) {
				newTypeString = newType.name() + "(" + newType.width() + ")";
			} else if (newType.name().equalsIgnoreCase("DECIMAL") && (newType.precision() != type.precision() || newType.scale() != type.scale())) {
				newTypeString = newType.name() + "(" + newType.precision() + "," + newType.scale() + ")";
			}
			// Same type with unchanged size, or a type other than these three, needs no statement.
			if (newTypeString == null) {
				return null;
			}
			// E.g. ALTER COLUMN "ORDERS"."TOTAL" TO DECIMAL(12,4).
			return new NSArray(_expressionForString("ALTER COLUMN " + quoted(tableName) + "." + quoted(columnName) + " TO " + newTypeString));
		}
	}
}
