/*
 * Holds one email attachment's raw bytes, file name and inline flag as public mutable fields.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSData;

public class EmailAttachment {
	public NSData data;
	public String name;
	public boolean isInline;

	public EmailAttachment (NSData data, String name, boolean isInline) {
		this.data = data;
		this.name = name;
		this.isInline = isInline;
	}
	
}
