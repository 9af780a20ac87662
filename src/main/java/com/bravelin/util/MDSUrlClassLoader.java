/*
 * Class loader that looks a class up first in its own cache, then in the supplied parent loader,
 * and only then reads the class bytes from the URLs passed to the constructor, defining and
 * caching the result. Every lookup step is logged to standard output, and the two-argument
 * loadClass is synchronized on the loader.
 */
package com.bravelin.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * Loads classes from the registered url. This is used to load a class file
 * from a given server at runtime.
 */
public class MDSUrlClassLoader extends URLClassLoader {
	/**
	 * Classes defined by this loader, keyed by class name. A repeat request returns the same Class
	 * instead of defining it a second time, which the JVM rejects with a LinkageError.
	 */
	private Hashtable _classes = new Hashtable();
	private ClassLoader _parentClassLoader;

	public MDSUrlClassLoader(URL[] urls, ClassLoader parentClassLoader) {
		super(urls);
		_parentClassLoader = parentClassLoader;
	}

	/**
	 * Reads the whole stream in 4 KB chunks. Any failure, including a null url, yields null, and
	 * the stream is closed either way.
	 */
	private byte[] _getClassImplFromUrl(URL url) {
		System.out.println("        >>>>>> Fetching the implementation of "
				+ url);

		InputStream is = null;
		byte [] result = null;
		try {
			is = url.openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			result = out.toByteArray();
		} catch(Exception e) {
			System.out.println("ERROR while loading class: " + e);
			result = null;
		} finally {
			if (is!=null) {
				try { is.close(); } catch(Exception f) {}
			}
		}
		
		return result;
	}
	
	public Class loadClass(String className) throws ClassNotFoundException {
		return loadClass(className, true);
	}

	public synchronized Class loadClass(String className, boolean resolveIt)
			throws ClassNotFoundException {
		System.out.println("        >>>>>> Load class : " + className);

		Class result = (Class)_classes.get(className);
		if (result != null) {
			System.out.println("        >>>>>> returning cached result.");

			return result;
		}

		try {
			result = _parentClassLoader.loadClass(className);
			System.out
					.println("        >>>>>> returning class from parent classloader (in CLASSPATH).");

			return result;
		} catch (ClassNotFoundException e) {
			System.out.println("        >>>>>> Not a system class.");
		}

		// For example, 'pkg.sub.Foo' becomes 'pkg/sub/Foo.class'. If findResource finds nothing,
		// the null URL makes the fetch return null and a ClassNotFoundException follows.
		String urlClassName = className.replaceAll("\\.", "/") + ".class";
		System.out.println("           Finding url for resource: "
				+ urlClassName);
		URL classUrl = findResource(urlClassName);
		System.out.println("            Url: " + classUrl);

		byte[] classData = _getClassImplFromUrl(classUrl);

		if (classData == null) {
			throw new ClassNotFoundException();
		}

		result = defineClass(className, classData, 0, classData.length);
		if (result == null) {
			throw new ClassFormatError();
		}

		if (resolveIt) {
			resolveClass(result);
		}

		_classes.put(className, result);
		System.out.println("        >>>>>> Returning newly loaded class.");

		return result;
	}

}
