/*
 * Imports help-desk tickets from spreadsheet-style rows. The constructor builds one Importer for
 * the "JobTicket" entity from fixed column definitions, custom-field columns and a delete column.
 * Each column has a parser and, in many cases, a post-processor that fills defaults or derived
 * values on each record. The first-response post-processor stores a sentinel timestamp when no
 * date is given, and the notes post-processor later replaces that sentinel with the first note's
 * date or the report date, so it depends on the first one having already run for the record. The
 * note import handler and the asset cache live on the instance and are read by the post-processors
 * while each record is processed.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.DateParser;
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
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.importer.TicketNoteImportHandler.NoteInfo;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Enumeration;

/**
 * Builds its Importer once in the constructor; importer() returns that same object and rebuilds
 * only the note handler.
 */
public class TicketImporter extends ClientSyncingHelpDeskImporter {
    /**
     * Created in the constructor and returned unchanged by every importer() call.
     */
    private Importer _importer;
    
    private static String _jobTimeColumnName = "Job Time";
    
    /**
     * Marks a ticket for which no first response date was specified,
     * so that one can be derived after the notes have been imported.
     */
    private static NSTimestamp _UNSET_FIRST_RESPONSE_FLAG =
        MDSDatabaseUtils.dbSafeDistantPast();
    
    /**
     * Shared by the Tech Username column and the note handler, so ticket techs and tech note
     * authors are located the same way.
     */
    private EOLocator _techLocator = new EOLocator.MandatoryExistenceLocator();
    /**
     * Used only by the note handler, to resolve note authors who are clients.
     */
    private EOLocator _clientLocator = new EOLocator.
        NonCachingMandatoryExistenceLocator();
    /**
     * Supplies the business zone for date parsing, the locator for request types, the admin flag
     * for the delete column, and the fallback logged-by tech and note author.
     */
    private Tech _currentTech;
    
    /** caches assets by asset number */
    private NSMutableDictionary _assetCache = new NSMutableDictionary();
    
    /**
     * Creates an {@code Importer}.
     * 
     * @param currentTech the tech doing the importing
     */
    public TicketImporter(Preference aPreference, Tech currentTech) {
        // The superclass holds the preference, which later supplies status types, custom-field
        // definitions, the subscriber id and the editing context.
        super(aPreference);
        
        _currentTech = currentTech;
        // Ticket-level dates use the zone's date-time formatter, while note dates use its
        // date-only formatter in _initTicketNoteImportHandler.
        DateParser dateParser = new DateParser(
            currentTech.resolvedBusinessZone().dateTimeFormatter());

        // Columns with a null key ("Room", "Asset Numbers", "Notes") write nothing directly to the
        // ticket; their post-processors read the cell or resolved object from the record cache.
        // The "1st Response Date" column comes before "Notes", which the sentinel handling relies
        // on.
        NSMutableArray cols = new NSMutableArray(new ImporterColumn[] {
                new ImporterAttribute(
                        "Ticket Number", false,
                        true, true, IntegerParser.instance, "jobTicketId"),
                        
                new ImporterAttribute(
                        "Open Date", true, false,
                        false, dateParser, "reportDate"),
            
                new ImporterAttribute(
                        "1st Response Date",
                        false /*isMandatory*/, false, false, dateParser,
                        "forcedFirstResponseDate", _firstResponseDatePostProcessor),
            
                new ImporterAttribute(
                        "Due Date",
                        false /*isMandatory*/, false, false, dateParser,
                        "dueDateOverride", _dueDatePostProcessor),
                                        
                new ImporterAttribute(
                        "Close Date", false,
                        false, false, dateParser, "closeDate"),
            
                new ImporterRelationship(
                        "Status Type", false,
                        StringParser.instance, "statustype", "StatusType",
                        "statusTypeName", null,
                        HelpDeskImportUtils.statusTypeInitializer,
                        _statusTypePostProcessor),
                    
                importerAttributeForClientColumn(
                        "Client",
                        "clientReporter",
                        false /*isMandatory*/, false /*isUniquenessTestedOn*/),
                
                new ImporterRelationship(
                        "Location", false,
                        StringParser.instance, "location", "Location",
                        "locationName", null,
                        HelpDeskImportUtils.locationInitializer),
                    
                new ImporterRelationship(
                        "Room", false,
                        StringParser.instance, null, "Room", "roomName",
                        new HelpDeskImportUtils.RoomInLocationLocator(),
                        null, _roomPostProcessor),
                
                new ImporterRelationship(
                        "Department", false,
                        StringParser.instance, "department", "Department", "name",
                        null, null),
                    
                new ImporterRelationship(
                        "Request Type (semicolon delimited)", true,
                        StringParser.instance, "problemtype", "ProblemType",
                        "problemTypeName",
                        new HelpDeskImportUtils.ProblemTypeLocator(currentTech),
                        null),
                
                new ImporterRelationship(
                        "Priority Type", false,
                        StringParser.instance, "prioritytype", "PriorityType",
                        "priorityTypeName", null,
                        HelpDeskImportUtils.priorityTypeInitializer),
                    
                new ImporterAttribute(
                        "Subject", false, false,
                        false, StringParser.instance, "subject"),
                    
                new ImporterAttribute(
                        "Request Detail", true,
                        false, false, StringParser.instance, "questionText"),
                    
                new ImporterRelationship(
                        "Tech Username", false,
                        new TechUsernameParser("clientTech"), "clientTech", "Tech",
                        "userName",
                        _techLocator, null),
            
                new ImporterAttribute(
                        "Asset Numbers", false,
                        false, false, _assetsParser, null, _assetNumbersPostProcessor),
            
                new ImporterAttribute(
                        "Notes", false, false,
                        false, StringParser.instance, null,
                        _ticketNotePostProcessor),                  
            });
        
        // Custom-field columns for the ticket definitions are appended after the fixed columns.
        cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForAccessor(
            _currentTech.resolvedBusinessZone(), preference().customFieldDefinitionAccessors().ticketDefsAccessor()));
        
        // Adds a delete column that identifies tickets by jobTicketId; the second argument passes
        // whether the importing tech is an admin.
        cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("jobTicketId",
            currentTech.isAdmin()));
        
        ImporterColumn[] colArray = ImporterUtils.
            importerColumnArrayFromNSArray(cols);
        
        _importer = new Importer("JobTicket", colArray);
    
        // Gives reportDate a distant-past placeholder while a record is being built. This value
        // comes from a separate call from the sentinel's, and the sentinel is recognised only by
        // identity.
        _importer.setDummyValuesForNonNullAttributes(new NSDictionary(
            MDSDatabaseUtils.dbSafeDistantPast(), "reportDate"));
        
        // Ensures the notes post-processor has a handler even if importer() is never called.
        _initTicketNoteImportHandler();
    }    

    
    /**
     * Each call refetches billing rates and rereads the client key setting through
     * _initTicketNoteImportHandler, then returns the same Importer.
     */
    @Override
    public Importer importer() {
        //FIXME: is there really a need to get a new TicketNoteImportHandler for each import? 
        _initTicketNoteImportHandler();
        return _importer;
    }
    
    /**
     * Cached assets were fetched into an earlier record's changes editing context; replacing the
     * map makes later lookups fetch again.
     */
    public void clearCaches() {
        _assetCache = new NSMutableDictionary();
    }
    
    @Override
    public String templateFilename() {
        return "ticket_import_template";
    }
    
    /**
     * Runs for the "1st Response Date" column after its value has been applied to the ticket.
     */
    private ImporterColumnPostProcessor _firstResponseDatePostProcessor =
        new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context,
                EOEnterpriseObject baseObject, ImporterColumn col)
                throws ImporterException {

            JobTicket aTicket = (JobTicket)baseObject;
                
            if (aTicket.firstResponseDate() == null) {
                
                // Stores the shared sentinel instance so the notes post-processor can detect it
                // with ==, even if the ticket holds an equal timestamp from elsewhere.
                aTicket.setFirstResponseDate(_UNSET_FIRST_RESPONSE_FLAG);
            }

            // set the logged-by tech to the current user
            if (aTicket.userLoggedBy() == null) {
                // The check reads userLoggedBy, and only when that is null does the importing tech
                // become the ticket's logged-by tech.
                aTicket.setTechLoggedBy(_currentTech);
            }
        }
    };
    
    /**
     * Static because it uses no instance state. A blank Due Date cell leaves dueDateOverride null
     * and the flag false, while any parsed date sets it true.
     */
    private static ImporterColumnPostProcessor _dueDatePostProcessor =
        new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context,
                EOEnterpriseObject baseObject, ImporterColumn col)
                throws ImporterException {

            JobTicket aTicket = (JobTicket)baseObject;
                
            aTicket.setUseDueDateOverride(aTicket.dueDateOverride() != null);
        }
    };    
    
    /**
     * Copies the name of the Room resolved by the "Room" column onto the ticket's plain room
     * string.
     */
    private ImporterColumnPostProcessor _roomPostProcessor =
        new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context,
                EOEnterpriseObject baseObject, ImporterColumn col)
                throws ImporterException {

            JobTicket aTicket = (JobTicket)baseObject;
                
            Room aRoom = (Room)context.recordCacheObjectForKey("Room");
            
            if (aRoom == null) {
                
                // With no room resolved, the ticket's room becomes an empty string rather than
                // staying unchanged.
                aTicket.setRoom("");
                
            } else {
                
                aTicket.setRoom(aRoom.roomName());
            }
            
        }
    };
    
    private static ImporterColumnPostProcessor _techProcessor =
        new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context,
                EOEnterpriseObject baseObject, ImporterColumn col)
                throws ImporterException {

            JobTicket aTicket = (JobTicket)baseObject;
                
            aTicket.setUseDueDateOverride(aTicket.dueDateOverride() != null);
        }
    };
    
    /**
     * Fills the status only when the Status Type cell gave none.
     */
    private ImporterColumnPostProcessor _statusTypePostProcessor =
        new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context,
                EOEnterpriseObject baseObject, ImporterColumn col)
                throws ImporterException {

            JobTicket aTicket = (JobTicket)baseObject;

            if (aTicket.statustype() == null) {
                
                // For example, a blank status with a close date gives the preference's closed
                // status, and a blank status without one gives its open status.
                if (aTicket.closeDate() != null) {
                    
                    aTicket.setStatustype(preference().statusTypeClosed());
                    
                } else {
                    
                    aTicket.setStatustype(preference().statusTypeOpen());
                }
            }
        }
    };
    
    /**
     * Turns the raw Notes cell into client or tech notes, settles the first response date, then
     * recomputes the ticket's job cost.
     */
    private ImporterColumnPostProcessor _ticketNotePostProcessor =
        new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context,
                EOEnterpriseObject baseObject, ImporterColumn col)
                throws ImporterException {

            JobTicket aTicket = (JobTicket)baseObject;
            // The Notes column has no key, so the raw string is read from the record cache under
            // the column's name.
            String notesStr = (String)context.recordCacheObjectForKey(col.name);
            
            NSTimestamp firstResponseDate = null;
            
			// An empty or null cell adds no notes and leaves firstResponseDate null for the
			// fallback below.
			if (!MDSUtils.isEmptyOrNullString(notesStr)) {
	            TicketNoteImportHandler noteImportHandler =
	                _ticketNoteImportHandler;
                // The handler is shared by all records, so it must be pointed at this record's
                // context and ticket before parsing.
                noteImportHandler.setImporterContext(context);
                noteImportHandler.setJobTicket(aTicket);
                // convert the notes string to note info objects
	            NSArray noteInfoObjects = noteImportHandler
                        .createNoteInfoObjectsFromNotesString(notesStr);
                        
                // Reads the first note's date before _addNoteToTicket fills in missing dates. An
                // undated first note therefore yields null here, and the report date is used
                // below.
                if (noteInfoObjects.count() > 0) {
                    NoteInfo firstNoteInfo =
                        (NoteInfo)noteInfoObjects.objectAtIndex(0);
                    
                    firstResponseDate = firstNoteInfo.creationDate;
                }
                
	            // Notes are added in the order the handler returned them.
	            Enumeration notesInfoEnum = noteInfoObjects.objectEnumerator();
	            
	            while (notesInfoEnum.hasMoreElements()) {
	                _addNoteToTicket(aTicket,
	                        (NoteInfo)notesInfoEnum.nextElement());
	            }
			}
            
            /*
             * If there was no first response date specified, set
             * it either to the date of the first note (if any) or
             * to the ticket report date (if there are no notes).
             */
            if (_UNSET_FIRST_RESPONSE_FLAG == aTicket.firstResponseDate()) {

                // For example, with no first response column value and a first note dated the day
                // after opening, that note date is used; with no notes, the report date is used.
                if (firstResponseDate == null) {
                    firstResponseDate = aTicket.reportDate();
                }
                
                aTicket.setForcedFirstResponseDate(firstResponseDate);
            }
            
            // Runs after all notes are attached, so the cost takes in their billing values.
            aTicket.updateJobCost();
        }
        
        // Type 2 notes need an explicit Client author. Every other type uses a Tech, defaulting to
        // the ticket's tech and then the importing tech. Any mismatch raises ImporterException,
        // which stops the record.
        private void _addNoteToTicket(JobTicket aTicket, NoteInfo noteInfo)
                throws ImporterException {
            
            // An undated note takes the ticket's report date.
            if (noteInfo.creationDate == null) {
                noteInfo.creationDate = aTicket.reportDate();
            }
            
            // type 2: client note
            if (noteInfo.type == 2) {
                
                // Client notes have no fallback author, unlike tech notes.
                if (noteInfo.creator == null) {
                    throw new ImporterException(
                            "'client' was selected as the ticket note type, "
                            + "but no value was provided for the 'author' "
                            + "attribute of the ticket note.");
                }
                
                if (!(noteInfo.creator instanceof Client)) {
                    throw new ImporterException(
                        noteInfo.creator.displayName() + " ("
                        + noteInfo.creator.loginId() + ") was not found among "
                        + "the Clients in the database. You may have "
                        + "specified the wrong '" + "type"
                        + "' attribute of the ticket note.");
                }
                
                _addClientNoteToTicket(aTicket, noteInfo);

            } else {
                
                // Author fallback order: the ticket's tech, then the tech running the import.
                if (noteInfo.creator == null) {
                    noteInfo.creator = aTicket.clientTech();
                    if (noteInfo.creator == null) {
                        noteInfo.creator = _currentTech;
                    }
                }
                
                // For example, a note of type 0 or 1 whose author resolved to a client fails here.
                if (!(noteInfo.creator instanceof Tech)) {
                    throw new ImporterException(
                        noteInfo.creator.displayName() + " ("
                        + noteInfo.creator.loginId() + ") was not found among "
                        + "the Technicians in the database. You may have "
                        + "specified the wrong '" + "type"
                        + "' attribute of the ticket note.");
                }
                
                _addTechNoteToTicket(aTicket, noteInfo);
            }
        }
        
        // Inserts the note into the ticket's own editing context and links it through "jobticket"
        // on both sides, so the ticket's note list sees it. Client notes carry no billing fields.
        private void _addClientNoteToTicket(JobTicket aTicket, NoteInfo noteInfo)
                throws ImporterException {
            
            EOEditingContext ec = aTicket.editingContext();
            ClientNote aClientNote = new ClientNote();
            
            ec.insertObject(aClientNote);
            
            aClientNote.addObjectToBothSidesOfRelationshipWithKey(
                aTicket, "jobticket");

            aClientNote.setClient((Client)noteInfo.creator);
            
            aClientNote.setDate(noteInfo.creationDate);
            
            aClientNote.setNoteText(noteInfo.noteText);
        }
        
        // Tech notes carry billing minutes and rate from the note info, and type 1 notes are
        // stored hidden.
        private void _addTechNoteToTicket(JobTicket aTicket, NoteInfo noteInfo)
                throws ImporterException {
            EOEditingContext ec = aTicket.editingContext();
            TechNote aTechNote = new TechNote();
            
            ec.insertObject(aTechNote);
            
            aTechNote.addObjectToBothSidesOfRelationshipWithKey(
                aTicket, "jobticket");

            aTechNote.setClientTech((Tech)noteInfo.creator);
            
            aTechNote.setDate(noteInfo.creationDate);
            aTechNote.setBillingMinutes(noteInfo.billingMinutes);
            aTechNote.setBillingRate(noteInfo.billingRate);
            // type 1: private tech note
            aTechNote.setHidden(new Integer(
                    noteInfo.type == 1 ?
                    1 : 0));
            
            aTechNote.setNoteText(noteInfo.noteText);
            
            // Recomputed after each tech note, so the ticket's time value includes every note
            // added so far.
            aTicket.updateJobTimeValue();
        }
    };
    
    /**
     * Replaced by every constructor call and every importer() call, so it always reflects this
     * importer's most recent preparation.
     */
    private TicketNoteImportHandler _ticketNoteImportHandler;
    
    /**
     * Fetches this subscriber's BillingRate objects through the "BillingRates" fetch specification
     * and hands them, with the locators and author relationships, to a new handler.
     */
    private void _initTicketNoteImportHandler() {
        NSDictionary bindings = new NSDictionary(
            preference().subscriberId(), "subscriberId");
        NSArray billingRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            preference().editingContext(), "BillingRate", "BillingRates", bindings);

        // Note dates are parsed with the zone's date-only formatter, unlike the ticket columns.
        DateParser dateParser = new DateParser(_currentTech.resolvedBusinessZone().dateFormatter());
        String clientAttributeName;
		// For example, when attributeIdForClientKey() returns 1, client note authors are matched
		// on "email"; any other value matches on "userName".
		if (new Integer(1).equals(attributeIdForClientKey())) {
			clientAttributeName = "email";
		} else {
			clientAttributeName = "userName";
		}
        ImporterRelationship clientRel = new ImporterRelationship(
                "client", false, null, null, "Client",
                clientAttributeName, null, null);
        // Tech authors are always matched on "userName".
        ImporterRelationship techRel = new ImporterRelationship(
                "tech", false, null, null, "Tech",
                "userName", null, null);
        
        // Replaces any earlier handler, so the notes post-processor always uses the one built most
        // recently.
        _ticketNoteImportHandler =
                new TicketNoteImportHandler(_techLocator, techRel,
                        _clientLocator, clientRel,
                        dateParser, billingRateArray);        
    }
    
    /**
     * Serves the "Asset Numbers" column in both directions.
     */
    private ObjectParser _assetsParser = new ObjectParser() {
        // Returns the cell text unchanged so the post-processor can split and look it up.
        public Object parse(String data) throws ImporterException {
            return data;
        }

        // Ignores the object argument and reads the assets from the ticket itself.
        public String format(Object object, EOEnterpriseObject rootObject)
                throws ExporterException {
            
            JobTicket aJobTicket = (JobTicket)rootObject;
            String assetNumbersStr = "";
            NSArray assets = aJobTicket.assets();
            
            // For example, assets numbered A1 and B2 format as "A1;B2"; no assets give an empty
            // string.
            if (assets != null && assets.count() > 0) {
                assetNumbersStr = ((NSArray)assets.valueForKey("assetNumber")).
                    componentsJoinedByString(";");
            }
            
            return assetNumbersStr;
        }
    };
    
    /**
     * Resolves each listed asset number to an Asset of the ticket's subscriber and replaces the
     * ticket's asset list.
     */
    private ImporterColumnPostProcessor _assetNumbersPostProcessor =
			new ImporterColumnPostProcessor() {
		
		public void postProcess(ImporterContext context,
                EOEnterpriseObject baseObject, ImporterColumn col) 
                throws ImporterException {
            
		    // When the column was ignored for this import, existing assets are left as they are.
		    if (context.colWasIgnored()) {
                return;
            }
            
			JobTicket aJobTicket = (JobTicket)baseObject;
			
			if (aJobTicket != null) {
			    String assetNumbersStr =
                        (String)context.recordCacheObjectForKey(col.name);
                NSArray assetNumbers = MDSUtils.parseValuesFromDelimitedString(
                        assetNumbersStr, null);
                
                // When the cell yields no numbers, setAssets is never called, so a blank cell
                // keeps the ticket's current assets.
                if (assetNumbers.count() > 0) {
                    NSMutableArray assets = new NSMutableArray();
                    Enumeration objEnum = assetNumbers.objectEnumerator();
                    
                    while (objEnum.hasMoreElements()) {
                        String assetNumberStr = (String)objEnum.nextElement();
                        
                        _logger.debug("Looking up asset '"
                            + assetNumberStr + "'...");
                        
                        // The cache lives on the instance, so a number already resolved for an
                        // earlier record, or an earlier import before clearCaches, skips the
                        // fetch.
                        Asset asset = (Asset)_assetCache.
                            objectForKey(assetNumberStr);
                        
                        if (asset == null) {
                            NSMutableDictionary bindings =
                                new NSMutableDictionary();
                            
                            bindings.setObjectForKey(assetNumberStr,
                                "assetNumber");
                            // Binding the subscriber id restricts matches to assets of the
                            // ticket's own subscriber.
                            bindings.setObjectForKey(
                                aJobTicket.subscriberId(), "subscriberId");
                            
                            NSArray dbAssets = MDSDatabaseUtils.
                                objectsWithFetchSpecificationAndBindings(
                                    context.changesEc(), "Asset",
                                    "Assets", bindings);
                            
                            // Any unknown number aborts the record, even if the other numbers
                            // resolved.
                            if (dbAssets.count() <= 0) {
                                throw new ImporterException(
                                    "Could not find asset '"
                                        + assetNumberStr + "'.");
                            }
                            
                            // When several assets share the number, the first fetched one is used
                            // and cached.
                            asset = (Asset)dbAssets.objectAtIndex(0);
                            
                            _assetCache.setObjectForKey(asset, assetNumberStr);
                        }
                        
                        if (asset != null) {
                            assets.addObject(asset);
                        }
                    }
                    
                    // The ticket's whole asset list is replaced by the resolved assets, not merged
                    // with existing ones.
                    if (assets.count() > 0) {
                        aJobTicket.setAssets(assets);
                        
                    } else {
                        aJobTicket.setAssets((NSMutableArray)null);
                    }
                }
			}
		}
		
	};
}
