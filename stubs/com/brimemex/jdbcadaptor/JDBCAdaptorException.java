/* Stand-in for WebObjects' JDBC adaptor JDBCAdaptorException (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import java.sql.SQLException;

import com.brimemex.eoaccess.EOGeneralAdaptorException;
import com.brimemex.foundation.NSDictionary;

/** A JDBC failure (SQLException) of the adaptor, with the SQL that failed. */
public class JDBCAdaptorException extends EOGeneralAdaptorException {
	private static final long serialVersionUID = 1L;
	private final SQLException _sqlException;

	public JDBCAdaptorException(String message, SQLException exception) {
		super(message + (exception == null ? "" : ": " + exception.getMessage()), (NSDictionary) null, exception);
		_sqlException = exception;
	}

	public JDBCAdaptorException(SQLException exception) {
		this("JDBC error", exception);
	}

	public SQLException sqlException() {
		return _sqlException;
	}
}
