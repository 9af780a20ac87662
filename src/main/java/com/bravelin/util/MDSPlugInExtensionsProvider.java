/*
 * Declares a single accessor through which implementers supply an MDSPlugInExtensions instance.
 */
package com.bravelin.util;

public interface MDSPlugInExtensionsProvider {
	public MDSPlugInExtensions plugInExtensions();
}
