/* Stand-in for WebObjects' JDBC adaptor _FrontBasePlugIn (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOSynchronizationFactory;

/** FrontBase: driver, double-quoted identifiers, and its expression and synchronization classes. */
public class _FrontBasePlugIn extends JDBCPlugIn {

	public _FrontBasePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public String defaultDriverName() {
		return "com.frontbase.jdbc.FBJDriver";
	}

	public String databaseProductName() {
		return "FrontBase";
	}

	public Class defaultExpressionClass() {
		return FrontbaseExpression.class;
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new FrontbaseSynchronizationFactory(adaptor());
	}

	public String newPrimaryKeySelectString(String pkTableName, String entityRootName) {
		return "SELECT PK FROM " + pkTableName + " WHERE NAME = " + FrontbaseExpression.formatStringValue(entityRootName);
	}

	public static class FrontbaseExpression extends JDBCExpression {
		public FrontbaseExpression(EOEntity entity) {
			super(entity);
		}

		public String externalNameQuoteCharacter() {
			return "\"";
		}

		public String lockClause() {
			return "";
		}
	}

	public static class FrontbaseSynchronizationFactory extends EOSynchronizationFactory {
		public FrontbaseSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}
	}
}
