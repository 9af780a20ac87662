/*
 * A read-only view of a history entry (type, texts, date, creator), plus the e-mail entry type
 * codes.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

public interface HistoryEntryProvider {

    public Number type();
  
    public String entryText();
    
    public String detailText();
    
    public NSTimestamp date();
    
    public HelpdeskUser creator();
    
	/**
	 * History entry types.
	 */
	public static final Integer EMAIL = new Integer(1);
    public static final Integer EMAIL_WITH_ERROR = new Integer(2);

}
