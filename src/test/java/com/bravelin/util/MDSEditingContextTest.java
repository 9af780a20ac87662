package com.bravelin.util;

import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;



import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editing contexts the sessions and daemons work in (MDSEditingContext.newEditingContext), on
 * a MariaDB database of their own: what one context saves reaches the others, and a nested
 * context saves into its parent only.
 */
public class MDSEditingContextTest {

	private static final String DB_NAME = "whd_t_ec";


	@BeforeClass
	public static void setUpDatabase() throws Throwable {
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, DB_NAME);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			HelpDeskDatabaseScenario.finish();
		} finally {
		}
	}

	/**
	 * Two techs have the same ticket open: a change the first saves shows in the second's context
	 * at its next lock; a context holding its own unsaved change to it keeps that change, and its
	 * save is the last write.
	 */
	@Test
	public void testChangesSavedInOneContextReachTheOthers() throws Exception {
		Number ticketId = _savedTicket("Printer jammed");
		EOEditingContext first = MDSEditingContext.newEditingContext("first");
		EOEditingContext second = MDSEditingContext.newEditingContext("second");
		EOEditingContext third = MDSEditingContext.newEditingContext("third");
		JobTicket inFirst = _ticket(first, ticketId);
		JobTicket inSecond = _ticket(second, ticketId);
		JobTicket inThird = _ticket(third, ticketId);

		third.lock();
		try {
			inThird.setSubject("Printer replaced");
		} finally {
			third.unlock();
		}
		first.lock();
		try {
			inFirst.setSubject("Printer repaired");
			first.saveChanges();
		} finally {
			first.unlock();
		}

		second.lock();
		try {
			Assert.assertEquals("Printer repaired", inSecond.subject());
			Assert.assertFalse(second.hasChanges());
		} finally {
			second.unlock();
		}
		third.lock();
		try {
			Assert.assertEquals("Printer replaced", inThird.subject());
			third.saveChanges();
		} finally {
			third.unlock();
		}
		Assert.assertEquals("Printer replaced", _ticket(MDSEditingContext.newEditingContext(), ticketId).subject());
	}

	/** A nested context saves into its parent; the database sees it when the parent saves, and a revert of the parent drops it. */
	@Test
	public void testNestedContextSavesIntoItsParent() throws Exception {
		Number ticketId = _savedTicket("Screen flickers");
		EOEditingContext parent = MDSEditingContext.newEditingContext("parent");
		parent.lock();
		try {
			EOEditingContext child = MDSEditingContext.newEditingContext(parent);
			child.lock();
			try {
				JobTicket inChild = _ticket(child, ticketId);
				inChild.setSubject("Screen replaced");
				child.saveChanges();

				JobTicket inParent = _ticket(parent, ticketId);
				Assert.assertEquals("Screen replaced", inParent.subject());
				Assert.assertEquals("Screen flickers", _ticket(MDSEditingContext.newEditingContext(), ticketId).subject());
				parent.revert();
				Assert.assertEquals("Screen flickers", inParent.subject());

				inChild.setSubject("Screen cable fixed");
				child.saveChanges();
			} finally {
				child.unlock();
			}
			parent.saveChanges();
		} finally {
			parent.unlock();
		}
		Assert.assertEquals("Screen cable fixed", _ticket(MDSEditingContext.newEditingContext(), ticketId).subject());
	}

	private static Number _savedTicket(String subject) {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			JobTicket ticket = new JobTicket();
			ec.insertObject(ticket);
			ticket.setDeleted(0);
			ticket.setSubscriber(subscriber);
			ticket.setSubscriberId(subscriber.id());
			ticket.setSubject(subject);
			ticket.setStatustype(MDSDatabaseUtils.objectsForEntityNamed(ec, StatusType.class).objectAtIndex(0));
			ticket.setReportDate(new NSTimestamp());
			ec.saveChanges();
			return ticket.jobTicketId();
		} finally {
			ec.unlock();
		}
	}

	private static JobTicket _ticket(EOEditingContext ec, Number ticketId) {
		ec.lock();
		try {
			return MDSDatabaseUtils.objectsMatchingValues(ec, JobTicket.class, new NSDictionary<String, Object>(ticketId, "jobTicketId")).objectAtIndex(0);
		} finally {
			ec.unlock();
		}
	}

}
