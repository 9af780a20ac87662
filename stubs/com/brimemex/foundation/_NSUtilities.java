/* Stand-in for WebObjects' Foundation _NSUtilities (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Class look-up by name (full or short), instantiation by reflection and small helpers.
 */
public class _NSUtilities {
	private static final Logger _logger = Logger.getLogger(_NSUtilities.class);
	private static final ConcurrentHashMap<String, Class<?>> _classesByName = new ConcurrentHashMap<String, Class<?>>();

	private _NSUtilities() {
	}

	public static Integer IntegerForInt(int value) {
		return Integer.valueOf(value);
	}

	/** Registers a class under a name (full or short) for {@link #classWithName(String)}. */
	public static void setClassForName(Class<?> aClass, String name) {
		if (aClass == null || name == null) {
			return;
		}
		_classesByName.put(name, aClass);
	}

	/**
	 * The class by full name, by a name registered with setClassForName, or by its short name: the first class of
	 * that name on the class path (folders before jars), else in a package the class loaders have defined; null
	 * when there is none.
	 */
	public static Class<?> classWithName(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		Class<?> found = _classesByName.get(name);
		if (found != null) {
			return found;
		}
		found = _load(name);
		if (found == null && name.indexOf('.') < 0) {
			String fullName = _classPathIndex().get(name);
			if (fullName != null) {
				found = _load(fullName);
			}
		}
		if (found == null && name.indexOf('.') < 0) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			for (Package p : (loader != null ? loader : _NSUtilities.class.getClassLoader()).getDefinedPackages()) {
				found = _load(p.getName() + "." + name);
				if (found != null) {
					break;
				}
			}
		}
		if (found != null) {
			_classesByName.put(name, found);
		}
		return found;
	}

	private static volatile Map<String, String> _classPathIndex;

	/** Short name to full name of the top-level classes on java.class.path (the first one of a name wins). */
	private static Map<String, String> _classPathIndex() {
		Map<String, String> index = _classPathIndex;
		if (index == null) {
			synchronized (_NSUtilities.class) {
				index = _classPathIndex;
				if (index == null) {
					index = new HashMap<String, String>();
					String[] entries = System.getProperty("java.class.path", "").split(File.pathSeparator);
					for (String entry : entries) {
						File f = new File(entry);
						if (f.isDirectory()) {
							_indexFolder(index, f, "");
						}
					}
					for (String entry : entries) {
						File f = new File(entry);
						if (f.isFile() && entry.endsWith(".jar")) {
							_indexJar(index, f);
						}
					}
					_classPathIndex = index;
				}
			}
		}
		return index;
	}

	private static void _indexFolder(Map<String, String> index, File folder, String packagePrefix) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String n = f.getName();
			if (f.isDirectory()) {
				_indexFolder(index, f, packagePrefix + n + ".");
			} else if (n.endsWith(".class") && n.indexOf('$') < 0) {
				String simple = n.substring(0, n.length() - 6);
				index.putIfAbsent(simple, packagePrefix + simple);
			}
		}
	}

	private static void _indexJar(Map<String, String> index, File jar) {
		try (JarFile jf = new JarFile(jar)) {
			Enumeration<JarEntry> e = jf.entries();
			while (e.hasMoreElements()) {
				String n = e.nextElement().getName();
				if (n.endsWith(".class") && n.indexOf('$') < 0 && !n.startsWith("META-INF/")) {
					String full = n.substring(0, n.length() - 6).replace('/', '.');
					index.putIfAbsent(full.substring(full.lastIndexOf('.') + 1), full);
				}
			}
		} catch (IOException e) {
			_logger.debug("Unable to read " + jar + ": " + e);
		}
	}

	private static Class<?> _load(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(name, false, loader != null ? loader : _NSUtilities.class.getClassLoader());
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			try {
				return Class.forName(name, false, _NSUtilities.class.getClassLoader());
			} catch (ClassNotFoundException | NoClassDefFoundError e2) {
				return null;
			}
		}
	}

	/**
	 * A new instance through the constructor taking those parameter types. When it fails: throws when
	 * shouldThrow, otherwise returns null (logging the failure when shouldLog).
	 */
	public static Object instantiateObject(Class<?> objectClass, Class<?>[] parameterTypes, Object[] arguments, boolean shouldThrow, boolean shouldLog) {
		try {
			Constructor<?> c = objectClass.getDeclaredConstructor(parameterTypes == null ? new Class<?>[0] : parameterTypes);
			c.trySetAccessible();
			return c.newInstance(arguments == null ? new Object[0] : arguments);
		} catch (InvocationTargetException e) {
			if (shouldLog) {
				_logger.error("Unable to instantiate " + objectClass.getName() + ": " + e.getTargetException(), e.getTargetException());
			}
			if (shouldThrow) {
				throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
			}
		} catch (Exception e) {
			if (shouldLog) {
				_logger.error("Unable to instantiate " + objectClass.getName() + ": " + e, e);
			}
			if (shouldThrow) {
				throw NSForwardException._runtimeExceptionForThrowable(e);
			}
		}
		return null;
	}

	public static Object instantiateObject(Class<?> objectClass, Class<?>[] parameterTypes, Object[] arguments) {
		return instantiateObject(objectClass, parameterTypes, arguments, true, false);
	}
}
