/*
 * Starts every periodic daemon task on one shared single-thread executor, or in test mode collects
 * the tasks into a list instead of scheduling them. startTimers chooses the tasks according to
 * hosted mode and whether this is the first daemon instance. interval() derives the common period
 * from the WHDDaemonInterval property and the mutable interval constants. Tasks are scheduled with
 * fixed delay, so each run begins a full interval after the previous run on that thread ends.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSNumberFormatter;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DaemonScheduler {
	private static Logger _logger = LoggerUtils.getLogger(DaemonScheduler.class);
	
	/**
	 * The minimum daemon execution interval (1 minute).
	 */
	public static int MIN_DAEMON_INTERVAL = 60;
	
	/**
	 * The default daemon execution interval (5 minutes).
	 */
	public static int DEFAULT_DAEMON_INTERVAL = 300;
	
	/**
	 * The default daemon execution interval on hosted (shared) servers (10 minutes).
	 */
	public static int DEFAULT_HOSTED_DAEMON_INTERVAL = 600;
	
	private static DaemonScheduler scheduler;
	
	private DaemonScheduler() {
	}
	
	public static DaemonScheduler scheduler() {
		if (scheduler == null) {
			scheduler = new DaemonScheduler();
		}
		return scheduler;
	}
	
	private NSArray<DaemonTask> _testModeDaemonTasks = null;
	/**
	 * Holds the tasks recorded instead of scheduled in test mode; it is created empty on first
	 * access and filled by scheduleTask.
	 */
	public NSArray<DaemonTask> testModeDaemonTasks() {		
		if (_testModeDaemonTasks == null) {
			_testModeDaemonTasks = new NSMutableArray<DaemonTask>();
		}
		return _testModeDaemonTasks;
	}
	
	public void startTimers() {
		boolean testing = AppProperties.isTestMode();

		// The range is logged only when it differs from the single subscriber range 1 to 1.
		if (!(AppProperties.subscriberStartId() == 1 && AppProperties.subscriberEndId() == 1)) {
			_logger.info("Starting daemon timers for subscribers " + AppProperties.subscriberStartId() + "-" + AppProperties.subscriberEndId() + "...");
		}
		
		if (testing) {
			// These are public statics, so the change lasts for the rest of the process:
			// interval() then returns 15 unless WHDDaemonInterval sets more, and lower values are
			// raised to 15.
			MIN_DAEMON_INTERVAL = 15;
			DEFAULT_DAEMON_INTERVAL = 15;
			DEFAULT_HOSTED_DAEMON_INTERVAL = 15;
		}

		ScheduledExecutorService heavyTaskExecutor = Executors.newSingleThreadScheduledExecutor();
		// Both names refer to the same single-thread executor, so light and heavy tasks run one
		// after another and a long-running task delays all the others.
		ScheduledExecutorService lightTaskExecutor = heavyTaskExecutor;		
		_logger.info("Timer interval for single-threaded daemons is  " + interval() + " seconds. (Set using -D" + "WHDDaemonInterval" + "=<seconds>)");
		
		scheduleTask(lightTaskExecutor, new ExecuteAtStartupTask(),          0, interval(), TimeUnit.SECONDS);
		
		scheduleTask(lightTaskExecutor, new TaskDaemon(), 			       0, interval(), TimeUnit.SECONDS);
		scheduleTask(lightTaskExecutor, new WHDLdapSyncDaemon(),           0, interval(), TimeUnit.SECONDS);
		scheduleTask(lightTaskExecutor, new AlertDaemon(),                 0, interval(), TimeUnit.SECONDS);
		scheduleTask(lightTaskExecutor, new TicketCloserDaemon(),          0, interval(), TimeUnit.SECONDS);
		scheduleTask(lightTaskExecutor, new ClientReminderDaemon(),        0, interval(), TimeUnit.SECONDS);
		scheduleTask(lightTaskExecutor, new ServiceExpirationDaemon(),     0, interval(), TimeUnit.SECONDS);
		scheduleTask(lightTaskExecutor, new ReportScheduleDaemon(),        0, interval(), TimeUnit.SECONDS);
		scheduleTask(lightTaskExecutor, new AssetReservationDaemon(),      0, interval(), TimeUnit.SECONDS);
		// Waits 14400 seconds (four hours) before its first run and between runs, instead of using
		// interval().
		scheduleTask(lightTaskExecutor, new ApplePushNotificationsDaemon(), 14400, 14400, TimeUnit.SECONDS);
		if (!AppProperties.isHosted()) {
			scheduleTask(lightTaskExecutor, new AssetDiscoveryDaemon(),    0, interval(), TimeUnit.SECONDS);
			scheduleTask(lightTaskExecutor, new BackupDaemon(),            0, interval(), TimeUnit.SECONDS);
		}
		
		
		// Outside test mode, runs garbage collection every interval seconds
		// and logs the memory use.
		TimerTask cleanupTask = new TimerTask() {
			public final void run() {
				System.gc();

				_logger.info(memFreeString());
			}
		};
		
		// Garbage collection and memory logging are never scheduled in test mode.
		if (!AppProperties.isTestMode()) {
			lightTaskExecutor.scheduleWithFixedDelay(cleanupTask, 0, interval(), TimeUnit.SECONDS);
		}
		
		
		//
		// Set up daemons that are longer-running tasks
		
		WHDEmailTicketDaemon emailDaemon = new WHDEmailTicketDaemon();
		scheduleTask(heavyTaskExecutor, emailDaemon,                     0, WHDEmailTicketDaemon.interval(), TimeUnit.SECONDS);
		
		// The cleanup and feed daemons run only on the first daemon instance.
		if (AppProperties.isFirstDaemonInstance()) {
			scheduleTask(heavyTaskExecutor, new WHDCleanupDaemon(),		 0, WHDCleanupDaemon.interval(), TimeUnit.SECONDS);
			scheduleTask(heavyTaskExecutor, new FeedDaemon(),            0, FeedDaemon.interval(), TimeUnit.SECONDS);			
		}
		scheduleTask(heavyTaskExecutor, new MessageCloserDaemon(),       0, MessageCloserDaemon.interval(), TimeUnit.SECONDS);
		scheduleTask(heavyTaskExecutor, new AssetAlertDaemon(),          0, AssetAlertDaemon.interval(),    TimeUnit.SECONDS);
		scheduleTask(heavyTaskExecutor, new ApprovalReminderDaemon(),    0, ApprovalReminderDaemon.interval(), TimeUnit.SECONDS);
		scheduleTask(heavyTaskExecutor, new SurveyReminderDaemon(),      0, SurveyReminderDaemon.interval(), TimeUnit.SECONDS);
		scheduleTask(heavyTaskExecutor, new InventoryDaemon(),           0, InventoryDaemon.interval(), TimeUnit.SECONDS);
		if (!AppProperties.isHosted()) {
			scheduleTask(heavyTaskExecutor, new SupportExpirationDaemon(), 0, SupportExpirationDaemon.interval(), TimeUnit.SECONDS);
		}
	}

	private void scheduleTask(ScheduledExecutorService taskExecutor, DaemonTask daemonTask, int initialDelay, int interval, TimeUnit timeUnit) {
		// In test mode the task is only recorded and is never run from here.
		if (AppProperties.isTestMode()) {
			testModeDaemonTasks().add(daemonTask);
		} else {
			// A run that threw would cancel all later runs; DaemonTask.run prevents this by
			// catching every Throwable.
			taskExecutor.scheduleWithFixedDelay(daemonTask, initialDelay, interval, timeUnit);
		}
	}
	
	/**
	 * Returns the timer interval, in seconds, as set using the 
	 * <tt>WHDDaemonInterval</tt> property, or the default value, if
	 * <tt>WHDDaemonInterval</tt> is not set. If not set explicitly, the default
	 * interval is 5 minutes, or 10 minutes for hosted (shared) servers.
	 * The result is never less than MIN_DAEMON_INTERVAL.
	 * 
	 * @return the daemon timer interval, in seconds
	 */
	private static int interval() {
		int interval = AppProperties.isHosted() ? DEFAULT_HOSTED_DAEMON_INTERVAL : DEFAULT_DAEMON_INTERVAL;
		String intervalStr = AppProperties.getProperty("WHDDaemonInterval");
		if (intervalStr != null) {
			interval = Integer.parseInt(intervalStr);
		}
		// Example: WHDDaemonInterval=30 outside test mode is raised to the 60-second minimum, and
		// an unset property on a hosted server gives 600. A non-numeric value makes parseInt throw
		// NumberFormatException.
		if (interval < MIN_DAEMON_INTERVAL) {
			interval = MIN_DAEMON_INTERVAL;
		}
		return interval;
	}
		
	private static String memFreeString()
	{
		NSNumberFormatter formatter = new NSNumberFormatter("#,##0.00000");
		
		Runtime rt = Runtime.getRuntime();
		
		// Divides by 1,000,000, so MB here means decimal megabytes. Example: 200,000,000 total
		// bytes and 50,000,000 free bytes give 150 MB used of 200 MB, or 75%.
		float freeMem = ( rt.freeMemory() ) / 1000000F;
		float totalMem = rt.totalMemory() / 1000000F;
		float usedMem = totalMem - freeMem;
		
		String usedMemStr = formatter.stringForObjectValue(new Float(usedMem));
		String totalMemStr = formatter.stringForObjectValue(new Float(totalMem));
		// The int cast truncates the percentage, so 75.9 shows as 75.
		String percentUsedStr = String.valueOf((int)((usedMem / totalMem) * 100F));
		
		return "\t" + usedMemStr + "\tMB used, " + totalMemStr + "MB total (" + percentUsedStr + "%)";
	}
}
