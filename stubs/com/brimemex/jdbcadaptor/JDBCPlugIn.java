/* Stand-in for WebObjects' JDBC adaptor JDBCPlugIn (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * The vendor part of the JDBC adaptor: driver and URL, expression class, expression and schema
 * synchronization factories, type information, value reading, and new primary keys (a counter
 * per root entity in the table EO_PK_TABLE (NAME, PK)).
 */
public class JDBCPlugIn {
	protected JDBCAdaptor _adaptor;

	public JDBCPlugIn(JDBCAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public JDBCAdaptor adaptor() {
		return _adaptor;
	}

	public String defaultDriverName() {
		return null;
	}

	public String driverName() {
		String d = _adaptor.driverName();
		return d != null ? d : defaultDriverName();
	}

	public String databaseProductName() {
		return "JDBC";
	}

	public String connectionURL() {
		return _adaptor.connectionURL();
	}

	public Properties connectionPropertiesForUsername(String username, String password) {
		Properties props = new Properties();
		if (username != null)
			props.put("user", username);
		if (password != null)
			props.put("password", password);
		return props;
	}

	/** The schema searched for tables (null: the connection's default). */
	public String schemaName() {
		return null;
	}

	public Class defaultExpressionClass() {
		return JDBCExpression.class;
	}

	public EOSQLExpressionFactory createExpressionFactory() {
		return new JDBCExpressionFactory(_adaptor);
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new EOSynchronizationFactory(_adaptor);
	}

	public EOSQLExpressionFactory expressionFactory() {
		return _adaptor.expressionFactory();
	}

	public EOSynchronizationFactory synchronizationFactory() {
		return _adaptor.synchronizationFactory();
	}

	/** The type information (typeInfo) of the driver, read from the database. */
	public NSDictionary jdbcInfo() {
		return _jdbcInfoFromServer();
	}

	NSDictionary _jdbcInfoFromServer() {
		NSMutableDictionary info = new NSMutableDictionary();
		NSMutableDictionary typeInfo = new NSMutableDictionary();
		JDBCContext context = (JDBCContext) _adaptor.createAdaptorContext();
		try {
			Connection conn = context.connection();
			DatabaseMetaData md = conn.getMetaData();
			info.setObjectForKey(md.getDatabaseProductName(), "databaseProductName");
			info.setObjectForKey(md.getDatabaseProductVersion(), "databaseProductVersion");
			info.setObjectForKey(md.getDriverName(), "driverName");
			ResultSet rs = md.getTypeInfo();
			try {
				while (rs.next()) {
					String name = rs.getString("TYPE_NAME");
					if (name == null || typeInfo.objectForKey(name) != null)
						continue;
					NSMutableDictionary t = new NSMutableDictionary();
					t.setObjectForKey(String.valueOf(rs.getInt("DATA_TYPE")), "jdbcType");
					t.setObjectForKey(String.valueOf(rs.getInt("PRECISION")), "precision");
					String params = rs.getString("CREATE_PARAMS");
					t.setObjectForKey(params == null || params.length() == 0 ? "0" : String.valueOf(params.split(",").length), "createParams");
					typeInfo.setObjectForKey(t, name);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException("Cannot read the type information", e);
		} finally {
			context.disconnect();
		}
		info.setObjectForKey(typeInfo, "typeInfo");
		return info;
	}

	// Types and values

	public String _externalTypeForJDBCType(int jdbcType) {
		switch (jdbcType) {
		case Types.CHAR: return "CHAR";
		case Types.VARCHAR: return "VARCHAR";
		case Types.INTEGER: return "INTEGER";
		case Types.BIGINT: return "BIGINT";
		case Types.DECIMAL: return "DECIMAL";
		case Types.NUMERIC: return "NUMERIC";
		case Types.TIMESTAMP: return "TIMESTAMP";
		case Types.DATE: return "DATE";
		case Types.DOUBLE: return "DOUBLE";
		case Types.BLOB: return "BLOB";
		case Types.CLOB: return "CLOB";
		default: return null;
		}
	}

	/** The key of a raw row for a column label (the label itself). */
	public String _rawRowKeyForColumnLabel(String label) {
		return label;
	}

	public int _sqlTypeForNull(EOAttribute attribute) {
		return Types.NULL;
	}

	public Object _jdbcValue(Object value) {
		if (value == null)
			return null;
		if (value instanceof com.brimemex.foundation.NSTimestamp)
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time))
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		if (value instanceof com.brimemex.foundation.NSData)
			return ((com.brimemex.foundation.NSData) value).bytes();
		return value;
	}

	/** Reads one column, converted to the attribute's value class when given. */
	public Object _fetchValue(ResultSet rs, int column, EOAttribute attribute) throws SQLException {
		Object v;
		int type = rs.getMetaData().getColumnType(column);
		switch (type) {
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			v = rs.getTimestamp(column);
			break;
		case Types.DATE:
			java.sql.Date d = rs.getDate(column);
			v = d == null ? null : new java.sql.Timestamp(d.getTime());
			break;
		case Types.TIME:
			java.sql.Time t = rs.getTime(column);
			v = t == null ? null : new java.sql.Timestamp(t.getTime());
			break;
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			v = rs.getString(column);
			break;
		case Types.BLOB:
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
			v = rs.getBytes(column);
			break;
		default:
			v = rs.getObject(column);
		}
		if (v == null || rs.wasNull())
			return null;
		if (attribute == null) {
			if (v instanceof java.sql.Timestamp)
				return new com.brimemex.foundation.NSTimestamp(((java.sql.Timestamp) v).getTime());
			if (v instanceof byte[])
				return new com.brimemex.foundation.NSData((byte[]) v);
			if (v instanceof Long && ((Long) v).longValue() == (int) ((Long) v).longValue())
				return Integer.valueOf(((Long) v).intValue());
			if (v instanceof Short || v instanceof Byte)
				return Integer.valueOf(((Number) v).intValue());
			return v;
		}
		return attribute.newValueForJDBCValue(v);
	}

	/** Reads a CLOB column as a String. */
	public Object fetchCLOB(ResultSet resultSet, int column, EOAttribute attribute, boolean flag) throws SQLException {
		String s = resultSet.getString(column);
		return s == null ? null : attribute == null ? s : attribute.newValueForJDBCValue(s);
	}

	public Object fetchBLOB(ResultSet resultSet, int column, EOAttribute attribute, boolean flag) throws SQLException {
		byte[] b = resultSet.getBytes(column);
		return b == null ? null : attribute == null ? new com.brimemex.foundation.NSData(b) : attribute.newValueForJDBCValue(b);
	}

	public String _classNameForSQLType(int sqlType, int scale) {
		switch (sqlType) {
		case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
			return "java.lang.String";
		case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIT: case Types.BOOLEAN:
			return "java.lang.Integer";
		case Types.BIGINT:
			return "java.lang.Long";
		case Types.DECIMAL: case Types.NUMERIC:
			return scale == 0 ? "java.lang.Integer" : "java.math.BigDecimal";
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return "java.lang.Double";
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return com.brimemex.foundation.NSTimestamp.class.getName();
		default:
			return com.brimemex.foundation.NSData.class.getName();
		}
	}

	/** The type name reported for a described column (the driver's name, upper case). */
	public String _describedTypeName(String typeName, int sqlType) {
		if (typeName == null)
			return null;
		String t = typeName.toUpperCase();
		int paren = t.indexOf('(');
		if (paren > 0)
			t = t.substring(0, paren).trim();
		if (t.endsWith(" UNSIGNED"))
			t = t.substring(0, t.length() - " UNSIGNED".length());
		return t;
	}

	public boolean _typeTakesPrecision(String typeName, int sqlType) {
		return sqlType == Types.DECIMAL || sqlType == Types.NUMERIC;
	}

	public boolean _typeTakesWidth(String typeName, int sqlType) {
		switch (sqlType) {
		case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.BINARY: case Types.VARBINARY:
		case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.LONGVARBINARY: case Types.CLOB: case Types.NCLOB: case Types.BLOB:
			return true;
		default:
			return false;
		}
	}

	// Primary keys

	public String primaryKeyTableName() {
		return "EO_PK_TABLE";
	}

	/** A statement locking the counter row before it is read (null: the select locks it). */
	public String primaryKeyLockString(String pkTableName, String entityRootName) {
		return null;
	}

	/** The statement reading the counter of a root entity, locking its row. */
	public String newPrimaryKeySelectString(String pkTableName, String entityRootName) {
		return "SELECT PK FROM " + pkTableName + " WHERE NAME = " + EOSQLExpression.formatStringValue(entityRootName) + " FOR UPDATE";
	}

	private EOSQLExpression _expression(String sql, Object... values) {
		EOSQLExpression e = expressionFactory().expressionForString(sql);
		for (Object v : values)
			e.addBindVariableDictionary(e.bindVariableDictionaryForAttribute(null, v));
		return e;
	}

	/**
	 * Hands out count new keys for an entity with one numeric primary key, from the counter of its
	 * root entity in the primary key table (created and seeded with the largest key in use when
	 * missing). The keys are dictionaries keyed by the primary key attribute name.
	 */
	public NSArray newPrimaryKeys(int count, EOEntity entity, JDBCChannel channel) {
		NSArray<EOAttribute> pks = entity.primaryKeyAttributes();
		if (pks.count() != 1 || pks.objectAtIndex(0).adaptorValueType() != EOAttribute.AdaptorNumberType)
			return null;
		EOAttribute pk = pks.objectAtIndex(0);
		String table = primaryKeyTableName();
		String name = entity.primaryKeyRootName();
		JDBCContext context = (JDBCContext) channel.adaptorContext();
		for (int attempt = 0; attempt < 2; attempt++) {
			context.beginTransaction();
			try {
				// This stub writes its own SELECT here and never calls newPrimaryKeySelectString
				// or primaryKeyLockString. A plug-in that overrides those methods, such as
				// EROraclePlugIn with its sequence select, still gets keys from the primary key
				// table. The library's newPrimaryKeys asks those methods for its SQL.
				channel.evaluateExpression(_expression("SELECT PK FROM " + table + " WHERE NAME = ? FOR UPDATE", name));
				NSDictionary row = channel.fetchRow();
				channel.cancelFetch();
				long current;
				if (row == null) {
					current = 0;
					NSArray group = channel._entityGroupForEntity(entity.rootEntity());
					for (int i = 0; i < group.count(); i++) {
						EOEntity e = (EOEntity) group.objectAtIndex(i);
						EOAttribute key = e.attributeNamed(pk.name());
						if (key == null || e.externalName() == null)
							continue;
						channel.evaluateExpression(expressionFactory().expressionForString("SELECT MAX(" + key.columnName() + ") FROM " + e.externalName()));
						NSArray values = channel._fetchOrderedRow();
						channel.cancelFetch();
						if (values != null && values.objectAtIndex(0) instanceof Number)
							current = Math.max(current, ((Number) values.objectAtIndex(0)).longValue());
					}
					channel.evaluateExpression(_expression("INSERT INTO " + table + " (NAME, PK) VALUES (?, ?)", name, Long.valueOf(current + count)));
				} else {
					Object v = row.allValues().objectAtIndex(0);
					current = v instanceof Number ? ((Number) v).longValue() : 0;
					channel.evaluateExpression(_expression("UPDATE " + table + " SET PK = ? WHERE NAME = ?", Long.valueOf(current + count), name));
				}
				context.commitTransaction();
				NSMutableArray result = new NSMutableArray(count);
				for (long k = current + 1; k <= current + count; k++)
					result.addObject(new NSDictionary(k <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) k) : (Object) Long.valueOf(k), pk.name()));
				return result;
			} catch (JDBCAdaptorException e) {
				channel.cancelFetch();
				context.rollbackTransaction();
				if (attempt > 0)
					throw e;
				// the table may be missing: create it and try again
				try {
					channel.evaluateExpression(expressionFactory().expressionForString("CREATE TABLE " + table + " (NAME VARCHAR(40) NOT NULL PRIMARY KEY, PK " + _externalTypeForJDBCType(Types.INTEGER) + ")"));
				} catch (JDBCAdaptorException e2) {
					throw e;
				}
			}
		}
		return null;
	}

	public String toString() {
		return "<" + getClass().getName() + " " + connectionURL() + ">";
	}
}
