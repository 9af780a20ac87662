package com.bravelin.whd;

/**
 * A generic interface that allows any given EO to provide a link back to the
 * object itself.
 */
public interface BookmarkableEntity {

	/**
	 * Implementations return the link as a string and choose its format.
	 */
	public String bookmarkableLink();
	
}
