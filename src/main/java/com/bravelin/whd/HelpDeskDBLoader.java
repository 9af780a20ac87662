package com.bravelin.whd;

import com.bravelin.util.HelpDeskDatabaseConfigurationProvider;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDBUpdater;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.foundation.NSDictionary;

import er.extensions.eof.ERXModelGroup;

import org.apache.log4j.Logger;

/**
 * Readies the data model for the configured database and creates or upgrades that database.
 * <p>
 * The model (AppProperties.DB_MODEL_NAME) names its attribute types through generic JDBC
 * prototypes; loading it "with prototype replacement" points the model at the database of the
 * current connection descriptor (HelpDeskDatabaseConfigurationProvider) and has its attributes
 * resolved against that vendor's prototype entity (e.g. EOJDBCMySQLPrototypes), through the
 * &lt;model&gt;.EOPrototypesEntity setting that the model group reads.
 */
public class HelpDeskDBLoader {
	private static Logger _logger = LoggerUtils.getLogger(HelpDeskDBLoader.class);

	private HelpDeskDBLoader() {
	}

	/**
	 * Points the help desk model at the currently configured database: the connection
	 * dictionary of the current descriptor and the descriptor's prototype entity. Calling it
	 * again is harmless; it takes up changed connection settings.
	 * @throws IllegalStateException when the model is not on the class path
	 */
	public static synchronized void loadModelsWithPrototypeReplacement() {
		MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor = HelpDeskDatabaseConfigurationProvider.currentDescriptor();
		String modelName = AppProperties.DB_MODEL_NAME;

		String prototypesEntityName = descriptor.prototypeEntityName();
		if (!MDSUtils.isEmptyOrNullString(prototypesEntityName)) {
			System.setProperty(modelName + ".EOPrototypesEntity", prototypesEntityName);
		}

		EOModelGroup modelGroup = ERXModelGroup.defaultGroup();
		EOModel model = modelGroup.modelNamed(modelName);
		if (model == null) {
			throw new IllegalStateException("The data model '" + modelName + "' was not found among the models " + modelGroup.modelNames() + ".");
		}

		// The descriptor's entries (user name, password, URL, plug-in) replace those of the model;
		// settings named after the model (e.g. dbwhd.URL) still take precedence over both.
		model.setConnectionDictionary(descriptor.connectionDictionary(model.connectionDictionary()));
		((ERXModelGroup) modelGroup).resetConnectionDictionaryInModel(model);

		NSDictionary<String, Object> connectionDictionary = model.connectionDictionary();
		if (!connectionDictionary.equals(_lastConnectionDictionary)) {
			_lastConnectionDictionary = connectionDictionary;
			_logger.info("Loaded model '" + modelName + "' for " + descriptor.databaseDescription() + " (" + descriptor.url() + ") with prototypes "
					+ (MDSUtils.isEmptyOrNullString(prototypesEntityName) ? "(default)" : prototypesEntityName) + ".");
		}
	}

	/** The connection the model was last pointed at (for logging changes only). */
	private static NSDictionary<String, Object> _lastConnectionDictionary = null;

	/**
	 * Creates the tables of the model in the configured database, or brings existing ones up to
	 * the model (MDSDBUpdater), then brings the data up to this version of the application
	 * (HelpDeskDataUpdater, which on an empty database also writes the initial data). Progress
	 * is reported through the given status. A licence entered before the database existed is
	 * stored afterwards. With "create the schema only" chosen, the data updater's
	 * SchemaOnlySelectedException is thrown as it is, after the tables are made.
	 */
	public static void updateDatabase(MDSProgressStatus status) throws Throwable {
		_logger.info("Updating the database to version " + AppProperties.appVersion() + "...");
		loadModelsWithPrototypeReplacement();

		status.setStatus("Updating the database schema...");
		new MDSDBUpdater().updateDatabaseWithModelNamed(AppProperties.DB_MODEL_NAME, status);

		status.setStatus("Updating the data...");
		try {
			new HelpDeskDataUpdater().updateData(status);
		} catch (RuntimeException e) {
			// DBUpdateProgress looks for the schema-only exception itself, not for MDSDataUpdater's wrapper.
			if (MDSUtils.originalException(e) instanceof HelpDeskDataUpdater.SchemaOnlySelectedException) {
				throw (RuntimeException) MDSUtils.originalException(e);
			}
			throw e;
		}

		DatabaseInfo.applyPendingLicense();
		_logger.info("Database update finished.");
	}
}
