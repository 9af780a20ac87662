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
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.jdbcadaptor.JDBCAdaptor;
import com.brimemex.jdbcadaptor.JDBCExpression;
import com.brimemex.jdbcadaptor.JDBCExpressionFactory;
import com.brimemex.jdbcadaptor.JDBCPlugIn;

import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * JDBC plug-in for PostgreSQL. Identifiers are written unquoted, so PostgreSQL keeps and reports
 * them in lower case; keys come from EO_PK_TABLE; column types are changed with ALTER COLUMN ...
 * TYPE.
 */
public class MDSPostgreSQLPlugIn extends JDBCPlugIn {

	protected static Logger _logger = LoggerUtils.getLogger(MDSPostgreSQLPlugIn.class);

	// Maximum identifier length for PostgreSQL.
	public static int MAX_IDENTIFIER_LENGTH = 63;

	/**
	 * Source table, relationship name and "_FK" joined by underscores, as for MySQL.
	 */
	public static String _fkConstraintNameForRelationship(EORelationship relationship) {
		return relationship.entity().externalName() + "_" + relationship.name() + "_FK";
	}

	public MDSPostgreSQLPlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	@Override
	public String defaultDriverName() {
		return "org.postgresql.Driver";
	}

	@Override
	public String databaseProductName() {
		return "PostgreSQL";
	}

	/**
	 * Strings are sent untyped, so that PostgreSQL converts them to the column's type as the other
	 * databases do.
	 */
	@Override
	public String connectionURL() {
		String url = super.connectionURL();
		if (url != null && url.indexOf("stringtype=") < 0) {
			url += (url.indexOf("?") > 0 ? "&" : "?") + "stringtype=unspecified";
		}
		return url;
	}

	@Override
	public String schemaName() {
		return "public";
	}

	@Override
	public NSDictionary jdbcInfo() {
		return MDSDatabaseUtils.jdbcInfoForPlugIn(this, "models/JDBCInfoPostgreSQL.plist");
	}

	/**
	 * Unquoted column labels come back in lower case; they are keyed in upper case, as the raw SQL
	 * of the code reads them (e.g. "MAXVAL").
	 */
	@Override
	public String _rawRowKeyForColumnLabel(String label) {
		if (label != null && label.equals(label.toLowerCase())) {
			return label.toUpperCase();
		}
		return label;
	}

	@Override
	public String _externalTypeForJDBCType(int jdbcType) {
		switch (jdbcType) {
		case Types.INTEGER: return "INTEGER";
		case Types.TIMESTAMP: return "TIMESTAMP";
		case Types.CLOB: return "TEXT";
		case Types.BLOB: return "BYTEA";
		case Types.DOUBLE: return "DOUBLE PRECISION";
		default: return super._externalTypeForJDBCType(jdbcType);
		}
	}

	@Override
	public String _describedTypeName(String typeName, int sqlType) {
		return canonicalTypeName(typeName);
	}

	@Override
	public boolean _typeTakesWidth(String typeName, int sqlType) {
		String t = canonicalTypeName(typeName);
		return "VARCHAR".equals(t) || "CHAR".equals(t) || "TEXT".equals(t) || "BYTEA".equals(t);
	}

	@Override
	public boolean _typeTakesPrecision(String typeName, int sqlType) {
		return "NUMERIC".equals(canonicalTypeName(typeName));
	}

	/**
	 * One name for each of PostgreSQL's spellings of a type: int4 and int are INTEGER, bpchar is
	 * CHAR, float8 is DOUBLE PRECISION, and so on.
	 */
	public static String canonicalTypeName(String typeName) {
		if (typeName == null) {
			return null;
		}
		String t = typeName.trim().toUpperCase();
		int paren = t.indexOf('(');
		if (paren > 0) {
			t = t.substring(0, paren).trim();
		}
		if (t.equals("INT4") || t.equals("INT") || t.equals("SERIAL") || t.equals("SERIAL4")) return "INTEGER";
		if (t.equals("INT8") || t.equals("BIGSERIAL") || t.equals("SERIAL8")) return "BIGINT";
		if (t.equals("INT2")) return "SMALLINT";
		if (t.equals("FLOAT8") || t.equals("DOUBLE")) return "DOUBLE PRECISION";
		if (t.equals("FLOAT4")) return "REAL";
		if (t.equals("BOOL")) return "BOOLEAN";
		if (t.equals("BPCHAR") || t.equals("CHARACTER")) return "CHAR";
		if (t.equals("CHARACTER VARYING")) return "VARCHAR";
		if (t.equals("DECIMAL")) return "NUMERIC";
		if (t.equals("TIMESTAMP WITHOUT TIME ZONE") || t.equals("DATETIME")) return "TIMESTAMP";
		if (t.equals("TIMESTAMP WITH TIME ZONE")) return "TIMESTAMPTZ";
		return t;
	}

	@Override
	public Class defaultExpressionClass() {
		return MDSPostgreSQLExpression.class;
	}

	@Override
	public EOSQLExpressionFactory createExpressionFactory() {
		return new JDBCExpressionFactory(adaptor());
	}

	@Override
	public EOSynchronizationFactory createSynchronizationFactory() {
		return new MDSPostgreSQLSynchronizationFactory(adaptor());
	}

	public static class MDSPostgreSQLExpression extends JDBCExpression {
		public MDSPostgreSQLExpression(EOEntity entity) {
			super(entity);
		}

		/**
		 * Identifiers are not quoted, so they fold to lower case on both creation and use.
		 */
		@Override
		public String externalNameQuoteCharacter() {
			return "";
		}
	}

	public class PlugInExtensions extends MDSPlugInExtensions {

		public PlugInExtensions(EOAdaptor adaptor) {
			super(adaptor);
		}

		/**
		 * Tables, primary key constraints and foreign key constraints are created; the primary key
		 * table is made by newPrimaryKeys when first needed.
		 */
		@Override
		public NSDictionary schemaCreationOptions() {
			NSMutableDictionary opts = new NSMutableDictionary();
			opts.setObjectForKey("YES", "createTables");
			opts.setObjectForKey("NO", "dropTables");
			opts.setObjectForKey("NO", "createPrimaryKeySupport");
			opts.setObjectForKey("NO", "dropPrimaryKeySupport");
			opts.setObjectForKey("YES", "primaryKeyConstraints");
			opts.setObjectForKey("YES", "foreignKeyConstraints");
			opts.setObjectForKey("NO", "createDatabase");
			opts.setObjectForKey("NO", "dropDatabase");
			return opts;
		}

		@Override
		public ModelValidator.Validator modelValidator() {
			return new ModelValidator.Validator() {
				@Override
				public String name() {
					return "PostgreSQL";
				}

				@Override
				public String subprotocol() {
					return "postgresql";
				}

				// Each call to modelValidator() builds a new validator, so duplicate detection
				// covers only relationships passed to the same instance.
				private NSMutableDictionary _fkConstraints = new NSMutableDictionary();

				@Override
				public void validateAttribute(EOAttribute attribute) throws IllegalStateException {
					if (attribute.columnName() != null && attribute.columnName().length() > MAX_IDENTIFIER_LENGTH) {
						throw new IllegalStateException("Column name exceeds PostgreSQL max of " + MAX_IDENTIFIER_LENGTH + " characters.");
					}
				}

				@Override
				public void validateRelationship(EORelationship relationship) throws IllegalStateException {
					String constraint = _fkConstraintNameForRelationship(relationship);
					if (constraint.length() > MAX_IDENTIFIER_LENGTH) {
						throw new IllegalStateException("PostgreSQL FK constraint exceeds PostgreSQL max of " + MAX_IDENTIFIER_LENGTH + " characters.");
					}
					String existingConstraint = (String) _fkConstraints.objectForKey(constraint.toLowerCase());
					if (existingConstraint != null) {
						throw new IllegalStateException("PostgreSQL FK constraint '" + constraint + "' duplicates constraint for " + existingConstraint + ".");
					}
					_fkConstraints.setObjectForKey(relationship.entity().name() + "." + relationship.name(), constraint.toLowerCase());
				}
			};
		}

		/** Unquoted identifiers are kept in lower case. */
		@Override
		public boolean reportsLowerCaseIdentifiers() {
			return true;
		}

		/**
		 * Checks that the server is PostgreSQL 8 or later. Any failure is rethrown as a
		 * RuntimeException.
		 */
		@Override
		public void validateDatabase(EOAdaptorChannel channel) {
			String version = null;
			try {
				version = MDSDatabaseUtils.jdbcMetaDataFromAdaptorChannel(channel).getDatabaseProductVersion();
				_logger.info("PostgreSQL server version is '" + version + "'");
			} catch (SQLException e) {
				_logger.error("Error while detecting database server version: " + e, e);
				throw new RuntimeException("Error while detecting database server version: " + e, e);
			}
			if (version == null) {
				throw new RuntimeException("Unable to detect server version.");
			} else if (MDSUtils.compareVersions(version, "8") < 0) {
				throw new RuntimeException("Database must be PostgreSQL 8 or later.");
			}
		}

		@Override
		public NSArray statementsToMakeColumnNullable(EOAdaptorChannel adaptorChannel, EOAttribute attribute) {
			EOSQLExpressionFactory expFactory = adaptor().expressionFactory();
			String sqlStr = "ALTER TABLE " + attribute.entity().externalName() + " ALTER COLUMN " + attribute.columnName() + " DROP NOT NULL";
			return new NSArray(expFactory.expressionForString(sqlStr));
		}

		private IndexExpressionFactory.ExpressionFormatter _indexExpressionFormatter =
				new IndexExpressionFactory.ExpressionFormatter() {
					// Index names are table and column, cut to the identifier limit.
					public String expressionForAttribute(EOAttribute attribute) {
						String table = attribute.entity().externalName();
						String column = attribute.columnName();
						String indexName = table + "_" + column + "_IDX";
						if (indexName.length() > MAX_IDENTIFIER_LENGTH) {
							indexName = indexName.substring(0, MAX_IDENTIFIER_LENGTH);
						}
						return "CREATE INDEX " + indexName + " ON " + table + " (" + column + ")";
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
	}

	public class MDSPostgreSQLSynchronizationFactory extends EOSynchronizationFactory implements MDSPlugInExtensionsProvider {

		private MDSPlugInExtensions _plugInExtensions;

		public MDSPostgreSQLSynchronizationFactory(EOAdaptor adaptor) {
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
		 * Only to-one relationships get a constraint, from the first source and destination join
		 * attributes. An index is added for to-one and to-many relationships alike.
		 */
		@Override
		public NSArray foreignKeyConstraintStatementsForRelationship(EORelationship relationship) {
			NSMutableArray statements = new NSMutableArray();

			if (!relationship.isToMany() && !relationship.isFlattened() && relationship.sourceAttributes().count() > 0) {
				String srcTable = relationship.entity().externalName();
				String srcAttrColumn = relationship.sourceAttributes().objectAtIndex(0).columnName();
				String dstTable = relationship.destinationEntity().externalName();
				String dstAttrColumn = relationship.destinationAttributes().objectAtIndex(0).columnName();
				String constraint = _fkConstraintNameForRelationship(relationship);

				// Deferred, so that rows referring to each other can be inserted in one transaction.
				String sql = "ALTER TABLE " + srcTable + " ADD CONSTRAINT " + constraint +
						" FOREIGN KEY (" + srcAttrColumn + ") REFERENCES " + dstTable + " (" + dstAttrColumn + ")" +
						" DEFERRABLE INITIALLY DEFERRED";
				statements.addObject(_expressionForString(sql));
			}

			statements.addObjectsFromArray(plugInExtensions().indexStatementsForRelationship(relationship));

			return statements;
		}

		/**
		 * The primary key table EO_PK_TABLE (NAME, PK), whatever the entity groups.
		 */
		@Override
		public NSArray primaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
			String pkTableName = ((JDBCAdaptor) adaptor()).plugIn().primaryKeyTableName();
			return new NSArray(_expressionForString("CREATE TABLE " + pkTableName + " (NAME VARCHAR(40) PRIMARY KEY, PK INTEGER)"));
		}

		@Override
		public NSArray dropPrimaryKeySupportStatementsForEntityGroups(NSArray entityGroups) {
			return new NSArray(_expressionForString("DROP TABLE " + ((JDBCAdaptor) adaptor()).plugIn().primaryKeyTableName()));
		}

		@Override
		public NSArray dropTableStatementsForEntityGroup(NSArray entityGroup) {
			if (entityGroup == null) {
				return NSArray.EmptyArray;
			}
			return new NSArray(_expressionForString("DROP TABLE " + ((EOEntity) entityGroup.objectAtIndex(0)).externalName() + " CASCADE"));
		}

		/**
		 * Returns null when no statement is needed: the same type under another spelling (int4 and
		 * integer), or a width that does not apply to the type. VARCHAR and CHAR change width,
		 * NUMERIC precision and scale; a change between types is done with a USING cast.
		 */
		@Override
		public NSArray statementsToConvertColumnType(
				String columnName,
				String tableName,
				EOSchemaSynchronization.ColumnTypes type,
				EOSchemaSynchronization.ColumnTypes newType,
				NSDictionary allowedOperations) {

			String oldName = canonicalTypeName(type.name());
			String newName = canonicalTypeName(newType.name());
			String newTypeString = null;

			if (oldName.equals(newName)) {
				if (("VARCHAR".equals(newName) || "CHAR".equals(newName)) && type.width() != newType.width() && newType.width() > 0) {
					newTypeString = newName + "(" + newType.width() + ")";
				} else if ("NUMERIC".equals(newName) && (type.precision() != newType.precision() || type.scale() != newType.scale()) && newType.precision() > 0) {
					newTypeString = newName + "(" + newType.precision() + "," + newType.scale() + ")";
				}
			} else {
				newTypeString = newName;
				if (("VARCHAR".equals(newName) || "CHAR".equals(newName)) && newType.width() > 0) {
					newTypeString += "(" + newType.width() + ")";
				} else if ("NUMERIC".equals(newName) && newType.precision() > 0) {
					newTypeString += "(" + newType.precision() + "," + newType.scale() + ")";
				}
			}

			if (newTypeString == null) {
				return null;
			}

			String sqlString = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " TYPE " + newTypeString + " USING " + columnName + "::" + newTypeString;
			EOSQLExpression sqlExpr = _expressionForString(sqlString);
			return new NSArray(sqlExpr);
		}
	}
}
