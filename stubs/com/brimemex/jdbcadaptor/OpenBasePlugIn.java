/* Stand-in for WebObjects' JDBC adaptor OpenBasePlugIn (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOSynchronizationFactory;

/** OpenBase: driver and its expression and synchronization classes. */
public class OpenBasePlugIn extends JDBCPlugIn {

	public OpenBasePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	public String defaultDriverName() {
		return "com.openbase.jdbc.ObDriver";
	}

	public String databaseProductName() {
		return "OpenBase";
	}

	public Class defaultExpressionClass() {
		return OpenBaseExpression.class;
	}

	public EOSynchronizationFactory createSynchronizationFactory() {
		return new OpenBaseSynchronizationFactory(adaptor());
	}

	public static class OpenBaseExpression extends JDBCExpression {
		public OpenBaseExpression(EOEntity entity) {
			super(entity);
		}
	}

	public static class OpenBaseSynchronizationFactory extends EOSynchronizationFactory {
		public OpenBaseSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}
	}
}
