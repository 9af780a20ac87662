/*
 * Defines the client columns used for import and for TSV export, and builds one Importer and one
 * TsvExporter from the same column array, so exported files carry the columns the importer reads.
 * The constructor fixes the column list from the preference: whether the email attribute is in use
 * decides the User Name column's second flag and which attribute labels the delete column. Custom
 * client field columns and a delete column are appended after the fixed ones. The admin-locations
 * column pairs a pass-through parser with a post-processor that does the real work after a row is
 * applied, reusing the same location locator and relationship as the Location column.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.EOInitializer;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ImporterUtils;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.PasswordParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Client;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class ClientImporter implements HelpDeskImporter, HelpDeskExporter {
  private static Logger _logger = LoggerUtils.getLogger(ClientImporter.class);

  private Importer				_importer;
  private TsvExporter     _tsvExporter;
  
  /**
   * Shared by the Location column and the admin-locations post-processor, so both resolve location
   * names through the same locator.
   */
  private EOLocator _locationLocator = new EOLocator.OptionalExistenceLocator();
  private ImporterRelationship _locationRelationship = new ImporterRelationship("Location", false, StringParser.instance, "location", "Location", "locationName", _locationLocator, HelpDeskImportUtils.locationInitializer);

  public ClientImporter(Preference aPreference, Tech currentTech) {
    boolean				requireUsername;
    // requireUsername is true only when the email attribute is not in use. It is passed as the
    // User Name column's second argument and picks the attribute that labels the delete column.
    requireUsername = ! aPreference.usingEmailAttribute();
    Tech defaultAdmin = Tech.defaultAdministratorForSubscriber(aPreference.editingContext(),aPreference.subscriber());
    // Used as the Company column's initializer, built for the subscriber with its default
    // administrator.
    EOInitializer companyInitializer = new HelpDeskImportUtils.CompanyInitializerForSubscriberAndDeafultManager(aPreference.subscriber(),defaultAdmin);
    // _adminLocationsParser and _adminLocationsPostProcessor are declared further down, but as
    // field initializers they run before this constructor body, so they are non-null when listed
    // here.
    NSMutableArray /*ImporterColumn*/ cols = new NSMutableArray(
      new ImporterColumn[] {
        new ImporterAttribute("First Name", false, false, false, StringParser.instance, "firstName"),
        new ImporterAttribute("Last Name", true, false, false, StringParser.instance, "lastName"),
        new ImporterAttribute("User Name", requireUsername, true, false, StringParser.instance, "userName"),
        new ImporterAttribute("E-Mail", true, true, false, StringParser.instance, "email"),
        new ImporterAttribute("Secondary E-Mail", false, false, false, StringParser.instance, "secondaryEmail"),
        new ImporterAttribute("Password", false, false, false, PasswordParser.instance, "password"),
        new ImporterAttribute("Phone", false, false, false, StringParser.instance, "phone"),
        new ImporterAttribute("Phone 2", false, false, false, StringParser.instance, "phone2"),
        new ImporterAttribute("Notes", false, false, false, StringParser.instance, "notes"),
        _locationRelationship,
        new ImporterRelationship("Room", false, StringParser.instance, "room", "Room", "roomName", new HelpDeskImportUtils.RoomInLocationLocator(), null),
        new ImporterRelationship("Department", false, StringParser.instance, "department", "Department", "name", null, null),
        new ImporterRelationship("Company", false, StringParser.instance, "company", "Company", "companyName", null, companyInitializer),
        new ImporterAttribute("Address", false, false, false, StringParser.instance, "address"),
        new ImporterAttribute("City", false, false, false, StringParser.instance, "city"),
        new ImporterAttribute("State", false, false, false, StringParser.instance, "state"),
        new ImporterAttribute("Zip", false, false, false, StringParser.instance, "zip"),
        new ImporterAttribute("Admin Locations (semicolon delimited)", false, false, false, _adminLocationsParser, null, _adminLocationsPostProcessor)
      }
    );
    // Custom client field columns go after the fixed ones and before the delete column, which is
    // added last.
    cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForAccessor(currentTech.resolvedBusinessZone(), aPreference.customFieldDefinitionAccessors().clientDefsAccessor()));
    // The second argument is whether the current tech is an admin.
    cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute(requireUsername ? "userName" : "email" , currentTech.isAdmin()));
    
    // The importer and the exporter share one column array, so a file exported here has the
    // columns the importer expects.
    ImporterColumn[] colArray = ImporterUtils.importerColumnArrayFromNSArray(cols);
    _importer = new Importer("Client", colArray);
    _tsvExporter = new TsvExporter("Client",colArray,"client_export");
  }
  
	// ===========================================================================
	//  Instance Methods
	// ===========================================================================
	public TsvExporter exporter() {

		return _tsvExporter;

	}
	
  /**
   * Returns the Importer built in the constructor on every call, after calling clearCaches, whose
   * body is empty in this class.
   */
  public Importer	importer() {
    clearCaches();
    return _importer;
  }
  
  public String templateFilename() {
    return "client_import_template";
  }

  public void clearCaches() {
  }
  
  /**
   * Parse hands the raw cell text through unchanged; the post-processor below reads it back and
   * resolves the location names.
   */
  private ObjectParser _adminLocationsParser = new ObjectParser() {
    public Object parse(String data) throws ImporterException {
      // Do nothing
      return data;
    }

    // Exports the client's admin contact locations as their locationName values joined by ';'. For
    // example, North and South give "North;South", the same form the post-processor splits on
    // import.
    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
      Client aClient = (Client) rootObject;
      return ((NSArray) aClient.adminContactLocations().valueForKey("locationName")).componentsJoinedByString(";");
    }
  };
  
  private ImporterColumnPostProcessor _adminLocationsPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      // When the column was ignored for this row, the client's admin locations are left untouched.
      if (context.colWasIgnored()) return;
      Object currentSyncValue = context.currentSyncValue();
      String currentSyncValueStr = (currentSyncValue == null) ? "[None]" : currentSyncValue.toString();
      
      Client aClient = (Client) baseObject;
      if (aClient != null) {
        // The text cached under this column's name is split on semicolons. An empty list leaves
        // the current admin locations as they are.
        String adminLocationsStr = (String) context.recordCacheObjectForKey(col.name);
        NSArray/*<String>*/ adminLocationNames = MDSUtils.parseValuesFromSemicolonDelimitedString(adminLocationsStr, false);
        if (adminLocationNames.count() > 0) {
          NSMutableArray/*<Location>*/ adminLocations = new NSMutableArray();
          Enumeration objEnum = adminLocationNames.objectEnumerator();
          while (objEnum.hasMoreElements()) {
            String locationName = (String) objEnum.nextElement();
            _logger.debug("Looking up admin location '" + locationName + "'...");
            // Names the locator does not resolve are dropped. For example, "North;Nowhere" yields
            // only North when Nowhere is not found.
            Location location = (Location) _locationLocator.locateRelatedObject(context, aClient, _locationRelationship, locationName);
            if (location != null) {
              adminLocations.addObject(location);
            }
          }
          // All current admin locations are detached before the new set is attached, so the column
          // replaces the set rather than adding to it. If names were given but none resolved, the
          // client ends with no admin locations.
          NSArray curAdminLocations = aClient.adminContactLocations();
          Enumeration curLocEnum = curAdminLocations.objectEnumerator();
          while (curLocEnum.hasMoreElements()) {
            Location aLocation = (Location) curLocEnum.nextElement();
            if (aLocation != null) {
              aLocation.removeObjectFromBothSidesOfRelationshipWithKey(aClient, "adminContacts");
            }
          }
          if (adminLocations.count() > 0) {
            Enumeration locEnum = adminLocations.objectEnumerator();
            while (locEnum.hasMoreElements()) {
              Location aLocation = (Location) locEnum.nextElement();
              aLocation.addObjectToBothSidesOfRelationshipWithKey(aClient, "adminContacts");
            }
          }
        }
      }
    }
  };

}
