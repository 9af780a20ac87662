/*
 * Base for discovery engines that read from a database over JDBC. Subclasses supply the driver
 * class name, URL, connection properties and default port. createJdbcConnection loads the driver,
 * opens a connection through DriverManager, and records SUCCESS or FAILURE on the
 * DiscoveryConnection. jdbcConnection caches one lazily opened connection, and init and
 * setConnection close it so the next use reconnects with the new settings.
 * validateConnectionSettings opens and closes a separate connection, and isValidConnection reduces
 * that check to a boolean.
 */
package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.DiscoveryConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class JdbcDiscoveryEngine extends AbstractDiscoveryEngine	{

	private static Logger _logger = LoggerUtils.getLogger(JdbcDiscoveryEngine.class);
	private Connection _jdbcConnection;
	
	public JdbcDiscoveryEngine() {
		super();
	}
	
	@Override
	public void init(DiscoveryConnection discoConn) {
		super.init(discoConn);
		// Dropping the cached connection after rebinding forces jdbcConnection() to reopen with
		// the new connection's settings.
		closeJdbcConnection();
	}
	
	@Override
	public void setConnection(DiscoveryConnection discoConn) {
		super.setConnection(discoConn);
		closeJdbcConnection();
	}

	public abstract Properties jdbcProperties() throws MDSDiscoveryException;
	public abstract Number defaultPort();
	public abstract String jdbcUrl();
    public abstract String jdbcDriverClassName();
	
	/**
	 * Hook that validateConnectionSettings runs after a connection opens successfully; it does
	 * nothing by default.
	 */
	public void refreshAvailableAttributes() {}

    public void validateConnectionSettings() throws MDSDiscoveryException {
    	Connection conn = null;
    	try {
    		// This connection is separate from the cached one. The finally block closes it even if
    		// refreshAvailableAttributes throws, and close errors are only logged.
    		conn = createJdbcConnection();
    		refreshAvailableAttributes();
    	} finally {
    		if(conn!=null) {
    			try {
    				conn.close();
    			} catch (Exception e) {
    				_logger.error("Error while closing JDBC connection (ignored): " +e,e);
    			}
    		}
    	}
	}
    
    public Connection jdbcConnection() throws MDSDiscoveryException {
		// Opened on first use and reused until closeJdbcConnection, init or setConnection clears
		// it.
		if(_jdbcConnection==null) {
			_jdbcConnection = createJdbcConnection();
		}
		return _jdbcConnection;
	}
    
    public boolean isValidConnection() {
    	boolean isValid;
    	try {
    		validateConnectionSettings();
    		isValid = true;
    	} catch (Exception e) {
        	isValid = false;
    	}
    	return isValid;
	}
    
	public synchronized Connection createJdbcConnection() throws MDSDiscoveryException {
		Connection jdbcConnection = null;
		String driverClassName = jdbcDriverClassName();
		// discoveryConnection() stays null until init has run, and every status update below
		// depends on it.
		if(discoveryConnection()==null) {
			throw new IllegalStateException("Discovery engine has not been initialized. Did you forget to call super.init()?");
		}
		// Both driver-loading failures mark the connection FAILURE before throwing.
		// UnsupportedClassVersionError is an Error rather than an Exception, so it needs its own
		// catch.
		try {
			// Load a driver
			Class.forName(driverClassName);
		} catch (ClassNotFoundException e) {
			discoveryConnection().setConnectionStatus(DiscoveryConnection.FAILURE);
			throw new MDSDiscoveryException( "ERROR: Unable to load JDBC driver '"+driverClassName+"'.");
		} catch (UnsupportedClassVersionError e) {
			discoveryConnection().setConnectionStatus(DiscoveryConnection.FAILURE);
			throw new MDSDiscoveryException( "ERROR: Unable to load JDBC driver '"+driverClassName+"' - unsupported class version.");
		}
		try {
			// jdbcUrl() and jdbcProperties() are evaluated inside this try, so their failures,
			// including an MDSDiscoveryException, are also recorded as FAILURE and wrapped.
			jdbcConnection = DriverManager.getConnection(jdbcUrl(), jdbcProperties());
			discoveryConnection().setConnectionStatus(DiscoveryConnection.SUCCESS);
		} catch(Exception e) {
			discoveryConnection().setConnectionStatus(DiscoveryConnection.FAILURE);
			_logger.error("ERROR while attempting database connection: " + e,e);
			throw new MDSDiscoveryException( "ERROR: Unable to connect to database. Check the database connection parameters. "+e,e);
		}
		return jdbcConnection;
	}
	
	@Override
	public void finalize() {
		closeJdbcConnection();
	}
	
	public void closeJdbcConnection() {
		if(_jdbcConnection!=null) {
			try {
				_jdbcConnection.close();
			} catch (Exception e) {
				_logger.error("Error while closing JDBC connection: " +e,e);
			} 
			// The field is cleared even when close fails, so the next jdbcConnection() call opens
			// a fresh connection.
			_jdbcConnection = null;
		}
	}
}
