/* Stand-in for WebObjects' JDBC adaptor JDBCContext (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOAdaptorContext;

/**
 * One JDBC connection, opened on first use with the plug-in's URL and driver; transactions switch
 * auto-commit off until commit or rollback.
 */
public class JDBCContext extends EOAdaptorContext {
	private static final Logger _logger = Logger.getLogger(JDBCContext.class);
	private Connection _connection;
	private long _lastUse;

	public JDBCContext(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public JDBCAdaptor _jdbcAdaptor() {
		return (JDBCAdaptor) adaptor();
	}

	/** The open connection, connecting first when needed. */
	public synchronized Connection connection() {
		try {
			if (_connection != null && _connection.isClosed())
				_connection = null;
			// a connection idle for a while may have been dropped by the server
			if (_connection != null && _transactionNestingLevel == 0 && System.currentTimeMillis() - _lastUse > 60000L && !_connection.isValid(10)) {
				_logger.info("Reconnecting: the database connection was dropped");
				try {
					_connection.close();
				} catch (SQLException e) {
					// already gone
				}
				_connection = null;
			}
		} catch (SQLException e) {
			_connection = null;
		}
		if (_connection == null)
			connect();
		_lastUse = System.currentTimeMillis();
		return _connection;
	}

	public synchronized void connect() {
		JDBCAdaptor adaptor = _jdbcAdaptor();
		JDBCPlugIn plugIn = adaptor.plugIn();
		String driver = adaptor.driverName() != null ? adaptor.driverName() : plugIn.defaultDriverName();
		if (driver != null) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				_logger.warn("JDBC driver class " + driver + " not found; trying the registered drivers");
			}
		}
		String url = plugIn.connectionURL();
		if (url == null || url.length() == 0)
			throw new JDBCAdaptorException("The connection dictionary has no URL", null);
		Properties props = plugIn.connectionPropertiesForUsername(adaptor.username(), adaptor.password());
		try {
			_connection = DriverManager.getConnection(url, props);
			_connection.setAutoCommit(true);
			_transactionNestingLevel = 0;
		} catch (SQLException e) {
			throw new JDBCAdaptorException("Cannot connect to " + url, e);
		}
	}

	public synchronized void disconnect() {
		if (_connection != null) {
			try {
				_connection.close();
			} catch (SQLException e) {
				_logger.warn("Error closing connection: " + e);
			}
			_connection = null;
		}
		_transactionNestingLevel = 0;
	}

	public boolean isConnected() {
		return _connection != null;
	}

	public EOAdaptorChannel createAdaptorChannel() {
		JDBCChannel c = new JDBCChannel(this);
		_channels.addObject(c);
		return c;
	}

	public synchronized void beginTransaction() {
		if (_transactionNestingLevel == 0) {
			try {
				connection().setAutoCommit(false);
			} catch (SQLException e) {
				throw new JDBCAdaptorException("Cannot begin a transaction", e);
			}
		}
		transactionDidBegin();
	}

	public synchronized void commitTransaction() {
		if (_transactionNestingLevel == 0)
			return;
		if (_transactionNestingLevel == 1) {
			try {
				_connection.commit();
				_connection.setAutoCommit(true);
			} catch (SQLException e) {
				throw new JDBCAdaptorException("Commit failed", e);
			}
		}
		transactionDidCommit();
	}

	public synchronized void rollbackTransaction() {
		if (_transactionNestingLevel == 0)
			return;
		try {
			if (_connection != null) {
				_connection.rollback();
				_connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			_transactionNestingLevel = 0;
			throw new JDBCAdaptorException("Rollback failed", e);
		}
		// This stub sets the nesting level straight to zero and never calls
		// transactionDidRollback, so no rollback notification is posted and all nested levels are
		// dropped at once. The library's JDBC context ends a rollback through
		// transactionDidRollback.
		_transactionNestingLevel = 0;
	}
}
