/* Stand-in for WebObjects' JDBC adaptor JDBCAdaptor (com.brimemex.jdbcadaptor), written for this project from its callers. */
package com.brimemex.jdbcadaptor;

import java.lang.reflect.Constructor;
import java.sql.Types;

import com.brimemex.eoaccess.EOAdaptor;
import com.brimemex.eoaccess.EOAdaptorContext;
import com.brimemex.eoaccess.EOSQLExpressionFactory;
import com.brimemex.eoaccess.EOSynchronizationFactory;
import com.brimemex.foundation.NSDictionary;

/**
 * The JDBC adaptor. The connection dictionary holds URL, username, password, plugin (a plug-in
 * class name, or the short name of one of this package) and optionally driver. The plug-in gives
 * the vendor's SQL, schema and primary key generation.
 */
public class JDBCAdaptor extends EOAdaptor {
	private JDBCPlugIn _plugIn;
	private EOSQLExpressionFactory _expressionFactory;
	private EOSynchronizationFactory _synchronizationFactory;

	public JDBCAdaptor(String name) {
		super(name);
	}

	public void setConnectionDictionary(NSDictionary dictionary) {
		super.setConnectionDictionary(dictionary);
		_plugIn = null;
		_expressionFactory = null;
		_synchronizationFactory = null;
	}

	public String connectionURL() {
		return (String) connectionDictionary().objectForKey("URL");
	}

	public String username() {
		Object u = connectionDictionary().objectForKey("username");
		return u == null ? null : u.toString();
	}

	public String password() {
		Object p = connectionDictionary().objectForKey("password");
		return p == null ? null : p.toString();
	}

	public String driverName() {
		Object d = connectionDictionary().objectForKey("driver");
		return d == null || d.toString().length() == 0 ? null : d.toString();
	}

	public String plugInName() {
		Object p = connectionDictionary().objectForKey("plugin");
		return p == null || p.toString().length() == 0 ? null : p.toString();
	}

	/** The plug-in named by the connection dictionary, or the one for the URL's subprotocol. */
	public synchronized JDBCPlugIn plugIn() {
		if (_plugIn == null)
			_plugIn = _createPlugIn();
		return _plugIn;
	}

	public void setPlugIn(JDBCPlugIn plugIn) {
		_plugIn = plugIn;
		_expressionFactory = null;
		_synchronizationFactory = null;
	}

	private JDBCPlugIn _createPlugIn() {
		String name = plugInName();
		if (name == null) {
			String url = connectionURL();
			String sub = url != null && url.startsWith("jdbc:") ? url.substring(5, Math.max(5, url.indexOf(':', 5))) : "";
			switch (sub.toLowerCase()) {
			case "mysql": case "mariadb": name = "MySQLPlugIn"; break;
			case "postgresql": name = "PostgresqlPlugIn"; break;
			case "sqlserver": case "microsoft": name = "MicrosoftPlugIn"; break;
			case "openbase": name = "OpenBasePlugIn"; break;
			case "frontbase": name = "_FrontBasePlugIn"; break;
			case "oracle": name = "EROraclePlugIn"; break;
			case "sybase": name = "SybasePlugIn"; break;
			default: name = null;
			}
		}
		if (name == null)
			return new JDBCPlugIn(this);
		Class<?> c = null;
		String[] candidates = name.indexOf('.') >= 0 ? new String[] { name } : new String[] { "com.brimemex.jdbcadaptor." + name, "com.brimemex.jdbcadaptor." + name + "PlugIn", name };
		for (String cn : candidates) {
			try {
				c = Class.forName(cn);
				break;
			} catch (ClassNotFoundException e) {
				// next candidate
			}
		}
		if (c == null)
			throw new JDBCAdaptorException("Plug-in class " + name + " not found", null);
		try {
			Constructor<?> ctor = c.getConstructor(JDBCAdaptor.class);
			return (JDBCPlugIn) ctor.newInstance(this);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException("Cannot create plug-in " + name + ": " + t, t);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create plug-in " + name + ": " + e, e);
		}
	}

	public EOAdaptorContext createAdaptorContext() {
		JDBCContext c = new JDBCContext(this);
		_contexts.addObject(c);
		return c;
	}

	public Class defaultExpressionClass() {
		return plugIn().defaultExpressionClass();
	}

	public synchronized EOSQLExpressionFactory expressionFactory() {
		if (_expressionFactory == null)
			_expressionFactory = plugIn().createExpressionFactory();
		return _expressionFactory;
	}

	public synchronized EOSynchronizationFactory synchronizationFactory() {
		if (_synchronizationFactory == null)
			_synchronizationFactory = plugIn().createSynchronizationFactory();
		return _synchronizationFactory;
	}

	/** The vendor's type name for a java.sql.Types code, from the plug-in's type information. */
	public String externalTypeForJDBCType(int jdbcType) {
		// This stub takes the name from a fixed switch of eleven type codes in JDBCPlugIn and
		// gives null for any other code. It does not use the type information read from the
		// database, which is what the library's JDBC adaptor uses to find a matching type name.
		return plugIn()._externalTypeForJDBCType(jdbcType);
	}

	public NSDictionary jdbcInfo() {
		return plugIn().jdbcInfo();
	}

	public NSDictionary typeInfo() {
		NSDictionary info = jdbcInfo();
		return info == null ? null : (NSDictionary) info.objectForKey("typeInfo");
	}

	static String _jdbcTypeName(int type) {
		switch (type) {
		case Types.CHAR: return "CHAR";
		case Types.VARCHAR: return "VARCHAR";
		case Types.INTEGER: return "INTEGER";
		default: return null;
		}
	}
}
