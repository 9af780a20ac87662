package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * A diagnostic page that'll be monitored to ensure everything is okay in app-land
 */
public class AppStatus extends ERXComponent {
	private static Logger _logger = LoggerUtils.getLogger(AppStatus.class);

	private static final String SUCCESS_STR = "OK";
	private static final String FAIL_STR = "FAILED";
	private static final int MAX_DB_ATTEMPTS = 4;
	
	/**
	 * Must be set before statusStr() is called, since a switch on a null enum throws
	 * NullPointerException.
	 */
	private RequestType _requestType;					// non-null, non-persisted
	
	static enum RequestType {
		Helpdesk, DB;
	}
	
	public AppStatus(WOContext context) {
		super(context);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		super.appendToResponse(response, context);
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * @param type a RequestType with non-null value
	 */
	public void setRequestType(RequestType type) {
		_requestType = type;
	}
	
	//---------------------------------------------------------------------------------------------
	/**
	 * Determines the status of interest and returns it as a status string
	 * @return a <code>SUCCESS_STR</code> or <code>FAIL_STR</code> String
	 */
	public String statusStr() {
		String statusStr;
		switch(_requestType) {
			case Helpdesk:
				statusStr = helpdeskStatus();
				break;
			case DB:
			default:
				// Any type other than Helpdesk gets the database check.
				statusStr = dbStatus();
		}
		return statusStr;
	}
	
	//---------------------------------------------------------------------------------------------
	private synchronized String helpdeskStatus() {
		return SUCCESS_STR;
	}
	
	//---------------------------------------------------------------------------------------------
	private synchronized String dbStatus() {
		// Only proves the database answers. The returned rows are not inspected.
		String rawSql = "select * from EO_PK_TABLE t0 where NAME = 'ACTIVE_SESSION' or NAME = 'JOB_TICKET' or NAME = 'TECH_NOTE' or NAME = 'HISTORY_ENTRY';";
		int attempts = 0;
		Throwable reason = null;
		// Up to 4 attempts, each failure followed by about a 1-second wait, so a total failure
		// takes at least 4 seconds.
		while(attempts < MAX_DB_ATTEMPTS) { 
			try {
				// -- this is here to check that the DB connection is live --
				MDSDatabaseUtils.rowsForRawSqlFromDatabseForModelNamed(rawSql, "dbwhd");
				return SUCCESS_STR;
			} catch(Throwable t) {
				reason = t;
				// The pre-increment makes the log count start at 1.
				_logger.warn("DB status check #" + ++attempts + " failed. Retrying...", t);
				try {
					// wait() needs this object's monitor, which the synchronized method holds.
					// Waiting releases it, letting another status call run meanwhile.
					wait(1000);	// hold for a moment, then try again
				} catch(Throwable t2) {
					_logger.warn("Interrupted during DB check after first attempt failed. Returning fail status for DB...", t2);
					return FAIL_STR + MDSUtils.beautifiedMessageForThrowable(t2);
				}
			}
		}
		// Failure text followed by the message from the last failed attempt.
		return FAIL_STR + ( reason == null ? "" : "<br><br>" + MDSUtils.beautifiedMessageForThrowable(reason) );
	}
		
}
