/*
 * Prints the values to paste into AppProperties.java for a build: a new init code based on the
 * current day, the version string, an MD5 digest of the version with any {MD5} marker removed, and
 * the current time in milliseconds.
 */
package com.bravelin.whd;

import com.bravelin.util.MD5;
import com.brimemex.foundation.NSTimestamp;

import java.util.Date;

/*!
	@class AppValidator
    @abstract
    @discussion This code block is used to validate against changes to the app.
*/
public class AppValidator {
	
	private static String VERSION = "10.0.18.3";

	public static void main(String[] argv)
	{
		int init_code;
		

		// Divides epoch milliseconds by 86400000 to get whole days, then XORs with a fixed
		// constant, so the printed code changes only once per day.
		init_code = ((int) (new NSTimestamp().getTime()/86400000L))^0xbabeface;
		System.out.println(" !!! BE SURE TO RUN THE DATABASE VALIDATORS BEFORE DOING A NEW BUILD !!! (Use -Dcom.bravelin.whd.validateModels=true)");
		System.out.println("New init code = " + init_code + "\n");
		
		System.out.println("Version and time codings for Web Help Desk " + VERSION);
		System.out.println("Current time: " + (new Date()));
		System.out.println("\nUpdate AppProperties.java with these statements:");
		System.out.println("\tprivate static String VERSION = \"" + VERSION + "\";");
		System.out.println("\tprivate static String _ve = \"" + MD5.encrypt(VERSION).replaceAll("\\{MD5\\}", "") + "\";");
		System.out.println("\tprivate static long _ms = " + (new Date()).getTime() + "L;");

		
	}
	
}
