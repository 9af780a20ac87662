package com.bravelin.whd.ui;

/**
 * Singleton that represents an "empty" value for display purposes.
 */
public class MdsEmptyValue {
    
    /**
     * Text rendered wherever the empty value is displayed through toString().
     */
    public static final String EMPTY_VALUE_STRING = "-";

	/**
	 * Made constructor private to make this a singleton class.
	 */
	private MdsEmptyValue() {
	}


	/* ===========================================================================================
		Public Methods
	=========================================================================================== */

	/**
	 * Creates our singleton instance.
	 */
	public static MdsEmptyValue instance = new MdsEmptyValue();

	/**
	 * Gets the singleton instance.
	 * 
	 * @return    Singleton instance.
	 */
	public static MdsEmptyValue getInstance() {
		return instance;
	}

	/**
	 * Override <code>toString</code> from Object to return our gracefully displayable EMPTY_VALUE signifier value.
	 * 
	 * @return    EMPTY_VALUE signifier value.
	 */
	@Override
	public String toString() {
		// Always the same string, so templates can display the instance directly in place of a
		// missing value.
		return EMPTY_VALUE_STRING;
	}

}
