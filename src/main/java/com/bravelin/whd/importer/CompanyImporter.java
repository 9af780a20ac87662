/*
 * Describes company records as columns and builds an Importer and a TsvExporter from them lazily,
 * each on its first request. The Locations column keeps the cell text on parse. Its post-processor
 * then resolves semicolon-separated names through an optional-existence location locator and
 * replaces the company's locations wholesale. On export the same column joins location names with
 * ';'. The manager column resolves a tech by user name through a mandatory-existence locator.
 * clearCaches empties the location locator's caches.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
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
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Company;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class CompanyImporter implements HelpDeskImporter, HelpDeskExporter {
  private static Logger _logger = LoggerUtils.getLogger(CompanyImporter.class);
  private Importer				    _importer;
  private Tech          _currentTech;
  /**
   * Passed to the "Manager Tech Username" relationship, which looks up a Tech by its userName
   * attribute.
   */
  private EOLocator _techLocator = new EOLocator.MandatoryExistenceLocator();

  public CompanyImporter(Preference aPreference, Tech currentTech) {
	_currentTech = currentTech;	  
  }
  
  /**
   * Builds a new column array on every call, so the importer and the exporter each get their own
   * column objects. The delete column, labeled by companyName, is always last.
   */
  private ImporterColumn[] _cols() {
	    ImporterColumn[] colArray;
	    NSMutableArray<ImporterColumn> cols = new NSMutableArray(
	      new ImporterColumn[] {
	        new ImporterAttribute("Company Name", true, true, false, StringParser.instance, "companyName"),
	        new ImporterAttribute("Address 1", false, false, false, StringParser.instance, "address1"),
	        new ImporterAttribute("Address 2", false, false, false, StringParser.instance, "address2"),
	        new ImporterAttribute("City", false, false, false, StringParser.instance, "city"),
	        new ImporterAttribute("State", false, false, false, StringParser.instance, "state"),
	        new ImporterAttribute("Zip", false, false, false, StringParser.instance, "postalCode"),
	        new ImporterAttribute("Country", false, false, false, StringParser.instance, "country"),
	        new ImporterAttribute("Phone", false, false, false, StringParser.instance, "phone"),
	        new ImporterAttribute("Phone 2", false, false, false, StringParser.instance, "phone2"),
	        new ImporterAttribute("Fax", false, false, false, StringParser.instance, "fax"),
	        new ImporterAttribute("E-Mail Domains", false, false, false, StringParser.instance, "domainName"),
	        new ImporterAttribute("Locations (semicolon delimited)", false, false, false, _locationsFormatterParser, null, _locationsPostProcessor),
	        new ImporterRelationship("Manager Tech Username", true, new TechUsernameParser(), "manager", "Tech", "userName", _techLocator, null),
	        new ImporterAttribute("Notes", false, false, false, StringParser.instance, "note"),
	      }
	    );
	    cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("companyName", _currentTech.isAdmin()));

	    colArray = ImporterUtils.importerColumnArrayFromNSArray(cols);

	    return colArray;
	  }
  /**
   * Clears only the location locator; the tech locator is not touched.
   */
  public void clearCaches() {
    _locationLocator.emptyCaches();
  }
  
  /**
   * format writes the company's location names joined by ';', for example "HQ;Warehouse".
   */
  private ObjectParser<?> _locationsFormatterParser = new ObjectParser<Object>() {
    public Object parse(String data) throws ImporterException {
      // Do nothing
      return data;
    }

    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
      Company aCompany = (Company) rootObject;
      return ((NSArray) aCompany.locations().valueForKey("locationName")).componentsJoinedByString(";");
    }
  };
  /**
   * This field must come before _locationRelationship, whose initializer reads it, because field
   * initializers run in textual order.
   */
  private EOLocator _locationLocator = new EOLocator.OptionalExistenceLocator();
  private ImporterRelationship _locationRelationship = new ImporterRelationship("Location", false, StringParser.instance, null, "Location", "locationName", _locationLocator, HelpDeskImportUtils.locationInitializer);
  /**
   * Replaces the company's locations with those named in the cell, and does nothing when the
   * column was ignored for the row.
   */
  private ImporterColumnPostProcessor _locationsPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      if (context.colWasIgnored()) return;
      
      Company aCompany = (Company) baseObject;
      if (aCompany != null) {
        NSMutableArray<Location> newLocations = new NSMutableArray();
        String locationsStr = (String) context.recordCacheObjectForKey(col.name);
        // The raw cell text cached under the column name is split on semicolons, giving one lookup
        // per name.
        NSArray<String> locationNames = MDSUtils.parseValuesFromSemicolonDelimitedString(locationsStr, false);
        for (String locationName : locationNames) {
          _logger.debug("Looking up location '" + locationName + "'...");
          // Names that resolve to null are skipped silently, so a cell in which no name resolves
          // leaves the company with no locations.
          Location location = (Location) _locationLocator.locateRelatedObject(context, aCompany, _locationRelationship, locationName);
          if (location != null) {
            newLocations.addObject(location);
          }
        }
        // The locations are replaced as a whole rather than merged with the existing ones.
        aCompany.setLocations(newLocations);
      }
    }
  };
  
	// ===========================================================================
	//  Instance Methods
	// ===========================================================================
	public TsvExporter exporter() {

		// The exporter is created on the first call from a fresh _cols() array and reused
		// afterwards.
		TsvExporter exporter;

		if( null == _tsvExporter )
			{
			exporter = new TsvExporter("Company",_cols(),"company_export");
			
			_tsvExporter = exporter;
			}
		else
			exporter = _tsvExporter;

		return exporter;

	}
	private TsvExporter     _tsvExporter;
	
  /**
   * The importer is built once and then cached. Unlike the exporter, it keeps the column array
   * from its own _cols() call.
   */
  public Importer	importer() {
    ImporterColumn[] colArray;
    
    if (_importer == null) {
      colArray = _cols();
      _importer = new Importer("Company", colArray);
      _logger.debug("Creating new Company importer...");
    }
    
    return _importer;
  }

  public String templateFilename() {
    return "company_import_template";
  }

}
