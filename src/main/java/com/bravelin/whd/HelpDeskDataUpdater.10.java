package com.bravelin.whd;
import com.bravelin.util.HostAddressFinder;
import com.bravelin.util.Keyboard;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDataUpdater;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSTimePeriod;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import org.apache.log4j.Logger;

/**
 * Seeds and upgrades the help desk's database rows. Every step shares the editing context ec and
 * reports progress through status.
 */
public class HelpDeskDataUpdater extends MDSDataUpdater {
	
	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskDataUpdater.class);
	/**
	 * Unchecked, so it passes out of updateData without being declared. The finally block there
	 * still unlocks ec.
	 */
	public class SchemaOnlySelectedException extends RuntimeException {
		public SchemaOnlySelectedException() {
			super();
		}
		public SchemaOnlySelectedException(String aString) {
			super(aString);
		}
	}
	/**
	 * Checked and declared by updateData, so callers must handle a database that cannot be
	 * upgraded from its current state.
	 */
	public class InvalidDatabaseVersionException extends Exception {
		public InvalidDatabaseVersionException() {
			super();
		}
		public InvalidDatabaseVersionException(String aString) {
			super(aString);
		}
	}
	
	private MDSProgressStatus status = new MDSProgressStatus();
	private EOEditingContext ec = null;
	private final EOObjectStoreCoordinator coordinator;
	
	public void updateDataToVersion6_2_3() {
		_logger.info("Updating to version 6.2.3");
		status.statusStr = "Updating data to version 6.2.3...";
		status.stopCount = 0;
		status.currentCount = 0;
		try {
	    	// Finds the row by its display string. If no row or more than one row matches,
	    	// EOUtilities throws. That is caught below and logged, so the upgrade goes on without
	    	// this change.
	    	DateFormat fixFormat = (DateFormat)EOUtilities.objectMatchingKeyAndValue(ec,"DateFormat","displayString","mm/dd/yyyy");
			fixFormat.setFormatString("%m/%d/%Y");
			saveChangesIgnoringExceptions(ec);
		} catch (Exception aException) {
			_logger.error("Error while attempting to fix date formatter \"mm/dd/yyyy\": " + aException);
		}
	}
	public void updateDataToVersion6_2_0() {
		_logger.info("Updating to version 6.2.0");
		status.statusStr = "Updating data to version 6.2.0...";
		status.stopCount = 0;	
		status.currentCount = 0;
		// Each format is inserted before its attributes are set. Values assigned after insertion
		// are not overwritten by any defaults set when the object is inserted. All four rows are
		// saved together at the end.
		DateFormat theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("mm/dd/yy");
		theFormat.setFormatString("%m/%d/%y");
		theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("mm/dd/yyyy");
		theFormat.setFormatString("%m/%d/%Y");
		theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("dd/mm/yy");
		theFormat.setFormatString("%d/%m/%y");
		theFormat = new DateFormat();
		insertObjectIgnoringExceptions(ec, theFormat);
		theFormat.setDisplayString("dd/mm/yyyy");
		theFormat.setFormatString("%d/%m/%Y");
		saveChangesIgnoringExceptions(ec);
	}
	
	public void updateDataToVersion6_1_7() {
		// When only the schema is to be initialised, no seed rows are written, and the exception
		// tells the caller that setup stopped there.
		if (AppProperties.isInitSchemaOnlySelected() == true) {
			throw new SchemaOnlySelectedException("Database schema has been initialized.");
		}
		
		_logger.error("Populating initial database records...");
		_logger.info("Updating to version 6.1.7");
		status.statusStr = "Populating initial database records...";
		status.currentCount = 0;
		status.stopCount = 17;
		// Subscriber 1 owns every seed row created below. It is saved first so later rows can
		// refer to it.
		Subscriber aSubscriber = new Subscriber();
		insertObjectIgnoringExceptions(ec, aSubscriber);
		aSubscriber.setCustomerId(new Integer(1));
		aSubscriber.setActive(new Integer(1));
		aSubscriber.setId(new Integer(1));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		PriorityType priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("Urgent");
		priorityType.setSubscriber(aSubscriber);
		Keyboard.in.pause("About to save changes in 6.1.7 updater..");
		saveChangesIgnoringExceptions(ec);
		Keyboard.in.pause("Done.");

		priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("High");
		priorityType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);

		priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("Medium");
		priorityType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);

		priorityType = new PriorityType();
		insertObjectIgnoringExceptions(ec, priorityType);
		priorityType.setPriorityTypeName("Low");
		priorityType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		StatusType aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Open");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Pending");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Closed");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		aStatusType = new StatusType();
		insertObjectIgnoringExceptions(ec, aStatusType);
		aStatusType.setStatusTypeName("Cancelled");
		aStatusType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		
		status.currentCount++;

		// Fixed ids 1 to 3. The admin tech below uses id 1, which is "Administrator" here.
		ClientType theClientType = new ClientType();
		insertObjectIgnoringExceptions(ec, theClientType);
		theClientType.setClientTypeId(new Integer(1));
		theClientType.setClientType("Administrator");
		theClientType = new ClientType();
		insertObjectIgnoringExceptions(ec, theClientType);
		theClientType.setClientTypeId(new Integer(2));
		theClientType.setClientType("Tech");
		theClientType = new ClientType();
		insertObjectIgnoringExceptions(ec, theClientType);
		theClientType.setClientTypeId(new Integer(3));
		theClientType.setClientType("Client");
		saveChangesIgnoringExceptions(ec);

		status.currentCount++;
		
		Preference aPreference = new Preference();
		insertObjectIgnoringExceptions(ec, aPreference);
		aPreference.setSubscriber(aSubscriber);
		// The link is set from both sides and set again before the save below, so each object
		// refers to the other.
		aSubscriber.setPreference(aPreference);
		aPreference.setLicenseName("");
		aPreference.setLicenseKey("");
		aPreference.setUseDepartments(new Integer(0));
		aPreference.setUseDepartmentTechs(new Integer(0));
		aPreference.setSelfEnroll(Preference.SELF_ENROLL_DISABLED);
		aPreference.setClientCustom1Enabled(new Integer(0));
		aPreference.setClientCustom2Enabled(new Integer(0));
		aPreference.setAssetCustom1Enabled(new Integer(0));
		aPreference.setAssetCustom2Enabled(new Integer(0));
		aPreference.setAssetCustom3Enabled(new Integer(0));
		aPreference.setAssetCustom4Enabled(new Integer(0));
		aPreference.setUseMyAssets(new Integer(1));
		aPreference.__setReminderEnabled(new Integer(0));
		aPreference.setReminderLevel1(new Integer(1));
		aPreference.__setReminderUnit(new Integer(2));
		aPreference.setTicketCustom1Enabled(new Integer(0));
		aPreference.setTicketCustom2Enabled(new Integer(0));
		aPreference.setTicketCustom3Enabled(new Integer(0));
		aPreference.setTicketCustom4Enabled(new Integer(0));
		aPreference.setEditOthersTickets(new Integer(0));
		aPreference.setAllowProfileEdit(new Integer(0));
		aPreference.setEditAssetNumber(new Integer(0));
		aPreference.setCreateAsset(new Integer(1));
		aPreference.setUseRooms(new Integer(1));
		aPreference.setRequireRoom(new Integer(0));
		aPreference.setRoomType(new Integer(1));
		// The stored host address is this machine's host name with port 8081, e.g. "helpdesk:8081"
		// for a host named helpdesk.
		aPreference.setHostAddress(HostAddressFinder.hostName()+":8081");
		aPreference.setEmailGreetingOpenTicket("<first_name>, thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at\n\n\t<login_url>\n");
		aPreference.setEmailGreetingClosedTicket("<first_name>, thanks for using the help desk. Your ticket (<ticket_id>) has been closed.\n");
		aPreference.setEmailGreetingOtherTicket("<first_name>, thanks for using the help desk. You can check the status of your ticket (<ticket_id>) at\n\n\t<login_url>\n");
		aPreference.setAdminHasNeverLoggedIn(new Integer(1));
		aPreference.setLoginMessage("[b]Welcome to the Web Help Desk![/b]\n\nFor the next 30 days, you will have the ability to switch between [url=http://www.vendor.example/feature-detailed-checklist.html][b]Lite[/b] and [b]Pro[/b] editions[/url], with unlimited tech seats. If you have purchased a license, you may enter it at [b]Setup > General > License[/b].\n\nAfter 30 days, if you have not provided a license, the application will automatically switch to a 1-tech [b]Lite[/b] license allowing updates up to one year from today. Any tech accounts other than the initial admin account will be marked as inactive. Deactivated accounts can be reactivated by purchasing a license.\n\nTo get started, be sure to read the [url=http://downloads.vendor.example]Admin Guide[/url]. For support, best practices, and tips, please visit our [url=http://forums.vendor.example]community forum[/url]. \n\nTo log in, use [b]admin[/b] for your e-mail address and password.");
		aPreference.setShowLoginMessage(new Integer(1));
		aSubscriber.setPreference(aPreference);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		Tech aTech = new com.bravelin.whd.Tech();
		insertObjectIgnoringExceptions(ec, aTech);
		aTech.setSubscriber(aSubscriber);
		aTech.setSubscriber(aSubscriber);
		aTech.setEmail("admin");
		aTech.setUserName("admin");
		aTech.setPassword(MD5.encrypt("admin"));
		aTech.setFirstName("Joe");
		aTech.setLastName("Admin");
		// 1 matches the "Administrator" client type inserted above.
		aTech.setClientTypeId(new Integer(1));
		aTech.setOnVacation(new Integer(0));
		aTech.setLocked(new Integer(1));
		aTech.setDeleted(new Integer(0));
		aTech.setSmsEnabled(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		com.bravelin.whd.Client aClient =
			new com.bravelin.whd.Client();
		insertObjectIgnoringExceptions(ec, aClient);
		aClient.setDeleted(new Integer(0));
		aClient.setFirstName("Demo");
		aClient.setLastName("Client");
		aClient.setEmail("client");
		aClient.setUserName("client");
		aClient.setPassword("client");
		aClient.setLocked(new Integer(0));
		aClient.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		com.bravelin.whd.ProblemType	sampleType =
			new com.bravelin.whd.ProblemType();
		insertObjectIgnoringExceptions(ec, sampleType);
		sampleType.setDeleted(new Integer(0));
		// The problem type is tied to the admin tech created above, so that tech must exist in ec
		// first.
		sampleType.setClient(aTech);
		sampleType.setLocked(new Integer(0));
		sampleType.setProblemTypeName("Sample Problem");
		sampleType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		AssetStatus aAssetStatus = new AssetStatus();
		insertObjectIgnoringExceptions(ec, aAssetStatus);
		aAssetStatus.setName("Deployed");
		aAssetStatus.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		WarrantyType aWarrantyType = new WarrantyType();
		insertObjectIgnoringExceptions(ec, aWarrantyType);
		aWarrantyType.setDeleted(new Integer(0));
		aWarrantyType.setTimePeriodAmount(new Integer(1));
		aWarrantyType.setTimePeriodUnit(MDSTimePeriod.YEARS);
		aWarrantyType.setWarrantyName("1 Year");
		aWarrantyType.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		LeaseType aLeaseType = new LeaseType();
		insertObjectIgnoringExceptions(ec, aLeaseType);
		aLeaseType.setLeaseType("1 Year");
		aLeaseType.setTimePeriodAmount(new Integer(1));
		aLeaseType.setTimePeriodUnit(MDSTimePeriod.YEARS);
		aLeaseType.setSubscriber(aSubscriber);
		aLeaseType.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		
		LocationGroup aLocationGroup = new LocationGroup();
		insertObjectIgnoringExceptions(ec, aLocationGroup);
		aLocationGroup.setName("Sample Location Group");
		aLocationGroup.setSubscriber(aSubscriber);
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		Location aLocation = new Location();
		insertObjectIgnoringExceptions(ec, aLocation);
		aLocation.setLocationName("Sample Location");
		aLocation.setSubscriber(aSubscriber);
		aLocation.setLocationgroup(aLocationGroup);
		aLocation.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		Manufacturer aManufacturer = new Manufacturer();
		insertObjectIgnoringExceptions(ec, aManufacturer);
		aManufacturer.setFullName("Sample Manufacturer");
		aManufacturer.setName("Sample");
		aManufacturer.setSubscriber(aSubscriber);
		aManufacturer.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		AssetType aAssetType = new AssetType();
		insertObjectIgnoringExceptions(ec, aAssetType);
		aAssetType.setAssetType("Sample Type");
		aAssetType.setSubscriber(aSubscriber);
		aAssetType.setDeleted(new Integer(0));
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		Model aModel = new Model();
		insertObjectIgnoringExceptions(ec, aModel);
		aModel.setModelName("Model Name");
		aModel.setSubscriber(aSubscriber);
		// The model refers to the manufacturer, warranty type and asset type created above. All
		// three must be inserted in ec before this save.
		aModel.setManufacturer(aManufacturer);
		aModel.setWarrantyType(aWarrantyType);
		aModel.setAssettype(aAssetType);
		aModel.setDeleted(new Integer(0));
		status.statusStr = "Saving changes...";
		saveChangesIgnoringExceptions(ec);
		status.currentCount++;
		// Turns the seeded objects back into faults, so later reads fetch them again from the
		// database.
		ec.refaultAllObjects();
	}
	
	@Override
	public void finalize() throws Throwable {
		// Releases the editing context before the coordinator.
		ec.dispose();
		this.coordinator.dispose();
		super.finalize();
	}
	
	public void updateData(MDSProgressStatus progress) throws InvalidDatabaseVersionException {
		// The caller's progress object replaces the field, so later steps update what the caller
		// is watching.
		status = progress;
		status.statusStr = "Updating data...";
		status.stopCount = 0;
		status.currentCount = 0;
		// ec stays locked for the whole run of version steps. The finally block unlocks it even
		// when a step throws.
		ec.lock();
		try {
			super.updateData(currentDBVersion(ec));
		} finally {
			ec.unlock();
		}
	}
	
	@Override
	public void logVersionUpdate(String aVersion) {
		// Adds one DatabaseInfo row for each applied version. The newest row is what
		// currentDBVersion reads on the next run.
		DatabaseInfo dbInfo = new DatabaseInfo();
		dbInfo.setVersion(aVersion);
		dbInfo.setUpdateDate(new NSTimestamp());
		ec.insertObject(dbInfo);
		// Saves directly rather than through the ignoring helpers, so a failed version record
		// raises an exception to the caller.
		ec.saveChanges();
		ec.refaultAllObjects();
	}
	
	/**
	 * Works out the starting version. If an update record exists, it is used. If there is no
	 * record and no data, the result is "0.0.0", so every step runs. If there is data but no
	 * record, the result is "6.1.7" when the check below passes, and otherwise the method throws.
	 */
	private String currentDBVersion(EOEditingContext ec) throws InvalidDatabaseVersionException {
		
		String curVersion = "0.0.0";
		DatabaseInfo dbInfo = DatabaseInfo.latestDatabaseInfo(ec);
		if (dbInfo != null) {
			// Already has database update record; use as is...
			curVersion = dbInfo.version();
		} else {
			boolean hasData = dbHasAnyData();
			if (hasData == true) {
				// Existing data without an update record must at least contain the "E-Mail Reports" tech group
				NSMutableDictionary dict = new NSMutableDictionary();
				dict.setObjectForKey("E-Mail Reports", "name");
				TechGroup emailGroup = null;
				try {
					// objectMatchingValues throws on zero matches and also on more than one. In
					// either case emailGroup stays null.
					emailGroup = (TechGroup)EOUtilities.objectMatchingValues(ec, "TechGroup", dict);
				} catch (Exception ex) {
					// A missing group is handled below
				}
				if (emailGroup == null) {
					throw new InvalidDatabaseVersionException("Database must be upgraded to version 6.1.7 before running this version of the Web Help Desk.");
				}
			}
			// Asks again rather than reusing hasData. Reaching this line with data means the group
			// check passed.
			curVersion = dbHasAnyData() ? "6.1.7" : "0.0.0";
		}
		_logger.info("Detected current DB version of " + curVersion);
		return curVersion;
	}
	/**
	 * Any Preference row counts as existing data. A failed fetch is treated as an empty database.
	 */
	private boolean dbHasAnyData() {
		boolean hasData = false;
		NSArray prefs = null;
		try {
			prefs = EOUtilities.objectsForEntityNamed(ec,"Preference");
			if (prefs != null && prefs.count() > 0) hasData = true;
		} catch (Exception aException) {
			hasData = false;
		}
		return hasData;
	}
}
