package com.bravelin.whd.apn;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketBadgeType;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSTimestamp;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new ticket assigned to a tech sends a push notification to the tech's registered device: the
 * device is registered as the mobile app's registration does it, the ticket is created through
 * the ticket screen's save path (TicketModificationHandler), and the notification is recorded by
 * the file stand-in endpoint named by WHDApnEndpoint. Uses its own MariaDB database.
 */
public class APNDeviceManagerTest {

	private static final String DB_NAME = "whd_t_apn";

	private static File _pushFile;

	@BeforeClass
	public static void setUpDatabase() throws Throwable {
		_pushFile = File.createTempFile("whd-t-apn", ".log");
		_pushFile.delete();
		System.setProperty(APNDeviceManager.APN_ENDPOINT_PROPERTY, _pushFile.toURI().toString());
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			HelpDeskDatabaseScenario.finish();
		} finally {
			if (_pushFile != null) {
				_pushFile.delete();
			}
			System.clearProperty(APNDeviceManager.APN_ENDPOINT_PROPERTY);
		}
	}

	@Test(timeout = 60000)
	public void testNewTicketNotifiesAssignedTechsDevice() throws Exception {
		Number ticketId;
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Preference preference = subscriber.preference();
			Tech admin = Tech.defaultAdministratorForSubscriber(ec, subscriber);

			// The registration APNActions.registerApnToken makes for the tech's phone.
			APNDeviceManager.sharedManager().storeDeviceRegistration(ec, admin, "0a1b2c3d", "phone-1", "Phone",
					TicketBadgeType.MY_NEW_TICKETS, true, true);

			// A new ticket as the ticket screen creates and saves it, assigned to the admin.
			JobTicket ticket = new JobTicket();
			ec.insertObject(ticket);
			ticket.setDeleted(0);
			ticket.setUserLoggedBy(admin);
			ticket.setStatustype(preference.statusTypeOpen());
			ticket.setMailPref((Integer) preference.defaultMailOption());
			ticket.setSubscriber(subscriber);
			ticket.setSubscriberId(subscriber.id());
			ticket.setPrioritytype(preference.defaultPriority());
			ticket.setReportDate(new NSTimestamp());
			ticket.setSubject("Printer on fire");
			ticket.setClientTech(admin);

			TicketModificationHandler handler = new TicketModificationHandler(ec, ticket, admin);
			handler.updatePrevValuesDict();
			DialogMessage dialog = new DialogMessage();
			NSArray closed = handler.performPreSaveTicketUpdating(null, dialog, true);
			handler.saveChanges(dialog, false, true, closed);
			ticketId = ticket.jobTicketId();
			Assert.assertNotNull(ticketId);
		} finally {
			ec.unlock();
		}

		// Sent off the saving thread: wait for the stand-in endpoint to record it.
		long deadline = System.currentTimeMillis() + 10000;
		while ((!_pushFile.isFile() || Files.size(_pushFile.toPath()) == 0) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		Assert.assertTrue("no notification recorded in " + _pushFile, _pushFile.isFile());
		Thread.sleep(200);
		List<String> lines = Files.readAllLines(_pushFile.toPath(), StandardCharsets.UTF_8);
		Assert.assertEquals(lines.toString(), 1, lines.size());
		String push = lines.get(0);
		Assert.assertTrue(push, push.startsWith("{\"deviceToken\":\"0a1b2c3d\",\"aps\":{\"alert\":\"New ticket " + ticketId + ": Printer on fire\""));
		Assert.assertTrue(push, push.contains("\"sound\":\"default\""));
		Assert.assertTrue(push, push.endsWith("\"ticketId\":" + ticketId + "}"));
	}

}
