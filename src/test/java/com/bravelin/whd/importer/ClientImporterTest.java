package com.bravelin.whd.importer;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterFeedback;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.Location;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXWOContext;
import er.extensions.eof.ERXObjectStoreCoordinator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client import and export jobs (client search "export", client import page) on MariaDB, in a
 * database whd_t_imp that the test creates (schema and seed data through HelpDeskDBLoader) and
 * drops: ClientImporter's TsvExporter writes the export in the preference's exporter charset
 * (MDS-UTF-16LE-BOM), and its Importer reads comma-separated, tab-separated and Excel (.xls) files
 * as ImporterProgressComponent runs it.
 */
public class ClientImporterTest {

	/** The shared database set-up of the application's database tests (its own tests do not run here). */
	private static final class Database extends HelpDeskDatabaseScenario {
		static void create(String name) throws Throwable {
			startOn(MARIADB, name);
		}

		static void drop() throws Exception {
			finish();
		}
	}

	@BeforeClass
	public static void createDatabase() throws Throwable {
		Database.create("whd_t_imp");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		Database.drop();
	}

	/** The importer as the import page builds it: for the subscriber's preference and its administrator. */
	private static ClientImporter _clientImporter(EOEditingContext ec) {
		Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
		return new ClientImporter(subscriber.preference(), Tech.defaultAdministratorForSubscriber(ec, subscriber));
	}

	/**
	 * Runs the import as ImporterProgressComponent does: own coordinator and editing context, the
	 * subscriber and non-deleted records as filter, no sync column.
	 */
	private static ImporterFeedback _import(Importer importer, byte[] file) throws ImporterException {
		ImporterFeedback feedback = new ImporterFeedback();
		EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
		osc.lock();
		try {
			EOEditingContext ec = MDSEditingContext.newEditingContext(osc, "importerEc");
			ec.lock();
			try {
				Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
				NSMutableDictionary<String, Object> filter = new NSMutableDictionary<String, Object>();
				filter.setObjectForKey(subscriber.id(), "subscriberId");
				filter.setObjectForKey(subscriber, "subscriber");
				filter.setObjectForKey(Integer.valueOf(0), "deleted");
				NSMutableDictionary<String, Object> flags = new NSMutableDictionary<String, Object>(Boolean.FALSE, Importer.STOP_FLAG_KEY);
				importer.performImport(osc, ec, new NSData(file), -1, false, false, filter, new MDSProgressStatus(), false, true, feedback, flags);
			} finally {
				ec.unlock();
				ec.dispose();
			}
		} finally {
			osc.unlock();
			osc.dispose();
		}
		return feedback;
	}

	/** The client with the user name, fetched fresh, or null. */
	private static Client _client(EOEditingContext ec, String userName) {
		NSArray<Client> found = MDSDatabaseUtils.objectsMatchingValues(ec, Client.class, new NSDictionary<String, Object>(userName, "userName"));
		return found.count() == 0 ? null : found.objectAtIndex(0);
	}

	@Test
	public void testExportTsvStartsWithByteOrderMark() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			ClientImporter clientImporter = _clientImporter(ec);
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Client client = new Client();
			ec.insertObject(client);
			client.setSubscriber(subscriber);
			client.setSubscriberId(subscriber.id());
			client.setFirstName("Zoë");
			client.setLastName("Export");
			client.setUserName("zexport");
			client.setEmail("zoe@example.com");
			client.setDeleted(0);
			ec.saveChanges();

			String charset = subscriber.preference().exporterCharset();
			Assert.assertEquals("MDS-UTF-16LE-BOM", charset);
			TsvExporter exporter = clientImporter.exporter();
			WOActionResults result = exporter.performExport(new NSArray<Client>(client), ERXWOContext.newContext(), charset);
			byte[] bytes = ((WOComponent) result).generateResponse().content().bytes();
			System.err.println(Arrays.toString(Arrays.copyOf(bytes, 8)));
			Assert.assertEquals((byte) 0xFF, bytes[0]);
			Assert.assertEquals((byte) 0xFE, bytes[1]);
			String text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
			System.err.println(text);
		} finally {
			ec.unlock();
		}
	}

	@Test
	public void testImportCsv() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Importer importer = _clientImporter(ec).importer();
			importer.setUseCommaSeparator(Integer.valueOf(1));
			importer.setCharset("UTF-8");
			String header = importer.header(',', true);
			System.err.println("HEADER " + header);
			String csv = header + "Ann,Smith,asmith,ann@example.com,,,555-1000,,\"Likes tea, not coffee\nsecond line\",Main Office\r\n";
			ImporterFeedback feedback = _import(importer, csv.getBytes(StandardCharsets.UTF_8));
			System.err.println(feedback.errorMessages);
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			Client ann = _client(ec2, "asmith");
			Assert.assertNotNull(ann);
			System.err.println(ann.notes() + " / " + ann.location());
		} finally {
			ec2.unlock();
		}
	}

	@Test
	public void testImportXls() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Importer importer = _clientImporter(ec).importer();
			importer.setUseCommaSeparator(Integer.valueOf(2));
			String[] header = { "*First Name", "*Last Name", "*User Name", "*E-Mail" };
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet("Clients");
			HSSFRow r0 = sheet.createRow(0);
			String head = importer.header('\t', true);
			String[] cells = head.trim().split("\t");
			for (int i = 0; i < cells.length; i++) {
				r0.createCell(i).setCellValue(cells[i].replace("\"", ""));
			}
			HSSFRow r1 = sheet.createRow(1);
			r1.createCell(0).setCellValue("Bob");
			r1.createCell(1).setCellValue("Xls");
			r1.createCell(2).setCellValue("bxls");
			r1.createCell(3).setCellValue("bob@example.com");
			r1.createCell(6).setCellValue(5551234);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			wb.write(out);
			wb.close();
			ImporterFeedback feedback = _import(importer, out.toByteArray());
			System.err.println(feedback.errorMessages);
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			Client bob = _client(ec2, "bxls");
			Assert.assertNotNull(bob);
			System.err.println(bob.phone());
		} finally {
			ec2.unlock();
		}
	}
}
