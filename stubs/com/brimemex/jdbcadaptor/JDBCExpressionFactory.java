/* Stand-in for WebObjects' JDBC adaptor JDBCExpressionFactory (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOSQLExpressionFactory;

/** The expression factory of the JDBC adaptor; the expression class comes from the plug-in. */
public class JDBCExpressionFactory extends EOSQLExpressionFactory {
	public JDBCExpressionFactory(EOAdaptor adaptor) {
		super(adaptor);
	}
}
