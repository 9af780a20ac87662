/*
 * Defines the FAQ columns for both import and TSV export, using the current tech's business-zone
 * date format and admin flag. A single column array feeds both the Importer and the TsvExporter,
 * so both use the same headers, parsers and key paths. The location and department columns pass
 * raw text through their parsers. Their post-processors then split that text into names, look up
 * each entity by name within the FAQ's subscriber, and cache hits in per-instance dictionaries.
 * The Answer column's post-processor enforces the approval permission and stamps the creator or
 * updater and the date.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.BBCodeFormattingParser;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.KeyPathFormattingParser;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Department;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class FaqImporter implements HelpDeskImporter, HelpDeskExporter {
	
	private Importer _importer;
	private Tech _currentTech;
	private TsvExporter _tsvExporter;
	/**
	 * Both caches are keyed by name string alone and live as long as this importer, so a name is
	 * fetched once and then reused for later rows.
	 */
	private NSMutableDictionary _locationCache = new NSMutableDictionary();
	private NSMutableDictionary _departmentCache = new NSMutableDictionary();
	protected static Logger _logger = LoggerUtils.getLogger(FaqImporter.class);
	
	public FaqImporter(Preference aPreference, Tech aCurrentTech) {
		_currentTech = aCurrentTech;
		DateParser dateParser = new DateParser(_currentTech.resolvedBusinessZone().dateFormatter());
		// Instance field initializers run before the constructor body, so _faqPostProcessor,
		// _locationsParser and the other anonymous fields declared below are already set when they
		// are referenced here.
		ImporterColumn[] cols = {
			new ImporterAttribute("FAQ Number", false, true, true, IntegerParser.instance, "faqId"),
			new ImporterRelationship("Category (semicolon delimited--e.g., Software; Microsoft Office)",
				true,
				new KeyPathFormattingParser("problemtype.tsvDisplayName"), // parser
				"problemtype",	// relationshipKey
				"ProblemType",	// relatedEntityName
				"problemTypeName",	// attributeName
				new HelpDeskImportUtils.ProblemTypeLocator(_currentTech), // foreignKeyLocator
				null	// postProcessor
				),
			new ImporterAttribute("Question",
				 true,
				 false,
				 false,
				 BBCodeFormattingParser.instance, // parser
				 "question"),	// key path
			new ImporterAttribute("Answer",
				true,
				false,
				false,
				BBCodeFormattingParser.instance,	// parser
				"answer",	// key path
				_faqPostProcessor),
			new ImporterAttribute("Techs Only? (Y/N)",
				false,
				false,
				false,
				BooleanIntegerParser.instance,
				"isPrivate"),
			new ImporterAttribute("Locations (semicolon delimited)",
				false,
				false,
				false,
				_locationsParser,
				null,
				_locationsPostProcessor),
			new ImporterAttribute("Departments (semicolon delimited)",
				false,
				false,
				false,
				_departmentsParser,
				null,
				_departmentsPostProcessor),
			new ImporterAttribute("Approved? (Y/N)",
				false,
				false,
				false,
				BooleanIntegerParser.instance,
				"approved"),
			new ImporterAttribute("Expiration Date",
				false,
				false,
				false,
				dateParser,
				"expirationDate"),
			HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("faqId", _currentTech.isAdmin())
		};
		// The same cols array is passed to the exporter on the next line.
		_importer = new Importer("FAQ", cols);
		_tsvExporter = new TsvExporter("FAQ", cols, "faq_export");
	}
		
	// API impl

	public void clearCaches() {
	}

	public TsvExporter exporter() {
		return _tsvExporter;
	}

	public Importer importer() {
		return _importer;
	}

	public String templateFilename() {
		return "faq_import_template";
	}
	
	// Private methods
	
	private ImporterColumnPostProcessor _faqPostProcessor = new ImporterColumnPostProcessor() {
		// Runs with the Answer column for each row. A FAQ whose approved value is 1 is rejected
		// unless the tech may edit approved FAQs. The tech becomes the creator when none is set
		// and otherwise the updater, and the date is reset to now on every import.
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			FAQ aFAQ = (FAQ)baseObject;
			if (aFAQ != null) {
				// The tech is brought into the FAQ's editing context because EOF relationships
				// cannot point to objects in another editing context.
				Tech localTech = EOUtilities.localInstanceOfObject(aFAQ.editingContext(), _currentTech);
				if (new Integer(1).equals(aFAQ.approved()) && !localTech.canEditApprovedFaqs()) {
					throw new ImporterException("Cannot import FAQs as approved without permission to edit approved FAQs.");
				}
				if (aFAQ.techCreator() == null) {
					aFAQ.setTechCreator(localTech);
				} else {
					aFAQ.setTechUpdater(localTech);
				}
				aFAQ.setDate(new NSTimestamp());
			}
		}
	};
	
	/**
	 * Parsing keeps the raw text for the post-processor. Formatting joins location names with ";",
	 * so locations North and South export as "North;South".
	 */
	private ObjectParser _locationsParser = new ObjectParser() {

		public Object parse(String data) throws ImporterException {
			return data;
		}

		public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
			FAQ aFAQ = (FAQ)rootObject;
			String locationsStr = "";
			NSArray locations = aFAQ.locations();
			if (locations != null && locations.count() > 0) {
				locationsStr = ((NSArray)locations.valueForKey("locationName")).componentsJoinedByString(";");
			}
			return locationsStr;
		}
		
	};
	
	private ImporterColumnPostProcessor _locationsPostProcessor = new ImporterColumnPostProcessor() {
		// Replaces the FAQ's locations only when the cell holds at least one name. A blank cell
		// leaves the existing locations and the specificLocations flag unchanged.
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			// If the column was set to be ignored, just do nothing and return right away.
			if (context.colWasIgnored()) return;
		
			FAQ aFAQ = (FAQ)baseObject;
			if (aFAQ != null) {
				String locationsStr = (String)context.recordCacheObjectForKey(col.name);
				// Both commas and semicolons separate names, so "North;South,East" yields three
				// lookups.
				NSArray locations = MDSUtils.parseValuesFromDelimitedString(locationsStr, ",;");
				if (locations.count() > 0) { // only if not blank
					NSMutableArray faqLocations = new NSMutableArray();
					Enumeration objEnum = locations.objectEnumerator();
					while (objEnum.hasMoreElements()) {
						String locationStr = (String)objEnum.nextElement();
						
						_logger.debug("Looking up location '" + locationStr + "'...");
						Location location = (Location)_locationCache.objectForKey(locationStr);
						if (location == null) {
							NSMutableDictionary bindings = new NSMutableDictionary();
							bindings.setObjectForKey(locationStr, "locationName");
							bindings.setObjectForKey(aFAQ.subscriberId(), "subscriberId");
							// Runs the "Locations" fetch specification with the name and the FAQ's
							// subscriber as bindings and uses the first match. An unknown name
							// throws, which aborts this row's location assignment.
							NSArray locationArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(context.changesEc(), "Location", "Locations", bindings);
							if (locationArray.count() > 0) {
								location = (Location)locationArray.objectAtIndex(0);
								_locationCache.setObjectForKey(location, locationStr);
							} else {
								throw new ImporterException("Could not find location '" + locationStr + "'.");
							}
						}
						if (location != null) {
							faqLocations.addObject(location);
						}
					}
					// A non-empty list sets specificLocations to 1, which pairs the flag with the
					// assigned locations.
					if (faqLocations.count() > 0) {
						aFAQ.setLocations(faqLocations);
						aFAQ.setSpecificLocations(new Integer(1));
					} else {
						aFAQ.setLocations(null);
						aFAQ.setSpecificLocations(new Integer(0));
					}
				}
			}
		}
	};
	
	/**
	 * Like the locations parser, it passes text through unchanged and exports department names
	 * joined with ";".
	 */
	private ObjectParser _departmentsParser = new ObjectParser() {

		public Object parse(String data) throws ImporterException {
			return data;
		}

		public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
			FAQ aFAQ = (FAQ)rootObject;
			String departmentsStr = "";
			NSArray departments = aFAQ.departments();
			if (departments != null && departments.count() > 0) {
				departmentsStr = ((NSArray)departments.valueForKey("name")).componentsJoinedByString(";");
			}
			return departmentsStr;
		}
		
	};
	
	private ImporterColumnPostProcessor _departmentsPostProcessor = new ImporterColumnPostProcessor() {
		// Mirrors the locations post-processor for departments: names are split on comma or
		// semicolon, resolved through the cache or the "Departments" fetch specification, and a
		// blank cell changes nothing.
		public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
			// If the column was set to be ignored, just do nothing and return right away.
			if (context.colWasIgnored()) return;
		
			FAQ aFAQ = (FAQ)baseObject;
			if (aFAQ != null) {
				String departmentsStr = (String)context.recordCacheObjectForKey(col.name);
				NSArray departments = MDSUtils.parseValuesFromDelimitedString(departmentsStr, ",;");
				if (departments.count() > 0) { // only if not blank
					NSMutableArray faqDepartments = new NSMutableArray();
					Enumeration objEnum = departments.objectEnumerator();
					while (objEnum.hasMoreElements()) {
						String departmentStr = (String)objEnum.nextElement();
						
						_logger.debug("Looking up department '" + departmentStr + "'...");
						Department department = (Department)_departmentCache.objectForKey(departmentStr);
						if (department == null) {
							NSMutableDictionary bindings = new NSMutableDictionary();
							bindings.setObjectForKey(departmentStr, "name");
							bindings.setObjectForKey(aFAQ.subscriberId(), "subscriberId");
							// The bindings are the department name and the FAQ's subscriber, and
							// the first match is used. No match throws an ImporterException naming
							// the department.
							NSArray departmentArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(context.changesEc(), "Department", "Departments", bindings);
							if (departmentArray.count() > 0) {
								department = (Department)departmentArray.objectAtIndex(0);
								_departmentCache.setObjectForKey(department, departmentStr);
							} else {
								throw new ImporterException("Could not find department '" + departmentStr + "'.");
							}
						}
						if (department != null) {
							faqDepartments.addObject(department);
						}
					}
					// Sets specificDepartments to 1 together with the resolved department list.
					if (faqDepartments.count() > 0) {
						aFAQ.setDepartments(faqDepartments);
						aFAQ.setSpecificDepartments(new Integer(1));
					} else {
						aFAQ.setDepartments(null);
						aFAQ.setSpecificDepartments(new Integer(0));
					}
				}
			}
		}
	};

}
