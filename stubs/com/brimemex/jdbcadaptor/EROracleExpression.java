/* Stand-in for Project Wonder's EROracleExpression (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOEntity;

/** Oracle's SQL expression. */
public class EROracleExpression extends JDBCExpression {
	public EROracleExpression(EOEntity entity) {
		super(entity);
	}

	public String externalNameQuoteCharacter() {
		return "";
	}
}
