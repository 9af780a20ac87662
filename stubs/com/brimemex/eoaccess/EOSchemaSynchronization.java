/* Stand-in for WebObjects' EOAccess EOSchemaSynchronization (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** Statements that change an existing schema: add columns, convert column types. */
public interface EOSchemaSynchronization {

	/** A column's type: name, width, precision and scale. */
	public static interface ColumnTypes {
		public String name();

		public int width();

		public int precision();

		public int scale();
	}

	public NSArray statementsToInsertColumnForAttribute(EOAttribute attribute, NSDictionary options);

	public NSArray statementsToConvertColumnType(String columnName, String tableName, ColumnTypes type, ColumnTypes newType, NSDictionary options);
}
