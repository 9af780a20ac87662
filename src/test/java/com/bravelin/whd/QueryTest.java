/*
 * The database is created once for the class and dropped after it. The single test saves the
 * tickets and the query in one editing context, then finds the query by name in a second one, so
 * the query has to make the round trip through the database.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSDictionaryConverter;
import com.bravelin.util.MDSEditingContext;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyValueArchiver;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A saved ticket search, stored the way TicketSearch.saveQuery stores it (the fetch specification
 * archived with EOKeyValueArchiver, its objects turned into key placeholders by
 * MDSDictionaryConverter) on a MariaDB database of its own, and run again later through
 * Query.performQuery in another editing context.
 */
public class QueryTest {

	@BeforeClass
	public static void createDatabase() throws Throwable {
		// startOn drops any database of this name before creating it, so a leftover from an
		// earlier run does not get in the way.
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, "whd_t_query");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		HelpDeskDatabaseScenario.finish();
	}

	/**
	 * The stored query keeps its qualifier (an object value, a case-insensitive pattern, a number)
	 * and its sort ordering: run again it finds exactly the matching tickets in that order.
	 */
	@Test
	public void testSavedTicketSearchRunsAgain() throws Exception {
		String queryName = "Open printer tickets";
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Tech admin = Tech.defaultAdministratorForSubscriber(ec, subscriber);
			NSArray<StatusType> statuses = MDSDatabaseUtils.objectsForEntityNamed(ec, StatusType.class);
			// Two statuses are needed: one the qualifier matches and one it does not.
			Assert.assertTrue(statuses.count() > 1);
			StatusType wanted = statuses.objectAtIndex(0);
			StatusType other = statuses.objectAtIndex(1);
			// Only the first two tickets match: the toner ticket has the other status, and the
			// monitor ticket fails the printer* pattern.
			_newTicket(ec, subscriber, wanted, "Printer jammed");
			_newTicket(ec, subscriber, wanted, "printer offline");
			_newTicket(ec, subscriber, other, "Printer low on toner");
			_newTicket(ec, subscriber, wanted, "Monitor flickers");
			ec.saveChanges();

			// The status is bound as the object itself, not its id, so the stored query has to
			// bring it back as an object in the second editing context.
			EOQualifier qualifier = EOQualifier.qualifierWithQualifierFormat("statustype = %@ and subject caseInsensitiveLike %@ and deleted = 0",
					new NSArray<Object>(new Object[] { wanted, "printer*" }));
			EOFetchSpecification ticketFetchSpec = new EOFetchSpecification("JobTicket", qualifier,
					new NSArray<EOSortOrdering>(new EOSortOrdering("subject", EOSortOrdering.CompareCaseInsensitiveAscending)));
			EOKeyValueArchiver archiver = new EOKeyValueArchiver();
			archiver.encodeObject(ticketFetchSpec, "queryFetchSpec");

			Query query = new Query();
			ec.insertObject(query);
			query.setName(queryName);
			// The archived dictionary is turned into a string, and that string's bytes are stored
			// as the query object.
			query.setQueryObject(new NSData(MDSDictionaryConverter.stringFromEOObjectDictionary(archiver.dictionary()).getBytes()));
			query.setType(Integer.valueOf(1));
			query.setTech(admin);
			query.setSubscriberId(subscriber.id());
			query.setAllTechs(Integer.valueOf(0));
			ec.saveChanges();
		} finally {
			ec.unlock();
		}

		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			// Fetched by name in a new editing context, so performQuery must rebuild the fetch
			// specification, status included, from the stored data.
			Query stored = MDSDatabaseUtils.objectsMatchingValues(ec2, Query.class, new NSDictionary<String, Object>(queryName, "name")).objectAtIndex(0);
			NSArray<JobTicket> found = stored.performQuery();
			Assert.assertEquals(new NSArray<String>(new String[] { "Printer jammed", "printer offline" }), found.valueForKey("subject"));
			// The tickets performQuery finds belong to the editing context of the stored query.
			Assert.assertSame(ec2, found.objectAtIndex(0).editingContext());
		} finally {
			ec2.unlock();
		}
	}

	private static JobTicket _newTicket(EOEditingContext ec, Subscriber subscriber, StatusType status, String subject) {
		JobTicket ticket = new JobTicket();
		ec.insertObject(ticket);
		ticket.setDeleted(0);
		ticket.setSubscriber(subscriber);
		ticket.setSubscriberId(subscriber.id());
		ticket.setSubject(subject);
		ticket.setStatustype(status);
		ticket.setReportDate(new NSTimestamp());
		return ticket;
	}
}
