package com.bravelin.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that looks up the classes of the serialized objects through a given class
 * loader first (for objects whose classes come from plug-ins or other loaders than the
 * application's), then through the default lookup.
 */
public class CustomObjectInputStream extends ObjectInputStream {

	private final ClassLoader _classLoader;

	public CustomObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
		super(in);
		_classLoader = classLoader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (_classLoader != null) {
			try {
				return Class.forName(desc.getName(), false, _classLoader);
			} catch (ClassNotFoundException e) {
				// fall through to the default lookup (primitives, system classes)
			}
		}
		return super.resolveClass(desc);
	}
}
