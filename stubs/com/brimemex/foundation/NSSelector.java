/* Stand-in for WebObjects' Foundation NSSelector (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * A method by name and parameter types, invoked on any target object.
 */
public class NSSelector<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Class<?>[] _NoClasses = new Class<?>[0];

	protected final String _name;
	protected final Class<?>[] _parameterTypes;

	public NSSelector(String name) {
		this(name, null);
	}

	public NSSelector(String name, Class<?>[] parameterTypes) {
		if (name == null) {
			throw new IllegalArgumentException("Selector name cannot be null");
		}
		_name = name;
		_parameterTypes = parameterTypes == null ? _NoClasses : parameterTypes.clone();
	}

	public String name() {
		return _name;
	}

	public Class<?>[] parameterTypes() {
		return _parameterTypes.clone();
	}

	/** The method of the target's class that this selector names. */
	public Method methodOnClass(Class<?> targetClass) throws NoSuchMethodException {
		try {
			return targetClass.getMethod(_name, _parameterTypes);
		} catch (NoSuchMethodException e) {
			// When the public lookup fails, this stub also searches each class up the superclass
			// chain for a declared method of any access and makes it accessible, unlike
			// WebObjects' NSSelector, which finds only public methods.
			for (Class<?> c = targetClass; c != null; c = c.getSuperclass()) {
				try {
					Method m = c.getDeclaredMethod(_name, _parameterTypes);
					m.trySetAccessible();
					return m;
				} catch (NoSuchMethodException e2) {
					// next
				}
			}
			throw e;
		}
	}

	public Method methodOnObject(Object target) throws NoSuchMethodException {
		return methodOnClass(target.getClass());
	}

	@SuppressWarnings("unchecked")
	public T invoke(Object target, Object... arguments) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if (target == null) {
			throw new IllegalArgumentException("Target cannot be null");
		}
		Method m = methodOnObject(target);
		if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
			m.trySetAccessible();
		}
		return (T) m.invoke(target, arguments == null ? new Object[0] : arguments);
	}

	public T invoke(Object target) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		return invoke(target, new Object[0]);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSSelector && _name.equals(((NSSelector<?>) other)._name) && Arrays.equals(_parameterTypes, ((NSSelector<?>) other)._parameterTypes);
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " name: " + _name + " parameterTypes: " + Arrays.toString(_parameterTypes) + ">";
	}
}
