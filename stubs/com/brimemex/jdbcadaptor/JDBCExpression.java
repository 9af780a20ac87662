/* Stand-in for WebObjects' JDBC adaptor JDBCExpression (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOSQLExpression;

/** The SQL expression of the JDBC adaptor (standard SQL, bind variables). */
public class JDBCExpression extends EOSQLExpression {
	public JDBCExpression(EOEntity entity) {
		super(entity);
	}
}
