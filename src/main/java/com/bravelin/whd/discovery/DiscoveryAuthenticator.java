package com.bravelin.whd.discovery;

import com.bravelin.whd.DiscoveryConnection;

import java.sql.Connection;

/**
 * Supplies JDBC connections for a discovery connection. Each built-in value is null when the
 * authenticator has none. builtInPort() returns the port as a String.
 */
public interface DiscoveryAuthenticator {
	
	/**
	 * A short description of this authenticator.
	 */
	public String description();
	
	/**
	 * Returns a JDBC connection for <code>discoveryConnection</code>, whose host, port and database are determined by
	 * the attributes of <code>discoveryConnection</code>.
	 */
	public Connection getJdbcConnection(DiscoveryConnection discoveryConnection);
	
	/**
	 * Throws an exception if no valid connection can be made with <code>discoveryConnection</code>.
	 */
	public void assertValidConnection(DiscoveryConnection discoveryConnection);
	
	/**
	 * The built-in username used by this authenticator, or null if there is none.
	 */
	public String builtInUsername();
	
	/**
	 * The built-in password used by this authenticator, or null if there is none.
	 */
	public String builtInPassword();
	
	/**
	 * The built-in host used by this authenticator, or null if there is none.
	 */
	public String builtInHost();
	
	/**
	 * The built-in port used by this authenticator, or null if there is none.
	 */
	public String builtInPort();
	
	/**
	 * The built-in database name used by this authenticator, or null if there is none.
	 */
	public String builtInDatabaseName();
}
