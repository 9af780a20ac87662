/* Stand-in for Project Wonder's EROracleSynchronizationFactory (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** Oracle's DDL: a sequence &lt;TABLE&gt;_SEQ per entity instead of the primary key table, MODIFY for column changes. */
public class EROracleSynchronizationFactory extends EOSynchronizationFactory {
	public EROracleSynchronizationFactory(EOAdaptor adaptor) {
		super(adaptor);
	}

	public NSArray primaryKeySupportStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0)
			return NSArray.EmptyArray;
		EOEntity e = (EOEntity) entityGroup.objectAtIndex(0);
		return new NSArray(_expressionForString("CREATE SEQUENCE " + e.primaryKeyRootName() + "_SEQ"));
	}

	public NSArray dropPrimaryKeySupportStatementsForEntityGroup(NSArray entityGroup) {
		if (entityGroup == null || entityGroup.count() == 0)
			return NSArray.EmptyArray;
		EOEntity e = (EOEntity) entityGroup.objectAtIndex(0);
		return new NSArray(_expressionForString("DROP SEQUENCE " + e.primaryKeyRootName() + "_SEQ"));
	}

	public NSArray statementsToConvertColumnType(String columnName, String tableName, ColumnTypes type, ColumnTypes newType, NSDictionary options) {
		String t = newType.name();
		if (newType.precision() > 0)
			t += "(" + newType.precision() + "," + newType.scale() + ")";
		else if (newType.width() > 0)
			t += "(" + newType.width() + ")";
		return new NSArray(_expressionForString("ALTER TABLE " + tableName + " MODIFY (" + columnName + " " + t + ")"));
	}
}
