package com.bravelin.util.importer;

/**
 * Returns the string passed to its parse method.
 *
 * @see ObjectParserImpl
 */
public class StringParser extends ObjectParserImpl {


	public static ObjectParser instance = new StringParser();

	public Object parse(String data) {
		return data;
	}
}
