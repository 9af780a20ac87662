/* Stand-in for WebObjects' Foundation NSPathUtilities (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * Operations on '/'-separated path strings.
 */
public class NSPathUtilities {

	private NSPathUtilities() {
	}

	/** The text after the last '.' of the last path component; "" when there is none. */
	public static String pathExtension(String path) {
		if (path == null) {
			return "";
		}
		String last = lastPathComponent(path);
		int dot = last.lastIndexOf('.');
		return dot <= 0 && !(dot == 0 && last.length() > 1) ? "" : last.substring(dot + 1);
	}

	public static String stringByDeletingPathExtension(String path) {
		if (path == null) {
			return "";
		}
		String ext = pathExtension(path);
		if (ext.length() == 0 && !path.endsWith(".")) {
			return path;
		}
		String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int dot = trimmed.lastIndexOf('.');
		return dot < 0 ? path : trimmed.substring(0, dot);
	}

	public static String lastPathComponent(String path) {
		if (path == null) {
			return "";
		}
		String p = path;
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		int slash = p.lastIndexOf('/');
		return slash < 0 || p.length() == 1 ? p : p.substring(slash + 1);
	}

}
