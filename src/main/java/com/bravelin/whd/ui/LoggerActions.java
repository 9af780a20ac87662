package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;

import org.apache.log4j.Logger;

/**
 * Direct actions for the logger levels (the link "LoggerActions/changeLoggerLevel" of
 * GlobalOptions).
 */
public class LoggerActions extends WODirectAction {
	protected static Logger _logger = LoggerUtils.getLogger(LoggerActions.class);

	public LoggerActions(WORequest aRequest) {
		super(aRequest);
	}

	/**
	 * Opens the logger levels page. An administrator already logged in to this session is let
	 * through; anyone else must authenticate on the page as an administrator.
	 */
	public WOActionResults changeLoggerLevelAction() {
		LoggerLevelsPage page = (LoggerLevelsPage) pageWithName("LoggerLevelsPage");
		Session session = (Session) existingSession();
		Tech tech = (session == null) ? null : session.currentTech();
		if (tech != null && tech.isAdmin()) {
			page.aPreference = tech.preference();
			page.successfullyAuthenticatedToLoggers = true;
			_logger.info("Logger levels opened by " + tech.displayName() + ".");
		}
		return page;
	}
}
