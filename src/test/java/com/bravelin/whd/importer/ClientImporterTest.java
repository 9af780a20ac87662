package com.bravelin.whd.importer;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterFeedback;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpDeskDatabaseScenario;
import com.bravelin.whd.Location;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXWOContext;
import er.extensions.eof.ERXObjectStoreCoordinator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client import and export jobs (client search "export", client import page), and the location
 * export, on MariaDB, in a
 * database whd_t_imp that the test creates (schema and seed data through HelpDeskDBLoader) and
 * drops: ClientImporter's TsvExporter writes the export in the preference's exporter charset
 * (MDS-UTF-16LE-BOM), and its Importer reads comma-separated, tab-separated and Excel (.xls) files
 * as ImporterProgressComponent runs it.
 */
public class ClientImporterTest {

	/** Index of the "User Name" column of ClientImporter. */
	private static final int _USER_NAME_COLUMN = 2;

	/** The header of ClientImporter's template (the subscriber has no client custom fields). */
	private static final String[] _HEADER = { "First Name", "*Last Name", "User Name", "*E-Mail", "Secondary E-Mail", "Password", "Phone", "Phone 2",
			"Notes", "Location", "Room", "Department", "Company", "Address", "City", "State", "Zip", "Admin Locations (semicolon delimited)",
			"Delete? (Y/N)", "NOTE: * = Field required for new records." };

	/** The template's header line with the separator, each name quoted when the quote is given. */
	private static String _headerLine(String separator, String quote) {
		StringBuilder line = new StringBuilder();
		for (String name : _HEADER) {
			line.append(line.length() == 0 ? "" : separator).append(quote).append(name).append(quote);
		}
		return line.append("\r\n").toString();
	}

	@BeforeClass
	public static void createDatabase() throws Throwable {
		HelpDeskDatabaseScenario.startOn(HelpDeskDatabaseScenario.MARIADB, "whd_t_imp");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		HelpDeskDatabaseScenario.finish();
	}

	/** The importer as the import page builds it: for the subscriber's preference and its administrator. */
	private static ClientImporter _clientImporter(EOEditingContext ec) {
		Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
		return new ClientImporter(subscriber.preference(), Tech.defaultAdministratorForSubscriber(ec, subscriber));
	}

	/**
	 * Runs the import as ImporterProgressComponent does: own coordinator and editing context, the
	 * subscriber and non-deleted records as filter, User Name as the sync column, blank fields
	 * ignored, relationships that are not found reported.
	 */
	private static ImporterFeedback _import(Importer importer, byte[] file) throws ImporterException {
		return _import(importer, file, new ImporterFeedback());
	}

	private static ImporterFeedback _import(Importer importer, byte[] file, ImporterFeedback feedback) throws ImporterException {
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
				importer.performImport(osc, ec, new NSData(file), _USER_NAME_COLUMN, true, false, filter, new MDSProgressStatus(), false, true, feedback, flags);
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

	/** The client export (TsvExporter) in the preference's exporter charset begins with the byte-order mark FF FE. */
	@Test
	public void testExportTsvStartsWithByteOrderMark() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Client client = new Client();
			ec.insertObject(client);
			client.setSubscriber(subscriber);
			client.setSubscriberId(subscriber.id());
			client.setFirstName("Zo\u00eb");
			client.setLastName("Export");
			client.setUserName("zexport");
			client.setEmail("zoe@example.com");
			client.setDeleted(0);
			ec.saveChanges();

			String charset = subscriber.preference().exporterCharset();
			Assert.assertEquals("MDS-UTF-16LE-BOM", charset);
			WOActionResults result = _clientImporter(ec).exporter().performExport(new NSArray<Client>(client), ERXWOContext.newContext(), charset);
			byte[] bytes = ((WOComponent) result).generateResponse().content().bytes();

			Assert.assertEquals(0xFF, bytes[0] & 0xFF);
			Assert.assertEquals(0xFE, bytes[1] & 0xFF);
			// one mark only: the rest is plain UTF-16LE, and the charset reads the file back without it
			String text = new String(bytes, Charset.forName(charset));
			Assert.assertEquals(text, new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE));
			String[] lines = text.split("\r\n");
			Assert.assertTrue(lines[0], lines[0].startsWith("\"First Name\"\t\"*Last Name\"\t"));
			Assert.assertTrue(lines[1], lines[1].startsWith("=\"Zo\u00eb\"\t=\"Export\"\t=\"zexport\"\t=\"zoe@example.com\"\t"));
		} finally {
			ec.unlock();
		}
	}

	/**
	 * The location export (LocationImporter's TsvExporter) writes the admins' cost visibility and the
	 * clients' work-time visibility each in its own column.
	 */
	@Test
	public void testLocationExportKeepsCostAndWorkTimeVisibilityApart() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Location location = MDSDatabaseUtils.objectsMatchingValues(ec, Location.class, new NSDictionary<String, Object>("Sample Location", "locationName")).objectAtIndex(0);
			location.setCostVisible(1);
			location.setNoteTimeVisible(0);
			LocationImporter locationImporter = new LocationImporter(subscriber.preference(), Tech.defaultAdministratorForSubscriber(ec, subscriber));
			String charset = subscriber.preference().exporterCharset();
			WOActionResults result = locationImporter.exporter().performExport(new NSArray<Location>(location), ERXWOContext.newContext(), charset);
			String[] lines = new String(((WOComponent) result).generateResponse().content().bytes(), Charset.forName(charset)).split("\r\n");
			java.util.List<String> header = java.util.Arrays.asList(lines[0].split("\t"));
			String[] row = lines[1].split("\t", -1);
			Assert.assertEquals(lines[1], "\"Y\"", row[header.indexOf("\"Cost Visible to Admins (default)? (Y/N)\"")]);
			Assert.assertEquals(lines[1], "\"N\"", row[header.indexOf("\"Work Time Visible to Clients? (Y/N)\"")]);
		} finally {
			ec.unlock();
		}
	}

	/**
	 * A comma-separated file with the template's header: each row becomes a client at an existing
	 * location; a quoted field keeps its comma and its line break.
	 */
	@Test
	public void testImportCsv() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Importer importer = _clientImporter(ec).importer();
			importer.setUseCommaSeparator(Integer.valueOf(1));
			importer.setCharset("UTF-8");
			String csv = _headerLine(",", "")
					+ "Ann,Smith,asmith,ann@example.com,,,555-1000,,\"Likes tea, not coffee\r\nSecond line\",Sample Location\r\n"
					+ "J\u00fcrgen,M\u00fcller,jmueller,jm@example.com\r\n";
			ImporterFeedback feedback = _import(importer, csv.getBytes(StandardCharsets.UTF_8));
			Assert.assertFalse(feedback.errorMessages, feedback.foundErrors);
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			Client ann = _client(ec2, "asmith");
			Assert.assertEquals("Smith", ann.lastName());
			Assert.assertEquals("555-1000", ann.phone());
			Assert.assertEquals("Likes tea, not coffee\r\nSecond line", ann.notes());
			Assert.assertEquals("Sample Location", ann.location().locationName());
			Assert.assertEquals("M\u00fcller", _client(ec2, "jmueller").lastName());
		} finally {
			ec2.unlock();
		}
	}

	/**
	 * A tab-separated file as Excel saves "Unicode text" and as the export writes it (byte-order
	 * mark, UTF-16LE, quoted cells, ="..." text cells, a tab after the last cell), read in the
	 * MDS-UTF-16LE-BOM charset: each row becomes a client; a quoted cell keeps its tab, its doubled
	 * quotes and its line break.
	 */
	@Test
	public void testImportTsv() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Importer importer = _clientImporter(ec).importer();
			importer.setUseCommaSeparator(Integer.valueOf(0));
			importer.setCharset("MDS-UTF-16LE-BOM");
			String tsv = _headerLine("\t", "\"")
					+ "=\"Tom\"\t=\"Tab\"\t=\"ttab\"\t=\"tom@example.com\"\t=\"\"\t\"\"\t=\"00123\"\t=\"\"\t\"Desk 4\t\"\"blue\"\" room\r\nback door\"\t\r\n"
					+ "=\"\u00c5sa\"\t=\"\u00d6berg\"\t=\"aoberg\"\t=\"asa@example.com\"\t\r\n";
			ImporterFeedback feedback = _import(importer, tsv.getBytes(Charset.forName("MDS-UTF-16LE-BOM")));
			Assert.assertFalse(feedback.errorMessages, feedback.foundErrors);
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			Client tom = _client(ec2, "ttab");
			Assert.assertEquals("Tom", tom.firstName());
			Assert.assertEquals("00123", tom.phone());
			Assert.assertEquals("Desk 4\t\"blue\" room\r\nback door", tom.notes());
			Assert.assertEquals("\u00d6berg", _client(ec2, "aoberg").lastName());
		} finally {
			ec2.unlock();
		}
	}

	/**
	 * An Excel workbook (.xls, written with HSSF) with the header in its first row: each further
	 * row becomes a client; a number cell is read as Excel shows it.
	 */
	@Test
	public void testImportXls() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Importer importer = _clientImporter(ec).importer();
			importer.setUseCommaSeparator(Integer.valueOf(2));
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet sheet = workbook.createSheet("Clients");
			_row(sheet, 0, _HEADER);
			_row(sheet, 1, "Bob", "Sheet", "bsheet", "bob@example.com", "", "", null, "", "Has a desk, by the window", "Sample Location");
			sheet.getRow(1).createCell(6).setCellValue(5551234);
			_row(sheet, 2, "Cy", "Cell", "ccell", "cy@example.com");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			workbook.close();
			ImporterFeedback feedback = _import(importer, out.toByteArray());
			Assert.assertFalse(feedback.errorMessages, feedback.foundErrors);
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			Client bob = _client(ec2, "bsheet");
			Assert.assertEquals("Sheet", bob.lastName());
			Assert.assertEquals("5551234", bob.phone());
			Assert.assertEquals("Has a desk, by the window", bob.notes());
			Assert.assertEquals("Sample Location", bob.location().locationName());
			Assert.assertEquals("cy@example.com", _client(ec2, "ccell").email());
		} finally {
			ec2.unlock();
		}
	}

	/**
	 * The client Excel export (ExcelExporter) reads back as an .xls import: with User Name as the
	 * sync column, an edited cell updates the exported client instead of adding one.
	 */
	@Test
	public void testExcelExportReimportsAsXls() throws Exception {
		byte[] file;
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Subscriber subscriber = MDSDatabaseUtils.objectsForEntityNamed(ec, Subscriber.class).objectAtIndex(0);
			Client client = new Client();
			ec.insertObject(client);
			client.setSubscriber(subscriber);
			client.setSubscriberId(subscriber.id());
			client.setFirstName("Rita");
			client.setLastName("Roundtrip");
			client.setUserName("rround");
			client.setEmail("rita@example.com");
			client.setPhone("555-0000");
			client.setDeleted(0);
			ec.saveChanges();

			ClientImporter clientImporter = _clientImporter(ec);
			WOResponse response = (WOResponse) clientImporter.exporter().excelExporter().performExport(new NSArray<Client>(client), ERXWOContext.newContext(), null);
			HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(response.content().bytes()));
			HSSFRow row = workbook.getSheetAt(0).getRow(1);
			Assert.assertEquals("rround", row.getCell(2).getStringCellValue());
			row.getCell(6).setCellValue("555-9999");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			workbook.close();
			file = out.toByteArray();

			Importer importer = clientImporter.importer();
			importer.setUseCommaSeparator(Integer.valueOf(2));
			ImporterFeedback feedback = _import(importer, file);
			Assert.assertFalse(feedback.errorMessages, feedback.foundErrors);
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			NSArray<Client> found = MDSDatabaseUtils.objectsMatchingValues(ec2, Client.class, new NSDictionary<String, Object>("rround", "userName"));
			Assert.assertEquals(1, found.count());
			Assert.assertEquals("555-9999", found.objectAtIndex(0).phone());
			Assert.assertEquals("Roundtrip", found.objectAtIndex(0).lastName());
		} finally {
			ec2.unlock();
		}
	}

	private static void _row(HSSFSheet sheet, int index, String... values) {
		HSSFRow row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				row.createCell(i).setCellValue(values[i]);
			}
		}
	}

	/**
	 * A new client without a last name (a required column) fails with its line number; the other
	 * rows of the file are still saved.
	 */
	@Test
	public void testRowWithoutRequiredColumnIsReportedAndOthersAreSaved() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		ImporterFeedback feedback = new ImporterFeedback();
		try {
			Importer importer = _clientImporter(ec).importer();
			importer.setUseCommaSeparator(Integer.valueOf(1));
			importer.setCharset("UTF-8");
			String csv = _headerLine(",", "")
					+ "Nolast,,nolast,nolast@example.com\n"
					+ "Has,Last,haslast,has@example.com\n"
					+ "Late,,late,late@example.com\n"
					+ "Late,Comer,late,late@example.com\n";
			_import(importer, csv.getBytes(StandardCharsets.UTF_8), feedback);
			Assert.fail("the row without a last name was accepted");
		} catch (ImporterException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Line 2: Last Name is a required attribute for new records."));
			Assert.assertTrue(feedback.foundErrors);
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			Assert.assertNull(_client(ec2, "nolast"));
			Assert.assertEquals("Last", _client(ec2, "haslast").lastName());
			// A later row with the user name of a failed new row makes that client.
			Assert.assertEquals("Comer", _client(ec2, "late").lastName());
		} finally {
			ec2.unlock();
		}
	}

	/** A tab-separated file imported as comma-separated does not match the template's header and is refused. */
	@Test
	public void testWrongSeparatorIsRefused() throws Exception {
		EOEditingContext ec = MDSEditingContext.newEditingContext();
		ec.lock();
		try {
			Importer importer = _clientImporter(ec).importer();
			importer.setUseCommaSeparator(Integer.valueOf(1));
			importer.setCharset("UTF-8");
			String tsv = _headerLine("\t", "") + "Wrong,Sep\twsep\twsep@example.com\n";
			try {
				_import(importer, tsv.getBytes(StandardCharsets.UTF_8));
				Assert.fail("a file with the wrong separator was accepted");
			} catch (ImporterException e) {
				Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("First row of import data file does not match template. You may have selected the wrong Field Separator"));
			}
		} finally {
			ec.unlock();
		}
		EOEditingContext ec2 = MDSEditingContext.newEditingContext();
		ec2.lock();
		try {
			Assert.assertNull(_client(ec2, "wsep"));
		} finally {
			ec2.unlock();
		}
	}
}
