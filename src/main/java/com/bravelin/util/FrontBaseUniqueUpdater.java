package com.bravelin.util;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOSQLExpression;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXObjectStoreCoordinator;

import org.apache.log4j.Logger;

/**
 * Takes care of updating the FrontBase "UNIQUE" key for the tables in a model 
 * (in a FrontBase database, this value is the next index that will be used for any
 * inserts, and is used to determine the value for a new record's primary key in FrontBase).
 */
public class FrontBaseUniqueUpdater {
	
	private static Logger _logger = LoggerUtils.getLogger(FrontBaseUniqueUpdater.class);
		
	/**
	 * Updates the "UNIQUE" key for the tables in the given model based on the value of the 
	 * maximum of the primary key for a given table.
	 * 
	 * @param model The model for the tables to be updated.
	 */
	public void updateUniqueSettingsForModel(EOModel model) {
		// A fresh coordinator keeps this work apart from the shared one. It stays locked for the
		// whole run and is disposed at the end.
		EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
		osc.lock();
		try {
		  EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "FrontBaseUniqueUpdater" + " ec");
		  ec.lock();
			try {				
				NSMutableArray<EOSQLExpression> sqlStatements = new NSMutableArray<EOSQLExpression>();	
				for (EOEntity anEntity : model.entities()) {
					String tableName = anEntity.externalName();
					
					// skip tables in prototype entities
					if (MDSUtils.isEmptyOrNullString(tableName) || tableName.endsWith("Prototypes")) {
						continue;
					}
					
					NSArray<EOAttribute> pkAttributes = anEntity.primaryKeyAttributes();
					// Only single-column INTEGER keys are handled; compound or non-integer keys
					// are skipped.
					if (pkAttributes.count() != 1) {
						_logger.info("Entity '" + anEntity.name() + "' has either no Primary Key attributes, or more than one. Cannot update FrontBase UNIQUE setting. (PK attributes: " + pkAttributes + ")");
						continue;
					}
					
					EOAttribute pkAttribute = pkAttributes.objectAtIndex(0);
					if (!"INTEGER".equals(pkAttribute.externalType())) {
						continue;
					}

					if (MDSUtils.isEmptyOrNullString(pkAttribute.columnName())) {
					  _logger.warn("Primary Key attribute '" + pkAttribute.name() + "' has no column name. Cannot update UNIQUE setting.");
					  continue;
					}

					Number max = null;
					
					// Names are double-quoted, so they are matched exactly as spelled in the
					// model, including case.
					NSArray<NSDictionary<String, Object>> results = EOUtilities.rawRowsForSQL(ec, model.name(), "select max(\"" + pkAttribute.columnName() + "\") from \"" + tableName + "\"", new NSArray("max"));
					if (results.count() == 0) {
						max = new Integer(0);
					} else {
						NSDictionary<String, Object> resultRow = results.objectAtIndex(0);
						Object maxObject = resultRow.objectForKey("max");
						// An empty table returns a NULL max, which becomes 0.
						if (maxObject == null || NSKeyValueCoding.NullValue.equals(maxObject)) {
							max = new Integer(0);
						} else if (maxObject instanceof Number) {
							max = (Number)maxObject;
						} else {
							throw new IllegalStateException("INTERNAL ERROR: Could not get MAX('" + pkAttribute.columnName() + "') on table '" + tableName + "': Row = " + resultRow);
						}
						if (max == null) {
							max = new Integer(0);
						}
					}

			    // UNIQUE is set to one past the current maximum key, e.g. a max of 41 gives: set unique=42
			    // for "T".
			    String expStr = "set unique=" + (max.longValue() + 1) + " for \"" + tableName + "\"";
					sqlStatements.addObject(MDSDatabaseUtils.sqlExpressionForModelWithString(osc, model.name(), expStr));
				}
				
				// The statements run only after every table has been queried. An exception on any
				// table means none of them run.
				MDSDatabaseUtils.executeSQLStatementsUsingAdaptorForModelAndObjectStoreCoordinator(sqlStatements, model, osc);
			} finally {
			  ec.unlock();
			}
		} finally {
			osc.unlock();
			osc.dispose();
		}
	}
	
}
