/* Stand-in for WebObjects' JDBC adaptor MicrosoftPlugIn (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** Microsoft SQL Server: driver, bracket-free identifiers, ALTER COLUMN for type changes. */
public class MicrosoftPlugIn extends JDBCPlugIn {

	public MicrosoftPlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public String defaultDriverName() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	public String databaseProductName() {
		return "Microsoft SQL Server";
	}

	public Class defaultExpressionClass() {
		return MicrosoftExpression.class;
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new MicrosoftSynchronizationFactory(adaptor());
	}

	public String newPrimaryKeySelectString(String pkTableName, String entityRootName) {
		return "SELECT PK FROM " + pkTableName + " WITH (UPDLOCK) WHERE NAME = " + MicrosoftExpression.formatStringValue(entityRootName);
	}

	public static class MicrosoftExpression extends JDBCExpression {
		public MicrosoftExpression(EOEntity entity) {
			super(entity);
		}

		public String lockClause() {
			return "";
		}
	}

	public static class MicrosoftSynchronizationFactory extends EOSynchronizationFactory {
		public MicrosoftSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}

		public NSArray statementsToConvertColumnType(String columnName, String tableName, ColumnTypes type, ColumnTypes newType, NSDictionary options) {
			String t = newType.name();
			if (newType.precision() > 0)
				t += "(" + newType.precision() + "," + newType.scale() + ")";
			else if (newType.width() > 0)
				t += "(" + newType.width() + ")";
			return new NSArray(_expressionForString("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + t));
		}
	}
}
