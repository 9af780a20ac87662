/* Stand-in for WebObjects' JDBC adaptor JDBCAdaptorPackageAccessor (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOEntity;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/** Reaches package-level members of the JDBC adaptor from the project's plug-ins. */
public class JDBCAdaptorPackageAccessor {
	private JDBCAdaptorPackageAccessor() {
	}

	/** The next row's values in column order, or null at the end. */
	public static NSArray JDBCChannel_fetchOrderedRow(JDBCChannel channel, boolean flag) {
		return channel._fetchOrderedRow();
	}

	/** The entities of the entity's inheritance tree, one per table. */
	public static NSArray JDBCChannel_entityGroupForEntity(JDBCChannel channel, EOEntity entity) {
		return channel._entityGroupForEntity(entity);
	}

	/** The driver's type information, read from the database. */
	public static NSDictionary JDBCPlugIn_jdbcInfo(JDBCPlugIn plugIn) {
		return plugIn._jdbcInfoFromServer();
	}
}
