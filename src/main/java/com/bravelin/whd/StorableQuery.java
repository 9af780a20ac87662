package com.bravelin.whd;

/**
 * A query that exposes a name and whether it is shared.
 */
public interface StorableQuery {
	/** access name of the query */
	public String name();
	/** access shared flag */
	public boolean isShared();	
}
