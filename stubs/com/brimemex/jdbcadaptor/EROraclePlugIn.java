/* Stand-in for Project Wonder's EROraclePlugIn (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOSynchronizationFactory;

/** Oracle: driver, expression and synchronization classes, keys from sequences named &lt;TABLE&gt;_SEQ. */
public class EROraclePlugIn extends JDBCPlugIn {

	public EROraclePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public String defaultDriverName() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	public String databaseProductName() {
		return "Oracle";
	}

	public Class defaultExpressionClass() {
		return EROracleExpression.class;
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new EROracleSynchronizationFactory(adaptor());
	}

	public String newPrimaryKeySelectString(String pkTableName, String entityRootName) {
		return "SELECT " + entityRootName + "_SEQ.NEXTVAL FROM DUAL";
	}
}
