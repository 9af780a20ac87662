/*
 * Each scheduled run hands the daemon's editing context to the shared APNDeviceManager's feedback
 * check; all the work happens inside that manager.
 */
package com.bravelin.whd.daemon;

import com.bravelin.whd.apn.APNDeviceManager;
import com.brimemex.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

public class ApplePushNotificationsDaemon extends DaemonTask {
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.reportschedule");
	
    public ApplePushNotificationsDaemon() {
        super("ApplePushNotificationsDaemon");
    }

    public void startDaemonTask(EOEditingContext ec) {
    	APNDeviceManager mgr = APNDeviceManager.sharedManager();
    	mgr.checkApnFeedback(ec);
    }
	
}
