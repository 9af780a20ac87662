/*
 * A JavaMail MimeMessage that also carries an SMS flag, read with isSms and set with setIsSms.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MDSMimeMessage extends MimeMessage 
{
	protected static Logger _logger = LoggerUtils.getLogger( MDSMimeMessage.class );

    public MDSMimeMessage(Session session) {
        super(session);
    }

	/**
	 * Starts false, so a message counts as non-SMS until setIsSms(true) is called.
	 */
	private boolean _isSms = false;
	
	public boolean isSms() {
		return _isSms;
	}
	
	public void setIsSms(boolean value) {
		_isSms = value;
	}
}
