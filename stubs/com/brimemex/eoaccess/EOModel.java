/* Stand-in for WebObjects' EOAccess EOModel (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * A model read from a .eomodeld folder: index.eomodeld (adaptor name, connection dictionary,
 * entity list) and one &lt;Entity&gt;.plist (with an optional &lt;Entity&gt;.fspec) per entity.
 */
public class EOModel {
	private String _name;
	private String _adaptorName;
	private NSDictionary _connectionDictionary;
	private NSDictionary _userInfo;
	private URL _pathURL;
	private final NSMutableArray<EOEntity> _entities = new NSMutableArray<EOEntity>();
	EOModelGroup _modelGroup;

	public EOModel() {
		_connectionDictionary = new NSDictionary();
	}

	/** Reads the model in the .eomodeld folder at the URL (a file or jar URL). */
	public EOModel(URL url) {
		String s = url.toString();
		if (s.endsWith("/index.eomodeld"))
			s = s.substring(0, s.length() - "index.eomodeld".length());
		if (!s.endsWith("/"))
			s += "/";
		try {
			_pathURL = new URL(s);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		String folder = s.substring(0, s.length() - 1);
		folder = folder.substring(folder.lastIndexOf('/') + 1);
		_name = folder.endsWith(".eomodeld") ? folder.substring(0, folder.length() - ".eomodeld".length()) : folder;
		Map<String, Object> index;
		try {
			index = _EOPlistReader.dict(_EOPlistReader.read(new URL(_pathURL, "index.eomodeld")));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read model at " + _pathURL + ": " + e, e);
		}
		_adaptorName = _EOPlistReader.str(index, "adaptorName");
		_connectionDictionary = index.get("connectionDictionary") != null ? _toNS(index.get("connectionDictionary")) : new NSDictionary();
		if (index.get("userInfo") != null)
			_userInfo = _toNS(index.get("userInfo"));
		for (Object o : _EOPlistReader.list(index.get("entities"))) {
			Map<String, Object> e = _EOPlistReader.dict(o);
			String entityName = _EOPlistReader.str(e, "name");
			if (entityName == null)
				continue;
			try {
				Map<String, Object> plist = _EOPlistReader.dict(_EOPlistReader.read(new URL(_pathURL, entityName + ".plist")));
				Map<String, Object> fspec = null;
				try {
					Object f = _EOPlistReader.read(new URL(_pathURL, entityName + ".fspec"));
					if (f instanceof Map)
						fspec = _EOPlistReader.dict(f);
				} catch (IOException missing) {
					// no named fetch specifications for this entity
				}
				if (plist.get("name") == null)
					plist.put("name", entityName);
				if (plist.get("className") == null && e.get("className") != null)
					plist.put("className", e.get("className"));
				_entities.addObject(new EOEntity(plist, fspec, this));
			} catch (IOException ex) {
				throw new IllegalArgumentException("Cannot read entity " + entityName + " of model " + _name + ": " + ex, ex);
			} catch (RuntimeException ex) {
				throw new IllegalArgumentException("Cannot read entity " + entityName + " of model " + _name + ": " + ex.getMessage(), ex);
			}
		}
	}

	/** Reads the model at a file-system path. */
	public EOModel(String path) {
		this(_fileURL(path));
	}

	private static URL _fileURL(String path) {
		try {
			return new java.io.File(path).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String name() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String adaptorName() {
		return _adaptorName == null ? "JDBC" : _adaptorName;
	}

	public void setAdaptorName(String name) {
		_adaptorName = name;
	}

	public NSDictionary connectionDictionary() {
		return _connectionDictionary;
	}

	public void setConnectionDictionary(NSDictionary dictionary) {
		_connectionDictionary = dictionary == null ? new NSDictionary() : dictionary;
		_resetPrototypes();
		EODatabaseContext._connectionDictionaryChangedForModel(this);
	}

	/** Makes the attributes look up their prototypes again (after the prototypes entity changed). */
	public void _resetPrototypes() {
		for (EOEntity e : _entities)
			for (EOAttribute a : e.attributes())
				a._resetPrototype();
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}

	public URL pathURL() {
		return _pathURL;
	}

	public String path() {
		return _pathURL == null ? null : _pathURL.getPath();
	}

	public EOModelGroup modelGroup() {
		return _modelGroup;
	}

	public NSArray<EOEntity> entities() {
		return _entities;
	}

	public NSArray<String> entityNames() {
		NSMutableArray<String> names = new NSMutableArray<String>();
		for (EOEntity e : _entities)
			names.addObject(e.name());
		return names;
	}

	public EOEntity entityNamed(String name) {
		if (name == null)
			return null;
		for (EOEntity e : _entities)
			if (name.equals(e.name()))
				return e;
		return null;
	}

	public void addEntity(EOEntity entity) {
		entity._model = this;
		_entities.addObject(entity);
	}

	public void removeEntity(EOEntity entity) {
		_entities.removeObject(entity);
	}

	public EOEntity _entityForClass(Class<?> c) {
		for (EOEntity e : _entities)
			if (c.getName().equals(e.className()))
				return e;
		return null;
	}

	/**
	 * The prototype attribute of the given name: from the entity named by the system property
	 * &lt;model&gt;.EOPrototypesEntity, then EOJDBC&lt;vendor&gt;Prototypes, EOJDBCPrototypes,
	 * EOPrototypes, in this model or the others of the group.
	 */
	EOAttribute _prototypeAttributeNamed(String name) {
		NSMutableArray<String> candidates = new NSMutableArray<String>();
		String prop = System.getProperty(_name + ".EOPrototypesEntity");
		if (prop != null)
			candidates.addObject(prop);
		String url = (String) _connectionDictionary.objectForKey("URL");
		if (url != null && url.startsWith("jdbc:")) {
			String sub = url.substring(5, url.indexOf(':', 5) > 0 ? url.indexOf(':', 5) : url.length()).toLowerCase();
			if (sub.equals("mysql") || sub.equals("mariadb"))
				candidates.addObject("EOJDBCMySQLPrototypes");
			else if (sub.equals("postgresql"))
				candidates.addObject("EOJDBCPostgreSQLPrototypes");
			else if (sub.equals("frontbase"))
				candidates.addObject("EOJDBCFrontBasePrototypes");
			else if (sub.equals("oracle"))
				candidates.addObject("EOJDBCOraclePrototypes");
			else if (sub.equals("sqlserver"))
				candidates.addObject("EOJDBCMicrosoftPrototypes");
		}
		candidates.addObject("EOJDBCPrototypes");
		candidates.addObject("EOPrototypes");
		for (String entityName : candidates) {
			EOEntity protos = entityNamed(entityName);
			if (protos == null && _modelGroup != null)
				protos = _modelGroup.entityNamed(entityName);
			if (protos != null && protos.attributeNamed(name) != null)
				return protos.attributeNamed(name);
		}
		// any prototype entity that has it
		NSArray<EOModel> models = _modelGroup != null ? _modelGroup.models() : new NSArray<EOModel>(this);
		for (EOModel m : models)
			for (EOEntity e : m.entities())
				if (e.name() != null && e.name().matches("EO.*Prototypes") && e.attributeNamed(name) != null)
					return e.attributeNamed(name);
		return null;
	}

	/** Converts parsed property-list values (Map, List, String) to NSDictionary, NSArray and String. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static NSDictionary _toNS(Object o) {
		Object r = _toNSObject(o);
		return r instanceof NSDictionary ? (NSDictionary) r : new NSDictionary();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static Object _toNSObject(Object o) {
		if (o instanceof Map) {
			NSMutableDictionary d = new NSMutableDictionary();
			for (Map.Entry e : ((Map<Object, Object>) o).entrySet())
				if (e.getValue() != null)
					d.setObjectForKey(_toNSObject(e.getValue()), e.getKey());
			return d;
		}
		if (o instanceof List) {
			NSMutableArray a = new NSMutableArray();
			for (Object x : (List) o)
				a.addObject(_toNSObject(x));
			return a;
		}
		return o;
	}

	public String toString() {
		return "<EOModel " + _name + " entities=" + _entities.count() + " url=" + _pathURL + ">";
	}
}
