/*
 * Describes an attached file as its data, file name, upload timestamp and content type, each with
 * a getter and a setter.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

public interface Attachment {
	
	public NSData fileData();
	public void setFileData(NSData value);
	
	public String fileName();
	public void setFileName(String fileName);
	
	public NSTimestamp uploadDate();
	public void setUploadDate(NSTimestamp uploadDate);
	
	public String contentType();
	public void setContentType(String contentType);

}
// END public interface Attachment
