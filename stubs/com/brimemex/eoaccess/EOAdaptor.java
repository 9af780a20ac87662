/* Stand-in for WebObjects' EOAccess EOAdaptor (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/**
 * A database adaptor: holds the connection dictionary, makes adaptor contexts and gives the SQL
 * expression and schema synchronization factories. The only concrete adaptor is the JDBC one.
 */
public abstract class EOAdaptor {
	private final String _name;
	private NSDictionary _connectionDictionary = new NSDictionary();
	protected final NSMutableArray<EOAdaptorContext> _contexts = new NSMutableArray<EOAdaptorContext>();

	public EOAdaptor(String name) {
		_name = name;
	}

	/** The adaptor named by a model's adaptorName ("JDBC"). */
	public static EOAdaptor adaptorWithName(String name) {
		if (name == null || name.equalsIgnoreCase("JDBC") || name.equalsIgnoreCase("JDBCAdaptor"))
			return new com.brimemex.jdbcadaptor.JDBCAdaptor("JDBC");
		try {
			Class<?> c = Class.forName(name.indexOf('.') > 0 ? name : "com.brimemex.jdbcadaptor." + name + "Adaptor");
			return (EOAdaptor) c.getConstructor(String.class).newInstance(name);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unknown adaptor " + name + ": " + e, e);
		}
	}

	public static EOAdaptor adaptorWithModel(EOModel model) {
		EOAdaptor adaptor = adaptorWithName(model.adaptorName());
		adaptor.setConnectionDictionary(model.connectionDictionary());
		return adaptor;
	}

	public String name() {
		return _name;
	}

	public NSDictionary connectionDictionary() {
		return _connectionDictionary;
	}

	public void setConnectionDictionary(NSDictionary dictionary) {
		_connectionDictionary = dictionary == null ? new NSDictionary() : dictionary;
	}

	/**
	 * Does nothing in this stub, so a bad connection dictionary is not reported here; in the
	 * library the JDBC adaptor's version throws when it cannot connect with the dictionary.
	 */
	public void assertConnectionDictionaryIsValid() {
	}

	public abstract EOAdaptorContext createAdaptorContext();

	public NSArray<EOAdaptorContext> contexts() {
		return _contexts;
	}

	public boolean hasOpenChannels() {
		for (EOAdaptorContext c : _contexts)
			if (c.hasOpenChannels())
				return true;
		return false;
	}

	public abstract Class defaultExpressionClass();

	public Class expressionClass() {
		return defaultExpressionClass();
	}

	public abstract EOSQLExpressionFactory expressionFactory();

	public abstract EOSynchronizationFactory synchronizationFactory();

	public EOSynchronizationFactory schemaSynchronizationFactory() {
		return synchronizationFactory();
	}

	public boolean isValidQualifierType(String typeName, EOModel model) {
		return true;
	}

	public Object fetchedValueForValue(Object value, EOAttribute attribute) {
		return attribute == null ? value : attribute.newValueForJDBCValue(value);
	}

	public boolean isDroppedConnectionException(Exception e) {
		return false;
	}
}
