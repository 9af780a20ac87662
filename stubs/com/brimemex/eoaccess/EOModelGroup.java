/* Stand-in for WebObjects' EOAccess EOModelGroup (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

import com.brimemex.eocontrol.EOClassDescription;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/**
 * The set of models of the program. The default group holds every .eomodeld folder found on the
 * class path (top level of each folder or jar). It also answers the class-description lookups of
 * eocontrol from the entities of its models.
 */
public class EOModelGroup {
	private static final Logger _logger = Logger.getLogger(EOModelGroup.class);
	private static EOModelGroup _defaultGroup;
	private final NSMutableArray<EOModel> _models = new NSMutableArray<EOModel>();

	static {
		_registerClassDescriptionHook();
	}

	public EOModelGroup() {
	}

	public static synchronized EOModelGroup defaultGroup() {
		if (_defaultGroup == null) {
			EOModelGroup group = new EOModelGroup();
			// Models come only from the class-path scan below, whereas the library builds the
			// default group from the loaded bundles and their frameworks.
			for (URL url : _modelURLsOnClassPath()) {
				try {
					group.addModelWithPathURL(url);
				} catch (RuntimeException e) {
					_logger.error("Cannot load model at " + url + ": " + e.getMessage(), e);
				}
			}
			_defaultGroup = group;
		}
		return _defaultGroup;
	}

	public static synchronized void setDefaultGroup(EOModelGroup group) {
		_defaultGroup = group;
		EOClassDescription.invalidateClassDescriptionCache();
	}

	public static EOModelGroup globalModelGroup() {
		// Here the global group is the default group, so a group passed to setDefaultGroup is
		// returned here as well; in the library, the global group keeps the models of all bundles
		// and setDefaultGroup does not replace it.
		return defaultGroup();
	}

	/** The model group of the entity objects of an editing context; here always the default group. */
	public static EOModelGroup modelGroupForObjectStoreCoordinator(Object coordinator) {
		return defaultGroup();
	}

	/**
	 * The .eomodeld folders at the top level (or under Resources/) of the class-path entries: the
	 * java.class.path entries, the Class-Path of their jar manifests, and the directory roots of
	 * the context class loader.
	 */
	static Set<URL> _modelURLsOnClassPath() {
		Set<URL> urls = new LinkedHashSet<URL>();
		java.util.List<File> entries = new java.util.ArrayList<File>();
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
			if (entry.length() > 0)
				entries.add(new File(entry));
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null)
				loader = EOModelGroup.class.getClassLoader();
			Enumeration<URL> roots = loader.getResources("");
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if ("file".equals(root.getProtocol()))
					entries.add(new File(root.toURI()));
			}
		} catch (Exception e) {
			_logger.warn("Cannot list the class loader's roots: " + e);
		}
		Set<File> seen = new java.util.HashSet<File>();
		for (int i = 0; i < entries.size(); i++) {
			File f = entries.get(i).getAbsoluteFile();
			if (!seen.add(f))
				continue;
			try {
				if (f.isDirectory()) {
					_addModelFolders(f, urls);
					File res = new File(f, "Resources");
					if (res.isDirectory())
						_addModelFolders(res, urls);
				} else if (f.isFile() && (f.getName().endsWith(".jar") || f.getName().endsWith(".zip"))) {
					try (JarFile jar = new JarFile(f)) {
						Enumeration<JarEntry> en = jar.entries();
						while (en.hasMoreElements()) {
							String name = en.nextElement().getName();
							if (name.matches("(Resources/)?[^/]+\\.eomodeld/index\\.eomodeld"))
								urls.add(new URL("jar:" + f.toURI().toURL() + "!/" + name.substring(0, name.length() - "index.eomodeld".length())));
						}
						java.util.jar.Manifest mf = jar.getManifest();
						String cp = mf == null ? null : mf.getMainAttributes().getValue("Class-Path");
						if (cp != null)
							for (String ref : cp.trim().split("\\s+")) {
								if (ref.length() == 0)
									continue;
								try {
									URL u = new URL(f.toURI().toURL(), ref);
									if ("file".equals(u.getProtocol()))
										entries.add(new File(u.toURI()));
								} catch (Exception e) {
									// not a usable entry
								}
							}
					}
				}
			} catch (Exception e) {
				_logger.warn("Cannot scan " + f + " for models: " + e);
			}
		}
		return urls;
	}

	private static void _addModelFolders(File dir, Set<URL> urls) throws java.net.MalformedURLException {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		java.util.Arrays.sort(children);
		for (File c : children)
			if (c.isDirectory() && c.getName().endsWith(".eomodeld") && new File(c, "index.eomodeld").isFile())
				urls.add(c.toURI().toURL());
	}

	public NSArray<EOModel> models() {
		return _models;
	}

	public NSArray<String> modelNames() {
		NSMutableArray<String> names = new NSMutableArray<String>();
		for (EOModel m : _models)
			names.addObject(m.name());
		return names;
	}

	public EOModel modelNamed(String name) {
		if (name == null)
			return null;
		for (EOModel m : _models)
			if (name.equals(m.name()))
				return m;
		return null;
	}

	public EOModel addModelWithPathURL(URL url) {
		EOModel model = new EOModel(url);
		addModel(model);
		return model;
	}

	public EOModel addModelWithPath(String path) {
		EOModel model = new EOModel(path);
		addModel(model);
		return model;
	}

	public void addModel(EOModel model) {
		EOModel old = modelNamed(model.name());
		if (old != null) {
			if (old == model)
				return;
			throw new IllegalArgumentException("The model group already has a model named " + model.name() + " (" + old.pathURL() + ")");
		}
		model._modelGroup = this;
		_models.addObject(model);
	}

	public void removeModel(EOModel model) {
		_models.removeObject(model);
		if (model._modelGroup == this)
			model._modelGroup = null;
	}

	public EOEntity entityNamed(String name) {
		if (name == null)
			return null;
		for (EOModel m : _models) {
			EOEntity e = m.entityNamed(name);
			if (e != null)
				return e;
		}
		return null;
	}

	public EOEntity entityForObject(EOEnterpriseObject object) {
		return object == null ? null : entityNamed(object.entityName());
	}

	public EOEntity _entityForClass(Class<?> c) {
		for (EOModel m : _models) {
			EOEntity e = m._entityForClass(c);
			if (e != null)
				return e;
		}
		return null;
	}

	public com.brimemex.eocontrol.EOFetchSpecification fetchSpecificationNamed(String fetchSpecName, String entityName) {
		EOEntity e = entityNamed(entityName);
		return e == null ? null : e.fetchSpecificationNamed(fetchSpecName);
	}

	public String toString() {
		return "<EOModelGroup " + modelNames() + ">";
	}

	// Class descriptions and named fetch specifications for eocontrol

	static void _register(EOEntity e) {
		EOClassDescription cd = e.classDescriptionForInstances();
		Class<?> c = ((EOEntityClassDescription) cd)._instanceClass();
		EOClassDescription.registerClassDescription(cd, c == com.brimemex.eocontrol.EOGenericRecord.class ? null : c);
	}

	/** Answers eocontrol's class-description and named fetch specification lookups from the default group. */
	static final class _Provider implements EOClassDescription.Provider, com.brimemex.eocontrol.EOFetchSpecification.NamedFetchSpecificationSource {
		public EOClassDescription classDescriptionForEntityName(String entityName) {
			EOEntity e = defaultGroup().entityNamed(entityName);
			return e == null ? null : e.classDescriptionForInstances();
		}

		public EOClassDescription classDescriptionForClass(Class<?> entityClass) {
			if (entityClass == com.brimemex.eocontrol.EOGenericRecord.class)
				return null;
			EOEntity e = defaultGroup()._entityForClass(entityClass);
			return e == null ? null : e.classDescriptionForInstances();
		}

		public com.brimemex.eocontrol.EOFetchSpecification fetchSpecificationNamed(String name, String entityName) {
			return defaultGroup().fetchSpecificationNamed(name, entityName);
		}
	}

	private static void _registerClassDescriptionHook() {
		_Provider provider = new _Provider();
		EOClassDescription.setProvider(provider);
		com.brimemex.eocontrol.EOFetchSpecification.setNamedFetchSpecificationSource(provider);
		com.brimemex.eocontrol.EOObjectStoreCoordinator.setCooperatingObjectStoreFactory(new EODatabaseContext._Factory());
	}
}
