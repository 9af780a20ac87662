/*
 * Serves calendar pages through direct actions. performActionNamed strips an "ics" extension so a
 * calendar-client URL reaches the same action as the bare name. iCalendarAction decodes the
 * "action" form value into an entity id, calendar type and subscriber id, and may narrow the page
 * to a tech's permissions when "action2" is present. htmlCalendarAction fills an HtmlCalendar page
 * from plain form values.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.CalendarActionKey;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WODirectAction;
import com.brimemex.appserver.WORequest;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.foundation.NSPathUtilities;

import org.apache.log4j.Logger;

/**
 * Handles calendar display actions.
 */
public class CalendarActions extends WODirectAction{

	/** The Logger. */
	protected static Logger _logger = LoggerUtils.getLogger(CalendarActions.class);

	public CalendarActions(WORequest aRequest) {
		super(aRequest);
	}

	public WOActionResults performActionNamed(String anActionName) {

		// Example: "iCalendar.ics" has extension "ics", so the superclass gets "iCalendar" and
		// dispatches to iCalendarAction; a name with no extension yields an empty extension and
		// passes through unchanged.
		String pathExtension = NSPathUtilities.pathExtension(anActionName);
		if( pathExtension.equals("ics") ) {
			return super.performActionNamed(NSPathUtilities.stringByDeletingPathExtension(anActionName));
		}		else {
			return super.performActionNamed(anActionName);
		}
	}

	/**
	 * Returns an iCalendar page for the calendar identified by the action key.
	 * @return
	 */
	public WOActionResults iCalendarAction()
	{
		CalendarPageGenerator calendarPageGenerator = new CalendarPageGenerator();
		CalendarPagePublisher page = null;
		try {
			String hostName = request().headerForKey("host");
			// Stays empty unless an "id" form value names a subscriber, and it is passed into the
			// action key decoding below.
			String licenseName = "";
			_logger.debug("Host from request header = " + hostName);

			String subscriberIdStr = (String)request().formValueForKey("id");
			if( subscriberIdStr != null ) {
				// A non-numeric id throws NumberFormatException, which the generic catch rethrows
				// as a RuntimeException.
				Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(session().defaultEditingContext(), "Subscriber", "id", new Integer(subscriberIdStr));
				licenseName = subscriber.preference().whdLicenseName();
				// The subscriber's configured link host replaces the request's "host" header for
				// every link in the generated page.
				hostName = subscriber.preference().hostAddressAndPortForLinks();
				_logger.debug("Host overwritten by id parameter: " + hostName);
			}

			// A key that fails to decode throws InvalidKeyException, handled below by returning
			// null instead of a page.
			CalendarActionKey actionKey = new CalendarActionKey((String)request().formValueForKey("action") , licenseName);
			int id = actionKey.entityId();
			int calendarType = actionKey.typeId();
			int subscriberId = actionKey.subscriberId();
			_logger.debug("Subscribing to calendar for id: " + id + " calendarType: " + calendarType + " subscriber: " + subscriberId);

			//Check for action2... this will contain the CurrentTech security ID
			int currentTechId = -1;
			String action2 = (String)request().formValueForKey("action2");
			if( !MDSUtils.isEmptyOrNullString(action2) ){
				CalendarActionKey currentTechActionKey = new CalendarActionKey(action2);
				currentTechId = currentTechActionKey.entityId();
			}
			// currentTechId keeps its -1 default when "action2" is missing or empty, which selects
			// the unfiltered calendar page.
			if( currentTechId < 0 ){
				page = (CalendarPagePublisher)calendarPageGenerator.calendarPage(id, calendarType,subscriberId,hostName,context(),session().defaultEditingContext(),true, ((Session)session()).translationDict());
			}else{
				page = (CalendarPagePublisher)calendarPageGenerator.calendarPageFilteredAccordingToCurrentTechPermissions(id, currentTechId, calendarType,subscriberId,hostName,context(),session().defaultEditingContext(),true, ((Session)session()).translationDict());
			}
		}catch( InvalidKeyException ike ) {
			// Only the request's sender is logged; the action returns null, unlike other failures,
			// which propagate.
			_logger.error("Attempt by " + MDSUtils.senderOfRequest(request()) + " to generate iCalendar with invalid action key." );
			page = null;
		}catch(Exception e) {
			_logger.error( "Exception while generating vCalendar: " + e, e );
			throw new RuntimeException(e.toString(), e);
		}

		return page;
	}

	public WOActionResults htmlCalendarAction() {
		HtmlCalendar page = (HtmlCalendar) pageWithName("HtmlCalendar");
		try {
			String hostName = request().headerForKey("host");
			// Each of the three form values is required: a missing or non-numeric one makes the
			// Integer constructor throw, which is logged and rethrown.
			Integer id = new Integer((String) request().formValueForKey("id"));
			Integer calendarType = new Integer((String) request()
					.formValueForKey("calendarType"));
			Integer subscriberId = new Integer((String) request()
					.formValueForKey("subscriberId"));

			page.ignoreBindings = true;
			page.setHost(hostName);
			page.setSubscriberId(subscriberId);
			page.setId(id);
			page.setCalendarType(calendarType);

		} catch (Exception e) {
			_logger.info("Exception while generating htmlCalendarPopup: " + e,
					e);
			throw new RuntimeException(e.toString(), e);
		}
		return page;
	}
}
