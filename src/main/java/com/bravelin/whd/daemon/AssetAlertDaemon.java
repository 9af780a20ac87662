/*
 * Emails asset alerts ahead of service contract, warranty and lease expirations. It handles each
 * subscriber in range that has assets on and assetAlertEnabled set to 1. For these, three passes
 * run in turn, each in its own try, so a failing pass doesn't stop the next. Each pass fetches the
 * subscriber's assets by a named fetch specification and counts the preference's asset alert
 * period back from each expiration date on the default business zone's work calendar. Once the
 * current time reaches that point, the pass sends an email and sets the matching alerted flag,
 * saving after each asset. The descriptor's second argument selects the kind: 1 contract, 2 lease,
 * 3 warranty.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Preference;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.AssetAlertEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUtils;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AssetAlertDaemon extends DaemonTask {
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.assetalert");

    /**
     * One hour, returned by interval().
     */
    private static final int _DAEMON_INTERVAL = 3600;  //60 minutes, in seconds
    protected static final int DEFAULT_INTERVAL = 1;
    protected static final int MIN_INTERVAL = 1;

    public AssetAlertDaemon() {
    	super("AssetAlertDaemon");
    	_logger.info("Asset alert interval is " + interval() + " seconds. (Set using -D" + "WHDAssetAlertCheckInterval" + "=<hours>)");
    }

    static public int interval() {
        return _DAEMON_INTERVAL;
    }

    public void startDaemonTask(EOEditingContext ec) {
        for (Subscriber aSubscriber: fetchSubscribersInRange(ec)) {
        	if (!aSubscriber.preference().useAssetsBoolean()) {
        		_logger.info("Assets are disabled for " + aSubscriber.preference().whdLicenseName() + ".");
        		continue;
        	}
        	
        	// Comparing from the Integer side means a null assetAlertEnabled counts as off instead
        	// of throwing.
        	if (new Integer(1).equals(aSubscriber.preference().assetAlertEnabled())) {
        		try {
        			sendContractExpirationAlerts(ec, aSubscriber.preference());
        		} catch (Throwable t) {
        			_logger.error("An error occurred while sending contract expiration alerts for "
        					+ aSubscriber.preference().whdLicenseName() + ": " + t, t);
        		}
        		try {
        			sendWarrantyExpirationAlerts(ec, aSubscriber.preference());
        		} catch (Throwable t) {
        			_logger.error("An error occurred while sending warranty expiration alerts for "
        					+ aSubscriber.preference().whdLicenseName() + ": " + t, t);
        		}
        		try {
        			sendLeaseExpirationAlerts(ec, aSubscriber.preference());
        		} catch (Throwable t) {
        			_logger.error("An error occurred while sending lease expiration alerts for "
        					+ aSubscriber.preference().whdLicenseName() + ": " + t, t);
        		}
        	}
        }
    }
    

	private void _sendEmail(EmailMessageDescriptor descriptor, Asset aAsset, Preference aPreference) {
		// The SMTP server is the default one for the asset's own subscriber.
		SmtpServer smtpServer = SmtpServer.defaultSmtpServerForSubscriber(aAsset.subscriber());
		EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, smtpServer);
		EmailUtils.logEmailResults(emailResults);
	}

    private void sendContractExpirationAlerts(EOEditingContext ec, Preference aPreference) {
    	_logger.info("Checking for assets with alertable service contract expiration...");
    	
    	// One calendar is built per pass and reset with setTime for each asset.
    	WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
    	MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();
        // A null or never alert period turns off this pass for the subscriber; the warranty and
        // lease passes check the same way.
        if(intervalPeriod == null || intervalPeriod.isNever()) {
            return;
        }
        
        // Get assets from the DB with a service contract
        NSArray assetsWithServiceContract = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasServiceContract",
 	    		                                                       new NSDictionary(aPreference.subscriber(), "subscriber"));
	
        for (Enumeration objectEnum = assetsWithServiceContract.objectEnumerator(); objectEnum.hasMoreElements();) {
            Asset aAsset = (Asset)objectEnum.nextElement();
            // The try is per asset, so an asset that throws is logged and the remaining assets are
            // still checked.
            try {
                cal.setTime(aAsset.contractExpiration());
                // The reminder time is the alert period counted back from the expiration on that
                // calendar. With a 30-day period, an asset expiring on day 100 is due from day 70,
                // and the test stays true at every later run.
                NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
                if(!new NSTimestamp().before(nextReminderTime)) {
					_logger.info("Sending service contract expiration email for " + aAsset.assetNumber());
					AssetAlertEmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 1);
					_sendEmail(descriptor, aAsset, aPreference);
					// The flag is set only when _sendEmail returns without throwing, and the
					// following saveChanges stores it. The save runs for every checked asset, even
					// when nothing changed.
					aAsset.setContractExpirationAlerted(new Integer(1));
                }
                ec.saveChanges();
            } catch(Exception ex) {
            	_logger.error("Caught exception in contract expiration alert: " + ex, ex);
            }
        }
    }

    private void sendWarrantyExpirationAlerts(EOEditingContext ec, Preference aPreference) {
    	_logger.info("Checking for assets with alertable warranty expiration...");
    	
    	WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
    	MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();
        if(intervalPeriod == null || intervalPeriod.isNever()) {
            return;
        }
        
        // Get assets from the DB with a Purchase Date
        NSArray assetsWithPurchaseDate = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasPurchaseDate",
	    		                                                       new NSDictionary(aPreference.subscriber(), "subscriber"));
        
        // Logs how many assets the fetch returned before any are checked.
        _logger.info("FOUND " + assetsWithPurchaseDate.count() + " ASSETS WITH PURCHASE DATE");
        
        for (Enumeration objectEnum = assetsWithPurchaseDate.objectEnumerator(); objectEnum.hasMoreElements();) {
            Asset aAsset = (Asset)objectEnum.nextElement();
                // Assets without a warranty expiration date are skipped before the calendar is
                // touched.
                if (aAsset.warrantyExpirationDate() == null) {
                    continue;   //Null alert date
                }
            try {
                cal.setTime(aAsset.warrantyExpirationDate());
                NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);
                
                if(!new NSTimestamp().before(nextReminderTime)) {
					AssetAlertEmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 3);
					_sendEmail(descriptor, aAsset, aPreference);
					_logger.info("WARRANTY EXPIRATION ALERT FOR ASSET: " + aAsset.assetNumber());
					aAsset.setWarrantytExpirationAlerted(new Integer(1));
                }
                ec.saveChanges();
            } catch(Exception ex) {
            	// The error goes to standard error as well as to the log.
            	System.err.println("Exception in warranty expiration alert: " + ex);
            	_logger.error("Caught exception in warranty expiration alert: " + ex, ex);
            }
        }
    }

    private void sendLeaseExpirationAlerts(EOEditingContext ec, Preference aPreference) {
    	_logger.info("Checking for assets with alertable lease expiration...");
    	
    	WorkCalendar cal = aPreference.defaultBusinessZone().newWorkCalendar();
    	MDSTimePeriod intervalPeriod = aPreference.assetAlertTimePeriod();
        if(intervalPeriod == null || intervalPeriod.isNever()) {
            return;
        }
        
        // Get assets from the DB with a Purchase Order
        NSArray assetsWithPurchaseOrder = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Asset", "HasPurchaseOrder",
	    		                                                       new NSDictionary(aPreference.subscriber(), "subscriber"));

        _logger.info("FOUND " + assetsWithPurchaseOrder.count() + " ASSETS WITH PO");

        for (Enumeration objectEnum = assetsWithPurchaseOrder.objectEnumerator(); objectEnum.hasMoreElements();) {
            Asset aAsset = (Asset)objectEnum.nextElement();
                // A lease alert needs both a lease type on the asset's purchase order and a lease
                // expiration date; otherwise the asset is skipped.
                if (aAsset.purchaseorder().leasetype() == null || aAsset.leaseExpirationDate() == null) {
                    continue;   //Null alert date
                }
            try {
                cal.setTime(aAsset.leaseExpirationDate());
                NSTimestamp nextReminderTime = intervalPeriod.timeBeforeCalendarDate(cal);

                if(!new NSTimestamp().before(nextReminderTime)) {
					AssetAlertEmailMessageDescriptor descriptor = new AssetAlertEmailMessageDescriptor(aAsset, 2);
					_sendEmail(descriptor, aAsset, aPreference);
					_logger.info("LEASE EXPIRATION ALERT FOR ASSET: " + aAsset.assetNumber());
					// As in the other passes, the lease flag is set only after the email call
					// returns without throwing.
					aAsset.setLeaseExpirationAlerted(new Integer(1));
                }
                ec.saveChanges();
            } catch(Exception ex) {
            	_logger.error("Caught exception in lease expiration alert: " + ex, ex);
            }
        }
    }
}
