package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.WHDLicense;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Runs once a day for each subscriber in range and posts an in-app Message with a support warning.
 * Up to four weekly warnings go out before support expires, and one goes out after it expires.
 */
public class SupportExpirationDaemon extends DaemonTask {

	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.supportexpiration"); //$NON-NLS-1$

	/**
	 * In seconds: 86,400.
	 */
	private static final int	_DAEMON_INTERVAL = 24 * 60 * 60; //24 hours

	private final int _MAX_NOTIFICATIONS = 4;  //max number of notifications per support period
	/**
	 * Kept long so the multiplications at the countdown start and interval dates stay in long
	 * arithmetic. Four weeks is 2,419,200,000 ms, which is more than Integer.MAX_VALUE.
	 */
	private final long _NOTIFICATION_INTERVAL = 7 * 24 * 60 * 60 * 1000; //one week


	// CONSTRUCTOR
    public SupportExpirationDaemon() {
        super("SupportExpirationDaemon"); //$NON-NLS-1$
    }

    public static int interval() {
        return _DAEMON_INTERVAL;
    }


    // INSTANCE METHODS
	@Override
	public void startDaemonTask(EOEditingContext ec) {
		_logger.info("Checking for support expiration notifications..."); //$NON-NLS-1$

		for (Subscriber aSubscriber : fetchSubscribersInRange(ec)) {

			Preference aPreference					= aSubscriber.preference();
			TechGroup adminOnlyTechGroup		= null;

      try {
      	//find AdminOnly techGroup
       	adminOnlyTechGroup = (TechGroup)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(aSubscriber, "subscriber")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      } catch (Exception ex) {
        _logger.error("No AdminOnly Tech Group found"); //$NON-NLS-1$
        // A failed AdminOnly lookup skips this subscriber only; the loop goes on with the next
        // one.
        continue;
      }

			//get license key info
			WHDLicense lk = null;
      try {
  			// A license that cannot be read skips this subscriber instead of ending the run.
  			lk = DatabaseInfo.licenseKeyObject(ec);
  		} catch (Exception e) {
  			_logger.error("Invalid license: " + e); //$NON-NLS-1$
  			continue;
  		}

      //if a demo license, don't look at support
  		if (lk.isDemo()) {
  			_logger.info("Demo license; no support expiration."); //$NON-NLS-1$
  			continue;
  		}

  		String msg = null;
  		NSTimestamp now = new NSTimestamp();

  		NSTimestamp lastNotification = aPreference.lastSupportExpNotificationDate();
  		// A missing or future-dated last notification counts as never notified, so a clock that
  		// was set ahead cannot suppress warnings.
  		if (lastNotification == null || lastNotification.after(now)) {
    		lastNotification = NSTimestamp.DistantPast;
    	}

  		//calculate the notification date
  		NSTimestamp supportExp = lk.supportExpDate();
  		// The countdown starts _MAX_NOTIFICATIONS intervals before expiry. Example: expiry on the
  		// 29th at noon gives a countdown start on the 1st at noon.
  		NSTimestamp countdownStart = new NSTimestamp(supportExp.getTime() - _NOTIFICATION_INTERVAL * _MAX_NOTIFICATIONS);
  		_logger.debug("Support expires on " + aPreference.defaultBusinessZone().dateTimeFormatter().format(supportExp) + "; countdown starts on " + aPreference.defaultBusinessZone().dateTimeFormatter().format(countdownStart) + "; last notification sent on " + aPreference.defaultBusinessZone().dateTimeFormatter().format(lastNotification)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			if (!now.before(countdownStart)) {
    		//countdown time has been reached; should we notify now?
      	_logger.debug("  Countdown has started..."); //$NON-NLS-1$

      	if (now.after(supportExp)) {
      		//support has expired; have we ever notified?
      		_logger.debug("    Support has expired..."); //$NON-NLS-1$

      		// At most one notice after expiry. Saving now as the last notification date makes this
      		// test false on every later run.
      		if (lastNotification.before(supportExp)) {
      			//we never notified after expiration; create a notification
      			_logger.info("    Creating notification of expired support..."); //$NON-NLS-1$
      			msg = "Your Web Help Desk support contract expired on " + aPreference.defaultBusinessZone().dateFormatter().format(supportExp) + "."; //$NON-NLS-1$ //$NON-NLS-2$
      		} else {
      			//we already notified after expiration; do not notify again
      			_logger.debug("    Notification of expired support was already sent."); //$NON-NLS-1$
      		}

      	} else {
      		//support has not yet expired; have we notified during this interval?
      		_logger.debug("    Support has not yet expired..."); //$NON-NLS-1$

      		// Integer division rounds down. Example: 10 days left is 1 full week, so
      		// lastNotificationDate is expiry minus 2 weeks, 4 days ago. One warning is sent per
      		// week-long window, counted back from the expiry date.
      		int fullIntervalsRemaining = (int)((supportExp.getTime() - now.getTime())/_NOTIFICATION_INTERVAL);
      		NSTimestamp lastNotificationDate = new NSTimestamp(supportExp.getTime() - (fullIntervalsRemaining + 1) * _NOTIFICATION_INTERVAL);

      		_logger.debug("      Intervals remaining: " + fullIntervalsRemaining + "; last notification date: " + aPreference.defaultBusinessZone().dateTimeFormatter().format(lastNotificationDate) + "; next notification date: " + aPreference.defaultBusinessZone().dateTimeFormatter().format(new NSTimestamp(lastNotificationDate.getTime() + _NOTIFICATION_INTERVAL))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      		if (lastNotification.before(lastNotificationDate)) {
      			//we haven't notified in this interval yet; create a notification
      			_logger.info("    Creating notification of upcoming support expiration..."); //$NON-NLS-1$
      			msg = "Your Web Help Desk support contract will expire on " + aPreference.defaultBusinessZone().dateFormatter().format(supportExp) + "."; //$NON-NLS-1$ //$NON-NLS-2$
      		} else {
      			//we have already notified in this interval; do not renotify
      			_logger.debug("    Notification of expiring support was already sent for this interval."); //$NON-NLS-1$
      		}

      	}

	      // msg stays null when no warning is due, so nothing is created or saved.
	      if (msg != null) {
	        //add renewal information to the end of the message
	        msg += " You will not be able to apply updates until your support contract has been renewed. Please contact <a href=\"mailto:billing@vendor.example?subject=Support Renewal Request for " + aPreference.whdLicenseName() + "\">billing@vendor.example</a> to request a support renewal."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	        //create a message
	        Message aMessage = (Message)EOUtilities.createAndInsertInstance(ec, "Message"); //$NON-NLS-1$
	        aMessage.setSubscriber(aPreference.subscriber());
	        aMessage.setText(msg);
	        // With no group, the message is created without restricting it to a tech group.
	        if (adminOnlyTechGroup != null) {
	          aMessage.addToTechGroups(adminOnlyTechGroup);
	          aMessage.setShowTechs(1);
	          aMessage.setSpecifyTechGroups(1);
	        }

	        //remember when the last notification was created
	        aPreference.setLastSupportExpNotificationDate(now);

	        //save
	        ec.saveChanges();
	      }
      }

  	}
	}

}
