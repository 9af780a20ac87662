package com.bravelin.whd.report;

/**
 * Exception class for unauthorized requests for a particular resource.
 */
public class UnauthorizedAccessException
    extends RuntimeException
{
	/**
	 * Being unchecked, it can be thrown without being declared. The fixed id keeps the serialized
	 * form stable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 */
	public UnauthorizedAccessException() { super(); }

	/**
	 * Constructor that accepts a detail message.
	 * @param message details about this exception.
	 */
	public UnauthorizedAccessException(String message) { super(message); }

}
