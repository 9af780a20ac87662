/* Stand-in for WebObjects' JDBC adaptor MySQLPlugIn (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import java.sql.Types;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** MySQL and MariaDB: driver, URL options, no identifier quoting, MODIFY for column changes. */
public class MySQLPlugIn extends JDBCPlugIn {

	public MySQLPlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	/** The MariaDB driver when present (it also serves jdbc:mysql URLs), else MySQL's. */
	public String defaultDriverName() {
		for (String d : new String[] { "org.mariadb.jdbc.Driver", "com.mysql.cj.jdbc.Driver", "com.mysql.jdbc.Driver" }) {
			try {
				Class.forName(d);
				return d;
			} catch (ClassNotFoundException e) {
				// next
			}
		}
		return "org.mariadb.jdbc.Driver";
	}

	public String databaseProductName() {
		return "MySQL";
	}

	/** The dictionary's URL; a jdbc:mysql URL served by the MariaDB driver gets permitMysqlScheme. */
	public String connectionURL() {
		String url = super.connectionURL();
		if (url != null && url.startsWith("jdbc:mysql:") && "org.mariadb.jdbc.Driver".equals(driverName()) && url.indexOf("permitMysqlScheme") < 0)
			url += (url.indexOf('?') > 0 ? "&" : "?") + "permitMysqlScheme";
		return url;
	}

	/** TINYINT(1) columns stay numbers (the model's flags are numbers), not booleans. */
	public java.util.Properties connectionPropertiesForUsername(String username, String password) {
		java.util.Properties props = super.connectionPropertiesForUsername(username, password);
		props.put("tinyInt1isBit", "false");
		return props;
	}

	public Class defaultExpressionClass() {
		return MySQLExpression.class;
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new MySQLSynchronizationFactory(adaptor());
	}

	public String _externalTypeForJDBCType(int jdbcType) {
		switch (jdbcType) {
		case Types.INTEGER: return "INT";
		case Types.TIMESTAMP: return "DATETIME";
		case Types.CLOB: return "LONGTEXT";
		case Types.BLOB: return "LONGBLOB";
		default: return super._externalTypeForJDBCType(jdbcType);
		}
	}

	/** MySQL's expression: identifiers unquoted. */
	public static class MySQLExpression extends JDBCExpression {
		public MySQLExpression(EOEntity entity) {
			super(entity);
		}

		public String externalNameQuoteCharacter() {
			return "";
		}
	}

	/** MySQL's DDL: MODIFY for column type changes, DROP TABLE. */
	public static class MySQLSynchronizationFactory extends EOSynchronizationFactory {
		public MySQLSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}

		public NSArray statementsToConvertColumnType(String columnName, String tableName, ColumnTypes type, ColumnTypes newType, NSDictionary options) {
			String t = newType.name();
			if (newType.precision() > 0)
				t += "(" + newType.precision() + "," + newType.scale() + ")";
			else if (newType.width() > 0)
				t += "(" + newType.width() + ")";
			return new NSArray(_expressionForString("ALTER TABLE " + tableName + " MODIFY " + columnName + " " + t));
		}
	}
}
