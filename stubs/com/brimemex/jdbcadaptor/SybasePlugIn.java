/* Stand-in for WebObjects' JDBC adaptor SybasePlugIn (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

/** Sybase: its jConnect driver. */
public class SybasePlugIn extends JDBCPlugIn {

	public SybasePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public String defaultDriverName() {
		return "com.sybase.jdbc3.jdbc.SybDriver";
	}

	public String databaseProductName() {
		return "Sybase";
	}
}
