package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.whd.APNDevice;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.SystemInfo;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TicketBadgeType;
import com.bravelin.whd.apn.APNDeviceManager;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemons that talk to services outside the database and the health checks, in a MariaDB
 * database of this class: the vendor alert feed (hosted mode, its feed served by this test on
 * 127.0.0.1) into admin-only messages, the Apple Push feedback from the push stand-in endpoint
 * (also served here), the daemon activity checks, the start-up data update, and the support
 * expiry warnings of an install without a licence key.
 */
public class DaemonChecksTest {

	private static final String DB_NAME = "whd_t_daemonchecks";
	private static final long MINUTE = 60L * 1000;
	private static final long DAY = 24 * 60 * MINUTE;

	private static HttpServer _server;
	/** Path served by the test server -> body (text/plain unless it ends with .xml). */
	private static final Map<String, String> _bodies = new ConcurrentHashMap<String, String>();
	private static final Map<String, AtomicInteger> _hits = new ConcurrentHashMap<String, AtomicInteger>();

	private interface Work {
		void run(EOEditingContext ec) throws Exception;
	}

	@BeforeClass
	public static void setUp() throws Throwable {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			_hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			String body = _bodies.get(path);
			byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/atom+xml; charset=UTF-8" : "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0) {
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		_server.start();
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			if (_server != null) {
				_server.stop(0);
			}
		} finally {
			HelpDeskDatabaseScenario.finish();
		}
	}

	/**
	 * Hosted mode takes the alert feed from its setting: once the hour since the last check has
	 * passed, the feed's entries newer than the last check become admin-only messages (title in
	 * bold, then the text) and the check date moves on; an entry older than the last check is
	 * left. A run within the hour does not fetch the feed, also after a check that found nothing
	 * new.
	 */
	@Test
	public void testFeedDaemonTurnsNewFeedEntriesIntoAdminMessages() throws Exception {
		long now = System.currentTimeMillis();
		_bodies.put("/alerts.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Alerts</title><id>urn:whd:alerts</id><updated>" + _atomDate(now) + "</updated>"
				+ _atomEntry("urn:whd:alerts:1", "Security update 12.1", "Apply the patch today.", now - 90 * MINUTE)
				+ _atomEntry("urn:whd:alerts:0", "Old news", "Nothing to do.", now - 3 * DAY)
				+ "</feed>");
		NSTimestamp twoDaysAgo = new NSTimestamp(now - 2 * DAY);
		_inEc(ec -> _systemPreference(ec).setLastPhoneHomeDate(twoDaysAgo));
		System.setProperty(AppProperties.HOSTED_PROPERTY, "true");
		System.setProperty(AppProperties.HOSTED_ALERTS_FEED, _url("/alerts.xml"));
		try {
			new FeedDaemon().run();
			Assert.assertEquals(1, _hits("/alerts.xml"));
			_inEc(ec -> {
				NSArray<Message> messages = _messagesContaining(ec, "Security update 12.1");
				Assert.assertEquals(1, messages.count());
				Message message = messages.objectAtIndex(0);
				Assert.assertEquals("<b>Security update 12.1</b><br/>Apply the patch today.", message.text());
				Assert.assertEquals(1, message.techGroups().count());
				Assert.assertEquals(1, ((TechGroup) message.techGroups().objectAtIndex(0)).adminOnly().intValue());
				Assert.assertEquals(1, message.showTechs().intValue());
				Assert.assertEquals(1, message.specifyTechGroups().intValue());
				Assert.assertEquals((now - 90 * MINUTE) / 1000, message.date().getTime() / 1000);
				Assert.assertEquals(0, _messagesContaining(ec, "Old news").count());
				Assert.assertTrue(_systemPreference(ec).lastPhoneHomeDate().after(new NSTimestamp(now - 60000)));
			});

			new FeedDaemon().run();
			Assert.assertEquals("not due within the hour", 1, _hits("/alerts.xml"));
			_inEc(ec -> Assert.assertEquals(1, _messagesContaining(ec, "Security update 12.1").count()));

			// Due again, with nothing new in the feed: the check is noted all the same.
			_inEc(ec -> _systemPreference(ec).setLastPhoneHomeDate(new NSTimestamp(now - 80 * MINUTE)));
			new FeedDaemon().run();
			new FeedDaemon().run();
			Assert.assertEquals(2, _hits("/alerts.xml"));
			_inEc(ec -> Assert.assertEquals(1, _messagesContaining(ec, "Security update 12.1").count()));
		} finally {
			System.clearProperty(AppProperties.HOSTED_PROPERTY);
			System.clearProperty(AppProperties.HOSTED_ALERTS_FEED);
		}
	}

	/**
	 * The Apple Push feedback daemon reads the push endpoint's feedback and deletes the devices
	 * registered with the reported tokens, keeping the others; with no feedback nothing changes.
	 * The start-up data update (run once per start) reads the same feedback and also removes
	 * custom field rows marked deleted; its second run does nothing.
	 */
	@Test
	public void testPushFeedbackAndStartUpDataUpdate() throws Exception {
		boolean startUpUpdatePerformed = AppProperties.hasPerformedStartupDataUpdate();
		System.setProperty(APNDeviceManager.APN_ENDPOINT_PROPERTY, _url("/apn"));
		try {
			_inEc(ec -> {
				Tech admin = Tech.defaultAdministratorForSubscriber(ec, _subscriber(ec));
				for (String token : new String[] { "tok-gone", "tok-kept", "tok-late" }) {
					APNDeviceManager.sharedManager().storeDeviceRegistration(ec, admin, token, "udid-" + token, "Phone " + token,
							TicketBadgeType.MY_NEW_TICKETS, true, false);
				}
			});
			_bodies.put("/apn/feedback", "tok-gone\nunknown-token\n");
			new ApplePushNotificationsDaemon().run();
			Assert.assertEquals(1, _hits("/apn/feedback"));
			_inEc(ec -> Assert.assertEquals(new NSArray<String>(new String[] { "tok-kept", "tok-late" }), _deviceTokens(ec)));

			_bodies.put("/apn/feedback", "");
			new ApplePushNotificationsDaemon().run();
			Assert.assertEquals(2, _hits("/apn/feedback"));
			_inEc(ec -> Assert.assertEquals(new NSArray<String>(new String[] { "tok-kept", "tok-late" }), _deviceTokens(ec)));

			// The start-up data update.
			_bodies.put("/apn/feedback", "tok-late\n");
			HelpDeskDatabaseScenario.update("INSERT INTO CLIENT_CUSTOM_FIELD (ID, DELETED, STRING_VALUE) VALUES (9001, 1, 'gone'), (9002, 0, 'kept')");
			AppProperties.setHasPerformedStartupDataUpdate(false);
			ExecuteAtStartupTask startup = new ExecuteAtStartupTask();
			startup.run();
			Assert.assertTrue(AppProperties.hasPerformedStartupDataUpdate());
			Assert.assertEquals("9002", HelpDeskDatabaseScenario.value("SELECT GROUP_CONCAT(ID) FROM CLIENT_CUSTOM_FIELD WHERE ID IN (9001, 9002)"));
			_inEc(ec -> Assert.assertEquals(new NSArray<String>("tok-kept"), _deviceTokens(ec)));

			HelpDeskDatabaseScenario.update("INSERT INTO CLIENT_CUSTOM_FIELD (ID, DELETED, STRING_VALUE) VALUES (9003, 1, 'later')");
			startup.run();
			Assert.assertEquals("9002,9003", HelpDeskDatabaseScenario.value("SELECT GROUP_CONCAT(ID ORDER BY ID) FROM CLIENT_CUSTOM_FIELD WHERE ID >= 9001"));
			Assert.assertEquals("one feedback read at start-up", 3, _hits("/apn/feedback"));
		} finally {
			System.clearProperty(APNDeviceManager.APN_ENDPOINT_PROPERTY);
			AppProperties.setHasPerformedStartupDataUpdate(startUpUpdatePerformed);
		}
	}

	/**
	 * The health checks. The daemon activity pulse posts the admin message "No daemon activity
	 * detected" when the activity count stood still between two pulses and clears it once a
	 * daemon's singleton check has moved the count. The singleton check passes while only this
	 * daemon writes the count and reports another daemon, naming its host, once someone else has
	 * changed it; the check after that passes again.
	 */
	@Test
	public void testDaemonMonitorActivityPulseAndSingletonCheck() throws Exception {
		// A monitor of its own for this database (the process's one may serve another database),
		// dropped again after.
		java.lang.reflect.Field shared = DaemonMonitor.class.getDeclaredField("daemonMonitor");
		shared.setAccessible(true);
		shared.set(null, null);
		try {
			DaemonMonitor monitor = DaemonMonitor.monitor();
			DaemonMonitor.DaemonActivityPulse pulse = monitor.new DaemonActivityPulse();

			pulse.run();
			_inEc(ec -> Assert.assertEquals(0, _noActivityMessages(ec).count()));
			pulse.run();
			_inEc(ec -> {
				NSArray<Message> messages = _noActivityMessages(ec);
				Assert.assertEquals(1, messages.count());
				Assert.assertEquals(0, messages.objectAtIndex(0).deleted().intValue());
				Assert.assertTrue(messages.objectAtIndex(0).text(), messages.objectAtIndex(0).text().startsWith("No daemon activity detected."));
			});

			monitor.performDaemonSingletonCheck();
			monitor.performDaemonSingletonCheck();
			pulse.run();
			_inEc(ec -> Assert.assertEquals(1, _noActivityMessages(ec).objectAtIndex(0).deleted().intValue()));

			_inEc(ec -> {
				SystemInfo info = MDSDatabaseUtils.objectsForEntityNamed(ec, SystemInfo.class).objectAtIndex(0);
				info.setActivityCount(info.activityCount().intValue() + 7);
				info.setLastHostName("other-host");
			});
			try {
				monitor.performDaemonSingletonCheck();
				Assert.fail("another daemon not detected");
			} catch (DaemonMonitor.MultipleDaemonsException e) {
				Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Another daemon was detected, running on host 'other-host'."));
			}
			monitor.performDaemonSingletonCheck();
		} finally {
			shared.set(null, null);
		}
	}

	/**
	 * The e-mail daemon's watchdog (ActivityMonitor): once the e-mail daemon's activity counter
	 * has stood still longer than WHDActivityMonitorMaxInactivity seconds it reports that no
	 * activity was seen; after the counter moves, and while the limit has not passed, it does not.
	 */
	@Test
	public void testActivityMonitorReportsStalledMailDaemon() throws Exception {
		List<String> errors = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
					errors.add(String.valueOf(event.getMessage()));
				}
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger("whd.daemon.daemons.emailticket");
		logger.addAppender(appender);
		System.setProperty(AppProperties.ACTIVITY_MONITOR_MAX_INACTIVITY, "1");
		try {
			ActivityMonitor activityMonitor = new ActivityMonitor(false);
			activityMonitor.run();
			Thread.sleep(2100);
			activityMonitor.run();
			Assert.assertEquals(1, errors.size());
			Assert.assertTrue(errors.get(0), errors.get(0).startsWith("NO ACTIVITY DETECTED IN EMAIL DAEMON IN PAST 2"));

			WHDEmailTicketDaemon.activityCounter++;
			activityMonitor.run();
			activityMonitor.run();
			Assert.assertEquals(errors.toString(), 1, errors.size());
		} finally {
			logger.removeAppender(appender);
			System.clearProperty(AppProperties.ACTIVITY_MONITOR_MAX_INACTIVITY);
		}
	}

	/**
	 * Support expiry warnings rest on the licence: an install without a licence key gets no
	 * warning message and no notification date.
	 */
	@Test
	public void testSupportExpirationDaemonWarnsNothingWithoutLicence() throws Exception {
		int[] before = new int[1];
		_inEc(ec -> before[0] = MDSDatabaseUtils.objectsForEntityNamed(ec, Message.class).count());
		new SupportExpirationDaemon().run();
		_inEc(ec -> {
			ec.refaultAllObjects();
			Assert.assertEquals(before[0], MDSDatabaseUtils.objectsForEntityNamed(ec, Message.class).count());
			Assert.assertNull(_subscriber(ec).preference().lastSupportExpNotificationDate());
		});
	}

	// ----------------------------------------------------------------------------------------

	private static void _inEc(Work work) throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			work.run(ec);
			ec.saveChanges();
		} finally {
			ec.unlock();
		}
	}

	private static Subscriber _subscriber(EOEditingContext ec) {
		return MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
	}

	/** The shared preference record (subscriber 1) that holds the feed's last check date. */
	private static Preference _systemPreference(EOEditingContext ec) {
		ec.refaultAllObjects();
		return (Preference) EOUtilities.objectMatchingKeyAndValue(ec, "Preference", "subscriberId", Integer.valueOf(1));
	}

	private static NSArray<Message> _messagesContaining(EOEditingContext ec, String text) {
		NSArray<Message> all = MDSDatabaseUtils.objectsForEntityNamed(ec, Message.class);
		List<Message> found = new ArrayList<Message>();
		for (Message message : all) {
			if (message.text() != null && message.text().contains(text)) {
				found.add(message);
			}
		}
		return new NSArray<Message>(found.toArray(new Message[0]));
	}

	private static NSArray<Message> _noActivityMessages(EOEditingContext ec) {
		ec.refaultAllObjects();
		return MDSDatabaseUtils.objectsMatchingValues(ec, Message.class, new NSDictionary<String, Object>(Message.TYPE_NO_DAEMON_ACTIVITY, "messageType"));
	}

	@SuppressWarnings("unchecked")
	private static NSArray<String> _deviceTokens(EOEditingContext ec) {
		NSArray<String> tokens = (NSArray<String>) MDSDatabaseUtils.objectsForEntityNamed(ec, APNDevice.class).valueForKey("deviceToken");
		List<String> sorted = new ArrayList<String>(tokens);
		java.util.Collections.sort(sorted);
		return new NSArray<String>(sorted.toArray(new String[0]));
	}

	private static String _atomEntry(String id, String title, String summary, long date) {
		return "<entry><id>" + id + "</id><title>" + title + "</title><published>" + _atomDate(date) + "</published><updated>" + _atomDate(date)
				+ "</updated><summary type=\"text\">" + summary + "</summary></entry>";
	}

	private static String _atomDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static String _url(String path) {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
	}

	private static int _hits(String path) {
		AtomicInteger hits = _hits.get(path);
		return hits == null ? 0 : hits.get();
	}
}
