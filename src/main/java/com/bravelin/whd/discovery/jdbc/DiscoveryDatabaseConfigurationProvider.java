/*
 * Maps a DiscoveryConnection onto the descriptor configuration interface by copying settings
 * between the connection and an MDSDatabaseConnectionDescriptor. The constructor builds a
 * descriptor set limited to the latest Microsoft driver, with this object as its provider.
 * initializeDescriptor fills a descriptor from the connection, and saveDescriptorSettings writes
 * the same fields back. Settings that have no dedicated connection setter are kept as keyed args,
 * and their getters supply defaults when a key is absent.
 */
package com.bravelin.whd.discovery.jdbc;

import com.bravelin.util.MDSDatabaseConnectionDescriptorConfigurationProvider;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.DiscoveryConnection;

import java.io.IOException;

/**
 * An implementation of {@link MDSDatabaseConnectionDescriptorConfigurationProvider} that keeps its settings in a
 * {@link DiscoveryConnection}.
 */
public class DiscoveryDatabaseConfigurationProvider implements MDSDatabaseConnectionDescriptorConfigurationProvider 
{
	private DiscoveryConnection connection;
	private MDSDatabaseConnectionDescriptors connectionDescriptors;
	
	/**
	 * Designated initializer
	 * 
	 * @param connection A {@link DiscoveryConnection} object that provides
	 * the persistence of the configuration settings. 
	 */
	public DiscoveryDatabaseConfigurationProvider(DiscoveryConnection connection) 
	{
		super();
		this.connection = connection;
		// The connection is assigned first, so it is already set if the descriptor set calls back
		// into this provider while it is being built.
		this.connectionDescriptors = MDSDatabaseConnectionDescriptors.descriptorsWithLatestMicrosoftDriverOnly(this, true);
	}
	
	public MDSDatabaseConnectionDescriptors connectionDescriptors() {
		return connectionDescriptors;
	}
	
	public MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor activeDescriptor() {
		return connectionDescriptors.activeDescriptor();
	}
	

	/**
	 * Implementation of {@link MDSDatabaseConnectionDescriptorConfigurationProvider#getSubprotocol()}
	 */
	@Override
	public String getSubprotocol() throws IOException {
		return subprotocol();
	}
	
	public void initializeDescriptor(MDSDatabaseConnectionDescriptor descriptor) throws IOException
	{
		// Fields read here are the same ones saveDescriptorSettings writes, so a save followed by
		// an initialize reproduces the descriptor, apart from the port rule below.
		descriptor.subprotocol = subprotocol();
		
		descriptor.dbName           = connection.databaseName();
		descriptor.host             = connection.host();
		descriptor.username         = connection.userName();
		descriptor.setPasswordDES(connection.passwordDES());
		descriptor.isCustomUrl      = isCustomUrl();
		descriptor.customUrl        = customUrl();
		descriptor.isEmbedded       = isEmbedded();
		
		// The port is read as a raw stored value, and both null and zero mean unset. For example,
		// a stored 0 gives descriptor.defaultPort(), while a stored 1433 stays 1433.
		Number portNumber           = (Number)connection.storedValueForKey("port");
		
		if (MDSUtils.isZeroOrNull(portNumber)) {
			descriptor.port = descriptor.defaultPort();
		} else {
			descriptor.port = portNumber.intValue();
		}
		
		descriptor.sid = sid();
	}
	
	public void saveDescriptorSettings(MDSDatabaseConnectionDescriptor descriptor) throws IOException 
	{
		setSubprotocol(descriptor.subprotocol);
		
		connection.setDatabaseName(descriptor.dbName);
		connection.setHost(descriptor.host);
		connection.setUserName(descriptor.username);
		connection.setPasswordDES(descriptor.passwordDES());
		setIsCustomUrl(descriptor.isCustomUrl);
		setCustomUrl(descriptor.customUrl);
		setIsEmbedded(descriptor.isEmbedded);
		
		// The port is stored as given, so a descriptor port of 0 is saved as 0 and comes back as
		// the default port on the next initializeDescriptor.
		connection.setPort(new Integer(descriptor.port));
		
		setSid(descriptor.sid);
	}

	// the rest of these methods are specific to the Discovery implementation
	
	public String subprotocol() {
		// When the key is absent the default "microsoft" is returned; the cast assumes any stored
		// value is a String.
		return (String)connection.argForKey("subprotocol", "microsoft");
	}
	
	public void setSubprotocol(String value) {
		connection.setArgForKey(value, "subprotocol");
	}
	
	public boolean isCustomUrl() {
		// The stored value must be a Boolean for this unboxing cast; when the key is absent the
		// default is FALSE.
		return (Boolean)connection.argForKey("isCustomUrl", Boolean.FALSE);
	}
	
	public void setIsCustomUrl(boolean value) {
		connection.setArgForKey(new Boolean(value), "isCustomUrl");
	}
	
	public String customUrl() {
		return (String)connection.argForKey("customUrl", "");
	}
	
	public void setCustomUrl(String value) {
		connection.setArgForKey(value, "customUrl");
	}
	

	
	public boolean isEmbedded() {
		return (Boolean)connection.argForKey("isEmbedded", Boolean.FALSE);
	}
	
	public void setIsEmbedded(boolean value) {
		connection.setArgForKey(new Boolean(value), "isEmbedded");
	}
	
	public String sid() {
		return (String)connection.argForKey("sid", "");
	}
	
	public void setSid(String value) {
		connection.setArgForKey(value, "sid");
	}
	
	public String schemaName() {
		// Unlike the descriptor settings above, no default is passed to argForKey for this key.
		return (String)connection.argForKey("schemaName");
	}
	
	public void setSchemaName(String value) {
		connection.setArgForKey(value, "schemaName");
	}

	
	public String tableName() {
		return (String)connection.argForKey("tableName");
	}
	
	public void setTableName(String value) {
		connection.setArgForKey(value, "tableName");
	}
	
	public String syncIdColumnName() {
		return (String)connection.argForKey("syncIdColumnName");
	}
	
	public void setSyncIdColumnName(String value) {
		connection.setArgForKey(value, "syncIdColumnName");
	}
}
