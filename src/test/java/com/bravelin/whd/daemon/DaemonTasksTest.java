package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.IntervalSelectionProvider;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ApprovalProcessStep;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LeaseType;
import com.bravelin.whd.Location;
import com.bravelin.whd.Message;
import com.bravelin.whd.POItem;
import com.bravelin.whd.Part;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Model;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.ReportSchedule;
import com.bravelin.whd.ServiceTimeBlock;
import com.bravelin.whd.SmtpServer;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketApproval;
import com.bravelin.whd.TicketApprovalStep;
import com.bravelin.whd.TicketApprovalStepClientVote;
import com.bravelin.whd.TicketBulkAction;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.SurveyInvitationCreator;
import com.bravelin.whd.util.SurveyInvitationDescriptor;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemons that DaemonScheduler runs besides the e-mail daemon, each run once as its timer
 * runs it (DaemonTask.run) on due data in a MariaDB database of this class, with the outgoing
 * mail going to GreenMail's SMTP server: what each run changes in the database and which mail it
 * sends, and that data not yet due is left alone; with them the survey invitations whose
 * responses the survey reminder daemon follows.
 */
public class DaemonTasksTest {

	private static final String DB_NAME = "whd_t_daemons";
	private static final String DESK = "helpdesk@desk.example";
	private static final String ADMIN = "admin@desk.example";
	private static final long DAY = 24L * 3600 * 1000;

	private static GreenMail _greenMail;

	/** Work on the test data in an editing context of its own, saved at the end. */
	private interface Work {
		void run(EOEditingContext ec) throws Exception;
	}

	@BeforeClass
	public static void setUp() throws Throwable {
		ServerSetup smtp = new ServerSetup(_freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		_greenMail = new GreenMail(smtp);
		_greenMail.start();
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			SmtpServer server = SmtpServer.defaultSmtpServerForSubscriber(subscriber);
			server.setHost("127.0.0.1");
			server.setPort(smtp.getPort());
			server.setUseSsl(0);
			server.setAuthTypeId(SmtpServer.SMTP_ANONYMOUS);
			server.setEmailAddress(DESK);
			Tech.defaultAdministratorForSubscriber(ec, subscriber).setEmail(ADMIN);
		});
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			if (_greenMail != null) {
				_greenMail.stop();
			}
		} finally {
			HelpDeskDatabaseScenario.finish();
		}
	}

	/**
	 * House-keeping: the cleanup daemon removes one-time bulk actions (and keeps saved ones), the
	 * message closer deletes messages whose close date has passed (and keeps those still
	 * scheduled), and the service expiration daemon expires a location's time block past its
	 * expiration date, booking its used time (original less the location's unused time).
	 */
	@Test
	public void testHouseKeepingDaemonsOnDueData() throws Exception {
		Object[] ids = new Object[4];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			_bulkAction(ec, subscriber, "once", 1);
			_bulkAction(ec, subscriber, "kept", 0);
			Message past = _message(ec, subscriber, "Maintenance over", new NSTimestamp(System.currentTimeMillis() - DAY));
			Message future = _message(ec, subscriber, "Maintenance tonight", new NSTimestamp(System.currentTimeMillis() + DAY));
			Location location = new Location();
			ec.insertObject(location);
			location.setSubscriber(subscriber);
			location.setLocationName("Annex");
			location.setDeleted(0);
			ServiceTimeBlock expiring = _block(ec, location, 600, new NSTimestamp(System.currentTimeMillis() - DAY));
			ServiceTimeBlock running = _block(ec, location, 120, new NSTimestamp(System.currentTimeMillis() + 30 * DAY));
			ids[0] = past;
			ids[1] = future;
			ids[2] = expiring;
			ids[3] = running;
		});

		new WHDCleanupDaemon().run();
		new MessageCloserDaemon().run();
		new ServiceExpirationDaemon().run();

		_inEc(ec -> {
			Assert.assertEquals(new NSArray<String>("kept"), MDSDatabaseUtils.objectsForEntityNamed(ec, TicketBulkAction.class).valueForKey("name"));
			Assert.assertEquals(1, _refetch(ec, (Message) ids[0]).deleted().intValue());
			Assert.assertEquals(0, _refetch(ec, (Message) ids[1]).deleted().intValue());
			ServiceTimeBlock expired = _refetch(ec, (ServiceTimeBlock) ids[2]);
			Assert.assertEquals(1, expired.expired().intValue());
			// No ticket used time, so the location's 720 minutes are unused: nothing of the block was used.
			Assert.assertEquals(0, expired.timeActual().intValue());
			ServiceTimeBlock running = _refetch(ec, (ServiceTimeBlock) ids[3]);
			Assert.assertEquals(0, running.expired().intValue());
			Assert.assertEquals(120, running.timeActual().intValue());
		});
	}

	/**
	 * A scheduled task whose trigger date has passed runs: its first element becomes a ticket of
	 * the task's client, the next trigger date moves on; when that ticket reaches the status the
	 * element waits for, the next run makes the ticket of the second element.
	 */
	@Test
	public void testTaskDaemonRunsDueTaskAndAdvancesItsChain() throws Exception {
		Object[] task = new Object[1];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			Client client = _client(ec, "grace@known.example", "Grace", "Hopper");
			Task t = new Task();
			ec.insertObject(t);
			t.setSubscriber(subscriber);
			t.setSubscriberId(subscriber.id());
			t.setName("Monthly backup check");
			t.setDeleted(0);
			t.setScheduled(1);
			t.setClient(client);
			t.setTech(Tech.defaultAdministratorForSubscriber(ec, subscriber));
			t.setStartDate(new NSTimestamp(System.currentTimeMillis() - 2 * DAY));
			t.setNextTriggerDate(new NSTimestamp(System.currentTimeMillis() - DAY));
			t.setScheduleType(1);
			t.setFrequency(1);
			t.setMinuteOfDay(600);
			_element(ec, t, 1, "Check backup tapes", 1, subscriber.preference().statusTypeClosed());
			_element(ec, t, 2, "Store tapes off-site", 0, null);
			task[0] = t;
			// An element waiting on a status with none chosen yet names no status.
			TaskElement unchosen = new TaskElement();
			unchosen.setNextElementOption(1);
			Assert.assertEquals("Status is: ", unchosen.nextElementRuleString());
		});

		new TaskDaemon().run();

		Object[] first = new Object[1];
		_inEc(ec -> {
			Task t = _refetch(ec, (Task) task[0]);
			Assert.assertTrue("next trigger " + t.nextTriggerDate(), t.nextTriggerDate().after(new NSTimestamp()));
			JobTicket ticket = _onlyTicketWithSubject(ec, "Check backup tapes");
			Assert.assertEquals("grace@known.example", ticket.clientReporter().email());
			Assert.assertEquals(0, _ticketsWithSubject(ec, "Store tapes off-site").count());
			ticket.setStatustype(ticket.subscriber().preference().statusTypeClosed());
			first[0] = ticket;
		});

		new TaskDaemon().run();

		_inEc(ec -> {
			Assert.assertEquals(1, _refetch(ec, (JobTicket) first[0]).taskElementComplete().intValue());
			Assert.assertEquals("grace@known.example", _onlyTicketWithSubject(ec, "Store tapes off-site").clientReporter().email());
		});
	}

	/**
	 * A resolved ticket whose status has stood longer than the status's auto-close period is
	 * closed and the client told; one resolved only now stays resolved.
	 */
	@Test
	public void testTicketCloserClosesExpiredResolvedTicket() throws Exception {
		Object[] tickets = new Object[2];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			StatusType resolved = subscriber.preference().statusTypeResolved();
			resolved.setAutoExpireInterval(1);
			resolved.setAutoExpireIntervalUnit(MDSTimePeriod.MINUTES);
			Client client = _client(ec, "linus@known.example", "Linus", "Torvalds");
			JobTicket old = _ticket(ec, client, "Kernel panic", resolved);
			old.setLastStatusUpdateTime(new NSTimestamp(System.currentTimeMillis() - 7 * DAY));
			JobTicket fresh = _ticket(ec, client, "Kernel oops", resolved);
			fresh.setLastStatusUpdateTime(new NSTimestamp());
			tickets[0] = old;
			tickets[1] = fresh;
		});

		new TicketCloserDaemon().run();

		_inEc(ec -> {
			JobTicket old = _refetch(ec, (JobTicket) tickets[0]);
			Assert.assertTrue(old.statustype().isClosedStatusType());
			Assert.assertNotNull(old.closeDate());
			Assert.assertEquals("Resolved", _refetch(ec, (JobTicket) tickets[1]).statustype().statusTypeName());
		});
		List<MimeMessage> mails = _receivedBy("linus@known.example", 1);
		Assert.assertEquals(1, mails.size());
		Assert.assertTrue(mails.get(0).getSubject(), mails.get(0).getSubject().contains("Kernel panic"));
	}

	/**
	 * Reminders on open tickets: the client reminder daemon mails the client of a ticket whose
	 * priority's reminder period has passed since it was reported and notes the date; the alert
	 * daemon mails the assigned tech of a ticket long past its due time and notes the date.
	 */
	@Test
	public void testReminderAndAlertMailsForOverdueTicket() throws Exception {
		Object[] tickets = new Object[1];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			StatusType open = subscriber.preference().statusTypeOpen();
			open.setClientReminderEnabled(1);
			open.setReminderEnabled(1);
			// A ticket without a client (a scheduled task without one makes it) is not fetched and stops no reminder.
			_ticket(ec, null, "Printer jam", open);
			Client client = _client(ec, "margaret@known.example", "Margaret", "Hamilton");
			JobTicket ticket = _ticket(ec, client, "Guidance computer overloaded", open);
			PriorityType priority = ticket.prioritytype();
			priority.setClientReminderIntervalPeriod(new MDSTimePeriod(1, MDSTimePeriod.HOURS));
			ticket.setReportDate(new NSTimestamp(System.currentTimeMillis() - 30 * DAY));
			ticket.setLastReminderDate(new NSTimestamp(System.currentTimeMillis() - 30 * DAY));
			ticket.setClientTech(Tech.defaultAdministratorForSubscriber(ec, subscriber));
			tickets[0] = ticket;
		});

		new ClientReminderDaemon().run();
		new AlertDaemon().run();

		_inEc(ec -> {
			JobTicket ticket = _refetch(ec, (JobTicket) tickets[0]);
			Assert.assertNotNull(ticket.lastClientReminderDate());
			Assert.assertTrue(ticket.lastReminderDate().after(new NSTimestamp(System.currentTimeMillis() - DAY)));
		});
		List<MimeMessage> reminders = _receivedBy("margaret@known.example", 1);
		Assert.assertEquals(1, reminders.size());
		List<String> subjects = new ArrayList<String>();
		for (MimeMessage mail : _receivedBy(ADMIN, 1)) {
			subjects.add(mail.getSubject());
		}
		Assert.assertTrue(subjects.toString(), subjects.stream().anyMatch(subject -> subject.contains("Alert")));
	}

	/**
	 * A priority's client reminder turned on by another process (SQL here) reaches the daemons'
	 * shared coordinator: once the fetch timestamp lag has passed, a run in a new editing context
	 * reads the priority again and reminds the client.
	 */
	@Test
	public void testClientReminderDaemonActsOnPriorityChangedElsewhere() throws Exception {
		_inEc(ec -> {
			StatusType open = _subscriber(ec).preference().statusTypeOpen();
			open.setClientReminderEnabled(1);
			JobTicket ticket = _ticket(ec, _client(ec, "ada@known.example", "Ada", "Lovelace"), "Engine jammed", open);
			ticket.setPrioritytype(MDSDatabaseUtils.objectsMatchingValues(ec, PriorityType.class, new NSDictionary<String, Object>("Low", "priorityTypeName")).objectAtIndex(0));
			ticket.prioritytype().setClientReminderIntervalPeriod(new MDSTimePeriod());
			ticket.setReportDate(new NSTimestamp(System.currentTimeMillis() - 30 * DAY));
		});
		new ClientReminderDaemon().run();
		Assert.assertEquals(0, _receivedBy("ada@known.example", 0).size());

		HelpDeskDatabaseScenario.update("UPDATE PRIORITY_TYPE SET CLIENT_REMINDER_INTERVAL = 1, CLIENT_REMINDER_INTERVAL_UNIT = " + MDSTimePeriod.HOURS + " WHERE PRIORITY_TYPE_NAME = 'Low'");
		long lag = EOEditingContext.defaultFetchTimestampLag();
		EOEditingContext.setDefaultFetchTimestampLag(0);
		try {
			new ClientReminderDaemon().run();
		} finally {
			EOEditingContext.setDefaultFetchTimestampLag(lag);
		}
		Assert.assertEquals(1, _receivedBy("ada@known.example", 1).size());
	}

	/**
	 * Asset daemons: the asset alert daemon mails the asset alert tech about a service contract
	 * that ends within the alert period and flags the asset (one ending later is left), and so about
	 * the lease of an asset whose PO line item is on a lease PO ending within it; the
	 * reservation daemon checks out a due reservation at its scheduled time and reminds the client
	 * of an overdue one.
	 */
	@Test
	public void testAssetAlertAndReservationDaemons() throws Exception {
		Object[] eos = new Object[5];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			Preference preference = subscriber.preference();
			preference.setUseAssets(1);
			preference.setAssetAlertEnabled(1);
			preference.setAssetAlertTech(Tech.defaultAdministratorForSubscriber(ec, subscriber));
			preference.setAssetAlertTimePeriod(new MDSTimePeriod(7, MDSTimePeriod.DAYS));
			preference.setAssetOverdueReminderNumber(1);
			preference.setAssetOverdueReminderUnit(MDSTimePeriod.HOURS);
			Asset soon = _asset(ec, subscriber, "AS-1");
			soon.setServiceContract(1);
			soon.setContractExpiration(new NSTimestamp(System.currentTimeMillis() + 3 * DAY));
			Asset later = _asset(ec, subscriber, "AS-2");
			later.setServiceContract(1);
			later.setContractExpiration(new NSTimestamp(System.currentTimeMillis() + 60 * DAY));
			Client client = _client(ec, "ken@known.example", "Ken", "Thompson");
			NSTimestamp dueOut = new NSTimestamp(System.currentTimeMillis() - 3600000L);
			AssetReservation due = _reservation(ec, subscriber, client, later, "R-1", dueOut, new NSTimestamp(System.currentTimeMillis() + DAY));
			due.setCheckOutAutomatically(1);
			AssetReservation overdue = _reservation(ec, subscriber, client, soon, "R-2", new NSTimestamp(System.currentTimeMillis() - 5 * DAY),
					new NSTimestamp(System.currentTimeMillis() - 2 * DAY));
			overdue.setActualOutDate(overdue.scheduledOutDate());
			// an asset number with a dollar sign
			AssetReservation overdueDollar = _reservation(ec, subscriber, _client(ec, "brian@known.example", "Brian", "Kernighan"), _asset(ec, subscriber, "AS-$4"), "R-3",
					new NSTimestamp(System.currentTimeMillis() - 5 * DAY), new NSTimestamp(System.currentTimeMillis() - 2 * DAY));
			overdueDollar.setActualOutDate(overdueDollar.scheduledOutDate());
			eos[0] = soon;
			eos[1] = later;
			eos[2] = due;
			eos[3] = overdue;
			// the seeded 1-year lease type, invoiced 362 days ago
			Asset leased = _asset(ec, subscriber, "AS-3");
			PurchaseOrder lease = new PurchaseOrder();
			ec.insertObject(lease);
			lease.setSubscriber(subscriber);
			lease.setPurchaseOrderNumber("L-1");
			lease.setType(2);
			lease.setLeasetype(MDSDatabaseUtils.objectsForEntityNamed(ec, LeaseType.class).objectAtIndex(0));
			lease.setInvoiceDate(new NSTimestamp(System.currentTimeMillis() - 362 * DAY));
			POItem item = new POItem();
			ec.insertObject(item);
			item.setSubscriber(subscriber);
			lease.addObjectToBothSidesOfRelationshipWithKey(item, "poItems");
			leased.setPoItem(item);
			eos[4] = leased;
		});

		new AssetAlertDaemon().run();
		new AssetReservationDaemon().run();

		_inEc(ec -> {
			Assert.assertEquals(1, _refetch(ec, (Asset) eos[0]).contractExpirationAlerted().intValue());
			Assert.assertNull(_refetch(ec, (Asset) eos[1]).contractExpirationAlerted());
			Assert.assertEquals(1, _refetch(ec, (Asset) eos[4]).leaseExpirationAlerted().intValue());
			AssetReservation due = _refetch(ec, (AssetReservation) eos[2]);
			Assert.assertEquals(due.scheduledOutDate(), due.actualOutDate());
			Assert.assertNotNull(_refetch(ec, (AssetReservation) eos[3]).latestOverdueReminderDate());
		});
		List<MimeMessage> alerts = _receivedBy(ADMIN, 1);
		MimeMessage alert = null;
		for (MimeMessage m : alerts) {
			if (m.getSubject().startsWith("Service contract of asset AS-1 expires on")) {
				alert = m;
			}
		}
		Assert.assertNotNull(alerts.toString(), alert);
		boolean leaseAlert = false;
		for (MimeMessage m : _receivedBy(ADMIN, 2)) {
			leaseAlert |= m.getSubject().startsWith("Lease of asset AS-3 expires on");
		}
		Assert.assertTrue(leaseAlert);
		Assert.assertTrue(_text(alert), _text(alert).matches("(?s)Asset Number: AS-1\nModel: Laptop AS-1\n.*Service Contract Expiration: .*"));
		List<MimeMessage> reminders = _receivedBy("ken@known.example", 1);
		Assert.assertEquals(1, reminders.size());
		Assert.assertTrue(_text(reminders.get(0)), _text(reminders.get(0)).contains("AS-1"));
		List<MimeMessage> dollarReminders = _receivedBy("brian@known.example", 1);
		Assert.assertEquals(1, dollarReminders.size());
		Assert.assertTrue(dollarReminders.get(0).getSubject(), dollarReminders.get(0).getSubject().contains("AS-$4"));
	}

	/**
	 * The inventory daemon warns the location's alert addresses of a part whose count there has
	 * fallen below the part's threshold, once per alert period; a part with enough in stock is
	 * left alone.
	 */
	@Test
	public void testInventoryDaemonAlertsOnlyPartsBelowThreshold() throws Exception {
		Object[] counts = new Object[2];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			Preference preference = subscriber.preference();
			preference.setBillingEnabled(1);
			preference.setInventoryAlertPeriod(new MDSTimePeriod(1, MDSTimePeriod.DAYS));
			Location store = new Location();
			ec.insertObject(store);
			store.setSubscriber(subscriber);
			store.setLocationName("Store room");
			store.setDeleted(0);
			store.setInventoryAlertAddresses("stock@desk.example");
			counts[0] = _stock(ec, subscriber, store, "P-1", "Toner", 2);
			counts[1] = _stock(ec, subscriber, store, "P-2", "Paper", 40);
		});

		new InventoryDaemon().run();
		new InventoryDaemon().run();

		_inEc(ec -> {
			Assert.assertNotNull(_refetch(ec, (PartLocationPart) counts[0]).latestInventoryAlertDate());
			Assert.assertNull(_refetch(ec, (PartLocationPart) counts[1]).latestInventoryAlertDate());
		});
		List<MimeMessage> alerts = _receivedBy("stock@desk.example", 2);
		Assert.assertEquals(1, alerts.size());
		Assert.assertEquals("Inventory count for part number P-1 - Toner has fallen below threshold at location 'Store room'.", alerts.get(0).getSubject());
	}

	/**
	 * Reminders to clients who have yet to answer: the survey reminder daemon mails the survey's
	 * reminder (with the client's name and the survey link filled in) once the survey's reminder
	 * period has passed since the last invitation, and counts it; the approval reminder daemon
	 * mails the approval request again to an approver who has not voted within the process's
	 * reminder period, and leaves one reminded just now alone.
	 */
	@Test
	public void testSurveyAndApprovalReminders() throws Exception {
		Object[] eos = new Object[3];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			Client client = _client(ec, "dennis@known.example", "Dennis", "Ritchie");
			Survey survey = new Survey();
			ec.insertObject(survey);
			survey.setSubscriber(subscriber);
			survey.setTitle("Service survey");
			survey.setDeleted(0);
			survey.setReminderSubject("Your opinion, please");
			survey.setReminderMessage("<first_name>, please take the <survey_title>: <survey_link>");
			survey.setReminderIntervalPeriod(new MDSTimePeriod(1, MDSTimePeriod.HOURS));
			SurveyResponse response = new SurveyResponse();
			ec.insertObject(response);
			response.setSurvey(survey);
			response.setClient(client);
			response.setDeleted(0);
			response.setEmailInvitationDate(new NSTimestamp(System.currentTimeMillis() - 3 * DAY));
			response.setLatestInvitationDate(new NSTimestamp(System.currentTimeMillis() - 3 * DAY));
			response.setInvitationCount(1);
			eos[0] = response;

			Client approver = _client(ec, "bjarne@known.example", "Bjarne", "Stroustrup");
			Client late = _client(ec, "james@known.example", "James", "Gosling");
			ApprovalProcess process = new ApprovalProcess();
			ec.insertObject(process);
			process.setSubscriber(subscriber);
			process.setSubscriberId(subscriber.id());
			process.setName("Purchases");
			process.setDeleted(0);
			process.setReminderIntervalPeriod(new MDSTimePeriod(1, MDSTimePeriod.HOURS));
			ApprovalProcessStep processStep = new ApprovalProcessStep();
			ec.insertObject(processStep);
			processStep.setApprovalProcess(process);
			process.addObjectToBothSidesOfRelationshipWithKey(processStep, "approvalProcessSteps");
			processStep.setName("Manager");
			processStep.setStepNumber(1);
			processStep.setDeleted(0);
			JobTicket ticket = _ticket(ec, client, "New monitor", subscriber.preference().statusTypeOpen());
			TicketApproval approval = new TicketApproval();
			ec.insertObject(approval);
			approval.setJobTicket(ticket);
			approval.setApprovalProcess(process);
			approval.setCreationDate(new NSTimestamp(System.currentTimeMillis() - 3 * DAY));
			approval.setDeleted(0);
			TicketApprovalStep step = new TicketApprovalStep();
			ec.insertObject(step);
			step.setTicketApproval(approval);
			approval.addObjectToBothSidesOfRelationshipWithKey(step, "ticketApprovalSteps");
			step.setApprovalProcessStep(processStep);
			step.setCreationDate(approval.creationDate());
			eos[1] = _vote(ec, step, approver, new NSTimestamp(System.currentTimeMillis() - 2 * DAY));
			eos[2] = _vote(ec, step, late, new NSTimestamp());
		});

		new SurveyReminderDaemon().run();
		new ApprovalReminderDaemon().run();

		_inEc(ec -> {
			SurveyResponse response = _refetch(ec, (SurveyResponse) eos[0]);
			Assert.assertEquals(2, response.invitationCount().intValue());
			Assert.assertTrue(response.latestInvitationDate().after(new NSTimestamp(System.currentTimeMillis() - DAY)));
			Assert.assertTrue(_refetch(ec, (TicketApprovalStepClientVote) eos[1]).lastUpdated().after(new NSTimestamp(System.currentTimeMillis() - DAY)));
		});
		List<MimeMessage> surveyMails = _receivedBy("dennis@known.example", 1);
		Assert.assertEquals(1, surveyMails.size());
		Assert.assertEquals("Your opinion, please", surveyMails.get(0).getSubject());
		String text = _text(surveyMails.get(0));
		Assert.assertTrue(text, text.matches("(?s)\\s*Dennis, please take the Service survey: .*http\\S*/SurveyActions/reply\\?action=\\w+.*"));
		List<MimeMessage> approvalMails = _receivedBy("bjarne@known.example", 1);
		Assert.assertEquals(1, approvalMails.size());
		text = _text(approvalMails.get(0));
		Assert.assertTrue(text, text.contains("New monitor"));
		Assert.assertTrue(text, text.contains("ApprovalActions/yesVote?action="));
		Assert.assertEquals(0, _receivedBy("james@known.example", 0).size());
	}

	/**
	 * Survey invitations (SurveyInvitationCreator, as the survey mailer sends them): each client
	 * gets the survey's invitation with his name and his own reply link, and a survey response
	 * awaiting his answer that the survey reminder daemon will follow.
	 */
	@Test
	public void testSurveyInvitationsMailEachClientHisLink() throws Exception {
		Object[] eos = new Object[3];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			Survey survey = new Survey();
			ec.insertObject(survey);
			survey.setSubscriber(subscriber);
			survey.setTitle("Printer survey");
			survey.setDeleted(0);
			survey.setInvitationSubject("How are the printers?");
			survey.setInvitationMessage("Dear <first_name>, please answer the <survey_title>: <survey_link>");
			survey.setReminderIntervalPeriod(new MDSTimePeriod(1, MDSTimePeriod.DAYS));
			eos[0] = survey;
			eos[1] = _client(ec, "alan.k@known.example", "Alan", "Kay");
			eos[2] = _client(ec, "adele@known.example", "Adele", "Goldberg");
		});

		_inEc(ec -> {
			Preference preference = _subscriber(ec).preference();
			NSArray<Client> clients = new NSArray<Client>(new Client[] { MDSUtils.localInstanceOfObject(ec, (Client) eos[1]),
					MDSUtils.localInstanceOfObject(ec, (Client) eos[2]) });
			EmailResults results = SurveyInvitationCreator.sendSurveyInvitations(preference,
					new SurveyInvitationDescriptor(preference, clients, MDSUtils.localInstanceOfObject(ec, (Survey) eos[0])), new MDSProgressStatus(),
					new NSDictionary<String, Object>());
			Assert.assertFalse(results.toString(), results.encounteredErrors());
		});

		_inEc(ec -> {
			NSArray<SurveyResponse> responses = MDSDatabaseUtils.objectsMatchingValues(ec, SurveyResponse.class,
					new NSDictionary<String, Object>(MDSUtils.localInstanceOfObject(ec, (Survey) eos[0]), "survey"));
			Assert.assertEquals(2, responses.count());
			for (SurveyResponse response : responses) {
				Assert.assertNull(response.responseDate());
				Assert.assertNotNull(response.latestInvitationDate());
			}
		});
		for (String address : new String[] { "alan.k@known.example", "adele@known.example" }) {
			List<MimeMessage> mails = _receivedBy(address, 1);
			Assert.assertEquals(1, mails.size());
			Assert.assertEquals("How are the printers?", mails.get(0).getSubject());
			String text = _text(mails.get(0));
			Assert.assertTrue(text, text.matches("(?s)\\s*Dear (Alan|Adele), please answer the Printer survey: http\\S*/SurveyActions/reply\\?action=\\w+.*"));
		}

		// Stop pressed after the first of the two mails: that invitation is kept, nobody is failed.
		_inEc(ec -> {
			Preference preference = _subscriber(ec).preference();
			NSArray<Client> clients = new NSArray<Client>(new Client[] { MDSUtils.localInstanceOfObject(ec, (Client) eos[1]),
					MDSUtils.localInstanceOfObject(ec, (Client) eos[2]) });
			NSDictionary<String, Object> stopAtSecond = new NSDictionary<String, Object>() {
				int asked;
				public Object objectForKey(Object key) { return ++asked > 1 ? Boolean.TRUE : null; }
			};
			EmailResults results = SurveyInvitationCreator.sendSurveyInvitations(preference,
					new SurveyInvitationDescriptor(preference, clients, MDSUtils.localInstanceOfObject(ec, (Survey) eos[0])), new MDSProgressStatus(), stopAtSecond);
			Assert.assertFalse(results.toString(), results.encounteredErrors());
		});
		_inEc(ec -> {
			NSArray<SurveyResponse> responses = MDSDatabaseUtils.objectsMatchingValues(ec, SurveyResponse.class,
					new NSDictionary<String, Object>(MDSUtils.localInstanceOfObject(ec, (Survey) eos[0]), "survey"));
			int invited = 0;
			for (SurveyResponse response : responses) {
				invited += response.latestInvitationDate() == null ? 0 : 1;
			}
			Assert.assertEquals(3, invited);
		});
	}

	/**
	 * A report schedule whose trigger date has passed is mailed to its recipients with its
	 * message, gets its next trigger date in the future and a history entry of the mailing.
	 */
	@Test
	public void testReportScheduleDaemonMailsDueSchedule() throws Exception {
		Object[] schedule = new Object[1];
		_inEc(ec -> {
			Subscriber subscriber = _subscriber(ec);
			ReportSchedule rs = new ReportSchedule();
			ec.insertObject(rs);
			rs.setSubscriber(subscriber);
			rs.setSubscriberId(subscriber.id());
			rs.setName("Weekly numbers");
			rs.setEnabled(1);
			rs.setIntervalType(IntervalSelectionProvider.INTERVAL_TYPE_DAILY);
			rs.setFrequency(1);
			rs.setMinuteOfDay(6 * 60);
			rs.setNextTriggerDate(new NSTimestamp(System.currentTimeMillis() - 3600000L));
			rs.setOtherRecipients("boss@desk.example");
			rs.setMessage("Numbers for the week: <report_list>");
			schedule[0] = rs;
		});

		new ReportScheduleDaemon().run();

		_inEc(ec -> {
			ReportSchedule rs = _refetch(ec, (ReportSchedule) schedule[0]);
			Assert.assertTrue(rs.nextTriggerDate().after(new NSTimestamp()));
			Assert.assertNotNull(rs.lastTriggerDate());
			Assert.assertEquals(1, rs.reportScheduleHistories().count());
			Assert.assertTrue(rs.reportScheduleHistories().objectAtIndex(0).entryText(), rs.reportScheduleHistories().objectAtIndex(0).entryText().startsWith("E-mailed Reports to"));
		});
		List<MimeMessage> mails = _receivedBy("boss@desk.example", 1);
		Assert.assertEquals(1, mails.size());
		Assert.assertEquals("Weekly numbers", mails.get(0).getSubject());
		Assert.assertTrue(_text(mails.get(0)), _text(mails.get(0)).startsWith("Numbers for the week:"));
	}

	/**
	 * The backup daemon runs the preference's backup command once its daily time has passed and
	 * notes the date; a command it refuses (one removing files) counts as a failed backup, and
	 * the date of the last good backup stays, so the next run tries again.
	 */
	@Test
	public void testBackupDaemonRunsCommandAndKeepsDateOfLastGoodBackup() throws Exception {
		java.io.File dump = java.io.File.createTempFile("whd-backup", ".sql");
		dump.delete();
		NSTimestamp twoDaysAgo = new NSTimestamp(System.currentTimeMillis() - 2 * DAY);
		try {
			_inEc(ec -> {
				Preference preference = _subscriber(ec).preference();
				preference.setDbBackupDaysFlags(127);
				preference.setDbBackupMinuteOfDay(0);
				preference.setLastDbBackupDate(twoDaysAgo);
				preference.setDbBackupCommand("echo dump > " + dump.getPath());
			});
			new BackupDaemon().run();
			Assert.assertTrue("the backup command ran", dump.exists());
			_inEc(ec -> {
				Preference preference = _subscriber(ec).preference();
				Assert.assertTrue(preference.lastDbBackupDate().after(new NSTimestamp(System.currentTimeMillis() - DAY)));
				preference.setLastDbBackupDate(twoDaysAgo);
				preference.setDbBackupCommand("rm -f " + dump.getPath());
			});
			new BackupDaemon().run();
			_inEc(ec -> {
				ec.refaultAllObjects();
				Assert.assertEquals(twoDaysAgo.getTime() / 1000, _subscriber(ec).preference().lastDbBackupDate().getTime() / 1000);
			});
			Assert.assertTrue("the refused command did not run", dump.exists());
		} finally {
			dump.delete();
		}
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

	private static <T extends com.brimemex.eocontrol.EOEnterpriseObject> T _refetch(EOEditingContext ec, T eo) {
		ec.refaultAllObjects();
		return MDSUtils.localInstanceOfObject(ec, eo);
	}

	private static Subscriber _subscriber(EOEditingContext ec) {
		return MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
	}

	private static Client _client(EOEditingContext ec, String email, String firstName, String lastName) {
		Subscriber subscriber = _subscriber(ec);
		Client client = new Client();
		ec.insertObject(client);
		client.setSubscriber(subscriber);
		client.setSubscriberId(subscriber.id());
		client.setFirstName(firstName);
		client.setLastName(lastName);
		client.setEmail(email);
		client.setUserName(email);
		client.setDeleted(0);
		return client;
	}

	/** A ticket of the client in the given status, with the default priority, as the ticket screen saves one. */
	private static JobTicket _ticket(EOEditingContext ec, Client client, String subject, StatusType status) {
		Subscriber subscriber = _subscriber(ec);
		JobTicket ticket = new JobTicket();
		ec.insertObject(ticket);
		ticket.setDeleted(0);
		ticket.setSubscriber(subscriber);
		ticket.setSubscriberId(subscriber.id());
		ticket.setSubject(subject);
		ticket.setClientReporter(client);
		ticket.setStatustype(status);
		ticket.setPrioritytype(subscriber.preference().defaultPriority());
		ticket.setProblemtype(_problemType(ec));
		ticket.setReportDate(new NSTimestamp());
		return ticket;
	}

	/** The first request type of the seed data (its mail goes out through the default SMTP server). */
	private static ProblemType _problemType(EOEditingContext ec) {
		return MDSDatabaseUtils.objectsForEntityNamed(ec, ProblemType.class).objectAtIndex(0);
	}

	private static NSArray<JobTicket> _ticketsWithSubject(EOEditingContext ec, String subject) {
		return MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>(subject, "subject"));
	}

	private static JobTicket _onlyTicketWithSubject(EOEditingContext ec, String subject) {
		NSArray<JobTicket> tickets = _ticketsWithSubject(ec, subject);
		Assert.assertEquals("tickets with subject " + subject, 1, tickets.count());
		return tickets.objectAtIndex(0);
	}

	private static TaskElement _element(EOEditingContext ec, Task task, int order, String subject, int nextOption, StatusType waitFor) {
		TaskElement element = new TaskElement();
		ec.insertObject(element);
		element.setTask(task);
		task.addToTaskelements(element);
		element.setDisplayOrder(order);
		element.setSubject(subject);
		element.setDeleted(0);
		element.setNextElementOption(nextOption);
		element.setPrioritytype(task.subscriber().preference().defaultPriority());
		element.setProblemtype(_problemType(ec));
		if (waitFor != null) {
			element.argsDict().setObjectForKey(new NSArray<StatusType>(waitFor), "statusTypes");
		}
		return element;
	}

	private static Asset _asset(EOEditingContext ec, Subscriber subscriber, String number) {
		Asset asset = new Asset();
		ec.insertObject(asset);
		asset.setSubscriber(subscriber);
		asset.setAssetNumber(number);
		asset.setDeleted(0);
		Model model = new Model();
		ec.insertObject(model);
		model.setModelName("Laptop " + number);
		model.setDeleted(0);
		model.setSubscriberId(subscriber.id());
		asset.setModel(model);
		return asset;
	}

	private static AssetReservation _reservation(EOEditingContext ec, Subscriber subscriber, Client client, Asset asset, String number, NSTimestamp out, NSTimestamp in) {
		AssetReservation reservation = new AssetReservation();
		ec.insertObject(reservation);
		reservation.setSubscriber(subscriber);
		reservation.setClient(client);
		reservation.setReservationNumber(number);
		reservation.setCreationDate(new NSTimestamp());
		reservation.addObjectToBothSidesOfRelationshipWithKey(asset, "assets");
		reservation.setScheduledOutDate(out);
		reservation.setScheduledInDate(in);
		return reservation;
	}

	/** A part with alerts at a threshold of 5 and its count at the location. */
	private static PartLocationPart _stock(EOEditingContext ec, Subscriber subscriber, Location location, String number, String description, int count) {
		Part part = new Part();
		ec.insertObject(part);
		part.setSubscriber(subscriber);
		part.setNumber(number);
		part.setPartDescription(description);
		part.setDeleted(0);
		part.setInventoryAlertsEnabled(1);
		part.setInventoryAlertThreshold(5);
		PartLocationPart stock = new PartLocationPart();
		ec.insertObject(stock);
		stock.setPart(part);
		stock.setPartLocation(location);
		stock.setCount(count);
		return stock;
	}

	private static TicketApprovalStepClientVote _vote(EOEditingContext ec, TicketApprovalStep step, Client approver, NSTimestamp lastUpdated) {
		TicketApprovalStepClientVote vote = new TicketApprovalStepClientVote();
		ec.insertObject(vote);
		vote.setTicketApprovalStep(step);
		step.addObjectToBothSidesOfRelationshipWithKey(vote, "ticketApprovalStepClientVotes");
		vote.setClient(approver);
		vote.setLastUpdated(lastUpdated);
		return vote;
	}

	private static TicketBulkAction _bulkAction(EOEditingContext ec, Subscriber subscriber, String name, int once) {
		TicketBulkAction action = new TicketBulkAction();
		ec.insertObject(action);
		action.setSubscriber(subscriber);
		action.setName(name);
		action.setIsForOneTimeUse(once);
		return action;
	}

	private static Message _message(EOEditingContext ec, Subscriber subscriber, String text, NSTimestamp closeDate) {
		Message message = new Message();
		ec.insertObject(message);
		message.setSubscriber(subscriber);
		message.setText(text);
		message.setDate(new NSTimestamp());
		message.setDeleted(0);
		message.setScheduledStartDate(new NSTimestamp(System.currentTimeMillis() - 2 * DAY));
		message.setScheduledCloseDate(closeDate);
		return message;
	}

	private static ServiceTimeBlock _block(EOEditingContext ec, Location location, int minutes, NSTimestamp expiration) {
		ServiceTimeBlock block = new ServiceTimeBlock();
		ec.insertObject(block);
		block.setLocation(location);
		location.addObjectToBothSidesOfRelationshipWithKey(block, "serviceTimeBlocks");
		block.setTimeOriginal(minutes);
		block.setTimeActual(minutes);
		block.setCreationDate(new NSTimestamp(System.currentTimeMillis() - 60 * DAY));
		block.setExpirationDate(expiration);
		block.setIsExpiring(1);
		block.setExpired(0);
		return block;
	}

	/** The messages GreenMail received for the address, waiting up to five seconds for the expected number. */
	private static List<MimeMessage> _receivedBy(String address, int expected) throws Exception {
		List<MimeMessage> found = new ArrayList<MimeMessage>();
		for (int i = 0; i < 50; i++) {
			found.clear();
			for (MimeMessage m : _greenMail.getReceivedMessages()) {
				javax.mail.Address[] to = m.getRecipients(RecipientType.TO);
				if (to != null && ((InternetAddress) to[0]).getAddress().equalsIgnoreCase(address)) {
					found.add(m);
				}
			}
			if (found.size() >= expected) {
				break;
			}
			Thread.sleep(100);
		}
		return found;
	}

	/** The plain text of a message: its text/plain part, decoded. */
	private static String _text(javax.mail.Part part) throws Exception {
		if (part.isMimeType("text/plain")) {
			return (String) part.getContent();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = _text(multipart.getBodyPart(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	private static int _freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
