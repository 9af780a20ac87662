package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ActiveSession;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.ClientLocator;
import com.bravelin.whd.util.DepartmentLocator;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.LocationLocator;
import com.bravelin.whd.util.UserAuthenticator;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.appserver.ERXDirectAction;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Our subclass of <code>ERXDirectAction</code> to handle direct action requests.
 * <p>
 * <b>Actions</b>:
 * <ul>
 * <li><i>defaultAction</i> generates the Main page.
 * <li><i>sessionExpiredAction</i> shows the Main page with an "expired session" message.
 * <li><i>ticketAction</i> navigates to the Main page and optionally to a ticket.
 * <li><i>faqAction</i> navigates to the Main page and optionally to a FAQ.
 * <li><i>loginAction</i> offers single-sign-on (SSO) login.
 * <li><i>createTicketAction</i> is used for submitting tickets via a request.
 * <li><i>processHeartbeatAction</i> handles Javascript session heartbeat requests.
 * </ul>
 */

public class DirectAction extends ERXDirectAction {

	/** Our production-wide logger instance. */
	protected static Logger _logger = LoggerUtils.getLogger(DirectAction.class);
	
    /** The request key for the active session ID. */
    public static final String ACTIVE_SESSION_ID_KEY = "sessionId";
    /** The request key for the ticket ID. */
    public static final String TICKET_ID_KEY = "ticketId";
    /** The request key for the heartbeat count (i.e., the number of heartbeats reported by the page since the ticket view page was last refreshed. */
    public static final String HEARTBEAT_COUNT_KEY = "heartbeatCount";

    /** Whether the client reporting the most recently created ticket was created along with it. */
    private boolean _reporterIsNewClient = false;

    /**
     * The constructor.
     * @param aRequest The <code>WORequest</code> instance.
     */
	public DirectAction(WORequest aRequest) {
		super(aRequest);
	}
	
	/**
	 * Invoked when the shared session has expired and a user is attempting to view a ticket or resolve its question.
	 * @return The Main page with an "expired session" message.
	 */
	public WOActionResults sessionExpiredAction() {
		Main main = pageWithName(Main.class);
		NSDictionary translationDict = LocalizationUtils.translationDictionaryForRequest(request()).dictWithSubstitutions();
		String msg = (String) translationDict.objectForKey("login.msg.sessionExpired");
		main.displayMessage(msg, 3, false);
		return main.generateResponse();
	}
	
	/** 
	 * This method is special in WebObjects-- it is the default action invoked when an action is not specified.
	 * The default action forces the main page to be generated.
	 */
    public WOActionResults defaultAction(){
    	return pageWithName("Main");
    }
    
	/** 
	 * Navigates to the Main page. If the <i>id</i> parameter is specified, then the given
	 * subscriber ID will be associated with the session so that the Main page will present
	 * the appropriate interface.
	 * If the <i>ticketId</i> parameter is specified, then the ticket will be displayed after the
	 * Main page is generated.
	 * If the <i>resolve</i> parameter is specified and equal to <i>y</i>, then the ticket
	 * resolution screen will be directly displayed.
	 * If the <i>survey</i> parameter is specified and equal to <i>y</i>, then the ticket
	 * survey screen will be directly displayed.
	 * For example:
	 * <p> 
	 * <code>.../wa/ticket?id=<i>id</i>&ticketId=<i>ticketId</i></code>
     */
	public WOActionResults ticketAction() {
		WOActionResults nextPage = null;
		try {
			String ticketIdStr = (String) request().formValueForKey("ticketId");
			if (! MDSUtils.isEmptyOrNullString(ticketIdStr)) {
				Integer ticketId = new Integer(ticketIdStr);
				((Session) session()).viewTicketId = ticketId;
			}
			String resolveStr = (String) request().formValueForKey("resolve");
			if (! MDSUtils.isEmptyOrNullString(resolveStr)) {
				Boolean resolveTicket = new Boolean(('y' == resolveStr.toLowerCase().charAt(0)));
				((Session) session()).resolveTicket = resolveTicket;
			}
			String surveyStr = (String) request().formValueForKey("survey");
			if (! MDSUtils.isEmptyOrNullString(surveyStr)) {
				boolean takeSurvey = ('y' == surveyStr.toLowerCase().charAt(0));
				((Session) session()).takeSurvey = takeSurvey;
			}
			String idStr = (String) request().formValueForKey("id");
			if (! MDSUtils.isEmptyOrNullString(idStr)) {
				Integer subscriberId = new Integer(idStr);
				((Session) session()).subscriberIdFromDirectAction = subscriberId;
			}
			nextPage = pageWithName(Main.class);
		} catch (Throwable t) {
			_logger.error("Encountered error while handling default action", t);
			nextPage = pageWithName(Main.class);
		}
		return nextPage;
	}
	
	/** 
	 * Navigates to the Main page and ultimately to the FAQ screen. If the <i>id</i> parameter is specified,
	 * then the given subscriber ID will be associated with the session so that the Main page
	 * will present the appropriate interface. If a <i>faqId</i> is provided, this action will cause
	 * the associated FAQ to be displayed on screen.
	 * <p>
	 * The URL for the action is similar to the following:
	 *  <p>
	 *  <code>.../wa/faq?id=<i>id</i>&faqId=<i>faqId</i></code>
     */
	public WOActionResults faqAction() {
		try {
			String idStr = (String) request().formValueForKey("id");
			if (! MDSUtils.isEmptyOrNullString(idStr)) {
				Integer subscriberId = new Integer(idStr);
				((Session) session()).subscriberIdFromDirectAction = subscriberId;
			}
			String faqIdStr = (String) request().formValueForKey("faqId");
			if (! MDSUtils.isEmptyOrNullString(faqIdStr)) {
				Integer faqId = new Integer(faqIdStr);
				((Session) session()).viewFaqId = faqId;
			}
		} catch (Throwable t) {
			_logger.error("Encountered error while handling default action", t);
		}
		return pageWithName("Main");
	}
	
	/** 
	 * Single sign-on login. If the <i>id</i> parameter is specified, the subscriber ID is associated
	 * with the session. If the <i>username</i> and either a plain text <i>password</i> or an
	 * <i>md5Password</i> are submitted, Main page authentication is performed for that user.
	 * Otherwise the normal login page is returned.
	 * <p>
	 * The URL for the action has the following format:
	 * <p>
	 * .../wa/login?username=<i>username</i>&password=<i>password</i>
	 */
	public WOActionResults loginAction() {
		WOActionResults returnPage = pageWithName(Main.class);
		if ( request().formValueForKey("id") != null ) {
			try {
				Integer subscriberId = new Integer((String) request().formValueForKey("id"));
				((Session) session()).subscriberIdFromDirectAction = subscriberId;
			} catch (Throwable t) {
				_logger.error("Encountered error while handling default action: " + t);
			}
		}

		if (((Application) WOApplication.application()).isDatabaseConnectionValidated()) {
			// embedded mobile app? (skip login)
			if ("1".equals(context().request().stringFormValueForKey("embedded"))) {
				((Session) session()).isEmbeddedMobileApp = true;
			}
			// must pass plain text password, md5 password, or a ticket id in order to do anything.
			// if none is given just return the mainPage
			String ticketIdStr = (String) request().formValueForKey("ticketId");
			if (! MDSUtils.isEmptyOrNullString(ticketIdStr)) {
				Integer ticketId = new Integer(ticketIdStr);
				((Session) session()).viewTicketId = ticketId;
			}
			//TODO: check potential security issue here
			// what if _TWO_ session are logged in? one authed by id and one by a ticket (implicitly authed)
			String username = (String) request().formValueForKey("username");
			String password = (String) request().formValueForKey("password");
			String md5Password = (String) request().formValueForKey("md5Password");
			if (md5Password != null && ! md5Password.startsWith("{MD5}")) {
				md5Password = "{MD5}"+md5Password;
			}
			if (username != null && (password != null || md5Password != null)) {
				// go through the normal flow of things
				Main mainPage = (Main) pageWithName("Main");
				mainPage.loginId = username;
				mainPage.password = password;
				mainPage.setMd5Password(md5Password);
				returnPage = mainPage.authenticate();
				if (returnPage == null) {
					returnPage = mainPage;
				}
			}
		} else {
			_logger.error("Unable to perform single sign-on login because either database is not up to date or license key is invalid.");
		}
		return returnPage;
	}
	
	/**
	 * Performs the named action. If the action fails or no handler exists, an error is logged
	 * and an empty response is returned.
	 */
	@Override
	public WOActionResults performActionNamed(String anActionName) {
		WOActionResults results = null;
		try {
			results = super.performActionNamed(anActionName); 
		} catch (Exception e) {
			if (e instanceof NoSuchMethodException) {
				_logger.error("ERROR: No direct action handler for request '"+anActionName+"'.");
			} else {
				_logger.error("Error while attempting to perform directation '"+anActionName+": "+e);
			}
			results = new WOResponse();
		}
		return results;
	}

	  /**
     * Creates a ticket from the request's form values.<br>
     * For example:<br> <code>
     * .../wa/createTicket?problem_id=5&priority_id=1&subject=foo&detail=bar&id=10
     * </code>
     * <p>
     * Form values: <i>problem_id</i>, <i>priority_id</i>, <i>subject</i>, <i>detail</i>, <i>email</i>,
     * <i>id</i> (subscriber ID), <i>first_name</i>, <i>last_name</i>, <i>user_name</i>, <i>password</i>,
     * <i>location</i>, <i>department</i>, <i>tech</i> (tech user name), <i>phone</i>, <i>phone2</i>.
     * @return                The Main page, or the page reached after logging in the client
     */
	public WOActionResults createTicketAction() {
		Main mainPage = pageWithName(Main.class);
		JobTicket aTicket;
		String password = (String) request().formValueForKey("password");
		ClientLocator.InitValues initValues = null;
		try {
			EOEditingContext ec = session().defaultEditingContext();
			String problemIdStr = (String) request().formValueForKey("problem_id");
			String priorityIdStr = (String) request().formValueForKey("priority_id");
			String subject = (String) request().formValueForKey("subject");
			String detail = (String) request().formValueForKey("detail");
			String email = (String) request().formValueForKey("email");
			String idStr = (String) request().formValueForKey("id");
			String firstName = (String) request().formValueForKey("first_name");
			String lastName = (String) request().formValueForKey("last_name");
			String userName = (String) request().formValueForKey("user_name");
			String location = (String) request().formValueForKey("location");
			String department = (String) request().formValueForKey("department");
			String techUserName = (String) request().formValueForKey("tech");
			String phone = (String) request().formValueForKey("phone");
			String phone2 = (String) request().formValueForKey("phone2");
			int problemId = -1;
			int priorityId = -1;
			int id = 1;
			try {
				problemId = Integer.parseInt(problemIdStr);
				if (! MDSUtils.isEmptyOrNullString(priorityIdStr)) {
					priorityId = Integer.parseInt(priorityIdStr);
				}
				if (! MDSUtils.isEmptyOrNullString(idStr)) {
					id = Integer.parseInt(idStr);
				}
			} catch (NumberFormatException e) {
				_logger.error("createTicketAction: Error parsing form values (problem_id = '"+problemIdStr+"' priority_id = '"+priorityIdStr+"'): "+(MDSUtils.isEmptyOrNullString(idStr) ? "" : (" id = '"+idStr+"'"))+e);
				mainPage.dialogMessageObject.displayErrorMessage("Unable to parse form values for ticket (problem_id = '"+problemIdStr+"' priority_id = '"+priorityIdStr+"'): "+(MDSUtils.isEmptyOrNullString(idStr) ? "" : (" id = '"+idStr+"'")));
				return mainPage;
			}
			if (MDSUtils.isEmptyOrNullString(password)) {
				password = null;
			}
			initValues = new ClientLocator.InitValues(firstName, lastName, email, userName, password, location, department, phone, phone2);
			try {
				aTicket = _createJobTicket(ec, initValues, techUserName, subject, detail, problemId, priorityId, id);
			} catch (Exception e) {
				_logger.error("createTicketAction: Error while attempting to create ticket: "+e.getMessage());
				mainPage.dialogMessageObject.displayErrorMessage("Unable to create ticket: "+e.getMessage());
				return mainPage;
			}
			// send the ticket confirmation email
	        try {
	        	SmtpServer smtpServer = SmtpServer.smtpServerForProblemType(aTicket.problemtype());
				EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new ClientCreationEmailMessageDescriptor(aTicket, aTicket.clientReporter(), null), smtpServer);
	        	if (! MDSUtils.isEmptyOrNullArray(emailResults.exceptions())) {
	        		Exception e = emailResults.exceptions().objectAtIndex(0).exception;
                    _logger.error("Email could not be sent: ", e);
                }
            } catch (Exception ex) {
        		_logger.error("Email could not be sent: ", ex);
            }
		} catch (Exception e) {
			_logger.error("Exception in createTicketAction: "+e, e);
			throw new RuntimeException(e.toString(), e);
		}
    	WOActionResults page = mainPage;
    	mainPage.dialogMessageObject.displayInfoMessage("Ticket "+aTicket.jobTicketId()+" has been submitted. Log in to view ticket history.");
		if (! initValues.isAnonymous() && (password != null || _reporterIsNewClient)) {
			// and push through the normal authentication flow to navigate to the Help History table
			mainPage.takeValueForKey((String) aTicket.clientReporter().valueForKey(aTicket.preference().loginAttributeString()), "loginId");
			if (password != null) {
				mainPage.takeValueForKey(password, "password");
			} else {
				mainPage.takeValueForKey("", "password");
				mainPage.setIgnorePassword(true);
			}
			WOActionResults returnPage = mainPage.authenticate();
			if (returnPage != null) {
				page = returnPage;
				if (page instanceof ClientTools) {
				    ((ClientTools) page).goHelpHistory();
					((ClientTools) page).dialogMessageObject().displayMessage("Ticket "+aTicket.jobTicketId()+" has been submitted.", 1, false);
				}
			}
		}
		return page;
	}
	
	private Tech _techFromUserName(EOEditingContext ec, String userName, Preference aPreference) {
		Tech tech = null;
		if (! MDSUtils.isEmptyOrNullString(userName)) {
			//TODO: instead of requiring an exact user name, could refactor UserAuthenticator to support
			// list type agents. Would need to include list types in the database search. For now, this is good enough....
			NSDictionary translationDict = LocalizationUtils.defaultTranslationDictionary();
			try {
				tech = (Tech) UserAuthenticator.helpdeskUserExactlyMatchingLoginId(ec, "Tech", 1, userName, aPreference, translationDict, false);
				if (tech == null) {
					_logger.warn("DirectAction._techFromUserName(): Unable to locate tech for user name '"+userName+"'.s");
				}
			} catch (Exception e) {
				_logger.error("DirectAction._techFromUserName: Exception while attempting to locate tech with user name '"+userName+"':", e);
			}
		}
		return tech;
	}
	
	private JobTicket _createJobTicket(EOEditingContext ec, ClientLocator.InitValues initValues, String techUserName, String subject, String detail, int problemId, int priorityId, int subscriberId) throws ClientLocator.ClientLocatorException, IllegalArgumentException {
		NSDictionary bindings = new NSDictionary(new Integer(subscriberId), "subscriberId");
		Preference aPreference = (Preference) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "Preference", "Preference", bindings);
		Client aClient = null;
		boolean clientIsNew = false;
		JobTicket aJobTicket = null;
		_logger.debug("DirectAction._createJobTicket(): initValues.isAnonymous = "+initValues.isAnonymous());
		if (! initValues.isAnonymous()) {
            
            aClient = ClientLocator.locateClientWithEmail(ec, aPreference, initValues.email);
			if (aClient == null) {
				aClient = ClientLocator.createClientFromInitValues(ec, aPreference, initValues, true);
				clientIsNew = true;
			}
		}
		_reporterIsNewClient = clientIsNew;
		if (aClient != null && ! clientIsNew && ! aClient.isAuthenticated()) {
			throw new IllegalStateException("Cannot create ticket for client '"+aClient.lastFirstLoginId()+"' because the email address associated with the client has not yet been validated. The client must click the validation link from the original email.");
		}
		Tech tech = _techFromUserName(ec, techUserName, aPreference);
		try {
			aJobTicket = new JobTicket();
			ec.insertObject(aJobTicket);
			aJobTicket.setResetFlag(null);
			aJobTicket.setUserLoggedBy(null);
			aJobTicket.setStatusTypeId(aPreference.statusTypeOpen().statusTypeId());
			aJobTicket.setReportDate(new NSTimestamp());
			aJobTicket.setMailPref(new Integer(2));
			aJobTicket.setProblemtype((ProblemType) EOUtilities.objectWithPrimaryKeyValue(ec, "ProblemType", new Integer(problemId)));
			Number priorityTypeId = priorityId == -1 ? aPreference.defaultPriority().priorityTypeId() : new Integer(priorityId);
			aJobTicket.setPriorityTypeId(priorityTypeId);
			aJobTicket.setSubscriber(aPreference.subscriber());
			aJobTicket.setDeleted(new Integer(0));	
			if (aClient != null) {
				aJobTicket.setUserLoggedBy(aClient);
			} else {
				aJobTicket.setUserLoggedBy(tech);
			}
			aJobTicket.setSubject(subject);
			aJobTicket.setQuestionText(detail);
			if (! MDSUtils.isEmptyOrNullString(initValues.location)) {
				aJobTicket.setLocation(LocationLocator.locateOrCreateLocationWithName(ec, initValues.location, aPreference.subscriber()));
			} else if (aClient != null) {
				aJobTicket.setLocation(aClient.location());
			}
			if (! MDSUtils.isEmptyOrNullString(initValues.department)) {
				aJobTicket.setDepartment(DepartmentLocator.locateOrCreateDepartmentWithName(ec, initValues.department, aPreference.subscriber()));
			} else if (aClient != null) {
				aJobTicket.setDepartment(aClient.department());
			}
			aJobTicket.setLastReminderDate(new NSTimestamp());
			// save before assigning the ticket
			ec.saveChanges();
			ec.refaultAllObjects();
			if (tech == null) {
				aJobTicket.assignJob();
			} else {
				aJobTicket.setClientTech(tech);
			}
			aJobTicket.setUpdatedFlag(new Integer(JobTicket.UPDATED_FLAG_NEW_OR_UPDATED));
			ec.saveChanges();
			ec.refaultAllObjects();
		} catch (Exception ex) {
			_logger.error("Error creating job ticket: "+ex, ex);
			throw new IllegalArgumentException(ex.toString());
		}
		return aJobTicket;
	}

	/**
	 * Invoked by the client-side Javascript to periodically update the latest heartbeat time
	 * for an active session/ticket combination. Used to determine if a client is viewing a
	 * ticket.
	 * @return Always returns nothing.
	 */
	public WOActionResults processHeartbeatAction() {
		String sessionIdStr = (String) request().formValueForKey(ACTIVE_SESSION_ID_KEY);
		String ticketIdStr = (String) request().formValueForKey(TICKET_ID_KEY);
		if (! MDSUtils.isEmptyOrNullString(sessionIdStr) && ! MDSUtils.isEmptyOrNullString(ticketIdStr)) {
		    // when heartbeat count > warning count, log a warning. If heartbeat count >= max count,
		    // then ignore the heartbeat (don't update the active session). This keeps a browser tab
		    // left open on the ticket view page from being tracked indefinitely.
		    String heartbeatCountStr = (String) request().formValueForKey(HEARTBEAT_COUNT_KEY);
		    if (heartbeatCountStr != null && StringUtils.isNumeric(heartbeatCountStr)) {
		        int heartbeatCount = Integer.parseInt(heartbeatCountStr);
		        if (heartbeatCount > AppProperties.heartbeatWarningCount()) {
		            if (heartbeatCount >= AppProperties.maxHeartbeatCount()) {
		                _logger.warn("Have received "+heartbeatCount+" heartbeats for ticket "+ticketIdStr+" since the latest page refresh. Ignoring...");
		                return null;
		            }
		            _logger.warn("Have received "+heartbeatCount+" heartbeats for ticket "+ticketIdStr+" since the latest page refresh. The page appears to have been abandoned.");
		        }
		    }
		    // update the latest heart-beat time for a session/ticket combo.
			Number sessionId = Integer.valueOf(sessionIdStr);
			Number ticketId = Integer.valueOf(ticketIdStr);
			try {
		        EOEditingContext ec = MDSEditingContext.newEditingContext("sessionHeartbeatEc");
		        ec.lock();
		        try {
		        	ActiveSession session;
		        	try {
		        		session = (ActiveSession) EOUtilities.objectWithPrimaryKeyValue(ec, "ActiveSession", sessionId);
		        	} catch (Exception e) {
		        		session = null;
		        	}
		        	if (session != null) {
		        		session.setLatestHeartbeatTimeForTicket(new NSTimestamp(), ticketId);
		        		ec.saveChanges();
		        	}
		        } finally {
		        	ec.unlock();
		        }
			} catch (Throwable t) {
				_logger.warn("Encountered error while attempting to process session heartbeat: ", t);
			}
		}
		return null;
	}

}
