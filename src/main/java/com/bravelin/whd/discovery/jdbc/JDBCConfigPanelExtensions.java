package com.bravelin.whd.discovery.jdbc;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor;
import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * A component that provides access to the database connection preferences for the JDBC plug-in.
 */
public class JDBCConfigPanelExtensions extends MDSPlugInComponent
{	
	private static final long serialVersionUID = 1L;

	public JDBCConfigPanelExtensions(WOContext context) 
	{
		super(context);
	}
	
	/**
	 * Override to force the initialization of the discovery engine (and related properties).
	 */
	@Override
	public void appendToResponse(WOResponse response, WOContext context)
	{
		// engine() also sets dbConfigurationProvider, selectedDescriptor and the descriptor lists
		// the template binds to, so it must run before rendering.
		engine(); // need this here to ensure the engine is initialized prior to rendering
		
		super.appendToResponse(response, context);
	}
	
	/**
	 * Override to save the descriptor settings taken from the request back to the connection.
	 */
	@Override
	public void takeValuesFromRequest(WORequest request, WOContext context) 
	{
		// super runs first so the form values are already in selectedDescriptor when it is saved.
		// A failed save is shown and logged, and the request goes on.
		super.takeValuesFromRequest(request, context);
		
		// in the takeValues phase, userName and password will be taken from the UI. Ensure they are saved back to the connection
		try { 
			dbConfigurationProvider.saveDescriptorSettings(selectedDescriptor);
		} catch (Exception e) {
			displayGroupItemHandler().dialogMessageObject().displayErrorMessage("Error: "+ e);
			_logger.error(e, e);
		}
	}
	

	/**
	 * Override to intercept the handling of actions.
	 */
	@Override
	public WOActionResults invokeAction(WORequest request, WOContext context) 
	{
		// updateJdbcConnectionErrorMessage keeps only the first message, so it is cleared here to
		// let each action report its own error.
		jdbcConnectionErrorMessage = null; // reset any error message before a new action is run
		return super.invokeAction(request, context);
	}
	
	
	/** Returns the DiscoveryConnection passed into this component from the binding, <code>discoveryConnection</code> */
	public DiscoveryConnection discoveryConnection() {
		return (DiscoveryConnection)valueForBinding("discoveryConnection");
	} 

	/** Returns the DisplayGroupItemHandler passed into this component from the binding, <code>displayGroupItemHandler</code> */
	public DisplayGroupItemHandler displayGroupItemHandler() {
		return (DisplayGroupItemHandler)valueForBinding("displayGroupItemHandler");
	} 

	private JDBCDiscoveryEngine engine;

	/**
	 * Accesses and initializes the {@link JDBCDiscoveryEngine} and related properties.
	 */
	public JDBCDiscoveryEngine engine() 
	{
		// Built once per component; later rebuilds go through
		// updateDatabaseConfigurationDependentSettings.
		if (engine == null) {
			engine = (JDBCDiscoveryEngine)discoveryConnection().createDiscoveryEngine();
			engine.init(discoveryConnection());
			dbConfigurationProvider = engine.dbConfigurationProvider();      
			
			// The lists are cached, so they are cleared to be fetched again through the new
			// engine.
			schemaNames = null; // setting to null ensures schemaNames() will be regenerated the first time it is accessed
			tableNames = null;
			columnNames = null;
			
			selectedDescriptor = dbConfigurationProvider.activeDescriptor();
			descriptors = dbConfigurationProvider.connectionDescriptors().descriptors();
			descriptorsObj = dbConfigurationProvider.connectionDescriptors();
		}
		return engine;
	}
	
	
	public MDSDatabaseConnectionDescriptors descriptorsObj;
	public NSArray<MDSDatabaseConnectionDescriptor> descriptors;
	public MDSDatabaseConnectionDescriptor aDescriptor;
	public MDSDatabaseConnectionDescriptor selectedDescriptor;
	public DiscoveryDatabaseConfigurationProvider dbConfigurationProvider;
	
	
	public boolean databaseHasMultipleSchemas() {
		// Zero or one schema counts as single, and then no schema name is passed to the table and
		// column lookups. This may query the database on first use.
		return (schemaNames().count() >= 2);
	}
	
	
	private String selectedSchemaName() {
		String name = null;
		if (databaseHasMultipleSchemas()) {
			name = dbConfigurationProvider.schemaName();
		}
		return name;
	}
	
	
	private NSArray<String> schemaNames;
	
	/**
	 * Accesses the schema names available in the database associated with the current connection attributes (userName, password, etc.)
	 * @return the array of schema names, which will be an empty array if the connection attributes are invalid and the database cannot be accessed
	 */
	public NSArray<String> schemaNames()
	{
		if (schemaNames == null) {
			try {
				// Uses the engine field directly, so engine() must have run first, as
				// appendToResponse ensures.
				schemaNames = engine.getSchemaNames();
			} catch (Exception e) {
				_logger.error("Error while attempting to retrieve schema names: "+ e, e);
				updateJdbcConnectionErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
				// A failed lookup caches an empty list, so there is no retry until the list is
				// cleared again.
				schemaNames = NSArray.emptyArray();
			}
			
			// ensure that the currently connected schema name is valid and available in the list of schema names
			if (!(schemaNames.containsObject(dbConfigurationProvider.schemaName()))) {
				dbConfigurationProvider.setSchemaName(null); 
			}
		}
		return schemaNames;
	}
	
	
	
	private NSArray<String> tableNames;
	
	/**
	 * Accesses the table names available in the database associated with the current connection attributes (userName, password, etc.)
	 * @return the array of table names, which will be an empty array if the connection attributes are invalid and the database cannot be accessed
	 */
	public NSArray<String> tableNames()
	{
		if (tableNames == null) {
			try {
				tableNames = engine.getTableNamesForSchema(selectedSchemaName());
			} catch (Exception e) {
				_logger.error("Error while attempting to retrieve table names: "+ e, e);
				updateJdbcConnectionErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
				tableNames = NSArray.emptyArray();
			}
			
			// ensure that the currently connected table name is valid and available in the list of table names
			if (!(tableNames.containsObject(dbConfigurationProvider.tableName()))) {
				dbConfigurationProvider.setTableName(null); 
			}
		}
		return tableNames;
	}
	

	
	private NSArray<String> columnNames;
	
	/**
	 * Accesses the column names available in the database associated with the current connection attributes (userName, password, etc.) 
	 * and current table name setting.
	 * 
	 * @return the array of column names, which will be an empty array if the connection attributes are invalid or the current table name
	 * is invalid and the database cannot be inspected.
	 */
	public NSArray<String> columnNames()
	{
		if (columnNames == null) {
			try {
				// Depends on the stored table name, which tableNames() may have just cleared to
				// null.
				columnNames = engine.getColumnNamesInSchemaAndTable(selectedSchemaName(), dbConfigurationProvider.tableName());
			} catch (Exception e) {
				_logger.error("Error while attempting to retrieve column names: "+ e, e);
				columnNames = NSArray.emptyArray();
				updateJdbcConnectionErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
			}
			
			// ensure that the currently connected column name is valid and available in the list of column names
			if (!(columnNames.containsObject(dbConfigurationProvider.syncIdColumnName()))) {
				dbConfigurationProvider.setSyncIdColumnName(null); 
			}
		}
		return columnNames;
	}
	

	public WOComponent vendorSelectionWasChanged()
	{
			updateDatabaseConfigurationDependentSettings();
			// Runs after the rebuild and overwrites any port typed in with the new vendor's
			// default. The save above has already stored the old port; the new one is stored on
			// the next takeValuesFromRequest.
			selectedDescriptor.setPort(selectedDescriptor.defaultPort());
			return null;
	}
	
	
	/**
	 * Called by multiple connection notification actions (DB Vendor Pop-up Selection Changed, etc.)
	 */
	private WOComponent updateDatabaseConfigurationDependentSettings()
	{
		// The old engine's JDBC connection is closed before the engine is replaced.
		if (engine != null) engine.closeJdbcConnection();
		engine = (JDBCDiscoveryEngine)discoveryConnection().createDiscoveryEngine();
		engine.init(discoveryConnection());
		dbConfigurationProvider = engine.dbConfigurationProvider();
		
		try {
			// when the driver changes, the driver-specific business logic needs to be updated  
			dbConfigurationProvider.saveDescriptorSettings(selectedDescriptor);

			engine.validateConnectionSettings();
		
		} catch (Exception e) {
			// Only the message is recorded here, not logged.
			updateJdbcConnectionErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
		}

		// Cleared even after a failure so the next access fetches them again.
		tableNames = null;
		columnNames = null;
		schemaNames = null;
		
		return null;
	}
	
	
	/**
	 * Holds a string that describes the database connection error, if there was one.
	 */
	private String jdbcConnectionErrorMessage;
	/**
	 * Accessor
	 */
	public String jdbcConnectionErrorMessage() {
		return jdbcConnectionErrorMessage;
	}
	/**
	 * Update message should only change message if one hasn't already been set since this procedure can be invoked multiple times
	 */
	public void updateJdbcConnectionErrorMessage(String msg) {
		// First message wins within an action; invokeAction resets it.
		if (jdbcConnectionErrorMessage == null) jdbcConnectionErrorMessage = msg;
	}
	
	
	/**
	 * Action: Rebuild the engine and clear the schema, table and column name lists
	 */
	public WOComponent schemaNameWasChanged() {
		// A schema change rebuilds the engine and clears all three lists, not just the table
		// names.
		refreshTableNames();
		return null;
	}
	
	
	/**
	 * Action: Refresh the list of column names
	 */
	public WOComponent tableNameWasChanged() {
		refreshColumnNames();
		return null;
	}
	
	
	/**
	 * Action: No-op; returns null to redisplay the page
	 */
	public WOComponent columnNameWasChanged() {
		return null;
	}
	
	
	/**
	 * Action: No-op; returns null to redisplay the page
	 */
	public WOComponent updateDatabaseSettingsLayout() {
		return null;
	}
	
	
	public WOComponent refreshSchemaNames() {
		updateDatabaseConfigurationDependentSettings();
		return null;
	}
	
	
	/**
	 * Action: Refresh the list of table names and reset the selected table name
	 */
	public WOComponent refreshTableNames() {
		updateDatabaseConfigurationDependentSettings();
		return null;
	}
	
	
	/**
	 * Action: Refresh the list of column names and reset the selected column name
	 */
	public WOComponent refreshColumnNames() {
		// Only the column list is cleared. The engine is kept, and the stored column name is
		// checked against the new list on next access.
		columnNames = null;
		return null;
	}
	
	
	/**
	 * Action: invoked by layout swap actions that should cause a full update to occur in the database configuration settings.
	 */
	public WOComponent tabSwitchedAction()
	{
		// Rebuilds only in edit mode.
		if (displayGroupItemHandler().editMode()) {

			updateDatabaseConfigurationDependentSettings();
			
			// when the user switches to an editor that requires updating the engine, 
			// make sure the engine refreshes its available attributes
			
			engine.refreshAvailableAttributes();
		}
		
		return null;
	}
	
	
	private static Logger _logger = LoggerUtils.getLogger(JDBCConfigPanelExtensions.class);

	
}
