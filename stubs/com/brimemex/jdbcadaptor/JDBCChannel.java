/* Stand-in for WebObjects' JDBC adaptor JDBCChannel (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Runs statements on the connection of its JDBC context (PreparedStatement with the expression's
 * bind variables) and reads the rows of a SELECT, keyed by the names of the attributes to fetch
 * (or by the column labels of a raw statement), SQL NULL as NSKeyValueCoding.NullValue.
 */
public class JDBCChannel extends EOAdaptorChannel {
	private static final Logger _logger = Logger.getLogger(JDBCChannel.class);
	private static final Logger _sqlLogger = Logger.getLogger("er.transaction.adaptor.EOAdaptorDebugEnabled");

	private boolean _open;
	private Statement _statement;
	private ResultSet _resultSet;
	private NSArray _attributesToFetch;
	private NSArray<String> _columnLabels;
	private int _rowsProcessed;
	private int _rowsAffected;
	private int _fetchLimit;

	public JDBCChannel(JDBCContext context) {
		super(context);
	}

	public JDBCContext _jdbcContext() {
		return (JDBCContext) adaptorContext();
	}

	public JDBCPlugIn _plugIn() {
		return ((JDBCAdaptor) adaptorContext().adaptor()).plugIn();
	}

	public void openChannel() {
		_jdbcContext().connection();
		_open = true;
	}

	public void closeChannel() {
		cancelFetch();
		_open = false;
	}

	public boolean isOpen() {
		return _open;
	}

	/** Limits the rows of the next SELECT (0: no limit). */
	public void _setFetchLimit(int limit) {
		_fetchLimit = limit;
	}

	public void evaluateExpression(EOSQLExpression expression) {
		cancelFetch();
		_attributesToFetch = null;
		_rowsProcessed = 0;
		_rowsAffected = 0;
		String sql = expression.statement();
		if (sql == null || sql.trim().length() == 0)
			throw new JDBCAdaptorException("Empty SQL statement", null);
		NSArray<NSDictionary> bindings = expression.bindVariableDictionaries();
		if (NSLog.debugLoggingAllowedForLevelAndGroups(2, 229378L) || _sqlLogger.isDebugEnabled())
			_logger.info("evaluateExpression: " + expression);
		Connection conn = _jdbcContext().connection();
		_open = true;
		try {
			boolean hasResults;
			if (bindings == null || bindings.count() == 0) {
				_statement = conn.createStatement();
				if (_fetchLimit > 0)
					_statement.setMaxRows(_fetchLimit);
				hasResults = _statement.execute(sql);
			} else {
				PreparedStatement ps = conn.prepareStatement(sql);
				_statement = ps;
				if (_fetchLimit > 0)
					ps.setMaxRows(_fetchLimit);
				for (int i = 0; i < bindings.count(); i++)
					_bind(ps, i + 1, bindings.objectAtIndex(i));
				hasResults = ps.execute();
			}
			_fetchLimit = 0;
			if (hasResults) {
				_resultSet = _statement.getResultSet();
				ResultSetMetaData md = _resultSet.getMetaData();
				NSMutableArray<String> labels = new NSMutableArray<String>();
				for (int c = 1; c <= md.getColumnCount(); c++)
					labels.addObject(_plugIn()._rawRowKeyForColumnLabel(md.getColumnLabel(c)));
				_columnLabels = labels;
			} else {
				_rowsProcessed = _rowsAffected = _statement.getUpdateCount();
				_statement.close();
				_statement = null;
			}
		} catch (SQLException e) {
			_fetchLimit = 0;
			cancelFetch();
			throw new JDBCAdaptorException("Evaluation of " + expression + " failed", e);
		}
	}

	private void _bind(PreparedStatement ps, int index, NSDictionary binding) throws SQLException {
		Object value = binding.objectForKey(EOSQLExpression.BindVariableValueKey);
		Object attr = binding.objectForKey(EOSQLExpression.BindVariableAttributeKey);
		EOAttribute attribute = attr instanceof EOAttribute ? (EOAttribute) attr : null;
		if (value == NSKeyValueCoding.NullValue)
			value = null;
		Object jdbcValue = attribute != null ? attribute.adaptorValueByConvertingAttributeValue(value) : _plugIn()._jdbcValue(value);
		if (jdbcValue == null)
			ps.setNull(index, _plugIn()._sqlTypeForNull(attribute));
		else if (jdbcValue instanceof String && attribute != null && attribute.adaptorValueType() == EOAttribute.AdaptorBytesType)
			ps.setBytes(index, ((String) jdbcValue).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		else
			ps.setObject(index, jdbcValue);
	}

	public void setAttributesToFetch(NSArray attributes) {
		_attributesToFetch = attributes;
	}

	public NSArray attributesToFetch() {
		return _attributesToFetch;
	}

	public NSArray describeResults() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<EOAttribute>();
		if (_resultSet == null)
			return result;
		try {
			ResultSetMetaData md = _resultSet.getMetaData();
			for (int c = 1; c <= md.getColumnCount(); c++) {
				EOAttribute a = new EOAttribute();
				a.setName(_columnLabels.objectAtIndex(c - 1));
				a.setColumnName(md.getColumnName(c));
				a.setExternalType(md.getColumnTypeName(c));
				a.setClassName(_plugIn()._classNameForSQLType(md.getColumnType(c), md.getScale(c)));
				a.setWidth(md.getPrecision(c));
				result.addObject(a);
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException("Cannot describe results", e);
		}
		return result;
	}

	public boolean isFetchInProgress() {
		return _resultSet != null;
	}

	/** The number of rows read by fetchRow since the last statement, or changed by it when it returns no rows. */
	public int rowsProcessedCount() {
		return _rowsProcessed;
	}

	public int _rowsAffected() {
		return _rowsAffected;
	}

	/** The next row's values in column order, or null at the end of the rows. */
	public NSArray _fetchOrderedRow() {
		if (_resultSet == null)
			return null;
		try {
			if (!_resultSet.next()) {
				cancelFetch();
				return null;
			}
			_rowsProcessed++;
			int n = _resultSet.getMetaData().getColumnCount();
			NSMutableArray values = new NSMutableArray(n);
			boolean useAttributes = _attributesToFetch != null && _attributesToFetch.count() == n;
			for (int c = 1; c <= n; c++) {
				EOAttribute a = useAttributes ? (EOAttribute) _attributesToFetch.objectAtIndex(c - 1) : null;
				Object v = _plugIn()._fetchValue(_resultSet, c, a);
				values.addObject(v == null ? NSKeyValueCoding.NullValue : v);
			}
			return values;
		} catch (SQLException e) {
			cancelFetch();
			throw new JDBCAdaptorException("Fetch failed", e);
		}
	}

	public NSMutableDictionary fetchRow() {
		boolean useAttributes;
		NSArray values = _fetchOrderedRow();
		if (values == null)
			return null;
		useAttributes = _attributesToFetch != null && _attributesToFetch.count() == values.count();
		NSMutableDictionary row = new NSMutableDictionary(values.count());
		for (int i = 0; i < values.count(); i++) {
			String key = useAttributes ? ((EOAttribute) _attributesToFetch.objectAtIndex(i)).name() : _columnLabels.objectAtIndex(i);
			row.setObjectForKey(values.objectAtIndex(i), key);
		}
		return row;
	}

	public void cancelFetch() {
		if (_resultSet != null) {
			try {
				_resultSet.close();
			} catch (SQLException e) {
				// already closed
			}
			_resultSet = null;
		}
		if (_statement != null) {
			try {
				_statement.close();
			} catch (SQLException e) {
				// already closed
			}
			_statement = null;
		}
	}

	// Primary keys

	public NSArray primaryKeysForNewRowsWithEntity(int count, EOEntity entity) {
		return _plugIn().newPrimaryKeys(count, entity, this);
	}

	/** The entities stored in the tables of the entity's inheritance tree. */
	public NSArray _entityGroupForEntity(EOEntity entity) {
		NSMutableArray<EOEntity> result = new NSMutableArray<EOEntity>();
		_addEntityTree(entity, result);
		NSMutableArray<EOEntity> byTable = new NSMutableArray<EOEntity>();
		NSMutableArray<String> tables = new NSMutableArray<String>();
		for (EOEntity e : result) {
			if (e.externalName() == null || tables.containsObject(e.externalName().toUpperCase()))
				continue;
			tables.addObject(e.externalName().toUpperCase());
			byTable.addObject(e);
		}
		return byTable;
	}

	private void _addEntityTree(EOEntity entity, NSMutableArray<EOEntity> result) {
		result.addObject(entity);
		for (EOEntity sub : entity.subEntities())
			_addEntityTree(sub, result);
	}

	// Schema description

	public NSArray describeTableNames() {
		NSMutableArray<String> names = new NSMutableArray<String>();
		ResultSet rs = null;
		try {
			Connection conn = _jdbcContext().connection();
			DatabaseMetaData md = conn.getMetaData();
			rs = md.getTables(conn.getCatalog(), _plugIn().schemaName(), "%", new String[] { "TABLE" });
			while (rs.next())
				names.addObject(rs.getString("TABLE_NAME"));
		} catch (SQLException e) {
			throw new JDBCAdaptorException("Cannot read the table names", e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					// ignore
				}
		}
		return names;
	}

	/**
	 * A model with one entity per table, named like the table, whose attributes are named like
	 * the columns, with the type name, width (character and binary types), precision and scale
	 * (decimal types) and nullability the database reports.
	 */
	public EOModel describeModelWithTableNames(NSArray tableNames) {
		EOModel model = new EOModel();
		model.setName("described");
		try {
			Connection conn = _jdbcContext().connection();
			DatabaseMetaData md = conn.getMetaData();
			for (int i = 0; i < tableNames.count(); i++) {
				String table = (String) tableNames.objectAtIndex(i);
				EOEntity entity = new EOEntity();
				entity.setName(table);
				entity.setExternalName(table);
				ResultSet rs = md.getColumns(conn.getCatalog(), _plugIn().schemaName(), table, "%");
				try {
					while (rs.next()) {
						EOAttribute a = new EOAttribute();
						String col = rs.getString("COLUMN_NAME");
						a.setName(_plugIn()._rawRowKeyForColumnLabel(col));
						a.setColumnName(col);
						int sqlType = rs.getInt("DATA_TYPE");
						String typeName = _plugIn()._describedTypeName(rs.getString("TYPE_NAME"), sqlType);
						a.setExternalType(typeName);
						int size = rs.getInt("COLUMN_SIZE");
						int digits = rs.getInt("DECIMAL_DIGITS");
						if (_plugIn()._typeTakesPrecision(typeName, sqlType)) {
							a.setPrecision(size);
							a.setScale(digits);
						} else if (_plugIn()._typeTakesWidth(typeName, sqlType)) {
							a.setWidth(size);
						}
						a.setAllowsNull(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
						a.setClassName(_plugIn()._classNameForSQLType(sqlType, digits));
						entity.addAttribute(a);
					}
				} finally {
					rs.close();
				}
				NSMutableArray<EOAttribute> pks = new NSMutableArray<EOAttribute>();
				rs = md.getPrimaryKeys(conn.getCatalog(), _plugIn().schemaName(), table);
				try {
					while (rs.next()) {
						EOAttribute a = entity.attributeNamed(_plugIn()._rawRowKeyForColumnLabel(rs.getString("COLUMN_NAME")));
						if (a != null)
							pks.addObject(a);
					}
				} finally {
					rs.close();
				}
				entity.setPrimaryKeyAttributes(pks);
				model.addEntity(entity);
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException("Cannot describe tables " + tableNames, e);
		}
		return model;
	}
}
