/*
 * Holds one file attached to a ticket as a persisted record, with its bytes, name, content type,
 * upload date and tech-only flag, plus links to a job ticket, bulk action, tech note or client
 * note. setFileName() trims incoming names to the width of the fileName column. sizeString() turns
 * the data length into size text, and style() builds a style string from the file extension.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

public class TicketAttachment extends MDSGenericRecord implements Attachment {

	/**
	 * Null becomes an empty name, and the name is then cut to the column width looked up for this
	 * entity, so stored names fit the column.
	 */
	private String _filenameStrippedForAttributeInEntity(String filename, String attrName, String entityName) {
		filename = (filename == null ? "" : filename);
		int width = MDSDatabaseUtils.widthOfAttributeInEntity(attrName, entityName);
		return MDSUtils.filenameStrippedToWidth(filename, width);
	}
	
	public String sizeString() {
		String sizeStr = "";
		// With no file data this returns an empty string instead of a size.
		if(fileData()!=null) {
			sizeStr = MDSUtils.sizeStringForByteCount(fileData().length());
		}
		return sizeStr;
	}
	
    public NSData fileData() {
        return (NSData) storedValueForKey("fileData");
    }

    public void setFileData(NSData value) {
        takeStoredValueForKey(value, "fileData");
    }

    public String fileName() {
        return (String) storedValueForKey("fileName");
    }

    public void setFileName(String value) {
        takeStoredValueForKey(_filenameStrippedForAttributeInEntity(value, "fileName", entityName()), "fileName");
    }

    public String contentType() {
        return (String) storedValueForKey("contentType");
    }

    public void setContentType(String value) {
        takeStoredValueForKey(value, "contentType");
    }

    public JobTicket jobticket() {
        return (JobTicket) storedValueForKey("jobticket");
    }

    public void setJobticket(JobTicket value) {
        takeStoredValueForKey(value, "jobticket");
    }

    public TicketBulkAction ticketBulkAction() {
        return (TicketBulkAction) storedValueForKey("ticketBulkAction");
    }

    public void setTicketBulkAction(TicketBulkAction value) {
        takeStoredValueForKey(value, "ticketBulkAction");
    }

    public NSTimestamp uploadDate() {
        return (NSTimestamp) storedValueForKey("uploadDate");
    }

    public void setUploadDate(NSTimestamp value) {
        takeStoredValueForKey(value, "uploadDate");
    }

    public Number techOnly() {
        // A missing tech-only flag reads as 0.
        return(Number)storedValueForKey("techOnly")==null?new Integer(0):(Number)storedValueForKey("techOnly");
    }

    public void setTechOnly(Number value) {
        takeStoredValueForKey(value, "techOnly");
    }
    
    private String extension() {
    	// Takes the text after the last dot, so report.v2.pdf gives pdf and README gives an empty
    	// string; fileName must be non-null.
    	return fileName().lastIndexOf(".")==-1?"":fileName().substring(fileName().lastIndexOf(".")+1,fileName().length());
    }
    
    public String style() {
    	// For report.pdf this gives attachment pdf; a name without an extension leaves a trailing
    	// space.
    	return "attachment " + extension();
    }
    
    public TechNote techNote() {
    	return (TechNote)storedObjectForKey("techNote");
    }
    
    public void setTechNote(TechNote techNote) {
    	takeStoredValueForKey(techNote, "techNote");
    }
    
    public ClientNote clientNote() {
    	return (ClientNote)storedObjectForKey("clientNote");
    }
    
    public void setClientNote(ClientNote clientNote) {
    	takeStoredValueForKey(clientNote, "clientNote");
    }
    
    @Override
    public String toString() {
    	// Returns the file name, which may be null.
    	return fileName();
    }


} // End TicketAttachment
