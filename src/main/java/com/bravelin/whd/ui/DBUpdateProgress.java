/*
 * Runs the database update for the current session and shows its progress while it runs. The
 * constructor seeds a progress status and records this session's ID in the application's global
 * info under "dbUpdateSession", and appendToResponse sets a three-second refresh. performAction
 * runs the schema update and then the per-startup data update, returning null on success or the
 * caught Throwable. pageForResult turns that value into the next page: the calling component's top
 * page with a message, or its success page. callingComponent must be set before a result arrives.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSLongResponsePage;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpDeskDataUpdater;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Displays the database update progress, via a long-response page.
 */
public class DBUpdateProgress extends MDSLongResponsePage
{
	protected static Logger _logger = LoggerUtils.getLogger(DBUpdateProgress.class);
	
	// ========================================
	// Variables
	// ========================================
	public EOEditingContext ec = ((Session)session()).defaultEditingContext();
	public DBConfigPanel callingComponent = null;
	
	// ========================================
	// Initialization and validation methods
	// ========================================
	public DBUpdateProgress(WOContext context)
	{
		super(context);
			
		// syncStatus casts status() back to MDSProgressStatus, which works because the status is
		// set to one here.
		setStatus( new MDSProgressStatus("Updating the database...", 0, 0) );

		// Remember which session is running the database update
		
		((MDSApplication)application()).globalInfo().setObjectForKey(session().sessionID(), "dbUpdateSession");
	}

//----------------------------------------------------------
	// Validation methods
//----------------------------------------------------------
	public void appendToResponse(WOResponse aResponse, WOContext aContext)
	{
		// Update page every 3 seconds
		
		setRefreshInterval(3.0);
		super.appendToResponse(aResponse, aContext);
	}
	
	
	// ========================================
	// Action and result methods
	// ========================================
	public Object performAction()
	{
		try {
			// The loader gets the page's own status object rather than a copy.
			HelpDeskDBLoader.updateDatabase(syncStatus());
			(new HelpDeskDataUpdater()).updateAtEachStartup();
			// A null result routes pageForResult to its success branch.
			return null;
		}
		catch (Throwable e) {
			// Failures are returned rather than thrown, so pageForResult can show them on the
			// configuration page.
			return e;
		}
	}


	public WOComponent cancelPageForStatus(Object aStatus)
	{
		_logger.info("Cancel was selected. Status = " + aStatus);
	    // Cancel always leads to "ClientEditor", whatever the status is.
	    return pageWithName("ClientEditor");
	}


  public WOComponent pageForResult(Object result)
  {
    WOComponent nextPage = null;
    
	// only if database has been created empty schema, not empty DB
	if ( result instanceof HelpDeskDataUpdater.SchemaOnlySelectedException)
	{
		// This case is tested before the general Throwable branch so that it gets its own message
		// and messageType 1, not the generic error text.
		_logger.error("Database has been initialized with an empty schema.");
		nextPage = pageWithName( MDSUtils.topComponentName( callingComponent ) );
		nextPage.takeValueForKey(new Boolean(true), "showMessage");
		nextPage.takeValueForKey("Database was initialized with an empty schema. It must be populated with initial data before it can be used.", "dbConfigMessage");
		nextPage.takeValueForKey(new Integer(1), "messageType");
	}
	
    else if ( result instanceof Throwable )
    {
    	Throwable e = (Throwable)result;
    	_logger.error("Error while updating database: " + e, e);
	    nextPage = pageWithName( MDSUtils.topComponentName( callingComponent ) );
		nextPage.takeValueForKey(new Boolean(true), "showMessage");
		// The text is HTML, so the message shows in red under a line break.
		nextPage.takeValueForKey( "An error occurred while updating the database:<br><br><font color=\"red\">" 
			+ MDSUtils.beautifiedMessageForThrowable(e) + "</font>", "dbConfigMessage" );
		nextPage.takeValueForKey(new Integer(3), "messageType");
    }
      
    else
    {
    	// This call needs callingComponent to be non-null, and it supplies the success page.
    	nextPage = callingComponent.performComponentSuccessActions();
    	
    	// fall back to the calling component's top page if no success page was given
    	
    	if ( nextPage == null )
    	{
    		// For example, a caller with no success actions returns null here and lands on its top
    		// page.
    		nextPage = pageWithName( MDSUtils.topComponentName( callingComponent ) );
    	}
    }

    _logger.info("Returning page for result " + result + ": " + nextPage.name());
    return nextPage;
  }


	// ========================================
	// Accessors
	// ========================================
	public MDSProgressStatus syncStatus()
	{
		return (MDSProgressStatus)status();
	}
//----------------------------------------------------------
	public String updateTitleString()
	{
		return "Updating Database to " + AppProperties.appVersion();
	}


//----------------------------------------------------------
} // End of class DBUpdateProgress
