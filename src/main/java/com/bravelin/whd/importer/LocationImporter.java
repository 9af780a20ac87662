/*
 * Imports and exports Location records: contact fields, the related group, business zone, priority
 * and billing rate, Y/N flags for admins and clients, custom fields, and a delete column. The
 * column list is built from the current tech's business zone and admin flag and from the
 * preference's custom field definitions. The Importer and the TsvExporter are each created on
 * first request and reused afterwards. Rooms travel as one delimited text cell: on export a
 * formatter joins the location's room names, and on import a post-processor resolves each name to
 * a Room, finding or creating it in a separate staging editing context before attaching it to the
 * location.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.BooleanIntegerParser;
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
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Tech;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import org.apache.log4j.Logger;

public class LocationImporter extends ClientSyncingHelpDeskImporter implements HelpDeskExporter {
    private static Logger _logger=LoggerUtils.getLogger(LocationImporter.class);

    private Importer _importer;
    /**
     * Supplies the business zone used to build the custom-field columns and the admin flag passed
     * to the delete column.
     */
    private Tech _currentTech;

    public LocationImporter(Preference aPreference,Tech currentTech) {
        super(aPreference);
        this._currentTech = currentTech;
    }
    
    /**
     * importer() and exporter() each call this separately, so each gets its own column array,
     * built from the custom field definitions and admin flag at the moment of the call.
     */
    private ImporterColumn[] _cols() {
        DateParser dateParser=new DateParser(this._currentTech.resolvedBusinessZone().dateFormatter());
        // The rooms column has no key; export is handled by _roomListFormatter and import by
        // _roomsPostProcessor.
        NSMutableArray cols=new NSMutableArray(new ImporterColumn[] {
            new ImporterAttribute("Location Name",true,true,false,StringParser.instance, "locationName"),
            new ImporterRelationship("Location Group",false,StringParser.instance,"locationgroup","LocationGroup","name", new EOLocator.OptionalExistenceLocator(),null),
            new ImporterAttribute("Address",false,false,false,StringParser.instance, "address"),
            new ImporterAttribute("City",false,false,false,StringParser.instance, "city"),
            new ImporterAttribute("State",false,false,false,StringParser.instance, "state"),
            new ImporterAttribute("Zip",false,false,false,StringParser.instance, "postalCode"),
            new ImporterAttribute("Country",false,false,false,StringParser.instance, "country"),
            new ImporterAttribute("Phone",false,false,false,StringParser.instance,"phone"),
            new ImporterAttribute("Phone 2",false,false,false,StringParser.instance,"phone2"),
            new ImporterAttribute("Fax",false,false,false,StringParser.instance,"fax"),
            new ImporterAttribute("E-Mail Domains",false,false,false,StringParser.instance,"domainName"),
            new ImporterRelationship("Business Zone",false,StringParser.instance,"businessZone","BusinessZone","name", new EOLocator.MandatoryExistenceLocator(),null),
            new ImporterAttribute("Client Login Enabled",false,false,false,BooleanIntegerParser.instance,"clientLoginEnabled"),
            this.importerAttributeForClientColumn("Administrative Contacts","adminContacts",false,true),
            new ImporterAttribute("Admins Can Edit Tickets (default)? (Y/N)",false,false,false,BooleanIntegerParser.instance, "adminTicketEdit"),
            new ImporterAttribute("Admins Can Report for Others (default)? (Y/N)",false,false,false,BooleanIntegerParser.instance, "adminReportForOthers"),
            new ImporterAttribute("Copy Admins on Ticket Updates (default)? (Y/N)",false,false,false,BooleanIntegerParser.instance,"sendSupervisorTktUpdates"),
            new ImporterAttribute("Cost Visible to Admins (default)? (Y/N)",false,false,false,BooleanIntegerParser.instance, "costVisible"),
            new ImporterAttribute("Admins Can Create Reservations for Others (default)? (Y/N)",false,false,false,BooleanIntegerParser.instance, "createReservationsForOthers"),
            new ImporterRelationship("Default Priority",false,StringParser.instance,"priorityType","PriorityType","priorityTypeName",new EOLocator.MandatoryExistenceLocator(),null),
            new ImporterRelationship("Billing Rate",false,StringParser.instance,"billingRate","BillingRate","rateName",new EOLocator.MandatoryExistenceLocator(),null),
            new ImporterAttribute("Store Parts? (Y/N)",false,false,false,BooleanIntegerParser.instance,"hasParts"),
            new ImporterAttribute("Work Time Visible to Clients? (Y/N)",false,false,false,BooleanIntegerParser.instance, "noteTimeVisible"),
            new ImporterAttribute("Clients Can Create Tickets From Web? (Y/N)",false,false,false,BooleanIntegerParser.instance, "createWebTickets"),
            new ImporterAttribute("Clients Can Create Tickets From E-Mail? (Y/N)",false,false,false,BooleanIntegerParser.instance, "createEmailTickets"),
            new ImporterAttribute("Rooms (semicolon delimited)",false,false,false,this._roomListFormatter, null,this._roomsPostProcessor),
            new ImporterAttribute("Notes",false,false,false,StringParser.instance,"note")
        });
        // custom fields from Location definitions
        cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForAccessor(this._currentTech.resolvedBusinessZone(),
            this.preference().customFieldDefinitionAccessors().locationDefsAccessor()));
        // delete column
        cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("locationName",this._currentTech.isAdmin()));
        // convert to C-style array
        return ImporterUtils.importerColumnArrayFromNSArray(cols);
    }
    public void clearCaches() {
        // nothing to do here
    }
    /**
     * parse returns the cell text unchanged so the post-processor can split it. format ignores its
     * value argument and rebuilds the cell from the location's rooms, so rooms '101' and 'Lab'
     * export as '101;Lab'.
     */
    private ObjectParser _roomListFormatter=new ObjectParser() {
        public Object parse(String data) throws ImporterException {
            return data;
        }
        public String format(Object object,EOEnterpriseObject rootObject) throws ExporterException {
            Location loc=(Location)rootObject;
            return ((NSArray)loc.rooms().valueForKey("roomName")).componentsJoinedByString(";");
        }
    };
    private ImporterColumnPostProcessor _roomsPostProcessor=new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context,EOEnterpriseObject baseObject,ImporterColumn col) throws ImporterException {
            // When the column was ignored for this import, the location's rooms are left
            // untouched.
            if (context.colWasIgnored()) {
                return;
            }
            Object currentSyncValue=context.currentSyncValue();
            String currentSyncValueStr=(currentSyncValue==null ? "[None]" : currentSyncValue.toString());
            Location aLocation=(Location)baseObject;
            if (aLocation!=null) {
                // The cell text is read back from the record cache under the column's name,
                // because the column has no key to set it on the location.
                String roomNamesString=(String)context.recordCacheObjectForKey(col.name);
                NSArray<String> roomNames=MDSUtils.parseValuesFromDelimitedString(roomNamesString,";,");
                // With no names, the rooms are cleared unless blanks are ignored. With names, the
                // list is emptied first so only the listed rooms remain: existing rooms 101 and
                // 202 with the cell '101;Lab' end as 101 and Lab, and 202 is dropped from the
                // relationship, not deleted.
                if (roomNames.count()==0) {
                    // no rooms in delimited list. if user didn't skip blanks, then clear this location's rooms
                    if (!context.ignoreBlanks()) {
                        aLocation.setRooms(new NSMutableArray());
                    }
                } else /* roomNames.count() > 0 */ {
                    // replace the location's rooms with the listed ones
                    aLocation.setRooms(new NSMutableArray());
                    // now add any rooms which are supposed to be added
                    for (String roomName:roomNames) {
                        // Each name gets its own short-lived staging context, so a failed lookup
                        // or save for one room does not leave edits in the location's context.
                        _logger.debug("Looking up room '"+roomName+"' in location '"+aLocation.locationName()+"'...");
                        /***********************************************************************
                        * Use a staging editing context for the room lookup.
                        *   Find matching room. Insert a new one if not found.
                        ***********************************************************************/
                        EOEditingContext stagingEc=MDSEditingContext.newEditingContext("LocationImporterStagingEc");
                        // Editing contexts must be locked while in use; the finally block unlocks
                        // and disposes the staging context even when the fetch or a save throws.
                        stagingEc.lock();
                        try {
                            // A new location has no database row yet, so its context is saved
                            // first, letting the staging context refer to it in the qualifier and
                            // through localInstanceOfObject. That save commits every pending
                            // change in the location's context, not only the location.
                            if (aLocation.isNew()) {
                                aLocation.editingContext().saveChanges(); // save a new location before looking up its rooms
                            }
                            // rooms need to match their location and subscriber as well
                            EOQualifier qual=ERXQ.and(ERXQ.equals("roomName",roomName),ERXQ.equals("location",aLocation),ERXQ.equals("subscriber",aLocation.subscriber()));
                            EOFetchSpecification fetchSpec=new EOFetchSpecification("Room",qual,null);
                            // Refreshing refetched objects makes the staging context use current
                            // database values rather than a cached snapshot; the limit of 1 keeps
                            // only the first match.
                            fetchSpec.setRefreshesRefetchedObjects(true);
                            fetchSpec.setFetchLimit(1);
                            NSArray<Room> rooms=stagingEc.objectsWithFetchSpecification(fetchSpec);
                            Room aRoom;
                            if (rooms.count()>0) {
                                aRoom=rooms.objectAtIndex(0);
                            } else {
                                // When nothing matches, the room is built in the staging context,
                                // with its subscriber and location brought into that context, and
                                // saved at once so it exists in the database before it is brought
                                // into the location's context.
                                aRoom=(Room)EOUtilities.createAndInsertInstance(stagingEc,"Room");
                                aRoom.setSubscriber(MDSUtils.localInstanceOfObject(stagingEc,aLocation.subscriber()));
                                aRoom.setSubscriberId(aLocation.subscriber().id());
                                aRoom.setRoomName(roomName);
                                aRoom.setLocation(MDSUtils.localInstanceOfObject(stagingEc,aLocation));
                                stagingEc.saveChanges();
                            }
                            // update any deleted rooms to be undeleted
                            aRoom=MDSUtils.localInstanceOfObject(aLocation.editingContext(),aRoom);
                            // The room is moved into the location's context before any change. A
                            // room flagged as deleted is reused and its flag reset to 0, rather
                            // than a duplicate being created.
                            aRoom.setDeleted(new Integer(0));
                            // add the room to the location
                            aLocation.addToRooms(aRoom);
                        } finally {
                            stagingEc.unlock();
                            stagingEc.dispose();
                        }
                    }
                }
            }
        }
    };
    private TsvExporter _tsvExporter;
    @Override
    public Importer importer() {
        // Created once; later calls return the same Importer with the columns fixed at the first
        // call.
        if (this._importer==null) {
            this._importer=new Importer("Location",this._cols());
            _logger.debug("Creating new Location importer...");
        }
        return this._importer;
    }
    public TsvExporter exporter() {
        // Built and cached the same way as the importer, but from its own column array.
        if (this._tsvExporter==null) {
            this._tsvExporter=new TsvExporter("Location",this._cols(),"location_export");
        }
        return this._tsvExporter;
    }
    @Override
    public String templateFilename() {
        return "location_import_template";
    }
}
